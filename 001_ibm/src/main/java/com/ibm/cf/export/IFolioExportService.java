package com.ibm.cf.export;

import javax.servlet.ServletContext;

/**
 * An export of folios (CSV, PDF, ZIP): the bytes of the exported file.
 */
public interface IFolioExportService {

	byte[] getExportFile(ServletContext servletContext, ExportContent exportContent) throws Exception;
}
