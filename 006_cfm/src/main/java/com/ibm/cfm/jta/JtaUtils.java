package com.ibm.cfm.jta;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * Access to the container's UserTransaction.
 */
public class JtaUtils {

	public static final String USER_TRANSACTION = "java:comp/UserTransaction";

	private JtaUtils() {
		super();
	}

	public static UserTransaction getUserTransaction() throws NamingException {
		return (UserTransaction) new InitialContext().lookup(USER_TRANSACTION);
	}

	/**
	 * True when there is no UserTransaction or it has no transaction on this thread.
	 */
	public static boolean isStatusNoTransaction() {
		try {
			UserTransaction ut = getUserTransaction();
			return ut == null || ut.getStatus() == Status.STATUS_NO_TRANSACTION;
		} catch (Exception e) {
			return true;
		}
	}
}
