package com.ibm.cfm.journal.rs;

import com.ibm.cfm.journal.JournalDataService;
import com.ibm.cfm.journal.JournalEntry;
import com.ibm.cfm.jta.JtaUtils;
import com.ibm.cfm.l10n.L10NUtils;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.JournalLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.cfm.rest.RestResource;
import com.ibm.icu.util.ULocale;

import javax.transaction.UserTransaction;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Manage journal entries. 
 */
@Path("/entries")
public class JournalResource
	extends RestResource
{
	/**
	 * The copyright string
	 */
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\n5725-P56\n\n(C) Copyright Example Corp. 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";

	/**
	 * The logger
	 */
	private static final ISSLogger logger = JournalLogger.singleton();

	/**
	 * The delegatee
	 */
	private JournalDataService journalDs = null;

	/**
	 * Create the resource.
	 */
	public JournalResource()
	{
		// All resource instances share the same data service singleton.
		this.journalDs = JournalDataService.singleton();
	}

	/**
	 * Get a journal entry
	 *
	 * @param securityContext Injected security context
	 * @param acceptLanguage The accept-language header
	 * @param locale Optional locale argument or empty string
	 * @param name The name of the journal entry
	 * @return The HTTP response:
	 * <pre>
	 * 200 - status code for success, return JournalEntry as JSON
	 * 400 - status code for bad request
	 * 403 - status code for forbidden
	 * 404 - status code for not found
	 * 500 - status code for failure
	 * </pre>
	 */
	@GET
	@Path("{name}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response get(
		@Context SecurityContext securityContext,
		@HeaderParam(HttpHeaders.ACCEPT_LANGUAGE) String acceptLanguage,
		@QueryParam("locale") String locale,
		@PathParam("name") String name)
	{
		final String METHODNAME = "get";
		// The trace flag is read once, so the string concatenation below is skipped when tracing
		// is off.
		final boolean isTraceEnabled = logger.isTraceEnabled();

		Response response = null;
		try {
     		logger.traceEntry(this, METHODNAME);
     		if(isTraceEnabled) {
				logger.trace(this, METHODNAME, "acceptLanguage=" + acceptLanguage);
				logger.trace(this, METHODNAME, "name=" + name);
     			logger.trace(this, METHODNAME, "locale=" + locale);
     		}

     		ULocale uLocale = L10NUtils.getLocale(securityContext, locale, acceptLanguage);

     		// The result is cast, so a value of another type raises ClassCastException, which the
     		// generic catch maps to 500.
     		JournalEntry entry = (JournalEntry) journalDs.get(uLocale, securityContext.getUserPrincipal(), name);
     		// Only get marks its response as not cacheable; insert and delete set no cache
     		// control.
     		response = Response.status(Response.Status.OK).entity(jsonMapper.writeValueAsString(entry))
     			.cacheControl(noCache).build();

     		if (isTraceEnabled) {
     			logger.trace(this, METHODNAME, "result=" + response.getStatus() + ":" + response.getEntity());
     		}

    	} catch(BadRequestException bre) {
   			response = handleException(logger, METHODNAME, bre, 400);
    	} catch(ForbiddenException fe) {
   			response = handleException(logger, METHODNAME, fe, 403);
    	} catch(InternalServerErrorException isee) {
   			response = handleException(logger, METHODNAME, isee, 500);
    	} catch(NotFoundException nfe) {
   			response = handleException(logger, METHODNAME, nfe, 404);
    	} catch(Exception e) {
    		response = handleException(logger, METHODNAME, e, 500);
    	} finally {
    		logger.traceExit(this, METHODNAME);
    	}

    	return response;
	}

	/**
	 * Add a journal entry.
	 *
	 * @param securityContext Injected security context
	 * @param acceptLanguage The accept-language header
	 * @param entry The journal entry
	 * @return The HTTP response:
	 * <pre>
	 * 200 - status code for success, return JournalEntry as JSON
	 * 400 - status code for bad request
	 * 403 - status code for forbidden
	 * 500 - status code for failure
	 * </pre>
	 */
	@POST
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response insert(
		@Context SecurityContext securityContext,
		@HeaderParam(HttpHeaders.ACCEPT_LANGUAGE) String acceptLanguage,
		JournalEntry entry)
	{
		final String METHODNAME = "insert";
		final boolean isTraceEnabled = logger.isTraceEnabled();

		Response response = null;
		UserTransaction ut = null;
		try {
     		logger.traceEntry(this, METHODNAME);
     		if(isTraceEnabled) {
				logger.trace(this, METHODNAME, "acceptLanguage=" + acceptLanguage);
				logger.trace(this, METHODNAME, "entry=" + entry);
     		}

     		// insert and delete accept no locale query parameter, so only the security context and
     		// the Accept-Language header can set the locale.
     		ULocale uLocale = L10NUtils.getLocale(securityContext, null, acceptLanguage);

    		ut = JtaUtils.getUserTransaction();
    		ut.begin();

     		// entry is replaced by what create returns, so the response carries that object rather
     		// than the request body.
     		entry = (JournalEntry) journalDs.create(uLocale, securityContext.getUserPrincipal(), entry);

    		// Commit runs before the JSON is written, so an exception from serialization after
    		// this point still leads to rollback and a 500, though the entry is already committed.
    		ut.commit();

     		response = Response.status(Response.Status.OK).entity(jsonMapper.writeValueAsString(entry)).build();

     		if (isTraceEnabled) {
     			logger.trace(this, METHODNAME, "result=" + response.getStatus() + ":" + response.getEntity());
     		}

    	} catch(BadRequestException bre) {
			// ut is still null if the failure came before the transaction was obtained, so
			// rollback can receive null here; the same holds in delete.
			rollback(ut);
   			response = handleException(logger, METHODNAME, bre, 400);
    	} catch(ForbiddenException fe) {
			rollback(ut);
   			response = handleException(logger, METHODNAME, fe, 403);
    	} catch(InternalServerErrorException isee) {
			rollback(ut);
   			response = handleException(logger, METHODNAME, isee, 500);
    	} catch(Exception e) {
			rollback(ut);
   			response = handleException(logger, METHODNAME, e, 500);
    	} finally {
    		logger.traceExit(this, METHODNAME);
    	}

    	return response;
	}

	/**
	 * Delete a journal entry
	 *
	 * @param securityContext Injected security context
	 * @param acceptLanguage The accept-language header
	 * @param name The name of the journal entry
	 * @return The HTTP response:
	 * <pre>
	 * 204 - status code for success
	 * 403 - status code for forbidden
	 * 500 - status code for failure
	 * </pre>
	 */
	@DELETE
	@Path("{name}")
	public Response delete(
		@Context SecurityContext securityContext,
		@HeaderParam(HttpHeaders.ACCEPT_LANGUAGE) String acceptLanguage,
		@PathParam("name") String name)
	{
		final String METHODNAME = "delete";
		final boolean isTraceEnabled = logger.isTraceEnabled();

		Response response = null;
		UserTransaction ut = null;
		try {
     		logger.traceEntry(this, METHODNAME);
     		if(isTraceEnabled) {
				logger.trace(this, METHODNAME, "acceptLanguage=" + acceptLanguage);
				logger.trace(this, METHODNAME, "name=" + name);
     		}

     		ULocale uLocale = L10NUtils.getLocale(securityContext, null, acceptLanguage);

    		ut = JtaUtils.getUserTransaction();
    		ut.begin();

     		journalDs.delete(uLocale, securityContext.getUserPrincipal(), name);

    		ut.commit();

     		// 204 carries no entity, so the trace line below logs null as the entity.
     		response = Response.status(Response.Status.NO_CONTENT).build();

     		if (isTraceEnabled) {
     			logger.trace(this, METHODNAME, "result=" + response.getStatus() + ":" + response.getEntity());
     		}

    	} catch(ForbiddenException fe) {
			rollback(ut);
   			response = handleException(logger, METHODNAME, fe, 403);
    	} catch(InternalServerErrorException isee) {
			rollback(ut);
   			response = handleException(logger, METHODNAME, isee, 500);
    	} catch(Exception e) {
			rollback(ut);
   			response = handleException(logger, METHODNAME, e, 500);
    	} finally {
    		logger.traceExit(this, METHODNAME);
    	}

    	return response;
	}
}
