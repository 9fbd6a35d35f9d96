package com.ibm.cf.pe.export;

import com.ibm.cf.export.Label;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The body of a provider export: the provider's summary, its detail values and its related
 * entities.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProviderContent {

	public String title;
	public Label[] labels = new Label[0];
	public Summary summary = new Summary();
	public DetailValue[] detailValues = new DetailValue[0];
	public Summary[] relatedEntities = new Summary[0];

	public Label[] getLabels() {
		return labels;
	}

	@Override
	public String toString() {
		return "ProviderContent [title=" + title + ", summary=" + summary.name + ", detailValues=" + detailValues.length
				+ ", relatedEntities=" + relatedEntities.length + "]";
	}
}
