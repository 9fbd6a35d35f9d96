/*
 * Reads and writes i18n resource rows and reads one system property. Selects go through query and
 * deletes through executeDelete. Both reject null arguments, bind an Integer as int and anything
 * else as String, and rethrow any other failure as SQLException. insert and update commit on
 * success and roll back on the exceptions they catch. update is optimistic: it matches the
 * caller's lastUpdateDate to within a millisecond. Every method borrows its own connection and
 * passes it to close in finally, and one shared instance is built lazily under double-checked
 * locking.
 */
package com.ibm.cfm.i18n;

import com.ibm.cfm.jdbc.utils.JdbcGeneratedKeysException;
import com.ibm.cfm.jdbc.utils.JdbcInsertException;
import com.ibm.cfm.jdbc.utils.JdbcParameterException;
import com.ibm.cfm.jdbc.utils.JdbcUpdateException;
import com.ibm.cfm.jdbc.utils.JdbcUtils;
import com.ibm.cfm.logger.I18nLogger;
import com.ibm.cfm.logger.ISSLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * JDBC access to the i18n resources in cfconfig.i18n_resource (one row per group, locale and key),
 * and to the system property that lists the i18n locales.
 */
class ResourceJdbcUtils extends JdbcUtils
{
	private static final ISSLogger logger = I18nLogger.singleton();
	private static final Class<ResourceJdbcUtils> thisClass = ResourceJdbcUtils.class;

	/**
	 * Volatile, so a thread that reads a non-null value also sees the fully built object.
	 */
	private static volatile ResourceJdbcUtils singleton = null;

	private static final String SQL_SELECT =
			"select id, resource_group, locale, resource_key, resource_value, lastUpdateDate from cfconfig.i18n_resource";
	/**
	 * Sorting by group, then key, then locale puts all the locales of one key next to each other.
	 */
	private static final String SQL_GET_ALL = SQL_SELECT + " order by resource_group, resource_key, locale";
	private static final String SQL_GET_BY_ID = SQL_SELECT + " where id=?";
	private static final String SQL_GET_GROUP_LOCALE = SQL_SELECT + " where resource_group=? and locale=? order by id";
	/**
	 * There is no ordering and the result is a list; callers get every row that matches group,
	 * locale and key.
	 */
	private static final String SQL_GET_GROUP_LOCALE_KEY = SQL_SELECT + " where resource_group=? and locale=? and resource_key=?";
	/**
	 * Lists one key's value in every locale, in locale order.
	 */
	private static final String SQL_GET_ALL_LOCALES = SQL_SELECT + " where resource_group=? and resource_key=? order by locale";
	private static final String SQL_INSERT =
			"insert into cfconfig.i18n_resource (resource_group, locale, resource_key, resource_value) values (?, ?, ?, ?)";
	/** Optimistic update: the stored lastUpdateDate must lie in [t, t+1] ms of the caller's copy. */
	private static final String SQL_UPDATE =
			"update cfconfig.i18n_resource set resource_group=?, locale=?, resource_key=?, resource_value=?, lastUpdateDate=current_timestamp"
			+ " where id=? and lastUpdateDate between ? and ?";
	private static final String SQL_DELETE_BY_ID = "delete from cfconfig.i18n_resource where id=?";
	private static final String SQL_DELETE_GROUP = "delete from cfconfig.i18n_resource where resource_group=?";
	/**
	 * Removes the key in every locale of the group.
	 */
	private static final String SQL_DELETE_GROUP_KEY = "delete from cfconfig.i18n_resource where resource_group=? and resource_key=?";
	/**
	 * Looks up a system_props value by its stereotype.
	 */
	private static final String SQL_GET_SYSPROP = "select value from cfconfig.system_props where stereotype=?";

	private ResourceJdbcUtils()
	{
		super();
	}

	public static ResourceJdbcUtils getSingleton()
	{
		// The trace name is "singleton" even though the method is getSingleton().
		final String fn = "singleton";
		try {
			logger.traceEntry(thisClass, fn);
			// The outer check skips the lock once built; the inner one, under the class lock,
			// stops two concurrent first callers from each creating an instance.
			if (singleton == null) {
				synchronized (ResourceJdbcUtils.class) {
					if (singleton == null) {
						singleton = new ResourceJdbcUtils();
					}
				}
			}
			return singleton;
		} finally {
			logger.traceExit(thisClass, fn);
		}
	}

	/**
	 * Hides JdbcUtils.singleton(), so it returns this subclass's instance.
	 */
	public static JdbcUtils singleton()
	{
		return getSingleton();
	}

	private Resource toResource(ResultSet rs) throws SQLException
	{
		Resource resource = new Resource();
		resource.id = rs.getInt("id");
		resource.group = rs.getString("resource_group");
		resource.locale = rs.getString("locale");
		resource.key = rs.getString("resource_key");
		resource.value = rs.getString("resource_value");
		// getTime gives epoch milliseconds and drops any fraction below one millisecond, which is
		// why update's match window reaches t+1.
		resource.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();
		return resource;
	}

	/**
	 * Runs a select with String parameters (an Integer binds as int) and maps every row.
	 */
	private List<Resource> query(String fn, String sql, Object... params) throws SQLException
	{
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			logger.traceEntry(this, fn);
			// Null arguments are checked before a connection is borrowed, so a null fails without
			// touching the database.
			for (Object param : params) {
				if (param == null) throw new JdbcParameterException("parameters cannot be null");
			}
			conn = iocdbDataSource.getConnection();
			stmt = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				// An Integer is bound with setInt; any other argument is cast to String, so
				// another type throws ClassCastException, which the Exception catch wraps.
				if (params[i] instanceof Integer) stmt.setInt(i + 1, (Integer) params[i]);
				else stmt.setString(i + 1, (String) params[i]);
			}
			rs = stmt.executeQuery();
			List<Resource> result = new ArrayList<Resource>();
			while (rs.next()) {
				result.add(toResource(rs));
			}
			if (isTraceEnabled) logger.trace(this, fn, "result=" + result);
			return result;
		} catch (SQLException e) {
			// The SQLException catch comes first so those pass through unwrapped. Anything else,
			// such as the JdbcParameterException above, reaches callers as an SQLException with
			// the original as its cause.
			throw e;
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			close(rs, stmt, conn);
			logger.traceExit(this, fn);
		}
	}

	public List<Resource> get() throws SQLException
	{
		return query("get", SQL_GET_ALL);
	}

	/**
	 * @return the resource, or null if no row has the id
	 */
	public Resource get(int id) throws SQLException
	{
		// Boxed with Integer.valueOf so that query binds the id with setInt, not as a String.
		List<Resource> result = query("get", SQL_GET_BY_ID, Integer.valueOf(id));
		return result.isEmpty() ? null : result.get(0);
	}

	public List<Resource> get(String group, String locale) throws SQLException
	{
		return query("get", SQL_GET_GROUP_LOCALE, group, locale);
	}

	public List<Resource> get(String group, String locale, String key) throws SQLException
	{
		return query("get", SQL_GET_GROUP_LOCALE_KEY, group, locale, key);
	}

	public List<Resource> getForAllLocales(String group, String key) throws SQLException
	{
		return query("getForAllLocales", SQL_GET_ALL_LOCALES, group, key);
	}

	/**
	 * Inserts the resource and fills in its id and lastUpdateDate.
	 */
	public Resource insert(Resource resource) throws JdbcInsertException, JdbcParameterException, JdbcGeneratedKeysException, SQLException
	{
		final String fn = "insert";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			logger.traceEntry(this, fn);
			if (isTraceEnabled) logger.trace(this, fn, "resource=" + resource);
			// Only group, locale and key are required; value may be null. The null check on
			// resource comes first, so its fields are never read when it is null.
			if (resource == null || resource.group == null || resource.locale == null || resource.key == null) {
				throw new JdbcParameterException("group, locale and key cannot be null");
			}
			conn = iocdbDataSource.getConnection();
			// Naming id and lastUpdateDate as generated keys lets the driver return the values the
			// database filled in, since the insert sets neither column.
			stmt = conn.prepareStatement(SQL_INSERT, new String[] { "id", "lastUpdateDate" });
			stmt.setString(1, resource.group);
			stmt.setString(2, resource.locale);
			stmt.setString(3, resource.key);
			stmt.setString(4, resource.value);
			int count = stmt.executeUpdate();
			// No inserted row is treated as a failure, and the catch below rolls back.
			if (count == 0) {
				throw new JdbcInsertException("unable to insert resource; resource=" + resource);
			}
			rs = stmt.getGeneratedKeys();
			if (rs.next()) {
				// Writes into the caller's object, so the Resource returned is the same one that
				// was passed in.
				resource.id = rs.getInt("id");
				resource.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();
			} else {
				throw new JdbcGeneratedKeysException("unable to get generated keys; resource=" + resource);
			}
			// Commits only after the keys are read; a missing key row throws first and is rolled
			// back.
			commit(conn);
			if (isTraceEnabled) logger.trace(this, fn, "result=" + resource);
			return resource;
		} catch (SQLException | JdbcInsertException | JdbcParameterException | JdbcGeneratedKeysException e) {
			// Rolls back, then rethrows the same exception unchanged.
			rollback(conn);
			throw e;
		} finally {
			close(rs, stmt, conn);
			logger.traceExit(this, fn);
		}
	}

	/**
	 * Updates the resource with the same id if its lastUpdateDate is unchanged.
	 *
	 * @return the resource with its new lastUpdateDate, or null if no row has its id
	 * @throws JdbcUpdateException when the row was changed since the caller read it
	 */
	public Resource update(Resource resource) throws JdbcUpdateException, JdbcParameterException, JdbcGeneratedKeysException, SQLException
	{
		final String fn = "update";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			logger.traceEntry(this, fn);
			if (isTraceEnabled) logger.trace(this, fn, "resource=" + resource);
			// Each field is needed because the update writes group, locale, key and value, and
			// matches on id and lastUpdateDate.
			if (resource == null || resource.id == null || resource.group == null || resource.locale == null
					|| resource.key == null || resource.lastUpdateDate == null) {
				throw new JdbcParameterException("id, group, locale, key and lastUpdateDate cannot be null");
			}
			conn = iocdbDataSource.getConnection();
			stmt = conn.prepareStatement(SQL_UPDATE, new String[] { "lastUpdateDate" });
			stmt.setString(1, resource.group);
			stmt.setString(2, resource.locale);
			stmt.setString(3, resource.key);
			stmt.setString(4, resource.value);
			stmt.setInt(5, resource.id.intValue());
			// Example: a caller's lastUpdateDate of 1000 matches stored times from 1000 to 1001 ms
			// inclusive, so a stored 1000.4 ms, read back as 1000, still matches. A row updated
			// since then has a later time and matches no row.
			stmt.setTimestamp(6, new Timestamp(resource.lastUpdateDate.longValue()));
			stmt.setTimestamp(7, new Timestamp(resource.lastUpdateDate.longValue() + 1));
			int count = stmt.executeUpdate();
			if (isTraceEnabled) logger.trace(this, fn, "count=" + count);
			if (count == 0) {
				// No row matched: a re-read by id on a second connection tells the two cases
				// apart. If the row is gone, null is returned. If it still exists, its
				// lastUpdateDate has moved on, and JdbcUpdateException is thrown and rolled back.
				if (get(resource.id.intValue()) == null) return null; // deleted
				throw new JdbcUpdateException("unable to update resource; resource=" + resource);
			}
			rs = stmt.getGeneratedKeys();
			if (rs.next()) {
				// Picks up the new current_timestamp value, so the caller can pass the same object
				// to a later update.
				resource.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();
			} else {
				throw new JdbcGeneratedKeysException("unable to get generated keys; resource=" + resource);
			}
			commit(conn);
			if (isTraceEnabled) logger.trace(this, fn, "result=" + resource);
			return resource;
		} catch (SQLException | JdbcUpdateException | JdbcParameterException | JdbcGeneratedKeysException e) {
			rollback(conn);
			throw e;
		} finally {
			close(rs, stmt, conn);
			logger.traceExit(this, fn);
		}
	}

	/**
	 * Runs one delete and commits it, returning the number of rows removed; 0 when nothing
	 * matched.
	 */
	private int executeDelete(String fn, String sql, Object... params) throws SQLException
	{
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			logger.traceEntry(this, fn);
			for (Object param : params) {
				if (param == null) throw new JdbcParameterException("parameters cannot be null");
			}
			conn = iocdbDataSource.getConnection();
			stmt = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				if (params[i] instanceof Integer) stmt.setInt(i + 1, (Integer) params[i]);
				else stmt.setString(i + 1, (String) params[i]);
			}
			int count = stmt.executeUpdate();
			commit(conn);
			if (isTraceEnabled) logger.trace(this, fn, "result=" + count);
			return count;
		} catch (Exception e) {
			rollback(conn);
			throw (e instanceof SQLException) ? (SQLException) e : new SQLException(e);
		} finally {
			// No result set is opened here, so only the statement and connection are closed.
			close(stmt);
			close(conn);
			logger.traceExit(this, fn);
		}
	}

	public int delete(int id) throws SQLException
	{
		return executeDelete("delete", SQL_DELETE_BY_ID, Integer.valueOf(id));
	}

	/**
	 * Removes every key in every locale of the group.
	 */
	public int delete(String group) throws SQLException
	{
		return executeDelete("delete", SQL_DELETE_GROUP, group);
	}

	public int delete(String group, String key) throws SQLException
	{
		return executeDelete("delete", SQL_DELETE_GROUP_KEY, group, key);
	}

	/**
	 * @return the value of the system property with this stereotype, or null if there is none
	 */
	public String getSyspropValue(String stereotype) throws SQLException
	{
		final String fn = "getSyspropValue";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			logger.traceEntry(this, fn);
			conn = iocdbDataSource.getConnection();
			stmt = conn.prepareStatement(SQL_GET_SYSPROP);
			// The stereotype is bound without the null check that query applies.
			stmt.setString(1, stereotype);
			rs = stmt.executeQuery();
			// Reads only the first row; with no ordering, if several rows share the stereotype,
			// the database decides which one is returned.
			String result = rs.next() ? rs.getString("value") : null;
			if (isTraceEnabled) logger.trace(this, fn, "stereotype=" + stereotype + " result=" + result);
			return result;
		} finally {
			close(rs, stmt, conn);
			logger.traceExit(this, fn);
		}
	}
}
