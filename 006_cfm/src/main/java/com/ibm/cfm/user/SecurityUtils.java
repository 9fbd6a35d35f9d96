package com.ibm.cfm.user;

import com.ibm.cfm.authorization.Authorization;
import com.ibm.cfm.authorization.AuthorizationDataService;
import com.ibm.cfm.authorization.AuthorizationQuery;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.SecurityLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.util.List;

import javax.ws.rs.core.SecurityContext;

/**
 * Utility class for common functions needed by authorization and authentication operations.
 */
public class SecurityUtils {

	/**
	 * Codes stored as an authorization's identity type: "U" for a user entry and "R" for a role
	 * entry. The checks below compare against the code string, not the enum constant.
	 */
	public enum IdentityType  {
		U("U"),R("R");
		private String type;

		private IdentityType(String code)
		{
			type = code;
		}
		@Override
		public String toString(){
			return type;
		}
	};
	/**
	 * Obtain the user id from the security context.
	 * @param securityContext
	 * @return userid or null if securityContext is null.
	 */
	public static String getUserId(SecurityContext securityContext)
	{
		// Only a null context gives null. Otherwise the principal's name is returned as it stands.
		if (securityContext == null)
			return null;

		return securityContext.getUserPrincipal().getName();
	}

	/**
	 * Verify if this is a user authorization.
	 * @param auth
	 * @return true if this is a user authorization
	 */
	public static boolean isUser(Authorization auth)
	{
		// The constant goes first, so a null identity type gives false instead of throwing.
		if (auth != null && IdentityType.U.type.equals(auth.getIdentityType()))
			return true;

		return false;
	}

	/**
	 * Verify if this is a role authorization.
	 * @param auth
	 * @return  true if this is a role authorization
	 */
	public static boolean isRole(Authorization auth)
	{
		if (auth != null && IdentityType.R.type.equals(auth.getIdentityType()))
			return true;

		return false;
	}

	/**
	 * Check to see if the user's current role has permissions to access the requested resource
	 *
	 * @throws ForbiddenException
	 * @throws InternalServerErrorException
	 */
	public static void checkAuth(ULocale locale, Principal principal, String resourceType, int resourceId) throws ForbiddenException, InternalServerErrorException{
		final String methodName = "checkAuth";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			logger.traceEntry(SecurityUtils.class, methodName);
			String uname=principal.getName(); //get the user name from the principal

			if (uname == null)
			{
				throw new ForbiddenException("No user found attached to this request.");
			}

			//get the authorization list for the given resource
			AuthorizationQuery authQuery = new AuthorizationQuery();
			authQuery.setResourceType(resourceType);
			authQuery.setResourceId(resourceId);

			try
			{
				// An empty list means no permissions exist for this resource. Access is refused
				// before the user is looked up.
				List<IData> auths = AuthorizationDataService.singleton().get(locale, principal, authQuery);
				if (auths.isEmpty())
				{
					throw new ForbiddenException("No permissions have been set for " + resourceType + " - " + resourceId);
				}

				//get the current role of the user
				User user= UserDataService.singleton().getByUid(locale, principal, uname) ;
				// The role match below uses the user's current role. An entry for another role the
				// user holds does not grant access.
				String currentRole= user.getCurrentRole();

				//check against the list of authorizations
				for (IData idata : auths)
				{
					Authorization auth = (Authorization)idata;
					// Entries with no identity are skipped, so one bad row does not fail the whole
					// check.
					if (auth.getIdentity() == null)
					{
						if (isTraceEnabled) logger.trace(SecurityUtils.class, methodName, "Not defined identify for "+auth);
						continue;
					}
					// Only role entries count here, and the write flag is ignored. The identity is
					// known to be non-null, and a null current role never matches. The first match
					// grants access.
					if (IdentityType.R.type.equals(auth.getIdentityType())  && (auth.getIdentity().equals(currentRole)))
						return;
				}
			}catch (NotFoundException e){
				// Lookup failures are reported as server errors, not as denial. The
				// ForbiddenException thrown above is not caught and passes through unchanged.
				throw new InternalServerErrorException( e );
			}catch (BadRequestException e){
				throw new InternalServerErrorException( e );
			}catch (InternalServerErrorException e){
				throw new InternalServerErrorException( e );
			}

			// Reaching this point means no entry matched, so access is denied.
			throw new ForbiddenException("User or Role/s not authorized for this resource.");
		}
		finally{
			logger.traceExit(SecurityUtils.class, methodName);
		}
	}

	/**
	 * Check to see if the user/group has write access in the requested resource
	 *
	 * @throws ForbiddenException
	 * @throws InternalServerErrorException
	 */
	public static void checkWriteAccess(ULocale locale, Principal principal, String resourceType, int resourceId) throws ForbiddenException, InternalServerErrorException{
		final String methodName = "checkWriteAccess"; 
		try
		{
			logger.traceEntry(SecurityUtils.class, methodName);
			String uname=principal.getName(); //get the user name from the principal

			if (uname == null)
			{
				throw new ForbiddenException("No user found attached to this request.");
			}

			//get the authorization list for the given resource
			AuthorizationQuery authQuery = new AuthorizationQuery();
			authQuery.setResourceType(resourceType);
			authQuery.setResourceId(resourceId);

			try
			{
				List<IData> auths = AuthorizationDataService.singleton().get(locale, principal, authQuery);
				if (auths.isEmpty())
				{
					throw new ForbiddenException("No permissions have been set for " + resourceType + " - " + resourceId);
				}

				//get the current role of the user
				User user = UserDataService.singleton().getByUid(locale, principal, uname) ;
				String currentRole= user.getCurrentRole();

				//check against the list of authorizations for user or role
				for (IData idata : auths)
				{
					Authorization auth = (Authorization)idata;
					if (auth.getIdentity() == null)
					{
						logger.trace(SecurityUtils.class, methodName, "Not defined identify for "+auth);
						continue;
					}
					// A user entry must match the login name exactly and carry write access. It is
					// checked before the role entry, and either one returning ends the check.
					if (IdentityType.U.type.equals(auth.getIdentityType()) && uname.equals(auth.getIdentity()) && auth.getWriteAccess())
						return;

					// A role entry also needs write access. Matching the current role alone is not
					// enough.
					if (IdentityType.R.type.equals(auth.getIdentityType())  && (auth.getIdentity().equals(currentRole)) && auth.getWriteAccess())
						return;
				}
			}catch (NotFoundException e){
				throw new InternalServerErrorException( e );
			}catch (BadRequestException e){
				throw new InternalServerErrorException( e );
			}catch (InternalServerErrorException e){
				throw new InternalServerErrorException( e );
			}

			// Reached only when no entry gave write access.
			throw new ForbiddenException("User or Group/s not authorized to write access on the resource.");
		}
		finally{
			logger.traceExit(SecurityUtils.class, methodName);
		}
	}

	/** Provides logging capability */
	private static final ISSLogger logger = SecurityLogger.singleton();

	/** Copyright Materials */
	public static final String COPYRIGHT =
			"\n\nLicensed Materials - Property of IBM\n" +
					"\n5725-P56\n" +
					"\n(C) Copyright IBM Corp. 2015  All Rights Reserved\n" +
					"\nUS Government Users Restricted Rights - Use, duplication or" +
					" disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
}
