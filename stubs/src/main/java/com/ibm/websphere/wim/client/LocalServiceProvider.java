// Stand-in for the application server's member directory service: reads and writes the person
// attributes and passwords that the user registry stand-in keeps.
package com.ibm.websphere.wim.client;

import com.ibm.websphere.wim.Service;
import com.ibm.websphere.wim.util.SDOHelper;
import com.ibm.wsspi.security.registry.FileUserRegistry;
import com.ibm.wsspi.security.registry.RegistryHelper;

import commonj.sdo.DataObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class LocalServiceProvider implements Service {

	private static final List<String> STRING_ATTRS = Arrays.asList("cn", "sn", "mail", "preferredLanguage");
	private static final List<String> LIST_ATTRS = Arrays.asList("givenName", "mobile", "jpegPhoto");

	private final FileUserRegistry registry;

	public LocalServiceProvider() throws Exception {
		registry = (FileUserRegistry) RegistryHelper.getUserRegistry(null);
	}

	/** The uid of the first entity of the root, from its identifier's uniqueName. */
	private String uid(DataObject root) throws Exception {
		DataObject entity = (DataObject) root.get(SDOHelper.ENTITIES + "[1]");
		return registry.getUserOfUniqueName(entity.getString("identifier/uniqueName"));
	}

	/**
	 * Returns a root whose first entity carries the person's attributes: cn, sn, mail and
	 * preferredLanguage as String (or null), givenName, mobile and jpegPhoto as lists of String.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public DataObject get(DataObject root) throws Exception {
		String uid = uid(root);
		Map<String, Object> person = registry.getPersonAttributes(uid);
		DataObject response = SDOHelper.createRootDataObject();
		DataObject entity = SDOHelper.createEntityDataObject(response, null, "PersonAccount");
		entity.createDataObject("identifier").set("uniqueName", ((DataObject) root.get(SDOHelper.ENTITIES + "[1]")).getString("identifier/uniqueName"));
		for (String name : STRING_ATTRS) {
			entity.set(name, person.get(name));
		}
		for (String name : LIST_ATTRS) {
			List<String> values = (List<String>) person.get(name);
			entity.getList(name).addAll(values == null ? new ArrayList<String>() : values);
		}
		return response;
	}

	/**
	 * Stores the attributes set on the first entity of the root; a password (bytes) replaces the
	 * user's password.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public DataObject update(DataObject root) throws Exception {
		String uid = uid(root);
		DataObject entity = (DataObject) root.get(SDOHelper.ENTITIES + "[1]");
		for (String name : STRING_ATTRS) {
			if (entity.isSet(name)) registry.setPersonAttribute(uid, name, entity.getString(name));
		}
		for (String name : LIST_ATTRS) {
			if (entity.isSet(name)) registry.setPersonAttribute(uid, name, new ArrayList<String>(entity.getList(name)));
		}
		if (entity.isSet("password")) {
			registry.setPassword(uid, new String((byte[]) entity.get("password"), StandardCharsets.UTF_8));
		}
		return root;
	}
}
