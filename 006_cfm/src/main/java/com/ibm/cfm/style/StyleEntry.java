package com.ibm.cfm.style;

import com.ibm.cfm.rest.BaseDataImpl;

/**
 * A UI style entry of cfconfig.style: the configuration of a page's component and sub-component
 * in a fraud assessment context; stereoType is the context's, read through the join.
 */
public class StyleEntry extends BaseDataImpl {

	private static final long serialVersionUID = 1L;

	public String page;
	public String component;
	public String subComponent;
	public String configuration;
	public Integer contextId;
	public String stereoType;

	public String getPage() {
		return page;
	}

	public String getComponent() {
		return component;
	}

	public String getSubComponent() {
		return subComponent;
	}

	public Integer getContextId() {
		return contextId;
	}

	/**
	 * An entry can be stored when its key (page, component, subComponent, contextId) and its
	 * configuration are all set.
	 */
	public static boolean isValid(StyleEntry entry) {
		return entry != null && entry.page != null && entry.component != null && entry.subComponent != null
				&& entry.contextId != null && entry.configuration != null;
	}

	@Override
	public String toString() {
		return "StyleEntry [page=" + page + ", component=" + component + ", subComponent=" + subComponent
				+ ", configuration=" + configuration + ", contextId=" + contextId + ", stereoType=" + stereoType + "]";
	}
}
