// Stand-in for the application server's member directory data helpers: builds data objects.
package com.ibm.websphere.wim.util;

import commonj.sdo.DataObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data objects here are maps of property name to value, reached through the String-path members
 * of DataObject: get, getString, getList, getDataObject, set, isSet, unset, createDataObject. A
 * path is "name", "name[n]" (1-based list index) or "a/b". Other members are not supported.
 */
public class SDOHelper {

	public static final String ENTITIES = "entities";
	public static final String CONTROLS = "controls";
	public static final String TYPE = "type";

	private SDOHelper() {
	}

	public static DataObject createRootDataObject() {
		return newDataObject();
	}

	/** Adds a new entity of the type to the entities of the root. */
	@SuppressWarnings("unchecked")
	public static DataObject createEntityDataObject(DataObject root, String nsURI, String entityType) {
		DataObject entity = newDataObject();
		entity.set(TYPE, entityType);
		root.getList(ENTITIES).add(entity);
		return entity;
	}

	/** Adds a new control of the type to the controls of the root. */
	@SuppressWarnings("unchecked")
	public static DataObject createControlDataObject(DataObject root, String nsURI, String controlType) {
		DataObject control = newDataObject();
		control.set(TYPE, controlType);
		root.getList(CONTROLS).add(control);
		return control;
	}

	private static DataObject newDataObject() {
		return (DataObject) Proxy.newProxyInstance(SDOHelper.class.getClassLoader(), new Class<?>[] { DataObject.class },
				new MapHandler());
	}

	private static class MapHandler implements InvocationHandler {
		private final Map<String, Object> properties = new HashMap<String, Object>();

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			if (args == null || args.length == 0) {
				if (name.equals("hashCode")) return System.identityHashCode(proxy);
				if (name.equals("toString")) return "DataObject" + properties;
			} else if (name.equals("equals") && args.length == 1) {
				return proxy == args[0];
			} else if (args[0] instanceof String) {
				String path = (String) args[0];
				switch (name + "/" + args.length) {
				case "get/1":
				case "getString/1":
				case "getDataObject/1":
					return resolve(path);
				case "getList/1":
					return list(path);
				case "isSet/1":
					return properties.containsKey(path);
				case "unset/1":
					properties.remove(path);
					return null;
				case "set/2":
					properties.put(path, args[1]);
					return null;
				case "createDataObject/1":
					DataObject child = newDataObject();
					properties.put(path, child);
					return child;
				default:
				}
			}
			throw new UnsupportedOperationException(method.toString());
		}

		@SuppressWarnings("rawtypes")
		private List list(String name) {
			Object value = properties.get(name);
			if (value == null) {
				value = new ArrayList<Object>();
				properties.put(name, value);
			}
			return (List) value;
		}

		private Object resolve(String path) {
			int slash = path.indexOf('/');
			if (slash >= 0) {
				DataObject first = (DataObject) resolve(path.substring(0, slash));
				return (first == null) ? null : first.get(path.substring(slash + 1));
			}
			int bracket = path.indexOf('[');
			if (bracket < 0) return properties.get(path);
			List<?> values = list(path.substring(0, bracket));
			int index = Integer.parseInt(path.substring(bracket + 1, path.indexOf(']'))) - 1;
			return (index >= 0 && index < values.size()) ? values.get(index) : null;
		}
	}
}
