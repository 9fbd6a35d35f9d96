/*
 * Serves the component-level version tags as REST data. Each call to get builds a new
 * CmptagParser, reads every .cmptag file under properties/version, and returns the parsed tags as
 * IData. One shared instance is handed out by singleton(). A NamingException from creating the
 * parser or an InventoryParserException from parsing is logged and rethrown as
 * InternalServerErrorException, so callers see only the declared REST exceptions.
 */
package com.ibm.cfm.about;

import com.ibm.cfm.logger.AboutLogger;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.DataServiceImpl;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

public class CmptagDataService extends DataServiceImpl {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n5725-P56\n\n(C) Copyright Example Corp. 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; //$NON-NLS-1$

	private final static ISSLogger logger = AboutLogger.singleton();
	private final static Class<CmptagDataService> thisClass = CmptagDataService.class;

	/**
	 * Created on the first singleton() call and then reused by every later caller.
	 */
	private static CmptagDataService singleton;

	private CmptagDataService() {}

	public static CmptagDataService singleton() {
		final String methodName = "singleton"; //$NON-NLS-1$
		try {
			logger.traceEntry(thisClass, methodName);
			// The outer check skips the lock once the instance exists. The inner check, made under
			// the class lock, stops two threads that both saw null from each creating an instance.
			if (singleton == null) {
				synchronized (CmptagDataService.class) {
					if (singleton == null) {
						singleton = new CmptagDataService();
					}
				}
			}
			return singleton;
		}
		finally {
			logger.traceExit(thisClass, methodName);
		}
	}

	@Override
	public List<IData> get(ULocale locale, Principal principal)
			throws BadRequestException,
					ForbiddenException,
					InternalServerErrorException {
		final String methodName = "get"; //$NON-NLS-1$
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			logger.traceEntry(this, methodName);
			if (isTraceEnabled) {
				logger.trace(this, methodName, "locale=" + locale); //$NON-NLS-1$
				logger.trace(this, methodName, "principal=" + principal); //$NON-NLS-1$
			}
			// Nothing is cached, so every request re-reads the tag files from disk and picks up
			// changes on the next call. In this method, locale and principal are only written to
			// the trace log.
			CmptagParser parser = new CmptagParser();
			List<Cmptag> tags = parser.parseTagFiles();
			// Convert List<Cmptag> to List<IData>
			List<IData> result = new ArrayList<IData>(tags);
			if (isTraceEnabled)
				logger.trace(this, methodName, "result=" + result); //$NON-NLS-1$
			return result;
		}
		catch (NamingException | InventoryParserException e) {
			logger.exception(this, methodName, e);
			throw new InternalServerErrorException(e);
		}
		finally {
			logger.traceExit(this, methodName);
		}
	}
}
