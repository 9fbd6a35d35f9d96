// Stand-in for the application server's JDBC exception for a duplicate key.
package com.ibm.websphere.ce.cm;

import java.sql.SQLException;

@SuppressWarnings("serial")
public class DuplicateKeyException extends SQLException {

	public DuplicateKeyException(String reason) {
		super(reason);
	}
}
