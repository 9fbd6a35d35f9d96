/*
 * Serves color schemes as JSON over REST under /schemes, either as a full list or as one scheme
 * picked by name. Both GET methods follow the same path: trace the inputs, put the
 * IBM-I18n-Collections flag into a fresh ServiceConfiguration, resolve a ULocale from the security
 * context, the locale query parameter and the Accept-Language header, ask ColorSchemeDataService
 * for data as the calling user, and serialize the result with the inherited jsonMapper. Failures
 * become responses from the inherited handleException, with a status code chosen by exception
 * type, and a finally block closes the entry trace on every path.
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
import com.ibm.cfm.theme.ColorSchemeDataService;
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

@Path("/schemes")
public class ColorSchemeResource extends RestResource {

   /**
    * Static, so one logger is shared by every instance of this resource.
    */
   final private static ISSLogger logger = ThemeLogger.singleton();

   /**
    * Set in the constructor, so it is non-null before any request method runs.
    */
   private ColorSchemeDataService schemeDs = null;

   public ColorSchemeResource() {
      schemeDs = ColorSchemeDataService.singleton();
   }

   /**
    * Answers GET /schemes with a JSON array of the schemes the data service returns for the
    * caller's principal and resolved locale.
    */
   @GET
   @Produces(MediaType.APPLICATION_JSON)
   public Response getAll(@Context SecurityContext sc,
                          @HeaderParam("Accept-Language") String acceptLanguage,
                          @DefaultValue("false") @HeaderParam("IBM-I18n-Collections") Boolean includeI18nCollections,
                          @QueryParam("locale") String locale) {
      final String methodName = "getAll"; //$NON-NLS-1$
      // Read once so the trace strings below are only concatenated when tracing is on.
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
         // Because of @DefaultValue("false"), a missing header arrives as Boolean.FALSE, and
         // JAX-RS parses any value other than a case-insensitive "true" as false too.
         config.put("IBM-I18n-Collections", includeI18nCollections); //$NON-NLS-1$

         // Derive the locale from the available information
         ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);

         // The principal from the injected SecurityContext is passed on so the data service works
         // for the calling user.
         List<IData> schemes = schemeDs.get(uLocale, sc.getUserPrincipal(), config);

         // The entity is the already serialized JSON string, so a mapper failure throws here and
         // lands in the generic catch as a 500.
         response = Response.status(Status.OK).entity(jsonMapper.writeValueAsString(schemes)).build();
         if (isTraceEnabled) {
            logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity()); //$NON-NLS-1$ //$NON-NLS-2$
         }
      } catch (BadRequestException e) {
         // The specific catches sit before the generic Exception catch; each maps one exception
         // type to its HTTP status, here 400.
         response = handleException(logger, methodName, e, 400);
      } catch (ForbiddenException e) {
         response = handleException(logger, methodName, e, 403);
      } catch (InternalServerErrorException e) {
         response = handleException(logger, methodName, e, 500);
      } catch (Exception e) {
         // Any exception not matched above, from the data service or the JSON mapper, becomes a
         // 500.
         response = handleException(logger, methodName, e, 500);
      } finally {
         // Runs on success and failure alike, so each traceEntry is paired with a traceExit.
         logger.traceExit(this, methodName);
      }
      return response;
   }

   /**
    * Answers GET /schemes/{name}; for example GET /schemes/dark binds name to "dark" and returns
    * that one scheme as a JSON object.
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

         // Same inputs as getAll plus the name, which selects the single-scheme overload of get.
         IData scheme = schemeDs.get(uLocale, sc.getUserPrincipal(), name, config);

         response = Response.status(Status.OK).entity(jsonMapper.writeValueAsString(scheme)).build();
         if (isTraceEnabled) {
            logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity()); //$NON-NLS-1$ //$NON-NLS-2$
         }
      } catch (BadRequestException e) {
         response = handleException(logger, methodName, e, 400);
      } catch (NotFoundException e) {
         // Only this by-name route has a 404 branch, used when the data service throws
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
