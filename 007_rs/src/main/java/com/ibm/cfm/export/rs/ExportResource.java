package com.ibm.cfm.export.rs;

import com.ibm.cf.export.ExportContent;
import com.ibm.cf.export.IFolioExportService;
import com.ibm.cf.pe.export.IPEExportService;
import com.ibm.cf.pe.export.ProviderContent;
import com.ibm.cfm.logger.ExportLogger;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.rest.RestResource;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.SecurityContext;

@Path("/export")
public class ExportResource extends RestResource {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n(C) Copyright Example Corp.  All Rights Reserved\n\n";

	private static final ISSLogger logger = ExportLogger.singleton();

	/**
	 * Export plan
	 * 
	 * @param sc
	 *            the security context
	 * @param acceptLanguage
	 *            the accepting language
	 * @param servletContext
	 *            the servlet context
	 * @param className
	 *            the implementation class name
	 * @param exportContent
	 *            the export content
	 * @return the pdf content
	 * @throws Exception
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response export(@Context SecurityContext sc,
			@HeaderParam("Accept-Language") String acceptLanguage,
			@Context ServletContext servletContext,
			@QueryParam("className") String className,
			ExportContent exportContent) throws Exception {
		final String methodName = "export";

		if (logger.isTraceEnabled())
			logger.traceEntry(this, methodName);

		if (logger.isTraceEnabled())
			logger.trace(this, methodName, "Export content: " + exportContent);

		ClassLoader classLoader = getClass().getClassLoader();
		if (className == null) {
			ResponseBuilder response = Response.ok(new byte[] {});
			return response.build();
		}

		// reject classes that are not export services before instantiating them
		Class<? extends IFolioExportService> serviceClass = classLoader
				.loadClass(className).asSubclass(IFolioExportService.class);

		IFolioExportService service = serviceClass.newInstance();

		byte[] exportFile = service.getExportFile(servletContext, exportContent);

		ResponseBuilder response = Response.ok(exportFile);

		if (logger.isTraceEnabled()) {
			logger.traceExit(this, methodName);
		}
		return response.build();
	}

	/**
	 * Export plan
	 * 
	 * @param sc
	 *            the security context
	 * @param acceptLanguage
	 *            the accepting language
	 * @param servletContext
	 *            the servlet context
	 * @param className
	 *            the implementation class name
	 * @param exportContent
	 *            the export content
	 * @return the pdf content
	 * @throws Exception
	 */
	@Path("/mpf")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response mpfExport(@Context SecurityContext sc,
			@HeaderParam("Accept-Language") String acceptLanguage,
			@Context ServletContext servletContext,
			@QueryParam("className") String className,
			ProviderContent exportContent) throws Exception {
		final String methodName = "export";

		if (logger.isTraceEnabled())
			logger.traceEntry(this, methodName);

		if (logger.isTraceEnabled())
			logger.trace(this, methodName, "Export content: " + exportContent);

		ClassLoader classLoader = getClass().getClassLoader();
		if (className == null) {
			ResponseBuilder response = Response.ok(new byte[] {});
			return response.build();
		}

		// reject classes that are not export services before instantiating them
		Class<? extends IPEExportService> serviceClass = classLoader
				.loadClass(className).asSubclass(IPEExportService.class);

		IPEExportService service = serviceClass.newInstance();

		byte[] pdfBytes = service.getExportFile(servletContext, exportContent);

		ResponseBuilder response = Response.ok(pdfBytes);

		if (logger.isTraceEnabled()) {
			logger.traceExit(this, methodName);
		}
		return response.build();
	}

}
