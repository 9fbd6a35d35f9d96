/*
 * Serves pages as JSON under /pages, as a list or as one page picked by name, read through
 * ThemeDataService for the calling user. Each GET traces its inputs, puts the IBM-I18n-Collections
 * flag into a fresh ServiceConfiguration, resolves a ULocale from the security context, the locale
 * query parameter and the Accept-Language header, fetches the data and serializes it with the
 * inherited jsonMapper. Exceptions are sorted by type into 400, 403 or 500 responses, plus 404 on
 * the by-name route, each built by the inherited handleException, and a finally block closes the
 * entry trace on every path.
 */
package com.ibm.cfm.theme.rs;

import com.ibm.cfm.l10n.L10NUtils;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.ThemeLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.cfm.rest.RestResource;
import com.ibm.cfm.rest.ServiceConfiguration;
import com.ibm.cfm.theme.ThemeDataService;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

@Path("/pages")
public class PageResource extends RestResource {

   /**
    * Static, so one logger serves every instance.
    */
   final private static ISSLogger logger = ThemeLogger.singleton();

   /**
    * Set in the constructor from ThemeDataService.singleton(), so it is ready before any request
    * method runs.
    */
   private ThemeDataService themeDs = null;

   public PageResource() {
      themeDs = ThemeDataService.singleton();
   }

   /**
    * Answers GET /pages with a JSON array of the pages the data service returns for the caller and
    * locale.
    */
   @GET
   @Produces(MediaType.APPLICATION_JSON)
   public Response getAll(@Context SecurityContext sc,
                          @HeaderParam("Accept-Language") String acceptLanguage,
                          @DefaultValue("false") @HeaderParam("IBM-I18n-Collections") Boolean includeI18nCollections,
                          @QueryParam("locale") String locale) {
      final String methodName = "getAll"; //$NON-NLS-1$
      // Read once so trace strings are only built when tracing is on.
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
         // A missing header gives Boolean.FALSE through @DefaultValue("false"), and any value
         // other than a case-insensitive "true" also parses as false.
         config.put("IBM-I18n-Collections", includeI18nCollections); //$NON-NLS-1$

         // Derive the locale from the available information
         ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);

         // The principal from the injected SecurityContext lets the data service read as the
         // calling user.
         List<IData> pages = themeDs.get(uLocale, sc.getUserPrincipal(), config);

         // The entity is a ready JSON string, so a serialization failure throws here and is
         // reported as 500 by the generic catch.
         response = Response.status(Status.OK).entity(jsonMapper.writeValueAsString(pages)).build();
         if (isTraceEnabled) {
            logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity()); //$NON-NLS-1$ //$NON-NLS-2$
         }
      } catch (BadRequestException e) {
         // Specific exception types must be caught before the generic Exception; this one maps to
         // 400.
         response = handleException(logger, methodName, e, 400);
      } catch (ForbiddenException e) {
         response = handleException(logger, methodName, e, 403);
      } catch (InternalServerErrorException e) {
         response = handleException(logger, methodName, e, 500);
      } catch (Exception e) {
         // Anything not matched above becomes a 500.
         response = handleException(logger, methodName, e, 500);
      } finally {
         // Runs on every path, so each traceEntry has a matching traceExit.
         logger.traceExit(this, methodName);
      }
      return response;
   }

   /**
    * Answers GET /pages/{name}; for example GET /pages/home binds name to "home" and returns that
    * page as a JSON object.
    */
   @GET
   @Path("{name}")
   @Produces(MediaType.APPLICATION_JSON)
   public Response getByName(@Context SecurityContext sc,
                             @HeaderParam("Accept-Language") String acceptLanguage,
                             @DefaultValue("false") @HeaderParam("IBM-I18n-Collections") Boolean includeI18nCollections,
                             @QueryParam("locale") String locale, @PathParam("name") String name) {
      final String methodName = "getByName"; //$NON-NLS-1$
      boolean isTraceEnabled = logger.isTraceEnabled();

      Response response = null;
      try {
         logger.traceEntry(this, methodName);
         if (isTraceEnabled) {
            logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage); //$NON-NLS-1$
            logger.trace(this, methodName, "locale=" + locale); //$NON-NLS-1$
            logger.trace(this, methodName, "name=" + name); //$NON-NLS-1$
            logger.trace(this, methodName, "includeI18nCollections" + includeI18nCollections); //$NON-NLS-1$
         }

         ServiceConfiguration config = new ServiceConfiguration();
         config.put("IBM-I18n-Collections", includeI18nCollections); //$NON-NLS-1$

         // Derive the locale from the available information
         ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);

         // Same inputs as getAll plus the name, which selects the single-page overload of get.
         IData page = themeDs.get(uLocale, sc.getUserPrincipal(), name, config);

         response = Response.status(Status.OK).entity(jsonMapper.writeValueAsString(page)).build();
         if (isTraceEnabled) {
            logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity()); //$NON-NLS-1$ //$NON-NLS-2$
         }
      } catch (BadRequestException e) {
         response = handleException(logger, methodName, e, 400);
      } catch (NotFoundException e) {
         // Only this by-name route has a 404 branch, taken when the data service throws
         // NotFoundException.
         response = handleException(logger, methodName, e, 404);
      } catch (ForbiddenException e) {
         response = handleException(logger, methodName, e, 403);
      } catch (InternalServerErrorException e) {
         response = handleException(logger, methodName, e, 500);
      } catch (Exception e) {
         response = handleException(logger, methodName, e, 500);
      } finally {
         logger.traceExit(this, methodName);
      }
      return response;
   }
}
