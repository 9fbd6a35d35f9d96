/*
 * Serves fix-level version tags as REST data, either as the whole list or as one tag chosen by fix
 * id. Each get builds a new FxtagParser and re-reads every .fxtag file, so nothing is cached
 * between calls. One shared instance comes from singleton(). A NamingException or
 * InventoryParserException from the parser is logged and rethrown as InternalServerErrorException.
 */
package com.ibm.cfm.about;

import com.ibm.cfm.logger.AboutLogger;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.DataServiceImpl;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

public class FxtagDataService extends DataServiceImpl {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n5725-P56\n\n(C) Copyright Example Corp. 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; //$NON-NLS-1$
	
	private final static ISSLogger logger = AboutLogger.singleton();
	private final static Class<FxtagDataService> thisClass = FxtagDataService.class;
	
	private static FxtagDataService singleton;

	private FxtagDataService() {}

	/**
	 * Creates the instance on first use. The lock on the class is taken only while the instance is
	 * still null, and the second null check inside the lock ensures that only one instance is ever
	 * stored.
	 */
	public static FxtagDataService singleton() {
		final String methodName = "singleton"; //$NON-NLS-1$
		try {
			logger.traceEntry(thisClass, methodName);
			if (singleton == null) {
				synchronized (FxtagDataService.class) {
					if (singleton == null) {
						singleton = new FxtagDataService();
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
			FxtagParser parser = new FxtagParser();
			List<Fxtag> tags = parser.parseTagFiles();
			// Convert List<Fxtag> to List<IData>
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

	@Override
	public IData get(ULocale locale, Principal principal, String id)
			throws BadRequestException,
					NotFoundException,
					InternalServerErrorException {
		final String methodName = "get"; //$NON-NLS-1$
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			logger.traceEntry(this, methodName);
			if (isTraceEnabled) {
				logger.trace(this, methodName, "locale=" + locale); //$NON-NLS-1$
				logger.trace(this, methodName, "principal=" + principal); //$NON-NLS-1$
				logger.trace(this, methodName, "id=" + id); //$NON-NLS-1$
			}
			// A null id is handled like an unknown id and reported as NotFoundException.
			if (id == null) {
				throw new NotFoundException();
			}
			FxtagParser ip = new FxtagParser();
			List<Fxtag> tags = ip.parseTagFiles();
			IData result = null;
			// Searches linearly by fixId, not by fixName, and stops at the first match. Because
			// the list is in fixName order, when two tags share a fix id, the one with the smaller
			// fixName is returned. A tag whose FixID element was missing has a null fixId and
			// never matches.
			for (Fxtag tag : tags) {
				if (id.equals(tag.fixId)) {
					result = tag;
					break;
				}
			}
			if (isTraceEnabled)
				logger.trace(this, methodName, "result=" + result); //$NON-NLS-1$
			// NotFoundException is thrown when no tag matches. That includes an empty list, which
			// the parser returns when there are no .fxtag files.
			if (result == null) {
				throw new NotFoundException();
			}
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
