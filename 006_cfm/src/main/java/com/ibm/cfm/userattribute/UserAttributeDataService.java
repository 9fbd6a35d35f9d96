/*
 * Serves user attribute definitions and per-user attribute values from the UserAttributeJdbcUtils
 * singleton. Before they are returned, definitions are localized by readI18nResources, which
 * resolves their label and description keys through I18nCollection. The list, query and id lookups
 * turn SQL and I/O failures into REST exceptions. The name lookup and the per-user value and role
 * helpers catch every exception and return null instead. The service is a lazily created singleton
 * whose only state is the JDBC helper it gets once in its private constructor.
 */
package com.ibm.cfm.userattribute;

import com.ibm.cfm.i18n.I18nCollection;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.UserAttributeLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.DataServiceImpl;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.cfm.rest.ServiceConfiguration;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.security.Principal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access object for REST operations on {@link UserAttribute} objects
 */
public class UserAttributeDataService extends DataServiceImpl
{
	/** Copyright Materials */
	public static final String COPYRIGHT =
			"\n\nLicensed Materials - Property of IBM\n" +
					"\n5725-P56\n" +
					"\n(C) Copyright IBM Corp. 2015  All Rights Reserved\n" +
					"\nUS Government Users Restricted Rights - Use, duplication or" +
					" disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

	/** Logger */
	private static final ISSLogger logger = UserAttributeLogger.singleton();

	/**	Needed to give static methods access to logger */
	private static final Class<UserAttributeDataService>
		thisClass = UserAttributeDataService.class;

	/** Singleton instance */
	private static volatile UserAttributeDataService
		singleton;

	/** Reference to jdbc utilities */
	private UserAttributeJdbcUtils
		jdbc = null;
	

	/** Hidden constructor */
	private UserAttributeDataService()
	{
		// The JDBC helper is fetched once here, and every later call on this singleton reuses that
		// helper.
		jdbc = UserAttributeJdbcUtils.getSingleton();
	}
	
	/** Return singleton instance
	 * @return UserAttributeDataService singleton */
	public static UserAttributeDataService singleton()
	{
		final String methodName = "singleton";
		try
		{
			logger.traceEntry( thisClass, methodName );
			// Same double-checked locking as other services. The volatile field keeps a half-built
			// instance from being seen by another thread, and the private constructor means this
			// is the only way to get an instance.
			if( singleton == null )
			{
				synchronized( UserAttributeDataService.class )
				{
					if( singleton == null )
					{
						singleton = new UserAttributeDataService();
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

	/** Get all user attributes */
	@Override
	public List<IData> get( ULocale locale, Principal principal, ServiceConfiguration config )
	throws BadRequestException, ForbiddenException, InternalServerErrorException
	{
		final String methodName = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			logger.traceEntry( this, methodName );
			if( isTraceEnabled )
			{
				logger.trace( this, methodName, "locale=" + locale );
				logger.trace( this, methodName, "principal=" + principal );
				logger.trace( this, methodName, "config=" + config );
			}
			// A missing configuration is replaced with a default one, so readI18nResources never
			// receives a null config.
			if( config == null )
			{
				config = new ServiceConfiguration();
			}
			List<UserAttribute> userattributes = jdbc.getAll();
			List<IData> result = new ArrayList<IData>();
			// Each attribute is localized in place before it is added to the result. An
			// IOException from I18nCollection aborts the whole list and becomes an
			// InternalServerErrorException.
			for( UserAttribute userattribute : userattributes )
			{
				readI18nResources( locale, principal, userattribute, config );
				result.add( userattribute );
			}
			if( isTraceEnabled ) logger.trace( this, methodName, "result=" + result );
			return result;
		}
		catch( SQLException|IOException e )
		{
			logger.exception( this, methodName, e );
			throw new InternalServerErrorException( e );
		}
		finally
		{
			logger.traceExit( this, methodName );
		}
	}

	/** Find a user attribute */
	@Override
	public List<IData> get( ULocale locale, Principal principal, IData query, ServiceConfiguration config )
	throws BadRequestException, ForbiddenException, InternalServerErrorException
	{
		final String methodName = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			logger.traceEntry( this, methodName );
			if( isTraceEnabled )
			{
				logger.trace( this, methodName, "locale=" + locale );
				logger.trace( this, methodName, "principal=" + principal );
				logger.trace( this, methodName, "query=" + query );
				logger.trace( this, methodName, "config=" + config );
			}
			if( config == null )
			{
				config = new ServiceConfiguration();
			}
			if( query == null )
			{
				throw new BadRequestException();
			}
			int custom = query != null ? ((UserAttribute)query).custom : 0;
			if( isTraceEnabled ) logger.trace( this, methodName, "custom=" + custom );
			String name = query != null ? ((UserAttribute)query).name : null;
			if( isTraceEnabled ) logger.trace( this, methodName, "name=" + name );
			String displayPane = query != null ? ((UserAttribute)query).displayPane : null;
			List<UserAttribute> userattributes = null;
			// Only one criterion is used, checked in the order custom, then name, then
			// displayPane. For example, a query with custom=1 and name="x" calls getByCustom,
			// which takes no argument, and the name is ignored.
			if( custom != 0 )
			{
				userattributes = jdbc.getByCustom();
			}
			else if( name != null )
			{
				userattributes = jdbc.getByName( name );
			}
			else if( displayPane != null )
			{
				userattributes = jdbc.getByDisplayPane( displayPane );
			}
			else
			{
				// A query with custom 0 and a null name and displayPane has nothing to search by,
				// so it is rejected.
				throw new BadRequestException();
			}
			List<IData> result = new ArrayList<IData>();
			for( UserAttribute userattribute : userattributes )
			{
				readI18nResources( locale, principal, userattribute, config );
				result.add( userattribute );
			}
			if( isTraceEnabled ) logger.trace( this, methodName, "result=" + result );
			return result;
		}
		catch(SQLException e)
		{
			logger.exception( this, methodName, e );
			throw new InternalServerErrorException( e );
		}
		catch(ClassCastException e)
		{
			logger.exception( this, methodName, e );
			throw new BadRequestException( e );
		}
		catch(IOException e)
		{
			// Unlike the other handlers here, this one rethrows an IOException without logging it.
			throw new InternalServerErrorException( e );
		}
		finally
		{
			logger.traceExit( this, methodName );
		}
	}

	/** Find a user attribute */
	@Override
	public IData get( ULocale locale, Principal principal, int id, ServiceConfiguration config )
	throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException
	{
		final String methodName = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			logger.traceEntry( this, methodName );
			if( isTraceEnabled )
			{
				logger.trace( this, methodName, "locale=" + locale );
				logger.trace( this, methodName, "principal=" + principal );
				logger.trace( this, methodName, "id=" + id );
				logger.trace( this, methodName, "config=" + config );
			}
			if( config == null )
			{
				config = new ServiceConfiguration();
			}
			UserAttribute userattribute = jdbc.getById( id );
			// A missing row is reported as NotFoundException, which is distinct from the
			// InternalServerErrorException used for SQL failures.
			if( userattribute == null )
			{
				throw new NotFoundException();
			}
			readI18nResources( locale, principal, userattribute, config );
			if( isTraceEnabled ) logger.trace( this, methodName, "result=" + userattribute );
			return userattribute;
		}
		catch(SQLException|IOException e)
		{
			logger.exception( this, methodName, e );
			throw new InternalServerErrorException( e );
		}
		finally
		{
			logger.traceExit( this, methodName );
		}
	}

	/** Get a user attribute by name */
	@Override
	public UserAttribute get( ULocale locale, Principal principal, String key  )
	{
		final String methodName = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			logger.traceEntry( this, methodName );
			if( isTraceEnabled )
			{
				logger.trace( this, methodName, "locale=" + locale );
				logger.trace( this, methodName, "principal=" + principal );
				logger.trace( this, methodName, "key=" + key );
			}
			// A probe object carrying only the name is built and passed to the inherited
			// three-argument get, and only the first match is kept.
			UserAttribute userattribute = new UserAttribute();
			userattribute.name=key;
			List<IData>  idata= get(locale, principal, userattribute);
			if(idata != null && !idata.isEmpty()){
				return (UserAttribute) idata.get(0);
			}
			return null;
		}
		catch( Exception e )
		{
			// Every failure, including a bad request, collapses to null without being logged, so
			// callers cannot tell an error apart from a missing attribute.
			return null;
		}
		finally
		{
			logger.traceExit( this, methodName );
		}
	}

	
	/** Get a user attributes value*/
	public String getAttributeValPerUser( String uid, int id )
	{
		final String methodName = "getAttributeValPerUser";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			logger.traceEntry( this, methodName );
			if( isTraceEnabled )
			{
				logger.trace( this, methodName, "uid=" + uid );
				logger.trace( this, methodName, "id=" + id );
			}

			// Any exception gives null without logging, which is the same result a caller may see
			// when no value is stored.
			return jdbc.getAttributeValuePerUser(uid,id);
		}
		catch( Exception e )
		{
			return null;
		}
		finally
		{
			logger.traceExit( this, methodName );
		}
	}

	/** insert a user attributes value*/
	public Boolean setAttributeValPerUser( String value, String uid, String attributeName )
	{
		final String methodName = "getAttributeValPerUser";
		boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			logger.traceEntry( this, methodName );
			if( isTraceEnabled )
			{
				logger.trace( this, methodName, "uid=" + uid );
				logger.trace( this, methodName, "value=" + value );
				logger.trace( this, methodName, "attributeName=" + attributeName );
			}

			return jdbc.insertAttributeValuePerUser(value,uid,attributeName);
		}
		catch( Exception e )
		{
			// A Boolean object is returned, so callers must handle null, meaning an exception
			// occurred, as well as true and false.
			return null;
		}
		finally
		{
			logger.traceExit( this, methodName );
		}
	}

	/** Get a users current role */
	public String getCurrentUserRole( String uid )
	{
		final String methodName = "getCurrentUserRole";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			logger.traceEntry( this, methodName );
			if( isTraceEnabled )
			{
				logger.trace( this, methodName, "uid=" + uid );
			}

			// Unlike the value helpers, failures here are logged before null is returned.
			return jdbc.getCurrentUserRole(uid);
		}
		catch( Exception e )
		{
			logger.exception( this, methodName, e );
			return null;
		}
		finally
		{
			logger.traceExit( this, methodName );
		}
	}


	/** set users current role */
	public Boolean setCurrentUserRole( String uid, String role )
	{
		final String methodName = "setCurrentUserRole";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			logger.traceEntry( this, methodName );
			if( isTraceEnabled )
			{
				logger.trace( this, methodName, "uid=" + uid );
				logger.trace( this, methodName, "role=" + role );
			}

			return jdbc.setCurrentUserRole(uid,role);
		}
		catch( Exception e )
		{
			logger.exception( this, methodName, e );
			// Null here means the update threw, which is distinct from a false result returned by
			// the JDBC helper.
			return null;
		}
		finally
		{
			logger.traceExit( this, methodName );
		}
	}

	/** Get descriptions for user attributes */
	private UserAttribute readI18nResources( ULocale locale, Principal principal, UserAttribute userattribute, ServiceConfiguration config )
			throws BadRequestException, ForbiddenException, InternalServerErrorException, IOException
			{
		if( userattribute == null )
		{
			throw new BadRequestException();
		}
		// The description and label are resolved independently from their keys in _description and
		// _label, and a null key leaves that field as it was. The same object is changed in place
		// and also returned.
		if( userattribute._description != null )
		{
			userattribute.description = I18nCollection.read( locale, principal, userattribute._description, config );

		}
		if( userattribute._label != null )
		{
			userattribute.label = I18nCollection.read( locale, principal, userattribute._label, config );
		}
		return userattribute;
		}
}
