/*
 * Builds a PDF report of provider content by generating XSL-FO markup and running it through an
 * XSLT transformer into Apache FOP. getExportFile picks the PE file manager, which supplies the
 * skeleton and template paths, and hands it to getPdfFile. getPdfFile gathers the title and
 * labels, has getProviderFOElements render the summary, detail values and related entities as FO
 * strings, and calls createExportPDF to write a temporary PDF. The PDF bytes are then read back
 * and the temporary file is removed. createExportPDF fills the skeleton's placeholders, writes the
 * result to a second temporary file, and splices that file into the template before transforming.
 */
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;

/**
 * Exports provider content as a PDF document.
 */
public class ExportPEPDFService extends BaseExportPDFService
		implements IPEExportService {

	/**
	 * One logger instance shared by all instances of this service, used for trace entry/exit and
	 * for exceptions.
	 */
	private static final ISSLogger logger = ExportLogger.singleton();

	/**
	 * Supplies the manager whose template and skeleton are the MPF export stylesheets under
	 * /WEB-INF/stylesheets; a new manager is built on every export call.
	 */
	@Override
    protected BaseExportPDFFileManager getExportPDFFileManager(ServletContext servletContext) throws InternalServerErrorException, IOException {
        return new ExportPEPDFFileManager(servletContext);
    }
	
	/**
	 * get the exported pdf file content
	 * @param servletContext
	 * @param exportContent exported content
	 * @return the bytes of the PDF file, or null if it could not be created
	 * @throws InternalServerErrorException
	 * @throws IOException
	 */
	public byte[] getExportFile(final ServletContext servletContext, final ProviderContent exportContent) throws InternalServerErrorException, IOException {
	    // Builds a fresh file manager for each request, so nothing created by one export is reused
	    // by the next.
	    return getPdfFile(getExportPDFFileManager(servletContext), exportContent);
	}
		
	/**
	 * Creates the PDF file for the provider and returns its content
	 * 
	 * @param efm, ExportFileManager
	 * @param exportContent All the provider info needed
	 * @return the bytes of the PDF file, or null if it could not be created
	 */
	private byte[] getPdfFile(final BaseExportPDFFileManager efm, final ProviderContent exportContent) throws InternalServerErrorException, IOException {

		// Used only as the tag in trace messages.
		final String methodName = "getPdfFile";
		
		if(logger.isTraceEnabled()) logger.traceEntry(this, methodName);
		
		byte[] fileBytes = null;
		// The label is null here, so the check below always discards the builder and
		// createExportPDF receives a null table of contents.
		final String tableOfContentsLabel = null;
		// The temporary PDF is created before any content is built, and both exit paths below
		// delete it.
		final File pdfFile = BaseExportPDFFileManager.createTempFile( "export", "pdf" );
		// Concatenating a null label yields the literal text "null"; this string is only used if
		// the label is non-empty.
		String tocStart = "\n<fo:block space-after=\"5pt\" font-size=\"16pt\" font-weight=\"bold\">"+tableOfContentsLabel+
         "</fo:block>\n"+
         "<fo:block font-size=\"12pt\" margin-left=\"15px\" margin-right=\"30px\">\n";
        StringBuilder tableOfContents = new StringBuilder ( tocStart );
        if (tableOfContentsLabel == null || tableOfContentsLabel.length() == 0) {
              tableOfContents = null; 
        }
		// Returns a list with a single element that holds all of the provider markup in one
		// string.
		final ArrayList<String> reportFOElements = getProviderFOElements( exportContent );
		
		// A null title becomes an empty string, so the FOP user agent and the transformer
		// parameter never receive null.
		String reportTitle = "";
		if ( exportContent.title != null )
			reportTitle = exportContent.title;
		// Any of these labels may be null. A null timestamp also suppresses the user and
		// page-number lines in the skeleton.
		final String timestamp = getLabel(exportContent.getLabels(), "timestamp");
		final String user = getLabel(exportContent.getLabels(), "user_commonName");
		String pageNumberLabel = getLabel(exportContent.getLabels(), "page_number_label");
		if(null==pageNumberLabel) {
			// Default footer markup: the current page, a slash, and a citation of the element
			// whose id is last_page, giving text such as "- 3 / 10 -".
			pageNumberLabel = "- <fo:page-number/> / <fo:page-number-citation ref-id=\"last_page\"/> -";
		}
		else {
			// Supplied labels arrive with escaped angle brackets. Unescaping
			// "&lt;fo:page-number/&gt;" gives a real FO element, so the label is appended as
			// markup and not as text.
			pageNumberLabel = pageNumberLabel.replaceAll("&lt;", "<");
			pageNumberLabel = pageNumberLabel.replaceAll("&gt;", ">");
		}
		boolean success = false;
		try
		{
			// createExportPDF wraps any failure in InternalServerErrorException, so an exception
			// leaves success false and goes to the caller after the finally block.
			success = createExportPDF( efm, pdfFile, reportTitle, reportFOElements, tableOfContents,timestamp,user,pageNumberLabel);
		}
		finally
		{
			// Removes the partially written PDF when creation threw, so failed exports leave no
			// temporary file behind.
			if(!success)
				pdfFile.delete();
		}
		if(success)
		{
			if(logger.isTraceEnabled()) logger.trace(this, methodName, "PDF file creation successful.");
			// The whole PDF is loaded into memory before the file is deleted, so the caller owns
			// only the byte array.
			fileBytes = FileUtils.readFileToByteArray(pdfFile);
			pdfFile.delete();
		}
		else
		{
			if(logger.isTraceEnabled()) logger.trace(this, methodName, "PDF file creation unsuccessful.");
		}
		
		if(logger.isTraceEnabled()) logger.traceExit(this, methodName);
		// Null only when creation did not succeed.
		return fileBytes;
	}

	/**
	 * Does the setup, transform, and closing of an xsl-fo and writes the PDF file.
	 * 
	 * @param efm The ExportFileManager specialized for PDF.
	 * @param pdfOutFile The file to write the PDF to
	 * @param reportTitle The title of the report
	 * @param reportFOElements The xsl-fo elements of the report content
	 * @param tableOfContents The table of contents
	 * @param timestamp The report timestamp
	 * @param user The user name shown in the report
	 * @param pageNumberLabel The page number label
	 * @return true if the PDF file was created
	 */
    private boolean createExportPDF( 
            final BaseExportPDFFileManager efm, 
            final File pdfOutFile, 
            final String reportTitle, 
            final ArrayList<String> reportFOElements, 
            final StringBuilder tableOfContents,
            final String timestamp,
            final String user,
            final String pageNumberLabel)
            throws InternalServerErrorException, IOException {
        // Local name for trace messages; the calls below repeat the literal instead.
        final String methodName = "createExportPDF";
		if(logger.isTraceEnabled()) logger.traceEntry(this, "createExportPDF");

		// All readers and streams start as null so the finally block can close only the ones that
		// were actually opened.
		FileOutputStream output = null;
		StringReader contentStringReader = null;
		boolean success = false;
		InputStream in = null;
		BufferedReader skeletonReader = null;
		BufferedReader templateReader = null;
		File foContent = null;
        try
        {        	
			// Create a new PDF file.
        	final FileInputStream skeleton = new FileInputStream( efm.getCaseExportSkeletonFile() );
        	// The capacity is only an initial size; the builder grows as content is appended.
        	final StringBuilder skeletonSb = new StringBuilder( 2000 );
        	// Closing this reader also closes the underlying skeleton stream.
        	skeletonReader = new BufferedReader( new InputStreamReader( skeleton, StandardCharsets.UTF_8 ) );
        	// readLine strips line terminators, so the skeleton lines are joined with no newlines
        	// between them.
        	String line = skeletonReader.readLine();
        	while ( line != null )
        	{
        		// A line that holds a placeholder is replaced as a whole, and any other markup on
        		// it is dropped. The checks run in this order, so a line with two placeholders is
        		// handled only as the first one that matches.
        		if ( line.contains( REPORT_CONTENT_PLACEHOLDER_STRING ) )
        		{
        			// Every FO element is inserted in list order at the position of the content
        			// placeholder.
        			for ( final String reportFOElement : reportFOElements )
        			{
        				skeletonSb.append( reportFOElement );
        			}
        		}
        		else if ( line.contains( REPORT_TITLE_PLACEHOLDER_STRING ) )
        		{
        			// The title passes through getPrintableText, while the page-number label below
        			// is appended raw so that its FO elements stay markup.
        			skeletonSb.append( getPrintableText( reportTitle ) );
        		}
        		else if ( line.contains( TABLE_OF_CONTENTS_PLACEHOLDER_STRING ) )
        		{
        			// the table of contents placeholder line is dropped
        		}
        		else if ( line.contains( REPORT_TIMESTAMP_STRING) )
        		{	
        			// When the timestamp is null, this line is left empty.
        			if(null!=timestamp)
        				 skeletonSb.append( getPrintableText( timestamp ) );
        		}
        		else if ( line.contains( REPORT_USER_STRING) )
        		{	
        			// The user line also depends on the timestamp: with a null timestamp it is
        			// dropped even when a user name exists.
        			if(null!=user && null!=timestamp)
        				 skeletonSb.append( getPrintableText( user ) );
        		}
        		else if ( line.contains( REPORT_PAGE_NUMBER_STRING) )
        		{	
        			// Like the user line, the footer is written only when both the label and the
        			// timestamp are non-null.
        			if(null!=pageNumberLabel && null!=timestamp)
        				 skeletonSb.append( pageNumberLabel );
        		}
        		else 
        			skeletonSb.append( line );
        		
        		// Advances the loop; a null return at end of stream ends it.
        		line = skeletonReader.readLine();
        	}
	
        	// The filled skeleton is written to disk because the template loads it by path through
        	// XSLT document().
        	foContent = BaseExportPDFFileManager.createTempFile("foContent", ".xml");
        	final FileOutputStream fos = new FileOutputStream( foContent );
        	// Encodes as UTF-8 to match the UTF-8 readers used for the skeleton and template.
        	fos.write( skeletonSb.toString().getBytes( StandardCharsets.UTF_8 ) );
        	fos.flush();
			// The file must be complete and closed before the transformer opens it through
			// document().
			fos.close();       	
			
        	in = new FileInputStream( efm.getCaseExportTemplateFile() );
        	// The template is rebuilt in memory the same way as the skeleton, again without line
        	// separators.
        	final StringBuilder templateSb = new StringBuilder( 2000 );
        	// Closing templateReader also closes the stream held in in; both are closed in the
        	// finally block.
        	templateReader = new BufferedReader( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
        	line = templateReader.readLine();
        	while ( line != null )
        	{
	            // Only the content placeholder is replaced in the template; every other line is
	            // copied as is.
	            if ( line.contains( REPORT_CONTENT_PLACEHOLDER_STRING ) )
	            	templateSb.append( "<xsl:copy-of select=\"document(\'" + foContent.getCanonicalPath() + "\')\"/>" );        	
	            else
	            	templateSb.append( line );        		
	    		
	    		// Advances the loop through the template until readLine returns null.
	    		line = templateReader.readLine();	    		
        	}
        	
			// The rewritten template exists only in memory and is compiled as the XSLT stylesheet
			// below.
			final ByteArrayInputStream xsl = new ByteArrayInputStream( templateSb.toString().getBytes( StandardCharsets.UTF_8 ) );			
	            
            // FOP streams the rendered PDF straight into this file while the transform runs.
            output = new FileOutputStream( pdfOutFile );
            
            // Clear the image cache before each run.
            fopFactory.getImageManager().getCache().clearCache();
            
            // User config file is set for each FOP run
            fopFactory.setUserConfig(efm.getFopConfigFile());        

            // Construct fop with desired output format
            final FOUserAgent userAgent = fopFactory.newFOUserAgent();
            // Sets the PDF document title from the report title, which the caller has already
            // turned from null into an empty string.
            userAgent.setTitle( reportTitle );
            // Binds the renderer to the PDF MIME type and to the open output stream.
            final Fop fop = fopFactory.newFop( "application/pdf", userAgent, output );
            // Create an XSLT transformer
			final Source xsltSrc = new StreamSource( xsl );
            // A dummy input document: the template takes its real content from the temporary file
            // through document(), so the transform needs only some well-formed root to run.
            final String contentStr = "<root/>";
    		// The stylesheet is compiled anew on each call, because the path of the temporary file
    		// is part of its text.
    		final Transformer transformer = getTransformerFactory().newTransformer( xsltSrc );
    		
    		// Set parameters
    		transformer.setParameter( "report_title", reportTitle );
    		// The font family is fixed to Times and is passed to the stylesheet as a parameter.
    		transformer.setParameter( "font_family", "Times" );
    		// These output properties set UTF-8 encoding, no indentation and the XML output
    		// method.
    		transformer.setOutputProperty( "encoding", "UTF-8");
    		transformer.setOutputProperty( "indent", "no" );
    		transformer.setOutputProperty( "method", "xml" );  

    		// Setup input for XSLT transformation and result on fop's execution path
    		final Result res = new SAXResult( fop.getDefaultHandler() );
    		
    		// Start XSLT transformation and FOP processing
    		contentStringReader = new StringReader( contentStr );
    		// The transform and the PDF rendering both happen during this one call, which fills
    		// pdfOutFile.
    		transformer.transform( new StreamSource( contentStringReader ), res );
            // Reached only when the transform completes without throwing.
            success = true;
        }
        catch ( final Exception ex )
        {
			// Logs the original exception before it is wrapped, so the details are kept even if
			// the caller reports only the wrapper.
			logger.exception( this, "createExportPDF", ex );
			success = false;
			// Failures are rethrown rather than reported as false, so callers see an exception
			// instead of a false result.
			throw new InternalServerErrorException(ex);
        }
        finally
        {
			// Each resource is closed in its own try block, so a failure closing one still lets
			// the rest close. Such failures are only logged.
			if ( in != null )
			{
				try
				{
					// Closes the template stream in case templateReader was never created around
					// it.
					in.close();
				}
				catch ( final IOException ioEx )
				{
					logger.exception( this, "createExportPDF", ioEx );
				}
			}
			// Closing the skeleton reader also releases the skeleton FileInputStream, which has no
			// variable of its own here.
			if ( skeletonReader != null )
			{
				try
				{
					skeletonReader.close();
				}
				catch ( final IOException ioEx )
				{
					logger.exception( this, "createExportPDF", ioEx );
				}
			}	
			
			// Null when the failure happened before the template was opened.
			if ( templateReader != null )
			{
				try
				{
					templateReader.close();
				}
				catch ( final IOException ioEx )
				{
					logger.exception( this, "createExportPDF", ioEx );
				}
			}			
			
			try{
				// Flushing before closing makes sure FOP's buffered PDF bytes reach the file
				// before getPdfFile reads it.
				if ( output != null )
				{
					output.flush();
					output.close();
				}	
			}
			catch ( final IOException ioEx )
			{
				logger.exception( this, "createExportPDF", ioEx );
			}
			
			// StringReader.close does not throw IOException, so it needs no try block.
			if ( contentStringReader != null )
			{
				contentStringReader.close();
			}
			
			try
			{
				// The temporary FO file and the manager's resources are released only when the FO
				// file was created; any error here is ignored.
				if(foContent!=null)
				{
					foContent.delete();
					// The manager is released here, after the PDF has been written, because the
					// template, skeleton and FOP config files come from it.
					efm.cleanUpResources();
				}
			}
			catch(final Exception e){}
        }
        
        // The exit trace is reached only on success, because the catch block always throws.
        if(logger.isTraceEnabled()) logger.traceExit(this, "createExportPDF");
        // Always true here, since failures leave through the exception thrown above.
        return success;
    }    
    
	/**
	 * Builds the xsl-fo elements for the provider summary, its detail values and its related entities.
	 * 
	 * @param exportContent The provider content to export
	 * @return reportFOElements An ArrayList containing the provider content as a list of xsl-fo elements
	 */
	private ArrayList<String> getProviderFOElements( final ProviderContent exportContent )
	{		
		// Used only in the entry trace message.
		final String methodName = "getProviderFOElements";
		
		if(logger.isTraceEnabled()) logger.traceEntry(this, methodName);

		// The caller iterates this list, but the method adds just one combined string at the end.
		final ArrayList<String> reportFOElements = new ArrayList<String>();
		// All markup is built in one builder, so the tags opened here must stay balanced across
		// the whole method for the skeleton to remain valid FO.
		final StringBuilder sb = new StringBuilder();
		
		// The result line
		sb.append("<fo:block>");
		// Outer summary table: a narrow 10% column for score and severity and a 90% column for the
		// details grid.
		sb.append("<fo:table margin-left=\"15px\" margin-right=\"15px\" margin-top=\"20px\">");
		sb.append("<fo:table-column column-width=\"10%\"/>");
		sb.append("<fo:table-column column-width=\"90%\"/>");
		sb.append("<fo:table-body>");
		
		sb.append("<fo:table-row>");
		// The provider name spans both columns as a centred heading.
		sb.append("<fo:table-cell number-columns-spanned=\"2\"><fo:block text-align=\"center\" margin-bottom=\"10px\" font-weight=\"bold\" font-size=\"14pt\">" + 
				getPrintableText(exportContent.summary.name) + 
				"</fo:block>"  +	
				"</fo:table-cell>");
		sb.append("</fo:table-row>");
		
		sb.append("<fo:table-row>");		
		sb.append("<fo:table-cell>");
		sb.append("<fo:table>");
		sb.append("<fo:table-body>");
		sb.append("<fo:table-row>");
		sb.append("<fo:table-cell>");
		// The score may be numeric, so String.valueOf turns it into text before getPrintableText.
		sb.append("<fo:block text-align=\"left\" font-size=\"15pt\">" + getPrintableText(String.valueOf(exportContent.summary.score)) + "</fo:block>");  
		sb.append("<fo:block text-align=\"left\" font-size=\"8pt\">"   + getPrintableText(exportContent.summary.severity) + "</fo:block>");
		sb.append("</fo:table-cell>");
		sb.append("</fo:table-row>");
		sb.append("</fo:table-body>");
		sb.append("</fo:table>");
		sb.append("</fo:table-cell>");
		
		
		sb.append("<fo:table-cell>");
		sb.append("<fo:table>");
		// The inner grid declares six columns. Rows may hold more or fewer cells, depending on how
		// many identifications and contacts the provider has.
		sb.append("<fo:table-column column-width=\"10%\"/>");
		sb.append("<fo:table-column column-width=\"20%\"/>");
		sb.append("<fo:table-column column-width=\"17%\"/>");
		sb.append("<fo:table-column column-width=\"17%\"/>");
		sb.append("<fo:table-column column-width=\"17%\"/>");
		sb.append("<fo:table-column column-width=\"17%\"/>");
		sb.append("<fo:table-body>");
		sb.append("<fo:table-row>");		
		sb.append("<fo:table-cell>");
		sb.append("<fo:block text-align=\"left\" font-style=\"italic\" font-size=\"8pt\">Party ID</fo:block>");
		// Party ID is always the first cell of the first row, followed by one cell for each
		// identification.
		sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">" + getPrintableText(String.valueOf(exportContent.summary.partyId)) + "</fo:block>");
		sb.append("</fo:table-cell>");
		
		// A null identification array simply leaves the first row with only the Party ID cell.
		if ( exportContent.summary.identification != null )
		{
			for( final Identification identification : exportContent.summary.identification )
			{
				sb.append("<fo:table-cell>");
				sb.append("<fo:block text-align=\"left\" font-style=\"italic\" font-size=\"8pt\">" + getPrintableText(identification.type) + "</fo:block>");
				sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">" + getPrintableText(String.valueOf(identification.id)) + "</fo:block>");
				sb.append("</fo:table-cell>");
			}
		}
		
		sb.append("</fo:table-row>");	
	      
		sb.append("<fo:table-row>");
		
		// The alias and address arrays are read without a null check, so they must be non-null,
		// though they may be empty. Only the first entry of each is shown.
		if( 0 < exportContent.summary.alias.length )
		{
			sb.append("<fo:table-cell>");
			sb.append("<fo:block text-align=\"left\" font-style=\"italic\" font-size=\"8pt\">" + getPrintableText(exportContent.summary.alias[0].type) + "</fo:block>");
			sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">" + getPrintableText(exportContent.summary.alias[0].name) + "</fo:block>");
			sb.append("</fo:table-cell>");			
		}
		
		if ( 0 < exportContent.summary.addresses.length )
		{		
			sb.append("<fo:table-cell>");
			sb.append("<fo:block text-align=\"left\" font-style=\"italic\" font-size=\"8pt\">Address</fo:block>");
			sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">" + getPrintableText(exportContent.summary.addresses[0].line1) + "</fo:block>");
			sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">" + getPrintableText(exportContent.summary.addresses[0].line2) + "</fo:block>");
			// City and state are joined directly, and a comma and the code come after them, all on
			// one line.
			sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">" + getPrintableText(exportContent.summary.addresses[0].city) + getPrintableText(exportContent.summary.addresses[0].state) + ", " + getPrintableText(exportContent.summary.addresses[0].code) + "</fo:block>");			
			sb.append("</fo:table-cell>");
		}
		
		// Contacts may be null. Otherwise each contact becomes one more cell in the second row.
		if ( exportContent.summary.contacts != null )
		{
			for( final Contact contact : exportContent.summary.contacts )
			{
				sb.append("<fo:table-cell>");
				sb.append("<fo:block text-align=\"left\" font-style=\"italic\" font-size=\"8pt\">" + getPrintableText(String.valueOf(contact.type)) + "</fo:block>");
				sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">" + getPrintableText(contact.contact) + "</fo:block>");
				sb.append("</fo:table-cell>");
			}
		}
																			
		sb.append("</fo:table-row>");
		sb.append("<fo:table-row>");		
		// The reasons cell spans all six declared columns of the inner grid.
		sb.append("<fo:table-cell number-columns-spanned=\"6\">");
		sb.append("<fo:block text-align=\"left\" font-style=\"italic\" font-size=\"8pt\">Reasons</fo:block>");
		sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">" + getPrintableText(exportContent.summary.reasons) + "</fo:block>");
		sb.append("</fo:table-cell>");		
		sb.append("</fo:table-row>");			
		
		// These closing tags end the inner grid, its cell and row, and then the outer summary
		// table and block.
		sb.append("</fo:table-body>");
		sb.append("</fo:table>");
		sb.append("</fo:table-cell>");
		sb.append("</fo:table-row>");
		
		sb.append("</fo:table-body>");
		sb.append("</fo:table>");
		sb.append("</fo:block>");
		
		sb.append( "<fo:block>" );		
		// Detail table with fixed pixel widths: 200, 100 and 100 for measure, dimension and group,
		// then 50 each for value, count and mean.
		sb.append("<fo:table margin-left=\"15px\" margin-right=\"15px\" margin-top=\"20px\">");
		sb.append("<fo:table-column column-width=\"200px\"/>");
		sb.append("<fo:table-column column-width=\"100px\"/>");
		sb.append("<fo:table-column column-width=\"100px\"/>");
		sb.append("<fo:table-column column-width=\"50px\"/>");
		sb.append("<fo:table-column column-width=\"50px\"/>");
		sb.append("<fo:table-column column-width=\"50px\"/>");						
		// Placed in fo:table-header, this row repeats at the top of each page when the table
		// breaks across pages, as XSL-FO does by default.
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
		sb.append( "<fo:table-body>" );
		
		// detailValues must be non-null. An empty array still produces the table with only its
		// header.
		for ( final DetailValue value : exportContent.detailValues )
    	{
    		sb.append( "<fo:table-row>" );
    		// Every field goes through String.valueOf, so a null field is printed as the text
    		// "null" rather than failing.
    		sb.append( "<fo:table-cell><fo:block font-size=\"8pt\">" + getPrintableText(String.valueOf(value.measure)) + "</fo:block></fo:table-cell>" );
    		sb.append( "<fo:table-cell><fo:block font-size=\"8pt\">" + getPrintableText(String.valueOf(value.dimension)) + "</fo:block></fo:table-cell>" );
    		sb.append( "<fo:table-cell><fo:block font-size=\"8pt\">" + getPrintableText(String.valueOf(value.group)) + "</fo:block></fo:table-cell>" );
    		sb.append( "<fo:table-cell><fo:block font-size=\"8pt\">" + getPrintableText(String.valueOf(value.value)) + "</fo:block></fo:table-cell>" );
    		sb.append( "<fo:table-cell><fo:block font-size=\"8pt\">" + getPrintableText(String.valueOf(value.valueCount)) + "</fo:block></fo:table-cell>" );
    		sb.append( "<fo:table-cell><fo:block font-size=\"8pt\">" + getPrintableText(String.valueOf(value.valueMean)) + "</fo:block></fo:table-cell>" );    		
    		sb.append( "</fo:table-row>" );
    	}
		

		sb.append("</fo:table-body>");
		sb.append("</fo:table>");
		sb.append("</fo:block>");
				
		
		// relatedEntities must be non-null; when it is empty, the whole related-parties section,
		// heading included, is left out.
		if ( exportContent.relatedEntities.length > 0 )
		{
			sb.append("<fo:block text-align=\"left\" font-size=\"10pt\" margin-left=\"15px\" margin-top=\"15px\">Additional Resolved Party Details</fo:block>");
			sb.append("<fo:block>");
			// The counter is incremented before use, so the first related entity shows Sequence 2,
			// the second 3, and so on, which leaves 1 for the main provider.
			int index = 1;
			for (final Summary entity : exportContent.relatedEntities )
			{				
				// Each related entity gets its own table with the same 10%/90% layout as the main
				// summary, but with a Sequence cell in place of score and severity.
				sb.append("<fo:table margin-left=\"15px\" margin-right=\"15px\" margin-top=\"10px\">");
				sb.append("<fo:table-column column-width=\"10%\"/>");
				sb.append("<fo:table-column column-width=\"90%\"/>");				
				
				sb.append("<fo:table-body>");
				sb.append("<fo:table-row>");
				sb.append("<fo:table-cell number-columns-spanned=\"2\"><fo:block text-align=\"center\" margin-bottom=\"10px\" font-weight=\"bold\" font-size=\"14pt\">" + 
					getPrintableText(entity.name) + 
					"</fo:block>"  +	
					"</fo:table-cell>");
				sb.append("</fo:table-row>");
				
				sb.append("<fo:table-row>");		
				sb.append("<fo:table-cell>");
				sb.append("<fo:table>");
				sb.append("<fo:table-body>");
				sb.append("<fo:table-row>");				
				sb.append("<fo:table-cell>");
				sb.append("<fo:block text-align=\"left\" font-size=\"8pt\">Sequence</fo:block>");
				sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">" + ++index + "</fo:block>");
				sb.append("</fo:table-cell>");
				sb.append("</fo:table-row>");
				sb.append("</fo:table-body>");
				sb.append("</fo:table>");
				sb.append("</fo:table-cell>");
				
				
				sb.append("<fo:table-cell>");
				sb.append("<fo:table>");
				sb.append("<fo:table-column column-width=\"10%\"/>");
				sb.append("<fo:table-column column-width=\"20%\"/>");
				sb.append("<fo:table-column column-width=\"17%\"/>");
				sb.append("<fo:table-column column-width=\"17%\"/>");
				sb.append("<fo:table-column column-width=\"17%\"/>");
				sb.append("<fo:table-column column-width=\"17%\"/>");
				sb.append("<fo:table-body>");
				sb.append("<fo:table-row>");		
				sb.append("<fo:table-cell>");
				sb.append("<fo:block text-align=\"left\" font-style=\"italic\" font-size=\"8pt\">Party ID</fo:block>");
				// The rest of this block repeats the summary layout for the entity: Party ID, then
				// identifications, then first alias, first address and each contact.
				sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">" + getPrintableText(String.valueOf(entity.partyId)) + "</fo:block>");
				sb.append("</fo:table-cell>");
					
				if ( entity.identification != null )
				{
					for( final Identification identification : entity.identification )
					{
						sb.append("<fo:table-cell>");
						sb.append("<fo:block text-align=\"left\" font-style=\"italic\" font-size=\"8pt\">" + getPrintableText(identification.type) + "</fo:block>");
						sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">" + getPrintableText(String.valueOf(identification.id)) + "</fo:block>");
						sb.append("</fo:table-cell>");
					}
				}
				
				sb.append("</fo:table-row>");	
			      
				sb.append("<fo:table-row>");
				
				// As with the main summary, the entity's alias and address arrays must be
				// non-null.
				if( 0 < entity.alias.length )
				{
					sb.append("<fo:table-cell>");
					sb.append("<fo:block text-align=\"left\" font-style=\"italic\" font-size=\"8pt\">" + getPrintableText(entity.alias[0].type) + "</fo:block>");
					sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">" + getPrintableText(entity.alias[0].name) + "</fo:block>");
					sb.append("</fo:table-cell>");			
				}
				
				if ( 0 < entity.addresses.length )
				{		
					sb.append("<fo:table-cell>");
					sb.append("<fo:block text-align=\"left\" font-style=\"italic\" font-size=\"8pt\">Address</fo:block>");
					sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">" + getPrintableText(entity.addresses[0].line1) + "</fo:block>");
					sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">" + getPrintableText(entity.addresses[0].line2) + "</fo:block>");
					sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">" + getPrintableText(entity.addresses[0].city) + getPrintableText(entity.addresses[0].state) + ", " + getPrintableText(entity.addresses[0].code) + "</fo:block>");			
					sb.append("</fo:table-cell>");
				}
				
				if ( entity.contacts != null )
				{
					for( final Contact contact : entity.contacts )
					{
						sb.append("<fo:table-cell>");
						// Here the contact type goes to getPrintableText directly, without the
						// String.valueOf used in the main summary.
						sb.append("<fo:block text-align=\"left\" font-style=\"italic\" font-size=\"8pt\">" + getPrintableText(contact.type) + "</fo:block>");
						sb.append("<fo:block text-align=\"left\" font-size=\"10pt\">" + getPrintableText(contact.contact) + "</fo:block>");
						sb.append("</fo:table-cell>");
					}
				}
																					
				// Related entities get no Reasons row, so their inner grid closes after the
				// contacts row.
				sb.append("</fo:table-row>");			
				
				
				sb.append("</fo:table-body>");
				sb.append("</fo:table>");
				sb.append("</fo:table-cell>");				
				
				sb.append("</fo:table-row>");
				sb.append("</fo:table-body>");
				
				sb.append("</fo:table>");
			}			
			// Closes the block that wraps all related-entity tables; it is opened only when at
			// least one entity exists.
			sb.append("</fo:block>");

		}

		// add content to result
		reportFOElements.add( sb.toString() );			
		
		// The caller inserts this single string wherever the skeleton's content placeholder line
		// stood.
		return reportFOElements;
	}
	

}
