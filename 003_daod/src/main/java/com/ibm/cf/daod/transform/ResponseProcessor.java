/*
 * Holds an ordered set of response handlers, each created by reflection from a class name, and
 * runs every handler on a parsed XML response. registerHandler loads and instantiates a class and
 * stores it under that class name, and deregisterHandler drops it by the same name.
 * processResponse calls each stored handler's processResponse with the connector and the document,
 * in insertion order. The handler map is the state these three methods share, so a handler must be
 * registered before a response is processed for it to see that response.
 */
package com.ibm.cf.daod.transform;

import com.ibm.cf.daod.core.DAODConnector;
import com.ibm.cf.daod.transform.handlers.ResponseHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Passes responses from the External System through the registered response handlers, in the
 * order they were registered.
 *
 */
public class ResponseProcessor {
  static final public String COPYRIGHT =
    "\n\nLicensed Materials - Property of IBM\n\nPID 5725-P56\n\n(C) Copyright IBM Corp. 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

  //
  // Fields
  //
  private static Logger logger =
    LogManager.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger");
  private static String CLASS = ResponseProcessor.class.getName();

  /**
   * A LinkedHashMap keeps registration order; registering the same class name again replaces the
   * instance but keeps its original position, because put on an existing key does not reorder
   * entries.
   */
  private Map<String, ResponseHandler> handlers =
    new LinkedHashMap<String, ResponseHandler>();

  /**
   * Passes a response through each registered handler.
   */
  public void processResponse(DAODConnector connector, Document xml) throws SecurityException,
                                                               NoSuchMethodException,
                                                               IllegalArgumentException,
                                                               IllegalAccessException,
                                                               InvocationTargetException {
    String method = "processResponse";

    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " entry()");

    Set<String> names = handlers.keySet();
    if (logger.isDebugEnabled())
      logger.debug(CLASS + "." + method + " Invoking handlers [" + names + "]");

    // Process the registered handlers
    for (String name : names) {
      ResponseHandler handler = handlers.get(name);
      // The method is looked up on the ResponseHandler interface, so an inherited implementation
      // or a handler class that is not public is invoked as well.
      Method handlerMethod =
        ResponseHandler.class.getMethod("processResponse",
            new Class[] {DAODConnector.class, Document.class});
      // An exception thrown inside a handler arrives wrapped in InvocationTargetException and ends
      // the loop, so handlers after the failing one do not run for that response.
      handlerMethod.invoke(handler, connector, xml);
    }

    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " exit()");
  }

  /**
   * Register a response handler
   */
  public void registerHandler(String handlerClass) throws ClassNotFoundException,
                                                  IllegalAccessException, InstantiationException {
    String method = "registerHandler";
    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " entry(" + handlerClass + ")");

    Class<?> clazz = Class.forName(handlerClass);

    // The class needs an accessible no-argument constructor; if it does not implement
    // ResponseHandler the cast fails with ClassCastException before put, leaving the map
    // unchanged.
    ResponseHandler handler = (ResponseHandler) clazz.newInstance();
    handlers.put(handlerClass, handler);

    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " exit()");
  }

  public void deregisterHandler(String handlerClass) {
    String method = "deregisterHandler";
    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " entry(" + handlerClass + ")");


    // Removing a name that was never registered does nothing.
    handlers.remove(handlerClass);

    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " exit()");
  }
}
