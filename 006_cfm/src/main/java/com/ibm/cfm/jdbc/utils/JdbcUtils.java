package com.ibm.cfm.jdbc.utils;

import com.ibm.cfm.json.JSONUtils;
import com.ibm.cfm.jta.JtaUtils;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.JdbcLogger;
import com.ibm.icu.text.MessageFormat;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Shared JDBC helper. It holds the data source bound to "jdbc/cfdb" and provides formatting, JSON
 * conversion, transaction and close helpers for subclasses.
 */
@SuppressWarnings({"nls"})
public class JdbcUtils {

   public static final String COPYRIGHT =
      "\n\nLicensed Materials - Property of IBM\n\n" +
      "5725-P56" +
      "\n\n(C) Copyright IBM Corp. 2015  All Rights Reserved\n\n" +
      "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

   private static final ISSLogger logger = JdbcLogger.singleton();
   private static final Class<JdbcUtils> thisClass = JdbcUtils.class;

   // Volatile so that the double-checked locking in singleton() never hands out a partly built
   // instance to another thread.
   private static volatile JdbcUtils singleton = null;
   // Stays null if the JNDI lookup in the constructor failed. Callers then fail on their first
   // getConnection().
   protected DataSource iocdbDataSource = null;

   /**
    * Return the singleton of JdbcUtils
    */
   public static JdbcUtils singleton() {
      String methodName = "singleton";
      boolean isTraceEnabled = logger.isTraceEnabled();
      try {
         logger.traceEntry(thisClass, methodName);
         // The second null check inside the lock keeps two racing threads from each creating an
         // instance.
         if (singleton == null) {
            synchronized (JdbcUtils.class) {
               if (singleton == null) {
                  singleton = new JdbcUtils();
               }
               if (isTraceEnabled) {
                  logger.trace(thisClass, methodName, "create new instance");
               }
            }
         } else {
            if (isTraceEnabled) {
               logger.trace(thisClass, methodName, "reusing existing instance");
            }
         }
         return singleton;
      } finally {
         logger.traceExit(thisClass, methodName);
      }
   }

   /**
    * Protected constructor for singleton access
    */
   protected JdbcUtils() {
      super();
      String methodName = "JdbcUtils";
      try {
         logger.traceEntry(this, methodName);
         // A failed lookup is logged and swallowed, so construction always succeeds, possibly
         // without a data source.
         InitialContext ic = new InitialContext();
         // Retrieve the data source from the application context
         iocdbDataSource = (DataSource) ic.lookup("jdbc/cfdb");
      } catch (Exception e) {
         logger.exception(this, methodName, e);
      } finally {
         logger.traceExit(this, methodName);
      }
   }

   public DataSource getIOCDBDataSource() {
      return iocdbDataSource;
   }

   /*
    * The sql parameter can have "placeholders" of {0} {1} ... for variables e.g.
    * "select * from tenant where tenantId='{1}' and name='{0}'"
    *
    * parms is an Object[]
    */
   public String substituteSql(String sql, Object[] parms) {

      String methodName = "substituteSql";
      boolean isTraceEnabled = logger.isTraceEnabled();
      try {
         logger.traceEntry(this, methodName);
         if (isTraceEnabled) {
            logger.trace(this, methodName, "sql=" + sql);
            logger.trace(this, methodName, "parms=" + (parms == null ? "null" : Arrays.asList(parms)));
         }
         String result = null;
         // A null sql or null parms gives an empty string rather than an exception.
         if (sql == null || parms == null) {
            result = "";
         } else {
            // Numeric parms are formatted for the default locale. For example, 12345 becomes
            // "12,345" in an English locale, so pass numbers as strings when the exact digits
            // matter. Apostrophes of the sql are doubled so that MessageFormat keeps them as
            // text, and those of the other parms are doubled so that each value stays inside
            // its quoted SQL literal.
            Object[] values = parms.clone();
            for (int i = 0; i < values.length; i++) {
               if (values[i] != null && !(values[i] instanceof Number) && !(values[i] instanceof Date)) {
                  values[i] = String.valueOf(values[i]).replace("'", "''");
               }
            }
            result = MessageFormat.format(sql.replace("'", "''"), values);
         }
         if (isTraceEnabled) {
            logger.trace(this, methodName, "result=" + result);
         }
         return result;
      } finally {
         logger.traceExit(this, methodName);
      }
   }

   /*
    * Converts a Set to Json with the specified key and value as Integer
    * {"<key>": [ <values list> ]}
    */
   public String setToJson(String key, Set<Integer> items) {

      String methodName = "setToJson";
      boolean isTraceEnabled = logger.isTraceEnabled();
      try {
         logger.traceEntry(this, methodName);
         if (isTraceEnabled) {
            logger.trace(this, methodName, "items=" + items);
         }
         JSONArray jsonItems = new JSONArray();
         if (items != null) {
            for (Integer item : items) {
               jsonItems.add(item);
            }
         }
         JSONObject json = new JSONObject();
         json.put(key, jsonItems);
         String result = JSONUtils.convertToString(json);
         if (isTraceEnabled) {
            logger.trace(this, methodName, "result=" + result);
         }
         return result;
      } finally {
         logger.traceExit(this, methodName);
      }
   }

   /*
    * Converts a Set to Json with values without a "key"
    */
   public String setToJson(Set<String> items) {

      String methodName = "setToJson";
      boolean isTraceEnabled = logger.isTraceEnabled();
      try {
         logger.traceEntry(this, methodName);
         if (isTraceEnabled) {
            logger.trace(this, methodName, "items=" + items);
         }
         JSONArray json = new JSONArray();
         if (items != null) {
            for (String item : items) {
               json.add(item);
            }
         }
         String result = json.toString();
         if (isTraceEnabled) {
            logger.trace(this, methodName, "result=" + result);
         }
         return result;
      } finally {
         logger.traceExit(this, methodName);
      }
   }

   /*
    * Converts a Json string with a single value to Set<Integer>
    */
   public Set<Integer> jsonToSet(String key, String data) {
      String methodName = "jsonToSet";
      boolean isTraceEnabled = logger.isTraceEnabled();
      try {
         logger.traceEntry(this, methodName);
         if (isTraceEnabled) {
            logger.trace(this, methodName, "key=" + key);
            logger.trace(this, methodName, "data=" + data);
         }
         Set<Integer> result = new HashSet<Integer>();
         if (data != null) {
            try {
               JSONObject json = JSONUtils.parse(data);
               JSONArray jsonArray = (JSONArray) json.get(key);
               Iterator<?> i = jsonArray.iterator();
               while (i.hasNext()) {
                  // Each element is parsed from its string form. 7 is accepted, but 7.0 gives
                  // "7.0", which fails, and the whole result is then cleared.
                  Integer item = new Integer(String.valueOf(i.next()));
                  result.add(item);
               }
            } catch (Exception e) { // swallow exception...it just means we have no results
               logger.exception(this, methodName, e);
               // The set is cleared so that a partly filled set is never returned.
               result.clear();
            }
         }
         if (isTraceEnabled) {
            logger.trace(this, methodName, "result=" + result);
         }
         return result;
      } finally {
         logger.traceExit(this, methodName);
      }
   }

   /*
    * Converts a Json string with a single value to Set<String>
    */
   public Set<String> jsonToSetString(String data) {

      String methodName = "jsonToSetString";
      boolean isTraceEnabled = logger.isTraceEnabled();
      try {
         logger.traceEntry(this, methodName);
         if (isTraceEnabled) {
            logger.trace(this, methodName, "data=" + data);
         }
         Set<String> result = new HashSet<String>();
         if (data != null) {
            try {
               JSONArray json = JSONArray.parse(data);
               Iterator<?> i = json.iterator();
               while (i.hasNext()) {
                  String item = String.valueOf(i.next());
                  result.add(item);
               }
            } catch (Exception e) {
               logger.exception(this, methodName, e);
               result.clear();
            }
         }
         if (isTraceEnabled) {
            logger.trace(this, methodName, "result=" + result);
         }
         return result;
      } finally {
         logger.traceExit(this, methodName);
      }
   }

   /*
    * Converts string value to boolean
    */
   protected Boolean stringToBoolean(String s) {
      // Null or blank input gives false.
      if (s == null || s.trim().length() == 0) {
         return false;
      }
      // Only the exact string "0" is false. "false" and " 0" both give true.
      return new Boolean(!s.equals("0"));
   }

   /*
    * Converts boolean value to string
    */
   protected String booleanToString(Boolean b) {
      // A null Boolean is written as "0".
      if (b != null && b.booleanValue()) {
         return "1";
      }
      return "0";
   }

   // Acts only when no global transaction is active; inside one, the commit is left to that
   // transaction. Connections in auto-commit mode are skipped because JDBC rejects commit() on
   // them. Errors reach the caller, so that it does not report data as saved that was not.
   protected void commit(Connection conn) throws SQLException {
      if (JtaUtils.isStatusNoTransaction()) {
         if (conn != null) {
            if (conn.getAutoCommit() == false) {
               conn.commit();
            }
         }
      }
   }

   // Outside a global transaction this rolls back the local connection. Inside one, it marks the
   // whole transaction rollback-only. Errors are ignored so that a failed rollback never replaces
   // the caller's original exception.
   protected void rollback(Connection conn) {
      if (JtaUtils.isStatusNoTransaction()) {
         try {
            if (conn != null) {
               if (conn.getAutoCommit() == false) {
                  conn.rollback();
               }
            }
         } catch (Exception e) {
            ; // quiet
         }
      } else {
         try {
            JtaUtils.getUserTransaction().setRollbackOnly();
         } catch (Exception e) {
            ; // quiet
         }
      }
   }

   // Closes in reverse order of opening. Each close is independent and skips nulls, so one failure
   // does not stop the others.
   protected static void close(ResultSet rs, Statement stmt, Connection conn) {
      close(rs);
      close(stmt);
      close(conn);
   }

   // Any Throwable from close() is discarded.
   protected static void close(Statement s) {
      try {
         if (s != null) {
            s.close();
         }
      } catch (Throwable e) {
      } // quiet
   }

   protected static void close(Connection c) {
      try {
         if (c != null) {
            c.close();
         }
      } catch (Throwable e) {
      } // quiet
   }

   protected static void close(ResultSet rs) {
      try {
         if (rs != null) {
            rs.close();
         }
      } catch (Throwable e) {
      } // quiet
   }
}
