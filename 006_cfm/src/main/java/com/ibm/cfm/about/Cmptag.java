package com.ibm.cfm.about;

import com.ibm.cfm.rest.BaseDataImpl;

/**
 * Component tag data read from a .cmptag file. Like Fxtag, ordering looks only at the component
 * name.
 */
public class Cmptag extends BaseDataImpl implements Comparable<Cmptag> {
	private static final long serialVersionUID = 1L;

	public String componentName;
	public String componentVersion;
	public String swgfmidx;
	public String buildDate;
	public String buildLevel;

	@Override
	public int compareTo(Cmptag o) {
		return Integer.signum(this.componentName.compareTo(o.componentName));
	}

	@Override
	public String toString() {
		return new StringBuilder("Cmptag [").append("componentName=").append(componentName).append(", componentVersion=").append(componentVersion).append(", swgfmidx=").append(swgfmidx).append(", buildDate=").append(buildDate).append(", buildLevel=").append(buildLevel).append("]").toString();
	}
}
