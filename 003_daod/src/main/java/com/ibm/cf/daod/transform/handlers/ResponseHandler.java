package com.ibm.cf.daod.transform.handlers;

import com.ibm.cf.daod.core.DAODConnector;

import org.w3c.dom.Document;

/**
 * Implementations change the given document in place and return nothing.
 */
public interface ResponseHandler {
	/**
	 * process the response doc
	 * 
	 * @param connector
	 * @param xmlDoc
	 * @throws Exception
	 */
	void processResponse(DAODConnector connector, Document xmlDoc)
			throws Exception;

}
