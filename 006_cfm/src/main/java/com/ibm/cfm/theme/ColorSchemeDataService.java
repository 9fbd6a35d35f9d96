/*
 * Serves colour schemes read through ColorSchemeJdbcUtils. Both get methods fetch rows and pass
 * each scheme through readInternals, which fills the label and css lists from the raw underscore
 * columns. SQL and JSON parsing failures are logged and rethrown as InternalServerErrorException
 * with the cause kept. A null configuration is swapped for an empty one before readInternals uses
 * it. The one instance is created lazily with double-checked locking.
 */
package com.ibm.cfm.theme;

import com.ibm.cfm.i18n.I18nCollection;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.ThemeLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.DataServiceImpl;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.cfm.rest.RestUtils;
import com.ibm.cfm.rest.ServiceConfiguration;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.security.Principal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the colour schemes. Every scheme read is completed with its localized label and its css
 * lists; an unknown name is reported as NotFoundException.
 */
public class ColorSchemeDataService extends DataServiceImpl
{
	private static final ISSLogger logger = ThemeLogger.singleton();
	private static final Class<ColorSchemeDataService> thisClass = ColorSchemeDataService.class;

	/**
	 * Volatile, so threads that skip the synchronized block in singleton() see a fully built
	 * instance.
	 */
	private static volatile ColorSchemeDataService singleton;

	/**
	 * Obtained once when the singleton is built and shared by every call.
	 */
	private ColorSchemeJdbcUtils schemeJdbc = ColorSchemeJdbcUtils.getInstance();

	private ColorSchemeDataService() {}

	public static ColorSchemeDataService singleton()
	{
		final String fn = "singleton";
		try
		{
			logger.traceEntry(thisClass, fn);
			if (singleton == null)
			{
				synchronized (ColorSchemeDataService.class)
				{
					// This second check inside the lock stops two threads that both saw null from
					// creating two instances.
					if (singleton == null)
						singleton = new ColorSchemeDataService();
				}
			}
			return singleton;
		}
		finally
		{
			logger.traceExit(thisClass, fn);
		}
	}

	/**
	 * Gets all the colour schemes.
	 */
	@Override
	public List<IData> get(ULocale locale, Principal principal, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException
	{
		final String fn = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			logger.traceEntry(this, fn);
			// readInternals passes config on to I18nCollection.read, so an empty configuration
			// stands in for null.
			if (config == null)
				config = new ServiceConfiguration();

			List<IData> result = new ArrayList<IData>();
			// The result keeps the order of getAll; each scheme is completed in place before it is
			// added.
			for (ColorScheme scheme : schemeJdbc.getAll())
				result.add(readInternals(locale, principal, scheme, config));

			if (isTraceEnabled)
				logger.trace(this, fn, "result="+ result);
			return result;
		}
		catch (SQLException | IOException e)
		{
			logger.exception(this, fn, e);
			// IOException here comes from css JSON that readInternals could not parse.
			throw new InternalServerErrorException(e);
		}
		finally
		{
			logger.traceExit(this, fn);
		}
	}

	/**
	 * Gets the colour scheme with the given name.
	 */
	@Override
	public IData get(ULocale locale, Principal principal, String name, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException
	{
		final String fn = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			logger.traceEntry(this, fn);
			if (isTraceEnabled)
				logger.trace(this, fn, "name="+ name);
			if (config == null)
				config = new ServiceConfiguration();

			ColorScheme scheme = schemeJdbc.getByName(name);
			// NotFoundException is not caught below, so it reaches the caller unchanged rather
			// than as a 500.
			if (scheme == null)
				throw new NotFoundException();
			// The return value is the same object, so it is not needed here.
			readInternals(locale, principal, scheme, config);

			if (isTraceEnabled)
				logger.trace(this, fn, "result="+ scheme);
			return scheme;
		}
		catch (SQLException | IOException e)
		{
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		}
		finally
		{
			logger.traceExit(this, fn);
		}
	}

	/**
	 * Turns the raw column text into the localized label and the css lists. A null css column
	 * leaves its list null.
	 */
	private ColorScheme readInternals(ULocale locale, Principal principal, ColorScheme scheme, ServiceConfiguration config) throws IOException, BadRequestException, ForbiddenException, InternalServerErrorException
	{
		scheme.label = I18nCollection.read(locale, principal, scheme._label, config);
		if (scheme._uncompressedDojoCss != null)
			scheme.uncompressedDojoCss = RestUtils.toList(scheme._uncompressedDojoCss);
		if (scheme._compressedDojoCss != null)
			scheme.compressedDojoCss = RestUtils.toList(scheme._compressedDojoCss);
		// Copied as is, unlike the css columns, which are parsed.
		scheme.pageLoadStyle = scheme._pageLoadStyle;
		return scheme;
	}
}
