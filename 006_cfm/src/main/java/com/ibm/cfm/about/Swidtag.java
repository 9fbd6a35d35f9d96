package com.ibm.cfm.about;

import com.ibm.cfm.rest.BaseDataImpl;

/**
 * Software identification tag data read from a .swidtag file, ordered by name, then version.
 */
public class Swidtag extends BaseDataImpl implements Comparable<Swidtag> {
	private static final long serialVersionUID = 1L;

	public String name;
	public String version;
	public String buildId;
	public String buildDate;
	public String fixId;
	public String fixType;
	public String persistentId;
	private boolean delta;

	/**
	 * @param attr the delta attribute of the tag file: "true" (any case) marks a fix tag, null or
	 *             anything else a base tag
	 */
	public void setDelta(String attr) {
		this.delta = Boolean.parseBoolean(attr);
	}

	public boolean isDelta() {
		return delta;
	}

	@Override
	public int compareTo(Swidtag o) {
		int result = compare(this.name, o.name);
		return (result != 0) ? result : compare(this.version, o.version);
	}

	private static int compare(String a, String b) {
		if (a == null) return (b == null) ? 0 : -1;
		if (b == null) return 1;
		return Integer.signum(a.compareTo(b));
	}

	@Override
	public String toString() {
		return new StringBuilder("Swidtag [").append("name=").append(name).append(", version=").append(version).append(", delta=").append(delta).append(", buildId=").append(buildId).append(", buildDate=").append(buildDate).append(", fixId=").append(fixId).append(", fixType=").append(fixType).append(", persistentId=").append(persistentId).append("]").toString();
	}
}
