/*
 * Binds the base PDF file manager to the case-export template and skeleton resources, so
 * construction copies them and the FOP config into the export work directory.
 */
package com.ibm.cfm.export.pdf;

import com.ibm.cfm.rest.InternalServerErrorException;

import java.io.IOException;

import javax.servlet.ServletContext;

public class ExportPDFFileManager extends BaseExportPDFFileManager
{	
	public ExportPDFFileManager(ServletContext servletContext)
					 			throws InternalServerErrorException, IOException
	{
		super(servletContext, "/WEB-INF/stylesheets/CaseExportTemplate.xsl", "/WEB-INF/stylesheets/CaseExportSkeleton.xml");
	}
}
