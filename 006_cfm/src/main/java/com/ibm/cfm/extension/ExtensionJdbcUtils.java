/*
 * Reads extension rows from the cfconfig.extensions table for ExtensionDataService, as a lazily
 * created singleton. Each query borrows a connection from the inherited iocdbDataSource and maps
 * every matching row to an Extension using the same column mapping. It then closes the result set,
 * statement and connection in finally through the inherited close, whether the query succeeds or
 * fails. Label and description are stored as raw keys for the caller to localize.
 * getByTypeDefaultSolutionType builds its WHERE clause from whichever filter arguments are
 * non-null, then binds those values in the same order. SQLException reaches the caller unchanged.
 */
package com.ibm.cfm.extension;

import com.ibm.cfm.jdbc.utils.JdbcUtils;
import com.ibm.cfm.logger.ExtensionLogger;
import com.ibm.cfm.logger.ISSLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

class ExtensionJdbcUtils extends JdbcUtils {

    public static final String COPYRIGHT = (
            "\n" +
                    "\n" +
                    "Licensed Materials - Property of Example\n" +
                    "\n" +
                    "5725-P56\n" +
                    "\n" +
                    "(C) Copyright Example Corp. 2015  All Rights Reserved\n" +
                    "\n" +
                    "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n" +
                    "\n");

    private static final ISSLogger logger = ExtensionLogger.singleton();

    private static final Class<ExtensionJdbcUtils> thisClass = ExtensionJdbcUtils.class;

    /**
     * Volatile so that the double-checked locking in instance() publishes a fully constructed
     * object to other threads.
     */
    private static volatile ExtensionJdbcUtils singleton = null;

    private ExtensionJdbcUtils() {}

    /**
     * Double-checked locking, as in ExtensionDataService.singleton(). The returned object is the
     * one ExtensionDataService keeps in its jdbc field. Tracing records the method name as
     * singleton.
     */
    public static ExtensionJdbcUtils instance() {
        final String methodName = "singleton";
        try {
            logger.traceEntry(thisClass, methodName);
            if (null == singleton) {
                synchronized (ExtensionJdbcUtils.class) {
                    if (null == singleton) {
                        singleton = new ExtensionJdbcUtils();
                    }
                }
            }
            return singleton;
        } finally {
            logger.traceExit(thisClass, methodName);
        }
    }

    /**
     * Selects every column, and rows are read by column name, so the mapping depends on those
     * names rather than on column order.
     */
    private static final String SQL_GET_ALL = "select * from cfconfig.extensions";

    /**
     * Returns one Extension per row, in the order the database returns them, or an empty list when
     * the table has no rows.
     */
    public List<Extension> getAll()
            throws SQLException {
        final String methodName = "getAll";
        final boolean isTraceEnabled = logger.isTraceEnabled();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            logger.traceEntry(this, methodName);

            // Get the connection
            // Get a statement from the connection
            // Execute the query
            // Look over the results
            conn = iocdbDataSource.getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(SQL_GET_ALL);
            List<Extension> result = new ArrayList<Extension>();
            Extension extension = null;
            while (rs.next()) {
                extension = new Extension();
                extension.setId(rs.getInt("id"));
                extension.setName(rs.getString("name"));
                // The label and description columns hold keys, stored with set_label and
                // set_description for ExtensionDataService to resolve into localized text.
                extension.set_label(rs.getString("EXTENSION_LABEL"));
                extension.set_description(rs.getString("description"));
                extension.setTypeId(rs.getInt("TYPE_ID"));
                extension.setSolutionType(rs.getString("SOLUTION_TYPE"));
                // getInt yields 0 for an SQL NULL, so a NULL in any of these integer columns maps
                // to 0.
                extension.setDefaultExtension(rs.getInt("default"));
                extension.setReadOnly(rs.getInt("READ_ONLY"));
                extension.setMultiple(rs.getInt("multiple"));
                extension.setWrite(rs.getInt("write"));
                extension.setPathLocation(rs.getString("PATH_LOCATION"));
                extension.setPathName(rs.getString("PATH_NAME"));
                extension.setModule(rs.getString("module"));
                extension.setToggle(rs.getInt("toggle"));
                // Stored as epoch milliseconds. This line expects a non-null lastUpdateDate:
                // getTimestamp returns null for an SQL NULL, and calling getTime on it throws
                // NullPointerException rather than SQLException.
                extension.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();
                result.add(extension);
            }
            if (isTraceEnabled) {
                logger.trace(this, methodName, new StringBuilder("result=").append(result).toString());
            }
            return result;
        } catch (SQLException e) {
            // Rethrown unchanged; the finally block still closes the resources before the
            // exception leaves.
            throw e;
        } finally {
            // Clean up database resources
            close(rs, stmt, conn);
            logger.traceExit(this, methodName);
        }
    }

    /**
     * The id is bound as a parameter instead of being concatenated into the SQL text.
     */
    private static final String SQL_GET_BY_ID = "select * from cfconfig.extensions where id=?";

    public Extension getById(int id)
            throws SQLException {
        final String methodName = "getById";
        final boolean isTraceEnabled = logger.isTraceEnabled();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            logger.traceEntry(this, methodName);
            if (isTraceEnabled) {
                logger.trace(this, methodName, new StringBuilder("id=").append(id).toString());
            }
            // Get the connection
            // Get a statement from the connection
            // Execute the query
            // Look over the results
            conn = iocdbDataSource.getConnection();
            stmt = conn.prepareStatement(SQL_GET_BY_ID);
            stmt.setInt(1, id);
            rs = stmt.executeQuery();
            Extension extension = null;
            // Only the first row is read. With no row the method returns null, which
            // ExtensionDataService reports as not found.
            if (rs.next()) {
                extension = new Extension();
                extension.setId(rs.getInt("id"));
                extension.setName(rs.getString("name"));
                extension.set_label(rs.getString("EXTENSION_LABEL"));
                extension.set_description(rs.getString("description"));
                extension.setTypeId(rs.getInt("TYPE_ID"));
                extension.setSolutionType(rs.getString("SOLUTION_TYPE"));
                extension.setDefaultExtension(rs.getInt("default"));
                extension.setReadOnly(rs.getInt("READ_ONLY"));
                extension.setMultiple(rs.getInt("multiple"));
                extension.setWrite(rs.getInt("write"));
                extension.setPathLocation(rs.getString("PATH_LOCATION"));
                extension.setPathName(rs.getString("PATH_NAME"));
                extension.setModule(rs.getString("module"));
                extension.setToggle(rs.getInt("toggle"));
                extension.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();
            }
            if (isTraceEnabled) {
                logger.trace(this, methodName, new StringBuilder("result=").append(extension).toString());
            }
            return extension;
        } catch (SQLException e) {
            throw e;
        } finally {
            // Clean up database resources
            close(rs, stmt, conn);
            logger.traceExit(this, methodName);
        }
    }

    /**
     * Returns the rows matching every non-null argument, each compared for equality and joined
     * with and. A null argument adds no condition, and with all four null every row is returned.
     * An empty list means no row matched.
     */
    public List<Extension> getByTypeDefaultSolutionType(Integer typeId, Integer defaultExtension, String solutionType, String name)
            throws SQLException {
        final String methodName = "getByTypeDefault";
        final boolean isTraceEnabled = logger.isTraceEnabled();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            logger.traceEntry(this, methodName);
            if (isTraceEnabled) {
                logger.trace(this, methodName, new StringBuilder("typeId=").append(typeId).toString());
                logger.trace(this, methodName, new StringBuilder("defaultExtension=").append(defaultExtension).toString());
                logger.trace(this, methodName, new StringBuilder("solutionType=").append(solutionType).toString());
                logger.trace(this, methodName, new StringBuilder("name=").append(name).toString());
            }

            // Get the connection
            // Get a statement from the connection
            // Execute the query
            // Look over the results
            String sqlStatement = "select * from cfconfig.extensions where";

            // The connection is taken before the SQL is built, so the finally block closes it even
            // if preparing the statement fails.
            conn = iocdbDataSource.getConnection();

            // Clauses are appended in a fixed order: type, default, solution type, name. The
            // binding steps below must follow the same order, because placeholders are numbered by
            // position.
            if (null != typeId) {
                sqlStatement += " TYPE_ID = ? and";
            }
            if (null != defaultExtension) {
                sqlStatement += " default = ? and";
            }
            if (null != solutionType) {
                sqlStatement += " SOLUTION_TYPE = ? and";
            }
            // The name clause comes last and has no trailing and, so the strip below only takes
            // effect when name is null.
            if (null != name) {
                sqlStatement += " name = ?";
            }
            // Removes the trailing " and" (4 characters). For example, typeId 3 with the other
            // arguments null gives "... where TYPE_ID = ? and", which is trimmed to "... where
            // TYPE_ID = ?".
            if (sqlStatement.endsWith("and")) {
                sqlStatement = sqlStatement.substring(0, sqlStatement.length() - 4);
            }
            // With no filter at all, the bare " where" (6 characters) is removed, so every row is
            // returned.
            if (sqlStatement.endsWith("where")) {
                sqlStatement = sqlStatement.substring(0, sqlStatement.length() - 6);
            }
            stmt = conn.prepareStatement(sqlStatement);
            // idx is the next placeholder number and advances only when a value is bound. For
            // example, with typeId null, defaultExtension 1 and solutionType set, default is bound
            // at 1 and SOLUTION_TYPE at 2.
            int idx = 1;
            if (null != typeId) {
                // The Integer is unboxed here, which happens only after the null check above.
                stmt.setInt(idx, typeId);
                idx++;
            }
            if (null != defaultExtension) {
                stmt.setInt(idx, defaultExtension);
                idx++;
            }
            if (null != solutionType) {
                stmt.setString(idx, solutionType);
                idx++;
            }
            if (null != name) {
                stmt.setString(idx, name);
                idx++;
            }
            rs = stmt.executeQuery();
            List<Extension> result = new ArrayList<Extension>();
            Extension extension = null;
            // Rows are mapped exactly as in getAll and getById, so a column change must be made in
            // all three places.
            while (rs.next()) {
                extension = new Extension();
                extension.setId(rs.getInt("id"));
                extension.setName(rs.getString("name"));
                extension.set_label(rs.getString("EXTENSION_LABEL"));
                extension.set_description(rs.getString("description"));
                extension.setTypeId(rs.getInt("TYPE_ID"));
                extension.setSolutionType(rs.getString("SOLUTION_TYPE"));
                extension.setDefaultExtension(rs.getInt("default"));
                extension.setReadOnly(rs.getInt("READ_ONLY"));
                extension.setMultiple(rs.getInt("multiple"));
                extension.setWrite(rs.getInt("write"));
                extension.setPathLocation(rs.getString("PATH_LOCATION"));
                extension.setPathName(rs.getString("PATH_NAME"));
                extension.setModule(rs.getString("module"));
                extension.setToggle(rs.getInt("toggle"));
                extension.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();
                result.add(extension);
            }
            if (isTraceEnabled) {
                logger.trace(this, methodName, new StringBuilder("result=").append(result).toString());
            }
            return result;
        } catch (SQLException e) {
            throw e;
        } finally {
            // Clean up database resources
            close(rs, stmt, conn);
            logger.traceExit(this, methodName);
        }
    }

    /**
     * Returns the same object as instance(), typed as the JdbcUtils base class.
     */
    public static JdbcUtils singleton() {
        return instance();
    }
}
