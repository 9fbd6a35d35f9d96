/*
 * Reads, inserts and deletes rows of cfconfig.style through the iocdbDataSource inherited from
 * JdbcUtils. Each read joins the style row to cffact.fraud_assessment_context to obtain its
 * stereotype. Every method follows the same sequence: it checks its arguments, borrows a
 * connection, runs one prepared statement, maps rows into StyleEntry objects, and closes resources
 * in finally. Every failure, including the argument checks, is rethrown as an SQLException that
 * wraps the cause, so callers such as StyleDataService deal with a single exception type. A single
 * instance is shared through getInstance, and singleton() returns that same instance.
 */
package com.ibm.cfm.style;

import com.ibm.cfm.jdbc.utils.JdbcInsertException;
import com.ibm.cfm.jdbc.utils.JdbcParameterException;
import com.ibm.cfm.jdbc.utils.JdbcUtils;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.SyspropLogger;
import com.ibm.cfm.rest.IData;
import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

class StyleJdbcUtils extends JdbcUtils {
	public static final String COPYRIGHT = "\n" +
			"\n" +
			"Licensed Materials - Property of IBM\n" +
			"\n" +
			"5725-P56\n" +
			"\n" +
			"(C) Copyright IBM Corp. 2015  All Rights Reserved\n" +
			"\n" +
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n" +
			"\n";

	private static final ISSLogger logger = SyspropLogger.singleton();;
	private static final Class<StyleJdbcUtils> thisClass = StyleJdbcUtils.class;

	/*
	 * singleton
	 */
	private static volatile StyleJdbcUtils singleton = null;

	/*
	 * constants
	 */
	
	private static final String SQL_GET_ALL =
			"select style.page,style.component,style.sub_component,style.configuration,style.context_id,context.stereotype" +
					" from cfconfig.style style join cffact.fraud_assessment_context context" +
					" on style.context_id=context.context_id";
	
	/**
	 * The context_id filter is qualified as style.context_id because both joined tables have that
	 * column. The four placeholders are bound in order: page, component, sub_component, then
	 * context_id.
	 */
	private static final String SQL_GET =
			"select style.page,style.component,style.sub_component,style.configuration,style.context_id,context.stereotype" +
					" from cfconfig.style style" +
					" join cffact.fraud_assessment_context context" +
					" on style.context_id=context.context_id" +
					" where page=? and component=? and sub_component=? and style.context_id=?";
	
	/**
	 * The page parameter is bound at index 1; all components and sub-components on that page are
	 * returned.
	 */
	private static final String SQL_GET_PAGE =
			"select style.page,style.component,style.sub_component,style.configuration,style.context_id,context.stereotype" +
					" from cfconfig.style style" +
					" join cffact.fraud_assessment_context context" +
					" on style.context_id=context.context_id" +
					" where page=?";
	
	private static final String SQL_GET_PAGE_COMPONENT =
			"select style.page,style.component,style.sub_component,style.configuration,style.context_id,context.stereotype" +
					" from cfconfig.style style" +
					" join cffact.fraud_assessment_context context" +
					" on style.context_id=context.context_id" +
					" where page=? and component=?";
	
	/**
	 * This query narrows the rows by three keys but leaves context_id open, so it can return one
	 * row per context.
	 */
	private static final String SQL_GET_PAGE_COMPONENT_SUBCOMPONENT =
			"select style.page,style.component,style.sub_component,style.configuration,style.context_id,context.stereotype" +
					" from cfconfig.style style" +
					" join cffact.fraud_assessment_context context" +
					" on style.context_id=context.context_id" +
					" where page=? and component=? and sub_component=?";
	
	/**
	 * The column order here fixes the setString/setInt indices 1 to 5 in insert. The stereotype
	 * column is not written because it belongs to the joined context table.
	 */
	private static final String SQL_INSERT =
			"insert into cfconfig.style" +
					" (page,component,sub_component,configuration,context_id)" +
					" values (?, ?, ?, ?, ?)";

	/**
	 * There is no join, so context_id needs no qualifier, and a row is removed even when it has no
	 * matching context.
	 */
	private static final String SQL_DELETE =
			"delete from cfconfig.style" +
					" where page=? and component=? and sub_component=? and context_id=?";

	/*
	 * constructors
	 */
	private StyleJdbcUtils() {
		super();
	}

	/**
	 * Uses the same double-checked locking as the service class. The trace name "singleton" is
	 * shared with singleton(), which delegates here.
	 */
	public static StyleJdbcUtils getInstance() {
		final String fn = "singleton";

		try {
			logger.traceEntry(thisClass, fn);
			//lazy init with double-checked locking
			if( singleton == null ) {
				synchronized(StyleJdbcUtils.class) {
					if( singleton == null ) {
						singleton = new StyleJdbcUtils();
					}
				}
			}
			return singleton;
		}
		finally {
			logger.traceExit(thisClass, fn);
		}
	}

	/*
	 * public util methods
	 */

	//get
	public List<IData> get() throws SQLException {
		final String fn = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			logger.traceEntry(this, fn);
			// No arguments are needed, so the method takes a connection immediately and returns
			// every joined row. An empty table gives an empty list.
			conn = iocdbDataSource.getConnection();
			stmt = conn.prepareStatement(SQL_GET_ALL);
			rs = stmt.executeQuery();
			List<IData> entries = new ArrayList<IData>();
			while (rs.next()) {
				StyleEntry entry = new StyleEntry();
				entry.page = rs.getString("page");
				entry.component = rs.getString("component");
				entry.subComponent = rs.getString("sub_component"); 
				entry.configuration = rs.getString("configuration"); 
				// getInt returns 0 for a SQL NULL, so a missing context_id appears as 0 rather
				// than null.
				entry.contextId = rs.getInt("context_id"); 
				entry.stereoType = rs.getString("stereotype");
				if( isTraceEnabled ) logger.trace(this, fn, "entry="+entry);
				entries.add(entry);
			}
			return entries;
		}
		catch(Exception e) {
			//both SQL errors and the Jdbc*Exception checks end up here
			throw new SQLException(e);
		}
		finally {
			close(rs, stmt, conn);
			logger.traceExit(this, fn);
		}
	}
	
	//get
	public List<IData> get(String page) throws SQLException {
		final String fn = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			logger.traceEntry(this, fn);
			if( isTraceEnabled ) logger.trace(this, fn, "page="+page);
			// The null check throws before a connection is borrowed. The JdbcParameterException is
			// then wrapped by the catch below, so the caller sees an SQLException.
			if (page == null) {
				throw new JdbcParameterException("page cannot be null");
			}
			conn = iocdbDataSource.getConnection();
			stmt = conn.prepareStatement(SQL_GET_PAGE);
			stmt.setString(1, page);
			rs = stmt.executeQuery();
			List<IData> entries = new ArrayList<IData>();
			while (rs.next()) {
				StyleEntry entry = new StyleEntry();
				entry.page = rs.getString("page");
				entry.component = rs.getString("component");
				entry.subComponent = rs.getString("sub_component"); 
				entry.configuration = rs.getString("configuration"); 
				entry.contextId = rs.getInt("context_id"); 
				entry.stereoType = rs.getString("stereotype");
				if( isTraceEnabled ) logger.trace(this, fn, "entry="+entry);
				entries.add(entry);
			}
			return entries;
		}
		catch(Exception e) {
			//both SQL errors and the Jdbc*Exception checks end up here
			throw new SQLException(e);
		}
		finally {
			close(rs, stmt, conn);
			logger.traceExit(this, fn);
		}
	}
	
	public List<IData> get(String page, String component) throws SQLException {
		final String fn = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			logger.traceEntry(this, fn);
			if( isTraceEnabled ) logger.trace(this, fn, "page="+page + ", component="+component);
			// Both keys are required. A null in either one is reported as a wrapped SQLException,
			// not as an empty result.
			if (page == null || component == null) {
				throw new JdbcParameterException("page or component cannot be null");
			}
			conn = iocdbDataSource.getConnection();
			stmt = conn.prepareStatement(SQL_GET_PAGE_COMPONENT);
			stmt.setString(1, page);
			stmt.setString(2, component);
			rs = stmt.executeQuery();
			List<IData> entries = new ArrayList<IData>();
			while (rs.next()) {
				StyleEntry entry = new StyleEntry();
				entry.page = rs.getString("page");
				entry.component = rs.getString("component");
				entry.subComponent = rs.getString("sub_component"); 
				entry.configuration = rs.getString("configuration"); 
				entry.contextId = rs.getInt("context_id"); 
				entry.stereoType = rs.getString("stereotype");
				if( isTraceEnabled ) logger.trace(this, fn, "entry="+entry);
				entries.add(entry);
			}
			return entries;
		}
		catch(Exception e) {
			//both SQL errors and the Jdbc*Exception checks end up here
			throw new SQLException(e);
		}
		finally {
			close(rs, stmt, conn);
			logger.traceExit(this, fn);
		}
	}
	
	public List<IData> get(String page, String component, String subComponent) throws SQLException {
		final String fn = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			logger.traceEntry(this, fn);
			if( isTraceEnabled ) logger.trace(this, fn, "page="+page + ", component="+component + ", subComponent="+subComponent);
			// All three keys are required. context_id is left unfiltered, so the list can hold one
			// entry per matching context.
			if (page == null || component == null || subComponent == null) {
				throw new JdbcParameterException("page or component or subComponent cannot be null");
			}
			conn = iocdbDataSource.getConnection();
			stmt = conn.prepareStatement(SQL_GET_PAGE_COMPONENT_SUBCOMPONENT);
			stmt.setString(1, page);
			stmt.setString(2, component);
			stmt.setString(3, subComponent);
			rs = stmt.executeQuery();
			List<IData> entries = new ArrayList<IData>();
			while (rs.next()) {
				StyleEntry entry = new StyleEntry();
				entry.page = rs.getString("page");
				entry.component = rs.getString("component");
				entry.subComponent = rs.getString("sub_component"); 
				entry.configuration = rs.getString("configuration"); 
				entry.contextId = rs.getInt("context_id"); 
				entry.stereoType = rs.getString("stereotype");
				if( isTraceEnabled ) logger.trace(this, fn, "entry="+entry);
				entries.add(entry);
			}
			return entries;
		}
		catch(Exception e) {
			//both SQL errors and the Jdbc*Exception checks end up here
			throw new SQLException(e);
		}
		finally {
			close(rs, stmt, conn);
			logger.traceExit(this, fn);
		}
	}

	//get
	public IData get(String page, String component, String subComponent, Integer contextId) throws SQLException {
		final String fn = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			logger.traceEntry(this, fn);
			if( isTraceEnabled ) logger.trace(this, fn, "page="+page +
					", component="+component + ", subComponent="+subComponent + ", contextId="+contextId);
			// contextId is not included in this check. A null contextId reaches setInt below,
			// fails when it is unboxed, and is wrapped into an SQLException like every other
			// failure.
			if (page == null || component == null || subComponent == null) {
				throw new JdbcParameterException("page or component or sub_component cannot be null");
			}
			conn = iocdbDataSource.getConnection();
			stmt = conn.prepareStatement(SQL_GET);
			stmt.setString(1, page);
			stmt.setString(2, component);
			stmt.setString(3, subComponent);
			stmt.setInt(4, contextId);
			rs = stmt.executeQuery();
			StyleEntry entry = null;
			// Only the first row is read. If several rows match all four keys, the rest are
			// ignored, and if no row matches, null is returned.
			if (rs.next()) {
				entry = new StyleEntry();
				entry.page = rs.getString("page");
				entry.component = rs.getString("component");
				entry.subComponent = rs.getString("sub_component"); 
				entry.configuration = rs.getString("configuration"); 
				entry.contextId = rs.getInt("context_id"); 
				entry.stereoType = rs.getString("stereotype");
			}
			if( isTraceEnabled ) logger.trace(this, fn, "entry="+entry);
			return entry;
		}
		catch(Exception e) {
			//both SQL errors and the Jdbc*Exception checks end up here
			throw new SQLException(e);
		}
		finally {
			close(rs, stmt, conn);
			logger.traceExit(this, fn);
		}
	}
	
	//insert
	public StyleEntry insert(ULocale locale, Principal principal, StyleEntry entry) throws SQLException {
		final String fn = "insert";
		final boolean isTraceEnabled = logger.isTraceEnabled();

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			logger.traceEntry(this, fn);
			if( isTraceEnabled ) logger.trace(this, fn, "entry="+entry);
			// configuration is required as well as the three key fields, and an entry with a null
			// in any of them never reaches the database.
			if( entry == null ||
					entry.page == null ||
					entry.component == null ||
					entry.subComponent == null ||
					entry.configuration == null) {
				throw new JdbcParameterException("attributes cannot be null");
			}
			conn = iocdbDataSource.getConnection();
			stmt = conn.prepareStatement(SQL_INSERT);
			stmt.setString(1, entry.page);
			stmt.setString(2, entry.component);
			stmt.setString(3, entry.subComponent);
			stmt.setString(4, entry.configuration);
			// contextId is unboxed here, so a null value fails at this line and is wrapped as an
			// SQLException after rollback.
			stmt.setInt(5, entry.contextId);
			int count = stmt.executeUpdate();
			if( isTraceEnabled ) logger.trace(this, fn, "count="+count);
			// An update count of 0 is treated as failure. Raising JdbcInsertException routes it
			// through the same rollback-and-wrap path as a database error.
			if (count == 0) {
				throw new JdbcInsertException("unable to insert style entry; entry="+entry);
			}
			if( isTraceEnabled ) logger.trace(this, fn, "result="+entry);
			// The caller's own entry object is returned. The database is not read back, so
			// stereoType keeps whatever value the caller set.
			return entry;
		}
		catch(Exception e) {
			//both SQL errors and the Jdbc*Exception checks end up here
			rollback(conn);
			throw new SQLException(e);
		}
		finally {
			// rs is never assigned in insert and is always null when it is closed here. Statement
			// and connection are closed separately, in that order.
			close(rs);
			close(stmt);
			close(conn);
			logger.traceExit(this, fn);
		}
	}

	//delete
	public int delete(String page, String component, String subComponent, int contextId) throws SQLException {
		final String fn = "delete";
		final boolean isTraceEnabled = logger.isTraceEnabled();

		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			logger.traceEntry(this, fn);
			if( isTraceEnabled ) logger.trace(this, fn, "page="+page
					+ ", component="+component + ", subComponent="+subComponent + ", contextId="+contextId);
			// Only the three string keys are checked, because contextId is a primitive int and
			// cannot be null.
			if (page == null || component == null || subComponent == null) {
				throw new JdbcParameterException("page or component or sub_component cannot be null");
			}
			conn = iocdbDataSource.getConnection();
			stmt = conn.prepareStatement(SQL_DELETE);
			stmt.setString(1, page);
			stmt.setString(2, component);
			stmt.setString(3, subComponent);
			stmt.setInt(4, contextId);
			// The count is returned unchanged. It is 0 when no row matches, and no exception is
			// raised in that case.
			int count = stmt.executeUpdate();
			if( isTraceEnabled ) logger.trace(this, fn, "result="+count);
			return count;
		}
		catch(Exception e) {
			//both SQL errors and the Jdbc*Exception checks end up here
			rollback(conn);
			throw new SQLException(e);
		}
		finally {
			close(stmt);
			close(conn);
			logger.traceExit(this, fn);
		}
	}

	/**
	 * Returns the same instance as getInstance, typed as JdbcUtils.
	 */
	public static JdbcUtils singleton() {
		return getInstance();
	}

}
