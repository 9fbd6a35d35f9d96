package com.ibm.cfm.rest;

import java.io.IOException;

import com.ibm.cfm.json.JSONUtils;

/**
 * Base of the data objects. Jackson serializes the public fields and getters of the subclasses.
 */
public class BaseDataImpl implements IData {

	private static final long serialVersionUID = 1L;

	public BaseDataImpl() {
		super();
	}

	public String toJsonString() throws IOException {
		return JSONUtils.objectMapper.writeValueAsString(this);
	}

	/**
	 * Objects of the same class are equal here; subclasses start their equals and hashCode with
	 * these and then compare their own fields.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj != null && getClass() == obj.getClass();
	}

	@Override
	public int hashCode() {
		return 1;
	}
}
