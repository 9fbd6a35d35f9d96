package com.ibm.cf.contentpack;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The content-pack descriptor (cfm_cp.xml at the root of a .cfar):
 * <pre>
 * &lt;contentPack&gt;&lt;industryUseCases&gt;
 *   &lt;industryUseCase&gt;&lt;name&gt;..&lt;/name&gt;&lt;guid&gt;..&lt;/guid&gt;&lt;industry&gt;..&lt;/industry&gt;&lt;version&gt;..&lt;/version&gt;&lt;dir&gt;..&lt;/dir&gt;&lt;/industryUseCase&gt;
 * &lt;/industryUseCases&gt;&lt;/contentPack&gt;
 * </pre>
 */
@XmlRootElement(name = "contentPack")
@XmlAccessorType(XmlAccessType.FIELD)
public class ContentPack {

	private IndustryUseCases industryUseCases = new IndustryUseCases();

	public IndustryUseCases getIndustryUseCases() {
		return industryUseCases;
	}

	/** The use cases of the pack, in their order in the descriptor. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class IndustryUseCases {

		private List<IndustryUseCase> industryUseCase = new ArrayList<IndustryUseCase>();

		public List<IndustryUseCase> getIndustryUseCase() {
			return industryUseCase;
		}

		/** A use case: its folder name, GUID, industry, version ("major.minor...") and directory. */
		@XmlAccessorType(XmlAccessType.FIELD)
		public static class IndustryUseCase {

			private String name;
			private String guid;
			private String industry;
			private String version;
			private String dir;

			public String getName() {
				return name;
			}

			public String getGuid() {
				return guid;
			}

			public String getIndustry() {
				return industry;
			}

			public String getVersion() {
				return version;
			}

			public String getDir() {
				return dir;
			}
		}
	}
}
