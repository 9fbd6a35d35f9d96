/*
 * Reads solution-extension rows, each joined with the columns of its extension, as
 * SolutionExtension objects. Every public finder picks one of the prepared SQL strings and passes
 * it, with its arguments, to the private query method. That method borrows a connection from the
 * inherited data source, binds the arguments by position, maps every row and hands the result set,
 * statement and connection to close in finally. Only selects run here, so nothing commits or rolls
 * back. One instance is built lazily under double-checked locking and shared by all callers.
 */
package com.ibm.cfm.extension.solution.extension;

import com.ibm.cfm.jdbc.utils.JdbcUtils;
import com.ibm.cfm.logger.ExtensionLogger;
import com.ibm.cfm.logger.ISSLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Package-private singleton over cfconfig.solution_extensions (an extension associated with a solution
 * item), joined to cfconfig.extensions for the extension's own columns. The solution type and the
 * extension type are those of the extension. Every method borrows its own connection and releases it.
 */
class SolutionExtensionJdbcUtils extends JdbcUtils {

    private static final ISSLogger logger = ExtensionLogger.singleton();

    private static final Class<SolutionExtensionJdbcUtils> thisClass = SolutionExtensionJdbcUtils.class;

    /**
     * Volatile, so a thread that reads a non-null value also sees the fully built object;
     * instance() reads it twice.
     */
    private static volatile SolutionExtensionJdbcUtils singleton = null;

    /**
     * Only se.id is selected, not e.id, so the unqualified "id" label the mapper reads is the
     * solution extension's id. The mapper reads every column by this label, so a column renamed or
     * dropped here makes its getter throw SQLException.
     */
    private static final String SQL_SELECT = "select se.id, se.extension_id, se.associated_id, se.lastUpdateDate, e.name, e.EXTENSION_LABEL,"
            + " e.description, e.TYPE_ID, e.SOLUTION_TYPE, e.default, e.READ_ONLY, e.multiple, e.write, e.PATH_LOCATION, e.PATH_NAME,"
            + " e.module, e.toggle from cfconfig.solution_extensions se join cfconfig.extensions e on e.id = se.extension_id";
    /**
     * Appended to each list query so rows come back in solution-extension id order; the by-id
     * query has no ordering because it matches a single id.
     */
    private static final String SQL_ORDER = " order by se.id";
    private static final String SQL_GET_ALL = SQL_SELECT + SQL_ORDER;
    private static final String SQL_GET_BY_ID = SQL_SELECT + " where se.id = ?";
    private static final String SQL_GET_BY_EXTENSION_ID = SQL_SELECT + " where se.extension_id = ?" + SQL_ORDER;
    private static final String SQL_GET_BY_EXTENSION_TYPE = SQL_SELECT + " where e.TYPE_ID = ?" + SQL_ORDER;
    /**
     * The solution type is the first placeholder and the associated id the second, and query binds
     * them in the order given, so the caller must pass them in that order.
     */
    private static final String SQL_GET_BY_SOLUTION_TYPE_ASSOCIATED_ID = SQL_SELECT + " where e.SOLUTION_TYPE = ? and se.associated_id = ?" + SQL_ORDER;
    private static final String SQL_GET_BY_SOLUTION_TYPE = SQL_SELECT + " where e.SOLUTION_TYPE = ?" + SQL_ORDER;

    private SolutionExtensionJdbcUtils() {}

    public static SolutionExtensionJdbcUtils instance() {
        // The trace name is "singleton" even though the method is instance().
        final String methodName = "singleton";
        try {
            logger.traceEntry(thisClass, methodName);
            // The first check skips the lock once the instance exists; the second, inside the
            // class lock, stops two concurrent first callers from each building an instance.
            if (null == singleton) {
                synchronized (SolutionExtensionJdbcUtils.class) {
                    if (null == singleton) {
                        singleton = new SolutionExtensionJdbcUtils();
                    }
                }
            }
            return singleton;
        } finally {
            logger.traceExit(thisClass, methodName);
        }
    }

    /**
     * Returns the same object as instance(), but typed as the JdbcUtils base class.
     */
    public static JdbcUtils singleton() {
        return instance();
    }

    public List<SolutionExtension> getAll() throws SQLException {
        return query("getAll", SQL_GET_ALL);
    }

    /**
     * Returns null when no solution extension has this id.
     */
    public SolutionExtension getById(int id) throws SQLException {
        List<SolutionExtension> result = query("getById", SQL_GET_BY_ID, id);
        // Takes the first mapped row; an empty list gives null rather than an exception.
        return result.isEmpty() ? null : result.get(0);
    }

    public List<SolutionExtension> getByExtensionId(Integer extensionId) throws SQLException {
        return query("getByExtensionId", SQL_GET_BY_EXTENSION_ID, extensionId);
    }

    public List<SolutionExtension> getByExtensionType(Integer typeId) throws SQLException {
        return query("getByExtensionType", SQL_GET_BY_EXTENSION_TYPE, typeId);
    }

    public List<SolutionExtension> getBySolutionTypeAssociatedId(String solutionType, Integer associatedId) throws SQLException {
        return query("getBySolutionTypeAssociatedId", SQL_GET_BY_SOLUTION_TYPE_ASSOCIATED_ID, solutionType, associatedId);
    }

    public List<SolutionExtension> getBySolutionType(String solutionType) throws SQLException {
        return query("getBySolutionType", SQL_GET_BY_SOLUTION_TYPE, solutionType);
    }

    /**
     * Runs a select with its parameters bound in order and maps every row.
     */
    private List<SolutionExtension> query(String methodName, String sql, Object... params) throws SQLException {
        final boolean isTraceEnabled = logger.isTraceEnabled();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            logger.traceEntry(this, methodName);
            conn = iocdbDataSource.getConnection();
            stmt = conn.prepareStatement(sql);
            // JDBC parameter indexes start at 1, so params[0] fills the first "?". Example:
            // getBySolutionTypeAssociatedId("S", 7) binds index 1 to "S" and index 2 to 7.
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
            List<SolutionExtension> result = new ArrayList<SolutionExtension>();
            while (rs.next()) {
                SolutionExtension extension = new SolutionExtension();
                // getInt returns 0 for SQL NULL, so a NULL in any numeric column mapped with
                // getInt, such as TYPE_ID or toggle, reads as 0.
                extension.setId(rs.getInt("id"));
                extension.setExtensionId(rs.getInt("extension_id"));
                extension.setAssociatedId(rs.getInt("associated_id"));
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
                // Kept as epoch milliseconds, and taken from se.lastUpdateDate, the
                // solution_extensions row, not from the extension.
                extension.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();
                result.add(extension);
            }
            if (isTraceEnabled) {
                logger.trace(this, methodName, new StringBuilder("result=").append(result).toString());
            }
            return result;
        } finally {
            // Runs in finally, so the connection is returned even when prepare, bind or row
            // mapping throws.
            close(rs, stmt, conn);
            logger.traceExit(this, methodName);
        }
    }
}
