/*
 * Exposes the login page under /loginpages: GET reads it, POST creates one from a JSON body, and
 * DELETE removes it, all through LoginPageDataService acting for the caller's principal. The read
 * puts the IBM-I18n-Collections flag into a ServiceConfiguration and resolves the locale from the
 * security context, the locale query parameter and Accept-Language, while the writes resolve it
 * from the security context and Accept-Language only. Each write runs inside a JTA UserTransaction
 * begun just before the data service call and committed right after, and every catch branch calls
 * the inherited rollback before building the error response through handleException.
 */
package com.ibm.cfm.theme.rs;

import com.ibm.cfm.jta.JtaUtils;
import com.ibm.cfm.l10n.L10NUtils;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.ThemeLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.RestResource;
import com.ibm.cfm.rest.ServiceConfiguration;
import com.ibm.cfm.theme.LoginPage;
import com.ibm.cfm.theme.LoginPageDataService;
import com.ibm.icu.util.ULocale;

import javax.transaction.UserTransaction;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

@Path("/loginpages")
public class LoginPageResource extends RestResource {

   /**
    * Static, so all instances share one logger.
    */
   final private static ISSLogger logger = ThemeLogger.singleton();

   /**
    * Assigned in the constructor from LoginPageDataService.singleton(), before any request method
    * can run.
    */
   private LoginPageDataService loginDs = null;

   public LoginPageResource() {
      loginDs = LoginPageDataService.singleton();
   }

   /**
    * Answers GET /loginpages with a single login page as a JSON object, the one getFirst returns
    * for the caller and locale.
    */
   @GET
   @Produces(MediaType.APPLICATION_JSON)
   public Response get(@Context SecurityContext sc,
                       @HeaderParam("Accept-Language") String acceptLanguage,
                       @DefaultValue("false") @HeaderParam("IBM-I18n-Collections") Boolean includeI18nCollections,
                       @QueryParam("locale") String locale) {
      final String methodName = "get"; //$NON-NLS-1$
      // Captured once so the trace messages are only concatenated when tracing is enabled.
      boolean isTraceEnabled = logger.isTraceEnabled();

      Response response = null;
      try {
         logger.traceEntry(this, methodName);
         if (isTraceEnabled) {
            logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage); //$NON-NLS-1$
            logger.trace(this, methodName, "locale=" + locale); //$NON-NLS-1$
            logger.trace(this, methodName, "includeI18nCollections" + includeI18nCollections); //$NON-NLS-1$
         }

         ServiceConfiguration config = new ServiceConfiguration();
         // With @DefaultValue("false"), an absent header yields Boolean.FALSE, and JAX-RS parses
         // any value other than a case-insensitive "true" as false too.
         config.put("IBM-I18n-Collections", includeI18nCollections); //$NON-NLS-1$

         // Derive the locale from the available information
         ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);

         IData loginPage = loginDs.getFirst(uLocale, sc.getUserPrincipal(), config);

         // Serializing into a String entity means a mapper failure throws here and is reported as
         // 500 by the generic catch.
         response = Response.status(Status.OK).entity(jsonMapper.writeValueAsString(loginPage)).build();
         if (isTraceEnabled) {
            logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity()); //$NON-NLS-1$ //$NON-NLS-2$
         }
      } catch (BadRequestException e) {
         response = handleException(logger, methodName, e, 400);
      } catch (ForbiddenException e) {
         response = handleException(logger, methodName, e, 403);
      } catch (InternalServerErrorException e) {
         response = handleException(logger, methodName, e, 500);
      } catch (Exception e) {
         // Everything not caught above becomes a 500.
         response = handleException(logger, methodName, e, 500);
      } finally {
         // Runs on every path, pairing traceEntry with traceExit.
         logger.traceExit(this, methodName);
      }
      return response;
   }

   /**
    * Answers POST /loginpages; JAX-RS reads the JSON body into a LoginPage, and the object
    * returned by the data service is sent back as JSON with status 200.
    */
   @POST
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   public Response insert(@Context SecurityContext sc,
                          @HeaderParam("Accept-Language") String acceptLanguage, LoginPage loginPage) {
      final String methodName = "insert"; //$NON-NLS-1$
      boolean isTraceEnabled = logger.isTraceEnabled();

      Response response = null;
      // Declared outside the try so the catch blocks can reach it; it is still null if a failure
      // happens before the transaction is looked up.
      UserTransaction ut = null;
      try {
         logger.traceEntry(this, methodName);
         if (isTraceEnabled) {
            logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage); //$NON-NLS-1$
            logger.trace(this, methodName, "loginPage=" + loginPage); //$NON-NLS-1$
         }

         // Derive the locale from the available information
         ULocale uLocale = L10NUtils.getLocale(sc, null, acceptLanguage);

         // Start the transaction
         ut = JtaUtils.getUserTransaction();
         // begin must precede create so the insert runs inside this transaction and the catches
         // can undo it with rollback.
         ut.begin();
         // The cast expects create to return a LoginPage; any other type throws ClassCastException
         // before commit, which the generic catch rolls back and reports as 500.
         loginPage = (LoginPage) loginDs.create(uLocale, sc.getUserPrincipal(), loginPage);
         // Committing before serializing means the JSON below describes an object whose insert has
         // already been committed.
         ut.commit();

         response = Response.status(Status.OK).entity(jsonMapper.writeValueAsString(loginPage)).build();
         if (isTraceEnabled) {
            logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity()); //$NON-NLS-1$ //$NON-NLS-2$
         }
      } catch (BadRequestException e) {
         // Roll back first so the failed insert is undone, then report 400.
         rollback(ut);
         response = handleException(logger, methodName, e, 400);
      } catch (InternalServerErrorException e) {
         rollback(ut);
         response = handleException(logger, methodName, e, 500);
      } catch (Exception e) {
         rollback(ut);
         // Any other exception is rolled back and reported as 500.
         response = handleException(logger, methodName, e, 500);
      } finally {
         logger.traceExit(this, methodName);
      }
      return response;
   }

   /**
    * Answers DELETE /loginpages; nothing is consumed or produced, and on success the reply is 204
    * with no body.
    */
   @DELETE
   public Response delete(@Context SecurityContext sc,
                          @HeaderParam("Accept-Language") String acceptLanguage) {
      final String methodName = "delete"; //$NON-NLS-1$
      boolean isTraceEnabled = logger.isTraceEnabled();

      Response response = null;
      UserTransaction ut = null;
      try {
         logger.traceEntry(this, methodName);
         if (isTraceEnabled) {
            logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage); //$NON-NLS-1$
         }

         // Derive the locale from the available information
         ULocale uLocale = L10NUtils.getLocale(sc, null, acceptLanguage);

         // Start the transaction
         ut = JtaUtils.getUserTransaction();
         // The delete runs between begin and commit, so a failure in deleteLoginPage is undone by
         // rollback in the catch blocks.
         ut.begin();
         loginDs.deleteLoginPage(uLocale, sc.getUserPrincipal());
         ut.commit();

         // NO_CONTENT carries no entity, so the trace below logs the status followed by null, as
         // in result=204:null.
         response = Response.status(Status.NO_CONTENT).build();
         if (isTraceEnabled) {
            logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity()); //$NON-NLS-1$ //$NON-NLS-2$
         }
      } catch (InternalServerErrorException e) {
         rollback(ut);
         response = handleException(logger, methodName, e, 500);
      } catch (Exception e) {
         rollback(ut);
         // Any exception other than InternalServerErrorException also ends as a 500 after
         // rollback.
         response = handleException(logger, methodName, e, 500);
      } finally {
         logger.traceExit(this, methodName);
      }
      return response;
   }
}
