package com.ibm.cfm.theme;

import com.ibm.cfm.about.SwidtagDataService;
import com.ibm.cfm.i18n.I18nCollection;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.ThemeLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.ConflictException;
import com.ibm.cfm.rest.DataServiceImpl;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.cfm.rest.ServiceConfiguration;
import com.ibm.cfm.string.StringUtils;
import com.ibm.cfm.sysprop.Sysprop;
import com.ibm.cfm.sysprop.SyspropDataService;
import com.ibm.icu.util.ULocale;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.security.Principal;
import java.sql.SQLException;

public class LoginPageDataService extends DataServiceImpl
{

	public static final String		COPYRIGHT = "\n"
		+ "\n"
		+ "Licensed Materials - Property of IBM\n"
		+ "\n"
		+ "5725-P56\n"
		+ "\n"
		+ "(C) Copyright IBM Corp. 2015  All Rights Reserved\n"
		+ "\n"
		+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n"
		+ "\n"
		+ "";
	private static final ISSLogger			logger = ThemeLogger.singleton();
	private static final Class<LoginPageDataService>	thisClass = LoginPageDataService.class;
	/**
	 * Volatile, so the double-checked locking in singleton() hands other threads a fully
	 * constructed instance.
	 */
	private static volatile LoginPageDataService	singleton = null;

	/**
	 * The stored page is found by this stereotype; SYSPROP_LOGIN_PAGE_NAME is only the name of a
	 * newly created row.
	 */
	public static final String					SYSPROP_LOGIN_PAGE = "CF.UI.LoginPage";
	public static final String					SYSPROP_LOGIN_PAGE_STEREOTYPE = "CF.UI.LoginPage";
	public static final String					SYSPROP_LOGIN_PAGE_DESCRIPTION = "Login page customization";
	private static final String					SYSPROP_LOGIN_PAGE_NAME = "LoginPage";
	/**
	 * getFirst lays stored values over this base, and deleteI18nResources compares label groups
	 * and keys against it; the text matches the literal in LoginPage.getDefaultLoginPage.
	 */
	public static final String					SYSPROP_LOGIN_PAGE_DEFAULT_VALUE = "{"
		+ "\"favIcon\": \"/ibm/cfm/theme/public/login/favicon.ico\","
		+ "\"copyright\": {\"group\": \"CFMLogin\", \"key\": \"msg_copyright\"},"
		+ "\"title\": {\"group\": \"cfmLogin\", \"key\": \"productName\"},"
		+ "\"css\": [\"/ibm/cfm/theme/public/login/login.css\", \"<!--[if IE 11]><link rel=\\\"stylesheet\\\" href=\\\"/ibm/cfm/theme/public/login/login_ie11.css\\\" type=\\\"text/css\\\" media=\\\"screen, projection\\\"><![endif]-->\"],"
		+ "\"logoAltText\": {\"group\": \"AboutPane\", \"key\": \"ibm_logo\"},"
		+ "\"productName\": {\"group\": \"cfmLogin\", \"key\": \"productName\"},"
		+ "\"productVersion\": \"1.0\"" //is overwritten by the swidtag version
		+ "}";
	/**
	 * Both are set once in the private constructor from their own singletons and shared by all
	 * callers.
	 */
	private SyspropDataService					syspropDs = null;
	private LoginPageJdbcUtils						loginPageJdbc = null;

	// Constructors
	// ------------

	private LoginPageDataService()
	{
		super();
		this.syspropDs = SyspropDataService.singleton();
		this.loginPageJdbc = LoginPageJdbcUtils.getInstance();
	}

	// Instance methods
	// ----------------

	public static LoginPageDataService singleton()
	{
		final String functionName = "singleton";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			if (true) logger.traceEntry(thisClass, functionName);
			// Double-checked: the unlocked test skips the lock once the instance exists, and the
			// second test under the lock stops two threads that both saw null from building two
			// instances.
			if (singleton==null)
			{
				synchronized (LoginPageDataService.class)
				{
					if (singleton==null)
					{
						if (isTraceEnabled) logger.trace(thisClass, functionName, "creating a new "+LoginPageDataService.class.getSimpleName());
						singleton = new LoginPageDataService();
					}
					else
					{
						if (isTraceEnabled) logger.trace(thisClass, functionName, "reusing existing "+LoginPageDataService.class.getSimpleName());
					}
				}
			}
			else
			{
				if (isTraceEnabled) logger.trace(thisClass, functionName, "reusing existing "+LoginPageDataService.class.getSimpleName());
			}
			return singleton;
		}
		finally
		{
			if (true) logger.traceExit(thisClass, functionName);
		}
	}

	@Override
	public IData getFirst(ULocale locale, Principal principal, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException
	{
		final String functionName = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			if (true) logger.traceEntry(this, functionName);
			// A null config is replaced with a default one, because it is passed on to
			// I18nCollection.read.
			if (config==null) config = new ServiceConfiguration();
			//sysprop values
			JSONObject syspropJson = syspropDs.getAsJsonObject(LoginPageDataService.SYSPROP_LOGIN_PAGE);
			//default values
			JSONObject defaultJson = JSONObject.parse(LoginPageDataService.SYSPROP_LOGIN_PAGE_DEFAULT_VALUE);
			//swidtag version
			String version = SwidtagDataService.singleton().getInstalledVersion(locale, principal);
			// This is set again after the merge, so a productVersion stored in the sysprop never
			// overrides the swidtag version.
			defaultJson.put("productVersion", version);
			//merge: default + sysprop
			JSONObject json = new JSONObject();
			// Order matters: top-level keys from the stored JSON replace the default ones whole,
			// with no deep merge. A stored {"css": ["/a.css"]} drops both default css entries,
			// while favIcon and any other key missing from it keeps its default.
			json.putAll(defaultJson);
			json.putAll(syspropJson);
			//copyright and productVersion always keep the default value
			json.put("copyright", defaultJson.get("copyright"));
			json.put("productVersion", version);
			// The merged object is serialized and parsed again with Jackson to build the page;
			// malformed stored JSON raises IOException, which the handler below turns into
			// InternalServerErrorException.
			LoginPage loginPage = LoginPage.toObject(json.serialize());
			//handle i18n
			loginPage._copyright = StringUtils.escapeXSSCharacters(String.valueOf(json.get("copyright")));
			loginPage._logoAltText = StringUtils.escapeXSSCharacters(String.valueOf(json.get("logoAltText")));
			loginPage._productName = StringUtils.escapeXSSCharacters(String.valueOf(json.get("productName")));
			// productVersion is a plain string, so its escaped text goes straight into the public
			// field instead of into an underscore string.
			loginPage.productVersion = StringUtils.escapeXSSCharacters(String.valueOf(json.get("productVersion")));
			loginPage._title = StringUtils.escapeXSSCharacters(String.valueOf(json.get("title")));
			// Replaces the four label collections parsed from JSON with the ones
			// I18nCollection.read returns for the strings just set.
			readI18nResources(locale, principal, loginPage, config);
			if (isTraceEnabled) logger.trace(this, functionName, "result="+loginPage);
			return loginPage;
		}
		catch (IOException e)
		{
			// Only IOException is caught; the declared request exceptions from the calls above
			// propagate unchanged.
			logger.exception(this, functionName, e);
			throw new InternalServerErrorException(e);
		}
		finally
		{
			if (true) logger.traceExit(this, functionName);
		}
	}

	@Override
	public IData create(ULocale locale, Principal principal, IData data, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException
	{
		final String functionName = "create";
		try
		{
			if (true) logger.traceEntry(this, functionName);
			// Same path as update: creating a page when one is already stored overwrites it.
			return createUpdateLoginPage(locale, principal, data, config);
		}
		finally
		{
			if (true) logger.traceExit(this, functionName);
		}
	}

	@Override
	public IData update(ULocale locale, Principal principal, IData data, ServiceConfiguration config) throws BadRequestException, ConflictException, ForbiddenException, InternalServerErrorException, NotFoundException
	{
		final String functionName = "update";
		try
		{
			if (true) logger.traceEntry(this, functionName);
			// Same path as create: when no page is stored, update creates the row instead of
			// failing with NotFoundException.
			return createUpdateLoginPage(locale, principal, data, config);
		}
		finally
		{
			if (true) logger.traceExit(this, functionName);
		}
	}

	private IData createUpdateLoginPage(ULocale locale, Principal principal, IData data, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException
	{
		final String functionName = "createUpdateLoginPage";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			if (true) logger.traceEntry(this, functionName);
			if (isTraceEnabled) logger.trace(this, functionName, "locale="+locale);
			if (isTraceEnabled) logger.trace(this, functionName, "principal="+principal);
			if (isTraceEnabled) logger.trace(this, functionName, "obj="+data);
			if (data==null) throw new BadRequestException(); //HTTP 400
			if (config==null) config = new ServiceConfiguration();
			// A body that is not a LoginPage fails this cast, and the ClassCastException handler
			// answers it with BadRequestException.
			LoginPage loginPage = (LoginPage) data;
			//update/create sysprop
			writeInternals(loginPage);
			// The lookup uses the same string that becomes the stereotype of a new row, so later
			// getFirst and update calls find a page created here.
			if (syspropDs.doesSyspropExist(LoginPageDataService.SYSPROP_LOGIN_PAGE) == false)
			{
				Sysprop sysprop = new Sysprop(); 
				sysprop.name = LoginPageDataService.SYSPROP_LOGIN_PAGE_NAME;
				sysprop.value = loginPage.toJsonString();
				sysprop.description = LoginPageDataService.SYSPROP_LOGIN_PAGE_DESCRIPTION;
				sysprop.stereotype = LoginPageDataService.SYSPROP_LOGIN_PAGE_STEREOTYPE;
				sysprop = (Sysprop) syspropDs.create(locale, principal, sysprop);
				if (isTraceEnabled) logger.trace(this, functionName, "created sysprop="+sysprop);
			}
			else
			{
				// An existing row keeps its name, description and stereotype; only its value is
				// replaced with the new page JSON.
				Sysprop previous = (Sysprop) syspropDs.get(locale, principal, LoginPageDataService.SYSPROP_LOGIN_PAGE);
				previous.value = loginPage.toJsonString();
				previous = (Sysprop) syspropDs.update(locale, principal, previous);
				if (isTraceEnabled) logger.trace(this, functionName, "updated sysprop="+previous);
			}
			//update/create i18n resources
			writeI18nResources(locale, principal, loginPage);
			// Replaces the posted label collections with what I18nCollection.read resolves from
			// the strings that writeInternals set.
			readI18nResources(locale, principal, loginPage, config);
			if (isTraceEnabled) logger.trace(this, functionName, "result="+loginPage);
			return loginPage;
		}
		catch (ClassCastException e)
		{
			logger.exception(this, functionName, e);
			throw new BadRequestException(e); //HTTP 400
		}
		catch (ConflictException | NotFoundException | IOException e)
		{
			// ConflictException and NotFoundException from the property service and IOException
			// from JSON handling all become InternalServerErrorException.
			logger.exception(this, functionName, e);
			throw new InternalServerErrorException(e); //HTTP 500
		}
		finally
		{
			if (true) logger.traceExit(this, functionName);
		}
	}

	public void deleteLoginPage(ULocale locale, Principal principal) throws ForbiddenException, InternalServerErrorException
	{
		final String functionName = "delete";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			if (true) logger.traceEntry(this, functionName);
			if (isTraceEnabled) logger.trace(this, functionName, "locale="+locale);
			if (isTraceEnabled) logger.trace(this, functionName, "principal="+principal);
			//delete sysprop 
			JSONObject loginJson = syspropDs.getAsJsonObject(SYSPROP_LOGIN_PAGE);
			// When nothing is stored, the call does nothing.
			if (!loginJson.isEmpty()) {
				// The page is loaded before the row is deleted, and deleteI18nResources takes its
				// label references from this object.
				LoginPage loginPage = (LoginPage)this.getFirst(locale, principal);
				if (loginPage!=null) {
					//delete sysprop information
					loginPageJdbc.delete();
					//update/delete i18n resources
					deleteI18nResources(locale, principal, loginPage);
				} 			
			}  			
		}
		catch (BadRequestException | SQLException | IOException e)
		{
			// BadRequestException from loading the page, SQLException from the JDBC delete and
			// IOException all become InternalServerErrorException.
			logger.exception(this, functionName, e);
			throw new InternalServerErrorException(e); //HTTP 500
		}
		finally
		{
			if (true) logger.traceExit(this, functionName);
		}

	}

	private LoginPage readI18nResources(ULocale locale, Principal principal, LoginPage loginPage, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException, IOException
	{
		// A null page is refused as a bad request here, while deleteI18nResources just returns on
		// null.
		if (loginPage==null) throw new BadRequestException(); //HTTP 400
		// Each call puts a new collection object in the field instead of filling the old one, so
		// any collection set before is discarded.
		loginPage.copyright = I18nCollection.read(locale, principal, loginPage._copyright, config);
		loginPage.logoAltText = I18nCollection.read(locale, principal, loginPage._logoAltText, config);
		loginPage.productName = I18nCollection.read(locale, principal, loginPage._productName, config);
		loginPage.title = I18nCollection.read(locale, principal, loginPage._title, config);
		return loginPage;
	}

	private LoginPage writeI18nResources(ULocale locale, Principal principal, LoginPage loginPage) throws IOException, BadRequestException, ForbiddenException, InternalServerErrorException
	{
		if (loginPage==null) throw new BadRequestException(); //HTTP 400
		// The writes run in this order, and an exception stops the method, leaving the later
		// labels unwritten.
		loginPage.logoAltText.write(locale, principal);
		loginPage.productName.write(locale, principal);
		loginPage.title.write(locale, principal);
		return loginPage;
	}

	private LoginPage deleteI18nResources(ULocale locale, Principal principal, LoginPage loginPage) throws IOException
	{
		// A null page is passed back without deleting anything.
		if (loginPage==null) return loginPage;
		//default values
		LoginPage defaultLoginPage = LoginPage.toObject(LoginPageDataService.SYSPROP_LOGIN_PAGE_DEFAULT_VALUE);
		//get default values
		try {
			// Each label has its own try block, so any exception, such as from a null collection
			// or group, is dropped and the next label is still processed.
			String defaultGroup = defaultLoginPage.getLogoAltText().group;
			String defaultKey = defaultLoginPage.getLogoAltText().key;
			//get current values
			if (!defaultGroup.equals(loginPage.getLogoAltText().group) && !defaultKey.equals(loginPage.getLogoAltText().key)) {				
				loginPage.logoAltText.delete(locale, principal);
			}
		} 
		catch (Exception e) { }
		//get default values
		try {
			String defaultGroup = defaultLoginPage.getProductName().group;
			String defaultKey = defaultLoginPage.getProductName().key;
			//get current values
			if (!defaultGroup.equals(loginPage.getProductName().group) && !defaultKey.equals(loginPage.getProductName().key)) {				
				loginPage.productName.delete(locale, principal);
			}
		} 
		catch (Exception e) { }
		//get default values
		try {
			String defaultGroup = defaultLoginPage.getTitle().group;
			String defaultKey = defaultLoginPage.getTitle().key;
			//get current values
			if (!defaultGroup.equals(loginPage.getTitle().group) && !defaultKey.equals(loginPage.getTitle().key)) {				
				loginPage.title.delete(locale, principal);
			}
		} 
		catch (Exception e) { }
		return loginPage;
	}

	/**
	 * This sets the underscore strings from the collections (a posted page carries none), so that
	 * the page read back has its labels. A null or empty collection gives null.
	 */
	private LoginPage writeInternals(LoginPage loginPage) throws IOException
	{
		// toI18nJsonString may throw IOException, which createUpdateLoginPage turns into
		// InternalServerErrorException.
		loginPage._copyright = loginPage.copyright != null ? loginPage.copyright.toI18nJsonString() : null;
		loginPage._logoAltText = loginPage.logoAltText != null ? loginPage.logoAltText.toI18nJsonString() : null;
		loginPage._productName = loginPage.productName != null ? loginPage.productName.toI18nJsonString() : null;
		loginPage._title = loginPage.title != null ? loginPage.title.toI18nJsonString() : null;
		return loginPage;
	}

}
