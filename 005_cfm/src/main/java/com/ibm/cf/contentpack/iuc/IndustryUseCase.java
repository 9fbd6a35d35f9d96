/*
 * Maps the industry use-case XML onto objects through JAXB: the root holds up to ten optional
 * groups, and each group holds lists of BaseDeploy items. With field access, JAXB reads and writes
 * the private fields directly and matches elements by field name, so the classes need no setters,
 * and renaming a field renames the element it binds. Callers take a group from its getter, check
 * it for null, then read the item list named after that group's items.
 */
package com.ibm.cf.contentpack.iuc;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The industry use-case descriptor (META-INF/cfm_industryuc.xml of a use-case folder): groups of
 * deployable items, each item a BaseDeploy, e.g.
 * &lt;industryUseCase&gt;&lt;reports&gt;&lt;report&gt;..&lt;/report&gt;&lt;/reports&gt;&lt;/industryUseCase&gt;.
 * A group left out of the XML is null. Every group is read as a DeployGroup, whose list named after
 * the group's items (report in reports, analytic in analytics, ...) holds them.
 */
@XmlRootElement(name = "industryUseCase")
@XmlAccessorType(XmlAccessType.FIELD)
public class IndustryUseCase {

	/**
	 * Element names come from these field names, so this field binds the orchestration element;
	 * each group stays null when its element is absent.
	 */
	private DeployGroup orchestration;
	private DeployGroup analytics;
	private DeployGroup applications;
	private DeployGroup dataListeners;
	private DeployGroup dataScripts;
	private DeployGroup logicalObjects;
	private DeployGroup batchJobs;
	private DeployGroup publishModules;
	private DeployGroup reports;
	private DeployGroup ruleApps;

	public DeployGroup getOrchestration() {
		return orchestration;
	}

	public DeployGroup getAnalytics() {
		return analytics;
	}

	public DeployGroup getApplications() {
		return applications;
	}

	public DeployGroup getDataListeners() {
		return dataListeners;
	}

	public DeployGroup getDataScripts() {
		return dataScripts;
	}

	public DeployGroup getLogicalObjects() {
		return logicalObjects;
	}

	public DeployGroup getBatchJobs() {
		return batchJobs;
	}

	public DeployGroup getPublishModules() {
		return publishModules;
	}

	public DeployGroup getReports() {
		return reports;
	}

	public DeployGroup getRuleApps() {
		return ruleApps;
	}

	/** A group of deployable items; orchestration holds integrationFlow and analysisFlow items. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class DeployGroup {
		/**
		 * Every list starts empty, so a group element with no items of one kind yields an empty
		 * list instead of null; each DeployGroup carries all eleven lists whichever group it sits
		 * in, and only the lists whose names match the XML children get filled.
		 */
		private List<BaseDeploy> integrationFlow = new ArrayList<BaseDeploy>();
		private List<BaseDeploy> analysisFlow = new ArrayList<BaseDeploy>();
		private List<BaseDeploy> analytic = new ArrayList<BaseDeploy>();
		private List<BaseDeploy> application = new ArrayList<BaseDeploy>();
		private List<BaseDeploy> dataListener = new ArrayList<BaseDeploy>();
		private List<BaseDeploy> dataScript = new ArrayList<BaseDeploy>();
		private List<BaseDeploy> logicalObject = new ArrayList<BaseDeploy>();
		private List<BaseDeploy> batchJob = new ArrayList<BaseDeploy>();
		private List<BaseDeploy> publishModule = new ArrayList<BaseDeploy>();
		private List<BaseDeploy> report = new ArrayList<BaseDeploy>();
		private List<BaseDeploy> ruleApp = new ArrayList<BaseDeploy>();

		/**
		 * Returns the live list, not a copy, so changes made through it change the parsed
		 * descriptor.
		 */
		public List<BaseDeploy> getIntegrationFlow() {
			return integrationFlow;
		}

		public List<BaseDeploy> getAnalysisFlow() {
			return analysisFlow;
		}

		public List<BaseDeploy> getAnalytic() {
			return analytic;
		}

		public List<BaseDeploy> getApplication() {
			return application;
		}

		public List<BaseDeploy> getDataListener() {
			return dataListener;
		}

		public List<BaseDeploy> getDataScript() {
			return dataScript;
		}

		public List<BaseDeploy> getLogicalObject() {
			return logicalObject;
		}

		public List<BaseDeploy> getBatchJob() {
			return batchJob;
		}

		public List<BaseDeploy> getPublishModule() {
			return publishModule;
		}

		public List<BaseDeploy> getReport() {
			return report;
		}

		public List<BaseDeploy> getRuleApp() {
			return ruleApp;
		}
	}
}
