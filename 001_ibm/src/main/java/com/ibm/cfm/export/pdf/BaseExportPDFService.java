/*
 * Turns folio and property data into XSL-FO markup strings for a PDF export.
 * getReportFOElementsInbox passes each folio to buildFolioSummaryTable, which records a
 * table-of-contents entry through createTOCEntry and then lays out the folio's properties with
 * buildPropertiesList and buildPropertyTable. Every piece of text goes through getPrintableText,
 * and property values then go through makeWrappable. The counter nextId links each TOC entry to
 * its heading, so the entry must be created before the counter is incremented. getExportConfigData
 * should run before any building, because the exportData it loads changes which characters are
 * kept and which entities are left as they are.
 */
package com.ibm.cfm.export.pdf;

import com.ibm.cf.export.ArrayValue;
import com.ibm.cf.export.Folio;
import com.ibm.cf.export.GroupValue;
import com.ibm.cf.export.Label;
import com.ibm.cf.export.Property;
import com.ibm.cf.export.PropertyValue;
import com.ibm.cfm.json.JSONUtils;
import com.ibm.cfm.logger.ExportLogger;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.sysprop.SyspropDataService;

import java.awt.ComponentOrientation;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.xml.transform.TransformerFactory;

import org.apache.fop.apps.FopFactory;
import org.codehaus.jackson.map.ObjectMapper;

public abstract class BaseExportPDFService {
	
	private static final ISSLogger logger = ExportLogger.singleton();
	
	/**
	 * Static, so one FopFactory is shared by every instance and subclass.
	 */
	protected static FopFactory fopFactory = FopFactory.newInstance();
	/**
	 * These start as empty strings rather than null, so string concatenation never produces the
	 * text "null".
	 */
	protected String timeZoneShortName = "", timeZoneLongName = "";
	/**
	 * Appended after every value whose stereotype ends in ".timestamp". The setter trims it and
	 * turns null into an empty string.
	 */
	protected String innerTimeZoneName = "";
	/**
	 * Key of the system property whose JSON text getExportConfigData parses into exportData.
	 */
	protected final String SYSPROPS_EXPORT_CONFIG = "CF.UI.ExportConfig";
	/**
	 * Stays null until getExportConfigData parses a configuration. While it is null, the default
	 * printable set and the default entity list apply.
	 */
	protected ExportConfig exportData = null;
    protected ObjectMapper jsonMapper = JSONUtils.objectMapper;
	/**
	 * Created on the first call to getTransformerFactory and reused by every later call, across
	 * instances.
	 */
	private static TransformerFactory factory;
	
	/**
	 * Each marker's value is the same as its field name.
	 */
	public static String REPORT_CONTENT_PLACEHOLDER_STRING = "REPORT_CONTENT_PLACEHOLDER_STRING";
	public static String REPORT_LEGEND_PLACEHOLDER_STRING = "REPORT_LEGEND_PLACEHOLDER_STRING";
	public static String REPORT_VARIABLES_PLACEHOLDER_STRING = "REPORT_VARIABLES_PLACEHOLDER_STRING";
	public static String REPORT_TITLE_PLACEHOLDER_STRING = "REPORT_TITLE_PLACEHOLDER_STRING";
	public static String TABLE_OF_CONTENTS_PLACEHOLDER_STRING = "TABLE_OF_CONTENTS_PLACEHOLDER_STRING";
	public static String REPORT_TIMESTAMP_STRING = "REPORT_TIMESTAMP_STRING"; 
	public static String REPORT_USER_STRING = "REPORT_USER_STRING";
	public static String REPORT_PAGE_NUMBER_STRING = "REPORT_PAGE_NUMBER_STRING";
	/**
	 * Pattern with millisecond precision and a zone name (z) after the seconds.
	 */
	public static String NOTE_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSz";	
	public static String DEFAULT_FONT_FAMILY = "Helvetica";


	public static String PROPERTY_TYPE = "type";
	public static String PROPERTY_NAME = "name";

	public static String PROPERTY_VALUE = "value";	
	/**
	 * In the summary grid, four properties fit in each row at 120 each, so the properties column
	 * is 4 * 120 = 480 wide.
	 */
	public static int PROPERTY_PER_ROW = 4;
	public static int SCORE_COLUMN_SIZE = 60;
	public static int NORMAL_ROW_COLUMN_SIZE = 120;
	/**
	 * Groups and array elements use a tighter grid of three cells per row, each 160px wide.
	 */
	public static int DETAIL_PROPERTY_PER_ROW = 3; 
	public static int DETAIL_ROW_COLUMN_SIZE = 160; 
	/**
	 * Expandable properties go two per row, and each cell is 2 * 120 = 240 wide, so a row spans
	 * the same 480 as a normal summary row.
	 */
	public static int PROPERTY_PER_EXPENDABLE_ROW = 2; 
	public static int EXPEND_ROW_COLUMN_SIZE = NORMAL_ROW_COLUMN_SIZE * PROPERTY_PER_EXPENDABLE_ROW;

	
	public static int SUMMARY_MARGIN_LEFT = 10;
	public static int SUMMARY_HEADER_FONT_SIZE = 14;
	public static int SCORE_FONT_SIZE = 12;
	public static int SEVERITY_FONT_SIZE = 6;
	public static int PROPERTY_LABEL_FONT_SIZE = 7;
	public static int PROPERTY_VALUE_FONT_SIZE = 9;

	public static int DETAIL_LOTYPE_FONT_SIZE = 14;
	public static int DETAIL_LOHEADER_FONT_SIZE = 8;
	public static int DETAIL_LOTYPE_MARGIN_LEFT = SUMMARY_MARGIN_LEFT;
	/**
	 * Works out to 15, with property margins at 18, so each level indents a little further than
	 * the one above it.
	 */
	public static int DETAIL_LOHEADER_MARGIN_LEFT = SUMMARY_MARGIN_LEFT+5;
	public static int DEATIL_PROPERTY_MARGIN_LEFT = DETAIL_LOHEADER_MARGIN_LEFT+3;
	/**
	 * Attribute text pasted into the fo:block that frames a group, an array or an array element.
	 */
	public static String DEFAULLT_BORDER_STYLE = "border-width=\"1px\"  padding=\"5px\" border-style=\"solid\"";
	/**
	 * Built once per instance from the font constants. Any style a property carries is appended
	 * after this text, not put in its place.
	 */
	final String defaultLabelStyle = "font-weight=\"bold\" font-style=\"italic\" font-size=\"" + PROPERTY_LABEL_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\" text-align=\"start\"";
	final String defaultValueStyle = "font-size=\"" + PROPERTY_VALUE_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\" text-align=\"start\"";
	final Charset utf8Charset = Charset.forName("UTF-8");
	protected DateFormat noteDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	protected DateFormat noteTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	protected TimeZone timeZone;
	/**
	 * Source of the id shared by a TOC link and its heading. It starts at 1 and goes up by one for
	 * each folio summary.
	 */
	protected int nextId = 1;
	protected int timeZoneOffset;
	/**
	 * Null means the orientation has not been worked out yet. After the first call to
	 * isLeftToRight it holds the cached answer.
	 */
	private Boolean _isLeftToRight =null;
	/**
	 * Maps a label name to its value, per instance. A name that matches no label is not stored, so
	 * it is searched for again on every call.
	 */
	private Map<String, String> cachedLabels = new HashMap<>();
	
	/**
	 * Each subclass supplies the file manager used for its own export.
	 */
	protected abstract BaseExportPDFFileManager getExportPDFFileManager(ServletContext servletContext) throws InternalServerErrorException, IOException;
	
	
	/**
	 * Replaces characters that are not printable (per the export configuration, or the
	 * default set when none is configured) with spaces and escapes the text for XML,
	 * keeping the known entity encodings intact.
	 */
	protected String getPrintableText(String text) {
		// Null or empty input returns this empty string.
		String result = "";
		if (text != null) {
			if (text.length() > 0) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < text.length(); i++) {
					if (isPrintableCharacter(text.charAt(i)))							
						sb.append(text.charAt(i));
					else 
						sb.append(" ");
				}
				result = sb.toString();
				// Escaping is done in three passes: first, unprintable characters become spaces;
				// next, < and > are escaped; last, each & is checked against the entity list.
				result = result.replaceAll("<", "&lt;").replaceAll(">","&gt;");
				sb = new StringBuffer();
				String[] encodings = new String[] {"&amp;", "&lt;","&gt;","&quot;","&apos;"};
				// A configured list takes the place of the defaults entirely. An &lt; or &gt; made
				// above survives only if that list contains it; otherwise its & is escaped again.
				if (exportData != null && exportData.encodings != null && exportData.encodings.length > 0) {
					encodings = exportData.getEncodings();
				}
				// Each & that starts a listed entity is copied as it is, and any other & becomes
				// &amp;. For example, "a & b &lt; c" becomes "a &amp; b &lt; c", with nothing
				// escaped twice.
				int pos = result.indexOf("&");
				while (pos > -1) {
					sb.append(result.substring(0, pos));
					result = result.substring(pos);
					int encodedLength = -1;
					for (int j = 0; encodedLength < 0 && j < encodings.length; j++) {
						if (result.startsWith(encodings[j])) 
							encodedLength = encodings[j].length();
					}
					if (encodedLength < 0) {
						sb.append("&amp;");
						result = result.substring(1);
					} else {
						sb.append(result.substring(0, encodedLength));
						result = result.substring(encodedLength);
					}
					pos = result.indexOf("&");
				}
				sb.append(result);
				// The trim removes leading and trailing spaces, including those that replaced
				// unprintable characters at the edges.
				result = sb.toString().trim();
				
			}
		}
		return result;
  }
	private boolean isPrintableCharacter(char character) {
		// The configured rules apply only when at least one character or one range is present.
		// Otherwise the built-in set decides.
		if (exportData != null && exportData.getValidCharacters() != null 
				&& ((exportData.getValidCharacters().characters != null 
				&& exportData.getValidCharacters().characters.length >= 1)
				|| (exportData.getValidCharacters().ranges != null 
				&& exportData.getValidCharacters().ranges.length >= 1))) {
			boolean inRange = false;
			int code = character;
			if (exportData.getValidCharacters().ranges != null) {
				// Ranges include both ends, and the first match stops the search. With a single
				// range of 32 to 126, a tab (9) is not printable and is replaced by a space.
				for (int i = 0; !inRange &&  i < exportData.getValidCharacters().ranges.length; i++)
					inRange = code >= exportData.getValidCharacters().ranges[i].start
					&& code <= exportData.getValidCharacters().ranges[i].end;
			}
			if (exportData.getValidCharacters().characters != null) {
				for (int i = 0; !inRange && i < exportData.getValidCharacters().characters.length; i++) {
					inRange = code == exportData.getValidCharacters().characters[i];
				}
			}
			return inRange;
		} else {
			return isDefaultPrintableCharacter(character);
		}
	}	
	
	private boolean isDefaultPrintableCharacter(char character) {
		boolean found = false;
		int code = character;
		// individual printable code points outside the ranges checked below
		int[] goodVals = new int[]{352,353,376,381,382,402,732,977,978,981,8211,8212,8226,8230,8240,8242,
				8243,8249,8250,8260,8364,8465,8472,8476,8482,8486,8501,8594,8596,8597,8629,8704,8706,8709,
				8715,8719,8721,8722,8727,8730,8733,8734,8736,8756,8764,8773,8776,8800,8801,8804,8805,8838,
				8839,8853,8855,8869,8901,8992,8993,9001,9002,9674,9824,9827,9829,9830,9632,9679,9742, 9755,
				9758,9733,9824,9827,9829,9830,10061,10087};

		// Space (32) falls outside every range and list here, but getPrintableText replaces it
		// with a space anyway, so spaces come through unchanged. Control characters such as
		// newline and tab become spaces.
		found = (code >= 33 && code <= 126) || (code >= 161 && code <= 172) || (code >= 174 && code <= 255)
				|| (code >=  338 && code <= 339) || (code >= 8216 && code <= 8222) || (code >= 8224 && code <= 8226)
				|| (code >= 9985 && code <=9988) || (code >= 9990 && code <= 9993) || (code >= 9996  && code <= 10023)
				|| (code >= 9312 && code <=9321) || (code >= 10025 && code<=10059) || (code >= 10102 && code <=10132)
				|| (code >= 10137 && code <=10174) || (code >=63703 && code <= 63716) || (code >= 913 && code <= 936)
				|| (code >=945 && code <= 969) || (code >= 8592 && code <= 8596) || (code >= 8656 && code <= 8660)
				|| (code >= 8709 && code <= 8713) || (code >= 8743 && code <= 8747) || (code >= 8834 && code <= 8836)
				|| (code >=63193 && code <= 63195) || (code >=63717 && code <= 63742);
		for (int i = 0; !found && i < goodVals.length; i++) {
			found = code == goodVals[i];
		}
		return found;
	}
	
	/**
	 * The first label whose name matches wins and is cached. With no match it returns null, which
	 * getPrintableText turns into an empty string.
	 */
	protected String getLabel(Label[] labels, String name){
		String value = cachedLabels.get(name);
		if (null == value){
			for (Label label : labels) {
				if (label.name.equals(name)){
					value = label.value;
					cachedLabels.put(name, value);
					return value; 
				}
			}
		}
		return value;
	}
	
	protected boolean isLeftToRight(){
		if (null == this._isLeftToRight){
			// The direction comes from the JVM's user.language system property, not from the
			// request, and is computed once per instance.
			this._isLeftToRight = ComponentOrientation.getOrientation(new Locale(System.getProperty("user.language"))).isLeftToRight();
			if (null == this._isLeftToRight){
				this._isLeftToRight = true;
			}
		}
		return this._isLeftToRight;
	}
	
	/**
	 * Both links point at the current nextId. buildFolioSummaryTable gives its heading that id
	 * just after calling this method, which lets the links resolve to it.
	 */
	protected String createTOCEntry(int level,String label){		
		String labelDotsPage = null;
		String linklabel = "<fo:basic-link color=\"#5596e6\"" + " internal-destination=\"" + nextId + "\">" + getPrintableText(label) + "</fo:basic-link>";
		String dots = "<fo:leader leader-pattern=\"dots\" leader-pattern-width=\"8pt\"/>";
		String linkPage = "<fo:basic-link color=\"#5596e6\"" + " internal-destination=\"" + nextId + "\">"  	
		+ "<fo:page-number-citation ref-id=\"" + (nextId) + "\"/>" + "</fo:basic-link>";
		
		// In right-to-left layouts the page number goes first, so the dot leader still sits
		// between the page number and the label.
		if (isLeftToRight()){
			labelDotsPage = linklabel + dots + linkPage;
		}else{
			labelDotsPage = linkPage + dots + linklabel;
		}
		// With justified last-line alignment, the dot leader stretches across the line. The indent
		// is 15px for each level beyond the first: level 1 gets 0px and level 3 gets 30px.
		return "<fo:block text-align-last=\"justify\" text-indent=\"" + 15*(level-1) + "px\">" +  labelDotsPage  + "</fo:block>\n"; 
		}
	
	protected ArrayList<String> getReportFOElementsInbox(Folio[] folios, StringBuilder tableOfContents)  {
		String methodName ="getReportFOElementsInbox";
		if (logger.isTraceEnabled())
			logger.traceEntry(this,methodName);
		// Every folio is joined into one string, so the list always holds exactly one element.
		// With no folios, that element is an empty string.
		ArrayList<String> reportFOElements = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();	
		for (Folio folio : folios) {
			// Every folio is laid out at TOC level 1. Passing a null tableOfContents skips the TOC
			// entries.
			sb.append(this.buildFolioSummaryTable(folio, tableOfContents, 1));
		}
		reportFOElements.add(sb.toString());
		
		if (logger.isTraceEnabled())
			logger.traceExit(this,methodName);
		return reportFOElements;					
	}
	protected String buildFolioSummaryTable(Folio folio, final StringBuilder tableOfContents, final int level){		
		StringBuilder sb = new StringBuilder();
		// Used when the folio has no label of its own. The id is escaped here, and the whole label
		// is escaped again when it is written. Already-escaped entities are in the list and are
		// left as they are.
		String defaultFolioLabel = "Alert/Case #" + getPrintableText(folio.id);
		String defaultScoreStyle = "padding-top=\"25px\" font-weight=\"bold\" font-size=\"" + SCORE_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\"";
		String defaultSeverityStyle = "font-weight=\"bold\"  font-size=\"" + SEVERITY_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\"";
		
		String folioLabel = defaultFolioLabel;
		if (folio.folioLabel != null){
			folioLabel = folio.folioLabel;
		}
		String scoreStyle = defaultScoreStyle;
		// A folio's own score and severity styles are appended after the defaults rather than
		// replacing them.
		if (folio.scoreStyle != null){
			scoreStyle += " " + folio.scoreStyle;
		}
		String severityStyle = defaultSeverityStyle;
		if (folio.severityStyle != null){
			severityStyle += " " + folio.severityStyle;
		}
		// This must come before the nextId++ below, so the TOC entry and the heading share the
		// same id.
		if(tableOfContents!=null) {
			tableOfContents.append(createTOCEntry(level,folioLabel) + "\n");
		}

		// Asks FOP to keep the whole folio summary on one page where it can.
		sb.append("<fo:block page-break-inside=\"avoid\">");
		sb.append("<fo:block id=\"" + (nextId++) + "\" padding-top=\"10px\" padding-bottom=\"10px\" margin-left=\"" + SUMMARY_MARGIN_LEFT + "px\"" +
		              " font-weight=\"bold\" font-size=\"" + SUMMARY_HEADER_FONT_SIZE + "pt\" font-family=\"" + DEFAULT_FONT_FAMILY + "\">" + getPrintableText(folioLabel) + "</fo:block>");		
		
		// Two columns: a narrow column (60) stacks the score, the severity and the counts, and a
		// wide column (480) holds the property grid.
		sb.append("<fo:table margin-left=\"" + SUMMARY_MARGIN_LEFT + "px\">");
		sb.append("<fo:table-column column-width=\"" + SCORE_COLUMN_SIZE + "\"/>");
		sb.append("<fo:table-column column-width=\"" + (NORMAL_ROW_COLUMN_SIZE * PROPERTY_PER_ROW) + "\"/>");
		sb.append("<fo:table-body>");
		sb.append("<fo:table-row>");
		sb.append("<fo:table-cell>");
		sb.append("<fo:table>");
		sb.append("<fo:table-body>");
		sb.append("<fo:table-row>");
		sb.append("<fo:table-cell>");
		sb.append("<fo:block margin=\"0mm\" padding-left=\"3mm\" " + scoreStyle +">" + getPrintableText(folio.score) + "</fo:block>");					
		sb.append("</fo:table-cell>");
		sb.append("</fo:table-row>");

		sb.append("<fo:table-row>");
		sb.append("<fo:table-cell>");
		sb.append("<fo:block margin=\"0mm\" padding-left=\"3mm\" " + severityStyle + ">" + getPrintableText(folio.severity) + "</fo:block>");			
		sb.append("</fo:table-cell>");
		sb.append("</fo:table-row>");

		sb.append("<fo:table-row>");
		sb.append("<fo:table-cell>");
		sb.append("<fo:block></fo:block>");			
		sb.append("</fo:table-cell>");
		sb.append("</fo:table-row>");
		
		// This row is added only if at least one count is positive. Each count gets its own cell,
		// and only when it is positive, so the row has one or two cells.
		if ((folio.openTaskNodeCount != null && folio.openTaskNodeCount > 0) || (folio.linkedNodeCount != null && folio.linkedNodeCount > 0)){
			sb.append("<fo:table-row >");
			if (folio.linkedNodeCount != null && folio.linkedNodeCount > 0){				
				sb.append("<fo:table-cell>");		
				sb.append("<fo:block " + defaultLabelStyle + ">" 
						+ "<fo:external-graphic content-height=\"7px\" content-width=\"7px\"  src=\""
						+ getLinkedNodeCountBase64ImageURL() + "\"/>");
				sb.append(" " + folio.getLinkedNodeCount() + "</fo:block>");
				sb.append("</fo:table-cell>");
			}
			
			if (folio.openTaskNodeCount != null && folio.openTaskNodeCount > 0){				
				sb.append("<fo:table-cell>");		
				sb.append("<fo:block " + defaultLabelStyle + ">" 
						+ "<fo:external-graphic content-height=\"7px\" content-width=\"7px\"  src=\""
						+ getOpenTaskNodeCountBase64ImageURL() + "\"/>");
				sb.append(" " + folio.getOpenTaskNodeCount() + "</fo:block>");
				sb.append("</fo:table-cell>");
			}
			sb.append("</fo:table-row >");
		}		
							
		sb.append("</fo:table-body>");
		sb.append("</fo:table></fo:table-cell>");
		sb.append("<fo:table-cell>");		
		// The folio's properties are laid out at margin 0 in row-by-row order.
		sb.append(this.buildPropertiesList(folio.getProperties(), 0, false));
		sb.append("</fo:table-cell>");		
		sb.append("</fo:table-row>");
		sb.append("</fo:table-body>");
		sb.append("</fo:table>");			
		// A thin rule under each summary separates one folio from the next.
		sb.append("<fo:block space-before=\"5pt\" border-after-style=\"solid\" border-after-width=\"thin\"/>");
		sb.append("</fo:block>");	
		return sb.toString();
	}
	
	protected String buildPropertiesList(PropertyValue[] properties, int marginLeft, boolean vertical){
		StringBuilder sb = new StringBuilder();
		List<PropertyValue> normalProperties = new ArrayList<PropertyValue>();
		List<PropertyValue> expandableProperties = new ArrayList<PropertyValue>();
		// Properties keep their input order within each group. Non-expandable properties labelled
		// "Score" or "Assessment value" are left out of the grid.
		for (PropertyValue property : properties){
			if (!property.expandable){
				if ( !property.label.equals("Score") && !property.label.equals("Assessment value")){
					normalProperties.add(property);
				}
			} else {
				expandableProperties.add(property);
			}
		}
		// The normal grid is always emitted, even when it is empty. The wider expandable grid
		// follows only when there is something to put in it.
		sb.append(buildPropertyTable(normalProperties, PROPERTY_PER_ROW, NORMAL_ROW_COLUMN_SIZE, marginLeft, vertical));		
		if (expandableProperties.size() > 0){
			sb.append(buildPropertyTable(expandableProperties, PROPERTY_PER_EXPENDABLE_ROW,  EXPEND_ROW_COLUMN_SIZE, marginLeft, vertical));
		}
		return sb.toString();
	}
	
	/**
	 * Dispatches on the type string. "logical_group" becomes a framed grid, "logical_array" and
	 * "logical_reference" become numbered frames, and any other type becomes a single label and
	 * value.
	 */
	protected String buildPropertiesList(Property[] properties, int marginLeft, boolean vertical, Label[] labels){
		StringBuilder sb = new StringBuilder();		
		for (Property property : properties){
			if (property.type.equals("logical_group")){
				sb.append(buildGroupProperty(property.groupObj, marginLeft));
			} else if (property.type.equals("logical_array")
					|| property.type.equals("logical_reference")){
				sb.append(buildArrayProperty(property.arrayObj, marginLeft, labels));
			} else {
				sb.append(buildNormalProperty(property.valueObj, marginLeft));
			}
		}
		return sb.toString();
	} 
	protected String buildGroupProperty(GroupValue groupObj, int marginLeft){
		StringBuilder sb = new StringBuilder();
		sb.append("<fo:block page-break-inside=\"avoid\">");
		sb.append("<fo:block " + defaultLabelStyle + " margin-left=\"" + marginLeft + "px\" margin-top=\"2px\">");
		sb.append(getPrintableText(groupObj.name));
		sb.append("</fo:block>");
		// The margin is applied on both the left and the right, so the frame is inset evenly.
		// Inside it, the values fill a three-column grid.
		sb.append("<fo:block margin-left=\"" + marginLeft + "px\" margin-right=\"" + marginLeft + "px\" margin-bottom=\"2px\" " + DEFAULLT_BORDER_STYLE + ">");
		sb.append(buildPropertyTable(Arrays.asList(groupObj.values), DETAIL_PROPERTY_PER_ROW, DETAIL_ROW_COLUMN_SIZE, 0, false));
		sb.append("</fo:block>");
		sb.append("</fo:block>");
		return sb.toString();
	}
	protected String buildArrayProperty(ArrayValue arrayObj, int marginLeft, Label[] labels){
		StringBuilder sb = new StringBuilder();
		// Looked up on every call, but served from cachedLabels after the first hit.
		String noValueLabel = getLabel(labels, "no_value_label");
		sb.append("<fo:block>");
		sb.append("<fo:block " + defaultLabelStyle + " margin-left=\"" + marginLeft + "px\" margin-top=\"2px\">");
		sb.append(getPrintableText(arrayObj.name));
		sb.append("</fo:block>");
		sb.append("<fo:block  margin-left=\"" + marginLeft + "px\" margin-right=\"" + marginLeft + "px\" margin-bottom=\"2px\" " + DEFAULLT_BORDER_STYLE + ">");
		if (arrayObj.values.length > 0){
			int index = 1;
			// Each element gets a heading numbered from 1 and its own bordered grid. For example,
			// an array named "Item" with two elements produces "Item 1" and "Item 2".
			for (PropertyValue[] arrayInstance : arrayObj.values) {
				sb.append("<fo:block keep-together.within-column=\"1\">");			
				sb.append("<fo:block " + defaultLabelStyle + " margin-top=\"2px\">");
				sb.append(getPrintableText(arrayObj.name) +" "+ (index++));
				sb.append("</fo:block>");
				sb.append("<fo:block margin-left=\"2px\" margin-right=\"2px\" " + DEFAULLT_BORDER_STYLE + ">");
				sb.append(buildPropertyTable(Arrays.asList(arrayInstance), DETAIL_PROPERTY_PER_ROW, DETAIL_ROW_COLUMN_SIZE, 0, false));
				sb.append("</fo:block>");
				sb.append("</fo:block>");
			} 			
		} else {
			sb.append("<fo:block " + defaultValueStyle + ">");
			sb.append(makeWrappable((getPrintableText(noValueLabel))));
			sb.append("</fo:block>");
		}
		sb.append("</fo:block>");
		sb.append("</fo:block>");
		return sb.toString();
	}
	protected String buildNormalProperty(PropertyValue property, int marginLeft){
		StringBuilder sb = new StringBuilder();		
		String labelStyle = defaultLabelStyle + " margin-left=\"" + marginLeft + "px\" margin-top=\"2px\"";
		if (property.labelStyle != null){
			labelStyle += " " + property.labelStyle;
		}
		String valueStyle = defaultValueStyle + " margin-left=\"" + marginLeft + "px\"";
		if (property.valueStyle != null){
			valueStyle += " " + property.valueStyle;
		}
		sb.append("<fo:block page-break-inside=\"avoid\">");
		sb.append("<fo:block " + labelStyle + ">");
		sb.append(getPrintableText(property.label));
		sb.append("</fo:block>");
		sb.append("<fo:block " + valueStyle + ">");
		// A timestamp value gets the inner time zone name added, so "10:15" with zone "UTC"
		// becomes "10:15 UTC". With an empty zone name, the trailing space is removed by the trim
		// in getPrintableText.
		String val = property.stereotype != null &&  property.stereotype.endsWith(".timestamp") ? property.value + " " + getInnerTimeZoneName() : property.value;
		sb.append(makeWrappable(getPrintableText(val)));
		sb.append("</fo:block>");
		sb.append("</fo:block>");
		return sb.toString();
	}
	
	/**
	 * Must run after getPrintableText. With the default entity list, running it first would turn
	 * its "&#8203;" into "&amp;#8203;".
	 */
	protected String makeWrappable(String text) {
		final String ZERO_WIDTH_SPACE = "&#8203;";
		final int MIN_LENGTH_TO_CARE_ABOUT = 20;
		
		String result = text;
		// Text shorter than 20 characters, or text with no word of 20 or more characters, is
		// returned unchanged.
		if (text.length() >= MIN_LENGTH_TO_CARE_ABOUT) {
			// Splitting on single spaces keeps empty words between repeated spaces. Since the
			// separator is still added before each empty word, those runs of spaces are rebuilt as
			// they were.
			String[] words = text.split(" ");
			boolean containsALongWord = false;
			for (String word : words) {
				if ( word.length() >= MIN_LENGTH_TO_CARE_ABOUT) {
					containsALongWord = true;
					break;
				}
			}
			 
			if (containsALongWord) {
				String[] encodings = new String[] {"&amp;", "&lt;","&gt;","&quot;","&apos;"};
				// The capacity covers the worst case, where every character but the last is
				// followed by the 7-character marker.
				StringBuilder resultBuilder = new StringBuilder((text.length() - 1) * ( 1 + ZERO_WIDTH_SPACE.length()) + 1);
				String wordSeparator = "";
				if (exportData != null && exportData.encodings != null && exportData.encodings.length > 0) {
					encodings = exportData.getEncodings();
				}
				for (String word : words) {
					if (word.length() >= MIN_LENGTH_TO_CARE_ABOUT) {
						resultBuilder.append(wordSeparator);
						// A zero-width space goes after each unit of a long word so FOP can break
						// the word anywhere. A listed entity counts as one unit and is never
						// split. For example, "a&amp;b" becomes "a", marker, "&amp;b", with no
						// marker after the final b.
						for (int i = 0; i < word.length(); i++) {
							String suffix = word.substring(i);
							int encodedLength = -1;
							for (int j = 0; encodedLength < 0 && j < encodings.length; j++) {
								if (suffix.startsWith(encodings[j])) 
									encodedLength = encodings[j].length();
							}
							if (encodedLength > -1) {
								if (i+encodedLength < word.length()  - 1 ) {
									resultBuilder.append((word.substring(i,i+encodedLength ) + ZERO_WIDTH_SPACE));
								} else {
									resultBuilder.append((word.substring(i,i+encodedLength )));
								}
								// Moves the index to the last character of the entity, so the
								// loop's i++ lands on the character just after it.
								i += encodedLength - 1;
							} else if (i < word.length() - 1) {
								resultBuilder.append(word.substring(i,i+1) + ZERO_WIDTH_SPACE);
							} else {
								resultBuilder.append(word.substring(i,i+1));
							}
						}
					} else {
						resultBuilder.append(wordSeparator + word);
					}
					wordSeparator = " ";
				}
				result = resultBuilder.toString();
			}
		}
		return result;
	}
	
	/**
	 * colPerRow must be positive, because it is used as a divisor. The callers in this class pass
	 * the per-row constants.
	 */
	protected String buildPropertyTable(List<PropertyValue> properties, int colPerRow, int columnSize, int marginLeft, boolean vertical){
		StringBuilder sb = new StringBuilder();
		sb.append("<fo:table  keep-together.within-column=\"1\" margin-left=\"" + marginLeft + "px\">");
		for (int i = 0; i < colPerRow; i++){
			sb.append("<fo:table-column column-width=\"" + columnSize + "px\"/>");
		}
		sb.append("<fo:table-body>");
		
		// With 7 properties and 4 columns: 1 full row, 3 left over, 2 rows in total, and the
		// leftovers fill columns 0 to 2. A single leftover starts in column 1 instead.
		int totalFullRow = properties.size()/colPerRow;
		int finalRowColCount = properties.size()%colPerRow;
		int totalRow = (totalFullRow + ((finalRowColCount > 0) ?  1 : 0));
		int finalRowStartCol = finalRowColCount == 1 ? 1 : 0; 
		int finalRowEndCol = finalRowStartCol + finalRowColCount - 1;
		
		for (int index = 0; index < properties.size(); index++){
			// A row opens at every multiple of colPerRow. It closes at the last column or at the
			// last property, so a short final row is still closed.
			if ((index % colPerRow) == 0){
				sb.append("<fo:table-row>");
			}
			int propertyIndex = index;
			if (vertical){
				//calculate the proper position for the property
				final int column = (index % colPerRow);
				final int currentRow = index / colPerRow;
				// Vertical mode fills the grid column by column, and columns to the left get the
				// extra items. With 7 properties in 4 columns, the columns hold {0,1}, {2,3},
				// {4,5} and {6}.
				propertyIndex = (column * totalFullRow)+ currentRow;
				if (totalRow > totalFullRow){
					if ((currentRow + 1) == totalRow){
						// we are at the last row, adjust the start column.
						for (int j = 0; j < finalRowStartCol - column; j++){
							sb.append("<fo:table-cell>");			
							sb.append("<fo:block>");
							sb.append("</fo:block>");
							sb.append("</fo:table-cell>");							
						}
						propertyIndex = ((column + finalRowStartCol) * totalFullRow)+ currentRow;
					}  
					// Columns to the right of the leftover start are moved along by one extra
					// index for each taller column before them. This is capped at the number of
					// leftover columns (finalRowEndCol).
					if (column > finalRowStartCol){
						int colDelta = column - finalRowStartCol;
						if (column > finalRowEndCol){
							colDelta -= column - finalRowEndCol -1;
						}
						propertyIndex += colDelta;
					}
				}
			}
			// A computed position past the end of the list stops filling the grid.
			if (propertyIndex > (properties.size() - 1)){
				break;
			} 
			
			PropertyValue property = properties.get(propertyIndex);
			String labelStyle = defaultLabelStyle;
			if (property.labelStyle != null){
				labelStyle += " " + property.labelStyle;
			}
			String valueStyle = defaultValueStyle;
			if (property.valueStyle != null){
				valueStyle += " " + property.valueStyle;
			}
			sb.append("<fo:table-cell>");			
			sb.append("<fo:block " + labelStyle + ">");
			sb.append(getPrintableText(property.label));
			sb.append("</fo:block>");
			sb.append("<fo:block " + valueStyle + ">");
			// Same timestamp suffix rule as in buildNormalProperty, so grid cells and stand-alone
			// properties read alike.
			String val = property.stereotype != null && property.stereotype.endsWith(".timestamp") ? property.value + " " + getInnerTimeZoneName() : property.value;
			sb.append(makeWrappable(getPrintableText(val)));
			sb.append("</fo:block>");
			sb.append("</fo:table-cell>");

			if (((index % colPerRow) == (colPerRow -1)) || index == (properties.size() -1)){
				sb.append("</fo:table-row>");
			}
		}
		sb.append("</fo:table-body>");
		sb.append("</fo:table>");
		return sb.toString();
	}

	protected synchronized TransformerFactory getTransformerFactory() {
		String methodName = "getTransformerFactory";
		logger.traceEntry(this,methodName);
		if (factory == null){
			factory = TransformerFactory.newInstance();
			// limit the size of generated transformer methods where the XSLT processor knows the attribute (the JDK's does not)
			int maxTransformerMethodSize = 500;
			// setAttribute throws IllegalArgumentException for an attribute the processor does not
			// know. Ignoring it leaves the factory in use with its own defaults.
			try { factory.setAttribute("split-limit", maxTransformerMethodSize); } catch (IllegalArgumentException unsupported) { }
		}
		logger.traceExit(this,methodName,factory);
		return factory;
	}
	private String getLinkedNodeCountBase64ImageURL(){		
		// Inline data URL used as the src of the fo:external-graphic in front of the linked-node
		// count.
		return "url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAatJREFUeNqkVbFxwzAMFGUVKVW6k0dwFnCsETSBpQliTeBkAjtlKmsDa4PErtxFI1hdSm2QAL7HHY5hJNPCHQ4iRT5AAg+aYIQsnhY5mQ3pTE1/kr6ejie2gRkBvieTY9iQdqRz0hhzBTmpzEhwBs0kWvxbk9li+DgZCZ4S+Fn/b9v2nMwSDnxJOjWe4BzZWoE3PWt/2IYe4PNbwVWyg8jjACvYNwaHww/SkpPpWD/3OoFs4MgUOFfMHuUaWInmf3V4RxFpcJFn6yo3clofB0fYrQXOuUgVuDjfcflG/yR0iTsXhl64Ah1LGyS8w54DwCuaK51Mthg6JBmqaqX2MHghC0wPiTiCWt35kHToQTs9aXoY2lh3qqWEjRV4TXsuttfIE7zDOJE7HpIQNZw7GHpwVEthcWLYgarhzKK/JFCXYudLmhDRdLrlssBZip5yLUV0SM2JQYlUhH9EObEZWvmc4BoZAcQDnVRKtXRVS5+DWrWAPnBh6M4nB4YAuB18SfeTCHEiedRjm6E3O3BE6RJm6Ms97/cE7+g3vaPv9PkAnaLB1T0Pyk3yK8AAl1zGMjtINckAAAAASUVORK5CYII=')";			
	}

	private String getOpenTaskNodeCountBase64ImageURL(){
		// Inline data URL used as the src of the fo:external-graphic in front of the open-task
		// count.
		return "url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAHdJREFUeNpiYBgFBAAziHBxcXFQUlISuHfv3gtqW8AINHw+kE6A8gP37NmzASimgCRGCXjAAiQUkAQMgHgDVKyeChYcAFmwEIgdgPgD1HAQuADEjlSw4MNoKhwcybQfSBfQMpkajCbT0WQ6mkwZNo4m0wEFAAEGAPqmOYj4wkLtAAAAAElFTkSuQmCC')";	
	}

	public void getExportConfigData() {
		// The JSON text is mapped onto ExportConfig by Jackson, which provides the encodings and
		// validCharacters (characters, and ranges with start and end) read above.
		String exportConfigStr = SyspropDataService.singleton().getAsString(SYSPROPS_EXPORT_CONFIG, "");		
		// A blank or missing property, or JSON that fails to parse, leaves exportData as it was.
		// The error or notice only goes to standard output.
		if (exportConfigStr != null && exportConfigStr.trim().length() > 0) {
			try {
				exportData = jsonMapper.readValue(exportConfigStr, ExportConfig.class);
			} catch (Exception e) {
				System.out.println("getExportConfigData error parsing sysprop: " + e.toString());
			}
		} else {
			System.out.println(SYSPROPS_EXPORT_CONFIG + " getExportConfigData sysprop not set will use default settings.");
		}
	}
	public String getTimeZoneShortName() {
		return timeZoneShortName;
	}
	public void setTimeZoneShortName(String timeZoneShortName) {
		this.timeZoneShortName = timeZoneShortName;
	}
	public String getTimeZoneLongName() {
		return timeZoneLongName;
	}
	public void setTimeZoneLongName(String timeZoneLongName) {
		this.timeZoneLongName = timeZoneLongName;
	}
	public String getInnerTimeZoneName() {
		return innerTimeZoneName;
	}
	public void setInnerTimeZoneName(String innerTimeZoneName) {
		// Null becomes an empty string and whitespace is trimmed, so timestamp values never gain
		// "null" or extra padding.
		this.innerTimeZoneName = innerTimeZoneName == null ? "" : innerTimeZoneName.trim();
	}

}
