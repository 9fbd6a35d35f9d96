/*
 * Reads, inserts and deletes rows of ioc.journal, keyed by name, through the data source that
 * JdbcUtils looks up. Each method opens its own connection and binds its values through a prepared
 * statement. It closes the result set, statement and connection in finally. Any exception is
 * rethrown wrapped in SQLException. Before rethrowing, insert and delete call rollback, which
 * either rolls back a non-auto-commit connection or marks an active JTA transaction as
 * rollback-only. The instance is a lazily built singleton, and the static singleton() hides the
 * one in JdbcUtils.
 */
package com.ibm.cfm.journal;

import com.ibm.cfm.jdbc.utils.JdbcGeneratedKeysException;
import com.ibm.cfm.jdbc.utils.JdbcInsertException;
import com.ibm.cfm.jdbc.utils.JdbcParameterException;
import com.ibm.cfm.jdbc.utils.JdbcUtils;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.JournalLogger;
import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

@SuppressWarnings("nls")
class JournalJdbcUtils extends JdbcUtils {

   public static final String COPYRIGHT =
      "\n\nLicensed Materials - Property of IBM\n\n" +
      "5725-P56" +
      "\n\n(C) Copyright IBM Corp. 2015  All Rights Reserved\n\n" +
      "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

   private final static ISSLogger logger = JournalLogger.singleton();
   private final static Class<JournalJdbcUtils> thisClass = JournalJdbcUtils.class;

   /**
    * This field is separate from JdbcUtils.singleton, so this class and the base class each keep
    * their own instance.
    */
   private static volatile JournalJdbcUtils singleton = null;

   /**
    * The get method reads the columns name, id, uid and lastUpdateDate by name from this select.
    */
   private static final String SQL_GET = "select * from ioc.journal where name=?";
   /**
    * lastUpdateDate is not bound here. Its value is read back as a generated column after the
    * insert.
    */
   private static final String SQL_INSERT = "insert into ioc.journal (name, id, uid) values (?, ?, ?)";
   private static final String SQL_DELETE = "delete from ioc.journal where name=?";

   /**
    * super() runs the JNDI lookup that sets iocdbDataSource.
    */
   private JournalJdbcUtils() { // singleton
      super();
   }

   public static JournalJdbcUtils getSingleton() {
      String fn = "singleton";
      try {
         logger.traceEntry(thisClass, fn);
         if (singleton == null) {
            synchronized (JournalJdbcUtils.class) {
               if (singleton == null) {
                  singleton = new JournalJdbcUtils();
               }
            }
         }
         return singleton;
      } finally {
         logger.traceExit(thisClass, fn);
      }
   }

   public JournalEntry get(String name) throws SQLException {

      String fn = "get";
      boolean isTraceEnabled = logger.isTraceEnabled();
      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
         logger.traceEntry(this, fn);
         if (isTraceEnabled) {
            logger.trace(this, fn, "name=" + name);
         }
         // A connection is opened before name is checked, so a null name still opens a connection,
         // which finally then closes.
         conn = this.iocdbDataSource.getConnection();
         stmt = conn.prepareStatement(SQL_GET);
         if (name == null) {
            throw new JdbcParameterException("name cannot be null");
         }
         stmt.setString(1, name);
         rs = stmt.executeQuery();
         JournalEntry entry = null;
         // Only the first matching row is read, and any further rows with the same name are
         // ignored.
         if (rs.next()) {
            entry = new JournalEntry();
            entry.name = rs.getString("name");
            entry.id = rs.getString("id");
            entry.uid = rs.getString("uid");
            entry.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();
         }
         if (isTraceEnabled) {
            logger.trace(this, fn, "entry=" + entry);
         }
         return entry;
      } catch (Exception e) {
         // A SQLException thrown inside the try is also wrapped again, so callers always see the
         // cause one level down.
         throw new SQLException(e); // all methods are rigged to expect SQLException
      } finally {
         // Each close checks for null and ignores its own failure, so it is safe even when the try
         // stopped before rs or stmt was set.
         close(rs, stmt, conn);
         logger.traceExit(this, fn);
      }
   }

   public JournalEntry insert(ULocale locale, Principal principal, JournalEntry entry) throws SQLException {

      String fn = "insert";
      boolean isTraceEnabled = logger.isTraceEnabled();
      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
         logger.traceEntry(this, fn);
         if (isTraceEnabled) {
            logger.trace(this, fn, "entry=" + entry);
         }
         // Validating before getConnection means bad input never opens a connection.
         if (entry == null || entry.name == null || entry.id == null || entry.uid == null) {
            throw new JdbcParameterException("attributes cannot be null");
         }
         conn = this.iocdbDataSource.getConnection();
         // The column-name array asks the driver to return lastUpdateDate through getGeneratedKeys
         // after executeUpdate.
         stmt = conn.prepareStatement(SQL_INSERT, new String[]{"lastUpdateDate"});
         stmt.setString(1, entry.name);
         stmt.setString(2, entry.id);
         stmt.setString(3, entry.uid);
         int count = stmt.executeUpdate();
         if (isTraceEnabled) {
            logger.trace(this, fn, "count=" + count);
         }
         // executeUpdate returns the number of rows affected, so 0 means nothing was written.
         if (count == 0) { // insert did not work!
            throw new JdbcInsertException("unable to insert journal entry; entry=" + entry);
         }

         // The timestamp is written into the caller's own entry, which is then returned.
         rs = stmt.getGeneratedKeys();
         if (rs.next()) {
            entry.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();
         } else {
            throw new JdbcGeneratedKeysException("unable to get generated keys; entry=" + entry);
         }
         if (isTraceEnabled) {
            logger.trace(this, fn, "result=" + entry);
         }
         return entry;
      } catch (Exception e) {
         // conn may still be null here, for example when getConnection threw, and rollback then
         // does nothing for the connection. Inside a global transaction it marks that transaction
         // rollback-only instead. Any failure during rollback is ignored, so the original cause is
         // what reaches the caller.
         rollback(conn);
         throw new SQLException(e); // all methods are rigged to expect SQLException
      } finally {
         close(rs);
         close(stmt);
         close(conn);
         logger.traceExit(this, fn);
      }
   }

   public int delete(String name) throws SQLException {

      String fn = "delete";
      boolean isTraceEnabled = logger.isTraceEnabled();
      Connection conn = null;
      PreparedStatement stmt = null;
      try {
         logger.traceEntry(this, fn);
         if (isTraceEnabled) {
            logger.trace(this, fn, "name=" + name);
         }
         if (name == null) {
            throw new JdbcParameterException("name cannot be null");
         }
         conn = this.iocdbDataSource.getConnection();
         stmt = conn.prepareStatement(SQL_DELETE);
         stmt.setString(1, name);
         // A count of 0 means no row had that name, and it is returned unchanged.
         int count = stmt.executeUpdate();
         if (isTraceEnabled) {
            logger.trace(this, fn, "result=" + count);
         }
         return count;
      } catch (Exception e) {
         rollback(conn);
         throw new SQLException(e); // all methods are rigged to expect SQLException
      } finally {
         close(stmt);
         close(conn);
         logger.traceExit(this, fn);
      }
   }

   /**
    * Static methods bind by compile-time class, so JournalJdbcUtils.singleton() returns the
    * journal instance, while JdbcUtils.singleton() still returns the base instance.
    */
   public static JdbcUtils singleton() {
      return getSingleton();
   }

}
