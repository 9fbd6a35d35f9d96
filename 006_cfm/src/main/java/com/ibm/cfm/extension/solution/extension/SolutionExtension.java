/*
 * Holds one solution extension record: an Extension plus an associated id and an extension id,
 * with value-based equality and a text form used when results are traced. hashCode and equals both
 * start from the superclass result and then fold in the same inherited fields plus the two local
 * ids. Two records are therefore equal only when the superclass check and every listed field
 * match, with null matching null.
 */
package com.ibm.cfm.extension.solution.extension;

import com.ibm.cfm.extension.Extension;

/**
 * Solution extension
 */
public class SolutionExtension extends Extension {
	
	//+------------------+
	//| Public Constants |
	//+------------------+
	/**
	 * Copyright
	 */
	public static final String COPYRIGHT = "\n\n"+
			"Licensed Materials - Property of IBM\n\n"+
			"5725-P56\n\n"+
			"(C) Copyright IBM Corp. 2015  All Rights Reserved\n\n"+
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	//+-----------------+
	//| Private Members |
	//+-----------------+
	private static final long serialVersionUID = 1L;
	/**
	 * Id of the record this extension is tied to; the data service uses it as a lookup criterion
	 * only when the solution type is also set.
	 */
	private Integer associatedId;
	/**
	 * When set on a query object, this id takes priority over every other criterion in the data
	 * service lookup.
	 */
	private Integer extensionId;
	
	public Integer getAssociatedId() {
		return associatedId;
	}
	public void setAssociatedId(Integer associatedId) {
		this.associatedId = associatedId;
	}
	public Integer getExtensionId() {
		return extensionId;
	}
	public void setExtensionId(Integer extensionId) {
		this.extensionId = extensionId;
	}
	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier scheme: each step multiplies the running value by 31 and
		// adds the next field's hash, with null counting as 0. Example: with a super hash of 1 and
		// a name hash of 7, the value after the name step is 31*1+7 = 38.
		final int prime = 31;
		// Starting from super.hashCode keeps this hash in line with equals, which also requires
		// super.equals to hold.
		int result = super.hashCode();
		result = prime * result + ((getName() == null) ? 0 : getName().hashCode());
		result = prime * result + ((getLabel() == null) ? 0 : getLabel().hashCode());
		result = prime * result + ((getDescription() == null) ? 0 : getDescription().hashCode());
		result = prime * result + ((getTypeId() == null) ? 0 : getTypeId().hashCode());
		result = prime * result + ((getDefaultExtension() == null) ? 0 : getDefaultExtension().hashCode());
		result = prime * result + ((getReadOnly() == null) ? 0 : getReadOnly().hashCode());
		result = prime * result + ((getMultiple() == null) ? 0 : getMultiple().hashCode());
		result = prime * result + ((getToggle() == null) ? 0 : getToggle().hashCode());
		result = prime * result + ((getWrite() == null) ? 0 : getWrite().hashCode());
		result = prime * result + ((getPathLocation() == null) ? 0 : getPathLocation().hashCode());
		result = prime * result + ((getPathName() == null) ? 0 : getPathName().hashCode());
		result = prime * result + ((getModule() == null) ? 0 : getModule().hashCode());
		// The two local ids are read from fields directly and the rest through inherited getters.
		// Any field added to or dropped from equals must change here as well, or equal objects
		// could hash differently.
		result = prime * result + ((this.associatedId == null) ? 0 : this.associatedId.hashCode());
		result = prime * result + ((getSolutionType() == null) ? 0 : getSolutionType().hashCode());
		result = prime * result + ((this.extensionId == null) ? 0 : this.extensionId.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The superclass check runs first, and the field checks below can only narrow its answer.
		if (!super.equals(obj))
			return false;
		// An exact class match means a SolutionExtension never equals a plain Extension or a
		// subclass, and it makes the cast below safe.
		if (getClass() != obj.getClass())
			return false;
		SolutionExtension other = (SolutionExtension) obj;
		// Each block below treats two nulls as equal and a null against a non-null as unequal, and
		// compares non-null values with equals.
		if (getName() == null) {
			if (other.getName() != null)
				return false;
		} else if (!getName().equals(other.getName()))
			return false;
		if (getLabel() == null) {
			if (other.getLabel() != null)
				return false;
		} else if (!getLabel().equals(other.getLabel()))
			return false;
		if (getDescription() == null) {
			if (other.getDescription() != null)
				return false;
		} else if (!getDescription().equals(other.getDescription()))
			return false;
		if (getTypeId() == null) {
			if (other.getTypeId() != null)
				return false;
		} else if (!getTypeId().equals(other.getTypeId()))
			return false;
		if (getDefaultExtension() == null) {
			if (other.getDefaultExtension() != null)
				return false;
		} else if (!getDefaultExtension().equals(other.getDefaultExtension()))
			return false;
		if (getReadOnly() == null) {
			if (other.getReadOnly() != null)
				return false;
		} else if (!getReadOnly().equals(other.getReadOnly()))
			return false;
		if (getMultiple() == null) {
			if (other.getMultiple() != null)
				return false;
		} else if (!getMultiple().equals(other.getMultiple()))
			return false;
		if (getToggle() == null) {
			if (other.getToggle() != null)
				return false;
		} else if (!getToggle().equals(other.getToggle()))
			return false;
		if (getWrite() == null) {
			if (other.getWrite() != null)
				return false;
		} else if (!getWrite().equals(other.getWrite()))
			return false;
		if (getPathLocation() == null) {
			if (other.getPathLocation() != null)
				return false;
		} else if (!getPathLocation().equals(other.getPathLocation()))
			return false;
		if (getPathName() == null) {
			if (other.getPathName() != null)
				return false;
		} else if (!getPathName().equals(other.getPathName()))
			return false;
		if (getModule() == null) {
			if (other.getModule() != null)
				return false;
		} else if (!getModule().equals(other.getModule()))
			return false;
		if (this.associatedId == null) {
			if (other.associatedId != null)
				return false;
		} else if (!this.associatedId.equals(other.associatedId))
			return false;
		if (getSolutionType() == null) {
			if (other.getSolutionType() != null)
				return false;
		} else if (!getSolutionType().equals(other.getSolutionType()))
			return false;
		if (this.extensionId == null) {
			if (other.extensionId != null)
				return false;
		} else if (!this.extensionId.equals(other.extensionId))
			return false;
		// Reached only when every compared field matched.
		return true;
	}
	
	@Override
	public String toString() {
		// Fields are appended through their getters, and a null value prints as the text null
		// because StringBuilder.append renders a null reference that way.
		StringBuilder result = new StringBuilder(); 
		result.append("Extension [name=").append(getName());
		result.append(", label=").append(getLabel());
		result.append(", description=").append(getDescription());
		result.append(",typeId=").append(getTypeId());
		result.append(", disabled=").append(getDefaultExtension());
		result.append(", defaultExtension=").append(getDefaultExtension());
		result.append(", readOnly=").append(getReadOnly());
		result.append(", multiple=").append(getMultiple());
		result.append(", toggle=").append(getToggle());
		result.append(", write=").append(getWrite());
		result.append(", pathLocation=").append(getPathLocation());
		result.append(", pathName=").append(getPathName());
		result.append(", module=").append(getModule());
		result.append(", AssociatedId=").append(this.associatedId);
		result.append(" , SolutionType =").append(getSolutionType()).append("]");
		return result.toString();
	}
	
}
