/*
 * Exposes user data under /users through three endpoints: a filtered list (GET /users), a single
 * user (GET /users/{uid}) and an update of one user (PUT /users/{uid}). Each endpoint resolves a
 * locale through L10NUtils and passes it, with the caller's principal, to the shared
 * UserDataService. The two GET methods write JSON with the static objectMapper, while the PUT
 * method reads and writes with the jsonMapper inherited from RestResource. Access rules differ by
 * endpoint. Admins see details and any single user. Other callers get details only when asking for
 * themselves alone and may read only their own record. Every caller, admin or not, may update only
 * their own user. Failures are mapped to HTTP statuses through handleException.
 */
package com.ibm.cfm.user.rs;

import com.ibm.cfm.exceptions.ISSException;
import com.ibm.cfm.l10n.L10NUtils;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.SecurityLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.cfm.rest.RestResource;
import com.ibm.cfm.user.SecurityUtils;
import com.ibm.cfm.user.User;
import com.ibm.cfm.user.UserDataService;
import com.ibm.cfm.user.UserQuery;
import com.ibm.icu.util.ULocale;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * User Rest Resource
 */

@Path("/users")
public class UserResource extends RestResource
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

   /**
    * The mapper is static and public, so one instance is shared by every UserResource and by any
    * other code that reaches it.
    */
   public static ObjectMapper objectMapper = new ObjectMapper();

   // ////////////////////////////////////////////////////////////////////////////
   // Instance members
   // ////////////////////////////////////////////////////////////////////////////

   /** The service */
   private UserDataService userDataService = null;

   // ////////////////////////////////////////////////////////////////////////////
   // Constructors
   // ////////////////////////////////////////////////////////////////////////////

   /**
    * Constructor
    */
   public UserResource ()
   {
      // Each construction reapplies NON_NULL inclusion to the shared mapper, so null user fields
      // are left out of GET responses.
      objectMapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
      // All instances share the service returned by UserDataService.singleton().
      userDataService = UserDataService.singleton();
   }

   // ////////////////////////////////////////////////////////////////////////////
   // Get Method
   // ////////////////////////////////////////////////////////////////////////////

   /**
    * Return list of users
    */
   @GET
   @Produces ("application/json")
   public Response get (@Context SecurityContext sc,
                        @HeaderParam ("Accept-Language") String acceptLanguage,
                        @QueryParam ("locale") String locale,
                        @DefaultValue ("*") @QueryParam ("uid") List<String> uid,
                        @DefaultValue ("true") @QueryParam ("details") boolean details,
                        @QueryParam ("team") String team)
   {
      final String methodName = "get"; //$NON-NLS-1$
      final boolean isTraceEnabled = logger.isTraceEnabled();
      Response response = null;
      try
      {
         logger.traceEntry(this, methodName);
         // The raw inputs are traced only when tracing is on, before any access decision changes
         // them.
         if (isTraceEnabled)
         {
            logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage);
            logger.trace(this, methodName, "uid=" + uid);
            logger.trace(this, methodName, "locale=" + locale);
         }
         // The list always has at least one element here, because without any uid parameter the
         // default yields ["*"].
         String reqUid = uid.get(0);
         // Only admins, or users asking solely for themselves, get details
         if (!isAdminUser(sc) && (!reqUid.equals(sc.getUserPrincipal().getName()) || uid.size() > 1))
         {
            // A non-admin loses details when the first uid is not their own or when more than one
            // uid is given. For example, caller "alice" with uid=alice keeps the requested value.
            // With uid=alice&uid=bob, or with the default "*", details is forced to false.
            details = false;
         }

         // Get locale
         final ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);
         
         // The query carries the possibly downgraded details flag, all requested uids and the
         // optional team filter, which may be null when absent.
         UserQuery query = new UserQuery();
         query.setDetails(details);
         query.setUids(uid);
         query.setTeam(team);
         
         // Search
         List<IData> users = null;
         // The principal is passed along, leaving any further per-caller filtering to the service.
         users = userDataService.get(uLocale, sc.getUserPrincipal(), query);
         // Serialized with the shared objectMapper, which carries the NON_NULL setting from the
         // constructor.
         response = Response.status(200).entity(objectMapper.writeValueAsString(users)).build();
         if (isTraceEnabled)
         {
            logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity());
         }
         return response;
      }
      catch (Exception exp)
      {
         // Any exception in the list path becomes a 500 response.
         return handleException(logger, methodName, exp, 500);
      }
      finally
      {
         logger.traceExit(this, methodName);
      }
   }

   // ////////////////////////////////////////////////////////////////////////////
   // Get Method By UserName
   // ////////////////////////////////////////////////////////////////////////////

   /**
    * Return the user with the specified UID
    */
   @Path ("/{uid}")
   @GET
   @Produces ("application/json")
   public Response get (@Context SecurityContext sc,
                        @HeaderParam ("Accept-Language") String acceptLanguage,
                        @QueryParam ("locale") String locale,
                        @PathParam ("uid") String uid)
   {
      // The trace name differs from the Java method name, which distinguishes this overload from
      // the list endpoint in logs.
      final String methodName = "getByUid"; //$NON-NLS-1$
      final boolean isTraceEnabled = logger.isTraceEnabled();
      Response response = null;
      try
      {
         logger.traceEntry(this, methodName);
         if (isTraceEnabled)
         {
            logger.trace(this, methodName, "acceptLanguage=" + acceptLanguage); //$NON-NLS-1$
            logger.trace(this, methodName, "uid=" + uid); //$NON-NLS-1$
            logger.trace(this, methodName, "locale=" + locale); //$NON-NLS-1$
         }

         // Admins skip the ownership check and may read any uid.
         if (!isAdminUser(sc))
         {
            String callerUid = sc.getUserPrincipal().getName();
            // The comparison is case-sensitive, so caller "alice" requesting "Alice" is refused.
            if (!callerUid.equals(uid))
            {
               // The refusal returns an empty 403 before any service call; the finally block still
               // traces the exit.
               return Response.status(403).build();
            }
         }

         // Get locale
         final ULocale uLocale = L10NUtils.getLocale(sc, locale, acceptLanguage);

         // Search
         User user = null;
         user = userDataService.getByUid(uLocale, sc.getUserPrincipal(), uid);
         response = Response.status(200).entity(objectMapper.writeValueAsString(user)).build();
         if (isTraceEnabled)
         {
            logger.trace(this, methodName, "result=" + response.getStatus() + ":" + response.getEntity()); //$NON-NLS-1$
         }
         return response;
      }
      catch (NotFoundException exp)
      {
         // A NotFoundException from the service becomes 404; it must be caught before the general
         // Exception branch to get that status.
         return handleException(logger, methodName, exp, 404);
      }
      catch (Exception exp)
      {
         // All other failures map to 500.
         return handleException(logger, methodName, exp, 500);
      }
      finally
      {
         logger.traceExit(this, methodName);
      }
   }

   // ////////////////////////////////////////////////////////////////////////////
   // Update Method
   // ////////////////////////////////////////////////////////////////////////////

   /**
    * Update a user
    */
   @PUT
   @Path("{uid}")
   @Consumes("application/json")
   @Produces("application/json")
   public Response updateUser ( @Context SecurityContext sc,
                                @HeaderParam("Accept-Language") String acceptLanguage,
                                @PathParam("uid") String uid,
                                String content ) 
                                throws ISSException
   {
      final String methodName = "updateUser";
      final boolean isTraceEnabled = logger.isTraceEnabled ();
      Response response = null; 
      
      try
      {
         logger.traceEntry ( this, methodName );
         if ( isTraceEnabled )
         {
            // The full request body is traced, so user content appears in trace logs when tracing
            // is enabled.
            logger.trace ( this, methodName, "acceptLanguage=" + acceptLanguage );
            logger.trace ( this, methodName, "uid=" + uid );
            logger.trace ( this, methodName, "content=" + content );
         } 
                 
         // Get locale
         final ULocale uLocale = L10NUtils.getLocale( sc, null, acceptLanguage );
         
         // Unpack the content into a User object.  If this can't be done,
         // the formatting of the content is incorrect and we'll return a bad
         // request error.
         
         final User user = 
                  jsonMapper.readValue( content, User.class ) ;

         // The caller's id comes from SecurityUtils here, whereas the GET endpoints use the
         // principal's name directly.
         String callerUid =  SecurityUtils.getUserId(sc);
       
         // If the requested ID doesn't match the case-sensitive user ID in the
         // content, then we have a malformed request.
         if (user == null || ! uid.equals( user.uid ) )
         {
            // A missing body object or a body uid differing from the path gives 400. This is
            // checked before ownership, so "alice" sending body uid "bob" to /users/alice gets
            // 400, not 403.
            return Response.status(400).build();
         }

         // Users may only update themselves.
         if ( !callerUid.equals( uid ) )
         {
            // Unlike the GET endpoints, there is no admin exception: even an admin may only update
            // their own uid.
            return Response.status(403).build();
         }
         
         // Update the user.
         final User updatedUser = (User) userDataService.update (uLocale, sc.getUserPrincipal(), user );

         // The updated user is written with the inherited jsonMapper, not the static objectMapper
         // used by the GET methods.
         response = Response.status(200).entity(jsonMapper.writeValueAsString(updatedUser)).build();
         if ( isTraceEnabled )
         {
            logger.trace ( this, methodName, "result=" + response.getStatus() + ":" + response.getEntity() );
         }
         
         return response;
      }
      catch ( JsonParseException exp )
      {
         // Body text that is not valid JSON is reported as 400.
         return handleException(logger, methodName, exp, 400);
      }
      catch ( JsonMappingException exp )
      {
         // JSON that cannot be mapped onto a User is also reported as 400.
         return handleException(logger, methodName, exp, 400);
      }
      catch ( BadRequestException exp )
      {
         // A BadRequestException raised during the update maps to 400 as well.
         return handleException(logger, methodName, exp, 400);
      }
      catch ( Exception exp )
      {
         // Any remaining exception, including service failures, becomes 500.
         return handleException(logger, methodName, exp, 500);
      }
      finally
      {
         logger.traceExit ( this, methodName );
      }
   }

}
