// Stand-in for the application server's member directory (virtual member manager) API.
package com.ibm.websphere.wim;

import commonj.sdo.DataObject;

public interface Service {

	/** Reads the entities named in the root: returns a root with their requested properties. */
	DataObject get(DataObject root) throws Exception;

	/** Writes the properties set on the entities of the root. */
	DataObject update(DataObject root) throws Exception;
}
