/*
 * Loads ICU resource bundles and reads strings from them, returning null or a caller-supplied
 * default instead of throwing. getBundleInstance loads a bundle with this class's class loader and
 * retries with the data service's default locale if loading throws. The getString overloads look
 * up a key and, when arguments are given, format the value with ICU MessageFormat. The
 * locale-and-base-name overload chains the two, so a missing bundle, a missing key or a failed
 * format each end in the default value.
 */
package com.ibm.cfm.i18n;

import com.ibm.cfm.logger.I18nLogger;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.icu.text.MessageFormat;
import com.ibm.icu.util.ULocale;
import com.ibm.icu.util.UResourceBundle;

import java.util.Arrays;

public class ISSResourceMgr
{
public static final String COPYRIGHT = "\n"+
"\n"+
"Licensed Materials - Property of IBM"+"\n"+
"\n"+
"5725-P56"+"\n"+
"\n"+
"(C) Copyright IBM Corp. 2015" +"  "+ "All Rights Reserved"+"\n"+
"\n"+
"US Government Users Restricted Rights - Use,"+" "+ 
"duplication or disclosure restricted by GSA ADP" +" "+ 
"Schedule Contract with IBM Corp."+"\n"+
"\n";
//******************************************************************************************************************
//Logger
//******************************************************************************************************************
private static final ISSLogger logger = I18nLogger.singleton();
private static final Class<ISSResourceMgr> thisClass = ISSResourceMgr.class;

public static UResourceBundle getBundleInstance(ULocale locale, String baseName)
{
  final String fn = "getBundleInstance";
  final boolean isTraceEnabled = logger.isTraceEnabled();
  try
  {
    logger.traceEntry(thisClass, fn);
    if (isTraceEnabled)
    {
      logger.trace(thisClass, fn, "locale="+locale);
      logger.trace(thisClass, fn, "baseName="+baseName);
    }
    
    // A null locale, or a base name that is null or only whitespace, returns null without trying
    // to load anything.
    if (   null == locale 
        || null == baseName
        || 0 == baseName.trim().length()
       )
    {
      return null;
    }
    UResourceBundle bundle = null;
    try
    {
      bundle = UResourceBundle.getBundleInstance(baseName, locale, ISSResourceMgr.class.getClassLoader());
    }
    catch (Exception e1)
    {
      // fall back to the default locale
      if (isTraceEnabled) logger.trace(thisClass, fn, "Using default language; exception="+e1.getMessage());
      try
      {
        // The fallback locale comes from the data service; if this attempt also throws, null is
        // returned rather than an exception.
        bundle = UResourceBundle.getBundleInstance(baseName, 
        		  new ULocale(I18nDataService.singleton().getI18nDefaultLocale()), 
        		  ISSResourceMgr.class.getClassLoader());
      }
      catch (Exception e2)
      {
        if (isTraceEnabled) logger.trace(thisClass, fn, "Cannot find resouce bundle in default locale; returning null");
        return null;
      }
    }
    
    return bundle;
  }
  finally
  {
    logger.traceExit(thisClass, fn);
  }
}

public static String getString(UResourceBundle rb, String key, String defaultValue)
{
  return getString(rb, key, null, defaultValue);
}

public static String getString(UResourceBundle rb, String key, Object[] parms, String defaultValue)
{
  final String fn = "getString";
  final boolean isTraceEnabled = logger.isTraceEnabled();
  try
  {
    logger.traceEntry(thisClass, fn);
    if (isTraceEnabled)
    {
      logger.trace(thisClass, fn, "key="+key);
      logger.trace(thisClass, fn, "parms="+((null!=parms)?Arrays.asList(parms):"null"));
      logger.trace(thisClass, fn, "defaultValue="+defaultValue);
    }
    
    // A null bundle, as getBundleInstance may return, or a null or blank key gives the default
    // without a lookup.
    if (   null == rb 
        || null == key
        || 0 == key.trim().length()
       )
    {
      return defaultValue;
    }
    
    String returnValue = defaultValue;
    try
    {
      String keyValue = rb.getString(key);
      if (null == keyValue)
      {
        if (isTraceEnabled) logger.trace(thisClass, fn, "using default value");
        returnValue = defaultValue;
      }
      else if (null == parms)
      {
        returnValue = keyValue;
      }
      else
      {
        // Placeholders are filled from parms, for example "{0} files" with parms [3] gives "3
        // files"; without parms the text is returned unformatted, so quotes and braces stay as
        // written.
        returnValue = MessageFormat.format(keyValue, parms);
      }
    }
    catch (Exception e)
    {
      // Lookup or format failures, such as the exception ICU throws for a key missing from the
      // bundle, fall back to the default.
      returnValue = defaultValue;
    }
    if (isTraceEnabled) logger.trace(thisClass, fn, "value="+returnValue);
    return returnValue;
  }
  finally
  {
    logger.traceExit(thisClass, fn);
  }
}
    
public static String getString(ULocale locale, String baseName, String key, Object[] parms, String defaultValue)
{
  final String fn = "getString";
  final boolean isTraceEnabled = logger.isTraceEnabled();
  try
  {
    logger.traceEntry(thisClass, fn);
    if (isTraceEnabled)
    {
      logger.trace(thisClass, fn, "locale="+((null!=locale)?locale.getDisplayName():locale));
      logger.trace(thisClass, fn, "baseName="+baseName);
      logger.trace(thisClass, fn, "key="+key);
      logger.trace(thisClass, fn, "parms="+((null!=parms)?Arrays.asList(parms):"null"));
      logger.trace(thisClass, fn, "defaultValue="+defaultValue);
    }
    
    try
    {
      // A null bundle from here reaches getString, which then returns the default.
      UResourceBundle rb = getBundleInstance(locale, baseName); 
      return getString(rb, key, parms, defaultValue);
    }
    catch (Exception e)
    {
      // any failure yields the default value
    }
    return defaultValue;
  }
  finally
  {
    logger.traceExit(thisClass, fn);
  }
}


}
