package com.ibm.cfm.user;

import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.SecurityLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.DataServiceImpl;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.util.List;

/**
 * Data access object for REST operations on {@link Group} objects: the CF groups (team groups
 * and role groups that exist in the user registry).
 */
public class GroupDataService extends DataServiceImpl
{
	private static final ISSLogger logger = SecurityLogger.singleton();

	/** Singleton instance (stateless, so made at class load) */
	private static final GroupDataService
		singleton = new GroupDataService();

	/** Hidden constructor */
	private GroupDataService()
	{
	}

	/**
	 * Return singleton instance
	 * @return GroupDataService singleton
	 */
	public static GroupDataService singleton()
	{
		return singleton;
	}

	/**
	 * Reads the CF groups: all of them for the name "*", else the group of that name if it is one.
	 *
	 * @return list of groups.
	 */
	@Override
	public List<IData> get( ULocale locale, Principal principal, IData query )
	throws InternalServerErrorException, BadRequestException
	{
		final String methodName = "get";
		try
		{
			logger.traceEntry( this, methodName );
			if( !(query instanceof Group) )
				throw new BadRequestException();

			return SecurityDataService.singleton().getGroups( locale, principal, query );
		}
		finally
		{
			logger.traceExit( this, methodName );
		}
	}
}
