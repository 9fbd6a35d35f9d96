package com.ibm.cfm.user;

import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.SecurityLogger;
import com.ibm.cfm.rest.DataServiceImpl;
import com.ibm.cfm.rest.IData;
import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.util.List;

/**
 * Data access object for REST operations on {@link Role} objects: the roles of the
 * CF.REG.RoleGroups configuration with their groups.
 */
public class RoleDataService extends DataServiceImpl
{
	private static final ISSLogger logger = SecurityLogger.singleton();

	/** Singleton instance (stateless, so made at class load) */
	private static final RoleDataService
		singleton = new RoleDataService();

	/** Hidden constructor */
	private RoleDataService()
	{
	}

	/**
	 * Return singleton instance
	 * @return RoleDataService singleton
	 */
	public static RoleDataService singleton()
	{
		return singleton;
	}

	/**
	 * Reads the configured roles.
	 *
	 * @return list of roles.
	 */
	@Override
	public List<IData> get( ULocale locale, Principal principal )
	{
		final String methodName = "get";
		try
		{
			logger.traceEntry( this, methodName );
			return SecurityDataService.singleton().getRoles();
		}
		finally
		{
			logger.traceExit( this, methodName );
		}
	}
}
