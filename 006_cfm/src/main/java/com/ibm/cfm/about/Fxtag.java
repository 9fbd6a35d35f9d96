/*
 * Holds one fix-level version tag read from a .fxtag file. FxtagParser fills the public fields
 * directly, and FxtagDataService returns the tag as IData. compareTo orders tags by fixName alone,
 * and FxtagParser collects them in a TreeSet. As a result, tags that share a fixName count as one,
 * and the list comes back sorted by fixName. equals and hashCode, by contrast, use all seven
 * fields.
 */
package com.ibm.cfm.about;

import com.ibm.cfm.rest.BaseDataImpl;

public class Fxtag extends BaseDataImpl implements Comparable<Fxtag> {
	private static final long serialVersionUID = 1L;

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n5725-P56\n\n(C) Copyright Example Corp. 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; //$NON-NLS-1$

	/**
	 * FxtagParser writes these fields directly, without the setters. Any of them except fixName is
	 * null when getFirstElementTextContent returns null, because the parser keeps a file only if
	 * its FixName was found.
	 */
	public String fixType;
	public String fixName;
	public String fixVersion;
	public String fixId;
	public String swgfmidx;
	public String buildDate;
	public String buildLevel;

	/**
	 * Compares fixName only, in String's lexicographic order, and reduces the result to -1, 0 or
	 * 1. For example, "A" against "B" gives -1, and equal names give 0 even when every other field
	 * differs. A null fixName on either side throws NullPointerException, which tags built by
	 * FxtagParser avoid.
	 */
	@Override
	public int compareTo(Fxtag o) {
		if ( this.fixName.compareTo(o.fixName) < 0 )
			return -1;
		if ( this.fixName.compareTo(o.fixName) > 0 )
			return 1;
		return 0;
	}
	
	public String getFixType() {
		return fixType;
	}

	public void setFixType(String fixType) {
		this.fixType = fixType;
	}

	public String getFixName() {
		return fixName;
	}

	public void setFixName(String fixName) {
		this.fixName = fixName;
	}

	public String getFixVersion() {
		return fixVersion;
	}

	public void setFixVersion(String fixVersion) {
		this.fixVersion = fixVersion;
	}

	public String getFixId() {
		return fixId;
	}

	public void setFixId(String fixId) {
		this.fixId = fixId;
	}

	public String getSwgfmidx() {
		return swgfmidx;
	}

	public void setSwgfmidx(String swgfmidx) {
		this.swgfmidx = swgfmidx;
	}

	public String getBuildDate() {
		return buildDate;
	}

	public void setBuildDate(String buildDate) {
		this.buildDate = buildDate;
	}

	public String getBuildLevel() {
		return buildLevel;
	}

	public void setBuildLevel(String buildLevel) {
		this.buildLevel = buildLevel;
	}

	/**
	 * Provides the text that the parser and the data service write to the trace log when they log
	 * a result as "result=" plus the collection's string form.
	 */
	@Override
	public String toString() {
		return new StringBuilder("Fxtag [").append("fixType=").append(fixType).append(", fixName=").append(fixName).append(", fixVersion=").append(fixVersion).append(", fixId=").append(fixId).append(", swgfmidx=").append(swgfmidx).append(", buildDate=").append(buildDate).append(", buildLevel=").append(buildLevel).append("]").toString();
	}

	/**
	 * Combines the same seven fields that equals compares, counting null as 0, so equal tags get
	 * equal hashes. The int arithmetic wraps on overflow. For a tag with every field null, the
	 * value is 31 to the seventh power, 27512614111, which wraps to 1742810335.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((buildDate == null) ? 0 : buildDate.hashCode());
		result = prime * result + ((buildLevel == null) ? 0 : buildLevel.hashCode());
		result = prime * result + ((fixId == null) ? 0 : fixId.hashCode());
		result = prime * result + ((fixName == null) ? 0 : fixName.hashCode());
		result = prime * result + ((fixVersion == null) ? 0 : fixVersion.hashCode());
		result = prime * result + ((swgfmidx == null) ? 0 : swgfmidx.hashCode());
		result = prime * result + ((fixType == null) ? 0 : fixType.hashCode());
		return result;
	}

	/**
	 * Two tags are equal only if they have the same runtime class and all seven fields match, with
	 * null matching only null. The fields are checked in the same order that hashCode combines
	 * them.
	 */
	@Override
	public boolean equals(Object obj) {
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		if ( getClass() != obj.getClass() )
			return false;
		Fxtag other = (Fxtag)obj;
		if ( buildDate == null ) {
			if ( other.buildDate != null )
				return false;
		} else if ( !buildDate.equals(other.buildDate) )
			return false;
		if ( buildLevel == null ) {
			if ( other.buildLevel != null )
				return false;
		} else if ( !buildLevel.equals(other.buildLevel) )
			return false;
		if ( fixId == null ) {
			if ( other.fixId != null )
				return false;
		} else if ( !fixId.equals(other.fixId) )
			return false;
		if ( fixName == null ) {
			if ( other.fixName != null )
				return false;
		} else if ( !fixName.equals(other.fixName) )
			return false;
		if ( fixVersion == null ) {
			if ( other.fixVersion != null )
				return false;
		} else if ( !fixVersion.equals(other.fixVersion) )
			return false;
		if ( swgfmidx == null ) {
			if ( other.swgfmidx != null )
				return false;
		} else if ( !swgfmidx.equals(other.swgfmidx) )
			return false;
		if ( fixType == null ) {
			if ( other.fixType != null )
				return false;
		} else if ( !fixType.equals(other.fixType) )
			return false;
		return true;
	}
}
