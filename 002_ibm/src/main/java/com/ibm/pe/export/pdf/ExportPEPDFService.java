package com.ibm.pe.export.pdf;

import com.ibm.cf.pe.export.Contact;
import com.ibm.cf.pe.export.DetailValue;
import com.ibm.cf.pe.export.IPEExportService;
import com.ibm.cf.pe.export.Identification;
import com.ibm.cf.pe.export.ProviderContent;
import com.ibm.cf.pe.export.Summary;
import com.ibm.cfm.export.pdf.BaseExportPDFFileManager;
import com.ibm.cfm.export.pdf.BaseExportPDFService;
import com.ibm.cfm.logger.ExportLogger;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.rest.InternalServerErrorException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;

public class ExportPEPDFService extends BaseExportPDFService implements IPEExportService {
	
	private static final ISSLogger logger = ExportLogger.singleton(); 

	@Override
	protected BaseExportPDFFileManager getExportPDFFileManager(ServletContext servletContext)
			throws InternalServerErrorException, IOException {
		return new ExportPEPDFFileManager(servletContext);
	}
	
	public byte[] getExportFile(ServletContext servletContext, ProviderContent exportContent) throws InternalServerErrorException, IOException {
		BaseExportPDFFileManager efm = getExportPDFFileManager(servletContext);
		return getPdfFile(efm, exportContent);
	}
	
	private byte[] getPdfFile(BaseExportPDFFileManager efm, ProviderContent exportContent) throws InternalServerErrorException, IOException {
		String methodName = "getPdfFile";
		
		if (logger.isTraceEnabled())
			logger.traceEntry(this, methodName);
		String tableOfContentsLabel = null;
		File pdfFile = BaseExportPDFFileManager.createTempFile("export", "pdf");
		String tocStart = new StringBuilder()
				.append("\n<fo:block space-after=\"5pt\" font-size=\"16pt\" font-weight=\"bold\">")
				.append(tableOfContentsLabel)
				.append("</fo:block>\n")
				.append("<fo:block font-size=\"12pt\" margin-left=\"15px\" margin-right=\"30px\">\n")
				.toString();
		StringBuilder tableOfContents = new StringBuilder(tocStart);
		
		if (tableOfContentsLabel == null || tableOfContentsLabel.length() == 0)
			tableOfContents = null;
		
		
		ArrayList<String> reportFOElements = getProviderFOElements(exportContent);
		String reportTitle = "";
		if (exportContent.title != null) {
			reportTitle = exportContent.title;
		}
		String timestamp = getLabel(exportContent.getLabels(), "timestamp");
		String user = getLabel(exportContent.getLabels(), "user_commonName");
		String pageNumberLabel = getLabel(exportContent.getLabels(), "page_number_label");
		if (null == pageNumberLabel) {
			pageNumberLabel = "- <fo:page-number/> / <fo:page-number-citation ref-id=\"last_page\"/> -";
		} else {
			pageNumberLabel = pageNumberLabel.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
		}
		
		boolean success = createExportPDF(efm, pdfFile, reportTitle, reportFOElements, tableOfContents, 
				timestamp, user, pageNumberLabel);

		byte[] fileBytes = null;
		if(success){
			if (logger.isTraceEnabled())
				logger.trace(this, methodName, "PDF file creation successful.");
			fileBytes = FileUtils.readFileToByteArray(pdfFile);
			pdfFile.delete();
		} else {
			if (logger.isTraceEnabled())
				logger.trace(this, methodName, "PDF file creation unsuccessful.");
		} 
		if (logger.isTraceEnabled())
			logger.traceExit(this, methodName);			
		return fileBytes;
	}
	
	private boolean createExportPDF(BaseExportPDFFileManager efm, File pdfFile, String reportTitle, ArrayList<String> reportFOElements, 
			StringBuilder tableOfContents, String timestamp, String user, String pageNumberLabel) throws InternalServerErrorException, IOException
	{
		if (logger.isTraceEnabled())
			logger.traceEntry(this, "createExportPDF");
		FileOutputStream output = null;
		StringReader contentStringReader =  null;
		boolean success = false;
		InputStream in = null;
		BufferedReader skeletonReader = null;
		BufferedReader templateReader = null;
		File foContent = null;

		try
		{
	        FileInputStream skeleton = new FileInputStream(efm.getCaseExportSkeletonFile());
	        StringBuilder skeletonSb = new StringBuilder(2000);
	        skeletonReader = new BufferedReader(new InputStreamReader(skeleton));
	        for (String line = skeletonReader.readLine(); null != line; line = skeletonReader.readLine()) {

	            if (line.contains(REPORT_CONTENT_PLACEHOLDER_STRING)) {
	                     for (String reportFOElement : reportFOElements) {
	                          skeletonSb.append(reportFOElement);
	                     }
	            } 
	            else if (line.contains(REPORT_TITLE_PLACEHOLDER_STRING)) {
	                     skeletonSb.append(escapeXml(reportTitle));
	            }
	            else if (line.contains(TABLE_OF_CONTENTS_PLACEHOLDER_STRING)) { 
	                     // the table of contents placeholder line is dropped
	            }
	            else if(line.contains(REPORT_TIMESTAMP_STRING)) {
		        	 if(timestamp != null){
		        		 skeletonSb.append(escapeXml(timestamp));
		             }
		        } 
		        else if(line.contains(REPORT_USER_STRING)) {
		        	if(user != null && timestamp != null){
		        		skeletonSb.append(escapeXml(user));
		            }
		        } 
		        else if(line.contains(REPORT_PAGE_NUMBER_STRING)){
		        	if(pageNumberLabel != null && timestamp != null){
		        		skeletonSb.append(pageNumberLabel);
		            }
		        }
		        else 
		              skeletonSb.append(line);
	        }
			
	        foContent = BaseExportPDFFileManager.createTempFile("foContent", ".xml");
	        FileOutputStream fos = new FileOutputStream(foContent);
	        fos.write((skeletonSb.toString()).getBytes());
	        fos.flush();
	        fos.close();
	
	        in = new FileInputStream(efm.getCaseExportTemplateFile());
	        StringBuilder templateSb = new StringBuilder(2000);
	        templateReader = new BufferedReader(new InputStreamReader(in));
	        for (String line = templateReader.readLine(); null != line; line = templateReader.readLine()) {
	        	if (line.contains(REPORT_CONTENT_PLACEHOLDER_STRING)) {
	        		templateSb.append(
		        			"<xsl:copy-of select=\"document('" + foContent.getCanonicalPath() + "')\"/>");
	            }
	             else 
	            	 templateSb.append(line);
	         }
		     ByteArrayInputStream xsl = new ByteArrayInputStream(templateSb.toString().getBytes());
		
		     output = new FileOutputStream(pdfFile);
		
		     fopFactory.getImageManager().getCache().clearCache();
		     fopFactory.setUserConfig(efm.getFopConfigFile());
		     FOUserAgent userAgent = fopFactory.newFOUserAgent();
		     userAgent.setTitle(reportTitle);
		     Fop fop = fopFactory.newFop("application/pdf", userAgent, output);
		     Source xsltSrc = new StreamSource(xsl);
		
		     String contentStr = "<root/>";
		     Transformer transformer = getTransformerFactory().newTransformer(xsltSrc);
		     transformer.setParameter("report_title", reportTitle);
		     transformer.setParameter("font_family", "Times");
		     transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		     transformer.setOutputProperty(OutputKeys.INDENT, "no");
		     transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		     Result res = new SAXResult(fop.getDefaultHandler());
		
		     contentStringReader = new StringReader(contentStr);
		     transformer.transform(new StreamSource(contentStringReader), res); 			
			success = true;
		}
		catch(Exception e){
			logger.exception(this, "createExportPDF", e);
			success = false;
			throw new InternalServerErrorException(e);
		}
		finally {
			if (null != in) {
				try {
					 in.close();
				} catch (IOException e) {
					logger.exception(this, "createExportPDF", e);
				}				
			}
			
			if (null != skeletonReader) {
				try {
					skeletonReader.close();
				} catch (IOException e) {
					logger.exception(this, "createExportPDF", e);
				}									
			}
			
			if (null != templateReader) {
				try {
					templateReader.close();
				} catch (IOException e) {
					logger.exception(this, "createExportPDF", e);
				}				
			}
			
			try {
				if (null != output) {
					output.flush();
					output.close();
				}
			} catch (IOException e) {
				logger.exception(this, "createExportPDF", e);
			}

			if (null != contentStringReader) 
				contentStringReader.close();

			try{
				if(foContent!=null){
					foContent.delete();
					efm.cleanUpResources();
				}
			}
			catch(Exception e){}		
        }						
		if (logger.isTraceEnabled())
	    	logger.traceExit(this, "createExportPDF");
		return success;
	}
	
	private ArrayList<String> getProviderFOElements(ProviderContent providerContent) {
	/* 
	 * XSL-FO layout built here:
	 * fo:block - The top level element.
	 * fo:table - The summary table, the details table and one table per related entity.
	 * fo:table-column - Column widths of each table.
	 * fo:table-body - Table body.
	 * fo:table-row - Rows of a table.
	 * fo:table-cell - Goes with table row. A table cell is a separate block.
	 */
		String methodName = "getProviderFOElements";
		if (logger.isTraceEnabled())
			logger.traceEntry(this, methodName);
		ArrayList<String> reportFOElements = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		
		//start main table
		sb.append("<fo:block>");
		sb.append("<fo:table margin-left=\"15px\" margin-right=\"15px\" margin-top=\"20px\">");

		sb.append("<fo:table-column column-width=\"10%\"/>");
		sb.append("<fo:table-column column-width=\"90%\"/>");
		sb.append("<fo:table-body>");
		sb.append("<fo:table-row>"); // Top header, title of summary section
			sb.append("<fo:table-cell number-columns-spanned=\"2\">" +
					"<fo:block "+
					"text-align=\"center\" "+
					"margin-bottom=\"10px\" "+
					"font-weight=\"bold\" "+
					"font-size=\"14pt\">"+escapeXml(providerContent.summary.name)+"</fo:block>" +
					"</fo:table-cell>");
		sb.append("</fo:table-row>");
		// Beginning of Summary Table
		sb.append("<fo:table-row>");
			//TABLE CELL 1
			sb.append("<fo:table-cell>");
				//START NESTED TABLE
				sb.append("<fo:table>");
				sb.append("<fo:table-body>");
					sb.append("<fo:table-row>");
						//ONLY ONE CELL
						sb.append("<fo:table-cell>");
							sb.append("<fo:block "+
							"text-align=\"left\" "+
							"font-size=\"15pt\">"+escapeXml(providerContent.summary.score)+
							"</fo:block>");
							sb.append("<fo:block "+
									"text-align=\"left\" "+
									"font-size=\"8pt\">"+escapeXml(providerContent.summary.severity)+
									"</fo:block>");
						sb.append("</fo:table-cell>");
				sb.append("</fo:table-row>");
				//End nested table
				sb.append("</fo:table-body>");
				sb.append("</fo:table>");
			//TABLE CELL COMPLETE 1/2
			sb.append("</fo:table-cell>");
			//START NESTED TABLE
			sb.append("<fo:table-cell>");
				sb.append("<fo:table>");
				//START TABLE COLUMNS
				sb.append("<fo:table-column column-width=\"10%\"/>");
				sb.append("<fo:table-column column-width=\"20%\"/>");
				sb.append("<fo:table-column column-width=\"17%\"/>");
				sb.append("<fo:table-column column-width=\"17%\"/>");
				sb.append("<fo:table-column column-width=\"17%\"/>");
				sb.append("<fo:table-column column-width=\"17%\"/>");
				//END TABLE COLUMNS
				//Start Nested Table Body
				sb.append("<fo:table-body>");
					//Start first row: party ID and identifications
					sb.append("<fo:table-row>");
						sb.append("<fo:table-cell>");
							sb.append("<fo:block "+
							"text-align=\"left\" "+
							"font-style=\"italic\" "+
							"font-size=\"8pt\">"+"Party ID"+
							"</fo:block>");
							sb.append("<fo:block "+
									"text-align=\"left\" "+
									"font-size=\"10pt\">"+escapeXml(providerContent.summary.partyId)+
									"</fo:block>");
						sb.append("</fo:table-cell>");
						//End Nested Table-cell
						//Iterate over identifications
						if (providerContent.summary.identification != null) {
							for(Identification identification : providerContent.summary.identification) {
								//Nested Table Cell for IDs
								sb.append("<fo:table-cell>");
									sb.append("<fo:block "+
									"text-align=\"left\" "+
									"font-style=\"italic\" "+
									"font-size=\"8pt\">"+escapeXml(identification.type)+
									"</fo:block>");
									sb.append("<fo:block "+
											"text-align=\"left\" "+
											"font-size=\"10pt\">"+escapeXml(identification.id)+
											"</fo:block>");
								sb.append("</fo:table-cell>");
							}
						}
					sb.append("</fo:table-row>");
					//Start second row: alias, address and contacts
					sb.append("<fo:table-row>");
						//Taken from Aliases
						if (providerContent.summary.alias.length > 0) {
						sb.append("<fo:table-cell>");
							sb.append("<fo:block "+
							"text-align=\"left\" "+
							"font-style=\"italic\" "+
							"font-size=\"8pt\">"+escapeXml(providerContent.summary.alias[0].type)+
							"</fo:block>");
							sb.append("<fo:block "+
									"text-align=\"left\" "+
									"font-size=\"10pt\">"+escapeXml(providerContent.summary.alias[0].name)+
									"</fo:block>");
						sb.append("</fo:table-cell>");
						}
						if (providerContent.summary.addresses.length > 0) {
						sb.append("<fo:table-cell>");
							sb.append("<fo:block "+
							"text-align=\"left\" "+
							"font-style=\"italic\" "+
							"font-size=\"8pt\">"+"Address"+
							"</fo:block>");
							sb.append("<fo:block "+
									"text-align=\"left\" "+
									"font-size=\"10pt\">"+escapeXml(providerContent.summary.addresses[0].line1)+
									"</fo:block>");
							sb.append("<fo:block "+
									"text-align=\"left\" "+
									"font-size=\"10pt\">"+escapeXml(providerContent.summary.addresses[0].line2)+
									"</fo:block>");
							sb.append("<fo:block "+
									"text-align=\"left\" "+
									"font-size=\"10pt\">"+escapeXml(providerContent.summary.addresses[0].city) + escapeXml(providerContent.summary.addresses[0].state) + ", " + escapeXml(providerContent.summary.addresses[0].code)+
								"</fo:block>");
						sb.append("</fo:table-cell>");
						}
						
						if (providerContent.summary.contacts != null) {
							for (Contact contact : providerContent.summary.contacts) {
								//Nested Table Cell for contacts
								sb.append("<fo:table-cell>");
									sb.append("<fo:block "+
									"text-align=\"left\" "+
									"font-style=\"italic\" "+
									"font-size=\"8pt\">"+escapeXml(contact.type)+
									"</fo:block>");
									sb.append("<fo:block "+
											"text-align=\"left\" "+
											"font-size=\"10pt\">"+escapeXml(contact.contact)+
											"</fo:block>");
								sb.append("</fo:table-cell>");
							}
						}
					sb.append("</fo:table-row>");
					//Start third row: reasons
					sb.append("<fo:table-row>");
						sb.append("<fo:table-cell number-columns-spanned=\"6\">");
							sb.append("<fo:block "+
							"text-align=\"left\" "+
							"font-style=\"italic\" "+
							"font-size=\"8pt\">"+"Reasons"+
							"</fo:block>");
							sb.append("<fo:block "+
									"text-align=\"left\" "+
									"font-size=\"10pt\">"+escapeXml(providerContent.summary.reasons)+
									"</fo:block>");
						sb.append("</fo:table-cell>");
					sb.append("</fo:table-row>");
				//End NestedTable Body
				sb.append("</fo:table-body>");
				//End NestedTable
				sb.append("</fo:table>");
			//TABLE CELL COMPLETE 2/2
			sb.append("</fo:table-cell>");
		sb.append("</fo:table-row>");
		//End Table Body, done.
		sb.append("</fo:table-body>");
		//End Table
		sb.append("</fo:table>");
		// END SUMMARY TABLE
        sb.append("</fo:block>");
		
		// Begin details report.
		sb.append("<fo:block>");
		sb.append("<fo:table margin-left=\"15px\" margin-right=\"15px\" margin-top=\"20px\">");
		sb.append("<fo:table-column column-width=\"200px\"/>");
		sb.append("<fo:table-column column-width=\"100px\"/>");
		sb.append("<fo:table-column column-width=\"100px\"/>");
		sb.append("<fo:table-column column-width=\"50px\"/>");
		sb.append("<fo:table-column column-width=\"50px\"/>");
		sb.append("<fo:table-column column-width=\"50px\"/>");

		sb.append("<fo:table-header>");
		sb.append("<fo:table-row>");
			sb.append("<fo:table-cell><fo:block font-weight=\"bold\" font-size=\"12pt\">Measure</fo:block></fo:table-cell>");
			sb.append("<fo:table-cell><fo:block font-weight=\"bold\" font-size=\"12pt\">Dimension</fo:block></fo:table-cell>");
			sb.append("<fo:table-cell><fo:block font-weight=\"bold\" font-size=\"12pt\">Group</fo:block></fo:table-cell>");
			sb.append("<fo:table-cell><fo:block font-weight=\"bold\" font-size=\"12pt\">Value</fo:block></fo:table-cell>");
			sb.append("<fo:table-cell><fo:block font-weight=\"bold\" font-size=\"12pt\">Count</fo:block></fo:table-cell>");
			sb.append("<fo:table-cell><fo:block font-weight=\"bold\" font-size=\"12pt\">Mean</fo:block></fo:table-cell>");
		sb.append("</fo:table-row>");
		sb.append("</fo:table-header>");
		
		
		sb.append("<fo:table-body>");
		for(DetailValue value : providerContent.detailValues) {
			sb.append("<fo:table-row>");
				sb.append("<fo:table-cell><fo:block font-size=\"8pt\">" + escapeXml(value.measure) + "</fo:block></fo:table-cell>");
				sb.append("<fo:table-cell><fo:block font-size=\"8pt\">" + escapeXml(value.dimension) + "</fo:block></fo:table-cell>");
				sb.append("<fo:table-cell><fo:block font-size=\"8pt\">" + escapeXml(value.group) + "</fo:block></fo:table-cell>");
				sb.append("<fo:table-cell><fo:block font-size=\"8pt\">" + escapeXml(value.value) + "</fo:block></fo:table-cell>");
				sb.append("<fo:table-cell><fo:block font-size=\"8pt\">" + escapeXml(value.valueCount) + "</fo:block></fo:table-cell>");
				sb.append("<fo:table-cell><fo:block font-size=\"8pt\">" + escapeXml(value.valueMean) + "</fo:block></fo:table-cell>");
			sb.append("</fo:table-row>");
		}
		sb.append("</fo:table-body>");
		sb.append("</fo:table>");
        sb.append("</fo:block>");
        // END DETAILS TABLE
		
		if (providerContent.relatedEntities.length > 0) {
			sb.append("<fo:block text-align=\"left\" " + "font-size=\"10pt\" "
					+ "margin-left=\"15px\" "
					+ "margin-top=\"15px\">"
					+ "Additional Resolved Party Details" + "</fo:block>");
			sb.append("<fo:block>");
			int index = 1;
			for (Summary entity : providerContent.relatedEntities) {
				sb.append("<fo:table margin-left=\"15px\" "
						+ "margin-right=\"15px\" margin-top=\"10px\">");
				sb.append("<fo:table-column column-width=\"10%\"/>");
				sb.append("<fo:table-column column-width=\"90%\"/>");

				sb.append("<fo:table-body>");
				sb.append("<fo:table-row>"); // Top header, title of the related entity section
				sb.append("<fo:table-cell number-columns-spanned=\"2\">" + "<fo:block "
						+ "text-align=\"center\" " + "margin-bottom=\"10px\" "
						+ "font-weight=\"bold\" " + "font-size=\"14pt\">" + escapeXml(entity.name)
						+ "</fo:block>" + "</fo:table-cell>");
				sb.append("</fo:table-row>");
				sb.append("<fo:table-row>");
				// TABLE CELL 1
				sb.append("<fo:table-cell>");
				// START NESTED TABLE
				sb.append("<fo:table>");
				sb.append("<fo:table-body>");
				sb.append("<fo:table-row>");
				// ONLY ONE CELL
				sb.append("<fo:table-cell>");
				sb.append("<fo:block " + "text-align=\"left\" " + "font-size=\"8pt\">"
						+ "Sequence" + "</fo:block>");
				sb.append("<fo:block " + "text-align=\"left\" " + "font-size=\"10pt\">"
						+ ++index + "</fo:block>");
				sb.append("</fo:table-cell>");
				sb.append("</fo:table-row>");
				// End nested table
				sb.append("</fo:table-body>");
				sb.append("</fo:table>");
				// TABLE CELL COMPLETE 1/2
				sb.append("</fo:table-cell>");
	
				//Display Party ID and details of the related entity.
				sb.append("<fo:table-cell>");
				// START NESTED TABLE
				sb.append("<fo:table>");
				// START TABLE COLUMNS
				sb.append("<fo:table-column column-width=\"10%\"/>");
				sb.append("<fo:table-column column-width=\"20%\"/>");
				sb.append("<fo:table-column column-width=\"17%\"/>");
				sb.append("<fo:table-column column-width=\"17%\"/>");
				sb.append("<fo:table-column column-width=\"17%\"/>");
				sb.append("<fo:table-column column-width=\"17%\"/>");
				// END TABLE COLUMNS
				// Start Nested Table Body
				sb.append("<fo:table-body>");
				// Start first row: party ID and identifications
				sb.append("<fo:table-row>");
				sb.append("<fo:table-cell>");
				sb.append("<fo:block " + "text-align=\"left\" " + "font-style=\"italic\" "
						+ "font-size=\"8pt\">" + "Party ID" + "</fo:block>");
				sb.append("<fo:block " + "text-align=\"left\" " + "font-size=\"10pt\">"
						+ escapeXml(entity.partyId) + "</fo:block>");
				sb.append("</fo:table-cell>");
				// End Nested Table-cell
				
				// Iterate over identifications
				if (entity.identification != null) {
					for (Identification identification : entity.identification) {
						// Nested Table Cell for IDs
						sb.append("<fo:table-cell>");
						sb.append("<fo:block " + "text-align=\"left\" " 
								+ "font-style=\"italic\" "
								+ "font-size=\"8pt\">" + escapeXml(identification.type)
								+ "</fo:block>");
						sb.append("<fo:block " + "text-align=\"left\" "
								+ "font-size=\"10pt\">" + escapeXml(identification.id)
								+ "</fo:block>");
						sb.append("</fo:table-cell>");
					}
				}
				sb.append("</fo:table-row>");
				// Start second row: alias, address and contacts
				sb.append("<fo:table-row>");
				// Taken from Aliases
				if (entity.alias.length > 0) {
					sb.append("<fo:table-cell>");
					sb.append("<fo:block " + "text-align=\"left\" " 
							+ "font-style=\"italic\" "
							+ "font-size=\"8pt\">" + escapeXml(entity.alias[0].type)
							+ "</fo:block>");
					sb.append("<fo:block " + "text-align=\"left\" "
							+ "font-size=\"10pt\">" + escapeXml(entity.alias[0].name)
							+ "</fo:block>");
					sb.append("</fo:table-cell>");
				}
				if (entity.addresses.length > 0) {
					sb.append("<fo:table-cell>");
					sb.append("<fo:block " + "text-align=\"left\" " + "font-style=\"italic\" "
							+ "font-size=\"8pt\">" + "Address" + "</fo:block>");
					sb.append("<fo:block " + "text-align=\"left\" " + "font-size=\"10pt\">"
							+ escapeXml(entity.addresses[0].line1) + "</fo:block>");
					sb.append("<fo:block " + "text-align=\"left\" " + "font-size=\"10pt\">"
							+ escapeXml(entity.addresses[0].line2) + "</fo:block>");
					
					
					sb.append("<fo:block " + "text-align=\"left\" " + "font-size=\"10pt\">"
							+ escapeXml(entity.addresses[0].city) 
							+escapeXml(entity.addresses[0].state) + ", " 
							+escapeXml(entity.addresses[0].code) + "</fo:block>");
					sb.append("</fo:table-cell>");
				}
				// Display contact information.
				if (entity.contacts != null) {
					for (Contact contact : entity.contacts) {
						sb.append("<fo:table-cell>");
						sb.append("<fo:block " + "text-align=\"left\" " 
								+ "font-style=\"italic\" "
								+ "font-size=\"8pt\">" + escapeXml(contact.type)
								+ "</fo:block>");
						sb.append("<fo:block " + "text-align=\"left\" "
								+ "font-size=\"10pt\">" + escapeXml(contact.contact)
								+ "</fo:block>");
						sb.append("</fo:table-cell>");
					}
				}
				sb.append("</fo:table-row>");
				// End NestedTable Body
				sb.append("</fo:table-body>");
				// End NestedTable
				sb.append("</fo:table>");
				// TABLE CELL COMPLETE 2/2
				sb.append("</fo:table-cell>");
				sb.append("</fo:table-row>");
	
				// End Table Body, done.
				sb.append("</fo:table-body>");
				// End Table
				sb.append("</fo:table>");
			}
			// END RELATED TABLE
			sb.append("</fo:block>");
		}
		reportFOElements.add(sb.toString());
		return reportFOElements;
	}

	private static String escapeXml(Object value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
