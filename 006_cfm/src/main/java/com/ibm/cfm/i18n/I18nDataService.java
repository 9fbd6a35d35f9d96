/*
 * Serves localized text resources, each identified by group, locale and key, through get, create,
 * update and delete operations backed by ResourceJdbcUtils and a DistributedMap found through
 * JNDI. The lazily built singleton loads the supported locale lists at construction. Insert and
 * update reject locales outside i18nAllLocales. Single-key lookups walk a locale fallback chain,
 * reading cached JSON strings before querying the database and caching the rows they find. Create
 * leaves the cache alone, while update and the delete methods evict matching cache entries after
 * the database call. The localize and getAsJson wrappers build a Resource query, call get, and
 * turn failures into a default value or an empty JSONObject.
 */
package com.ibm.cfm.i18n;

import com.ibm.cf.dao.types.TypeCodeDAO;
import com.ibm.cf.dao.types.pojo.LanguagePOJO;
import com.ibm.cfm.jdbc.utils.JdbcGeneratedKeysException;
import com.ibm.cfm.jdbc.utils.JdbcInsertException;
import com.ibm.cfm.jdbc.utils.JdbcParameterException;
import com.ibm.cfm.jdbc.utils.JdbcUpdateException;
import com.ibm.cfm.json.JSONUtils;
import com.ibm.cfm.l10n.L10NUtils;
import com.ibm.cfm.logger.I18nLogger;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.ConflictException;
import com.ibm.cfm.rest.DataServiceImpl;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.cfm.string.StringUtils;
import com.ibm.cfm.uuid.UUID;
import com.ibm.icu.text.MessageFormat;
import com.ibm.icu.util.ULocale;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.websphere.cache.DistributedMap;
import com.ibm.websphere.ce.cm.DuplicateKeyException;

import java.io.IOException;
import java.security.Principal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;

/**
 * Overrides the DataServiceImpl entry points and maps JDBC-layer exceptions onto the REST
 * exception types: SQL failures become InternalServerErrorException, parameter and cast failures
 * become BadRequestException, and update failures become ConflictException.
 */
public class I18nDataService extends DataServiceImpl {
	public static final String COPYRIGHT	=
			"\n\nLicensed Materials - Property of Example Corp\n\n5725-P56\n\n" +
			"(C) Copyright Example Corp. 2015  All Rights Reserved\n\n" +
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	
	/**
	 * Looked up first by loadCache; the local name below is tried only when this lookup throws.
	 */
	public static final String JNDI_CLUSTER_CACHE = "cell/clusters/PortalCluster/cache/ioc/i18nCache";
	public static final String JNDI_LOCAL_CACHE = "services/cache/cfm/i18nCache";
	
	/**
	 * Joins group, locale and key into cache keys such as "common/fr/title"; the group-wide
	 * evictions split keys on it and expect exactly three parts.
	 */
	private static final String CACHE_KEY_SEPARATOR = "/";
	
	private static final ISSLogger logger = I18nLogger.singleton();
	private static final Class<I18nDataService> thisClass = I18nDataService.class;
	
	/**
	 * Volatile so the double-checked locking in singleton() publishes a fully constructed instance
	 * to threads that read it without taking the lock.
	 */
	private static volatile I18nDataService singleton;
	
	// hard coded default values in case system properties intialization fails or is not well formed
	private static final String USER_DEFAULT_LOCALE = "en";
	
	/**
	 * Database access for resources and system properties; it must be assigned before loadSysprops
	 * runs, because that method reads the locale property through it.
	 */
	private ResourceJdbcUtils jdbc = null;
	/**
	 * Holds JSON strings of single resources under group/locale/key keys; null when neither JNDI
	 * lookup succeeds.
	 */
	private DistributedMap cache = null; 
	
	/**
	 * Built from the CF.UI.I18nLocales system property; i18nAllLocales is the default plus the
	 * alternates, and insert, update and the cache code check locales against it.
	 */
	private String i18nDefaultLocale = null;
	private List<String> i18nAlternateLocales = null;
	private Set<String> i18nAllLocales = null;
	
	/**
	 * Built from the languages TypeCodeDAO reports and exposed through the getters; the lookup and
	 * cache code here does not read these lists.
	 */
	private String cfmDefaultLocale = null;
	private List<String> cfmAlternateLocales = null;
	private Set<String> cfmAllLocales = null;
	
	/**
	 * Private so that instances come only from singleton(); jdbc is set first because loadSysprops
	 * reads through it.
	 */
	private I18nDataService ()
	{
		this.jdbc = ResourceJdbcUtils.getSingleton ();
		this.cache = loadCache();
		loadSysprops ();
	}
	
	public static I18nDataService singleton ()
	{
		final String fn = "singleton";
		final boolean isTraceEnabled = logger.isTraceEnabled ();
		
		try {
			logger.traceEntry (thisClass, fn);
			
			// The unsynchronized read skips the lock once the instance exists, and the second
			// check under the class lock stops two threads that both saw null from each building
			// one.
			if (singleton == null) {
				synchronized (I18nDataService.class) {
					if (singleton == null) {
						if (isTraceEnabled) logger.trace (thisClass, fn, "creating a new " + I18nDataService.class.getSimpleName ());
						singleton = new I18nDataService ();
					} else if (isTraceEnabled) logger.trace (thisClass, fn,"reusing existing " + I18nDataService.class.getSimpleName ());
				}
			} else if (isTraceEnabled) logger.trace (thisClass, fn,"reusing existing " + I18nDataService.class.getSimpleName ());
			
			return singleton;
			
		} finally {
			logger.traceExit (thisClass, fn);
		}
	}
	
	/**
	 * Returns the embedded constant, which loadSysprops also assigns to cfmDefaultLocale.
	 */
	public String getCfmDefaultLocale ()
	{
		return USER_DEFAULT_LOCALE;
	}
	
	/**
	 * The getters hand out the collections themselves; loadSysprops replaces the collections
	 * rather than mutating them, so a caller keeps whatever lists were in force when it called.
	 */
	public List<String> getCfmAlternateLocales ()
	{
		return cfmAlternateLocales;
	}
	
	public Set<String> getCfmAllLocales ()
	{
		return cfmAllLocales;
	}
	
	public String getI18nDefaultLocale ()
	{
		return i18nDefaultLocale;
	}
	
	public List<String> getI18nAlternateLocales ()
	{
		return i18nAlternateLocales;
	}
	
	public Set<String> getI18nAllLocales ()
	{
		return i18nAllLocales;
	}
	
	/**
	 * Tries the cluster-wide cache first and then the server-local one. A failed cluster lookup is
	 * expected and silent; a failed local lookup is logged, and the method then returns null.
	 */
	private DistributedMap loadCache ()
	{
		final String fn = "loadCache";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		
		try {
			logger.traceEntry(this, fn);
			DistributedMap cache;
			
			// first check if the cache exists in the cluster
			try {
				InitialContext ctx = new InitialContext();
				cache = (DistributedMap)ctx.lookup(JNDI_CLUSTER_CACHE);
				if (isTraceEnabled) logger.trace(this, fn, "found cache in cluster");
				return cache;
			} catch (Exception e) {
				// Not an error if the cache does not exist in the cluster. Ignore
				// Try the local server...
			}

			// next check if the cache exists in the local server
			try {
				InitialContext ctx = new InitialContext();
				cache = (DistributedMap)ctx.lookup(JNDI_LOCAL_CACHE);
				if (isTraceEnabled) logger.trace(this, fn, "found cache in local server");
				return cache;
			} catch (Exception e) {
				logger.exception(this, fn, e);
			}

			return null;
		}
		finally
		{
			logger.traceExit(this, fn);
		}
	}

	/**
	 * Rereads both locale lists; cached resource entries are left in place.
	 */
	public void refreshCachedLocales ()
	{
		loadSysprops ();
	}
	
	/**
	 * Synchronized so that an explicit refresh and the reload triggered from useCache do not
	 * interleave their field assignments. The CFM and i18n parts fail independently: a DAO error
	 * leaves only the default in cfmAllLocales, while any error reading or parsing the property
	 * resets the i18n lists to the default alone.
	 */
	private synchronized void loadSysprops ()
	{
		final String fn = "loadSysprops";
		final boolean isTraceEnabled = logger.isTraceEnabled ();
		
		try
		{
			logger.traceEntry (this, fn);
			
			cfmDefaultLocale = USER_DEFAULT_LOCALE;
			cfmAlternateLocales = new ArrayList<String>();
			try {
				List<LanguagePOJO> cfmLocales = TypeCodeDAO.getAllLanguages();
				for (LanguagePOJO language : cfmLocales) {
					// Normalizes labels to lowercase with hyphens, so a label "pt_BR" becomes
					// "pt-br".
					String cfmLocale = language.getLabel().toLowerCase().replaceAll("_", "-");
					cfmAlternateLocales.add(cfmLocale);
				}
			} catch (Exception e) {
				// fall back to the embedded default user locale
				logger.exception (this, fn, e);
			}

			cfmAllLocales = new HashSet<String>();
			cfmAllLocales.add (cfmDefaultLocale);
			cfmAllLocales.addAll (cfmAlternateLocales);
			
			// The property holds JSON such as {"default":"en","alternates":["fr","de"]}, which
			// yields i18nDefaultLocale "en", alternates [fr, de] and i18nAllLocales {en, fr, de}.
			String i18nLocales = jdbc.getSyspropValue ("CF.UI.I18nLocales");
			JSONObject json = JSONUtils.parse (i18nLocales, false);	
			if (isTraceEnabled) logger.trace (this, fn, "json=" + json);
	
			String i18nDefault = (String) json.get ("default");
			// A missing default falls back to the embedded constant; a non-string value throws
			// ClassCastException, which the catch below turns into the embedded defaults.
			if (i18nDefault == null) i18nDefaultLocale = USER_DEFAULT_LOCALE;
			else i18nDefaultLocale = i18nDefault;
			
			JSONArray i18nAlternates = (JSONArray) json.get ("alternates");
			// A missing alternates entry means only the default locale is supported.
			if (i18nAlternates == null) i18nAlternates = new JSONArray ();
			
			i18nAlternateLocales = new ArrayList<String>();
			for (Object loc : i18nAlternates) i18nAlternateLocales.add ((String)loc);
			
			
			i18nAllLocales = new HashSet<String>(i18nAlternateLocales);
			i18nAllLocales.add (i18nDefaultLocale);
			
			if (isTraceEnabled) {
				logger.trace (this, fn, "i18nDefaultLocale=" + i18nDefaultLocale);
				logger.trace (this, fn, "i18nAlternateLocales=" + i18nAlternateLocales);
				logger.trace (this, fn, "i18nAllLocales=" + i18nAllLocales);
			}
			
		} catch (Exception e) {
			// using embedded defaults
			logger.exception (this, fn, e);
			i18nDefaultLocale = USER_DEFAULT_LOCALE;
			i18nAlternateLocales = new ArrayList<String>();
			i18nAllLocales = new HashSet<String>(i18nAlternateLocales);
			i18nAllLocales.add (i18nDefaultLocale);
		}
		finally
		{
			logger.traceExit (this, fn);
		}
	}
	
	/**
	 * Returns every resource from jdbc.get(). Null values become an empty string and other values
	 * pass through escapeXSSCharacters, and the Resource objects are changed in place.
	 */
	@Override
	public List<IData> get (ULocale locale, Principal principal) throws BadRequestException, ForbiddenException, InternalServerErrorException
	{
		final String fn = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		
		try
		{
			logger.traceEntry (this, fn);
			if (isTraceEnabled) {
				logger.trace (this, fn, "locale=" + locale);
				logger.trace (this, fn, "principal=" + principal);
			}
			
			List<Resource> resources = jdbc.get ();
			
			for (Resource resource : resources) {
				String value = resource.value;
				resource.value= (value == null) ? "" : StringUtils.escapeXSSCharacters (value);
			}
			List<IData> result = new ArrayList<IData>(resources);
			if (isTraceEnabled) logger.trace (this, fn, "result=" + result);
			return result;
		}
		catch (SQLException sqle)
		{
			logger.exception (this, fn, sqle);
			throw new InternalServerErrorException (sqle);
		}
		finally
		{
			logger.traceExit (this, fn);
		}
	}

	/**
	 * Accepts three query shapes and normalizes each into a group list, a locale and an optional
	 * key. With a key, each group is resolved through useCache, or across all locales for "*".
	 * Without a key, the group's full set is merged over the default locale. Values are then
	 * escaped and, for Hebrew or Arabic request locales, wrapped in a direction span.
	 */
	@Override
	public List<IData> get (ULocale uLocale, Principal principal, IData query) throws BadRequestException, ForbiddenException, InternalServerErrorException
	{
		final String fn = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		
		try
		{
			logger.traceEntry (this, fn);
			if (isTraceEnabled)
			{
				logger.trace (this, fn, "locale=" + uLocale);
				logger.trace (this, fn, "principal=" + principal);
				logger.trace (this, fn, "query=" + query);
			}
			
			if (query == null) throw new BadRequestException ();
			
			List<Resource> resources = new ArrayList<Resource>();
			
			List<String> groups = new ArrayList<String>();
			String locale = null;
			String key = null;
			
			if (query instanceof Resource) {	// single resource
				if (isTraceEnabled) logger.trace (this, fn, "type is Resource");
				
				Resource rQuery = (Resource) query;
				// A single Resource needs a group and a locale; its key may be null, which selects
				// the whole group.
				if (rQuery.group == null || rQuery.locale == null) throw new BadRequestException ();
				
				groups.add (rQuery.group);
				locale = rQuery.locale;
				key = rQuery.key;
			}
			else if (query instanceof I18nQuery) {
				if (isTraceEnabled) logger.trace (this, fn, "type is ResourceQuery");
				
				I18nQuery rQuery = (I18nQuery) query;
				// I18nQuery names several groups and its list is used as given, so an empty list
				// is rejected by the check after the branches.
				if (rQuery.groups == null || rQuery.locale == null) throw new BadRequestException ();
				
				groups = rQuery.groups;
				locale = rQuery.locale;
				key = rQuery.key;
			}
			else if (query instanceof I18nJsonQuery) {	// single resource expressed as a json string
				if (isTraceEnabled) logger.trace (this, fn, "typs is ResourceJsonQuery");
				
				I18nJsonQuery rjQuery = (I18nJsonQuery) query;
				if (rjQuery.json == null) throw new BadRequestException ();
				
				try
				{
					// A JSON query names one group and key, and the locale "*" makes the key
					// branch fetch that key in every locale; parse errors and non-string fields
					// become BadRequestException.
					JSONObject json = JSONObject.parse (rjQuery.json);
					
					String group = (String) json.get ("group");
					groups.add (group);
					locale = "*";
					key = (String) json.get ("key");
				}
				catch (Exception e)
				{
					throw new BadRequestException (e);
				}
			}
			else {
				if (isTraceEnabled) logger.trace (this, fn, "unknown type");
				throw new BadRequestException ();
			}
			
			// Rejects an empty group list, which only the I18nQuery branch can supply.
			if (groups.isEmpty() || locale == null) throw new BadRequestException ();
			for (String group : groups)
			{
				if (key != null) {
					if (isTraceEnabled) logger.trace (this, fn, "key is not null; querying resources for locale=" + locale);
					List<Resource> jdbcResult = null;
					// A key lookup either returns the key's rows for every locale, or goes through
					// the cached fallback chain, which yields at most one resource.
					if ("*".equals (locale)) {
						jdbcResult = jdbc.getForAllLocales (group, key);
					}
					else {
						jdbcResult = useCache (group, locale, key);
						}
					if (jdbcResult != null) resources.addAll (jdbcResult);
				}
				else {
					if (isTraceEnabled) logger.trace (this, fn, "key is null; querying all resources for locale=" + locale);
					// Keyed by resource key with insertion order kept: default-locale rows go in
					// first, then requested-locale rows overwrite them. If the default has a=A,
					// b=B and the locale has b=B2, c=C, the group yields a=A, b=B2, c=C in that
					// order.
					Map<String,Resource> reconciledResources = new LinkedHashMap<String,Resource>();
					
					List<Resource> localeResources = jdbc.get (group, locale);
					
					//If the result is empty, the locale may include a country that has no resources of its own
					if (localeResources.isEmpty()) {
						//We can fallback on a check of the language level
						String languageOnly = L10NUtils.parseLanguageName(locale);
						// Retried only when the parsed language differs, so a bare language with
						// no rows is not queried twice.
						if (!locale.equals(languageOnly)) {
							if (isTraceEnabled) logger.trace (this, fn, "querying resources for locale=" + languageOnly);
							localeResources = jdbc.get (group, languageOnly);
						}
					}
					
					reconciledResources.clear();
					// Skipped when the request is for the default locale itself, since
					// localeResources already holds those rows. Otherwise default rows still come
					// back when neither the requested locale nor its language has any.
					if (!locale.equals (i18nDefaultLocale)) {	// populate first with default locale entries
						List<Resource> defaultResources = jdbc.get (group, i18nDefaultLocale);
						for (Resource resource : defaultResources) {
							reconciledResources.put (resource.key, resource);
						}
					}
					
					// populate with requested locale entries
					for (Resource resource : localeResources) reconciledResources.put (resource.key, resource);
					
					resources.addAll (reconciledResources.values ());
				}
			}
			
			// Escaping here covers every path. A cache hit is a fresh object parsed from the
			// cached string, and useCache serializes database rows before this step, so the cache
			// holds unescaped values.
			List<IData> result = new ArrayList<IData>(resources);
			for (IData idata : result) {
				Resource resource = (Resource) idata;
				String value = resource.value;
				resource.value = (value == null) ? "" : StringUtils.escapeXSSCharacters (value);
				// apply bi-directional test for hebrew and arabic locales
				if (uLocale.toString().equals("iw") || uLocale.toString().equals("he") || uLocale.toString().equals("ar")) {
					boolean defaultIsRTL = uLocale.isRightToLeft();
					boolean isRTL = StringUtils.isRTL(resource.value, defaultIsRTL);
					if (isRTL != defaultIsRTL) {
						String dir = "LTR";
						if (isRTL) dir = "RTL";
						resource.value = "<span dir='"+dir+"'>"+resource.value+"</span>";
					}
				}
			}
			
			if (isTraceEnabled) logger.trace (this, fn, "result=" + result);
			return result;
		}
		catch (SQLException sqle)
		{
			logger.exception (this, fn, sqle);
			throw new InternalServerErrorException (sqle);
		}
		catch (ClassCastException cce)
		{
			logger.exception (this, fn, cce);
			throw new BadRequestException (cce);
		}
		finally
		{
			logger.traceExit (this, fn);
		}
	}

	/**
	 * An unknown id raises NotFoundException; a found value is escaped in place, as in the list
	 * gets.
	 */
	@Override
	public IData get (ULocale locale, Principal principal, int id) throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException
	{
		final String fn = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		
		try
		{
			logger.traceEntry (this, fn);
			if (isTraceEnabled)
			{
				logger.trace (this, fn, "locale=" + locale);
				logger.trace (this, fn, "principal=" + principal);
				logger.trace (this, fn, "id=" + id);
			}
			
			try
			{
				Resource result = jdbc.get (id);
				if (result == null) throw new NotFoundException ();
				
				String value = result.value;
				result.value = (value == null) ? "" : StringUtils.escapeXSSCharacters (value);
				if (isTraceEnabled) logger.trace (this, fn, "result=" + result);
				return result;
			}
			catch (SQLException sqle)
			{
				logger.exception (this, fn, sqle);
				throw new InternalServerErrorException (sqle);
			}
		}
		finally
		{
			logger.traceExit (this, fn);
		}
	}

	/**
	 * Inserts either one Resource or every member of an I18nCollectionQuery. Each insert first
	 * checks the locale against i18nAllLocales. The returned object carries what jdbc.insert
	 * returned, which may differ from the request objects.
	 */
	@Override
	public IData create (ULocale locale, Principal principal, IData obj) throws BadRequestException, ForbiddenException, InternalServerErrorException
	{
		final String fn = "create";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		
		try
		{
			logger.traceEntry (this, fn);
			if (isTraceEnabled)
			{
				logger.trace (this, fn, "locale=" + locale);
				logger.trace (this, fn, "principal=" + principal);
				logger.trace (this, fn, "obj=" + obj);
			}
			
			if (obj == null) throw new BadRequestException ();
			
			final IData result;
			if (obj instanceof Resource)	// single resource
			{
				Resource resource = (Resource) obj;
				if (resource.group == null || resource.locale == null) throw new BadRequestException ();
				
				// Keys are generated as "i18n_" plus a UUID only for a single Resource; collection
				// members go to insert as they are.
				if (resource.key == null) resource.key = "i18n_" + UUID.createUUID ();
				
				result = insert (resource);
				if (isTraceEnabled) logger.trace (this, fn, "result=" + result);
				return result;
			}
			else if (obj instanceof I18nCollectionQuery)	// collection of resources as IData
			{
				I18nCollectionQuery rcq = (I18nCollectionQuery) obj;
				// Validity is left to I18nCollectionQuery.isValid. Members are inserted one at a
				// time, so an exception part-way leaves the earlier rows inserted.
				if (rcq == null || !rcq.isValid()) throw new BadRequestException ("resource list is null or not valid");
				
				List<Resource> insertedResources = new ArrayList<Resource>();
				for (Resource resource : rcq.getResources()) insertedResources.add(insert(resource));
				
				rcq.setResources(insertedResources);
				
				if (isTraceEnabled) logger.trace (this, fn, "result=" + rcq);
				return rcq;
			}
			else throw new BadRequestException ();
		}
		catch (DuplicateKeyException dke)
		{
			logger.exception (this, fn, dke);
			throw new BadRequestException (dke);
		}
		catch (SQLException | JdbcGeneratedKeysException | JdbcInsertException sqle)
		{
			logger.exception (this, fn, sqle);
			throw new InternalServerErrorException (sqle);
		}
		catch (JdbcParameterException | ClassCastException bre)
		{ 
			logger.exception (this, fn, bre);
			throw new BadRequestException (bre);
			
		}
		finally
		{
			logger.traceExit (this, fn);
		}
	}
	
	/**
	 * An unsupported locale surfaces from create as a bad request via JdbcParameterException. The
	 * cache is not touched: useCache caches only rows it found under their own locale key, so the
	 * next lookup of that locale misses the cache and finds the new row.
	 */
	private Resource insert (Resource resource) throws JdbcInsertException, JdbcParameterException, JdbcGeneratedKeysException, SQLException
	{
		if (!getI18nAllLocales().contains(resource.locale)) 	// check against the supported i18n locales
		{
			throw new JdbcParameterException ("unknown locale " + resource.locale);
		}
		return jdbc.insert (resource);	 
	}

	/**
	 * A single Resource must carry id, group, locale, key and lastUpdateDate. A null result from
	 * jdbc.update means no row matched and becomes NotFoundException, and JdbcUpdateException
	 * becomes ConflictException.
	 */
	@Override
	public IData update (ULocale locale, Principal principal, IData obj) throws BadRequestException, ConflictException, ForbiddenException, InternalServerErrorException, NotFoundException
	{
		final String fn = "update";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		
		try
		{
			logger.traceEntry (this, fn);
			if (isTraceEnabled)
			{
				logger.trace (this, fn, "locale=" + locale);
				logger.trace (this, fn, "principal=" + principal);
				logger.trace (this, fn, "obj=" + obj);
			}
			
			if (obj == null) throw new BadRequestException ();
			
			final IData result;
			if (obj instanceof Resource)	// single resource
			{
				Resource resource = (Resource) obj;
				if (resource.id == null || resource.group == null || resource.locale == null || resource.key == null || resource.lastUpdateDate == null) throw new BadRequestException ();
				
				result = update (resource);
				
				// A missing row is reported before cache eviction, which needs the resource.
				if (result == null) throw new NotFoundException ();
				updateInCache((Resource)result);
				
				if (isTraceEnabled) logger.trace (this, fn, "result=" + result);
				
				return result;
			}
			else if (obj instanceof I18nCollectionQuery)	// collection of resources
			{
				I18nCollectionQuery rcq = (I18nCollectionQuery) obj;
				if (rcq.getResources () == null) throw new BadRequestException ();
				
				List<IData> updatedResources = new ArrayList<IData>();
				
				// Each member is updated and evicted before the next, so a NotFoundException or
				// conflict part-way leaves the earlier members already changed.
				for (Resource resource : rcq.getResources())
				{
					Resource updatedResource = update (resource);
					if (updatedResource == null) throw new NotFoundException ();
					updateInCache(updatedResource);
					updatedResources.add(updatedResource);
				}
				
				rcq.setResourcesFromIData (updatedResources);
				
				if (isTraceEnabled) logger.trace (this, fn, "result=" + rcq);
				return rcq;
			}
			else throw new BadRequestException ();
		}
		catch (JdbcUpdateException jue)
		{
			logger.exception (this, fn, jue);
			throw new ConflictException (jue);
		}
		catch (SQLException | JdbcGeneratedKeysException sqle)
		{
			logger.exception (this, fn, sqle);
			throw new InternalServerErrorException (sqle);
		}
		catch (JdbcParameterException | ClassCastException bre)
		{
			logger.exception (this, fn, bre);
			throw new BadRequestException (bre);
		}
		finally
		{
			logger.traceExit (this, fn);
		}
	}
	
	private Resource update (Resource resource) throws JdbcUpdateException, JdbcParameterException, JdbcGeneratedKeysException, SQLException
	{
		// Same locale rule as insert, so an update cannot move a resource into an unsupported
		// locale.
		if (!getI18nAllLocales().contains(resource.locale)) 	// check against the supported i18n locales
		{
			throw new JdbcParameterException ("unknown locale " + resource.locale);
		}
		return jdbc.update (resource);	 
	}

	/**
	 * The row is read before deleting because eviction needs its group and key, which are gone
	 * afterwards. An unknown id deletes nothing and evicts nothing, and raises no
	 * NotFoundException.
	 */
	@Override
	public void delete (ULocale locale, Principal principal, int id) throws ForbiddenException, InternalServerErrorException
	{
		final String fn = "delete";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		
		try
		{
			logger.traceEntry (this, fn);
			if (isTraceEnabled)
			{
				logger.trace (this, fn, "locale=" + locale);
				logger.trace (this, fn, "principal=" + principal);
				logger.trace (this, fn, "id=" + id);
			}
			
			Resource resource = jdbc.get(id);
			int result = jdbc.delete (id);
			if (resource != null) deleteFromCache (resource);
			
			if (isTraceEnabled) logger.trace (this, fn, "result=" + result);
		}
		catch (SQLException sqle)
		{
			logger.exception (this, fn, sqle);
			throw new InternalServerErrorException (sqle);
		}
		finally
		{
			logger.traceExit (this, fn);
		}
	}
	
	@Override
	public void delete (ULocale locale, Principal principal, String group) throws ForbiddenException, InternalServerErrorException
	{
		final String fn = "delete";
		final boolean isTraceEnabled = logger.isTraceEnabled();
	
		try
		{
			logger.traceEntry (this, fn);
			if (isTraceEnabled)
			{
				logger.trace (this, fn, "locale=" + locale);
				logger.trace (this, fn, "principal=" + principal);
				logger.trace (this, fn, "group=" + group);
			}
	
			int result = jdbc.delete (group);
			// Removes every cached key whose first part equals the group, in any locale.
			deleteFromCache (group);
			
			if (isTraceEnabled) logger.trace (this, fn, "result=" + result);
		}
		catch (SQLException sqle)
		{
			logger.exception (this, fn, sqle);
			throw new InternalServerErrorException (sqle);
		}
		finally
		{
			logger.traceExit (this, fn);
		}
	}
	
	/**
	 * Deletes the key in every locale of the group; replace relies on this before re-creating the
	 * set.
	 */
	public void delete (ULocale locale, Principal principal, String group, String key) throws ForbiddenException, InternalServerErrorException
	{
		final String fn = "delete";
		final boolean isTraceEnabled = logger.isTraceEnabled();
	
		try
		{
			logger.traceEntry (this, fn);
			if (isTraceEnabled)
			{
				logger.trace (this, fn, "locale=" + locale);
				logger.trace (this, fn, "principal=" + principal);
				logger.trace (this, fn, "group=" + group);
				logger.trace (this, fn, "key=" + key);
			}
	
			int result = jdbc.delete (group, key);
			deleteFromCache (group, key);
			
			if (isTraceEnabled) logger.trace (this, fn, "result=" + result);
		}
		catch (SQLException sqle)
		{
			logger.exception (this, fn, sqle);
			throw new InternalServerErrorException (sqle);
		}
		finally
		{
			logger.traceExit (this, fn);
		}
	}
	
	//--------------------------
	// getAsJson wrappers for get, these will always return JSONObjects, 
	// no exceptions will be thrown. If the get result is empty, an empty
	// JSONObject is returned.
	
	public JSONObject getAsJson (ULocale locale, Principal principal, String group, String key)	{
		final String fn = "getAsJson";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		
		try
		{
			logger.traceEntry (this, fn);
			if (isTraceEnabled) {
				logger.trace (this, fn, "locale=" + locale);
				logger.trace (this, fn, "principal=" + principal);
				logger.trace (this, fn, "group=" + group);
				logger.trace (this, fn, "key" + key);
			}
			
			// The query locale is the language name of the request locale. With a key, only the
			// first match is used, giving a one-entry object such as {"title":"Titre"}.
			if (group==null || locale==null || key==null) {
				if (isTraceEnabled) logger.trace (this, fn, "returning empty JSON");
				return new JSONObject ();
			}
			
			JSONObject json = new JSONObject ();
			
			Resource query = new Resource ();
			query.group  =group;
			query.locale=L10NUtils.getLocaleLanguageName (locale);
			query.key=key;
			
			List<IData> resources = get (locale, principal, query);
			if (!resources.isEmpty()) {
				Resource resource = (Resource) resources.get(0);
				json.put (resource.key, (resource.value == null) ? "" : resource.value);
			}
			
			if (isTraceEnabled) logger.trace (this, fn, "result=" + json);
			return json;

		} catch (Exception e) {
			logger.exception(this, fn, e);
			return new JSONObject();
		} finally {
			logger.traceExit (this, fn);
		}
	}
	
	public JSONObject getAsJson (ULocale locale, Principal principal, String group) {
		final String fn = "getAsJson";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		
		try {
			logger.traceEntry (this, fn);
			if (isTraceEnabled) {
				logger.trace (this, fn, "locale=" + locale);
				logger.trace (this, fn, "principal=" + principal);
				logger.trace (this, fn, "group=" + group);
			}
			
			if (group==null || locale==null) {
				if (isTraceEnabled) logger.trace (this, fn, "returning empty JSON");
				return new JSONObject ();
			}
	
			JSONObject json = new JSONObject ();
			
			Resource query = new Resource ();
			query.group  =group;
			query.locale=L10NUtils.getLocaleLanguageName (locale);
			
			// With no key, the query takes the merged-group path, so the object maps every key of
			// the group to its value, with the requested locale overriding the default.
			List<IData> resources = get (locale, principal, query);
			for (IData idata : resources) {
				Resource resource = (Resource) idata;
				json.put (resource.key, (resource.value == null) ? "" : resource.value);
			}
			
			if (isTraceEnabled) logger.trace (this, fn, "result=" + json);
			return json;

		} catch (Exception e) {
			logger.exception(this, fn, e);
			return new JSONObject();
		} finally {
			logger.traceExit (this, fn);
		}
	}
	
	// ----
	
	public List<IData> replace (ULocale locale, Principal principal, String group, String key, List<Resource> resources) throws BadRequestException, ForbiddenException, InternalServerErrorException
	{
		final String fn = "replace";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		
		try
		{
			logger.traceEntry (this, fn);
			if (isTraceEnabled)
			{
				logger.trace (this, fn, "locale=" + locale);
				logger.trace (this, fn, "principal=" + principal);
				logger.trace (this, fn, "group=" + group);
				logger.trace (this, fn, "key=" + key);
				logger.trace (this, fn, "resources=" + resources);
			}
			
			// Thrown inside the try, so this and every other failure leaves the method as an
			// InternalServerErrorException wrapping the cause.
			if (group == null || key == null) throw new BadRequestException ("missing parameters");
			
			// if there are no resource objects, return an empty list
			if (resources == null || resources.isEmpty ())
			{
				if (isTraceEnabled) logger.trace (this, fn, "empty resources; nothing to replace");
				return new ArrayList<IData>();
			}
			
			// I18nCollection binds the list to this group and key, and its isValid decides whether
			// the set is accepted.
			I18nCollection rc = new I18nCollection (group, key, resources);
			if (!rc.isValid ())
			{
				if (isTraceEnabled) logger.trace (this, fn, "resource collection is not valid");
				throw new BadRequestException ("resource collection is not valid");
			}
			
			// Existing rows for the group and key are deleted in every locale before the new set
			// is created; if create then fails, this method does not restore them.
			delete (locale, principal, group, key);
			
			I18nCollectionQuery rcq = new I18nCollectionQuery (rc);
			// create receives a collection query, so each resource is locale-checked and inserted
			// on its own.
			rcq = (I18nCollectionQuery) create (locale, principal, rcq);
			
			List<IData> result = new ArrayList<IData>(rcq.getResources());
			
			if (isTraceEnabled) logger.trace (this, fn, "result=" + result);
			return result;
		}
		catch (Exception e)
		{
			throw new InternalServerErrorException (e);
		}
		finally
		{
			logger.traceExit (this, fn);
		}
	}
	
	/**
	 * Parses the label into a Resource query and fills a missing locale from the caller's locale,
	 * resolved with the principal. The first match replaces the query; with no match, the parsed
	 * query object itself is returned.
	 */
	public Resource getResource (ULocale locale, Principal principal, String label) throws IOException, BadRequestException, ForbiddenException, InternalServerErrorException {
		
		Resource resource= Resource.toObject(label);
		if (resource.locale==null) {
			ULocale uLocale = L10NUtils.getLocale (locale, principal);
			resource.locale = L10NUtils.getLocaleLanguageName (uLocale);
		}
		List<IData> matches = get (locale, principal, resource);
		if (!matches.isEmpty()) {
			resource= (Resource) matches.get(0);
		}
		return resource;
		
	}
	
	/**
	 * Any parse or lookup failure returns the label unchanged.
	 */
	public String localize (ULocale locale, Principal principal, String label) {
		try {
			return localize(locale, principal, Resource.toObject(label));
		} catch (Exception e) {
			return label;
		}
	}
	
	public String localize (ULocale locale, Principal principal, String label, String defaultValue) {
		try {
			return localize(locale, principal, Resource.toObject(label), defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * Uses the key as the fallback text when nothing is found.
	 */
	public String localize (ULocale locale, Principal principal, Resource resource) throws BadRequestException, ForbiddenException, InternalServerErrorException {
		
		return localize(locale, principal, resource.group, resource.key, resource.key);
		
	}
	
	public String localize (ULocale locale, Principal principal, Resource resource, String defaultValue) throws BadRequestException, ForbiddenException, InternalServerErrorException {
		
		return localize(locale, principal, resource.group, resource.key, defaultValue);
		
	}
	
	/**
	 * Reads group and key from the JSON; non-string values throw ClassCastException to the caller.
	 */
	public String localize (ULocale locale, Principal principal, JSONObject json) throws BadRequestException, ForbiddenException, InternalServerErrorException {
		
		String group = (String) json.get("group");
		String key = (String) json.get("key");
		return localize(locale, principal, group, key, key);
		
	}
	
	public String localize (ULocale locale, Principal principal, JSONObject json, String defaultValue) throws BadRequestException, ForbiddenException, InternalServerErrorException {
		
		String group = (String) json.get("group");
		String key = (String) json.get("key");
		return localize(locale, principal, group, key, defaultValue);
		
	}
	
	/**
	 * The request locale and principal are resolved into uLocale, whose language name becomes the
	 * query locale, so the key lookup goes through the cached fallback chain. The null check tests
	 * the locale argument, not the resolved one. A found value replaces the default even when
	 * empty, and get has already escaped it and may have wrapped it in a direction span.
	 */
	public String localize (ULocale locale, Principal principal, String group, String key, String defaultValue) throws BadRequestException, ForbiddenException, InternalServerErrorException {
		
		final String fn = "localize";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		
		try {
			logger.traceEntry (this, fn);
			
			if (isTraceEnabled) {
				logger.trace (this, fn, "group=" + group);
				logger.trace (this, fn, "locale=" + locale);
				logger.trace (this, fn, "key=" + key);
				logger.trace (this, fn, "defaultValue=" + defaultValue);
			}
			
			ULocale uLocale = L10NUtils.getLocale (locale, principal);
			
			if (group==null || locale==null || key==null) {
				if (isTraceEnabled) logger.trace (this, fn, "returning defaultValue " + defaultValue);
				return defaultValue;
			}
			
			Resource query = new Resource ();
			query.group  =group;
			query.locale=L10NUtils.getLocaleLanguageName (uLocale);
			query.key=key;
			
			String result = defaultValue;
			List<IData> resources = get (uLocale, principal, query);
			if (!resources.isEmpty()) {
				Resource resource = (Resource) resources.get(0);
				result=resource.value;
			}
			
			if (isTraceEnabled) logger.trace (this, fn, "result=" + result);
			return result;
			
		} finally {
			logger.traceExit (this, fn);
		}
		
	}
	
	/**
	 * Formats with ICU MessageFormat, so placeholders like {0} take the arguments and single
	 * quotes in the pattern act as quoting. When the lookup throws, the default is returned
	 * without formatting.
	 */
	public String localize (ULocale locale, Principal principal, String group, String key, String defaultValue, Object... formatArguments) {
		String pattern;
		try {
			pattern = localize(locale, principal, group, key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
		return MessageFormat.format (pattern, formatArguments);
	}

	//------------------------------------------------------------------------
	// utility functions

	private String[] getI18nFallback (String locale)
	{
		// Builds the ordered list of locales that useCache tries: the locale, then its language if
		// that differs, then the default unless it is already present. With default "en", "fr"
		// gives [fr, en], "en" gives [en] and a blank locale gives [en]; if parseLanguageName
		// turns "fr-ca" into "fr", the list is [fr-ca, fr, en].
		final String fn = "getI18nFallback";
		final boolean isTraceEnabled = logger.isTraceEnabled();
			
		try
		{
			logger.traceEntry (this, fn);
			if (isTraceEnabled) logger.trace (this, fn, "locale=" + locale);
			
			// first compile the list of locales based on the specified locale.
			String[] result = null;
			if (locale == null || locale.trim().length() == 0)	// no locale specified - use default locale
			{
				result = new String[1];
				result[0] = i18nDefaultLocale;
			}
			else if (locale != null)		// specific locale is specified - fallback to system default locale
			{
				String languageOnly = L10NUtils.parseLanguageName (locale);
				if (!(locale.equals (languageOnly))) 	// locale includes country
				{
					if (languageOnly.equals (i18nDefaultLocale)) 	
					{
						result = new String[2];
						result[0] = locale;
						result[1] = languageOnly;					
					}
					else
					{
						result = new String[3];
						result[0] = locale;
						result[1] = languageOnly;
						result[2] = i18nDefaultLocale;
					}
				}
				else	// locale does not include a country
				{
					if (locale.equals (i18nDefaultLocale)) 	
					{
						result = new String[1];
						result[0] = locale;
					}
					else
					{
						result = new String[2];
						result[0] = locale;
						result[1] = i18nDefaultLocale;
					}
				}
			}
			if (isTraceEnabled) logger.trace (this, fn, "result=" + Arrays.asList(result)); 
			return result;
		}
		finally
		{
			logger.traceExit (this, fn);
		}
	}
	
	private String generateCacheKey (String group, String locale, String key)
	{
		final String fn = "generateCacheKey";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		
		try
		{
			logger.traceEntry (this, fn);
			
			// A null part becomes the text "null" through string concatenation.
			String result = group + CACHE_KEY_SEPARATOR + locale + CACHE_KEY_SEPARATOR + key;
			if (isTraceEnabled) logger.trace (this, fn, "result=" + result);
			return result;
		}
		finally
		{
			logger.traceExit (this, fn);
		}
	}
	
	/**
	 * Update eviction is the same as delete eviction; the next lookup reloads the resource from
	 * the database.
	 */
	private void updateInCache (Resource resource)
	{
		final String fn = "updateInCache";
		
		try
		{
			logger.traceEntry (this, fn);
			
			// clear resource from cache for all supported locales
			deleteFromCache (resource);
		}
		finally
		{
			logger.traceExit (this, fn);
		}
	}
	
	/**
	 * Removes the group/key entry under every supported locale. useCache stores a row under the
	 * fallback locale it was found in, not under the requested one, so clearing only the
	 * resource's own locale would leave stale entries.
	 */
	private void deleteFromCache (Resource resource)
	{
		final String fn = "deleteFromCache";
		final boolean isTraceEnabled = logger.isTraceEnabled();
	
		try
		{
			logger.traceEntry (this, fn);
			if (isTraceEnabled) logger.trace (this, fn, "i18nAlternateLocales=" + i18nAlternateLocales);
			
			// compile the list of locales to clear from cache
			// we clear the entry for resource locale and all alternate locales and the default locale
			// and will reload from jdbc based on locale fallback logic elsewhere
			for (String locale : i18nAllLocales)
			{
				String cacheKey = generateCacheKey (resource.group, locale, resource.key);
				if (isTraceEnabled) logger.trace (this, fn, "removing cacheKey=" + cacheKey);
				synchronized (cache) {
					 cache.remove (cacheKey);
				}
			}
		}
		finally
		{
			logger.traceExit (this, fn);
		}
	}

	private void deleteFromCache (String group)
	{
		final String fn = "deleteFromCache";
		final boolean isTraceEnabled = logger.isTraceEnabled();
	
		try
		{
			logger.traceEntry (this, fn);
			if (isTraceEnabled) logger.trace (this, fn, "group=" + group);
			
			// Scans all cache keys. Only keys that split into exactly three parts are compared, so
			// a key whose group, locale or key contains "/" is traced and skipped.
			Iterator<?> i = cache.keySet().iterator();
			while (i.hasNext())
			{
				String cacheKey = (String) i.next();
				
				String[] tokens = cacheKey.split (CACHE_KEY_SEPARATOR);
				if (tokens.length == 3) 
				{
					if (tokens[0].equals (group))
					{
						if (isTraceEnabled) logger.trace (this, fn, "removing cacheKey=" + cacheKey);
						synchronized (cache) {
							 cache.remove (cacheKey);
						}
					}
				}
				else
				{
					if (isTraceEnabled) logger.trace (this, fn, "unexpected number of tokens in cacheKey; tokens=" + Arrays.asList(tokens));
				}
			}
		}
		finally
		{
			logger.traceExit (this, fn);
		}
	}
	
	private void deleteFromCache (String group, String key)
	{
		final String fn = "deleteFromCache";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		
		try
		{
			logger.traceEntry (this, fn);
			if (isTraceEnabled)
			{
				logger.trace (this, fn, "group=" + group);
				logger.trace (this, fn, "key=" + key);
			}
			
			// Matches on group and key in any locale, with the same three-part rule as the
			// group-wide eviction.
			Iterator<?> i = cache.keySet().iterator();
			while (i.hasNext())
			{
				String cacheKey = (String) i.next();
				
				String[] tokens = cacheKey.split (CACHE_KEY_SEPARATOR);
				
				if (tokens.length == 3) 
				{
					if (tokens[0].equals (group) && tokens[2].equals (key))
					{
						if (isTraceEnabled) logger.trace (this, fn, "removing cacheKey=" + cacheKey);
						synchronized (cache) {
							 cache.remove (cacheKey);
						}
					}
				}
				else
				{
					if (isTraceEnabled) logger.trace (this, fn, "unexpected number of tokens in cacheKey; tokens=" + Arrays.asList(tokens));
				}
			}
		}
		finally
		{
			logger.traceExit (this, fn);
		}
	}
	
	/**
	 * Returns at most one resource for the group and key, taken from the first locale in the
	 * fallback chain that is supported and has a row. Each candidate is checked in the cache, then
	 * in the database. A database hit is stored as JSON under that candidate's locale; misses are
	 * not cached, so an absent key queries the database on each call.
	 */
	private List<Resource> useCache (String group, String locale, String key) throws SQLException
	{
	
		final String fn = "useCache";
		final boolean isTraceEnabled = logger.isTraceEnabled();
	
		try
		{
			logger.traceEntry (this, fn);
			if (isTraceEnabled)
			{
				logger.trace (this, fn, "group="+group);
				logger.trace (this, fn, "locale="+locale);
				logger.trace (this, fn, "key="+key);
				logger.trace (this, fn, "i18nDefaultLocale="+i18nDefaultLocale);
				logger.trace (this, fn, "i18nAlternateLocales="+i18nAlternateLocales);
			}
			
			// SQLException is used here so that get maps the failure to a server error.
			if (group == null || key == null) throw new SQLException ("null parameter not allowd for group or key"); 
			
			List<Resource> result = null;
			Resource resource = null;
			
			// An unknown locale triggers a reload of the supported lists; if it is still
			// unsupported, the chain moves on to its language and the default.
			if (!i18nAllLocales.contains(locale)) loadSysprops(); //do this in case i18n allLocales is out of date
			
			String supportedLocale = null;
			for (String loc: getI18nFallback (locale)) {
				if (isTraceEnabled) logger.trace (this, fn, "trying locale " + loc);
				// Unsupported chain entries are skipped without any cache or database lookup.
				if (i18nAllLocales.contains(loc))
				{
					if (supportedLocale == null) supportedLocale = loc;
					
					String cacheKey = generateCacheKey (group, loc, key);
					if (cache.containsKey(cacheKey)) {
						if (isTraceEnabled) logger.trace (this, fn, "resource found in cache");
						String value = (String)cache.get(cacheKey);
						if (isTraceEnabled) logger.trace (this, fn, "value found in cache=" + value);
						
						try
						{
							resource = Resource.toObject(value);
						} catch (Exception e) {
							// A cached string that does not parse fails the whole lookup rather
							// than falling through to the database.
							throw new SQLException("Unable to convert json string from cache to an object", e);
						}
							
						result = new ArrayList<Resource>(1);
						result.add(resource);
						
						break;
					}
					else {
						if (isTraceEnabled) logger.trace (this, fn, "resource not found in cache");
						List<Resource> jdbcResult = jdbc.get (group, loc, key);
						if (!jdbcResult.isEmpty())
						{
							// A key is expected to be unique per group and locale; more than one
							// row fails the lookup.
							if (jdbcResult.size() > 1) throw new SQLException ("too many results returned; expected 1 found " + jdbcResult.size());
							resource = jdbcResult.get(0);

							try
							{
								String jsonString = resource.toJsonString();
								
								if (isTraceEnabled) logger.trace (this, fn, "adding value to cache");
								synchronized (cache)
								{
									// The JSON is built from the raw row before get escapes its
									// value, so escaping is applied again on every read.
									cache.put (cacheKey, jsonString);
								}
							} catch (Exception e) {
								throw new SQLException("Unable to convert object to json string", e);
							} 
							
							result = jdbcResult;
							
							break;
						}
						else {
							if (isTraceEnabled) logger.trace (this, fn, "resource not found in locale " + loc + "; continuing to next supported locale");
						}
					}
				}
				else {
					if (isTraceEnabled) logger.trace (this, fn, "locale " + loc + " not a supported locale; continuing to next supported locale");	
				}
			}
					
			// An empty list, not null, is returned when no locale in the chain has the key.
			if (result == null) result = new ArrayList<Resource>(0);
			if (isTraceEnabled) logger.trace (this, fn, "result=" + result);
			return result;
		}
		finally
		{
			logger.traceExit (this, fn);
		}
		
	}

}
