/*
 * Turns an export request's folios into CSV text and returns it as bytes. The entry point picks
 * one of two layouts based on the request source. The inbox layout writes one data row per folio,
 * and writes a header row again whenever the folio context changes. The detail layout writes a
 * full block for the first folio, then a block for each of its child, related and parent folios.
 * Both layouts first merge repeated properties, take column captions from the request's labels
 * through a per-instance cache, and escape cells through one quoting helper.
 */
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Keeps a label cache and two formatters as instance state, so label lookups made by one export
 * are seen by later exports on the same instance.
 */
public class ExportCSVService implements IFolioExportService
{
  /**
   * Short date and time styles use the JVM default locale and time zone. Both note rows and
   * document rows use them, and they print the raw timestamp, not the offset-shifted one used for
   * sorting.
   */
  private DateFormat noteDateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
  private DateFormat noteTimeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT); 
    
  @Override
	public byte[] getExportFile(ServletContext servletContext, ExportContent exportContent)
	  throws InternalServerErrorException, IOException 
	{
    return getCSVExport(exportContent);
	}
	
  private byte[] getCSVExport(ExportContent exportContent)
  {
    // The match ignores case, so "Inbox" or "INBOX" also choose the inbox layout. Every other
    // source value, including an empty one, goes to the detail layout, and a null source throws
    // here.
    if(exportContent.source.equalsIgnoreCase("inbox"))
    {
      return getCSVExport_inbox(exportContent);
    }
    else
    {
      return getCSVExport_detail(exportContent);
    }
  }
  
  /**
   * Keyed by label name only, so once a name is found its value is returned on later calls even if
   * a different label array is passed. Missing names are not stored, so a failed lookup scans the
   * array again every time and returns null.
   */
  private Map<String, String> cachedLabels = new HashMap<String, String>();
  private String getLabel(Label[] labels, String name)
  {
    String value = cachedLabels.get(name);
    
    if (null == value) {
      // Linear scan that stops at the first label with the name; any later label with the same
      // name is ignored.
      for(Label label : labels){
        if(label.name.equals(name))
        {
          value = label.value;
          cachedLabels.put(name, value);
          break;
        }
      }
    }
    return value;
  }
  
  private byte[] getCSVExport_inbox(ExportContent exportContent)
  {
    StringBuffer csv = new StringBuffer(1024);
    
    // The score and value assessment columns appear only when both labels exist. If either is
    // missing, neither the header cells nor the score and severity cells are written, so header
    // and data rows keep the same width.
    String scoreLabel = getLabel(exportContent.getLabels(), "score_label");
    String valueAssessmentLabel = getLabel(exportContent.getLabels(), "value_assessment_label");
    
    boolean linebreak = true;
    // Because this starts true, the first folio always gets a header unless its context value is
    // the empty string. A folio without the context property gets a header only as the first row.
    boolean newFraudContext = true;
    String lastFraudContext = "";
    
    //Loop through each folio
    for(Folio folio : exportContent.folios)
    {
      //Reorganize Property list so that multiSourceProperties will only be listed once
      List<PropertyValue> properties = organizeProperties(folio.properties);
      
      // A new header row is written whenever the fraud context changes
      if(null != lastFraudContext)
      {
        // Example with contexts A, A, B: the first folio finds an empty buffer and gets a header.
        // The second matches A and gets none. The third differs and gets a header before its row.
        newFraudContext = (csv.length() == 0);
        for (PropertyValue p : properties)
        {
          if(null != p.stereotype && p.stereotype.equals("cf.caseprop.folio.context.name"))
          {
            if(null != lastFraudContext && !lastFraudContext.equals(p.value)){
              newFraudContext = true;
            }
            else {
              newFraudContext = false;
            }
            // If the context value is null, lastFraudContext becomes null and the whole check
            // above is skipped for every later folio, so newFraudContext keeps the value it last
            // had.
            lastFraudContext = p.value;
            
            break;
          }
        }

      }
    
      //Append header
      if(newFraudContext)
      {
        // linebreak marks that no cell has been written yet on the current row, so a comma goes
        // before every cell except the first.
        linebreak = true;

        if(null != scoreLabel && null != valueAssessmentLabel)
        {
          appendValue(csv,scoreLabel);
          csv.append(",");
          appendValue(csv,valueAssessmentLabel);
          linebreak = false;
        }
        
        // The header for a context is built from the first folio in it; later rows in the same
        // context are written under it without comparing their property lists.
        for (PropertyValue property : properties)
        {
          if(!linebreak) {
          	csv.append(",");
          }
          appendValue(csv,property.label);
          
          linebreak = false;
        }
        csv.append("\n");
      }
      
      // Append row of data for the folio
      // If both score and value assessment labels exist, insert the folio score and severity.
      linebreak = true;
      
      if(null != scoreLabel && null != valueAssessmentLabel)
      {
        appendValue(csv,folio.score);
        csv.append(",");
        appendValue(csv,folio.severity);
        linebreak = false;
      }
      
      for (PropertyValue property : properties)
      {
        if(!linebreak) {
          csv.append(",");
        }
        appendValue(csv,property.value);
        linebreak = false;
      }
      csv.append("\n");
    }
    // getBytes with no argument encodes with the platform default charset.
    return csv.toString().getBytes();
  }
  
  /**
   * A null value adds nothing, leaving an empty cell between its commas. Values containing a
   * comma, double quote or newline are wrapped in quotes, with each inner quote doubled: He said
   * "hi" becomes "He said ""hi""", and a,b becomes "a,b".
   */
  private void appendValue(StringBuffer csv,String value) 
  {
    if(value == null)
    {
      return;
    }
    if(value.indexOf(",")>-1 || value.indexOf("\"")>-1 || value.indexOf("\n")>-1)
    {
      csv.append("\"").append(value.replaceAll("\"", "\"\"")).append("\"");
    }
    else 
    {
      csv.append(value);
    }
  }
	
  /**
   * Builds one folio's block in its own buffer for the caller to append. The block holds a header
   * and data row for its properties, then a header and rows for each logic object, then sorted
   * notes and documents sections.
   */
  private StringBuffer getFolio_detail(Folio folio,Label[] labels)
  {
    String scoreLabel = getLabel(labels, "score_label");
    String valueAssessmentLabel = getLabel(labels, "value_assessment_label");
    
    StringBuffer csv = new StringBuffer(1024);
    
    // Append header
    // Reorganize Property list so that multiSourceProperties will only be listed once
    List<PropertyValue> properties = organizeProperties(folio.properties);
    
    boolean linebreak = true;
    if(null != scoreLabel && null != valueAssessmentLabel)
    {
      appendValue(csv,scoreLabel);
      csv.append(",");
      appendValue(csv,valueAssessmentLabel);
      linebreak = false;
    }
    
    for (PropertyValue property : properties)
    {
      if(!linebreak) {
        csv.append(",");
      }
      appendValue(csv,property.label);
      linebreak = false;
    }
    csv.append("\n");
    
    // ---- appending folio object and instance ----
    linebreak = true;
    // If both score and value assessment labels exist, insert the folio score and severity.
    if(null != scoreLabel && null != valueAssessmentLabel)
    {
      appendValue(csv,folio.score);
      csv.append(",");
      appendValue(csv,folio.severity);
      linebreak = false;
    }
    
    for (PropertyValue property : properties)
    {
      if(!linebreak) {
        csv.append(",");
      }
      // Commas in data values are swapped for spaces before escaping, so 1,000 is written as 1 000
      // and quoting happens only for quotes or newlines. Header labels keep their commas and are
      // quoted instead.
      appendValue(csv, (property.value != null) ? property.value.replace(',', ' ') : property.value);
      linebreak = false;
    }
    
    csv.append("\n");
    for (LogicObj logicObj : folio.logicObjs)
    {
      // Each logic object takes its header from its first instance only; later instances write
      // data rows under that header.
      boolean headerNeeded = true;
      
      for (LogicObjInstance instance : logicObj.instances)
      {
        if(headerNeeded)
        {
          linebreak = true;
          
          for (Property property : instance.properties)
          {
            // Only the first property reaches this, so each header row starts with a single Type
            // column; an instance with no properties produces an empty line.
            if (linebreak) {
              appendValue(csv, "Type");
            } 
            
            if (property.type.equals("logical_group"))
            {
              String groupName = property.groupObj.name;
              
              for (PropertyValue inGroupValueObj : property.groupObj.values)
              {
                // A group adds one column per value, named group.label; for example, a group
                // Address with labels City and Zip gives Address.City and Address.Zip.
                String header = groupName + "." + inGroupValueObj.label;
                
                csv.append(",");
                appendValue(csv, header);
              }
            }
            else if(property.type.equals("logical_array") || property.type.equals("logical_reference"))
            {
              // An empty array adds no columns. Otherwise each element adds its values with a
              // 1-based position: an array Phone with two elements, each labelled Number, gives
              // Phone 1.Number and Phone 2.Number.
              if (property.arrayObj.values.length > 0)
              {
                String arrayName = property.arrayObj.name;

                int arrayIndex = 1;

                for (PropertyValue[] propValueObjs : property.arrayObj.values) {
                  for (PropertyValue inValue : propValueObjs)
                  {
                    String header = arrayName + " " + arrayIndex + "." + inValue.label;
                    
                    csv.append(",");
                    appendValue(csv, header);
                  }

                  arrayIndex++;
                }
              }
            }
            else
            {
              csv.append(",");
              appendValue(csv, property.valueObj.label);
            }
                 
            linebreak = false;
          }
          csv.append("\n");
        }
         
        linebreak = true;
        
        for (Property property : instance.properties)
        {
          if (linebreak) {
            // The first cell of each data row is the logic object's type, placed under the Type
            // header column.
            appendValue(csv, logicObj.type);
          }     
          
          if (property.type.equals("logical_group"))
          {
            for (PropertyValue inGroupValueObj : property.groupObj.values)
            {
              String inGroupValue = (inGroupValueObj.value != null) ? inGroupValueObj.value.replace(',', ' ') : inGroupValueObj.value;
              
              csv.append(",");
              appendValue(csv, inGroupValue);
            }
          }
          else if(property.type.equals("logical_array") || property.type.equals("logical_reference"))
          {
            // Data cells follow the same group, array and plain order as the header, so values
            // line up with the columns built from the first instance.
            if (property.arrayObj.values.length > 0)
            {
              for (PropertyValue[] propValueObjs : property.arrayObj.values) {
                for (PropertyValue inValue : propValueObjs)
                {
                  String value = (inValue.value != null) ? inValue.value.replace(',', ' ') : inValue.value;
                  
                  csv.append(",");
                  appendValue(csv, value);
                }
              }
            }
          }
          else
          {
            csv.append(",");
            appendValue(csv, (property.valueObj.value != null) ? property.valueObj.value.replace(',', ' ') : property.valueObj.value);
          }
          
          linebreak = false;
        } //end of instance property first level loop
        
        csv.append("\n");
        headerNeeded = false;
      }
    }
    
    // Requires folio.notes to be non-null; with no notes, the whole section, header included, is
    // left out.
    if(folio.notes.length > 0)
    {
      Note[] unorganizedNotes = (folio.getNotes()!=null) ? folio.getNotes() : new Note[0];
      // Newest first, with timestamps shifted by the note's offset in whole hours
      Collections.sort(Arrays.asList(unorganizedNotes), new Comparator<Note>() {
        @Override
        public int compare(Note n1, Note n2){
          int n1OffSet = 0;
          int n2OffSet = 0;
          Calendar date1 = Calendar.getInstance();
          Date newDate1 = new Date(n1.timestamp);
          if(null != n1.offSetInMinutes)
          {
            n1OffSet = n1.getOffSetInMinutes()/60;
            date1.setTimeInMillis(n1.timestamp);
            date1.add(Calendar.HOUR, -n1OffSet);
            newDate1 = date1.getTime();
          }
          Calendar date2 = Calendar.getInstance();
          Date newDate2 = new Date(n2.timestamp);
          if(null != n2.offSetInMinutes)
          {
            n2OffSet = n2.getOffSetInMinutes()/60;
            date2.setTimeInMillis(n2.timestamp);
            date2.add(Calendar.HOUR, -n2OffSet);
            newDate2 = date2.getTime();
          }
          return newDate2.compareTo(newDate1);
        }
      });
      // Header and type strings come from labels when present, with built-in defaults otherwise.
      // The header is appended raw, so a custom one must already be comma-separated CSV text.
      String notesHeader = getLabel(labels, "notes_headers");
      if(null == notesHeader) {
        notesHeader = "Type,Date,Time,User,Intent,Content";
      }
      String noteType = getLabel(labels, "note_label");
      if(null == noteType) {
        noteType = "Note";
      }
      csv.append(notesHeader);
      csv.append("\n");
      for(Note note : unorganizedNotes)
      {
        Date date = new Date(note.timestamp);
        String dateString = noteDateFormat.format(date);
        String timeString = noteTimeFormat.format(date);
        // A note without a type gets an empty Intent cell rather than being skipped.
        String intentTypeString = (null != note.type) ? note.type : "";
        appendValue(csv, noteType);
        csv.append(",");
        appendValue(csv, dateString);
        csv.append(",");
        appendValue(csv, timeString);
        csv.append(",");
        appendValue(csv, note.userId);
        csv.append(",");
        appendValue(csv, intentTypeString);
        csv.append(",");
        appendValue(csv, note.text);
        csv.append("\n");
      }
    }
    
    // Follows the same pattern as notes: requires folio.documents to be non-null, sorts newest
    // first by offset-shifted time, and prints with the note formatters.
    if(folio.documents.length > 0)
    {
      Document[] unorganizedDocs = (folio.getDocuments() != null) ? folio.getDocuments() : new Document[0];
      // Newest first, with timestamps shifted by the document's offset in whole hours
      Collections.sort(Arrays.asList(unorganizedDocs), new Comparator<Document>() {
        @Override
        public int compare(Document d1, Document d2){
          int d1OffSet = 0;
          int d2OffSet = 0;
          Calendar date1 = Calendar.getInstance();
          Date newDate1 = new Date(d1.timestamp);
          if(null != d1.offSetInMinutes)
          {
            d1OffSet = d1.getOffSetInMinutes()/60;
            date1.setTimeInMillis(d1.timestamp);
            date1.add(Calendar.HOUR, -d1OffSet);
            newDate1 = date1.getTime();
          }
          Calendar date2 = Calendar.getInstance();
          Date newDate2 = new Date(d2.timestamp);
          if(null != d2.offSetInMinutes)
          {
            d2OffSet = d2.getOffSetInMinutes()/60;
            date2.setTimeInMillis(d2.timestamp);
            date2.add(Calendar.HOUR, -d2OffSet);
            newDate2 = date2.getTime();
          }
          return newDate2.compareTo(newDate1);
        }
      });
      String docsHeader = getLabel(labels, "documents_headers");
      if(null == docsHeader) {
        docsHeader = "Type,Date,Time,User,File";
      }
      String docType = getLabel(labels, "document_label");
      if(null == docType) {
        docType = "Document";
      }  
      csv.append(docsHeader);
      csv.append("\n");
      for(Document doc : unorganizedDocs)
      {
        Date date = new Date(doc.timestamp);
        String dateString = noteDateFormat.format(date);
        String timeString = noteTimeFormat.format(date);
        appendValue(csv, docType);
        csv.append(",");
        appendValue(csv, dateString);
        csv.append(",");
        appendValue(csv, timeString);
        csv.append(",");
        appendValue(csv, doc.userId);
        csv.append(",");
        appendValue(csv, doc.fileName);
        csv.append("\n");
      }
    }
    
    return csv;
  }
  
  private byte[] getCSVExport_detail(ExportContent exportContent)
  {
    // Only the first folio is exported as the main block; its child, related and parent folios
    // come from getters on that folio, not from the folios array. An empty folios array throws
    // here.
    Folio folio = exportContent.folios[0];
    Label[] labels = exportContent.getLabels();
    
    StringBuffer csv = new StringBuffer();
    
    //Add the main folio to csv
    csv.append(getFolio_detail(folio,labels));
    
    // A blank line follows each folio's block. The order is main, then children, related and
    // parents, and each getter's array must be non-null.
    csv.append("\n");
    
    //Add Child Folios
    Folio[] childFolios = folio.getChildFolioObjs();
    for(Folio childFolio : childFolios)
    {
      csv.append(getFolio_detail(childFolio,labels));
      csv.append("\n");
    }
    
    //Add Related Folios
    Folio[] relatedFolios = folio.getRelatedFolioObjs();
    for(Folio relatedFolio : relatedFolios)
    {
      csv.append(getFolio_detail(relatedFolio,labels));
      csv.append("\n");
    }
    
    //Add Parent Folios
    Folio[] parentFolios = folio.getParentFolioObjs();
    for(Folio parentFolio : parentFolios)
    {
      csv.append(getFolio_detail(parentFolio,labels));
      csv.append("\n");
    }
    
    return csv.toString().getBytes();
  }
  
  /**
   * Merges each property that equals an earlier one (by PropertyValue.equals) into that earlier
   * entry, joining values with a semicolon: three Email entries with values a, b and c yield one
   * entry with a;b;c. The first occurrence keeps its position, and its value field is changed in
   * place, so the passed object itself carries the joined value afterwards.
   */
  private List<PropertyValue> organizeProperties(PropertyValue[] properties){
    List<PropertyValue> retVal = new ArrayList<PropertyValue>();
    
    for (PropertyValue p : properties)
    {
      if(retVal.contains(p)) //if match
      {
        // indexOf finds the first equal entry, the same one that contains matched.
        PropertyValue iProperty = retVal.get(retVal.indexOf(p));
        iProperty.value = iProperty.value + ";" + p.value; // append the new value so when it is displayed the user knows the property has multiple values
      }
      else
      {
        retVal.add(p);
      }
    }
    
    return retVal;
  }
}
