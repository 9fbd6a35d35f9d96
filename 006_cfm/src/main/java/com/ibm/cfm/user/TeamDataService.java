package com.ibm.cfm.user;

import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.SecurityLogger;
import com.ibm.cfm.rest.DataServiceImpl;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.util.List;

/**
 * Data access object for REST operations on teams: the CF.REG.TeamGroups groups that exist in
 * the user registry, as {@link Group} objects.
 */
public class TeamDataService extends DataServiceImpl
{
	private static final ISSLogger logger = SecurityLogger.singleton();

	/** Singleton instance (stateless, so made at class load) */
	private static final TeamDataService
		singleton = new TeamDataService();

	/** Hidden constructor */
	private TeamDataService()
	{
	}

	/**
	 * Return singleton instance
	 * @return TeamDataService singleton
	 */
	public static TeamDataService singleton()
	{
		return singleton;
	}

	/**
	 * Reads the configured teams.
	 *
	 * @return list of teams.
	 */
	@Override
	public List<IData> get( ULocale locale, Principal principal )
	throws InternalServerErrorException
	{
		final String methodName = "get";
		try
		{
			logger.traceEntry( this, methodName );
			return SecurityDataService.singleton().getTeams( locale, principal );
		}
		finally
		{
			logger.traceExit( this, methodName );
		}
	}
}
