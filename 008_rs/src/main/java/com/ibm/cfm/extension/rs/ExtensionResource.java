/*
 * Serves read-only JSON endpoints under /extensions: a list call that returns extensions, either
 * unfiltered or matched against optional query filters, and a lookup by numeric id. Each handler
 * resolves a locale from the security context, the locale query value and the Accept-Language
 * header. It puts the IBM-I18n-Collections header flag into a ServiceConfiguration, asks the
 * shared extension data service for data and serializes the result with the inherited jsonMapper.
 * Exceptions are turned into responses by the inherited handleException, with a status chosen by
 * exception class. traceEntry and traceExit bracket each call.
 */
package com.ibm.cfm.extension.rs;

import com.ibm.cfm.extension.Extension;
import com.ibm.cfm.extension.ExtensionDataService;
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
 * The class-level path is the prefix for both handlers, and the single-item handler adds its id
 * segment below it.
 */
@Path("/extensions")
public class ExtensionResource extends RestResource {
	 @SuppressWarnings("unused")
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n5725-P56\n\n(C) Copyright IBM Corp. 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; //$NON-NLS-1$
	
	/**
	 * A single static logger serves all instances, and trace lines are written only when it
	 * reports trace as enabled.
	 */
	private static final ISSLogger logger = ExtensionLogger.singleton();

	/*
	 * Extension data service.
	 */
	private IDataService extensionDs = null;
	
	/**
	 * Default constructor.
	 */
	public ExtensionResource() {
		// The data service comes from a singleton, so every instance of this resource calls the
		// same service object.
		extensionDs = ExtensionDataService.singleton();
	}
	
	/**
	 * Retrieves extensions.
	 * <p>
	 * Example request URIs:
	 * <ul>
	 * <li>/extensions</li>
	 * </ul>
	 * </p>
	 * 
	 * @param locale The locale that should be used for returned data in the form of language_country_variant. example:en_US or fr_Fr (optional).
	 * @param includeI18nCollections Flag that allows user's to ask for international collections of data, defaults to false (optional)
	 * @return HTTP 200 and a response containing the extensions.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@Context SecurityContext sc, @HeaderParam (HttpHeaders.ACCEPT_LANGUAGE) String acceptLanguage, 
			@DefaultValue("false") @HeaderParam ("IBM-I18n-Collections") Boolean includeI18nCollections,  
			@QueryParam("locale") String locale,
			@QueryParam("typeId") Integer type,
			@QueryParam("default") Integer defaultExtension,
			@QueryParam("solutionType") String solutionType,
			@QueryParam("name") String name) {
		final String methodName = "get"; //$NON-NLS-1$

		// The level is read once, so the trace checks at the start and end of one call use the
		// same answer.
		boolean isTraceEnabled = logger.isTraceEnabled();
		Response response = null;

		try {
			// Entry is logged inside the try, so the matching traceExit in the finally block runs
			// on every path, including exceptions.
			logger.traceEntry(this, methodName);
			
			if(isTraceEnabled) {
				logger.trace(this, methodName, "acceptLanguage="+ acceptLanguage);  //$NON-NLS-1$
				logger.trace(this, methodName, "locale="+locale);  //$NON-NLS-1$
				logger.trace(this, methodName, "includeI18nCollections"+includeI18nCollections);  //$NON-NLS-1$
			} 
			
			// L10NUtils decides the precedence between the security context, the locale query
			// value and the header, and the resulting locale goes to the service call.
			ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);
			
			ServiceConfiguration config = new ServiceConfiguration();
			// The header defaults to false when it is absent, and JAX-RS converts any value other
			// than true (in any case) to false.
			config.put("IBM-I18n-Collections", includeI18nCollections);
			
			// With no filter parameter at all, the three-argument unfiltered service call is used,
			// and supplying even one filter switches to query-by-example.
			if(type == null && defaultExtension == null && solutionType == null && name == null) {
				List<IData> extensions = this.extensionDs.get(uLocale, sc.getUserPrincipal(), config);
				
				response = Response.status(Status.OK).
						entity(jsonMapper.writeValueAsString(extensions)).
						build();
			
			} else {
				// Only supplied filters are copied onto the query. For example, ?typeId=3&name=x
				// sets typeId 3 and name x and leaves solutionType and defaultExtension as a new
				// Extension holds them.
				Extension query = new Extension();
				if(type != null) {
					query.setTypeId(type);
				}
				if(solutionType != null) {
					query.setSolutionType(solutionType);
				}
				if(defaultExtension != null) {
					query.setDefaultExtension(defaultExtension);
				}
				if(name != null){
					query.setName(name);
				}
				
				// The four-argument overload takes the query object, and the matching rules live
				// in the data service.
				List<IData>extensions = this.extensionDs.get(uLocale, sc.getUserPrincipal(), query, config);
				response = Response.status(Status.OK).
						entity(jsonMapper.writeValueAsString(extensions)).
						build();			
			}
			

			if (isTraceEnabled) {
				// The entity is already the JSON string, so this logs the exact body that is sent.
				logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());  //$NON-NLS-1$  //$NON-NLS-2$
			}

		} catch (BadRequestException e) {
			response = handleException(logger, methodName, e, Status.BAD_REQUEST.getStatusCode());
		} catch (ForbiddenException e) {
			response = handleException(logger, methodName, e, Status.FORBIDDEN.getStatusCode());
		} catch (InternalServerErrorException e) {
			response = handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
		} catch (Exception e) {
			// Anything not matched by the clauses above becomes a 500, and this handler has no
			// NotFoundException clause of its own.
			response = handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
		} finally {
			logger.traceExit(this, methodName);
		}

		return response;
	}

	/**
	 * Retrieves an extension.
	 * <p>
	 * Example request URIs:
	 * <ul>
	 * <li>/extensions/{id}</li>
	 * </ul>
	 * </p>
	 * 
	 * @param id The id of the extension.
	 * @param locale The locale that should be used for returned data.
	 * @return HTTP 200 and a response entity containing the extension. See {@link Extension} for content descriptions.
	 */
	@GET
	@Path("{id: \\d+}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response  get(@Context SecurityContext sc, @HeaderParam (HttpHeaders.ACCEPT_LANGUAGE) String acceptLanguage, 
			  @DefaultValue("false") @HeaderParam ("IBM-I18n-Collections") Boolean includeI18nCollections,  
			  @QueryParam("locale") String locale, @PathParam("id") int id) {
		// The {id: \\d+} template matches only digit-only segments, so /extensions/abc never
		// reaches this method, and a digit string too large for int matches but fails the int
		// conversion before the method runs.
		final String methodName = "get"; //$NON-NLS-1$

		boolean isTraceEnabled = logger.isTraceEnabled();
		Response response = null;

		try {
			logger.traceEntry(this, methodName);
			if(isTraceEnabled) {
				logger.trace(this, methodName, "acceptLanguage="+ acceptLanguage);  //$NON-NLS-1$
				logger.trace(this, methodName, "id="+id);  //$NON-NLS-1$
				logger.trace(this, methodName, "locale="+locale);    //$NON-NLS-1$
				logger.trace(this, methodName, "includeI18nCollections"+includeI18nCollections);  //$NON-NLS-1$
			} 
			
			ServiceConfiguration config 	= new ServiceConfiguration();
			config.put("IBM-I18n-Collections", includeI18nCollections);
			ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);
			
			// The service result is cast to Extension. If another IData type comes back, the
			// ClassCastException falls into the generic clause as a 500, and unlike the list
			// handler no result trace is written.
			Extension extension = (Extension) this.extensionDs.get(uLocale, sc.getUserPrincipal(), id, config);
			response = Response.status(Status.OK).
					entity(jsonMapper.writeValueAsString(extension)).
					build();			

			
		} catch (BadRequestException e) {
			response = handleException(logger, methodName, e, Status.BAD_REQUEST.getStatusCode());
		} catch (ForbiddenException e) {
			response = handleException(logger, methodName, e, Status.FORBIDDEN.getStatusCode());
		} catch (InternalServerErrorException e) {
			response = handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
		} catch (NotFoundException e) {
			// A NotFoundException from the service maps to 404 here, and it is only the
			// single-item handlers that have this clause.
			response = handleException(logger, methodName, e, Status.NOT_FOUND.getStatusCode());
		} catch (Exception e) {
			response = handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
		} finally {
			logger.traceExit(this, methodName);
		}

		return response;	
	}
}
