package com.ibm.cf.daod.core;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This class provides access to a shared instance of the {@link ICache} implementation,
 * which is recreated when the requested locale changes.
 */
public class CacheFactory {
	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nPID 5725-P56\n\n(C) Copyright IBM Corp. 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

	private static Logger logger = LogManager.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger");
	
	/**
	 * CLASS is used for logging.
	 */
	private static String CLASS = CacheFactory.class.getName();	
	
	private static String LOCALE_EN_US = "en_US";
	/**
	 * Starts at en_US, so a first call with en_US is not treated as a locale change. The cache is
	 * still built on that call because instance is null.
	 */
	private static String currentLocale = LOCALE_EN_US;
	
	// Shared cache instance, recreated when the locale changes
	private static ICache instance;
	
	/**
	 * Returns an implementation of the {@link ICache} interface.
	 * 
	 * @param locale					The locale of the request
	 * @return the {@link ICache} instance.
     */
      public static synchronized ICache getInstance(String locale) {
    	  String currentMethodName = "getInstance";

    	  if (logger.isTraceEnabled()) {
    		  logger.trace(CLASS + "." + currentMethodName + " entry(" + locale + ")");
    	  }

    	  // Check for a change of locale
    	  boolean isLocaleChange = !currentLocale.equals(locale);

    	  if (logger.isDebugEnabled()) {
    		  logger.debug(CLASS + "." + currentMethodName + " Check for a locale change: " +
    				  "current [" + currentLocale + "] new [" + locale + "]");
    	  }

    	  // Updated on every call, so each comparison is against the previous request's locale.
    	  // Alternating en_US and fr_FR rebuilds the cache on each call.
    	  currentLocale = locale;

    	  if (logger.isDebugEnabled()) {
    		  logger.debug(CLASS + "." + currentMethodName + " Set current locale to " +
    				  "[" + currentLocale + "]");
    	  }

    	  if ((instance == null) || isLocaleChange ) {
    		  instance = new TypeCache(locale);
    	  }


    	  if (logger.isTraceEnabled()) {
    		  logger.trace(CLASS + "." + currentMethodName + " exit()");
    	  }


    	  return instance;
      }
      
  	  /**
	   * Sets an implementation of the {@link ICache} interface.  
	   * 
	   * @param implementation an instance of the {@link ICache}
       */
      public static synchronized void setInstance(ICache implementation) {
    	  String currentMethodName = "setInstance";

    	  if (logger.isTraceEnabled()) {
    		  logger.trace(CLASS + "." + currentMethodName + " entry" + "(" + implementation + ")");
    	  }

    	  // A cache set here is kept only until getInstance sees a locale that differs from the
    	  // last one. currentLocale is left unchanged.
    	  instance = implementation;

    	  if (logger.isTraceEnabled()) {
    		  logger.trace(CLASS + "." + currentMethodName + " exit()");
    	  }
    	  
      }
}
