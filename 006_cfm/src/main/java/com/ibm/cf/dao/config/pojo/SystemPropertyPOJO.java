/*
 * Plain holder that SystemPropertyDAO fills from a result set and reads back for inserts and
 * updates; it does no validation, so the DAO methods check name and stereotype themselves.
 */
package com.ibm.cf.dao.config.pojo;

/**
 * One row of cfconfig.system_props. The timestamp is an ISO-8601 string.
 */
public class SystemPropertyPOJO {

	private long id;
	private String name;
	private String description;
	private String value;
	private String stereotype;
	private String timestamp;

	public long getId() {
		return id;
	}

	/**
	 * Takes an int though the field is a long; the value widens on assignment, so ids above
	 * Integer.MAX_VALUE cannot be set through it.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getStereotype() {
		return stereotype;
	}

	public void setStereotype(String stereotype) {
		this.stereotype = stereotype;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return "SystemPropertyPOJO [id=" + id + ", name=" + name + ", description=" + description + ", value=" + value
				+ ", stereotype=" + stereotype + ", timestamp=" + timestamp + "]";
	}
}
