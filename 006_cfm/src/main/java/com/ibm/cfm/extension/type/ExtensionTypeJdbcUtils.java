/*
 * Reads extension type rows as ExtensionType objects. getById and getByTypeParentId build the SQL
 * text and parameter list. The private query method binds the parameters by position, maps each
 * row and passes the JDBC resources to close in finally. Only selects run, so nothing commits or
 * rolls back, and one lazily built instance is shared.
 */
package com.ibm.cfm.extension.type;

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
 * Package-private singleton over cfconfig.extension_types. Every method borrows its own connection
 * and releases it in finally.
 */
class ExtensionTypeJdbcUtils extends JdbcUtils {

    private static final ISSLogger logger = ExtensionLogger.singleton();

    private static final Class<ExtensionTypeJdbcUtils> thisClass = ExtensionTypeJdbcUtils.class;

    private static volatile ExtensionTypeJdbcUtils singleton = null;

    /**
     * A base select with no where clause; each finder appends its own filter and ordering.
     */
    private static final String SQL_SELECT = "select id, type, parent_id, label, lastUpdateDate from cfconfig.extension_types";

    private ExtensionTypeJdbcUtils() {}

    public static ExtensionTypeJdbcUtils instance() {
        // The trace name is "singleton" even though the method is instance().
        final String methodName = "singleton";
        try {
            logger.traceEntry(thisClass, methodName);
            if (null == singleton) {
                synchronized (ExtensionTypeJdbcUtils.class) {
                    if (null == singleton) {
                        singleton = new ExtensionTypeJdbcUtils();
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

    /**
     * Returns null when no type has this id.
     */
    public ExtensionType getById(int id) throws SQLException {
        // This query has no ordering; only the first row is used, and an empty result gives null.
        List<ExtensionType> result = query("getById", SQL_SELECT + " where id = ?", id);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Filters by the non-null arguments only, joined with AND; with both null, every type.
     */
    public List<ExtensionType> getByTypeParentId(String type, Integer parentId) throws SQLException {
        // Example: type "T" and parentId 5 give "... where type = ? and parent_id = ? order by id"
        // with params [T, 5]; parentId 5 alone gives "... where parent_id = ? order by id"; both
        // null give only the order by.
        String sql = SQL_SELECT;
        List<Object> params = new ArrayList<Object>();
        if (null != type) {
            sql += " where type = ?";
            params.add(type);
        }
        if (null != parentId) {
            // An empty params list means no where clause has been written yet, so it decides
            // between "where" and "and".
            sql += params.isEmpty() ? " where parent_id = ?" : " and parent_id = ?";
            params.add(parentId);
        }
        // toArray gives an Object[], which the varargs parameter takes as the array itself; an
        // empty list binds nothing.
        return query("getByTypeParentId", sql + " order by id", params.toArray());
    }

    private List<ExtensionType> query(String methodName, String sql, Object... params) throws SQLException {
        final boolean isTraceEnabled = logger.isTraceEnabled();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            logger.traceEntry(this, methodName);
            if (isTraceEnabled) {
                // The SQL is traced because getByTypeParentId builds different text for each
                // combination of filters.
                logger.trace(this, methodName, new StringBuilder("sql=").append(sql).toString());
            }
            conn = iocdbDataSource.getConnection();
            stmt = conn.prepareStatement(sql);
            // JDBC indexes start at 1, so params[0] fills the first "?".
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
            List<ExtensionType> result = new ArrayList<ExtensionType>();
            while (rs.next()) {
                ExtensionType extensionType = new ExtensionType();
                extensionType.setId(rs.getInt("id"));
                extensionType.setType(rs.getString("type"));
                // A root type has no parent: keep the NULL instead of reading it as 0.
                extensionType.setParentId((Integer) rs.getObject("parent_id"));
                extensionType.set_label(rs.getString("label"));
                // Stored as epoch milliseconds.
                extensionType.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();
                result.add(extensionType);
            }
            if (isTraceEnabled) {
                logger.trace(this, methodName, new StringBuilder("result=").append(result).toString());
            }
            return result;
        } finally {
            // Runs in finally, so the connection is returned even when a step above throws.
            close(rs, stmt, conn);
            logger.traceExit(this, methodName);
        }
    }
}
