/*
 * Static data access for the system properties table, looked up by stereotype rather than by id.
 * All reads go through query, which maps each row via toPOJO; all writes go through execute, which
 * binds string parameters in order, runs the update and commits when no global transaction is
 * active. SQL and runtime failures are logged and wrapped as DAOException, while a null argument
 * or an update that matches nothing becomes DAOInputException, a subclass, so callers can catch
 * either.
 */
package com.ibm.cf.dao.config;

import com.ibm.cf.dao.config.pojo.SystemPropertyPOJO;
import com.ibm.cf.dao.utils.DAOException;
import com.ibm.cf.dao.utils.DAOInputException;
import com.ibm.cfm.jdbc.utils.JdbcUtils;
import com.ibm.cfm.jta.JtaUtils;
import com.ibm.cfm.l10n.ISO8601Utils;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.SyspropLogger;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the system properties (cfconfig.system_props). Properties are looked up by
 * stereotype.
 */
public class SystemPropertyDAO {

	private static final ISSLogger logger = SyspropLogger.singleton();
	private static final Class<SystemPropertyDAO> thisClass = SystemPropertyDAO.class;

	/**
	 * The shared column list keeps toPOJO's column names and every read query in step; adding a
	 * column means editing both.
	 */
	private static final String SQL_SELECT = "select id, name, description, value, stereotype, lastUpdateDate from cfconfig.system_props";
	private static final String SQL_GET_ALL = SQL_SELECT + " order by id";
	private static final String SQL_GET_BY_STEREOTYPE = SQL_SELECT + " where stereotype=? order by id";
	private static final String SQL_INSERT = "insert into cfconfig.system_props (name, description, value, stereotype) values (?, ?, ?, ?)";
	/**
	 * lastUpdateDate is set from the database clock on update; the insert omits it, so new rows
	 * get whatever the column default is.
	 */
	private static final String SQL_UPDATE = "update cfconfig.system_props set name=?, description=?, value=?, lastUpdateDate=current_timestamp where stereotype=?";
	/**
	 * Matches by stereotype, so every row sharing the stereotype is removed, and matching none is
	 * not an error.
	 */
	private static final String SQL_DELETE = "delete from cfconfig.system_props where stereotype=?";

	private SystemPropertyDAO() {
	}

	private static Connection getConnection() throws SQLException {
		return JdbcUtils.singleton().getIOCDBDataSource().getConnection();
	}

	/** Commits a local transaction; inside a global one the commit is left to it. */
	private static void commit(Connection conn) throws SQLException {
		// Skipping auto-commit connections matters because JDBC commit throws SQLException in
		// auto-commit mode, which execute would turn into a DAOException after the update already
		// took effect.
		if (JtaUtils.isStatusNoTransaction() && !conn.getAutoCommit()) {
			conn.commit();
		}
	}

	private static SystemPropertyPOJO toPOJO(ResultSet rs) throws SQLException {
		SystemPropertyPOJO pojo = new SystemPropertyPOJO();
		pojo.setId(rs.getInt("id"));
		pojo.setName(rs.getString("name"));
		pojo.setDescription(rs.getString("description"));
		pojo.setValue(rs.getString("value"));
		pojo.setStereotype(rs.getString("stereotype"));
		// The timestamp is converted to a string here, so callers never handle a
		// java.sql.Timestamp.
		pojo.setTimestamp(ISO8601Utils.asString(rs.getTimestamp("lastUpdateDate")));
		return pojo;
	}

	/**
	 * stereotype also decides the binding: null means the SQL has no placeholder, as with
	 * SQL_GET_ALL, so callers pass a non-null stereotype whenever they use the filtered SQL.
	 */
	private static List<SystemPropertyPOJO> query(String fn, String sql, String stereotype) throws DAOException {
		try {
			logger.traceEntry(thisClass, fn);
			List<SystemPropertyPOJO> result = new ArrayList<SystemPropertyPOJO>();
			try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
				if (stereotype != null) stmt.setString(1, stereotype);
				try (ResultSet rs = stmt.executeQuery()) {
					while (rs.next()) {
						result.add(toPOJO(rs));
					}
				}
			}
			if (logger.isTraceEnabled()) logger.trace(thisClass, fn, "result=" + result);
			return result;
		} catch (SQLException | RuntimeException e) {
			logger.exception(thisClass, fn, e);
			throw new DAOException(e);
		} finally {
			logger.traceExit(thisClass, fn);
		}
	}

	private static int execute(String fn, String sql, String... params) throws DAOException {
		try {
			logger.traceEntry(thisClass, fn);
			try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
				// JDBC parameters are 1-based and params[0] binds the first placeholder, so
				// argument order must match the SQL; for SQL_UPDATE, that puts stereotype last, in
				// the where clause.
				for (int i = 0; i < params.length; i++) {
					stmt.setString(i + 1, params[i]);
				}
				int count = stmt.executeUpdate();
				commit(conn);
				if (logger.isTraceEnabled()) logger.trace(thisClass, fn, "count=" + count);
				return count;
			}
		} catch (SQLException | RuntimeException e) {
			logger.exception(thisClass, fn, e);
			throw new DAOException(e);
		} finally {
			logger.traceExit(thisClass, fn);
		}
	}

	public static List<SystemPropertyPOJO> getAllSystemProperties(ULocale locale) throws DAOException {
		return query("getAllSystemProperties", SQL_GET_ALL, null);
	}

	/**
	 * @return the first property with the stereotype, or null if there is none
	 */
	public static SystemPropertyPOJO getSystemPropertyByStereoType(String stereotype) throws DAOException {
		if (stereotype == null) throw new DAOInputException("stereotype cannot be null");
		List<SystemPropertyPOJO> result = query("getSystemPropertyByStereoType", SQL_GET_BY_STEREOTYPE, stereotype);
		// The filtered query orders by id, so when stereotypes repeat, the row with the lowest id
		// wins.
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * @return the value of the first property with the stereotype, or null if there is none or it
	 *         cannot be read
	 */
	public static String getValue(String stereotype) {
		try {
			SystemPropertyPOJO pojo = getSystemPropertyByStereoType(stereotype);
			return (pojo == null) ? null : pojo.getValue();
		} catch (DAOException e) {
			// A null stereotype also ends here, since DAOInputException is a DAOException.
			return null;
		}
	}

	/**
	 * Inserts a property; name and stereotype are required.
	 */
	public static void insert(ULocale locale, SystemPropertyPOJO pojo) throws DAOException {
		if (pojo == null || pojo.getName() == null || pojo.getStereotype() == null) {
			throw new DAOInputException("name and stereotype cannot be null");
		}
		execute("insert", SQL_INSERT, pojo.getName(), pojo.getDescription(), pojo.getValue(), pojo.getStereotype());
	}

	/**
	 * Updates name, description and value of the properties with the POJO's stereotype.
	 */
	public static void update(SystemPropertyPOJO pojo) throws DAOException {
		if (pojo == null || pojo.getName() == null || pojo.getStereotype() == null) {
			throw new DAOInputException("name and stereotype cannot be null");
		}
		int count = execute("update", SQL_UPDATE, pojo.getName(), pojo.getDescription(), pojo.getValue(), pojo.getStereotype());
		// A count of zero means no row has the stereotype; update never falls back to insert, so a
		// property must be inserted before it can be updated.
		if (count == 0) {
			throw new DAOInputException("no system property with stereotype " + pojo.getStereotype());
		}
	}

	public static void delete(ULocale locale, String stereotype) throws DAOException {
		if (stereotype == null) throw new DAOInputException("stereotype cannot be null");
		execute("delete", SQL_DELETE, stereotype);
	}
}
