/*
 * Answers REST reads of resource authorizations. get checks that the query is an
 * AuthorizationQuery naming a resource id or type, copies those two filters into an Authorization
 * template and hands it, with the caller's name, to AuthorizationJdbcUtils. A single lazily
 * created instance shares its jdbc helper across calls, and SQL failures become
 * InternalServerErrorException.
 */
package com.ibm.cfm.authorization;

import com.ibm.cfm.logger.AuthorizationLogger;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.DataServiceImpl;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.ServiceConfiguration;
import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Data service for the authorizations held on resources. User rows ("U") come back only for the
 * calling principal.
 */
public class AuthorizationDataService extends DataServiceImpl {

    private static final ISSLogger logger = AuthorizationLogger.singleton();
    private static final Class<AuthorizationDataService> thisClass = AuthorizationDataService.class;

    /**
     * volatile supports the double-checked locking in singleton, so other threads see a fully
     * built instance.
     */
    private static volatile AuthorizationDataService singleton;

    /**
     * Set once in the constructor; every get call goes through this helper.
     */
    private AuthorizationJdbcUtils jdbc = null;

    private AuthorizationDataService() {
        jdbc = AuthorizationJdbcUtils.getSingleton();
    }

    public static AuthorizationDataService singleton() {
        final String methodName = "singleton"; //$NON-NLS-1$
        try {
            logger.traceEntry(thisClass, methodName);
            if (singleton == null) {
                synchronized (AuthorizationDataService.class) {
                    if (singleton == null) {
                        singleton = new AuthorizationDataService();
                    }
                }
            }
            return singleton;
        } finally {
            logger.traceExit(thisClass, methodName);
        }
    }

    /**
     * The query must be an AuthorizationQuery; its set members select the rows.
     */
    @Override
    public List<IData> get(ULocale locale, Principal principal, IData query, ServiceConfiguration config)
            throws BadRequestException, ForbiddenException, InternalServerErrorException {
        final String methodName = "get"; //$NON-NLS-1$
        final boolean isTraceEnabled = logger.isTraceEnabled();
        try {
            logger.traceEntry(this, methodName);
            if (isTraceEnabled) {
                logger.trace(this, methodName, "principal=" + principal); //$NON-NLS-1$
                logger.trace(this, methodName, "query=" + query); //$NON-NLS-1$
            }
            if (!(query instanceof AuthorizationQuery)) {
                throw new BadRequestException();
            }
            AuthorizationQuery authQuery = (AuthorizationQuery) query;
            // At least one of the two must be set; a query with neither would leave the template
            // without filters, so it is refused as a bad request.
            if (authQuery.resourceId == null && authQuery.resourceType == null) {
                throw new BadRequestException();
            }
            Authorization template = new Authorization();
            template.resourceId = authQuery.resourceId;
            template.resourceType = authQuery.resourceType;
            // A null principal passes a null user name on to the helper instead of failing here.
            String user = (principal == null) ? null : principal.getName();

            // The helper's results are copied into a fresh list, so the caller gets a list of its
            // own.
            List<IData> result = new ArrayList<IData>(jdbc.getByObjects(template, user));
            if (isTraceEnabled) {
                logger.trace(this, methodName, "result=" + result); //$NON-NLS-1$
            }
            return result;
        } catch (SQLException e) {
            logger.exception(this, methodName, e);
            throw new InternalServerErrorException(e);
        } finally {
            logger.traceExit(this, methodName);
        }
    }
}
