package com.ibm.cfm.userattribute;

import com.ibm.cfm.jdbc.utils.JdbcGeneratedKeysException;
import com.ibm.cfm.jdbc.utils.JdbcInsertException;
import com.ibm.cfm.jdbc.utils.JdbcParameterException;
import com.ibm.cfm.jdbc.utils.JdbcUtils;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.UserAttributeLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * This is an implementation of the JdbcUtils which contains the JDBC SQL statements
 * against the UserAttribute objects.
 */
class UserAttributeJdbcUtils extends JdbcUtils {

public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n0000-X00\n\n(C) Copyright Example Corp.  All Rights Reserved\n\n";

/**
This is the logger.
*/
private static final ISSLogger logger = UserAttributeLogger.singleton();

/**
This is the class reference which is used in conjunction with the logger.
*/
private static final Class<UserAttributeJdbcUtils> thisClass = UserAttributeJdbcUtils.class;

/**
This is the singleton instances of this class.
*/
private static volatile UserAttributeJdbcUtils singleton;

/**
 * Every attribute query reads cfconfig.profile_attributes_all, and the mapping code expects the
 * same column names from each of them.
 */
private static final String SQL_GET_ALL = "select * from cfconfig.profile_attributes_all order by name";

private static final String SQL_GET_BY_ID = "select * from cfconfig.profile_attributes_all where pid=?";

private static final String SQL_GET_BY_CUSTOM = "select * from cfconfig.profile_attributes_all where custom=?";

private static final String SQL_GET_BY_NAME = "select * from cfconfig.profile_attributes_all where name=? order by name";

private static final String SQL_GET_BY_DISPLAY_PANE = "select * from cfconfig.profile_attributes_all where profile_pane=? order by name";

private static final String SQL_INSERT_USER_VALUE_FOR_ATTRIBUTE = "insert into CFCONFIG.PROFILE_ATTRIBUTES_PER_USER (ATTRIBUTE_VALUE, ATTRIBUTE_ID, PROFILE_ID) VALUES (?,?,?)";

/**
 * The value column is aliased to "value", and the readers fetch it under that name.
 */
private static final String SQL_GET_USER_VALUE_FOR_ATTRIBUTE = "select attribute_value as value from cfconfig.profile_attributes_per_user where profile_id=? and attribute_id=?";

private static final String DELETE_ATTRIBUTE_BY_PROFILE_ID_AND_ATTRIBUTE_ID = "delete from CFCONFIG.PROFILE_ATTRIBUTES_PER_USER where PROFILE_ID=? AND ATTRIBUTE_ID=?";

/**
 * The CURRENTROLE attribute id is found by a subquery on the attribute name. The role statements
 * therefore rely on exactly one PROFILE_ATTRIBUTES_ALL row having that name.
 */
private static final String SQL_INSERT_CURRENT_USER_ROLE = "insert into CFCONFIG.PROFILE_ATTRIBUTES_PER_USER (PROFILE_ID, ATTRIBUTE_VALUE, ATTRIBUTE_ID) VALUES (?,?,(SELECT PID FROM CFCONFIG.PROFILE_ATTRIBUTES_ALL WHERE NAME = 'CURRENTROLE'))";

private static final String SQL_GET_CURRENT_USER_ROLE = "select attribute_value as value from cfconfig.profile_attributes_per_user where profile_id=? and attribute_id=(SELECT PID FROM CFCONFIG.PROFILE_ATTRIBUTES_ALL WHERE NAME = 'CURRENTROLE')";

private static final String SQL_DELETE_CURRENT_USER_ROLE = "delete from CFCONFIG.PROFILE_ATTRIBUTES_PER_USER where PROFILE_ID=? AND attribute_id=(SELECT PID FROM CFCONFIG.PROFILE_ATTRIBUTES_ALL WHERE NAME = 'CURRENTROLE')";

/**
This is the default constructor, which is private, so that the singleton instance will be
accessed via public getSingleton() method.
*/
private UserAttributeJdbcUtils() {
}

/**
This utility method is used to return the singleton instance of this class.
<br><br>
@return The singleton instance of UserAttributeJdbcUtils.
<br><br>
*/
public static UserAttributeJdbcUtils getSingleton() {
	final String methodName = "singleton";
	try {
		logger.traceEntry(thisClass, methodName);
		// This is double-checked locking. The field is volatile so a thread that sees it non-null
		// also sees a fully constructed instance, and the lock is taken only while the field is
		// still null.
		if (singleton == null) {
			synchronized(UserAttributeJdbcUtils.class) {
				if (singleton == null) {  // Check again
					singleton = new UserAttributeJdbcUtils();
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
This JDBC method retrieves all of the UserAttribute objects from the customer tables.
<br><br>
@return List&lt;UserAttribute&gt;
The List of UserAttribute found.
<br><br>
@throws SQLException
When a JDBC / SQL exception occurs.
<br><br>
*/
public List<UserAttribute> getAll() throws SQLException {
	final String methodName = "getAll";
	// The trace flag is read once so that the result string is built only when tracing is on.
	final boolean isTraceEnabled = logger.isTraceEnabled();
	Connection conn = null;
	Statement stmt = null;
	ResultSet rs = null;
	try {
		logger.traceEntry(this, methodName);
		conn = iocdbDataSource.getConnection();
		stmt = conn.createStatement();
		rs = stmt.executeQuery(SQL_GET_ALL);
		List<UserAttribute> result = new ArrayList<UserAttribute>();
		UserAttribute userattribute = null;
		while (rs.next()) {
			userattribute = new UserAttribute();
			// getInt returns 0 for a NULL column, so a NULL custom or required flag reads as 0.
			userattribute.custom = rs.getInt("custom");
			userattribute.dataType = rs.getString("datatype");
			userattribute.defaultValue = rs.getString("default_value");
			userattribute._description = rs.getString("description");
			userattribute.displayPane = rs.getString("profile_pane");
			userattribute.id = rs.getInt("pid");
			userattribute._label = rs.getString("label");
			userattribute.ldapName = rs.getString("ldap_attribute_name");
			userattribute.name = rs.getString("name");
			userattribute.required = rs.getInt("required");
			userattribute.storeData = rs.getString("store_data");
			// lastUpdateDate becomes epoch milliseconds. Every row must have a non-null timestamp
			// here, or getTime() throws NullPointerException. The same rule holds in each reader
			// below.
			userattribute.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();
			result.add(userattribute);
		}
		if (isTraceEnabled) {
			logger.trace(this, methodName, "result="+result);
		}
		return result;
	}
	catch (SQLException e) {
		// SQL errors are rethrown unchanged. The catch only marks the path that passes through the
		// finally block.
		throw e;
	}
	finally {
		// Result set, statement and connection are closed whether the method returns or throws.
		close(rs, stmt, conn);
		logger.traceExit(this, methodName);
	}
}

/**
This JDBC method retrieves all of the custom UserAttribute objects.
<br><br>
@return List&lt;UserAttribute&gt;
The List of UserAttribute found.
<br><br>
@throws SQLException
When a JDBC / SQL exception occurs.
<br><br>
*/
public List<UserAttribute> getByCustom() throws SQLException {
	final String methodName = "getByGroup";
	final boolean isTraceEnabled = logger.isTraceEnabled();
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
		logger.traceEntry(this, methodName);
		if (isTraceEnabled) {
			logger.trace(this, methodName, "custom=true");
		}
		conn = iocdbDataSource.getConnection();
		stmt = conn.prepareStatement(SQL_GET_BY_CUSTOM);
		// custom is stored as an integer flag, and 1 selects the custom attributes.
		stmt.setInt(1,1);
		rs = stmt.executeQuery();
		List<UserAttribute> result = new ArrayList<UserAttribute>();
		UserAttribute userattribute = null;
		while (rs.next()) {
			userattribute = new UserAttribute();
			userattribute.custom = rs.getInt("custom");
			userattribute.dataType = rs.getString("datatype");
			userattribute.defaultValue = rs.getString("default_value");
			userattribute._description = rs.getString("description");
			userattribute.displayPane = rs.getString("profile_pane");
			userattribute.id = rs.getInt("pid");
			userattribute._label = rs.getString("label");
			userattribute.ldapName = rs.getString("ldap_attribute_name");
			userattribute.name = rs.getString("name");
			userattribute.required = rs.getInt("required");
			userattribute.storeData = rs.getString("store_data");
			userattribute.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();
			result.add(userattribute);
		}
		if (isTraceEnabled) {
			logger.trace(this, methodName, "result="+result);
		}
		return result;
	}
	catch (SQLException e) {
		throw e;
	}
	finally {
		close(rs, stmt, conn);
		logger.traceExit(this, methodName);
	}
}

/**
This JDBC method retrieves a UserAttribute matching the specified name.
<br><br>
@param name
The name of the required UserAttribute.
<br><br>
@return List&lt;UserAttribute&gt;
The List of userattributes found.
<br><br>
@throws SQLException
When a JDBC / SQL exception occurs.
<br><br>
*/
public List<UserAttribute> getByName(String name) throws SQLException {
	final String methodName = "getByName";
	final boolean isTraceEnabled = logger.isTraceEnabled();
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
		logger.traceEntry(this, methodName);
		if (isTraceEnabled) {
			logger.trace(this, methodName, "name="+name);
		}
		conn = iocdbDataSource.getConnection();
		stmt = conn.prepareStatement(SQL_GET_BY_NAME);
		if (name != null) {
			stmt.setString(1, name);
		}
		rs = stmt.executeQuery();
		List<UserAttribute> result = new ArrayList<UserAttribute>();
		while (rs.next()) {
			UserAttribute userattribute = new UserAttribute();
			userattribute.custom = rs.getInt("custom");
			userattribute.dataType = rs.getString("datatype");
			userattribute.defaultValue = rs.getString("default_value");
			userattribute._description = rs.getString("description");
			userattribute.displayPane = rs.getString("profile_pane");
			userattribute.id = rs.getInt("pid");
			userattribute._label = rs.getString("label");
			userattribute.ldapName = rs.getString("ldap_attribute_name");
			userattribute.name = rs.getString("name");
			userattribute.required = rs.getInt("required");
			userattribute.storeData = rs.getString("store_data");
			userattribute.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();
			result.add(userattribute);
		}
		if (isTraceEnabled) {
			logger.trace(this, methodName, "result="+result);
		}
		return result;
	}
	catch (SQLException e) {
		throw e;
	}
	finally {
		close(rs, stmt, conn);
		logger.traceExit(this, methodName);
	}
}

/**
This JDBC method retrieves a UserAttribute matching the specified displayPane.
<br><br>
@param displayPane
The displayPane of the requested UserAttribute.
<br><br>
@return List&lt;UserAttribute&gt;
The List of userattributes found.
<br><br>
@throws SQLException
When a JDBC / SQL exception occurs.
<br><br>
*/
public List<UserAttribute> getByDisplayPane(String displayPane) throws SQLException {
	final String methodName = "getByDisplayPane";
	final boolean isTraceEnabled = logger.isTraceEnabled();
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
		logger.traceEntry(this, methodName);
		if (isTraceEnabled) {
			logger.trace(this, methodName, "displayPane="+displayPane);
		}
		conn = iocdbDataSource.getConnection();
		stmt = conn.prepareStatement(SQL_GET_BY_DISPLAY_PANE);
		if (displayPane != null) {
			stmt.setString(1, displayPane);
		}
		rs = stmt.executeQuery();
		List<UserAttribute> result = new ArrayList<UserAttribute>();
		while (rs.next()) {
			UserAttribute userattribute = new UserAttribute();
			userattribute.custom = rs.getInt("custom");
			userattribute.dataType = rs.getString("datatype");
			userattribute.defaultValue = rs.getString("default_value");
			userattribute._description = rs.getString("description");
			userattribute.displayPane = rs.getString("profile_pane");
			userattribute.id = rs.getInt("pid");
			userattribute._label = rs.getString("label");
			userattribute.ldapName = rs.getString("ldap_attribute_name");
			userattribute.name = rs.getString("name");
			userattribute.required = rs.getInt("required");
			userattribute.storeData = rs.getString("store_data");
			userattribute.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();
			result.add(userattribute);
		}
		if (isTraceEnabled) {
			logger.trace(this, methodName, "result="+result);
		}
		return result;
	}
	catch (SQLException e) {
		throw e;
	}
	finally {
		close(rs, stmt, conn);
		logger.traceExit(this, methodName);
	}
}

/**
This JDBC method retrieves a UserAttribute matching the specified identification number.
<br><br>
@param id
The identification number of the required UserAttribute.
<br><br>
@return UserAttribute
The attribute found, or null if none matches.
<br><br>
@throws SQLException
When a JDBC / SQL exception occurs.
<br><br>
*/
public UserAttribute getById(int id) throws SQLException {
	final String methodName = "getById";
	final boolean isTraceEnabled = logger.isTraceEnabled();
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
		logger.traceEntry(this, methodName);
		if (isTraceEnabled) {
			logger.trace(this, methodName, "id="+id);
		}
		conn = iocdbDataSource.getConnection();
		stmt = conn.prepareStatement(SQL_GET_BY_ID);
		stmt.setInt(1, id);
		rs = stmt.executeQuery();
		UserAttribute userattribute = null;
		// pid is matched, and only the first row is mapped. No match returns null.
		if (rs.next()) {
			userattribute = new UserAttribute();
			userattribute.custom = rs.getInt("custom");
			userattribute.dataType = rs.getString("datatype");
			userattribute.defaultValue = rs.getString("default_value");
			userattribute._description = rs.getString("description");
			userattribute.displayPane = rs.getString("profile_pane");
			userattribute.id = rs.getInt("pid");
			userattribute._label = rs.getString("label");
			userattribute.ldapName = rs.getString("ldap_attribute_name");
			userattribute.name = rs.getString("name");
			userattribute.required = rs.getInt("required");
			userattribute.storeData = rs.getString("store_data");
			userattribute.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();
		}
		if (isTraceEnabled) {
			logger.trace(this, methodName, "result="+userattribute);
		}
		return userattribute;
	}
	catch (SQLException e) {
		throw e;
	}
	finally {
		close(rs, stmt, conn);
		logger.traceExit(this, methodName);
	}
}

/**
This JDBC method stores a user's value for an attribute, replacing any existing value.
<br><br>
@param value
The value of the user attribute.
<br><br>
@param uid
The uid of the user. Non-Null.
<br><br>
@param attributeName
The attribute name.
<br><br>
@return boolean
True if the value was stored.
<br><br>
@throws JdbcInsertException
When no row was inserted.
<br><br>
@throws JdbcParameterException
When a required parameter has invalid value.
<br><br>
@throws JdbcGeneratedKeysException
When the generated keys cannot be read.
<br><br>
@throws SQLException
When a JDBC / SQL exception occurs.
<br><br>
*/
public boolean insertAttributeValuePerUser(String value, String uid, String attributeName) throws JdbcInsertException, JdbcParameterException, JdbcGeneratedKeysException, SQLException {
	final String methodName = "insert";
	final boolean isTraceEnabled = logger.isTraceEnabled();
	boolean attributeAdded = false;
	Connection conn = null;
	PreparedStatement stmt = null,
		deleteStmt = null,
		checkForExisting = null;
	ResultSet rs = null,
		existingRs = null;	
	
	// The attribute id is resolved before the try block, so this lookup runs on its own connection
	// and outside the trace entry. The name must match at least one row, or get(0) throws
	// IndexOutOfBoundsException. When several rows share the name, the first row in name order
	// supplies the id.
	List<UserAttribute> attrs = this.getByName(attributeName);
	UserAttribute attr = attrs.get(0);
	Integer attributeId = attr.getId();

	try {
		logger.traceEntry(this, methodName);
		if (isTraceEnabled) {
			logger.trace(this, methodName, "uid="+uid + " attributeid="+attributeId + " value=" + value);
		}
		// A null or empty uid is rejected before any connection is opened. attributeId cannot be
		// null at this point, since it is unboxed from the found attribute.
		if (uid == null || uid.isEmpty() || attributeId == null) {
			throw new JdbcParameterException();
		}
		
		conn = iocdbDataSource.getConnection();
		
		// This replaces any existing value. If a row exists for this uid and attribute, every
		// matching row is deleted before the insert, so the insert leaves one row for the pair.
		// Readers such as getAttributeValuePerUser take only the first row returned.
		checkForExisting = conn.prepareStatement(SQL_GET_USER_VALUE_FOR_ATTRIBUTE);
		checkForExisting.setString(1, uid);
		checkForExisting.setInt(2, attributeId);
		existingRs = checkForExisting.executeQuery();
		if (existingRs.next()) {
			// the attribute exists.  delete it first
			deleteStmt = conn.prepareStatement(DELETE_ATTRIBUTE_BY_PROFILE_ID_AND_ATTRIBUTE_ID);
			deleteStmt.setString(1, uid);
			deleteStmt.setInt(2, attributeId);
			deleteStmt.executeUpdate();
		}
		// continue to the next step to insert
		stmt = conn.prepareStatement(SQL_INSERT_USER_VALUE_FOR_ATTRIBUTE, new String[] {"id"});
		// A null value is stored as SQL NULL of type VARCHAR, because setString is not used for
		// it.
		if (value != null) {
			stmt.setString(1, value);
		} else {
			stmt.setNull(1, java.sql.Types.VARCHAR);
		}
		if (attributeId != null) {
			stmt.setInt(2, attributeId);
		}
		if (uid != null) {
			stmt.setString(3,uid);
		}
		int count = stmt.executeUpdate();
		if (isTraceEnabled) {
			logger.trace(this, methodName, "count="+count);
		}
		// A zero update count is reported as JdbcInsertException rather than returned as false.
		if (count == 0) {
			attributeAdded = false;
			throw new JdbcInsertException("Unable to insert user value for attribute; uid="+uid + " attributeId="+attributeId + " value=" + value);
		}
		// Success is judged by a generated-key row coming back, not only by the update count. A
		// row that was inserted but returned no key still ends in JdbcGeneratedKeysException.
		rs = stmt.getGeneratedKeys();
		if (rs.next()) {
			Integer id = rs.getInt("id");  // This is ignored
			attributeAdded = true;
			if (isTraceEnabled) {
				logger.trace(this, methodName, "result: uid="+uid + " attributeId="+ attributeId + " value=" + value);
			}
		}
		else {
			attributeAdded = false;
			throw new JdbcGeneratedKeysException("unable to get generated attribute keys; use: uid="+uid + " attributeId="+ attributeId + " value=" +value);
		}
	}

	catch (SQLIntegrityConstraintViolationException sicve) {
		// The connection is rolled back before it is closed in the finally block.
		rollback(conn);
		throw new JdbcParameterException(sicve);
	}
	catch (SQLException e) {
		rollback(conn);
		throw e;
	}
	finally {
		close(rs);
		close(existingRs);
		close(checkForExisting);
		close(deleteStmt);
		close(stmt);
		close(conn);
		logger.traceExit(this, methodName);
	}
	return attributeAdded;
}

/**
This JDBC method retrieves an attribute value matching the specified uid and attribute identification number.
<br><br>
@param uid
The uid to match.
<br><br>
@param attributeId
Attribute Identification number to match.
<br><br>
@return String
The value found, or an empty string if none.
<br><br>
@throws SQLException
When a JDBC / SQL exception occurs.
<br><br>
*/
public String getAttributeValuePerUser(String uid, int attributeId) throws SQLException {
	final String methodName = "getById";
	final boolean isTraceEnabled = logger.isTraceEnabled();
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
		logger.traceEntry(this, methodName);
		if (isTraceEnabled) {
			logger.trace(this, methodName, "uid="+uid + " attributeId="+attributeId);
		}
		conn = iocdbDataSource.getConnection();
		stmt = conn.prepareStatement(SQL_GET_USER_VALUE_FOR_ATTRIBUTE);
		stmt.setString(1, uid);
		stmt.setInt(2, attributeId);
		rs = stmt.executeQuery();
		// A missing row yields the empty string. A row whose stored value is SQL NULL yields null,
		// because getString returns null for NULL columns.
		String value = "";
		if (rs.next()) {
			value = rs.getString("value");
		}
		if (isTraceEnabled) {
			logger.trace(this, methodName, "result="+value);
		}
		return value;
	}
	catch (SQLException e) {
		throw e;
	}
	finally {
		close(rs, stmt, conn);
		logger.traceExit(this, methodName);
	}
}

/**
This JDBC method retrieves the current role for the user.
<br><br>
@param uid
The uid to match.
<br><br>
@return String
The current user role.
<br><br>
@throws SQLException
When a JDBC / SQL exception occurs.
<br><br>
*/
public String getCurrentUserRole(String uid) throws SQLException {
	final String methodName = "getById";
	final boolean isTraceEnabled = logger.isTraceEnabled();
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
		logger.traceEntry(this, methodName);
		if (isTraceEnabled) {
			logger.trace(this, methodName, "uid="+uid);
		}
		conn = iocdbDataSource.getConnection();
		stmt = conn.prepareStatement(SQL_GET_CURRENT_USER_ROLE);
		stmt.setString(1, uid);
		rs = stmt.executeQuery();
		// A user with no CURRENTROLE row gets the empty string rather than null.
		String value = "";
		if (rs.next()) {
			value = rs.getString("value");
		}
		if (isTraceEnabled) {
			logger.trace(this, methodName, "result="+value);
		}
		return value;
	}
	catch (SQLException e) {
		throw e;
	}
	finally {
		close(rs, stmt, conn);
		logger.traceExit(this, methodName);
	}
}

/**
This JDBC method replaces the current user role in the customer tables.
<br><br>
@param uid
The users uid.
<br><br>
@param role
Current user role to be set.
<br><br>
@return Boolean
True if the role was set.
<br><br>
@throws JdbcInsertException
When no row was inserted.
<br><br>
@throws JdbcGeneratedKeysException
When the generated keys cannot be read.
<br><br>
@throws SQLException
When a JDBC / SQL exception occurs.
<br><br>
*/
public Boolean setCurrentUserRole(String uid, String role) throws JdbcInsertException, JdbcGeneratedKeysException, SQLException {
	final String methodName = "setCurrentUserRole";
	final boolean isTraceEnabled = logger.isTraceEnabled();
	boolean attributeAdded = false;
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	int count = 0;

	try {
		logger.traceEntry(this, methodName);

		conn = iocdbDataSource.getConnection();

		// This replaces the current role by deleting the user's CURRENTROLE rows and then
		// inserting one, on the same connection. Both statements find the attribute id by name in
		// SQL, so no separate lookup is needed.
		stmt = conn.prepareStatement(SQL_DELETE_CURRENT_USER_ROLE);
		stmt.setString(1, uid);
		stmt.executeUpdate();
		// The first statement is closed here because the variable is reused and the finally block
		// only closes the last statement.
		stmt.close();
		// continue to the next step to insert
		stmt = conn.prepareStatement(SQL_INSERT_CURRENT_USER_ROLE, new String[] {"id"});
		stmt.setString(1, uid);
		stmt.setString(2,role);
		count = stmt.executeUpdate();
		if (count == 0) {
			attributeAdded = false;
			throw new JdbcInsertException("Unable to set current role="+role + " for user="+uid);
		}
		// Success again depends on a generated-key row being returned after a non-zero update
		// count.
		rs = stmt.getGeneratedKeys();
		if (rs.next()) {
			attributeAdded = true;
			if (isTraceEnabled) {
				logger.trace(this, methodName, "Current role for ui="+uid + " set to " + role);
			}
		}
		else {
			attributeAdded = false;
			throw new JdbcGeneratedKeysException("Unable to set current role="+role + " for user="+uid	 );
		}
	}

	catch (SQLException e) {
		rollback(conn);
		throw e;
	}
	finally {
		close(rs, stmt, conn);
		logger.traceExit(this, methodName);
	}
	return attributeAdded;
}

// --- Implementation of Generic JdbcUtils ------------------------------------
/**
This is a singleton getter reference for the base JdbcUtils object.
<br><br>
@return JdbcUtils
This is a reference to the singleton instance of JdbcUtils.
<br><br>
*/
public static JdbcUtils singleton() {
	// This returns the same instance as getSingleton(), typed as the base JdbcUtils.
	return getSingleton();
}

}
