package com.ibm.cfm.slm;

import com.ibm.cfm.rest.DataImpl;
import com.ibm.json.java.JSONObject;

import java.util.Calendar;

/**
 * A licence-usage metric record (cfconfig.slm_metric).
 */
public class Metric extends DataImpl {
	private static final long serialVersionUID = 1L;

	public String productName;
	public String persistentId;
	public String path;
	public String outputDir;
	public String type;
	public String subType;
	public int value;

	private Calendar startTime;
	private Calendar endTime;
	/** Never null: an absent data column gives an empty object. */
	private JSONObject data = new JSONObject();

	public Calendar getStartTime() {
		return startTime;
	}

	public void setStartTime(Calendar startTime) {
		this.startTime = startTime;
	}

	public Calendar getEndTime() {
		return endTime;
	}

	public void setEndTime(Calendar endTime) {
		this.endTime = endTime;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = (data == null) ? new JSONObject() : data;
	}

	/**
	 * @return true when the metric carries everything an insert needs: product name, persistent id,
	 *         path, output directory, type and start time
	 */
	public static boolean isValid(Metric metric) {
		return metric != null && metric.productName != null && metric.persistentId != null && metric.path != null
				&& metric.outputDir != null && metric.type != null && metric.startTime != null;
	}

	@Override
	public String toString() {
		return "Metric [id=" + id + ", productName=" + productName + ", persistentId=" + persistentId + ", path=" + path
				+ ", outputDir=" + outputDir + ", type=" + type + ", subType=" + subType + ", value=" + value
				+ ", startTime=" + (startTime == null ? null : startTime.getTime()) + ", endTime="
				+ (endTime == null ? null : endTime.getTime()) + ", data=" + data + ", lastUpdateDate=" + lastUpdateDate + "]";
	}
}
