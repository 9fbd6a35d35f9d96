/*
 * Static lookup of the language list: getAllLanguages opens a connection, runs one query and maps
 * each label into a LanguagePOJO, in id order.
 */
package com.ibm.cf.dao.types;

import com.ibm.cf.dao.types.pojo.LanguagePOJO;
import com.ibm.cf.dao.utils.DAOException;
import com.ibm.cfm.jdbc.utils.JdbcUtils;
import com.ibm.cfm.logger.I18nLogger;
import com.ibm.cfm.logger.ISSLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads type codes: the languages the product offers (cfconfig.languages).
 */
public class TypeCodeDAO {

	private static final ISSLogger logger = I18nLogger.singleton();
	private static final Class<TypeCodeDAO> thisClass = TypeCodeDAO.class;

	private static final String SQL_GET_LANGUAGES = "select label from cfconfig.languages order by id";

	private TypeCodeDAO() {
	}

	public static List<LanguagePOJO> getAllLanguages() throws DAOException {
		final String fn = "getAllLanguages";
		try {
			logger.traceEntry(thisClass, fn);
			List<LanguagePOJO> result = new ArrayList<LanguagePOJO>();
			// Connection, statement and result set share one try-with-resources and close in
			// reverse order, even when mapping a row fails.
			try (Connection conn = JdbcUtils.singleton().getIOCDBDataSource().getConnection();
					PreparedStatement stmt = conn.prepareStatement(SQL_GET_LANGUAGES);
					ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					result.add(new LanguagePOJO(rs.getString("label")));
				}
			}
			if (logger.isTraceEnabled()) logger.trace(thisClass, fn, "result=" + result);
			return result;
		} catch (SQLException | RuntimeException e) {
			throw new DAOException(e);
		} finally {
			logger.traceExit(thisClass, fn);
		}
	}
}
