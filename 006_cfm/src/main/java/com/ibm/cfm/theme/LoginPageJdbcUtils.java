/*
 * LoginPageJdbcUtils keeps one lazily created shared instance whose only operation resets the
 * login page customization in cfconfig.system_props. The reset deletes every row with stereotype
 * CF.UI.LoginPage, then inserts one replacement row whose value is the text {}, using a connection
 * from the inherited iocdbDataSource.
 */
package com.ibm.cfm.theme;

import com.ibm.cfm.jdbc.utils.JdbcUtils;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.ThemeLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class provides database functionality for the LoginPage object.
 *
 */
class LoginPageJdbcUtils extends JdbcUtils {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\n5725-P56\n\n(C) Copyright Example Vendor 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";

    private static final ISSLogger logger         = ThemeLogger.singleton();
    private static final Class<LoginPageJdbcUtils> thisClass = LoginPageJdbcUtils.class;

    /**
     * volatile makes the double-checked locking in getInstance work, because other threads then
     * see a fully built instance.
     */
    private static volatile LoginPageJdbcUtils singleton;

    // Queries
    private static final String SQL_INSERT        = "insert into cfconfig.system_props (name, description, value, stereotype) VALUES (?, ?, ?, ?)";
    private static final String SQL_DELETE        = "delete from cfconfig.system_props where stereotype=?";

    /**
     * Private constructor since singleton is used.
     */
    private LoginPageJdbcUtils() {}

    /**
     * This method creates or gets the LoginPageJdbcUtils singleton.
     *
     * @return the LoginPageJdbcUtils singleton.
     */
    public static LoginPageJdbcUtils getInstance() {
        final String fn = "singleton"; //$NON-NLS-1$
        try {
            logger.traceEntry(thisClass, fn);
            // The outer check skips the lock once the instance exists, and the inner check stops
            // two threads that both saw null from each creating one.
            if (singleton == null) {
                synchronized (LoginPageJdbcUtils.class) {
                    if (singleton == null) {
                        singleton = new LoginPageJdbcUtils();
                    }
                }
            }

            return singleton;
        } finally {
            logger.traceExit(thisClass, fn);
        }
    }

    /**
     * This method resets the LoginPage object by deleting it and inserting an
     * empty customization.
     *
     * @return the number of inserted rows.
     */
    public int delete() throws SQLException {
        final String fn = "delete"; //$NON-NLS-1$
        final boolean isTraceEnabled = logger.isTraceEnabled();

        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            logger.traceEntry(this, fn);

            conn = iocdbDataSource.getConnection();

            int result;

            stmt = conn.prepareStatement(SQL_DELETE);
            stmt.setString(1, "CF.UI.LoginPage"); //$NON-NLS-1$
            // A delete count of zero is not checked, so a reset with no existing row still goes on
            // to insert.
            result = stmt.executeUpdate();

            if (isTraceEnabled) logger.trace(this, fn, "delete count=" + result); //$NON-NLS-1$

            // The delete statement is closed here because the stmt variable is reused next and the
            // finally block closes only the last statement it holds.
            close(stmt);

            stmt = conn.prepareStatement(SQL_INSERT);
            stmt.setString(1, "Login page customization"); //$NON-NLS-1$
            stmt.setString(2,"Login page customization");  //$NON-NLS-1$
            stmt.setString(3, "{}"); //$NON-NLS-1$
            stmt.setString(4, "CF.UI.LoginPage"); //$NON-NLS-1$

            result = stmt.executeUpdate();

            if (isTraceEnabled) logger.trace(this, fn, "insert count=" + result); //$NON-NLS-1$

            // Only the insert count is returned, so deleting three rows and inserting one returns
            // 1.
            return result;
        } catch (SQLException e) {
            // The original exception is rethrown unchanged after the rollback.
            rollback(conn);
            throw e;
        } finally {
            close(stmt);
            close(conn);
            logger.traceExit(this, fn);
        }
    }

    /**
     * Gets the LoginPageJdbcUtils singleton.
     *
     * @return the LoginPageJdbcUtils singleton.
     */
    public static JdbcUtils singleton() {
        // Returns the same instance as getInstance, typed as the JdbcUtils base class.
        return getInstance();
    }
}
