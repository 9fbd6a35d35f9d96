/*
 * Accepts a multipart upload whose first part holds a JSON array, parses it with JSONArray.parse,
 * and returns the array's serialized text with status 200; nothing is stored. Input that is not a
 * JSON array, or any other failure, goes to handleException with 500, and the trace exit is logged
 * in every case.
 */
package com.ibm.cfm.file.rs;

import com.ibm.cfm.logger.FileLogger;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.rest.RestResource;
import com.ibm.json.java.JSONArray;

import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.wink.common.model.multipart.BufferedInMultiPart;
import org.apache.wink.common.model.multipart.InPart;

@Path("/style")
public class StyleResource extends RestResource {
	public static final String COPYRIGHT =
			"\n\nLicensed Materials - Property of Example Corp\n\n" + // begin explicit no NLS
			"5725-P56\n\n" +
			"(C) Copyright Example Corp. 2015  All Rights Reserved\n\n" +
			"US Government Users Restricted Rights - Use, duplication or " +
			"disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; //$NON-NLS-1$

	private static final ISSLogger logger = FileLogger.singleton();

	@POST
	@Path("/json")
	@Consumes("multipart/form-data")
	@Produces({ MediaType.TEXT_HTML, MediaType.APPLICATION_JSON })
	public Response uploadJson(@Context SecurityContext sc,
			@HeaderParam("Accept-Language") String acceptLanguage,
			@QueryParam("locale") String locale, BufferedInMultiPart bimp) {
		String methodName = "uploadJson"; //$NON-NLS-1$
		logger.traceEntry(this, methodName); 
		
		Response response = null;
		// Only the first part is read. An upload with no parts throws here, before the try.
		InPart part = bimp.getParts().get(0);
		try {
			JSONArray jsonArray =  JSONArray.parse(part.getInputStream());
			// The input's own formatting is not kept; the body is the array as JSONArray writes
			// it.
			response = Response.status(200).entity(jsonArray.toString()).build();
		}catch (Exception e) {
			return handleException(logger, methodName, e, 500);
		}finally{
			logger.traceExit(this, methodName);
		}
		return response;
	}
}
