/*
 * Reads, inserts and deletes rows of the cfconfig.slm_metric table as Metric objects, through one
 * lazily created instance that inherits its data source and close/rollback helpers from JdbcUtils.
 * Each public method gets a connection from iocdbDataSource, runs a single statement and closes
 * the result set, statement and connection in its finally block. toMetric turns the current row
 * into a Metric and is shared by every read method. All start and end timestamps are read and
 * written through the shared gmtCal, so stored times are taken as GMT whatever the JVM default
 * zone is. IOException raised while building a Metric is rethrown as SQLException.
 */
package com.ibm.cfm.slm;

import com.ibm.cfm.jdbc.utils.JdbcGeneratedKeysException;
import com.ibm.cfm.jdbc.utils.JdbcInsertException;
import com.ibm.cfm.jdbc.utils.JdbcParameterException;
import com.ibm.cfm.jdbc.utils.JdbcUtils;
import com.ibm.cfm.json.JSONUtils;
import com.ibm.cfm.l10n.ISO8601Utils;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.SyspropLogger;
import com.ibm.icu.util.ULocale;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

class MetricJdbcUtils extends JdbcUtils {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n5725-P56\n\n(C) Copyright IBM Corp. 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	private final static ISSLogger logger = SyspropLogger.singleton();
	private final static Class<MetricJdbcUtils> thisClass = MetricJdbcUtils.class;
	/**
	 * Holds the single instance; volatile so a thread that sees it non-null also sees a fully
	 * constructed object under the double-checked locking in getSingleton.
	 */
	private static volatile MetricJdbcUtils singleton;

	/**
	 * One GMT calendar shared by every call on the singleton and passed to each timestamp read and
	 * write.
	 */
	private final Calendar gmtCal;

	private MetricJdbcUtils() {
		gmtCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	}

	public static MetricJdbcUtils getSingleton() {
		final String fn = "singleton";
		try {
			logger.traceEntry(thisClass, fn);
			// The second null check inside the lock stops two threads that both saw null from each
			// creating an instance.
			if (singleton == null) {
				synchronized (MetricJdbcUtils.class) {
					if (singleton == null) {
						singleton = new MetricJdbcUtils();
					}
				}
			}

			return singleton;
		} finally {
			logger.traceExit(thisClass, fn);
		}
	}
	
	/**
	 * Maps the row the cursor is on, reading columns by name, so the caller must already have
	 * called next and got true. The data column is parsed as JSON, and lastUpdateDate is kept as
	 * epoch milliseconds.
	 */
	private Metric toMetric(ResultSet rs) throws IOException, SQLException {
		final Metric metric = new Metric();

		metric.id = rs.getInt("id");

		metric.productName = rs.getString("product_name");
		metric.persistentId = rs.getString("persistent_id");
		metric.path = rs.getString("path");
		metric.outputDir = rs.getString("output_dir");
		metric.type = rs.getString("type");
		metric.subType = rs.getString("subtype");
		metric.value = rs.getInt("value");
		// Reading with gmtCal makes the driver treat the stored value as GMT, the same zone insert
		// uses when writing it.
		metric.setStartTime(ISO8601Utils.asCalendar(rs.getTimestamp("start_time", gmtCal)));
		metric.setEndTime(ISO8601Utils.asCalendar(rs.getTimestamp("end_time", gmtCal)));
		final JSONObject json = JSONUtils.parse(rs.getString("data"));
		metric.setData(json);

		// Epoch milliseconds; for example a stored 1970-01-01 00:00:01 in the JVM zone UTC gives
		// 1000.
		metric.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();

		return metric;
	}

	private final static String SQL_GET_ALL = "select * from cfconfig.slm_metric order by start_time";

	/**
	 * Returns every stored metric ordered by start time, or an empty list when the table has no
	 * rows.
	 */
	public List<Metric> getAll() throws SQLException {
		final String fn = "getAll";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			logger.traceEntry(this, fn);

			conn = iocdbDataSource.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(SQL_GET_ALL);

			final List<Metric> result = new ArrayList<Metric>();
			while (rs.next()) {
				final Metric metric = toMetric(rs);
				result.add(metric);
			}

			if (isTraceEnabled) {
				logger.trace(this, fn, "result=" + result);
			}

			return result;
		} catch (IOException e) {
			throw new SQLException(e);
		} catch (SQLException e) {
			throw e;
		} finally {
			close(rs, stmt, conn);

			logger.traceExit(this, fn);
		}
	}

	private final static String SQL_GET_BY_ID = "select * from cfconfig.slm_metric where id=?";

	/**
	 * Returns the metric with this id, or null when no row matches; only the first row of the
	 * result is read.
	 */
	public Metric getById(int id) throws SQLException {
		final String fn = "getById";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			logger.traceEntry(this, fn);
			if (isTraceEnabled) {
				logger.trace(this, fn, "id=" + id);
			}

			conn = iocdbDataSource.getConnection();
			stmt = conn.prepareStatement(SQL_GET_BY_ID);
			stmt.setInt(1, id);
			rs = stmt.executeQuery();

			Metric metric = null;
			if (rs.next()) {
				metric = toMetric(rs);
			}
			
			if (isTraceEnabled) {
				logger.trace(this, fn, "result=" + metric);
			}

			return metric;
		} catch (IOException e) {
			throw new SQLException(e);
		} catch (SQLException e) {
			throw e;
		} finally {
			close(rs, stmt, conn);

			logger.traceExit(this, fn);
		}
	}
	
	private final static String SQL_GET_BY_TYPE = "select * from cfconfig.slm_metric where type=? order by start_time";

	/**
	 * Returns the metrics of one type ordered by start time, or an empty list when none match.
	 */
	public List<Metric> getByType(String type) throws SQLException {
		final String fn = "getByGroup";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			logger.traceEntry(this, fn);
			if (isTraceEnabled) {
				logger.trace(this, fn, "type=" + type);
			}

			conn = iocdbDataSource.getConnection();
			stmt = conn.prepareStatement(SQL_GET_BY_TYPE);
			if (type != null) {
				stmt.setString(1, type);
			}
			rs = stmt.executeQuery();

			final List<Metric> result = new ArrayList<Metric>();
			while (rs.next()) {
				result.add(toMetric(rs));
			}

			if (isTraceEnabled) {
				logger.trace(this, fn, "result=" + result);
			}

			return result;
		} catch (IOException e) {
			throw new SQLException(e);
		} catch (SQLException e) {
			throw e;
		} finally {
			close(rs, stmt, conn);

			logger.traceExit(this, fn);
		}
	}

	private final static String SQL_INSERT = "insert into cfconfig.slm_metric (product_name, persistent_id, path, output_dir, type,"
			+ " subtype, value, start_time, end_time, data) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Checks the metric with Metric.isValid, binds its fields in the column order of SQL_INSERT,
	 * then copies the generated id and lastUpdateDate into the same object and returns it. An
	 * invalid metric throws JdbcParameterException before any connection is opened.
	 */
	public Metric insert(ULocale locale, Principal principal, Metric metric)
			throws JdbcInsertException, JdbcParameterException,
			JdbcGeneratedKeysException, SQLException {
		final String fn = "insert";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			logger.traceEntry(this, fn);
			if (isTraceEnabled) {
				logger.trace(this, fn, "metric=" + metric);
			}

			if (!Metric.isValid(metric)) {
				throw new JdbcParameterException();
			}

			conn = iocdbDataSource.getConnection();
			// The column names ask the driver to return id and lastUpdateDate as generated keys
			// after the update.
			stmt = conn.prepareStatement(SQL_INSERT, new String[] { "id", "lastUpdateDate" });
			// pos advances after each bind, so the order of the set calls below must match the
			// column list in SQL_INSERT.
			int pos = 1;

			stmt.setString(pos++, metric.productName);
			stmt.setString(pos++, metric.persistentId);
			stmt.setString(pos++, metric.path);
			stmt.setString(pos++, metric.outputDir);
			stmt.setString(pos++, metric.type);
			// A missing subtype is written as SQL NULL rather than as a string.
			if (metric.subType != null) {
				stmt.setString(pos++, metric.subType);
			} else {
				stmt.setNull(pos++, Types.VARCHAR);
			}
			stmt.setInt(pos++, metric.value);
			// Written with gmtCal, so a start of 10:00 in a UTC+2 calendar is stored as 08:00,
			// matching how toMetric reads it back.
			stmt.setTimestamp(pos++, new Timestamp(metric.getStartTime().getTimeInMillis()), gmtCal);
			// without an end time the start time is stored as end time
			if (metric.getEndTime() == null) {
				stmt.setTimestamp(pos++, new Timestamp(metric.getStartTime().getTimeInMillis()), gmtCal);
			} else {
				stmt.setTimestamp(pos++, new Timestamp(metric.getEndTime().getTimeInMillis()), gmtCal);
			}
			// An empty data object is stored as a NULL CLOB; otherwise its serialized JSON text is
			// stored.
			if (!metric.getData().isEmpty()) {
				stmt.setString(pos++, metric.getData().serialize());
			} else {
				stmt.setNull(pos++, Types.CLOB);	
			}
			int count = stmt.executeUpdate();

			if (isTraceEnabled) {
				logger.trace(this, fn, "count=" + count);
			}

			// An update that touched no row is reported as an insert failure rather than a missing
			// key.
			if (count == 0) {
				throw new JdbcInsertException(
						"unable to insert metric; metric=" + metric);
			}

			// The returned row carries the database-assigned values asked for when the statement
			// was prepared.
			rs = stmt.getGeneratedKeys();
			if (rs.next()) {
				metric.id = rs.getInt("id");

				metric.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();
			} else {
				throw new JdbcGeneratedKeysException(
						"unable to get generated metric keys; metric=" + metric);
			}

			if (isTraceEnabled) {
				logger.trace(this, fn, "result=" + metric);
			}

			return metric;
		} catch (IOException e) {
			// Rolls back through the inherited helper before rethrowing, so a failed insert is
			// wrapped the same way as in the read methods.
			rollback(conn);
			throw new SQLException(e);
		} catch (SQLException e) {
			rollback(conn);
			throw e;
		} finally {
			close(rs);
			close(stmt);
			close(conn);

			logger.traceExit(this, fn);
		}
	}

	private final static String SQL_DELETE = "delete from cfconfig.slm_metric where id=?";

	/**
	 * Returns the number of rows removed, which is 0 when no row has this id; a missing id is not
	 * an error.
	 */
	public int delete(int id) throws SQLException {
		final String fn = "delete";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			logger.traceEntry(this, fn);
			if (isTraceEnabled) {
				logger.trace(this, fn, "id=" + id);
			}

			conn = iocdbDataSource.getConnection();
			stmt = conn.prepareStatement(SQL_DELETE);
			stmt.setInt(1, id);
			int result = stmt.executeUpdate();

			if (isTraceEnabled) {
				logger.trace(this, fn, "result=" + result);
			}
			
			return result;
		} catch (SQLException e) {
			rollback(conn);
			throw e;
		} finally {
			close(stmt);
			close(conn);

			logger.traceExit(this, fn);
		}
	}
	
	private final static String SQL_DELETE_STARTTIME = "delete from cfconfig.slm_metric where start_time < ?";

	/**
	 * Removes every metric whose start time is strictly earlier than startTime and returns how
	 * many were removed. A null startTime throws before a connection is opened.
	 */
	public int deleteBeforeStartTime(Date startTime) throws SQLException {
		final String fn = "delete";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;
			
		try {
			logger.traceEntry(this, fn);
			if (isTraceEnabled) {
				logger.trace(this, fn, "startTime=" + startTime);
			}
			
			if (startTime == null) {
				throw new SQLException("startTime cannot be null");
			}

			conn = iocdbDataSource.getConnection();
			stmt = conn.prepareStatement(SQL_DELETE_STARTTIME);
			// Bound with gmtCal, so the cutoff is compared in the same GMT terms as the stored
			// start times.
			stmt.setTimestamp(1, new Timestamp(startTime.getTime()), gmtCal);
			int result = stmt.executeUpdate();
			
			if (isTraceEnabled) {
				logger.trace(this, fn, "result=" + result);
			}
			
			return result;
		} catch (SQLException e) {
			rollback(conn);
			throw e;
		} finally {
			close(stmt);
			close(conn);

			logger.traceExit(this, fn);
		}
	}
	
	/**
	 * Returns the same instance as getSingleton, typed as the JdbcUtils base class.
	 */
	public static JdbcUtils singleton() {
		return getSingleton();
	}
}
