package com.ibm.cf.pe.export;

import javax.servlet.ServletContext;

/**
 * An export of a provider (party): the bytes of the exported file.
 */
public interface IPEExportService {

	byte[] getExportFile(ServletContext servletContext, ProviderContent exportContent) throws Exception;
}
