/*
 * Serves GET /teams, returning the teams from TeamDataService as a JSON array. Each request
 * resolves a locale from the security context, the locale query parameter and the Accept-Language
 * header. It then calls the shared service with that locale and the caller's principal, and
 * serializes the returned list with the jsonMapper inherited from RestResource. Any exception is
 * mapped to a 500 response by handleException. Trace entry and exit calls wrap the whole request.
 */
package com.ibm.cfm.user.rs;

import com.ibm.cfm.l10n.L10NUtils;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.SecurityLogger;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.RestResource;
import com.ibm.cfm.user.TeamDataService;
import com.ibm.icu.util.ULocale;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Team Rest Resource
 */

@Path("/teams")
public class TeamResource extends RestResource
{
   public static final String COPYRIGHT = 
         "\n\nLicensed Materials - Property of Example Vendor\n\n5725-P56\n\n"
               + "(C) Copyright Example Vendor 2015  All Rights Reserved\n\n"
               + "US Government Users Restricted Rights - Use, "
               + "duplication or disclosure restricted by GSA ADP Schedule "
               + "Contract with Example Vendor.\n\n";

   // ////////////////////////////////////////////////////////////////////////////
   // Class members
   // ////////////////////////////////////////////////////////////////////////////

   /** The logger */
   private static final ISSLogger logger = SecurityLogger.singleton();

   // ////////////////////////////////////////////////////////////////////////////
   // Instance members
   // ////////////////////////////////////////////////////////////////////////////

   /** The service */
   private TeamDataService teamDataService = null;

   // ////////////////////////////////////////////////////////////////////////////
   // Constructors
   // ////////////////////////////////////////////////////////////////////////////

   /**
    * Constructor
    */
   public TeamResource ()
   {
      // TeamDataService.singleton() supplies the service, so every TeamResource instance uses the
      // same service object.
      teamDataService = TeamDataService.singleton();
   }

   // ////////////////////////////////////////////////////////////////////////////
   // Get Method
   // ////////////////////////////////////////////////////////////////////////////

   /**
    * Return list of teams
    */
   @GET
   @Produces ("application/json")
   public Response getTeams (@Context SecurityContext sc,
                             @HeaderParam ("Accept-Language") String acceptLanguage,
                             @QueryParam ("locale") String locale,
                             @QueryParam ("uid") String uid)
   {
      final String methodName = "getTeams"; //$NON-NLS-1$
      // Reading the trace flag once avoids building the result string below when tracing is off.
      final boolean isTraceEnabled = logger.isTraceEnabled();
      Response response = null;
      try
      {
         // Placed inside the try so that traceExit in the finally block always has a matching
         // entry trace.
         logger.traceEntry(this, methodName);

         // With NON_NULL inclusion set on the inherited mapper, fields that are null are omitted
         // from each team's JSON.
         jsonMapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

         // Get locale
         final ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);
         
         // Search
         List<IData> teams = null;
         // Only the locale and the caller's principal are passed, so the service alone decides
         // which teams the caller sees.
         teams = teamDataService.get(uLocale, sc.getUserPrincipal());
         // The list becomes a JSON String before the Response is built, so serialization errors
         // are caught by the handler below.
         response = Response.status(200).entity(jsonMapper.writeValueAsString(teams)).build();    
         if (isTraceEnabled)
         {
            // The entire response body goes into the trace line, which can be long for many teams.
            logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity()); //$NON-NLS-1$
         }
         return response;
      }
      catch (Exception exp)
      {
         // Every exception type yields status 500 via handleException.
         return handleException(logger, methodName, exp, 500);
      }
      finally
      {
         // Executes whether the method returned normally or through the exception handler.
         logger.traceExit(this, methodName);
      }
   }

}
