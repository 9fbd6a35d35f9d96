/*
 * Serves SLM metrics as a REST data service by passing each DataServiceImpl operation to the
 * MetricJdbcUtils singleton and returning Metric objects as IData. Before a metric is stored,
 * create also reports it to the license metric logger. Failures there are logged and do not stop
 * the insert. SQLException from storage becomes InternalServerErrorException. Bad or missing input
 * and constraint failures become BadRequestException, and a missing id on read becomes
 * NotFoundException. The service is one lazily created instance that holds the shared storage
 * singleton.
 */
package com.ibm.cfm.slm;

import com.ibm.cfm.jdbc.utils.JdbcGeneratedKeysException;
import com.ibm.cfm.jdbc.utils.JdbcInsertException;
import com.ibm.cfm.jdbc.utils.JdbcParameterException;
import com.ibm.cfm.l10n.ISO8601Utils;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.SlmLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.DataServiceImpl;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.cfm.rest.ServiceConfiguration;
import com.ibm.cfm.string.StringUtils;
import com.ibm.icu.util.ULocale;
import com.ibm.license.metric.InstanceDetails;
import com.ibm.license.metric.LicenseMetricLogger;
import com.ibm.license.metric.LoggerConfiguration;
import com.ibm.license.metric.SoftwareIdentity;
import com.ibm.websphere.ce.cm.DuplicateKeyException;

import java.security.Principal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class SlmDataService extends DataServiceImpl {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n5725-P56\n\n(C) Copyright IBM Corp. 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	private final static ISSLogger logger = SlmLogger.singleton();
	private final static Class<SlmDataService> thisClass = SlmDataService.class;
	/**
	 * Volatile for the double-checked locking in singleton, as in MetricJdbcUtils.
	 */
	private static volatile SlmDataService singleton;

	/**
	 * Shared storage object; set once in the constructor and used by every operation.
	 */
	private MetricJdbcUtils jdbc = null;
	
	private SlmDataService() {
		jdbc = MetricJdbcUtils.getSingleton();
	}

	public static SlmDataService singleton() {
		final String fn = "singleton";

		try {
			logger.traceEntry(thisClass, fn);
			if (singleton == null) {
				synchronized (SlmDataService.class) {
					if (singleton == null) {
						singleton = new SlmDataService();
					}
				}
			}

			return singleton;
		} finally {
			logger.traceExit(thisClass, fn);
		}
	}
	
	/**
	 * Looks up the install root in JNDI and returns it trimmed, or an empty string when the lookup
	 * yields null. A NamingException from the lookup reaches the caller.
	 */
	public static String getInstallDir() throws NamingException {
		final String methodName = "getInstallDir";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		
		try {
			logger.traceEntry(thisClass, methodName);
			
			final InitialContext ic = new InitialContext();
			String installDir = (String) ic.lookup("cell/persistent/CFM_INSTALL_ROOT");
			ic.close();
			if (installDir == null) {
				installDir = "";
			} else {
				installDir = installDir.trim();
			}
			
			if (isTraceEnabled) {
				logger.trace(thisClass, methodName, "installDir=" + installDir);
			}
			
			return installDir;
		} finally {
			logger.traceExit(thisClass, methodName);
		}
	}
	
	/**
	 * Returns all stored metrics in start-time order as IData; an empty table gives an empty list.
	 */
	@Override
	public List<IData> get(ULocale locale, Principal principal, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException,
			InternalServerErrorException {
		final String fn = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();

		try {
			logger.traceEntry(this, fn);
			if (isTraceEnabled) {
				logger.trace(this, fn, "locale=" + locale);
				logger.trace(this, fn, "principal=" + principal);
				logger.trace(this, fn, "config=" + config);
			}

			if (config == null) {
				config = new ServiceConfiguration();
			}

			List<Metric> metrics = jdbc.getAll();
			
			// Copies the Metric list into an IData list, which works because Metric is used as
			// IData throughout this class.
			List<IData> result = new ArrayList<IData>(metrics);

			if (isTraceEnabled) {
				logger.trace(this, fn, "result=" + result);
			}
			
			return result;
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}
	
	/**
	 * Returns the metric with this id, or throws NotFoundException when the storage lookup returns
	 * null.
	 */
	@Override
	public IData get(ULocale locale, Principal principal, int id,
			ServiceConfiguration config) throws BadRequestException,
			ForbiddenException, InternalServerErrorException, NotFoundException {
		final String fn = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		
		try {
			logger.traceEntry(this, fn);
			if (isTraceEnabled) {
				logger.trace(this, fn, "locale=" + locale);
				logger.trace(this, fn, "principal=" + principal);
				logger.trace(this, fn, "id=" + id);
				logger.trace(this, fn, "config=" + config);
			}
			
			IData result = null;
			
			Metric metric = jdbc.getById(id);
			if (metric != null) {
				result = metric;
			} else {
				throw new NotFoundException();
			}
			
			if (isTraceEnabled) {
				logger.trace(this, fn, "result=" + result);
			}
			
			return result;
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}
	
	
	/**
	 * Returns the metrics of the given type in start-time order; no match gives an empty list, not
	 * NotFoundException.
	 */
	public List<IData> getByType(ULocale locale, Principal principal, String type,
			ServiceConfiguration config) throws BadRequestException,
			ForbiddenException, InternalServerErrorException, NotFoundException {
		final String fn = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();

		try {
			logger.traceEntry(this, fn);
			if (isTraceEnabled) {
				logger.trace(this, fn, "locale=" + locale);
				logger.trace(this, fn, "principal=" + principal);
				logger.trace(this, fn, "type=" + type);
				logger.trace(this, fn, "config=" + config);
			}

			List<Metric> metrics = jdbc.getByType(type);
			
			List<IData> result = new ArrayList<IData>(metrics);

			if (isTraceEnabled) {
				logger.trace(this, fn, "result=" + result);
			}
			
			return result;
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}

	/**
	 * Rejects a null object, casts it to Metric and checks Metric.isValid before reporting it to
	 * the license logger. It then inserts the metric and returns it with the id and lastUpdateDate
	 * set by the insert. A non-Metric object fails the cast and is reported as a bad request.
	 */
	@Override
	public IData create(ULocale locale, Principal principal, IData obj,
			ServiceConfiguration config) throws BadRequestException,
			ForbiddenException, InternalServerErrorException {
		final String fn = "create";
		final boolean isTraceEnabled = logger.isTraceEnabled();

		try {
			logger.traceEntry(this, fn);
			if (isTraceEnabled) {
				logger.trace(this, fn, "locale=" + locale);
				logger.trace(this, fn, "principal=" + principal);
				logger.trace(this, fn, "obj=" + obj);
				logger.trace(this, fn, "config=" + config);
			}

			if (obj == null) {
				throw new BadRequestException();
			}

			if (config == null) {
				config = new ServiceConfiguration();
			}

			final Metric metric = (Metric) obj;
			if (!Metric.isValid(metric)) {
				throw new BadRequestException();
			}
			
			// log metric in license library (failures from this are non-fatal)
			try {
				LoggerConfiguration loggerConfig = new LoggerConfiguration();
				// The license output directory is built from the metric's path and outputDir.
				loggerConfig.setOutputDir(StringUtils.makePath(metric.path, metric.outputDir));
				
				// The software identity uses the persistent id, product name and path of the
				// metric being created.
				SoftwareIdentity softwareIdentity = new SoftwareIdentity(metric.persistentId, metric.productName, new InstanceDetails(metric.path));
				
				// Static setter called on every create, each time with this metric's output
				// directory.
				LicenseMetricLogger.setLoggerConfiguration(loggerConfig);
		
				LicenseMetricLogger metricLogger = LicenseMetricLogger.getLogger(softwareIdentity);
		
				// Subtype and end time are set on the license metric only when present; unlike the
				// database insert, no start time is used in place of a missing end time.
				com.ibm.license.metric.Metric licMetric = new com.ibm.license.metric.Metric(metric.type, metric.value, ISO8601Utils.asDate(metric.getStartTime()));
				if (metric.subType != null) {
					licMetric.setSubType(metric.subType);
				}
	
				if (metric.getEndTime() != null) {
					licMetric.setEndTime(ISO8601Utils.asDate(metric.getEndTime()));
				}
				
				metricLogger.log(licMetric);
			} catch (Exception e) {
				logger.exception(this, fn, e);
			}
			
			// The returned object is the same Metric that was passed in, now carrying its
			// generated keys.
			Metric result = jdbc.insert(locale, principal, metric);

			if (isTraceEnabled) {
				logger.trace(this, fn, "result=" + result);
			}

			return result;
		} catch (DuplicateKeyException | JdbcInsertException
				| JdbcParameterException | ClassCastException e) {
			// Duplicate keys, zero-row inserts, validation failures and wrong object types are all
			// reported as a bad request.
			logger.exception(this, fn, e);
			throw new BadRequestException(e);
		} catch (JdbcGeneratedKeysException | SQLException e) {
			// Failing to read the generated keys or any other SQL error is reported as a server
			// error.
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}

	/**
	 * Deletes by id; the row count is only traced, so deleting an id that does not exist succeeds
	 * quietly.
	 */
	@Override
	public void delete(ULocale locale, Principal principal, int id)
			throws ForbiddenException, InternalServerErrorException {
		final String fn = "delete";
		final boolean isTraceEnabled = logger.isTraceEnabled();

		try {
			logger.traceEntry(this, fn);
			if (isTraceEnabled) {
				logger.trace(this, fn, "locale=" + locale);
				logger.trace(this, fn, "principal=" + principal);
				logger.trace(this, fn, "id=" + id);
			}

			int result = jdbc.delete(id);

			if (isTraceEnabled) {
				logger.trace(this, fn, "result=" + result);
			}
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}
	
	/**
	 * Removes metrics that started before startTime. A null startTime makes the storage call throw
	 * SQLException, which is reported as InternalServerErrorException.
	 */
	public void deleteBeforeStartTime(ULocale locale, Principal principal, Date startTime)
			throws ForbiddenException, InternalServerErrorException {
		final String fn = "delete";
		final boolean isTraceEnabled = logger.isTraceEnabled();

		try {
			logger.traceEntry(this, fn);
			if (isTraceEnabled) {
				logger.trace(this, fn, "locale=" + locale);
				logger.trace(this, fn, "principal=" + principal);
				logger.trace(this, fn, "startTime=" + startTime);
			}

			int result = jdbc.deleteBeforeStartTime(startTime);

			if (isTraceEnabled) {
				logger.trace(this, fn, "result=" + result);
			}
		} catch (SQLException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}

}
