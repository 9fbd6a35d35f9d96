package com.ibm.cf.daod.core;

import com.ibm.cf.daod.util.Helper;
import com.ibm.cf.daod.util.JSON;
import com.ibm.cf.daod.ws.WebServicesClient;
import com.ibm.icu.text.MessageFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Holds the types fetched by one GET at construction, grouped by table name. Lookups read only
 * this map and never call the service again.
 */
public class TypeCache implements ICache {
  static final public String COPYRIGHT =
    "\n\nLicensed Materials - Property of IBM\n\nPID 5725-P56\n\n(C) Copyright IBM Corp. 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

  private static Logger logger =
    LogManager.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger");
  private static String CLASS = TypeCache.class.getName();

  /**
   * Keyed by table name. Each list keeps types in the order the parsed JSON gave them, and
   * repeated entries are all kept.
   */
  Map<String, List<JSON.Type>> cache = new HashMap<String, List<JSON.Type>>();

  private static String TYPES_DETAIL_ALL_URL = "{0}{1}/types?detail=all";

  /**
   * Builds the whole cache up front, so a failed call or parse fails construction. The locale must
   * not be null because it is compared with equals.
   */
  public TypeCache(String locale) {
    String method = "TypeCache";
    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " entry(" + locale + ")");

    // Call the WS to get the types
    String wsURL = Helper.obtainWsURL();
    // {0} is the web service base URL and {1} the service path. They are joined with no separator
    // added, so any slash between them must already be on the base URL.
    String url = MessageFormat.format(TYPES_DETAIL_ALL_URL,
        new Object[] {wsURL, "CounterFraud_SVC/jaxrs"});
    if (logger.isDebugEnabled())
      logger.debug(CLASS + "." + method + " DAOD types detail=all URL [" + url + "]");

    // The service expects pt-BR rather than pt_BR
    if (locale.equals("pt_BR"))
      locale = "pt-BR";

    // Provide the locale to DAOD as the Accept-Language header
    Map<String, String> authHeaders = Helper.obtainAuthHeaders();
    // If no auth headers are returned, the request goes out without Accept-Language and the locale
    // is not sent at all.
    if (authHeaders != null)
      authHeaders.put("Accept-Language", locale);

    // GET types
    String json = WebServicesClient.wsCallGET(url, authHeaders);

    if (logger.isDebugEnabled())
      logger.debug(CLASS + "." + method + " DAOD types detail=all results [" + json + "]");

    // Generate internal representation - parse the JSON
    List<JSON.Type> types = JSON.parseTypeDetailAllJSON(json);

    // Populate the cache
    for (JSON.Type type : types) {

      // cache by table name
      List<JSON.Type> tableTypes = cache.get(type.tableName);

      // If no Array for table yet then create
      if (tableTypes == null) {
        tableTypes = new ArrayList<JSON.Type>();
        cache.put(type.tableName, tableTypes);
        if (logger.isDebugEnabled())
          logger.debug(
              CLASS + "." + method + " Created new type list for table [" + type.tableName + "]");
      }

      // Add to the Array of types for this table
      tableTypes.add(type);
      if (logger.isDebugEnabled())
        logger.debug(CLASS + "." + method + " Added type to cache [" + type + "]");
    }

    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " exit()");
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.ibm.cf.daod.core.ICache#getName(java.lang.String, java.lang.String)
   */
  @Override
  public String getName(String tableName, String stereotype) {
    String method = "getName";
    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " entry(" + tableName + "," + stereotype + ")");

    // Callers must tell three outcomes apart. Missing or empty arguments, or no matching
    // stereotype, return an empty string. Only an unknown table returns null.
    String result = "";

    if (logger.isDebugEnabled())
      logger.debug(CLASS + "." + method + " Searching cache for [" + stereotype + "] in table ["
          + tableName + "]");

    // Parameter check
    if (tableName != null && !tableName.isEmpty() && stereotype != null && !stereotype.isEmpty()) {

      // Get types for table
      List<JSON.Type> tableTypes = cache.get(tableName);

      // If no Array for table then return
      if (tableTypes == null) {
        if (logger.isDebugEnabled())
          logger.debug(CLASS + "." + method + " No entries found for table [" + tableName + "]");
        // Null here, not the empty string used for the other misses.
        return null;
      }

      // Get the matching type of translate for the stereotype
      JSON.Type type = Helper.getTypeFromStereoType(tableTypes, stereotype);
      if (type != null) {
        result = type.name;
        if (logger.isDebugEnabled())
          logger.debug(CLASS + "." + method + " Found translated name [" + result + "]");
      }
    }

    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " exit(" + result + ")");
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.ibm.cf.daod.core.ICache#getDescription(java.lang.String,
   * java.lang.String)
   */
  @Override
  public String getDescription(String tableName, String stereotype) {
    String method = "getDescription";
    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " entry(" + tableName + "," + stereotype + ")");

    // Same contract as getName: empty string for bad arguments or no match, null only for an
    // unknown table.
    String result = "";

    if (logger.isDebugEnabled())
      logger.debug(CLASS + "." + method + " Searching cache for [" + stereotype + "] in table ["
          + tableName + "]");

    // Parameter check
    if (tableName != null && !tableName.isEmpty() && stereotype != null && !stereotype.isEmpty()) {

      // Get types for table
      List<JSON.Type> tableTypes = cache.get(tableName);

      // If no Array for table then return
      if (tableTypes == null) {
        if (logger.isDebugEnabled())
          logger.debug(CLASS + "." + method + " No entries found for table [" + tableName + "]");
        return null;
      }

      // Get the matching type of translate for the stereotype
      JSON.Type type = Helper.getTypeFromStereoType(tableTypes, stereotype);
      if (type != null) {
        result = type.description;
        if (logger.isDebugEnabled())
          logger.debug(CLASS + "." + method + " Found translated name [" + result + "]");
      }
    }

    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " exit(" + result + ")");
    return result;
  }
}
