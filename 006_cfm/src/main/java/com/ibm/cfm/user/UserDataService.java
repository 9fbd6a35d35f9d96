/*
 * Reads and updates users by passing each request to the SecurityDataService singleton, after
 * checking that the query or payload has the expected type. Callers reach it through the lazily
 * created singleton(). getByUid and get(Principal) return the User record that SecurityUtils reads
 * the current role from. getCalendarType resolves a user's calendar and falls back to a default
 * when none is set. Each call is wrapped in trace entry and exit logging, and the exit is logged
 * in a finally block so it is recorded even when an exception is thrown.
 */
package com.ibm.cfm.user;

import com.ibm.cfm.i18n.I18nDataService;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.SecurityLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.DataServiceImpl;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.util.List;

/**
 * Data access object for REST operations on {@link User} objects
 */
public class UserDataService extends DataServiceImpl
{
	/** Copyright Materials */
	public static final String COPYRIGHT =
			"\n\nLicensed Materials - Property of IBM\n" +
					"\n5725-P56\n" +
					"\n(C) Copyright IBM Corp. 2015  All Rights Reserved\n" +
					"\nUS Government Users Restricted Rights - Use, duplication or" +
					" disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

	private static final ISSLogger logger = SecurityLogger.singleton();

	/**	Needed to give static methods access to logger */
	private static final Class<UserDataService>
		thisClass = UserDataService.class;

	/** Singleton instance */
	private static volatile UserDataService
		singleton;

	/**
	 * Return singleton instance
	 * @return UserDataService singleton
	 */
	public static UserDataService singleton()
	{
		final String methodName = "singleton";
		try
		{
			logger.traceEntry( thisClass, methodName );
			// Double-checked locking: the outer test avoids taking the lock once the instance
			// exists, and the inner test stops two threads that both saw null from each creating
			// an instance. Because the field is volatile, other threads only see a fully
			// constructed object.
			if( singleton == null )
			{
				synchronized( UserDataService.class )
				{
					if( singleton == null )
					{
						singleton = new UserDataService();
					}
				}
			}
			return singleton;
		}
		finally
		{
			logger.traceExit( thisClass, methodName );
		}
	}

	/**
	 * Reads the user list from the service.
	 *
	 * @return list of users.
	 */
	@Override
	public List<IData> get( ULocale locale, Principal principal, IData query )
	throws InternalServerErrorException, BadRequestException
	{
		final String methodName = "get";
		try
		{
			logger.traceEntry( this, methodName );
			// Only UserQuery instances are accepted. Any other type, and also null because
			// instanceof is false for null, fails with BadRequestException before
			// SecurityDataService is called.
			if (!(query instanceof UserQuery)) 
				throw new BadRequestException();
			
			return SecurityDataService.singleton().getUsers( locale, principal, query );
		}
		finally
		{
			logger.traceExit( this, methodName );
		}
	}

	public User getByUid( ULocale locale, Principal principal, String uid )
			throws NotFoundException, InternalServerErrorException
	{
		final String methodName = "get";
		try
		{
			logger.traceEntry( this, methodName );

			UserQuery query = new UserQuery();
			query.uid = uid;
			// The user is looked up by uid directly. SecurityUtils calls this to read the user's
			// current role, and it turns a NotFoundException from here into an
			// InternalServerErrorException.
			return (User)SecurityDataService.singleton().getUser( locale, principal, uid) ;
		}
		finally
		{
			logger.traceExit( this, methodName );
		}
	}
	
	/**
	 * Read the user information for the caller (principal)
	 * 
	 * @throws NotFoundException
	 * @throws InternalServerErrorException
	 */
	public User get( Principal principal ) throws NotFoundException, InternalServerErrorException{
		User user = null;
		// This overload takes no locale, so it builds one from the I18nDataService default. The
		// principal must be non-null because getName is called on it without a check.
		ULocale locale = new ULocale(I18nDataService.singleton().getI18nDefaultLocale());
		String name = principal.getName();

		user = (User)SecurityDataService.singleton().getUser( locale, principal, name) ;

		return user;
	}

	/**
	 * Updates the user.
	 * 
	 * @throws BadRequestException
	 * @throws InternalServerErrorException
	 */
	@Override
	public IData update( ULocale locale, Principal principal, IData obj )
	throws BadRequestException, InternalServerErrorException
	{
		final String methodName = "update";
		// The trace flag is read once, so that one decision governs every trace call in this
		// invocation and the string concatenations are skipped when tracing is off.
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			logger.traceEntry( this, methodName );
			if( isTraceEnabled )
			{
				logger.trace( this, methodName, "locale=" + locale );
				logger.trace( this, methodName, "principal=" + principal );
				logger.trace( this, methodName, "obj=" + obj);
			}

			// A null obj, or any obj that is not a User, is rejected with BadRequestException.
			// Only a User is passed to SecurityDataService.update.
			if (obj == null || !(obj instanceof User)) 
				throw new BadRequestException();

			IData result = SecurityDataService.singleton().update( locale, principal, obj );
			
			if( isTraceEnabled ) logger.trace( this, methodName, "result=" + result );
			return result;
		}
		finally
		{
			logger.traceExit( this, methodName );
		}
	}

	/**
	 * Gets the calendar type
	 *
	 * @throws InternalServerErrorException
	 */
	public  String getCalendarType (User user) throws InternalServerErrorException
	{
		final String methodName = "update";
		logger.traceEntry( thisClass, methodName );
		User customUser = user;

		String calendarType = "" ;

		try
		{
			// An empty calendarType gives "gregorian", and any other value is returned unchanged;
			// for example "islamic" is returned as "islamic". A null user or a null calendarType
			// raises a NullPointerException, which the catch below logs and wraps in
			// InternalServerErrorException.
			if(!customUser.calendarType.isEmpty())
			{
				calendarType=customUser.calendarType;
			}
			else
			{
				//get default calendar type
				calendarType= "gregorian";
			}
		}
		catch( Exception e )
		{
			logger.exception( thisClass, methodName, e );
			throw new InternalServerErrorException( e );
		}
		finally
		{
			logger.traceExit(this, methodName);
		}
		return calendarType;

	}

	/** @return true if the current user registry allows read/write access to user information. */
	public boolean isRegistryReadWrite() {
		// This only delegates, so the answer depends entirely on the registry behind
		// SecurityDataService.
		return SecurityDataService.singleton().isRegistryReadWrite();
	}
}
