package com.ibm.cfm.extension.rs;

import com.ibm.cfm.extension.solution.extension.SolutionExtension;
import com.ibm.cfm.extension.solution.extension.SolutionExtensionDataService;
import com.ibm.cfm.l10n.L10NUtils;
import com.ibm.cfm.logger.ExtensionLogger;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.IDataService;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.cfm.rest.RestResource;
import com.ibm.cfm.rest.ServiceConfiguration;
import com.ibm.icu.util.ULocale;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

/**
 * Provides RESTful access to solution extensions.
 */
@Path("/solutions")
public class SolutionExtensionResource extends RestResource {
	 @SuppressWarnings("unused")
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n5725-P56\n\n(C) Copyright IBM Corp. 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; //$NON-NLS-1$
	
	/**
	 * One static logger serves all instances. Tracing is checked per call, not cached across
	 * requests.
	 */
	private static final ISSLogger logger = ExtensionLogger.singleton();
	
	/*
	 * Solution extension data service.
	 */
	private IDataService solutionExtensionDs = null;
	
	/**
	 * Default constructor.
	 */
	public SolutionExtensionResource() {
		// Shared singleton service, created by the runtime through this no-argument constructor.
		solutionExtensionDs = SolutionExtensionDataService.singleton();
	}
	/**
	 * Retrieves solution extensions.
	 * <p>
	 * Example request URIs:
	 * <ul>
	 * <li>/solutions</li>
	 * </ul>
	 * </p>
	 * 
	 * @param sc	Security context to get user and roles for authentication and authorization
	 * @param acceptLanguage locale language string
	 * @param includeI18nCollections I18N flag for collection returns -- defaults to false unless set to true in header
	 * @param locale overrides the locale given in the Accept-Language header
	 * @param extensionId if given filter by extension id (default: none)
	 * @param extensionType filter specific type (default: none)
	 * @param solutionType filter by specific solution type (default: none)
	 * @param associatedId filter by associatedId (default: none)
	 * 
	 * @return HTTP 200 and a response containing the solution extensions.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@Context SecurityContext sc, @HeaderParam (HttpHeaders.ACCEPT_LANGUAGE) String acceptLanguage, @DefaultValue("false") @HeaderParam ("IBM-I18n-Collections") Boolean includeI18nCollections, @QueryParam("locale") String locale,
						@QueryParam("extensionId") Integer extensionId, @QueryParam("extensionType") Integer extensionType, @QueryParam("solutionType") String solutionType, @QueryParam("associatedId") Integer associatedId) {
		final String methodName = "get"; //$NON-NLS-1$

		boolean isTraceEnabled = logger.isTraceEnabled();
		Response response = null;
		
		try {
			logger.traceEntry(this, methodName);
			
			// Guarded so none of the seven trace strings are built when tracing is off.
			if(isTraceEnabled) {
				logger.trace(this, methodName, "acceptLanguage="+ acceptLanguage);  //$NON-NLS-1$
				logger.trace(this, methodName, "includeI18nCollections"+includeI18nCollections);  //$NON-NLS-1$
				logger.trace(this, methodName, "locale="+locale); //$NON-NLS-1$
				logger.trace(this, methodName, "extensionId="+extensionId);//$NON-NLS-1$
				logger.trace(this, methodName, "extensionType="+extensionType); //$NON-NLS-1$
				logger.trace(this, methodName, "solutionType="+solutionType); //$NON-NLS-1$
				logger.trace(this, methodName, "associatedId="+associatedId); //$NON-NLS-1$
			} 
			ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);

			ServiceConfiguration config = new ServiceConfiguration();
			// Never null because of @DefaultValue("false"). Any header text other than "true" in
			// some letter case becomes false.
			config.put("IBM-I18n-Collections", includeI18nCollections);
			
			if(extensionId == null && extensionType == null && associatedId == null && solutionType == null) {
				List<IData> extensions = this.solutionExtensionDs.get(uLocale, sc.getUserPrincipal(), config);

				response = Response.status(Status.OK).
						entity(jsonMapper.writeValueAsString(extensions)).
						build();
			}
			
			else {
				// All four filters are set even when absent, so the query object carries null for
				// each one not given in the request.
				SolutionExtension query = new SolutionExtension();
				query.setTypeId(extensionType);
				query.setSolutionType(solutionType);
				query.setAssociatedId(associatedId);
				query.setExtensionId(extensionId);
				List<IData> solutionExtensions = this.solutionExtensionDs.get(uLocale, sc.getUserPrincipal(), query, config);
				response = Response.status(Status.OK).
						entity(jsonMapper.writeValueAsString(solutionExtensions)).
						build();
			}
			

			if (isTraceEnabled) {
				// The logged entity is the serialized JSON string, which grows with the number of
				// solution extensions returned.
				logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());  //$NON-NLS-1$  //$NON-NLS-2$
			}

		} catch (BadRequestException e) {
			response = handleException(logger, methodName, e, Status.BAD_REQUEST.getStatusCode());
		} catch (ForbiddenException e) {
			response = handleException(logger, methodName, e, Status.FORBIDDEN.getStatusCode());
		} catch (InternalServerErrorException e) {
			response = handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
		} catch (Exception e) {
			// Any other failure, including JSON serialization, becomes a 500. This catch has to
			// stay after the specific ones.
			response = handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
		} finally {
			logger.traceExit(this, methodName);
		}

		
		return response;
	}
	/**
	 * Retrieves a solution extension.
	 * <p>
	 * Example request URIs:
	 * <ul>
	 * <li>/solutions/{id}</li>
	 * </ul>
	 * </p>
	 * @param acceptLanguage locale language string
	 * @param includeI18nCollections I18N flag for collection returns -- defaults to false unless set to true in header
	 * @param locale overrides the locale given in the Accept-Language header
	 * @param id solution extension id
	 * 
	 * @return HTTP 200 and a response entity containing the solution extension. See {@link SolutionExtension} for content descriptions.
	 */
	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@Context SecurityContext sc, @HeaderParam (HttpHeaders.ACCEPT_LANGUAGE) String acceptLanguage, @DefaultValue("false") @HeaderParam ("IBM-I18n-Collections") Boolean includeI18nCollections, @QueryParam("locale") String locale, @PathParam("id") int id) {
			final String methodName = "get"; //$NON-NLS-1$

		boolean isTraceEnabled = logger.isTraceEnabled();
		Response response = null;
		
		try {
			// Entry is logged inside the try, so the traceExit in the finally always follows it,
			// even when an exception is caught.
			logger.traceEntry(this, methodName);
			if(isTraceEnabled) {
				logger.trace(this, methodName, "acceptLanguage="+ acceptLanguage);  //$NON-NLS-1$
				logger.trace(this, methodName, "includeI18nCollections"+includeI18nCollections);  //$NON-NLS-1$
				logger.trace(this, methodName, "id="+id);  //$NON-NLS-1$
				logger.trace(this, methodName, "locale="+locale);  //$NON-NLS-1$
			} 
			
			ServiceConfiguration config 	= new ServiceConfiguration();
			config.put("IBM-I18n-Collections", includeI18nCollections);
			ULocale uLocale 	= L10NUtils.getLocale(sc, locale, acceptLanguage);

			// The cast assumes a SolutionExtension comes back for an id. A different type throws
			// ClassCastException, which the generic catch turns into a 500.
			SolutionExtension solutionExtension  = (SolutionExtension) this.solutionExtensionDs.get(uLocale, sc.getUserPrincipal(), id, config);
			response = Response.status(Status.OK).
					entity(jsonMapper.writeValueAsString(solutionExtension)).
					build();			

		} catch (BadRequestException e) {
			response = handleException(logger, methodName, e, Status.BAD_REQUEST.getStatusCode());
		} catch (ForbiddenException e) {
			response = handleException(logger, methodName, e, Status.FORBIDDEN.getStatusCode());
		} catch (InternalServerErrorException e) {
			response = handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
		} catch (NotFoundException e) {
			// Placed before the generic catch so an unknown id yields 404. A non-integer id fails
			// the int conversion earlier, and the runtime answers with 404 itself.
			response = handleException(logger, methodName, e, Status.NOT_FOUND.getStatusCode());
		} catch (Exception e) {
			response = handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
		} finally {
			logger.traceExit(this, methodName);
		}

		return response;
	}
}
