package com.ibm.cf.contentpack.iuc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A deployable item of an industry use case:
 * &lt;id&gt;..&lt;/id&gt;&lt;name&gt;..&lt;/name&gt;&lt;deployable&gt;&lt;autodeploy&gt;true&lt;/autodeploy&gt;&lt;type&gt;..&lt;/type&gt;&lt;/deployable&gt;
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BaseDeploy {

	private String id;
	private String name;
	private Deployable deployable = new Deployable();

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Deployable getDeployable() {
		return deployable;
	}

	/** How the item deploys: whether it deploys with the use case, and its type. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Deployable {

		private boolean autodeploy;
		private String type;

		public boolean isAutodeploy() {
			return autodeploy;
		}

		public String getType() {
			return type;
		}
	}
}
