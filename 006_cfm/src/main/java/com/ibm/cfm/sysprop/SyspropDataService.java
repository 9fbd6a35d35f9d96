/*
 * Exposes system property rows as REST data-service operations, with one shared instance obtained
 * through singleton(). Each list, stereotype or id read loads every property for the locale from
 * SystemPropertyDAO, filters the list in memory and turns POJOs into Sysprop objects with convert.
 * Create and update turn the incoming Sysprop back into a POJO, write it, then read it back by
 * stereotype through the String get, which goes through the query get. Deletes resolve the
 * stereotype first, because the DAO deletes by stereotype. The typed getters read one value
 * through getValue and fall back to a default when it is missing or fails to parse.
 */
package com.ibm.cfm.sysprop;

import com.ibm.cf.dao.config.SystemPropertyDAO;
import com.ibm.cf.dao.config.pojo.SystemPropertyPOJO;
import com.ibm.cf.dao.utils.DAOException;
import com.ibm.cf.dao.utils.DAOInputException;
import com.ibm.cfm.exceptions.ISO8601Exception;
import com.ibm.cfm.json.JSONUtils;
import com.ibm.cfm.l10n.ISO8601Utils;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.SyspropLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.ConflictException;
import com.ibm.cfm.rest.DataServiceImpl;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.cfm.rest.ServiceConfiguration;
import com.ibm.icu.util.ULocale;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.security.Principal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is the Data Service implementation that exposes the system_properties
 * table to us over the RESTFul interface.
 */
public class SyspropDataService extends DataServiceImpl {
	// The @copyright statement string
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\n5725-P56\n\n(C) Copyright Example Vendor 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";

	/**
	 * Shared by every call on every thread; tracing is only formatted when isTraceEnabled is true.
	 */
	private static final ISSLogger logger = SyspropLogger.singleton();
	/**
	 * Passed to the tracer in the static singleton method, where there is no this.
	 */
	private static final Class<SyspropDataService> thisClass = SyspropDataService.class;

	/**
	 * Volatile so that a thread which sees the field as non-null also sees a fully constructed
	 * instance under the double-checked locking below.
	 */
	private static volatile SyspropDataService singleton;

	/**
	 * Constructor.
	 */
	private SyspropDataService() {
	}

	/**
	 * Return a singleton instance of this class. Use the singleton pattern.
	 */
	public static SyspropDataService singleton() {
		final String fn = "singleton";
		try {
			logger.traceEntry(thisClass, fn);
			// First check skips the lock once the instance exists; the second check inside the
			// lock stops two threads that both saw null from each creating an instance.
			if (singleton == null) {
				synchronized (SyspropDataService.class) {
					if (singleton == null)
						singleton = new SyspropDataService();
				}
			}
			return singleton;
		} finally {
			logger.traceExit(thisClass, fn);
		}
	}

	@Override
	public List<IData> get(ULocale locale, Principal principal, ServiceConfiguration config)
	throws BadRequestException, ForbiddenException, InternalServerErrorException {
		final String fn = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			logger.traceEntry(this, fn);
			if (isTraceEnabled) {
				logger.trace(this, fn, "locale="+locale);
				logger.trace(this, fn, "principal="+principal);
				logger.trace(this, fn, "config="+config);
			}

			if (config == null)
				config = new ServiceConfiguration();

			// Get the system properties from the database.
			List<SystemPropertyPOJO> pojos = SystemPropertyDAO.getAllSystemProperties(locale);

			// Convert the POJO to IData objects.
			List<IData> result = new ArrayList<IData>();
			// Result order follows the order the DAO returned the rows.
			Iterator<SystemPropertyPOJO> iterator = pojos.iterator();
			while (iterator.hasNext()) {
				SystemPropertyPOJO pojo = iterator.next();
				IData data = convert(pojo);
				result.add(data);
			}

			// We're done!
			if (isTraceEnabled)
				logger.trace(this, fn, "result="+result);
			return result;

		} catch (DAOException | ISO8601Exception e) {
			// Both DAO failures and an unparseable row timestamp in convert become a 500 response.
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}

	//----------------------------------------------------------------------------------------
	//The query should carry the stereotype name
	//----------------------------------------------------------------------------------------

	@Override
	public List<IData> get(ULocale locale, Principal principal, IData query, ServiceConfiguration config)
	throws BadRequestException, ForbiddenException, InternalServerErrorException {
		final String fn = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			logger.traceEntry(this, fn);
			if (isTraceEnabled) {
				logger.trace(this, fn, "locale="+locale);
				logger.trace(this, fn, "principal="+principal);
				logger.trace(this, fn, "query="+query);
				logger.trace(this, fn, "config="+config);
			}

			// A null query is rejected as a bad request before the stereotype is read.
			if (query == null)
				throw new BadRequestException();
			if (config == null)
				config = new ServiceConfiguration();
			// If query is not a Sysprop, the cast throws ClassCastException, which is caught below
			// and mapped to a bad request.
			String stereotype = query!=null ? ((Sysprop)query).stereotype : null;
			if (isTraceEnabled)
				logger.trace(this, fn, "stereotype="+stereotype);

			List<IData> sysprops = new ArrayList<IData>();
			if (stereotype != null) {
				List<SystemPropertyPOJO> pojos = SystemPropertyDAO.getAllSystemProperties(locale);
				//Convert the POJO to an IData object.
				for (SystemPropertyPOJO pojo : pojos){
					// Matching is exact and case-sensitive; a row whose stereotype is null never
					// matches a non-null stereotype.
					if (!stereotype.equals(pojo.getStereotype()))
						continue;
					try {
						sysprops.add(convert(pojo));
					} catch (Exception e) {
						// A conversion failure, such as a bad timestamp on the matching row,
						// becomes a 500 response.
						throw new InternalServerErrorException(e);
					}
					// Stops at the first match, so the list holds zero or one element even if
					// several rows share the stereotype.
					break;
				}
			} else 
				throw new BadRequestException();
			if (isTraceEnabled)
				logger.trace(this, fn, "result="+sysprops);
			// No match gives an empty list rather than NotFoundException.
			return sysprops;
		} catch (ClassCastException e) {
			logger.exception(this, fn, e);
			throw new BadRequestException(e);
		} catch (DAOException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}


	/**
	 * Convert a POJO to it's Data object.
	 */
	private IData convert(SystemPropertyPOJO pojo) throws ISO8601Exception {
		Sysprop data = new Sysprop();
		// The POJO id is cast to int before boxing.
		data.id = new Integer((int)pojo.getId());
		// Parses the stored ISO 8601 string and keeps the getTime() value of the resulting
		// timestamp; convert(Sysprop) turns that number back into a Timestamp. A parse failure
		// propagates as ISO8601Exception.
		data.lastUpdateDate = ISO8601Utils.asTimestamp(ISO8601Utils.parse(pojo.getTimestamp())).getTime();
		data.name = pojo.getName();
		data.description = pojo.getDescription();
		data.value = pojo.getValue();
		data.stereotype = pojo.getStereotype();
		return data;
	}

	/**
	 * Convert a Data object to its POJO.
	 */
	private SystemPropertyPOJO convert(Sysprop data) {
		SystemPropertyPOJO pojo = new SystemPropertyPOJO();
		// A null id, as on a new property, leaves the POJO id unset.
		if (data.id != null)
			pojo.setId(data.id.intValue());
		pojo.setName(data.name);
		pojo.setDescription(data.description);
		pojo.setValue(data.value);
		pojo.setStereotype(data.stereotype);
		// A null date leaves the timestamp unset; otherwise the number is wrapped in a Timestamp
		// and formatted back to ISO 8601, the reverse of the read path.
		if (data.lastUpdateDate != null)
			pojo.setTimestamp(ISO8601Utils.asString(new Timestamp(data.lastUpdateDate.longValue())));
		return pojo;
	}

	@Override
	public IData get(ULocale locale, Principal principal, int id, ServiceConfiguration config)
	throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException {
		final String fn = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			logger.traceEntry(this, fn);
			if (isTraceEnabled) {
				logger.trace(this, fn, "locale="+locale);
				logger.trace(this, fn, "principal="+principal);
				logger.trace(this, fn, "id="+id);
				logger.trace(this, fn, "config="+config);
			}

			// Stays null if no row has the id, and is returned as null rather than as
			// NotFoundException.
			IData result = null;
			List<SystemPropertyPOJO> pojos = SystemPropertyDAO.getAllSystemProperties(locale);
			for (SystemPropertyPOJO pojo : pojos){
				// Compares against the POJO id narrowed to int, the same way convert builds
				// data.id.
				if (id != (int)pojo.getId())
					continue;
				try {
					result = convert(pojo);
				} catch (Exception e) {
					throw new InternalServerErrorException(e);
				}
				// Only the first row with the id is converted.
				break;
			}

			// We're done!
			if (isTraceEnabled)
				logger.trace(this, fn, "result="+result);
			return result;

		} catch (DAOException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}

	@Override
	public IData create(ULocale locale, Principal principal, IData obj, ServiceConfiguration config)
	throws BadRequestException, ForbiddenException, InternalServerErrorException {
		final String fn = "create";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			logger.traceEntry(this, fn);
			if (isTraceEnabled) {
				logger.trace(this, fn, "locale="+locale);
				logger.trace(this, fn, "principal="+principal);
				logger.trace(this, fn, "obj="+obj);
				logger.trace(this, fn, "config="+config);
			}

			if (obj == null)
				throw new BadRequestException();
			if (config == null)
				config = new ServiceConfiguration();
			// A non-Sysprop obj throws ClassCastException here, which none of the catches below
			// handle, so it propagates.
			Sysprop sysprop = (Sysprop)obj;
			// The stereotype must be non-blank because it is the key used to read the new row
			// back; for example "  " trims to length 0 and is rejected.
			if (sysprop.stereotype == null || sysprop.stereotype.trim().length() == 0)
				throw new BadRequestException();

			//We set the systemProperty POJO and insert it
			SystemPropertyPOJO systemProperty = convert(sysprop);
			// DAO input errors are mapped to a bad request below, other DAO errors to a 500.
			SystemPropertyDAO.insert(locale, systemProperty);

			// Reads back by stereotype, not id; the String get returns null on no match or any
			// failure, so the result can be null even after a successful insert.
			IData result = get(locale, principal, ((Sysprop)obj).stereotype, config);
			if (isTraceEnabled)
				logger.trace(this, fn, "result="+result);
			return result;
		} catch (DAOInputException e) {
			logger.exception(this, fn, e);
			throw new BadRequestException(e);
		} catch (DAOException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} catch (NotFoundException e) {
			// The String get catches every exception itself, but this clause still maps
			// NotFoundException to a 500.
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}

	@Override
	public IData update(ULocale locale, Principal principal, IData obj, ServiceConfiguration config)
	throws BadRequestException, ConflictException, ForbiddenException, InternalServerErrorException, NotFoundException {
		final String fn = "update";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			logger.traceEntry(this, fn);
			if (isTraceEnabled) {
				logger.trace(this, fn, "locale="+locale);
				logger.trace(this, fn, "principal="+principal);
				logger.trace(this, fn, "obj="+obj);
				logger.trace(this, fn, "config="+config);
			}

			if (obj == null)
				throw new BadRequestException();
			if (config == null)
				config = new ServiceConfiguration();

			Sysprop sysprop = (Sysprop)obj;
			if (sysprop.stereotype == null || sysprop.stereotype.trim().length() == 0)
				throw new BadRequestException();

			//We set the systemProperty POJO and update
			SystemPropertyPOJO systemProperty = convert(sysprop);
			// Unlike insert, the DAO update takes no locale; the row's id comes from data.id when
			// present.
			SystemPropertyDAO.update(systemProperty);

			// Same read-back by stereotype as create, with the same possibility of null.
			IData result = get(locale, principal, ((Sysprop)obj).stereotype, config);
			if (isTraceEnabled)
				logger.trace(this, fn, "result="+result);
			return result;
		} catch (DAOInputException e) {
			logger.exception(this, fn, e);
			throw new BadRequestException(e);
		} catch (DAOException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}

	@Override
	public void delete(ULocale locale, Principal principal, int id)
			throws ForbiddenException, InternalServerErrorException {
		final String fn = "delete";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			logger.traceEntry(this, fn);
			if (isTraceEnabled) {
				logger.trace(this, fn, "locale="+locale);
				logger.trace(this, fn, "principal="+principal);
				logger.trace(this, fn, "id="+id);
			}
			// Null when no row has this id, in which case nothing is deleted.
			Sysprop sysprop = (Sysprop)get(locale, principal, id);
			// The DAO deletes by stereotype, so the id is only used to find it.
			if (sysprop != null) SystemPropertyDAO.delete(locale, sysprop.stereotype);
		} catch (NotFoundException e) {
			//Did nothing here
		} catch ( BadRequestException | DAOException e) {
			// Bad-request and DAO failures during the lookup or delete surface as a 500.
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}

	@Override
	public void delete(ULocale locale, Principal principal, String name)
			throws ForbiddenException, InternalServerErrorException {
		final String fn = "delete";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			logger.traceEntry(this, fn);
			if (isTraceEnabled) {
				logger.trace(this, fn, "locale="+locale);
				logger.trace(this, fn, "principal="+principal);
				logger.trace(this, fn, "name="+name);
			}
			// The name is looked up as a stereotype; null on no match or on any error, making the
			// delete a no-op.
			Sysprop sysprop = (Sysprop)get(locale, principal, name);
			// Delegating to delete by id loads the full property list a second time to recover the
			// stereotype.
			if (sysprop != null) delete(locale, principal, sysprop.id.intValue());
		} catch (NotFoundException e) {
			//Did nothing here
		} catch (BadRequestException e) {
			logger.exception(this, fn, e);
			throw new InternalServerErrorException(e);
		} finally {
			logger.traceExit(this, fn);
		}
	}

	@Override
	public IData get(ULocale locale, Principal principal, String stereotype, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException, NotFoundException,
			InternalServerErrorException {
		final String fn = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			logger.traceEntry(this, fn);
			if (isTraceEnabled) {
				logger.trace(this, fn, "locale="+locale);
				logger.trace(this, fn, "principal="+principal);
				logger.trace(this, fn, "stereotype="+stereotype);
				logger.trace(this, fn, "config="+config);
			}
			// A query Sysprop carrying only the stereotype, the one field the query get reads.
			Sysprop query = new Sysprop();
			query.stereotype = stereotype;
			List<IData> idata = get(locale, principal, query, config);
			// An empty result means no row matched, reported as null.
			if(idata==null || idata.isEmpty())
				return null;
			return (Sysprop)idata.get(0);
		} catch (Exception e) {
			// Every exception, including the bad request raised for a null stereotype, yields
			// null, so callers cannot tell a missing property from a failure.
			return null;
		} finally {
			logger.traceExit(this, fn);
		}
	}

	/**
	 * Reads one value straight from the DAO, without the full-list load or a locale.
	 */
	public String getValue(String stereotype) {
		return SystemPropertyDAO.getValue(stereotype);
	}

	public Boolean getAsBoolean(String stereotype, Boolean defaultValue) {
		String value = getValue(stereotype);
		if(value==null)
			return defaultValue;
		try {
			// Boolean.valueOf never throws; it returns true only for "true" ignoring case, so
			// "yes" gives false, not defaultValue.
			return Boolean.valueOf(value);
		}catch(Exception e){
			return defaultValue;
		}
	}

	public JSONObject getAsJsonObject(String stereotype) {
		String value = getValue(stereotype);
		try{
			// Any parse exception yields an empty JSONObject; there is no caller-supplied default.
			return JSONUtils.parse(value);
		}catch(Exception e){
			return new JSONObject();
		}
	}

	public JSONArray getAsJsonArray(String stereotype) {
		String value = getValue(stereotype);
		try{
			// Any parse exception yields an empty JSONArray.
			return JSONArray.parse(value);
		}catch(Exception e){
			return new JSONArray();
		}
	}

	/**
	 * Only null triggers the default; an empty string is returned as it is.
	 */
	public String getAsString(String stereotype, String defaultValue) {
		String value = getValue(stereotype);
		if(value==null)
			return defaultValue;
		return value;
	}

	public Integer getAsInteger(String stereotype) {
		String value = getValue(stereotype);
		if(value==null)
			return 0;
		try {
			// Missing or non-integer values give 0; for example "12" gives 12, while "1.5" or "
			// 12" throw NumberFormatException and give 0.
			return Integer.valueOf(value);
		}catch(Exception e){
			return 0;
		}
	}

	public Long getAsLong(String stereotype) {
		String value = getValue(stereotype);
		if(value==null)
			return 0l;
		try {
			// A value outside the long range or with a decimal part also falls back to 0.
			return Long.valueOf(value);
		}catch(Exception e){
			return 0l;
		}
	}

	public Float getAsFloat(String stereotype) {
		String value = getValue(stereotype);
		if(value==null)
			return 0f;
		try {
			// Float.valueOf accepts "1.5" and ignores surrounding whitespace; "abc" falls back to
			// 0.
			return Float.valueOf(value);
		}catch(Exception e){
			return 0f;
		}
	}

	public Double getAsDouble(String stereotype) {
		String value = getValue(stereotype);
		if(value==null)
			return 0.0;
		try {
			// Same fallback to 0.0 as the other numeric getters.
			return Double.valueOf(value);
		}catch(Exception e){
			return 0.0;
		}
	}
	
	public boolean doesSyspropExist(String stereotype){
		String value = getValue(stereotype);
		// True exactly when getValue returns non-null for the stereotype.
		if(value!=null)
			return true;
		return false;
	}
}
