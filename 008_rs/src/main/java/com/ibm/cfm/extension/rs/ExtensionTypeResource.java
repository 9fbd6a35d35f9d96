/*
 * Serves read-only JSON endpoints under /types for extension types: a list call with optional type
 * and parentId filters, and a lookup by id. Each handler derives a locale through L10NUtils,
 * places the IBM-I18n-Collections header flag in a ServiceConfiguration and queries the shared
 * extension type data service. The result is written with the inherited jsonMapper. The inherited
 * handleException turns service exceptions into responses, with a status chosen by exception
 * class, and traceEntry and traceExit bracket each call.
 */
package com.ibm.cfm.extension.rs;

import com.ibm.cfm.extension.type.ExtensionType;
import com.ibm.cfm.extension.type.ExtensionTypeDataService;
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
 * Unlike /extensions, the id sub-path here has no digit pattern, so only the int conversion of the
 * path segment decides which ids are accepted.
 */
@Path("/types")
public class ExtensionTypeResource extends RestResource {
	 @SuppressWarnings("unused")
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n5725-P56\n\n(C) Copyright IBM Corp. 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; //$NON-NLS-1$
	
	/**
	 * The logger comes from the same ExtensionLogger singleton used by ExtensionResource.
	 */
	private static final ISSLogger logger = ExtensionLogger.singleton();

	/*
	 * Extension type data service.
	 */
	private IDataService extensionTypeDs = null;
	
	/**
	 * Default constructor.
	 */
	public ExtensionTypeResource() {
		// The data service is a singleton, so all instances of this resource share one service
		// object.
		extensionTypeDs = ExtensionTypeDataService.singleton();
	}
	/**
	 * Retrieves extension types.
	 * <p>
	 * Example request URIs:
	 * <ul>
	 * <li>/types</li>
	 * </ul>
	 * </p>
	 * 
	 * @param locale The locale that should be used for returned data in the form of language_country_variant. example:en_US or fr_Fr (optional).
	 * @param includeI18nCollections Flag that allows user's to ask for international collections of data, defaults to false (optional)
	 * @param type The extension type.
	 * @param parentId The parent extension type id.
	 * @return HTTP 200 and a response containing the extension types.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@Context SecurityContext sc, @HeaderParam (HttpHeaders.ACCEPT_LANGUAGE) String acceptLanguage, 
						@DefaultValue("false") @HeaderParam ("IBM-I18n-Collections") Boolean includeI18nCollections,
						@QueryParam("locale") String locale,
						@QueryParam("type") String type, @QueryParam("parentId") Integer parentId ) {
		final String methodName = "get"; //$NON-NLS-1$

		boolean isTraceEnabled = logger.isTraceEnabled();
		Response response = null;
		
		try {
			// Entry is logged inside the try, so the finally block's traceExit pairs with it even
			// when an exception is thrown.
			logger.traceEntry(this, methodName);
			
			if(isTraceEnabled) {
				logger.trace(this, methodName, "acceptLanguage="+ acceptLanguage);  //$NON-NLS-1$
				logger.trace(this, methodName, "locale="+locale);    //$NON-NLS-1$
				logger.trace(this, methodName, "includeI18nCollections"+includeI18nCollections);  //$NON-NLS-1$
			} 
			
			ServiceConfiguration config = new ServiceConfiguration();
			// The flag is false when the header is missing, and any value other than true (in any
			// case) also converts to false.
			config.put("IBM-I18n-Collections", includeI18nCollections);
			
			// The locale is resolved from the security context, the locale query value and the
			// Accept-Language header, and is passed to whichever service overload runs.
			ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);
			
			// Every combination of the two filters takes exactly one branch below, so this stays
			// null only if the service call itself returns null.
			List<IData> extensionTypes = null;
			
			// With neither filter, the unfiltered overload is called with only the locale, the
			// principal and the config.
			if(type == null && parentId == null) {
				extensionTypes = this.extensionTypeDs.get(uLocale, sc.getUserPrincipal(), config);
			} else if(type != null && parentId != null) {
				// When both filters are given, one query carries both, so ?type=x&parentId=7 sets
				// type x and parentId 7.
				ExtensionType extensionQuery  = new ExtensionType();
				extensionQuery.setParentId(parentId);
				extensionQuery.setType(type);
				extensionTypes = this.extensionTypeDs.get(uLocale, sc.getUserPrincipal(), extensionQuery, config);

			} else if(type != null && parentId == null) {
				// When only type is given, parentId on the query stays as a new ExtensionType
				// holds it.
				ExtensionType extensionQuery  = new ExtensionType();
				extensionQuery.setType(type);
				extensionTypes = this.extensionTypeDs.get(uLocale, sc.getUserPrincipal(), extensionQuery, config);

			} else if(parentId != null && type == null) {
				// When only parentId is given, type stays unset on the query.
				ExtensionType extensionQuery  = new ExtensionType();
				extensionQuery.setParentId(parentId);
				extensionTypes =  this.extensionTypeDs.get(uLocale, sc.getUserPrincipal(), extensionQuery, config);
			}
			 
			// One response build serves all four branches, and a failure in writeValueAsString
			// falls into the generic clause as a 500.
			response = Response.status(Status.OK).
					entity(jsonMapper.writeValueAsString(extensionTypes)).
					build();			
		
			if (isTraceEnabled) {
				// The entity is the serialized JSON string, so the logged body matches what the
				// client receives.
				logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());  //$NON-NLS-1$  //$NON-NLS-2$
			}

		} catch (BadRequestException e) {
			response = handleException(logger, methodName, e, Status.BAD_REQUEST.getStatusCode());
		} catch (ForbiddenException e) {
			response = handleException(logger, methodName, e, Status.FORBIDDEN.getStatusCode());
		} catch (InternalServerErrorException e) {
			response = handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
		} catch (Exception e) {
			// The list handler has no NotFoundException clause, so such an exception reaches this
			// clause and becomes a 500.
			response = handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
		} finally {
			logger.traceExit(this, methodName);
		}

		
		return response;
	}
	/**
	 * Retrieves an extension type.
	 * <p>
	 * Example request URIs:
	 * <ul>
	 * <li>/types/{id}</li>
	 * </ul>
	 * </p>
	 * @param id The id of the extension type.
	 * @param locale The locale that should be used for returned data.
	 * @return HTTP 200 and a response entity containing the extension type. See {@link ExtensionType} for content descriptions.
	 */
	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@Context SecurityContext sc, @HeaderParam (HttpHeaders.ACCEPT_LANGUAGE) String acceptLanguage, 
						@DefaultValue("false") @HeaderParam ("IBM-I18n-Collections") Boolean includeI18nCollections, 
						@QueryParam("locale") String locale, @PathParam("id") int id) {
		final String methodName = "get"; //$NON-NLS-1$

		boolean isTraceEnabled = logger.isTraceEnabled();
		Response response = null;

		try {
			// The id is bound from the path segment, and a non-numeric segment fails the int
			// conversion in JAX-RS before this method runs.
			logger.traceEntry(this, methodName);
			if(isTraceEnabled) {
				logger.trace(this, methodName, "acceptLanguage="+ acceptLanguage);  //$NON-NLS-1$
				logger.trace(this, methodName, "id="+id);  //$NON-NLS-1$
				logger.trace(this, methodName, "locale="+locale);    //$NON-NLS-1$
				logger.trace(this, methodName, "includeI18nCollections"+includeI18nCollections);  //$NON-NLS-1$
			} 
			ServiceConfiguration config 	= new ServiceConfiguration();
			config.put("IBM-I18n-Collections", includeI18nCollections);
			ULocale uLocale 	= L10NUtils.getLocale(sc, locale, acceptLanguage);

			// The cast assumes the service returns an ExtensionType for this id, and any other
			// IData type ends in the generic clause as a 500.
			ExtensionType extensionType  = (ExtensionType) this.extensionTypeDs.get(uLocale, sc.getUserPrincipal(), id, config);
			response = Response.status(Status.OK).
					entity(jsonMapper.writeValueAsString(extensionType)).
					build();			

		} catch (BadRequestException e) {
			response = handleException(logger, methodName, e, Status.BAD_REQUEST.getStatusCode());
		} catch (ForbiddenException e) {
			response = handleException(logger, methodName, e, Status.FORBIDDEN.getStatusCode());
		} catch (InternalServerErrorException e) {
			response = handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
		} catch (NotFoundException e) {
			// A NotFoundException from the service maps to 404 for this single-item lookup.
			response = handleException(logger, methodName, e, Status.NOT_FOUND.getStatusCode());
		} catch (Exception e) {
			response = handleException(logger, methodName, e, Status.INTERNAL_SERVER_ERROR.getStatusCode());
		} finally {
			// This exit trace runs after every outcome, including a response built from a caught
			// exception.
			logger.traceExit(this, methodName);
		}

		return response;
	}
}
