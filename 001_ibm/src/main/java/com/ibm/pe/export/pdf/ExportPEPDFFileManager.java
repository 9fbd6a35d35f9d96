package com.ibm.pe.export.pdf;

import com.ibm.cfm.export.pdf.BaseExportPDFFileManager;
import com.ibm.cfm.rest.InternalServerErrorException;

import java.io.IOException;

import javax.servlet.ServletContext;

/**
 * An ExportPDFFileManager specialized for PDF exports.
 */
public class ExportPEPDFFileManager extends BaseExportPDFFileManager {

	/**
	 * Instantiates a new export PDF file manager.
	 *
	 * @param servletContext the servlet context
	 * @throws InternalServerErrorException 
	 */
	public ExportPEPDFFileManager(ServletContext servletContext) throws InternalServerErrorException, IOException {
		super( servletContext, "/WEB-INF/stylesheets/MPFExportTemplate.xsl", "/WEB-INF/stylesheets/MPFExportSkeleton.xml" );
	}
}
