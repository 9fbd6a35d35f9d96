/*
 * Builds a PDF report from an ExportContent by generating XSL-FO markup as strings and rendering
 * it with Apache FOP. getPdfFile picks one of two layouts. The inbox layout is a summary table per
 * folio; the detail layout is one folio's summary followed by its logic objects, notes and
 * documents. While building, it collects table-of-contents entries in a shared StringBuilder.
 * createExportPDF then fills the placeholder lines of a skeleton file, writes the result to a
 * temporary XML file, points an XSLT template at that file and pipes the transform's SAX output
 * into FOP, which writes the PDF whose bytes are returned. The id counter, label cache and date
 * formats live on the instance and carry over between calls on it.
 */
package com.ibm.cfm.export.pdf;

import com.ibm.cf.export.ArrayValue;
import com.ibm.cf.export.Document;
import com.ibm.cf.export.ExportContent;
import com.ibm.cf.export.Folio;
import com.ibm.cf.export.GroupValue;
import com.ibm.cf.export.IFolioExportService;
import com.ibm.cf.export.Label;
import com.ibm.cf.export.LogicObj;
import com.ibm.cf.export.LogicObjInstance;
import com.ibm.cf.export.Note;
import com.ibm.cf.export.Property;
import com.ibm.cf.export.PropertyValue;
import com.ibm.cfm.logger.ExportLogger;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.rest.InternalServerErrorException;

import java.awt.ComponentOrientation;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;

public class ExportPDFService implements IFolioExportService {

    private final static ISSLogger logger = ExportLogger.singleton();
    
	/**
	 * One FOP factory is shared by every instance; createExportPDF reloads its user config and
	 * clears its image cache on each run.
	 */
	private static FopFactory fopFactory = FopFactory.newInstance();	
	/**
	 * Created lazily by getTransformerFactory and then reused by all instances.
	 */
	private static TransformerFactory factory;
	
	/**
	 * Each placeholder is matched with String.contains against a whole line of the skeleton or
	 * template file, and the matching line is replaced as a whole, so any other text on that line
	 * is dropped.
	 */
	public static String REPORT_CONTENT_PLACEHOLDER_STRING = "REPORT_CONTENT_PLACEHOLDER_STRING";
	public static String REPORT_LEGEND_PLACEHOLDER_STRING = "REPORT_LEGEND_PLACEHOLDER_STRING";
	public static String REPORT_VARIABLES_PLACEHOLDER_STRING = "REPORT_VARIABLES_PLACEHOLDER_STRING";
	public static String REPORT_TITLE_PLACEHOLDER_STRING = "REPORT_TITLE_PLACEHOLDER_STRING";
	public static String TABLE_OF_CONTENTS_PLACEHOLDER_STRING = "TABLE_OF_CONTENTS_PLACEHOLDER_STRING";
	public static String REPORT_TIMESTAMP_STRING = "REPORT_TIMESTAMP_STRING";
	public static String REPORT_USER_STRING = "REPORT_USER_STRING";
	public static String REPORT_PAGE_NUMBER_STRING = "REPORT_PAGE_NUMBER_STRING";
	
	public static String NOTE_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSz";
	public static String DEFAULT_FONT_FAMILY = "Helvetica";
	
	public static String PROPERTY_TYPE = "type";
	public static String PROPERTY_NAME = "name";
	public static String PROPERTY_VALUE = "value";

	/**
	 * Summary tables lay normal properties out 4 per row in 120px columns and expandable ones 2
	 * per row in 240px columns; detail groups and arrays use 3 per row in 160px columns.
	 */
	public static int PROPERTY_PER_ROW = 4;
	public static int SCORE_COLUMN_SIZE = 50;
	public static int NORMAL_ROW_COLUMN_SIZE = 120;
	public static int DETAIL_PROPERTY_PER_ROW = 3;
	public static int DETAIL_ROW_COLUMN_SIZE = 160;
	public static int PROPERTY_PER_EXPENDABLE_ROW = 2;
	/**
	 * Derived as 120 * 2 = 240, so an expandable row spans the same 480px as a full row of four
	 * normal properties.
	 */
	public static int EXPEND_ROW_COLUMN_SIZE = NORMAL_ROW_COLUMN_SIZE * PROPERTY_PER_EXPENDABLE_ROW;
	
	public static int SUMMARY_MARGIN_LEFT = 10;
	public static int SUMMARY_HEADER_FONT_SIZE = 14;
	public static int SCORE_FONT_SIZE = 12;
	public static int SEVERITY_FONT_SIZE = 6;
	public static int PROPERTY_LABEL_FONT_SIZE = 7;
	public static int PROPERTY_VALUE_FONT_SIZE = 9;
	
	
	public static int DETAIL_LOTYPE_FONT_SIZE = 14;
	public static int DETAIL_LOHEADER_FONT_SIZE = 8;
	/**
	 * Detail margins are offsets from the summary margin: 10px for a logic object type heading,
	 * 15px for an instance header and 18px for its properties.
	 */
	public static int DETAIL_LOTYPE_MARGIN_LEFT = SUMMARY_MARGIN_LEFT;
	public static int DETAIL_LOHEADER_MARGIN_LEFT = SUMMARY_MARGIN_LEFT + 5;
	public static int DEATIL_PROPERTY_MARGIN_LEFT = DETAIL_LOHEADER_MARGIN_LEFT + 3;
	
	/**
	 * Raw attribute text that is spliced straight into fo:block start tags, so it must stay a
	 * valid attribute list.
	 */
	public static String DEFAULLT_BORDER_STYLE = "border-width=\"1px\"  padding=\"5px\" border-style=\"solid\"";
	/**
	 * Label attributes are bold italic 7pt Helvetica, aligned to the start of the writing
	 * direction. The string goes inside a start tag, so callers add further attributes after a
	 * space.
	 */
	final String defaultLabelStyle = new StringBuilder("font-weight=\"bold\" font-style=\"italic\" font-size=\"").append(PROPERTY_LABEL_FONT_SIZE)
											.append("pt\" font-family=\"").append(DEFAULT_FONT_FAMILY)
										    .append("\" text-align=\"start\"").toString();
	
	/**
	 * Value attributes are 9pt Helvetica, start-aligned, built once per instance from the size and
	 * family constants.
	 */
	final String defaultValueStyle = new StringBuilder("font-size=\"").append(PROPERTY_VALUE_FONT_SIZE)
											.append("pt\" font-family=\"").append(DEFAULT_FONT_FAMILY)
										    .append("\" text-align=\"start\"").toString();
	
	/**
	 * Short date and time in the JVM default locale. The date string is also the grouping key for
	 * note and document headings. DateFormat instances are not synchronized, and these two are
	 * shared by every call on this instance.
	 */
	private DateFormat noteDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	private DateFormat noteTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		
	
	/**
	 * Counter for fo:block ids that TOC links target. createTOCEntry reads the current value, and
	 * the block emitted right after it consumes that value with nextId++, so the two calls must
	 * stay paired in that order. It is never reset, so ids keep rising across exports on the same
	 * instance.
	 */
	private int nextId = 1;
	
    /**
     * Entry point for the export interface. Wraps the servlet context in a file manager that
     * supplies the skeleton, template and FOP config files, then delegates to getPdfFile.
     */
    public byte[] getExportFile(ServletContext  servletContext, ExportContent exportContent) throws InternalServerErrorException, IOException {

        return getPdfFile(new ExportPDFFileManager(servletContext), exportContent);
    }
    
    /**
     * Holds label values by name from the lookup that first found them. The cache lives as long as
     * the instance, so a name found once keeps that value even if a later call passes a different
     * labels array.
     */
    private Map<String,String> cachedLabels = new HashMap<String,String>();
    /**
     * Returns the value of the first label whose name matches, or null when none does. Misses are
     * not cached, so a missing name rescans the array on every call.
     */
    private String getLabel(Label [] labels,String name) 
    {
    	String value = cachedLabels.get(name);
    	 
    	if (value == null) {
    		for (Label label : labels)  {
    			if (label.name.equals(name)) {
    				value = label.value;
    				cachedLabels.put(name, value);
    				break;
    			}
    		}
    	}
    	return value;
    }
    
    
    /**
     * Cached orientation for the JVM's user.language; null means it has not been computed yet.
     */
    private Boolean _isLeftToRight = null;
    /**
     * Reads the user.language system property once and asks AWT's ComponentOrientation whether
     * that locale runs left to right; the answer decides the order of the parts in a TOC entry.
     */
    private boolean isLeftToRight() {
    	if ( _isLeftToRight == null) {
    		_isLeftToRight = ComponentOrientation.getOrientation(
                    new Locale(System.getProperty("user.language"))).isLeftToRight();
    		if (_isLeftToRight == null) {
    			_isLeftToRight = true;
    		}
    	}
    	return _isLeftToRight;
    }
    
    
    
    /**
     * Builds one TOC line: the label and its page number, both links to the block whose id is the
     * current nextId, separated by a dotted leader. The indent is (level - 1) * 15px, so level 1
     * (a folio) gets 0px and level 2 (a section) gets 15px. The label is inserted as markup
     * exactly as given.
     */
    private String createTOCEntry(int level,String label)
    {
    	String labelDotsPage = null;
    	
    	String linklabel = new StringBuilder("<fo:basic-link color=\"#5596e6\" internal-destination=\"").append(nextId).append("\">").append(label).append("</fo:basic-link>").toString(); 
    	String dots = "<fo:leader leader-pattern=\"dots\" leader-pattern-width=\"8pt\"/>";
    	// FOP resolves fo:page-number-citation to the page on which the element with that id is
    	// placed.
    	String linkPage = new StringBuilder("<fo:basic-link color=\"#5596e6\" internal-destination=\"").append(nextId).append("\">").append("<fo:page-number-citation ref-id=\"").append(nextId).append("\"/>").append("</fo:basic-link>").toString(); 
    	
    	// Right-to-left locales put the page number first and the label last.
    	if (isLeftToRight()) {
    		labelDotsPage = new StringBuilder(linklabel).append(dots).append(linkPage).toString();
    	}
    	else {
    		labelDotsPage = new StringBuilder(linkPage).append(dots).append(linklabel).toString();
    	}
    	
    	// text-align-last="justify" stretches the dotted leader so the page number sits at the far
    	// edge of the line.
    	return new StringBuilder("<fo:block text-align-last=\"justify\" text-indent=\"")
    							.append((level - 1) * 15).append("px\">").append(labelDotsPage).append("</fo:block>\n").toString();
    }

    
    /**
     * Runs the whole export: resolves labels, builds the FO body and TOC, fills in header and
     * footer values, renders to a temp file and returns its bytes. Returns null when
     * createExportPDF reports false.
     */
    private byte[] getPdfFile(ExportPDFFileManager efm, ExportContent ec) throws InternalServerErrorException, IOException {

    	String methodName = "getPdfFile";
        if (logger.isTraceEnabled()) { logger.traceEntry(this, methodName); }
        
        // The TOC label also switches the TOC on. If it is missing or empty, tableOfContents
        // becomes null and every builder skips its TOC entries.
        String tableOfContentsLabel = getLabel(ec.getLabels(),"toc_label");
        
        // Rendering target. It is deleted in the finally block if rendering fails, or after its
        // bytes are read if rendering succeeds.
        File pdfFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), "pdf");
        
        // The TOC heading followed by an open, indented block. The builders append entries to it,
        // and the block is closed once they are done.
        String tocStart = new StringBuilder("\n<fo:block space-after=\"5pt\" font-size=\"16pt\" font-weight=\"bold\">")
                                   .append(tableOfContentsLabel).append("</fo:block>\n")
        						   .append("<fo:block font-size=\"12pt\" margin-left=\"15px\" margin-right=\"30px\">\n")
        						   .toString();
        
        String tocEnd = "</fo:block>\n";
        StringBuilder tableOfContents = new StringBuilder(tocStart);
        
        if (tableOfContentsLabel == null || tableOfContentsLabel.length() == 0) {
        	tableOfContents = null;
        }
        
        // An inbox export renders every folio as a summary table. Any other source renders only
        // the first folio, in detail. Both builders append TOC entries as they run, so the TOC is
        // complete only after this call.
        ArrayList<String> reportFOElements = ec.source.equals("inbox") ? getReportFOElementsInbox(ec.folios,tableOfContents) : getReportFOElementsDetail(ec.folios[0],tableOfContents,ec.getLabels());
        
        // Closes the entry block opened in tocStart.
        if (tableOfContents != null) {
        	tableOfContents.append("</fo:block>\n");
        }

        // A null title becomes an empty string, so the skeleton and the FOP user agent always
        // receive text.
        String reportTitle = "";
        if (ec.title != null){
            reportTitle = ec.title;
        }    
       
        // These labels feed the skeleton's header and footer placeholders. When timestamp is null,
        // the user and page number lines are left out as well.
        String timestamp = getLabel(ec.getLabels(), "timestamp");
        String user = getLabel(ec.getLabels(), "user_commonName");
        String pageNumberLabel = getLabel(ec.getLabels(), "page_number_label");
        
        //special handling for <fo:page-number> elements...
        if (pageNumberLabel==null) {
        	// Default footer such as "- 3 / 12 -": the current page and the page of the element
        	// with id last_page.
        	pageNumberLabel = "- <fo:page-number/> / <fo:page-number-citation ref-id=\"last_page\"/> -";
        }
        else {
        	//turn the escaped markup of the label back into FO elements
        	pageNumberLabel = pageNumberLabel.replaceAll("&lt;", "<");
        	// Only &lt; and &gt; are converted; other entities such as &amp; stay as they are and
        	// reach the FO document escaped.
        	pageNumberLabel = pageNumberLabel.replaceAll("&gt;", ">");
        }
        
       
        // success stays false if createExportPDF throws, so the finally block removes the partial
        // PDF before the exception propagates.
        boolean success = false;
        try {
        	success = createExportPDF(efm,pdfFile,reportTitle,reportFOElements,tableOfContents,timestamp,user,pageNumberLabel);
        } finally {
        	if (!success) {
        		pdfFile.delete();
        	}
        }
        byte[] fileBytes = null;
        if (success)  {

        	if (logger.isTraceEnabled()) { logger.trace(this, methodName, "PDF file creation successful."); }

        	// The whole PDF is read into memory before the temp file is deleted.
        	fileBytes = FileUtils.readFileToByteArray(pdfFile); 
        	pdfFile.delete();
        }

        else  {
        	if (logger.isTraceEnabled()) { logger.trace(this, methodName, "PDF file creation unsuccessful."); }
        }
        
        if (logger.isTraceEnabled()) { logger.traceExit(this, methodName);  }

        return fileBytes;    	
    }
    
    
    	
	/**
	 * Renders the PDF in two passes. First, every skeleton line is copied, except placeholder
	 * lines, which are replaced by the FO body, escaped title, TOC, timestamp, user or page number
	 * label; the result is written to a temporary foContent XML file. Then the template is read
	 * with its content placeholder line replaced by an xsl:copy-of of that file. This stylesheet
	 * transforms a dummy <root/> input, and its SAX events go into FOP, which writes pdfFile. Any
	 * exception is logged and rethrown as InternalServerErrorException.
	 */
	@SuppressWarnings("deprecation")
	public boolean createExportPDF(ExportPDFFileManager efm, File pdfFile, String reportTitle,ArrayList<String> reportFOElements, StringBuilder tableOfContents, String timestamp, String user, String pageNumberLabel) throws InternalServerErrorException, IOException {

		
    	String methodName = "createFlexReportPDF"; 
        if (logger.isTraceEnabled()) { logger.traceEntry(this, "createFlexReportPDF"); }
              
        
        FileOutputStream output = null;
    	StringReader contentStringReader = null;  
    	//this is intended to be set to true if this method completes normally.
    	boolean success = false;
    	InputStream in = null;
        BufferedReader br = null;
        File foContent = null;
    	
    	try { 
    	
    		// need to create the foContent XML file for use in the xsl transform
	    	FileInputStream skeleton = new FileInputStream(efm.getCaseExportSkeletonFile());
	        
	    	StringBuilder skeletonSb = new StringBuilder();
	        
	        // The skeleton is read as UTF-8, line by line, and lines are appended without their
	        // line breaks, so the FO file has no newlines between skeleton lines.
	        br = new BufferedReader(new InputStreamReader(skeleton, StandardCharsets.UTF_8));
	        
	        String line = br.readLine();
	        
	        while (line != null)  { 
	        	
	        	// Placeholders are tested in this order and only the first match on a line
	        	// applies, so a line holding two placeholders gets just one of them.
	        	if (line.contains(REPORT_CONTENT_PLACEHOLDER_STRING)) {
	        		for (String reportFOElement : reportFOElements) {
	        			skeletonSb.append(reportFOElement);
	        		}
	        	} else if (line.contains(REPORT_TITLE_PLACEHOLDER_STRING)) {
	        		// The title is escaped here, while the FO body, the TOC and the labels go in
	        		// as markup. A page break follows the title so the content starts on a new
	        		// page.
	        		skeletonSb.append(escapeXml(reportTitle));
	        		skeletonSb.append("\n<fo:block page-break-after=\"always\"/>");
	        	} else if (line.contains(TABLE_OF_CONTENTS_PLACEHOLDER_STRING)) {
	        		// With no TOC, the placeholder line simply disappears, together with its page
	        		// break.
	        		if (tableOfContents != null) {
	        			skeletonSb.append(tableOfContents);
	        			skeletonSb.append("\n<fo:block page-break-after=\"always\"/>");
	        		}
	        	} else if (line.contains(REPORT_TIMESTAMP_STRING)) {
	        		if (timestamp != null) {
	        			skeletonSb.append(timestamp);
	        		}
	        	} else if (line.contains(REPORT_USER_STRING)) {
	        		// User and page number are shown only when a timestamp label exists too.
	        		if (user != null && timestamp != null){
	        			skeletonSb.append(user);
	        		}
	        	} else if (line.contains(REPORT_PAGE_NUMBER_STRING)) {
	        		if (pageNumberLabel != null && timestamp != null){
	        			skeletonSb.append(pageNumberLabel);
	        		}
	        	} else { 
	        		skeletonSb.append(line);            		
	        	} 
	        	line = br.readLine();        	
	        }
	        
	        // The FO body is written to a temp file because the template pulls it in through XSLT
	        // document(), which loads by path.
	        foContent = File.createTempFile("foContent", ".xml");
	        
	        FileOutputStream fos = new FileOutputStream(foContent);
	        // Written explicitly as UTF-8 to match how the skeleton was read.
	        fos.write(skeletonSb.toString().getBytes(StandardCharsets.UTF_8));
	        fos.flush();
	        fos.close();
	        
	        // Closing br also closes the skeleton stream underneath it before br is reused for the
	        // template.
	        br.close();
	        in = new FileInputStream(efm.getCaseExportTemplateFile());
	        
	        StringBuilder templateSb = new StringBuilder();
	        
	        br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
	        
	        line = br.readLine();
	        
	        // need to replace the placeholder string with an xsl copy of the fo content, by getting the location
	        // of the temp file    
	        
	        while (line != null) {
	        	if (line.contains(REPORT_CONTENT_PLACEHOLDER_STRING)) {
                	 // The whole placeholder line becomes an xsl:copy-of of the temp file's
                	 // canonical path, so the stylesheet copies the generated FO tree into its
                	 // output.
                	 templateSb.append(new StringBuilder("<xsl:copy-of select=\"document('").append(foContent.getCanonicalPath()).append("')\"/>").toString());	        		
	        	} else {
	        		templateSb.append(line);
	        	}
	        	
	        	line = br.readLine();
	        }
	        
	        // The edited template is kept in memory and handed to the transformer as the
	        // stylesheet source.
	        ByteArrayInputStream xsl = new ByteArrayInputStream(templateSb.toString().getBytes(StandardCharsets.UTF_8));
	                
	        // Set up output stream. 
	        output = new FileOutputStream(pdfFile); 
	        
            // The factory is static and shared, so its image cache is cleared and its user config
            // reloaded from the file manager before each render.
            fopFactory.getImageManager().getCache().clearCache();
            fopFactory.setUserConfig(efm.getFopConfigFile());
            FOUserAgent userAgent = fopFactory.newFOUserAgent();
            
            // FOP receives the raw, unescaped title as document metadata.
            userAgent.setTitle(reportTitle);        
	
	    	// Create driver and setup input and output. 
	    	Fop fop = fopFactory.newFop("application/pdf", userAgent, output);
	        
	        // Setup XSLT
	        TransformerFactory factory = getTransformerFactory();
			
			Source xsltfile = new StreamSource(xsl);

			// All content comes from the stylesheet, so the transform input is just an empty root
			// element.
			String contentStr = "<root/>";
	
	        // Setup XSLT 
	        Transformer transformer = factory.newTransformer(xsltfile); 

	
	        // Parameters made available to the template; whether they are used depends on the
	        // template file.
	        transformer.setParameter("report_title", reportTitle);
	        transformer.setParameter("font_family","Times");
	        transformer.setOutputProperty("encoding", "UTF-8");
	        transformer.setOutputProperty("indent", "no");
	        transformer.setOutputProperty("method", "xml");
	        
	
	    	// Resulting SAX events (the generated FO) must be piped through to FOP 
	        Result res = new SAXResult(fop.getDefaultHandler());
		     	
		    contentStringReader = new StringReader(contentStr);
		    
		    // Setup input and output for XSLT transformation 
		    transformer.transform(new StreamSource(contentStringReader), res); 
	        
	        // Reached only when the transform, and with it FOP's rendering into output, finished
	        // without an exception.
	        success = true;
    	}
    	catch(Exception e){
    		logger.exception(this, "createFlexReportPDF", e);
    		success = false;
    		// The exception is rethrown wrapped, so on failure the caller gets an exception rather
    		// than a return value.
    		throw new InternalServerErrorException(e);
    	}
	    finally { 

	    	// Each resource is closed in its own guard, so one failing close does not stop the
	    	// others; failures are only logged.
	    	if (in != null) {
	    		try { in.close(); } catch (IOException e) { logger.exception(this, "createFlexReportPDF", e);  }
	    	}
	    	
	    	if (br != null) {
	    		try { br.close(); } catch (IOException e) { logger.exception(this, "createFlexReportPDF", e);  }
	    	}
	    	    	
	    	try { 
	    		// Flushing and closing the output finishes the PDF file before getPdfFile reads
	    		// it.
	    		if (output != null) { 
	    			output.flush(); 
	    			output.close();
	    		}
	    	 } catch (IOException e) { logger.exception(this, "createFlexReportPDF", e);  }
	    	 
	    	 if (contentStringReader != null) {
	    		 contentStringReader.close();
	    	 }
	    	 
	    	// The temp FO file is deleted, and the file manager told to release its resources,
	    	// only when the FO file was created; errors here are ignored.
	    	try {
	    		if (foContent != null) {
	    			foContent.delete();
	    			efm.cleanUpResources();
	    		}
	    	}
	    	catch (Exception e) {
	    		
	    	}
	    } 
        if (logger.isTraceEnabled()) { logger.traceExit(this, "createFlexReportPDF");  }
	    
	    return success; 
    } 		

    
    
    /**
     * Concatenates one summary table per folio, in array order, into a single FO string, so the
     * list always holds one element (an empty string when there are no folios). Each folio also
     * adds a level 1 TOC entry.
     */
    private ArrayList<String> getReportFOElementsInbox(Folio [] folios,StringBuilder tableOfContents)
    {
    	String methodName = "getReportFOElementsInbox";
        if (logger.isTraceEnabled()) { logger.traceEntry(this, methodName); }
    	
        ArrayList<String> reportFOElements = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        
        for (Folio folio : folios ) {
        	sb.append(buildFolioSummaryTable(folio,tableOfContents));
        }
        
        reportFOElements.add(sb.toString());
        
        if (logger.isTraceEnabled()) { logger.traceExit(this, methodName);  }
        
        return reportFOElements;
    }
    

    /**
     * Builds the detail body for one folio: its summary table, then a section per logic object
     * type with each of its instances, then notes and documents sections when present. Each
     * section adds a level 2 TOC entry and an id block for that entry to link to. Returns a
     * one-element list.
     */
    private ArrayList<String> getReportFOElementsDetail(Folio folio, StringBuilder tableOfContents,Label [] labels)
    {
    	String methodName = "getReportFOElementsDetail";
        if (logger.isTraceEnabled()) { logger.traceEntry(this, methodName); }
        
        ArrayList<String> reportFOElements = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();

        sb.append(buildFolioSummaryTable(folio,tableOfContents));
        
        for (LogicObj logicObj : folio.getLogicObjs()) {
        	StringBuilder tocEntry = null;
        	if (tableOfContents != null) {
        		// The entry is created first and the id block second, so the entry links to this
        		// type heading.
        		tocEntry = new StringBuilder(createTOCEntry(2,escapeXml(logicObj.type))).append("\n");
        		tableOfContents.append(tocEntry.toString());
        	}
        	
        	boolean firstLO = true;
            // Each type opens a block that forces a page break after it. Every instance inside is
            // wrapped the same way, so each instance ends its own page.
            sb.append("<fo:block page-break-after=\"always\">"); //PAGE START

        	sb.append(new StringBuilder("<fo:block id=\"").append(nextId++).append("\" margin-left=\"").append(DETAIL_LOTYPE_MARGIN_LEFT)
                      .append("px\" space-before=\"15pt\" space-after=\"5pt\" font-size=\"").append(DETAIL_LOTYPE_FONT_SIZE)
		              .append("pt\" font-family=\"").append(DEFAULT_FONT_FAMILY)
		              .append("\">").append(escapeXml(logicObj.type)).append("</fo:block>").toString());
        	
        	for (LogicObjInstance instance : logicObj.getinstances()) {
                    sb.append("<fo:block page-break-after=\"always\">"); //PAGE START
        		// The instance heading appears only when both key name and key value are set.
        		if (instance.keyName != null && instance.keyValue != null) {
        			sb.append(new StringBuilder("<fo:block margin-left=\"").append(DETAIL_LOHEADER_MARGIN_LEFT)
        				      .append("px\" space-before=\"10pt\" space-after=\"5pt\" font-weight=\"bold\" font-size=\"").append(DETAIL_LOHEADER_FONT_SIZE)
        				      .append("pt\" font-family=\"").append(DEFAULT_FONT_FAMILY)
        				      .append("\">").append(escapeXml(String.valueOf(instance.keyName))).append(" ").append(escapeXml(String.valueOf(instance.keyValue))).append("</fo:block>").toString());
        		}
        		
        		// Instance properties use the detail margin and the Property[] overload, which
        		// renders groups, arrays and plain values.
        		sb.append(buildPropertiesList(instance.getProperties(), DEATIL_PROPERTY_MARGIN_LEFT,true));    
        		sb.append("</fo:block>"); //PAGE END
        		
        		if (firstLO) {
        			firstLO = false;
        		}
        		
        	}
        	sb.append("</fo:block>"); //PAGE END
    	}
        
        ///notes
        if (folio.notes.length > 0) {
        	
        	// Notes section, built only when the folio has notes. Its label falls back to Notes
        	// when the labels lack notes_label.
        	StringBuilder tocEntry = null;
        	
        	String notesLabel = getLabel(labels,"notes_label");
        	
        	if ( notesLabel == null) {
        		notesLabel ="Notes";
        	}
        	
        	if (tableOfContents != null) {
        		tocEntry = new StringBuilder(createTOCEntry(2,notesLabel)).append("\n");
        		tableOfContents.append(tocEntry.toString());
        	}
        	
        	// The section block opened next holds the heading and the first note, and is closed
        	// right after that note, so page breaking keeps the heading together with at least one
        	// note.
        	boolean firstElement = true;
        	sb.append("<fo:block page-break-inside=\"avoid\">");
        	sb.append(new StringBuilder("<fo:block id=\"").append(nextId++).append("\" margin-left=\"").append(DETAIL_LOTYPE_MARGIN_LEFT)
                    .append("px\" space-before=\"15pt\" space-after=\"5pt\" font-size=\"").append(DETAIL_LOTYPE_FONT_SIZE)
		            .append("pt\" font-family=\"").append(DEFAULT_FONT_FAMILY)
		            .append("\">").append(notesLabel).append("</fo:block>").toString());
        	
        	String currentDateTitle = "";
        	
        	// Notes are rendered in array order, and a date heading is written whenever a note's
        	// short date differs from the previous one. For dates D1, D1, D2, D1 this gives the
        	// headings D1, D2, D1, so the order depends on how the notes array is sorted.
        	for (Note note : folio.notes) {
        		sb.append("<fo:block page-break-inside=\"avoid\">");
        		
        		// new Date(long) treats note.timestamp as milliseconds since the epoch.
        		Date noteDate = new Date(note.timestamp);	
        		String entryDate = noteDateFormat.format(noteDate);
        		
        		if (!currentDateTitle.equals(entryDate)) {
        			
            			sb.append(new StringBuilder("<fo:block margin-left=\"").append(DETAIL_LOHEADER_MARGIN_LEFT)
                        .append("px\" space-before=\"10pt\" space-after=\"5pt\" font-weight=\"bold\" font-size=\"").append(DETAIL_LOHEADER_FONT_SIZE)
        				.append("pt\" font-family=\"").append(DEFAULT_FONT_FAMILY)
        				.append("\">").append(entryDate).append("</fo:block>").toString());
            			
                    	currentDateTitle = entryDate;
        		}
        		                   	
            	String entryTime = noteTimeFormat.format(noteDate);
        		
        		// A null type leaves the line as "user: time" with a trailing space.
        		String noteType = "";
        		if (note.type != null) {
        			noteType = escapeXml(note.type);
        		}
        		
        		// A bold line with user id, time and type, then the note text below it.
        		// String.valueOf turns a null user id or null text into the word null before
        		// escaping.
        		sb.append(new StringBuilder("<fo:block margin-left=\"").append(DEATIL_PROPERTY_MARGIN_LEFT)
        				.append("px\" space-before=\"5pt\" space-after=\"5pt\" font-weight=\"bold\" font-size=\"").append(PROPERTY_LABEL_FONT_SIZE)
        				.append("pt\" font-family=\"").append(DEFAULT_FONT_FAMILY)
        				.append("\">").append(escapeXml(String.valueOf(note.userId))).append(": ").append(entryTime).append(" ").append(noteType).append("</fo:block>").toString());
        		
        		sb.append(new StringBuilder("<fo:block margin-left=\"").append(DEATIL_PROPERTY_MARGIN_LEFT)
        				.append("px\" space-before=\"5pt\" space-after=\"5pt\" font-size=\"").append(PROPERTY_LABEL_FONT_SIZE)
        				.append("pt\" font-family=\"").append(DEFAULT_FONT_FAMILY)
        				.append("\">").append(escapeXml(String.valueOf(note.text))).append("</fo:block>").toString());
        		
        		
        		//end of note block
        		sb.append("</fo:block>");
        		
        		if (firstElement) {
        			sb.append("</fo:block>"); //section block opened above
        			firstElement = false;
        		}
        	}
        	
        	/// horizontal line
        	sb.append("<fo:block space-before=\"5pt\" border-after-style=\"solid\" border-after-width=\"thin\"/>");
        }
        
        
        ///documents
        
        
        if (folio.documents.length > 0) {

        	// Documents mirror the notes section: a fallback label of Documents, a level 2 TOC
        	// entry, date headings whenever the date changes, and the section block closed after
        	// the first document. Each entry shows the user id with the time, then the file name.
        	StringBuilder tocEntry = null;
        	
        	String documentsLabel = getLabel(labels,"documents_label");
        	
        	if ( documentsLabel == null) {
        		documentsLabel ="Documents";
        	}
        	
        	if (tableOfContents != null) {
        		tocEntry = new StringBuilder(createTOCEntry(2,documentsLabel)).append("\n");
        		tableOfContents.append(tocEntry.toString());
        	}
        	
        	boolean firstElement = true;
        	sb.append("<fo:block page-break-inside=\"avoid\">");
        	sb.append(new StringBuilder("<fo:block id=\"").append(nextId++).append("\" margin-left=\"").append(DETAIL_LOTYPE_MARGIN_LEFT)
                    .append("px\" space-before=\"15pt\" space-after=\"5pt\" font-size=\"").append(DETAIL_LOTYPE_FONT_SIZE)
		            .append("pt\" font-family=\"").append(DEFAULT_FONT_FAMILY)
		            .append("\">").append(documentsLabel).append("</fo:block>").toString());
        	
        	String currentDateTitle = "";
        	
        	
        	for (Document document : folio.documents) {
        		sb.append("<fo:block page-break-inside=\"avoid\">");
        		
        		Date docDate = new Date(document.timestamp);	
        		String entryDate = noteDateFormat.format(docDate);
        		
        		if (!currentDateTitle.equals(entryDate)) {
        			
            		sb.append(new StringBuilder("<fo:block margin-left=\"").append(DETAIL_LOHEADER_MARGIN_LEFT)
                            .append("px\" space-before=\"10pt\" space-after=\"5pt\" font-weight=\"bold\" font-size=\"").append(DETAIL_LOHEADER_FONT_SIZE)
            				.append("pt\" font-family=\"").append(DEFAULT_FONT_FAMILY)
            				.append("\">").append(entryDate).append("</fo:block>").toString());
            		
            		currentDateTitle = entryDate;
        		}
        		
        		String entryTime = noteTimeFormat.format(docDate);
        		
        		sb.append(new StringBuilder("<fo:block margin-left=\"").append(DEATIL_PROPERTY_MARGIN_LEFT)
        				.append("px\" space-before=\"5pt\" space-after=\"5pt\" font-weight=\"bold\" font-size=\"").append(PROPERTY_LABEL_FONT_SIZE)
        				.append("pt\" font-family=\"").append(DEFAULT_FONT_FAMILY)
        				.append("\">").append(escapeXml(String.valueOf(document.userId))).append(": ").append(entryTime).append("</fo:block>").toString());
        		
        		sb.append(new StringBuilder("<fo:block margin-left=\"").append(DEATIL_PROPERTY_MARGIN_LEFT)
        				.append("px\" space-before=\"5pt\" space-after=\"5pt\" font-size=\"").append(PROPERTY_LABEL_FONT_SIZE)
        				.append("pt\" font-family=\"").append(DEFAULT_FONT_FAMILY)
        				.append("\">").append(escapeXml(String.valueOf(document.fileName))).append("</fo:block>").toString());
        		
        		//end of document block
        		sb.append("</fo:block>");
        		
        		if (firstElement) {
        			sb.append("</fo:block>");
        			firstElement = false;
        		}
        	}
        	
        }
        // Everything was appended to one builder, so the list again holds one element.
        reportFOElements.add(sb.toString());
        
        if (logger.isTraceEnabled()) { logger.traceExit(this, methodName);  }
        
        return reportFOElements;
    }    

    
	/**
	 * Builds a folio summary. It starts with a heading carrying the id that the level 1 TOC entry
	 * links to. Next comes a two-column table: the first column, 50 units wide, stacks the score
	 * over the severity; the second, 4 * 120 = 480 units wide, holds the folio properties. A rule
	 * line follows, and the whole summary is kept on one page where possible.
	 */
	private String buildFolioSummaryTable(Folio folio,StringBuilder tableOfContents)
    {
    	StringBuilder sb = new StringBuilder();
    	
    	// Fallback heading built from the folio id, used when no folioLabel is set.
    	String defaultFolioLabel = new StringBuilder("Alert/Case #").append(folio.id).toString();
    	
    	String defaultScoreStyle = new StringBuilder("padding-top=\"25px\" font-weight=\"bold\" font-size=\"").append(SCORE_FONT_SIZE)
				.append("pt\" font-family=\"").append(DEFAULT_FONT_FAMILY)
				.append("\"").toString();
		
		String defaultSeverityStyle = new StringBuilder("font-weight=\"bold\"  font-size=\"").append(SEVERITY_FONT_SIZE)
				.append("pt\" font-family=\"").append(DEFAULT_FONT_FAMILY)
				.append("\"").toString();

    	String folioLabel = escapeXml(defaultFolioLabel);
    	if (folio.folioLabel != null) {
    		folioLabel = escapeXml(folio.folioLabel);
    	}
    	
    	// Folio-supplied style text is appended after the defaults as extra attributes, so it must
    	// be a valid attribute list that does not repeat an attribute the default already sets.
    	String scoreStyle = defaultScoreStyle;  
    	if (folio.scoreStyle != null ) { 
    		scoreStyle = scoreStyle + " " + folio.scoreStyle;
    	} 
    	
    	String severityStyle = defaultSeverityStyle;
    	if (folio.severityStyle != null ) { 
    		severityStyle = severityStyle + " " + folio.severityStyle;
    	} 
    	
		StringBuilder tocEntry = null;
    	
		if (tableOfContents != null) {
    		tocEntry = new StringBuilder(createTOCEntry(1,folioLabel)).append("\n");
    		tableOfContents.append(tocEntry.toString());
    	}
		
    	sb.append("<fo:block page-break-inside=\"avoid\">");
    	sb.append(new StringBuilder("<fo:block id=\"").append(nextId++).append("\" padding-top=\"10px\" padding-bottom=\"10px\" margin-left=\"").append(SUMMARY_MARGIN_LEFT)
    			.append("px\" font-weight=\"bold\" font-size=\"").append(SUMMARY_HEADER_FONT_SIZE)
    			.append("pt\" font-family=\"").append(DEFAULT_FONT_FAMILY)
    			.append("\">").append(folioLabel).append("</fo:block>").toString());
    	
		sb.append(new StringBuilder("<fo:table margin-left=\"").append(SUMMARY_MARGIN_LEFT).append("px\">").toString());

    	sb.append(new StringBuilder("<fo:table-column column-width=\"").append(SCORE_COLUMN_SIZE).append("\"/>").toString());
    	sb.append(new StringBuilder("<fo:table-column column-width=\"").append(NORMAL_ROW_COLUMN_SIZE * PROPERTY_PER_ROW).append("\"/>").toString()); //4 columns
    	sb.append("<fo:table-body>"); ////first level table-body start
    	
    	sb.append("<fo:table-row>"); //first row
    	
		///row1col1 for score and severity - Make a table !!!
		
		sb.append("<fo:table-cell>"); //first row cell
		sb.append("<fo:table>"); //nested table
		
		sb.append("<fo:table-body>");
		
		sb.append("<fo:table-row>");
		sb.append("<fo:table-cell>"); //table-cell for score
		
		// String.valueOf makes a null score print as null instead of failing.
		sb.append(new StringBuilder("<fo:block ").append(scoreStyle).append(">").append(escapeXml(String.valueOf(folio.score))).append("</fo:block>").toString());
		sb.append("</fo:table-cell>"); //end cell for score
		sb.append("</fo:table-row>");
		
		sb.append("<fo:table-row>");
		sb.append("<fo:table-cell>"); //table-cell for severity
		sb.append(new StringBuilder("<fo:block ").append(severityStyle).append(">").append(escapeXml(String.valueOf(folio.severity))).append("</fo:block>").toString());	
		sb.append("</fo:table-cell>"); //end cell for severity
		sb.append("</fo:table-row>");
		
		sb.append("</fo:table-body>");		
		sb.append("</fo:table>"); //end nested table 
		
		sb.append("</fo:table-cell>"); //end the table cell for first row
		
		///row1col2 for properties
		sb.append("<fo:table-cell>");
        // Folio properties are laid out horizontally, with no extra margin.
        sb.append(buildPropertiesList(folio.getProperties(), 0,false));
		sb.append("</fo:table-cell>");
		
		sb.append("</fo:table-row>");
		
    	sb.append("</fo:table-body>");	
    	
    	sb.append("</fo:table>");
    	
    	/// horizontal line
    	sb.append("<fo:block space-before=\"5pt\" border-after-style=\"solid\" border-after-width=\"thin\"/>");
    	
    	sb.append("</fo:block>");
    	
    	return sb.toString();
    }
	
	
	/**
	 * Splits flat properties into normal and expandable lists, keeping their order, and renders
	 * each list as its own property table. A non-expandable property labelled exactly Score is
	 * left out; the summary shows folio.score in a cell of its own. The normal table is always
	 * emitted, even when empty; the expandable table only when it has entries.
	 */
	private String buildPropertiesList(PropertyValue[] properties, int marginLeft,boolean vertical)
    {         
        //we'll separate this group into two groups, 
    	//one group is the property to display as row , where the other group will be properties that "expandable".
    	
    	StringBuilder sb = new StringBuilder();
    	
    	List<PropertyValue> normalProperties = new ArrayList<PropertyValue>();
    	List<PropertyValue> expandableProperties = new ArrayList<PropertyValue>();
    	for (PropertyValue property : properties) {
    		if (!property.expandable) {
    			//we will not put score in the list, just skip it
    			if (!property.label.equals("Score")) {
    				normalProperties.add(property);			
    			}    			
    		}
    		else {
    			expandableProperties.add(property);
    		}
    	}
    	
    	//handle normal and ex, each will be a table
    	
    	sb.append(buildPropertyTable(normalProperties, PROPERTY_PER_ROW,NORMAL_ROW_COLUMN_SIZE,marginLeft,vertical));
    	
    	if (expandableProperties.size() > 0) {
    		sb.append(buildPropertyTable(expandableProperties, PROPERTY_PER_EXPENDABLE_ROW,EXPEND_ROW_COLUMN_SIZE,marginLeft,vertical));
    	}
    	
        return sb.toString();  
    }
	
	/**
	 * Renders structured properties one after another by type: logical_group as a bordered group,
	 * logical_array as numbered instances, and anything else as a single label and value.
	 */
	private String buildPropertiesList(Property[] properties, int marginLeft,boolean vertical)
    {         
		StringBuilder sb = new StringBuilder();
		
        for (Property property : properties) {
	        if (property.type.equals("logical_group")) {
	        	sb.append(buildGroupProperty(property.groupObj, marginLeft));
	        }
	    	else if (property.type.equals("logical_array")) {
	    		sb.append(buildArrayProperty(property.arrayObj, marginLeft));
	    	}
	    	else {
	    		sb.append(buildNormalProperty(property.valueObj,marginLeft));
		    }
        }
        
        return sb.toString();  
    }

	/**
	 * Renders a group as its name in label style, then a bordered block indented by marginLeft on
	 * both sides. The block holds the group's values in a table of 3 per row with 160px columns.
	 */
	private String buildGroupProperty(GroupValue groupObj,int marginLeft)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("<fo:block page-break-inside=\"avoid\">");
		sb.append(new StringBuilder("<fo:block ").append(defaultLabelStyle)
				                 .append(" margin-left=\"").append(marginLeft).append("px\" margin-top=\"2px\">").toString());
		sb.append(escapeXml(String.valueOf(groupObj.name)));
		sb.append("</fo:block>"); //group-label
		
		sb.append(new StringBuilder("<fo:block  page-break-inside=\"avoid\" margin-left=\"").append(marginLeft)
                .append("px\" margin-right=\"").append(marginLeft) //group
                .append("px\" margin-bottom=\"2px\" ")
                .append(DEFAULLT_BORDER_STYLE).append(">").toString()); //group-value
		
		sb.append(buildPropertyTable(Arrays.asList(groupObj.values), DETAIL_PROPERTY_PER_ROW,DETAIL_ROW_COLUMN_SIZE,0,false));
		sb.append("</fo:block>"); //group-value
		
		sb.append("</fo:block>");
        return sb.toString();
	}
	
	
	/**
	 * Renders an array as its name, then a bordered block with one smaller bordered table per
	 * instance, each titled with the name and a 1-based index, such as Address 1 and Address 2. An
	 * array with no instances shows No value instead.
	 */
	private String buildArrayProperty(ArrayValue arrayObj,int marginLeft)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("<fo:block page-break-inside=\"avoid\">");
		sb.append(new StringBuilder("<fo:block ").append(defaultLabelStyle)
                .append(" margin-left=\"").append(marginLeft).append("px\" margin-top=\"2px\">").toString());
		sb.append(escapeXml(String.valueOf(arrayObj.name)));
		sb.append("</fo:block>");
		
		sb.append(new StringBuilder("<fo:block  page-break-inside=\"avoid\" margin-left=\"").append(marginLeft)
                .append("px\" margin-right=\"").append(marginLeft) //array
                .append("px\" margin-bottom=\"2px\" ")
                .append(DEFAULLT_BORDER_STYLE).append(">").toString());
		
		if (arrayObj.values.length > 0) {
			int index = 1;
			for (PropertyValue[] arrayInstance : arrayObj.values ) { //each PropertyValue[] is an instance of the array
				sb.append(new StringBuilder("<fo:block ").append(defaultLabelStyle).append(" margin-top=\"2px\">").toString());
				sb.append(new StringBuilder(escapeXml(String.valueOf(arrayObj.name))).append(" ").append(index++).toString());
				sb.append("</fo:block>");
				
				sb.append(new StringBuilder("<fo:block margin-left=\"2px\" margin-right=\"2px\" ")
		                .append(DEFAULLT_BORDER_STYLE).append(">").toString());
				sb.append(buildPropertyTable(Arrays.asList(arrayInstance), DETAIL_PROPERTY_PER_ROW,DETAIL_ROW_COLUMN_SIZE,0,false));
				sb.append("</fo:block>"); 
			}
						
		}
		else {
			sb.append(new StringBuilder("<fo:block ").append(defaultValueStyle).append(">").toString());
			sb.append(makeWrappable("No value"));
			sb.append("</fo:block>");
		} 
		
		sb.append("</fo:block>"); //array
		
		sb.append("</fo:block>"); //block header
		
		return sb.toString();
	}
	
	
	/**
	 * Renders a label above its value, both indented by marginLeft, with per-property style text
	 * appended to the defaults. The value goes through makeWrappable, so a null value prints as
	 * nothing and long words can break.
	 */
	private String buildNormalProperty(PropertyValue property,int marginLeft)
	{
		StringBuilder sb = new StringBuilder();
		
		String labelStyle =  new StringBuilder(defaultLabelStyle).append(" margin-left=\"").append(marginLeft).append("px\" margin-top=\"2px\"").toString();
		if (property.labelStyle != null ) {
			labelStyle +=  " " + property.labelStyle;
		} 
		
		String valueStyle = new StringBuilder(defaultValueStyle).append(" margin-left=\"").append(marginLeft).append("px\"").toString();
		if (property.valueStyle != null ) {
			valueStyle += " " + property.valueStyle;
		}
		
		sb.append("<fo:block page-break-inside=\"avoid\">");
		sb.append(new StringBuilder("<fo:block ").append(labelStyle).append(">").toString());
		sb.append(escapeXml(String.valueOf(property.label)));
		sb.append("</fo:block>");
		
		sb.append(new StringBuilder("<fo:block ").append(valueStyle).append(">").toString());
		sb.append(makeWrappable(property.value));
		sb.append("</fo:block>");
		
		sb.append("</fo:block>");
		
		return sb.toString();
	}
	
	
	
    /**
     * Escapes a value for XML. When the value holds a word of 20 or more characters, it puts a
     * zero-width space after every character of such words except the last, so FOP can break them
     * across lines. Shorter words keep their text. Null yields an empty string.
     */
    private String makeWrappable(String str) {
        final String ZERO_WIDTH_SPACE = "&#8203;";
        final int MIN_LENGTH_TO_CARE_ABOUT = 20;

        if (str == null) {
            return "";
        }

        String result = escapeXml(str);

        // Strings under 20 characters cannot contain a long word, so they skip the scan.
        if (str.length() >= MIN_LENGTH_TO_CARE_ABOUT) {
            // Splitting on single spaces keeps runs of spaces as empty words, which rejoin with
            // the same spacing; in the rebuilt text, trailing spaces are lost because String.split
            // drops trailing empty strings.
            String[] words = str.split(" ");

            boolean containsALongWord = false;
            for (String word : words) {
                if (word.length() >= MIN_LENGTH_TO_CARE_ABOUT) {
                    containsALongWord = true;
                    break;
                }
            }

            if (containsALongWord) {
                // Capacity is sized for the case where every character but the last gets the
                // 7-character &#8203; suffix: a 21-character word gives 20 * 8 + 1 = 161.
                StringBuilder resultBuilder = 
                    new StringBuilder( (str.length() - 1) * (1 + ZERO_WIDTH_SPACE.length()) + 1);  
                
                String wordSeparator = "";
                
                for (String word : words) {
                    if (word.length() >= MIN_LENGTH_TO_CARE_ABOUT) {
                        resultBuilder.append(wordSeparator);
                        
                        // Each character is escaped on its own, so the & in abcdefghij&klmnopqrst
                        // becomes &amp;&#8203; and no break ever falls inside an entity.
                        for (int charIndex = 0; charIndex < word.length() - 1; charIndex++) {
                            resultBuilder.append(escapeXml(String.valueOf(word.charAt(charIndex))) + ZERO_WIDTH_SPACE);
                        }
                        resultBuilder.append(escapeXml(String.valueOf(word.charAt(word.length()-1))));
                    } else {
                        resultBuilder.append(wordSeparator + escapeXml(word));
                    }
                    wordSeparator = " ";
                }

                result = resultBuilder.toString();
            }
        }

        return result;
    }

    /**
     * Escapes the five XML special characters, so the text can sit in element content or in
     * attribute values; null stays null.
     */
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }


	
	/**
	 * Lays properties out in a table of colPerRow equal columns, each columnSize px wide.
	 * Horizontally, property i goes to row i / colPerRow and column i % colPerRow; vertically, the
	 * columns fill top to bottom. colPerRow must be positive; the callers pass 4, 3 or 2. An empty
	 * list gives a table body with no rows.
	 */
	private String buildPropertyTable(List<PropertyValue> properties, int colPerRow, int columnSize, int marginLeft,boolean vertical){
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(new StringBuilder("<fo:table margin-left=\"").append(marginLeft).append("px\">").toString());
		
		for (int i=0;i<colPerRow;i++) {
			sb.append(new StringBuilder("<fo:table-column column-width=\"").append(columnSize).append("px\"/>").toString());	
		}
		
		sb.append("<fo:table-body>");
		
		// Row arithmetic for the vertical layout. With 6 properties and 4 columns, totalFullRow is
		// 1, finalRowColCount 2, totalRow 2, finalRowStartCol 0 and finalRowEndCol 1.
		int totalFullRow = properties.size() / colPerRow;
		int finalRowColCount = properties.size() % colPerRow ; //if count > 0 then we need to add extra row to complete the table
		int totalRow = totalFullRow + (finalRowColCount > 0 ? 1 : 0); 
		// A single leftover property is moved to the second column: with 5 properties and 4
		// columns, the last row is a blank cell followed by property 2.
		int finalRowStartCol = finalRowColCount == 1 ? 1 : 0; //if there is only one left then we need to start from the second col
		int finalRowEndCol = finalRowStartCol + finalRowColCount - 1; 
		
		// index counts cell positions in reading order; in vertical mode, propertyIndex maps each
		// position to the property that fills the columns top to bottom.
		for (int index=0;index<properties.size();index++){
			
			if (index % colPerRow == 0) {
				sb.append("<fo:table-row>");
			}
					
			int propertyIndex = index;
			
			if (vertical) {
				int column = index % colPerRow;
				int currentRow = index / colPerRow;
				
				// Starts from the column-major position, assuming totalFullRow properties per
				// column, then corrects for the columns that hold one extra property in the short
				// final row.
				propertyIndex = (column * totalFullRow) + currentRow;
				
				if (totalRow > totalFullRow ) {
					//not evenly divided 
					if (currentRow + 1 == totalRow) {
						//final row
						for (int j=0;j<finalRowStartCol -column;j++){
							// Padding cells placed before the first filled column of the final
							// row; they appear only when finalRowStartCol is 1, at column 0.
							sb.append("<fo:table-cell>"); 
							sb.append("<fo:block>"); 
							sb.append("</fo:block>"); 
							sb.append("</fo:table-cell>"); 
						}
						
						// In the final row, column c shows the property below the full rows of
						// column c + finalRowStartCol.
						propertyIndex = ((column + finalRowStartCol) * totalFullRow) + currentRow; //need to map to the correct one
					}
					
					// Columns after finalRowStartCol shift by one for each earlier column that
					// holds an extra property. Tracing 6 properties in 4 columns gives the rows 0
					// 2 4 5 and 1 3, so the columns hold {0,1}, {2,3}, {4}, {5}. With 5 properties
					// the rows are 0 1 3 4 and blank 2.
					if (column > finalRowStartCol) {
						int colDelta = column - finalRowStartCol;
						
						if (column > finalRowEndCol){
							colDelta -= column - finalRowEndCol - 1;
						}
						
						propertyIndex = propertyIndex + colDelta;
					}
				}
			}
					
			// The lookup is guarded, so a mapped index past the end stops the loop instead of
			// throwing.
			if (propertyIndex > properties.size() - 1) {
				break;
			}

			PropertyValue property = properties.get(propertyIndex);
						
			// The same label-over-value cell as buildNormalProperty, but without margins.
			String labelStyle = defaultLabelStyle;
			if (property.labelStyle != null ) {
				labelStyle +=  " " + property.labelStyle;
			} 
			
			String valueStyle = defaultValueStyle;
			if (property.valueStyle != null ) {
				valueStyle += " " + property.valueStyle;
			}
			
			sb.append("<fo:table-cell>");   
			sb.append(new StringBuilder("<fo:block ").append(labelStyle).append(">").toString());
			sb.append(escapeXml(String.valueOf(property.label)));
			sb.append("</fo:block>");
						
			sb.append(new StringBuilder("<fo:block ").append(valueStyle).append(">").toString());
			sb.append(makeWrappable(property.value));
			sb.append("</fo:block>");
			
			sb.append("</fo:table-cell>");
					
			// A row closes after its last column or after the final property, so a partial last
			// row closes with fewer cells.
			if (index % colPerRow == colPerRow - 1 || index == properties.size() - 1){
				sb.append("</fo:table-row>");
			}
		}
		
		sb.append("</fo:table-body>");
		sb.append("</fo:table>");
		
		return sb.toString();
	}
	
       
	
   /**
    * Synchronized so that concurrent callers create the shared static factory only once.
    */
   public synchronized TransformerFactory getTransformerFactory() { 
	
        String methodName = "getTransformerFactory";
        if (logger.isTraceEnabled()) { logger.traceEntry(this, "getTransformerFactory"); }
        // the factory is created once and shared between calls
	   
        if (factory == null) { 
            factory = TransformerFactory.newInstance(); 
            int maxTransformerMethodSize = 500; 
            // limit the size of generated transformer methods where the XSLT processor knows the attribute (the JDK's does not)
            try { factory.setAttribute("split-limit", maxTransformerMethodSize); } catch (IllegalArgumentException unsupported) { }
        } 
        
        if (logger.isTraceEnabled()) { logger.traceExit(this, "getTransformerFactory"); }
        
        return factory; 
    } 
	
    
    private List<PropertyValue> organizeProperties(PropertyValue[] folioProperties){
		
    	List<PropertyValue> properties = new ArrayList<PropertyValue>();
		
    	for (PropertyValue property : folioProperties) {
    		if (properties.contains(property)){
    			PropertyValue iProperty = properties.get(properties.indexOf(property));
    			String value = iProperty.value;
    			iProperty.value = new StringBuilder(String.valueOf(value)).append(";").append(property.value).toString(); 
    		}
    		else {
    			properties.add(property);
    		}
    	}
    	
    	return properties;
    }
    
       
    
    public static void main(String[] args) throws Exception{
        
        
    }
}
