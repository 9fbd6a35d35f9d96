/*
 * Reads and writes color scheme rows in the cfconfig.theme_color_scheme table through one lazily
 * created shared instance, borrowing connections from the inherited iocdbDataSource. Each read
 * maps result rows to ColorScheme objects with toColorScheme. Each write binds fields with fillIn,
 * which uses the same parameter order for both the insert and the update statements. The
 * lastUpdateDate column acts as a version stamp: insert and update read back the timestamp the
 * database assigns and store it on the ColorScheme they were given. Update applies a change only
 * when the caller's timestamp still matches the stored row.
 */
package com.ibm.cfm.theme;

import com.ibm.cfm.jdbc.utils.JdbcGeneratedKeysException;
import com.ibm.cfm.jdbc.utils.JdbcInsertException;
import com.ibm.cfm.jdbc.utils.JdbcParameterException;
import com.ibm.cfm.jdbc.utils.JdbcUpdateException;
import com.ibm.cfm.jdbc.utils.JdbcUtils;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.ThemeLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

class ColorSchemeJdbcUtils extends JdbcUtils
{
	public static final String COPYRIGHT =
		"\n\nLicensed Materials - Property of IBM\n\n5725-P56\n\n(C) Copyright IBM Corp. 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

	//*** class variables...
	private final static ISSLogger logger = ThemeLogger.singleton();
	/**
	 * Used as the trace source in the static getInstance, where there is no this.
	 */
	private final static Class<ColorSchemeJdbcUtils> thisClass = ColorSchemeJdbcUtils.class;
	/**
	 * Volatile so a thread that sees a non-null value in the unsynchronized check in getInstance
	 * also sees a fully constructed object.
	 */
	private static volatile ColorSchemeJdbcUtils singleton;
	
	//*** class prepared statements...
	private final static String SQL_GET_ALL =
		"select * from cfconfig.theme_color_scheme";
	private final static String SQL_GET_BY_NAME =
		"select * from cfconfig.theme_color_scheme where name=?";
	private final static String SQL_INSERT =
		"insert into cfconfig.theme_color_scheme (is_available, label, uncompressed_dojo_css, compressed_dojo_css, body_css_class, thumbnail_url, page_load_style, name) values (?, ?, ?, ?, ?, ?, ?, ?)";
	private final static String SQL_UPDATE =
		"update cfconfig.theme_color_scheme set is_available=?, label=?, uncompressed_dojo_css=?, compressed_dojo_css=?, body_css_class=?, thumbnail_url=?, page_load_style=? where name=? and lastUpdateDate between ? and ?";
	private final static String SQL_DELETE =
		"delete from cfconfig.theme_color_scheme where name=?";
	
	//*** singleton pattern declarations...
	private ColorSchemeJdbcUtils(){}
	public static ColorSchemeJdbcUtils getInstance(){
		final String fn = "singleton";
		try{
			logger.traceEntry(thisClass, fn);
			// Double-checked locking: the outer test skips the lock once the instance exists, and
			// the inner test stops two threads that both passed the outer test from each creating
			// one.
			if (singleton == null){
				synchronized (ColorSchemeJdbcUtils.class){
					if (singleton == null){
						singleton = new ColorSchemeJdbcUtils();
					}
				}
			}
			return singleton;
		}finally{
			logger.traceExit(thisClass, fn);
		}
	}
	
	//*** helper methods...
	private ColorScheme toColorScheme(ResultSet rs) throws Exception{
		// Maps the row the cursor is on now; the caller must already have called next() and got
		// true.
		ColorScheme scheme = new ColorScheme();
		scheme.name = rs.getString("name");
		scheme.available = stringToBoolean(rs.getString("is_available"));
		scheme._label = rs.getString("label");
		scheme._uncompressedDojoCss = rs.getString("uncompressed_dojo_css");
		scheme._compressedDojoCss = rs.getString("compressed_dojo_css");
		scheme.bodyCssClass = rs.getString("body_css_class");
		scheme.thumbnailUrl = rs.getString("thumbnail_url");
		scheme._pageLoadStyle = rs.getString("page_load_style");
		// The lastUpdateDate column must not be null here, because getTime on a null Timestamp
		// throws; the public callers wrap that in an SQLException.
		scheme.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();
		return scheme;
	}
	
	/**
	 * Parameters 1 to 7 are the data columns and 8 is the name, so the same binding fits the
	 * insert's value list and both the update's set list and its where clause.
	 */
	private void fillIn(PreparedStatement stmt, ColorScheme scheme) throws Exception{
		stmt.setString(1, booleanToString(scheme.available));
		stmt.setString(2, scheme._label);
		stmt.setString(3, scheme._uncompressedDojoCss);
		stmt.setString(4, scheme._compressedDojoCss);
		stmt.setString(5, scheme.bodyCssClass);
		stmt.setString(6, scheme.thumbnailUrl);
		// A null page load style is bound as an explicit VARCHAR null; the other strings go to
		// setString as they are.
		if (scheme._pageLoadStyle != null)
			stmt.setString(7, scheme._pageLoadStyle);
		else
			stmt.setNull(7, Types.VARCHAR);
		stmt.setString(8, scheme.name);
	}

	//*** class methods...
	public List<ColorScheme> getAll() throws SQLException{
		final String fn = "getAll";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection  conn = null;
		Statement stmt = null;
		ResultSet rs = null;
			
		try{
			logger.traceEntry(this, fn);
			// Gets a fresh connection per call, which the finally block closes.
			conn = super.iocdbDataSource.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(SQL_GET_ALL);
			// With no rows the result is an empty list, not null.
			List<ColorScheme> result = new ArrayList<ColorScheme>();
			while(rs.next())
				result.add(toColorScheme(rs));
			if (isTraceEnabled) logger.trace(this, fn, "result="+result);
			return result;
		}catch(Exception e){
			// Every failure, including one from a column mapping, reaches the caller as an
			// SQLException.
			throw new SQLException(e);	
		}finally{
			JdbcUtils.close(rs, stmt, conn);
			logger.traceExit(this, fn);
		}
	}
	
	public ColorScheme getByName(String name) throws SQLException{
		final String fn = "getByName";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{
			logger.traceEntry(this, fn);
			if (isTraceEnabled) logger.trace(this, fn, "name="+name);
			conn = super.iocdbDataSource.getConnection();
			stmt = conn.prepareStatement(SQL_GET_BY_NAME);
			stmt.setString(1, name);
			rs = stmt.executeQuery();
			ColorScheme colorScheme = null;
			// Only the first matching row is mapped, and the result stays null when no row has
			// this name.
			if (rs.next())
				colorScheme = toColorScheme(rs);
			if (isTraceEnabled) logger.trace(this, fn, "result="+colorScheme);
			return colorScheme;
		}catch(Exception e){
			throw new SQLException(e);
		}finally{
			JdbcUtils.close(rs, stmt, conn);
			logger.traceExit(this, fn);
		}
	}
	
	public ColorScheme insert(ColorScheme colorScheme)
		throws JdbcInsertException, JdbcParameterException,
		JdbcGeneratedKeysException, SQLException {
		
		final String fn = "insert";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{
			logger.traceEntry(this, fn);
			if (isTraceEnabled) logger.trace(this, fn, "colorScheme="+colorScheme);
			
			// Validation runs before a connection is taken, so an invalid scheme costs no database
			// work.
			if (! ColorScheme.isValid(colorScheme)) throw new JdbcParameterException();
			
			conn = super.iocdbDataSource.getConnection();
			
			// Asks the driver to return the lastUpdateDate column the database sets, so the new
			// version stamp can be read without a second query.
			stmt = conn.prepareStatement(SQL_INSERT, new String[] { "lastUpdateDate" });
			fillIn(stmt, colorScheme);
			int count = stmt.executeUpdate();
			if (isTraceEnabled) logger.trace(this, fn, "count="+count);
			if (count == 0) // unexpected
				throw new JdbcInsertException("unable to insert colorScheme; colorScheme="+colorScheme);
			
			rs = stmt.getGeneratedKeys();
			if (rs.next()){
				// Updates the caller's object in place; the returned reference is the same
				// instance that was passed in.
				colorScheme.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();
			}else{ // unexpected
				throw new JdbcGeneratedKeysException("unable to get generated keys; colorScheme="+colorScheme);
			}
			
			if (isTraceEnabled) logger.trace(this, fn, "result="+colorScheme);
			return colorScheme;
		}catch(SQLException e){
			// SQLExceptions are rethrown unchanged, and any other exception is wrapped after the
			// rollback.
			rollback(conn);
			throw e;
		}catch(Exception e){
			rollback(conn);
			throw new SQLException(e);
		}finally{
			JdbcUtils.close(rs);
			JdbcUtils.close(stmt);
			JdbcUtils.close(conn);
			logger.traceExit(this, fn);
		}
	}
	
	public ColorScheme update(ColorScheme colorScheme)
		throws JdbcUpdateException, JdbcParameterException,
		JdbcGeneratedKeysException, SQLException {
		
		final String fn = "update";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{
			logger.traceEntry(this, fn);
			if (isTraceEnabled) logger.trace(this, fn, "colorScheme="+colorScheme);
			
			if (! ColorScheme.isValid(colorScheme)) throw new JdbcParameterException();
			
			conn = super.iocdbDataSource.getConnection();
			// Turns off auto-commit so the update is committed only after its new timestamp has
			// been read back.
			conn.setAutoCommit(false);
			
			// get by name - if lastUpdateDates do not match and update count is zero, then throw JdbcUpdateException
			// it can also be a deletion as well
			
			stmt = conn.prepareStatement(SQL_UPDATE, new String[] { "lastUpdateDate" });
			fillIn(stmt, colorScheme);
			// Bounds the where clause to the version the caller holds: for a stored stamp of 1000
			// ms the range is 1000 to 1001 ms inclusive, so the row matches only if nobody changed
			// its timestamp since it was read.
			stmt.setTimestamp(9, new Timestamp(colorScheme.lastUpdateDate.longValue()));
			stmt.setTimestamp(10, new Timestamp(colorScheme.lastUpdateDate.longValue()+1));
			int count = stmt.executeUpdate();
			if (isTraceEnabled) logger.trace(this, fn, "count="+count);
			// Zero rows means either the row is gone or its timestamp changed; a fresh lookup by
			// name tells these two cases apart.
			if (count == 0){
				ColorScheme storedColorScheme = getByName(colorScheme.name); // storedColorScheme = stored instance of colorScheme
				if (storedColorScheme == null)
					return null; // deleted
				// The row still exists, so its stamp differs from the caller's; this is reported
				// as a failed update.
				throw new JdbcUpdateException("unable to update colorScheme; colorScheme="+colorScheme);
			}
			
			rs = stmt.getGeneratedKeys();
			if (rs.next()){
				colorScheme.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();
			}else{ // unexpected
				throw new JdbcGeneratedKeysException("unable to get generated keys; colorScheme="+colorScheme);
			}
			
			// Commits only after the update and the key read-back both succeed; any exception
			// instead reaches a rollback.
			commit(conn);
			if (isTraceEnabled) logger.trace(this, fn, "result="+colorScheme);
			return colorScheme;
		}catch(SQLException e){
			rollback(conn);
			throw e;
		}catch(Exception e){
			rollback(conn);
			throw new SQLException(e);
		}finally{
			JdbcUtils.close(rs, stmt, conn);
			logger.traceExit(this, fn);
		}
	}
	
	/**
	 * Returns the number of rows removed, which is 0 when no scheme has that name.
	 */
	public int delete(String name) throws SQLException{
		final String fn = "delete";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try{
			logger.traceEntry(this, fn);
			if (isTraceEnabled) logger.trace(this, fn, "name="+name);
			conn = super.iocdbDataSource.getConnection();
			stmt = conn.prepareStatement(SQL_DELETE);
			stmt.setString(1, name);
			int count = stmt.executeUpdate();
			if (isTraceEnabled) logger.trace(this, fn, "result="+count);
			return count;
		}catch(SQLException e){
			rollback(conn);
			throw e;
		}finally{
			JdbcUtils.close(stmt);
			JdbcUtils.close(conn);
			logger.traceExit(this, fn);
		}
	}
	
	//*** singleton methods...
	public static JdbcUtils singleton(){
		// Gives the same shared instance, typed as the JdbcUtils base class.
		return ColorSchemeJdbcUtils.getInstance();
	}
}
