package com.ibm.cfm.export.csv;

import com.ibm.cf.export.Document;
import com.ibm.cf.export.ExportContent;
import com.ibm.cf.export.Folio;
import com.ibm.cf.export.IFolioExportService;
import com.ibm.cf.export.Label;
import com.ibm.cf.export.LogicObj;
import com.ibm.cf.export.LogicObjInstance;
import com.ibm.cf.export.Note;
import com.ibm.cf.export.Property;
import com.ibm.cf.export.PropertyValue;
import com.ibm.cfm.rest.InternalServerErrorException;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

public class ExportCSVService implements IFolioExportService {
	/**
	 * Short date and time styles of the JVM default locale. Note and document times are shown in
	 * the default time zone.
	 */
	private static DateFormat noteDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	private static DateFormat noteTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

	@Override
	public byte[] getExportFile(ServletContext context, ExportContent exportContent) throws InternalServerErrorException, IOException {
		return getCSVExport(exportContent);
	}
	
	
	// ------------ Everything below this is just to build the CSV content in proper format -------------  //
	
	private byte[] getCSVExport(ExportContent exportContent) {
		// source must be non-null. "inbox" in any case exports one row per folio; any other value
		// exports only the first folio in detail.
		if (exportContent.source.equalsIgnoreCase("inbox")) {
			return getCSVExport_inbox(exportContent);
		} else {
			return getCSVExport_detail(exportContent);
		}
	}

	/**
	 * Per-instance cache keyed by name only. Once a label is found, it is returned to later calls
	 * even when they pass a different labels array. Misses are not cached, so each call rescans.
	 */
	private Map<String, String> cachedLabels = new HashMap<String, String>();
	private String getLabel(Label[] labels, String name) {
		String value = cachedLabels.get(name);
		if (value == null ) {
			for( Label label: labels ){
				if( label.name.equals(name)){
					value = label.value;
					cachedLabels.put(name, value);
					break;
				}
			}
		}
		return value;
	}
	
	private byte[] getCSVExport_inbox(ExportContent exportContent) {
		StringBuffer csv = new StringBuffer(1024);
		
		String scoreLabel = getLabel(exportContent.getLabels(), "score_label");
		String valueAssessmentLabel = getLabel(exportContent.getLabels(), "value_assessment_label");
		// No folios gives an empty export with no header row.
		for( Folio folio: exportContent.folios ){
			List<PropertyValue> properties = organizeProperties(folio.properties);
			
			// Create Header (label) row if this is the first time through the loop
			if( csv.length() == 0 ){
				// An empty buffer means this is the first folio. The header comes from its
				// properties only, and later folios write their values in their own order.
				boolean startNewLine = true;
				
				// Build Header Row of labels
				if( scoreLabel != null && valueAssessmentLabel != null ){
					// Score and severity columns appear only when both labels exist. The same test
					// guards the data rows so the columns stay aligned.
					csv.append(scoreLabel);
					csv.append(",");
					csv.append(valueAssessmentLabel);
					startNewLine = false;
				}
				for (PropertyValue property : properties) {
					if( !startNewLine)csv.append(",");
					csv.append(property.label);
					startNewLine = false;
				}
				
				csv.append("\n");
			}
			
			// Now add folio data
			boolean startNewLine = true;
			
			// Build Folio Data Row for each folio
			if( scoreLabel != null && valueAssessmentLabel != null ){
				csv.append(folio.score);
				csv.append(",");
				csv.append(folio.severity);
				startNewLine = false;
			}
			for (PropertyValue property : properties) {
				if( !startNewLine)csv.append(",");
				// Values are not quoted, so commas become spaces. A null value is written as the
				// text "null". Labels are written as given.
				csv.append(property.value != null ? property.value.replace(',', ' ') : property.value );
				startNewLine = false;
			}
	
			csv.append("\n");
		}
		
		// Encoded in the platform default charset.
		return csv.toString().getBytes();
	}
	
	private byte[] getCSVExport_detail(ExportContent exportContent) {
		StringBuffer csv = new StringBuffer(1024);
		
		String scoreLabel = getLabel(exportContent.getLabels(), "score_label");
		String valueAssessmentLabel = getLabel(exportContent.getLabels(), "value_assessment_label");
		// Only the first folio is exported; an empty folios array throws
		// ArrayIndexOutOfBoundsException.
		Folio folio = exportContent.folios[0];
		
		// First, add folio properties
		List<PropertyValue> properties = organizeProperties(folio.properties);
		
		boolean startNewLine = true;
		
		// Build Header Row of labels
		if( scoreLabel != null && valueAssessmentLabel != null ){
			csv.append(scoreLabel);
			csv.append(",");
			csv.append(valueAssessmentLabel);
			startNewLine = false;
		}
		for (PropertyValue property : properties) {
			if( !startNewLine)csv.append(",");
			csv.append(property.label);
			startNewLine = false;
		}
		
		csv.append("\n");
		
		startNewLine = true;
		
		// Build Folio Data Row
		if( scoreLabel != null && valueAssessmentLabel != null ){
			csv.append(folio.score);
			csv.append(",");
			csv.append(folio.severity);
			startNewLine = false;
		}
		for (PropertyValue property : properties) {
			if( !startNewLine)csv.append(",");
			csv.append(property.value != null ? property.value.replace(',', ' ') : property.value );
			startNewLine = false;
		}

		csv.append("\n");

		// Next, add logical object properties and values 
		for (LogicObj logicObj : folio.logicObjs) {
			
			boolean newLogicObj = true;
			for (LogicObjInstance instance : logicObj.instances) {
				
				// Create Header (label) row if this is the first time through the loop
				if( newLogicObj ){
					// The header comes from the first instance of each logic object. "Type" is
					// written once, before the first property's columns. An instance with no
					// properties yields an empty line.
					startNewLine = true;
					// Build Header Row of labels
					for (Property property : instance.properties) {
						if( startNewLine ) csv.append("Type");
						
						if (property.type.equals("logical_group")) {
								String logicalGroupName = property.groupObj.name;
								for (PropertyValue propertyValue : property.groupObj.values) {
									String label = logicalGroupName + "." + propertyValue.label;
									csv.append(","+label);
								}
						} else if (property.type.equals("logical_array")) {
							if( property.arrayObj.values.length > 0 ){
								String arrayObjName = property.arrayObj.name;
								int position = 1;
								for (PropertyValue[] arrayValue : property.arrayObj.values) {
									for (PropertyValue propertyValue : arrayValue) {
										// For example, an array "Address" with two entries holding
										// "City" gives "Address 1.City,Address 2.City". The column
										// count follows the first instance's array length.
										String label = arrayObjName + " " + position + "." + propertyValue.label;
										csv.append(","+label);
									}
									position++;
								}
							}
						}else {
							csv.append(","+property.valueObj.label);
						}
						startNewLine = false;
					}
					csv.append("\n");
				}
				
				startNewLine = true;
				// Build Row of values in the for each logical object
				for (Property property : instance.properties) {
					// Data rows start with the logic object's type, under the "Type" header.
					if( startNewLine ) csv.append(logicObj.type);
					if (property.type.equals("logical_group")) {
							String logicalGroupName = property.groupObj.name;
							for (PropertyValue propertyValue : property.groupObj.values) {
								String value = propertyValue.value != null ? propertyValue.value.replace(',', ' ' ) : propertyValue.value;
								csv.append(","+value);
							}
					} else if (property.type.equals("logical_array")) {
						if( property.arrayObj.values.length > 0 ){
							String arrayObjName = property.arrayObj.name;
							
							for (PropertyValue[] arrayValue : property.arrayObj.values) {
								for (PropertyValue propertyValue : arrayValue) {
									String value = propertyValue.value != null ? propertyValue.value.replace(',', ' ' ) : propertyValue.value;
									csv.append(","+value);
								}
							}
						}
					}else {
						csv.append(",");
						csv.append(property.valueObj.value != null ? property.valueObj.value.replace(',', ' ' ) : property.valueObj.value );
					}
					startNewLine = false;
				}
				csv.append("\n"); 
				
				newLogicObj = false;
			}
		}
		
	    // Next, add Notes
	    if( folio.notes.length > 0 ) {
			String headers = getLabel(exportContent.getLabels(), "notes_headers");
			// Defaults are used when the labels have no notes_headers or note_label.
			if( headers == null ) headers = "Type,Date,Time,User,Content";
			String noteLabel = getLabel(exportContent.getLabels(), "note_label");
			if( noteLabel == null ) noteLabel = "Note";
			csv.append(headers+"\n");
		
			for( Note note: folio.notes){
				// timestamp is milliseconds since the epoch.
				Date date = new Date(note.timestamp);
				String formatedDate = noteDateFormat.format(date);
				String formatedTime = noteTimeFormat.format(date);
				String noteType = note.type == null ? "" : note.type;
				csv.append(noteLabel+",");
				csv.append(formatedDate+",");
				csv.append(formatedTime+",");
				csv.append(note.userId+",");
				csv.append(noteType+",");
				csv.append(note.text+"\n");
			}
		}
		
	    // Finally, add Documents
	    if( folio.documents.length > 0 ){
			String headers = getLabel(exportContent.getLabels(), "documents_headers");
			if( headers == null ) headers = "Type,Date,Time,User,File";
			String noteLabel = getLabel(exportContent.getLabels(), "document_label");
			if( noteLabel == null ) noteLabel = "Document";
			csv.append(headers+"\n");
		
			for( Document doc: folio.documents ){
				Date date = new Date(doc.timestamp);
				String formatedDate = noteDateFormat.format(date);
				String formatedTime = noteTimeFormat.format(date);
				csv.append(noteLabel+",");
				csv.append(formatedDate+",");
				csv.append(formatedTime+",");
				csv.append(doc.userId+",");
				csv.append(doc.fileName+"\n");
			}
		} 
		
		return csv.toString().getBytes();
	}
	
	/**
	 * Return list of properties with multiple values combined into a single property
	 */
	private List<PropertyValue> organizeProperties(PropertyValue[] folioProperties){
		// Merges entries that are equal under PropertyValue.equals, keeping first-occurrence order
		// and joining values with ';', so "a" and "b" become "a;b". The kept element is modified
		// in place, so the caller's array sees the joined value. A null first value yields
		// "null;b".
		List<PropertyValue> properties = new ArrayList<PropertyValue>();
		for( PropertyValue property: folioProperties){
			if( properties.contains(property)){
				PropertyValue iProperty = properties.get(properties.indexOf(property));
				String value = iProperty.value;
				iProperty.value = value + ";" + property.value; 
			} else {
				properties.add(property);
			}
		}
		
		return properties;
	}
}
