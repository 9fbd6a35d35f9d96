package com.ibm.cfm.authorization;

import com.ibm.cfm.jdbc.utils.JdbcUtils;
import com.ibm.cfm.logger.AuthorizationLogger;
import com.ibm.cfm.logger.ISSLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a single shared instance that reads cfconfig.resource_access through the iocdbDataSource
 * inherited from JdbcUtils. Each call opens and closes its own connection.
 */
class AuthorizationJdbcUtils extends JdbcUtils {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\n5725-P56\n\n(C) Copyright Acme Corp. 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Corp.\n\n"; //$NON-NLS-1$

    private static final ISSLogger logger = AuthorizationLogger.singleton();
    private static final Class<AuthorizationJdbcUtils> thisClass = AuthorizationJdbcUtils.class;

    /**
     * volatile is required for the double-checked locking in getSingleton. Without it, another
     * thread could see a reference to an instance that is not yet fully constructed.
     */
    private static volatile AuthorizationJdbcUtils singleton;

    /**
     * Ordering by resource_id keeps all records for one resource next to each other in the
     * returned list.
     */
    private static final String SQL_GET_ALL = "select * from cfconfig.resource_access order by resource_id"; //$NON-NLS-1$
    /**
     * This prefix ends at "where" with no trailing space, because each appended condition starts
     * with its own leading space.
     */
    private static final String SQL_GET_BY_OBJECT = "select * from cfconfig.resource_access where"; //$NON-NLS-1$
    /**
     * Every group row ('G') is returned no matter who asks. Other rows only come back when their
     * identity equals the bound user.
     */
    private static final String SQL_GET_ALL_FOR_USER = "select * from cfconfig.resource_access where identity_type='G' or identity=?"; //$NON-NLS-1$
    private static final String SQL_GET_BY_ID = "select * from cfconfig.resource_access where id=?"; //$NON-NLS-1$

    private AuthorizationJdbcUtils() {
        // nothing to initialize!
    }

    public static AuthorizationJdbcUtils getSingleton() {
        final String methodName = "singleton"; //$NON-NLS-1$
        try {
            logger.traceEntry(thisClass, methodName);

            // The unsynchronized first check avoids taking the lock once the instance exists. The
            // second check inside the lock stops two racing threads from both creating one.
            if (singleton == null) {
                synchronized (AuthorizationJdbcUtils.class) {
                    if (singleton == null) {
                        singleton = new AuthorizationJdbcUtils();
                    }
                }
            }

            return singleton;
        }
        finally {
            logger.traceExit(thisClass, methodName);
        }
    }

    /**
     * Gets all of the authorization records, ordered by resource id.
     *
     * @return All of the authorization records.
     * @throws SQLException SQLException.
     */
    public List<Authorization> get() throws SQLException {
        final String methodName = "get"; //$NON-NLS-1$
        // The trace flag is read once, so the result lists are only turned into strings when
        // tracing is on.
        final boolean isTraceEnabled = logger.isTraceEnabled();
        Connection conn = null;

        try {
            logger.traceEntry(this, methodName);

            // The connection is assigned inside the try so the finally block closes it on success
            // and on failure alike. Errors from close are swallowed so they cannot replace the
            // result or the original exception.
            conn = iocdbDataSource.getConnection();

            // Execute request to retrieve list of all authorizations
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(SQL_GET_ALL);

            List<Authorization> result = new ArrayList<Authorization>();
            Authorization authorization = null;

            while (rs.next()) {
                authorization = new Authorization();
                // getInt returns 0 when the column is SQL NULL, so 0 and NULL cannot be told apart
                // in the result.
                authorization.id              = rs.getInt("ID"); //$NON-NLS-1$
                authorization.resourceId      = rs.getInt("RESOURCE_ID"); //$NON-NLS-1$
                authorization.resourceType    = rs.getString("RESOURCE_TYPE"); //$NON-NLS-1$
                authorization.identity        = rs.getString("IDENTITY"); //$NON-NLS-1$
                authorization.identityType    = rs.getString("IDENTITY_TYPE"); //$NON-NLS-1$
                // getBoolean returns false when the column is SQL NULL.
                authorization.writeAccess     = rs.getBoolean("WRITE_ACCESS"); //$NON-NLS-1$
                // getTime converts the timestamp to milliseconds since the epoch.
                authorization.lastUpdateDate  = rs.getTimestamp("LASTUPDATEDATE").getTime(); //$NON-NLS-1$

                result.add(authorization);
            }

            if (isTraceEnabled) { logger.trace(this, methodName, "result=" + result); } //$NON-NLS-1$
            return result;
        }
        catch (SQLException e) {
            // The SQLException is rethrown unchanged. The finally block still closes the
            // connection and traces the exit.
            throw e;
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ignored) {}
            }
            logger.traceExit(this, methodName);
        }
    }

    /**
     * Gets all group authorization records together with the authorization records whose identity
     * is the specified user.
     *
     * @param user User identity being used to limit the set of records returned.
     * @return All of the authorization records associated with this user.
     * @throws SQLException SQLException.
     */
    public List<Authorization> get(String user) throws SQLException {
        final String methodName = "get"; //$NON-NLS-1$
        final boolean isTraceEnabled = logger.isTraceEnabled();
        Connection conn = null;

        try {
            logger.traceEntry(this, methodName);

            // Establish connection
            conn = iocdbDataSource.getConnection();

            // Execute request to retrieve the group and user authorizations
            PreparedStatement stmt = conn.prepareStatement(SQL_GET_ALL_FOR_USER);
            // The user is bound as a parameter rather than concatenated into the SQL text.
            stmt.setString(1, user);
            ResultSet rs = stmt.executeQuery();

            List<Authorization> result = new ArrayList<Authorization>();
            Authorization authorization = null;

            while (rs.next()) {
                authorization = new Authorization();
                authorization.id              = rs.getInt("ID"); //$NON-NLS-1$
                authorization.resourceId      = rs.getInt("RESOURCE_ID"); //$NON-NLS-1$
                authorization.resourceType    = rs.getString("RESOURCE_TYPE"); //$NON-NLS-1$
                authorization.identity        = rs.getString("IDENTITY"); //$NON-NLS-1$
                authorization.identityType    = rs.getString("IDENTITY_TYPE"); //$NON-NLS-1$
                authorization.writeAccess     = rs.getBoolean("WRITE_ACCESS"); //$NON-NLS-1$
                authorization.lastUpdateDate  = rs.getTimestamp("LASTUPDATEDATE").getTime(); //$NON-NLS-1$

                result.add(authorization);
            }

            if (isTraceEnabled) { logger.trace(this, methodName, "result=" + result); } //$NON-NLS-1$
            return result;
        }
        catch (SQLException e) {
            throw e;
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ignored) {}
            }
            logger.traceExit(this, methodName);
        }
    }

    /**
     * Gets authorization for the specified id.
     *
     * @param id id of the authorization record being requested.
     * @return Authorization record of the specified id, or null if none exists.
     * @throws SQLException SQLException.
     */
    public Authorization getById(int id) throws SQLException {
        final String methodName = "getById"; //$NON-NLS-1$
        final boolean isTraceEnabled = logger.isTraceEnabled();
        Connection conn = null;

        try {
            logger.traceEntry(this, methodName);
            // The id is traced before the connection is opened, so it appears in the trace even
            // when the connection fails.
            if (isTraceEnabled) { logger.trace(this, methodName, "id=" + id); } //$NON-NLS-1$

            // Establish connection
            conn = iocdbDataSource.getConnection();

            // Execute request to retrieve the authorization with this id
            PreparedStatement stmt = conn.prepareStatement(SQL_GET_BY_ID);
            stmt.setInt(1, id);
            ResultSet rs = stmt.executeQuery();

            Authorization authorization = null;

            // When no row has this id, null is returned. When several rows share it, the last row
            // read wins.
            while (rs.next()) {
                authorization = new Authorization();
                authorization.id              = rs.getInt("ID"); //$NON-NLS-1$
                authorization.resourceId      = rs.getInt("RESOURCE_ID"); //$NON-NLS-1$
                authorization.resourceType    = rs.getString("RESOURCE_TYPE"); //$NON-NLS-1$
                authorization.identity        = rs.getString("IDENTITY"); //$NON-NLS-1$
                authorization.identityType    = rs.getString("IDENTITY_TYPE"); //$NON-NLS-1$
                authorization.writeAccess     = rs.getBoolean("WRITE_ACCESS"); //$NON-NLS-1$
                authorization.lastUpdateDate  = rs.getTimestamp("LASTUPDATEDATE").getTime(); //$NON-NLS-1$
            }

            if (isTraceEnabled) { logger.trace(this, methodName, "authorization=" + authorization); } //$NON-NLS-1$
            return authorization;
        }
        catch (SQLException e) {
            throw e;
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ignored) {}
            }
            logger.traceExit(this, methodName);
        }
    }

    /**
     * Gets all of the authorization records that match every attribute set in the specified authorization.
     *
     * @param authorization Authorization object containing values.  Each non-null value must match the
     *                      corresponding column of a record for the record to be returned.
     * @return List of all the matching authorizations, empty if none match.
     * @throws SQLException SQLException.
     */
    public List<Authorization> getByObjects(Authorization authorization) throws SQLException {
        final String methodName = "getByObjects"; //$NON-NLS-1$
        final boolean isTraceEnabled = logger.isTraceEnabled();
        Connection conn = null;

        try {
            logger.traceEntry(this, methodName);
            if (isTraceEnabled) { logger.trace(this, methodName, "authorization=" + authorization); } //$NON-NLS-1$

            // Build the query from the attributes that are set
            String sqlStatement = SQL_GET_BY_OBJECT;

            // determine how many attributes exist in the authorization object
            int conditionCount = 0;
            List<Object> params = new ArrayList<Object>();
            // Only non-null attributes become conditions, so a null field means "any value" for
            // that column. id and lastUpdateDate are never used as filters here.
            if (authorization.resourceId != null) {
                sqlStatement += " resource_id=?"; //$NON-NLS-1$
                params.add(authorization.resourceId);
                conditionCount++;
            }
            if (authorization.resourceType != null) {
                if (conditionCount > 0) {
                    sqlStatement += " and"; //$NON-NLS-1$
                }
                sqlStatement += " resource_type=?"; //$NON-NLS-1$
                params.add(authorization.resourceType);
                conditionCount++;
            }
            if (authorization.identity != null) {
                if (conditionCount > 0) {
                    sqlStatement += " and"; //$NON-NLS-1$
                }
                sqlStatement += " identity=?"; //$NON-NLS-1$
                params.add(authorization.identity);
                conditionCount++;
            }
            if (authorization.identityType != null) {
                if (conditionCount > 0) {
                    sqlStatement += " and"; //$NON-NLS-1$
                }
                sqlStatement += " identity_type=?"; //$NON-NLS-1$
                params.add(authorization.identityType);
                conditionCount++;
            }
            if (authorization.writeAccess != null) {
                if (conditionCount > 0) {
                    sqlStatement += " and"; //$NON-NLS-1$
                }
                // write_access is bound as the string "1" or "0", not as a boolean. The binding
                // loop below handles only String and Integer, so a Boolean left in params would
                // leave its placeholder unbound.
                String writeAccess = "0"; //$NON-NLS-1$
                if (authorization.writeAccess) {
                    writeAccess = "1"; //$NON-NLS-1$
                }
                sqlStatement += " write_access=?"; //$NON-NLS-1$
                params.add(writeAccess);
                conditionCount++;
            }

            // Logs the generated SQL text with placeholders only; the bound values are not
            // included.
            if (isTraceEnabled) { logger.trace(this, methodName, "sqlStatement=" + sqlStatement); } //$NON-NLS-1$

            // Establish connection
            conn = iocdbDataSource.getConnection();

            // The statement is prepared only after the SQL text is complete, because placeholders
            // cannot be added later.
            PreparedStatement stmt = conn.prepareStatement(sqlStatement, new String[]{});
            int index = 1;
            // Placeholders bind by position, so params must be filled in the same order the
            // conditions were appended. Every entry must be a String or an Integer, since other
            // types are skipped while index still advances.
            for(Object parameter : params)
            {
                if (parameter instanceof String) {
                    stmt.setString(index, (String) parameter);
                }
                else if (parameter instanceof Integer) {
                    // Unboxes the Integer for setInt.
                    stmt.setInt(index, (int) parameter);
                }
                index++;
            }

            ResultSet rs = stmt.executeQuery();

            List<Authorization> result = new ArrayList<Authorization>();
            Authorization auth = null;

            while (rs.next()) {
                auth = new Authorization();
                auth.id              = rs.getInt("ID"); //$NON-NLS-1$
                auth.resourceId      = rs.getInt("RESOURCE_ID"); //$NON-NLS-1$
                auth.resourceType    = rs.getString("RESOURCE_TYPE"); //$NON-NLS-1$
                auth.identity        = rs.getString("IDENTITY"); //$NON-NLS-1$
                auth.identityType    = rs.getString("IDENTITY_TYPE"); //$NON-NLS-1$
                auth.writeAccess     = rs.getBoolean("WRITE_ACCESS"); //$NON-NLS-1$
                auth.lastUpdateDate  = rs.getTimestamp("LASTUPDATEDATE").getTime(); //$NON-NLS-1$

                result.add(auth);
            }

            if (isTraceEnabled) { logger.trace(this, methodName, "result=" + result); } //$NON-NLS-1$
            return result;
        }
        catch (SQLException e) {
            throw e;
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ignored) {}
            }
            logger.traceExit(this, methodName);
        }
    }

    /**
     * Gets all of the authorization records that match every attribute set in the specified authorization.
     * Records with identity type "U" are only returned when their identity is the specified user.
     *
     * @param authorization Authorization object containing values.  Each non-null value must match the
     *                      corresponding column of a record for the record to be returned.
     * @param user The user identity that user records must have to be returned.
     * @return List of all the matching authorizations, empty if none match.
     * @throws SQLException SQLException.
     */
    public List<Authorization> getByObjects(Authorization authorization, String user) throws SQLException {
        final String methodName = "getByObjects"; //$NON-NLS-1$
        final boolean isTraceEnabled = logger.isTraceEnabled();
        Connection conn = null;

        try {
            logger.traceEntry(this, methodName);
            if (isTraceEnabled) { logger.trace(this, methodName, "authorization=" + authorization); } //$NON-NLS-1$

            // Build the query from the attributes that are set
            String sqlStatement = SQL_GET_BY_OBJECT;

            // determine how many attributes exist in the authorization object
            int conditionCount = 0;
            // Builds the same conditions, in the same order, as the single-argument getByObjects.
            // The user filter is applied to the rows afterwards.
            List<Object> params = new ArrayList<Object>();
            if (authorization.resourceId != null) {
                sqlStatement += " resource_id=?"; //$NON-NLS-1$
                params.add(authorization.resourceId);
                conditionCount++;
            }
            if (authorization.resourceType != null) {
                if (conditionCount > 0) {
                    sqlStatement += " and"; //$NON-NLS-1$
                }
                sqlStatement += " resource_type=?"; //$NON-NLS-1$
                params.add(authorization.resourceType);
                conditionCount++;
            }
            if (authorization.identity != null) {
                if (conditionCount > 0) {
                    sqlStatement += " and"; //$NON-NLS-1$
                }
                sqlStatement += " identity=?"; //$NON-NLS-1$
                params.add(authorization.identity);
                conditionCount++;
            }
            if (authorization.identityType != null) {
                if (conditionCount > 0) {
                    sqlStatement += " and"; //$NON-NLS-1$
                }
                sqlStatement += " identity_type=?"; //$NON-NLS-1$
                params.add(authorization.identityType);
                conditionCount++;
            }
            if (authorization.writeAccess != null) {
                if (conditionCount > 0) {
                    sqlStatement += " and"; //$NON-NLS-1$
                }
                String writeAccess = "0"; //$NON-NLS-1$
                if (authorization.writeAccess) {
                    writeAccess = "1"; //$NON-NLS-1$
                }
                sqlStatement += " write_access=?"; //$NON-NLS-1$
                params.add(writeAccess);
                conditionCount++;
            }

            if (isTraceEnabled) { logger.trace(this, methodName, "sqlStatement=" + sqlStatement); } //$NON-NLS-1$

            // Establish connection
            conn = iocdbDataSource.getConnection();

            PreparedStatement stmt = conn.prepareStatement(sqlStatement, new String[]{});
            int index = 1;
            for(Object parameter : params)
            {
                if (parameter instanceof String) {
                    stmt.setString(index, (String) parameter);
                }
                else if (parameter instanceof Integer) {
                    stmt.setInt(index, (int) parameter);
                }
                index++;
            }

            ResultSet rs = stmt.executeQuery();

            List<Authorization> result = new ArrayList<Authorization>();
            Authorization auth = null;

            while (rs.next()) {
                auth = new Authorization();
                auth.id              = rs.getInt("ID"); //$NON-NLS-1$
                auth.resourceId      = rs.getInt("RESOURCE_ID"); //$NON-NLS-1$
                auth.resourceType    = rs.getString("RESOURCE_TYPE"); //$NON-NLS-1$
                auth.identity        = rs.getString("IDENTITY"); //$NON-NLS-1$
                auth.identityType    = rs.getString("IDENTITY_TYPE"); //$NON-NLS-1$
                auth.writeAccess     = rs.getBoolean("WRITE_ACCESS"); //$NON-NLS-1$
                auth.lastUpdateDate  = rs.getTimestamp("LASTUPDATEDATE").getTime(); //$NON-NLS-1$

                // Rows of identity type "U" are filtered here rather than in SQL, so only the
                // calling user's own user rows survive. Every other identity type is kept whatever
                // its identity. A null user matches no "U" row, because equals(null) is false.
                if (auth.identityType.equals("U")) { //$NON-NLS-1$
                    if (auth.identity.equals(user)) {
                        result.add(auth);
                    }
                }
                else {
                    result.add(auth);
                }
            }

            if (isTraceEnabled) { logger.trace(this, methodName, "result=" + result); } //$NON-NLS-1$
            return result;
        }
        catch (SQLException e) {
            throw e;
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ignored) {}
            }
            logger.traceExit(this, methodName);
        }
    }

    /**
     * Returns the same instance as getSingleton, typed as JdbcUtils.
     */
    public static JdbcUtils singleton() {
        return getSingleton();
    }
}
