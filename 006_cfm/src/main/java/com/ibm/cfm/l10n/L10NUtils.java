package com.ibm.cfm.l10n;

import com.ibm.cfm.i18n.I18nDataService;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.L10nLogger;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.user.User;
import com.ibm.cfm.user.UserDataService;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.DateFormatSymbols;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.BuddhistCalendar;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.HebrewCalendar;
import com.ibm.icu.util.IslamicCalendar;
import com.ibm.icu.util.StringTokenizer;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.SecurityContext;

public class L10NUtils
{

	public static final String		COPYRIGHT	= "\n\nLicensed Materials - Property of Example Corp\n\n5725-P56\n\n(C) Copyright Example Corp. 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";

	private static final ISSLogger	logger		= L10nLogger.singleton();
	private static final Class<L10NUtils> _class = L10NUtils.class;
	
	/**
	 *	
	 *	@return	The default locale
	 */
	private static String getDefaultLocale(){
		return I18nDataService.singleton().getCfmDefaultLocale();
	}
	
	/**
	 *	
	 *	@param locale
	 *	@return	The Locale as a ULocale
	 */
	public static ULocale toULocale(Locale locale)
	{
		// A null locale resolves to the configured default instead of failing.
		if(locale == null)
			return getLocale(getDefaultLocale());
		return ULocale.forLocale(locale);
	}
	
	/**
	 *  
	 *  @param fullLanguageName
	 *  @return the language portion of the full language name
	 */
	public static String parseLanguageName(final String fullLanguageName)
	{
		if(fullLanguageName == null)
			return null;
		
		// Splits on both '-' and '_', so " pt_BR " gives "pt" and "en-US" gives "en".
		StringTokenizer tokenizer = new StringTokenizer(fullLanguageName.trim(), "-_");
		if(tokenizer.hasMoreTokens())
		{
			return tokenizer.nextToken(); 
		}
		// Reached only when the trimmed input has no tokens, for example "" or "--"; the input is
		// then returned as given, untrimmed.
		return fullLanguageName;
	}
	
	/**
	 *  
	 *  @param locale
	 *  @param timeZone
	 *  @return a new DateFormat Instance
	 */
	public static DateFormat getDateFormat(ULocale locale, String timeZone)
	{
		// The argument is an offset appended to "GMT", such as "-08:00", which becomes
		// "GMT-08:00"; a null argument means "GMT+00:00".
		if(timeZone == null)
			timeZone = "GMT+00:00";
		else
			timeZone = "GMT" + timeZone; //$NON-NLS-1$
		TimeZone tz = TimeZone.getTimeZone(timeZone);
		
		Calendar cal = Calendar.getInstance(tz, locale);
		return DateFormat.getDateTimeInstance(cal, DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
	}
	
	/**
	 * Function to get Date format, based on timezone, locale 
	 * @param locale
	 * @param timeZone
	 * @param calType
	 * @return DateFormat object
	 */
	public static DateFormat getDateFormat(ULocale locale, String timeZone, String calType)
	{
		final String methodName = "getDateFormat"; //$NON-NLS-1$
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			logger.traceEntry(_class, methodName);
			if(isTraceEnabled)
			{
				logger.trace(_class, methodName, "locale=" + locale); //$NON-NLS-1$
				logger.trace(_class, methodName, "timeZone=" + timeZone); //$NON-NLS-1$
				logger.trace(_class, methodName, "calType=" + calType); //$NON-NLS-1$
			}
			if(timeZone == null)
				timeZone = "GMT+00:00";
			else
				timeZone = "GMT" + timeZone; //$NON-NLS-1$
			TimeZone tz = TimeZone.getTimeZone(timeZone);
			Calendar cal;
			// calType must not be null. Any value other than hebrew, islamic or buddhist yields a
			// Gregorian calendar.
			if(calType.equals("hebrew")) //$NON-NLS-1$
				cal = HebrewCalendar.getInstance(tz, new ULocale(locale + "@calendar=hebrew")); //$NON-NLS-1$
			else if(calType.equals("islamic")) //$NON-NLS-1$
				cal = IslamicCalendar.getInstance(tz, new ULocale(locale + "@calendar=islamic")); //$NON-NLS-1$
			else if(calType.equals("buddhist")) //$NON-NLS-1$
				cal = BuddhistCalendar.getInstance(tz, new ULocale(locale + "@calendar=buddhist")); //$NON-NLS-1$
			else
				cal = Calendar.getInstance(tz, new ULocale(locale + "@calendar=gregorian")); //$NON-NLS-1$
			// The calendar passed in decides which calendar system is used for formatting.
			return DateFormat.getDateTimeInstance(cal, DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
		}
		finally
		{
			logger.traceExit(_class, methodName);
		}
	}
	
	/**
	 * Function to return DateFormat, based on timezone, locale
	 * @param locale
	 * @param timeZone
	 * @param calType
	 * @return DateFormat object
	 */
	public static DateFormat getDateFormat(ULocale locale, TimeZone timeZone, String calType)
	{
		final String methodName = "getDateFormat"; //$NON-NLS-1$
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			logger.traceEntry(_class, methodName);
			if(isTraceEnabled)
			{
				logger.trace(_class, methodName, "locale=" + locale); //$NON-NLS-1$
				logger.trace(_class, methodName, "timeZone=" + timeZone); //$NON-NLS-1$
				logger.trace(_class, methodName, "calType=" + calType); //$NON-NLS-1$
			}
			Calendar cal;
			// timeZone is used as given, and calType must not be null; unknown types fall back to
			// Gregorian.
			if(calType.equals("hebrew")) //$NON-NLS-1$
				cal = HebrewCalendar.getInstance(timeZone, new ULocale(locale + "@calendar=hebrew")); //$NON-NLS-1$
			else if(calType.equals("islamic")) //$NON-NLS-1$
				cal = IslamicCalendar.getInstance(timeZone, new ULocale(locale + "@calendar=islamic")); //$NON-NLS-1$
			else if(calType.equals("buddhist")) //$NON-NLS-1$
				cal = BuddhistCalendar.getInstance(timeZone, new ULocale(locale + "@calendar=buddhist")); //$NON-NLS-1$
			else
				cal = Calendar.getInstance(timeZone, new ULocale(locale + "@calendar=gregorian")); //$NON-NLS-1$
			return DateFormat.getDateTimeInstance(cal, DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
		}
		finally
		{
			logger.traceExit(_class, methodName);
		}
	}
	
	/**
	 *  Returns a locale using the following sources
	 *    1) the given locale
	 *    2) preferredLanguage from the user, if it is one of the supported locales
	 *    3) the default locale
	 *  
	 *  @param locale
	 *  @param principal
	 *  @return the resolved locale
	 */
	public static ULocale getLocale(final ULocale locale, final Principal principal)
	{
		// An explicit locale always wins. The user's preferred language is used only if it is
		// supported, and any lookup failure falls back to the default.
		if(locale != null)
			return locale;
		
		if(principal != null)
		{
			try
			{
				ULocale result=null;
				User user = UserDataService.singleton().get(principal);
				if (user.preferredLanguage != null)
				{
					String defaultLoc = I18nDataService.singleton().getCfmDefaultLocale();
					Set<String> allLocs = I18nDataService.singleton().getCfmAllLocales();

					if (allLocs.contains(user.preferredLanguage))
					{
						result = getLocale(user.preferredLanguage);
					}
					else
					{
						result = getLocale(defaultLoc);
					}
					return result;
				}
			}
			catch(Exception unused)
			{}
		}

		return getLocale(getDefaultLocale());
	}
	
	/**
	 * This method will create the locale object using the HttpServletRequest based on the current request's data
	 * using the locale query parameter first
	 * 
	 * @param principal
	 * @param request
	 * @return
	 */
	public static ULocale getLocale(final Principal principal, final HttpServletRequest request)
	{
		return getLocale(principal, request.getParameter("locale"), request.getHeader("Accept-Language"));
	}
	
	public static ULocale getLocale(final Principal principal, final String localeQueryParameter, final String acceptLanguageHeader) 
	{
		final String methodName = "getLocale"; //$NON-NLS-1$
		final boolean isTraceEnabled = logger.isTraceEnabled();
		ULocale result = null;
		try
		{
			logger.traceEntry(_class, methodName);
			if (isTraceEnabled)
			{
				logger.trace(_class, methodName, "principal="+principal); //$NON-NLS-1$
				logger.trace(_class, methodName, "localeQueryParameter="+localeQueryParameter); //$NON-NLS-1$
				logger.trace(_class, methodName, "acceptLanguageHeader="+acceptLanguageHeader); //$NON-NLS-1$
			}
			
			// Resolution order is a non-blank locale query parameter, then the user's preferred
			// language, then the configured default. The Accept-Language header is traced but
			// plays no part in the result.
			if (localeQueryParameter != null && localeQueryParameter.trim().length() > 0)
			{
				result = getLocale(localeQueryParameter); 
				if (isTraceEnabled)
				{
					logger.trace(_class, methodName, "fallback 1 - query parameter"); //$NON-NLS-1$
				}
				return result;
			} 

			if(principal != null)
			{
				try
				{
					User user = UserDataService.singleton().get(principal);
					if (user.preferredLanguage != null)
					{
						String defaultLoc = I18nDataService.singleton().getCfmDefaultLocale();
						Set<String> allLocs = I18nDataService.singleton().getCfmAllLocales();
						// A preferred language outside the supported set resolves to the
						// configured default instead.
						if(allLocs.contains(user.preferredLanguage))
						{
							result = getLocale(user.preferredLanguage);
						}
						else
						{
							result = getLocale(defaultLoc);
						}
						if (isTraceEnabled)
						{
							logger.trace(_class, methodName, "fallback 2 - portal profile"); //$NON-NLS-1$
						}
						return result;
					}
				}
				catch(Exception e)
				{
					if (isTraceEnabled)
					{
						logger.trace(_class, methodName, "exception="+e); //$NON-NLS-1$
					}
				}
			}
			
			result = getLocale(getDefaultLocale());
			if (isTraceEnabled)
			{
				logger.trace(_class, methodName, "fallback 4 - default"); //$NON-NLS-1$
			}
			return result;		
		}
		finally
		{
			if (isTraceEnabled)
			{
				logger.trace(_class, methodName, "result="+result); //$NON-NLS-1$
			}
			logger.traceExit(_class, methodName);
		}
	}
	
	/** 
	 * This method will build the locale from the security context's principal and the request parameters
	 * 
	 * @param sc
	 * @param localeQueryParameter
	 * @param acceptLanguageHeader
	 * @return
	 */	
	public static ULocale getLocale(final SecurityContext sc, final String localeQueryParameter, final String acceptLanguageHeader) 
	{
		// A null context is treated as having no principal, so only the query parameter or the
		// default can apply.
		if(sc != null)
			return getLocale(sc.getUserPrincipal(), localeQueryParameter, acceptLanguageHeader);
		else
			return getLocale((Principal)null, localeQueryParameter, acceptLanguageHeader);
	}
	
	/**
	 * 
	 * @param language
	 * @return locale object
	 */
	public static ULocale getLocale(final String language)
	{
		final String methodName = "getLocale"; //$NON-NLS-1$
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			logger.traceEntry(_class, methodName);
			if(language == null)
				return getLocale(getDefaultLocale());
			
			String languageTag;
			// remove the weighting
			int semi;
			// Strips an Accept-Language style weight, so "en-US;q=0.8" becomes "en-US".
			if((semi=language.indexOf(';')) != -1)
				languageTag = language.substring(0,semi);
			else
				languageTag = language;
			
			languageTag = languageTag.trim();
			
			ULocale loc;
			int dash;
			// Splits at the first dash only: "en-US" gives language "en" and country "US", while
			// "zh-Hant-TW" gives country "Hant-TW". Underscores are not split here.
			if((dash = languageTag.indexOf('-')) == -1)
				loc = new ULocale(languageTag,""); //$NON-NLS-1$
			else
				loc = new ULocale(languageTag.substring(0,dash), languageTag.substring(dash+1));
			if(isTraceEnabled)
				logger.trace(_class, methodName, "locale="+loc.getDisplayName()); //$NON-NLS-1$
			return loc;
		}
		finally {
			logger.traceExit(_class, methodName);
		}
	}
	
	/**
	 * Gets a lowercase-hyphen version of the ULocale.
	 *
	 * @param locale
	 * @return languageName
	 */
	public static String getLocaleLanguageName(final ULocale locale)
	{
		if(locale == null)
			return null;
		// "en_US" becomes "en-us"; the format matches normalizeLanguageName.
		return locale.toString().toLowerCase().replaceAll("_", "-"); //$NON-NLS-1$
	}
	
	/**
	 *  Ensure language name is lower case, with hyphens, rather than underscores
	 *
	 * @param name
	 * @return normalized language name
	 */
	public static String normalizeLanguageName(final String name)
	{
		return (name==null) ? null :
				name.toLowerCase().replaceAll("_", "-"); //$NON-NLS-1$
	}
	
	/**
	 * Gets the language name based on the locale.
	 *
	 * @param sc SecurityContext container context
	 * @param localeQueryParameter
	 * @param acceptLanguageHeader
	 * @return
	 */
	public static String getLocaleLanguageName(final SecurityContext sc, 
				final String localeQueryParameter, final String acceptLanguageHeader) 
	{
		return getLocaleLanguageName(getLocale(sc, localeQueryParameter, acceptLanguageHeader));
	}
	
	/**
	 * This method will build TimeZone from the security context's principal and the query parameter
	 * 
	 * @param sc
	 * @param tzQueryParameter
	 * @return
	 */	
	public static TimeZone getTimeZone(final SecurityContext sc, final String tzQueryParameter)
	{
		// A null context means no principal, so the result comes from the query parameter or GMT.
		if(sc == null)
			return getTimeZone((Principal)null, tzQueryParameter);
		else
			return getTimeZone(sc.getUserPrincipal(), tzQueryParameter);
	}
	
	public static TimeZone getTimeZone(final Principal principal, final String tzQueryParameter)
	{
		// Order is a non-blank query parameter, then the user's stored time zone, then GMT. User
		// lookup errors are swallowed.
		if (tzQueryParameter != null && tzQueryParameter.trim().length() > 0)
		{
			return getTimeZone(tzQueryParameter);
		} 
		
		if(principal != null)
		{
			try
			{				
				User user = UserDataService.singleton().get(principal);
				if (user.timeZone != null)
					return getTimeZone(user.timeZone);
			}
			catch(Exception unused)
			{}
		}
		return getTimeZone("GMT");
	}
	
	
	/**
	 * Gets the time zone, GMT if none is given.
	 *
	 * @param timeZone
	 * @return
	 */
	public static TimeZone getTimeZone(final String timeZone)
	{
		// A null id is mapped to GMT before parsing.
		if(timeZone == null)
			return ISO8601Utils.getTimeZone("GMT");
		return ISO8601Utils.getTimeZone(timeZone);
	}
	
	/**
	 * Calendar getCalendar(tz, languageName).
	 *
	 * @param tz - time zone id
	 * @param languageName - language used for the calendar's locale
	 * @return Calendar object
	 */	
	public static Calendar getCalendar(final String tz, final String languageName)
	{
		return getCalendar(getTimeZone(tz), getLocale(languageName));
	}
	
	/**
	 * 
	 *  @return calendar object
	 */
	public static Calendar getCalendar(final TimeZone tz, final ULocale locale)
	{
		// If either argument is null, both are replaced: GMT and the default locale are used
		// together.
		if(tz == null || locale == null)
			return Calendar.getInstance(getTimeZone("GMT"),
					getLocale(getDefaultLocale()));
		return Calendar.getInstance(tz, locale);
	}

	/**	
	 *  @param languageName
	 *  @return a custom calendar object for the locale
	 */
	public static Calendar getCalendar(final String languageName)
	{
		return getCalendar(getLocale(languageName));
	}
	
	/**
	 *
	 * @param locale
	 * @return calendar object for the locale. If the object is null, a calendar object is returned based 
	 * on the default
	 */
	public static Calendar getCalendar(final ULocale locale)
	{
		// A null locale uses the configured default locale.
		if(locale == null)
		{
			return Calendar.getInstance(getLocale(getDefaultLocale()));

		}
		return Calendar.getInstance(locale);
	}
	
	/**
	 * @Javadoc
	 *  
	 *  @param locale
	 *  @return a map of Days of Week for the requested locale
	 */
	public static Map<Integer,String> getDaysOfWeek(final ULocale locale)
	{
		Map<Integer,String> result = new LinkedHashMap<Integer,String>();
		// A null locale yields an empty map, not an exception.
		if(locale == null)
			return result;
		
		DateFormatSymbols dfs = new DateFormatSymbols(locale);
		String[] weekdays = dfs.getWeekdays();
		
		int first = getFirstDayOfWeek(locale);
		// weekdays is indexed by the Calendar day constants 1..7 (index 0 matches no day), so the
		// two loops rotate the week to start at the locale's first day. With first = 2 (Monday)
		// the keys go 2,3,4,5,6,7,1; LinkedHashMap keeps that insertion order.
		for(int i = first; i < weekdays.length; i++)
			result.put(i, weekdays[i]);
		for(int i = 1; i < first; i++)
			result.put(i, weekdays[i]);
		return result;
	}
	 /* 
	 * Gets the first day of week.
	 *
	 * @param locale the locale for calendar object
	 * @return the first day of week 
	 */
	public static int getFirstDayOfWeek(final ULocale locale)
	{
		Calendar cal = L10NUtils.getCalendar(locale);
		return cal.getFirstDayOfWeek();
	}
	
	
	/**
	 * Gets the days of week as json.
	 *
	 * @param locale the locale
	 * @return JSONArray
	 */
	public static JSONArray getDaysOfWeekAsJson(final ULocale locale)
	{
		Map<Integer, String> map = getDaysOfWeek(locale);
		JSONArray json = new JSONArray();
		JSONObject day = null;
		
		// An array is built so the locale's week order survives; each id stays the Calendar day
		// number as a string.
		for(Map.Entry<Integer,String>entry : map.entrySet())
		{
			day = new JSONObject();
			day.put("id", String.valueOf(entry.getKey()));
			day.put("value", entry.getValue());
			json.add(day);
		}
		
		return json;
	}
	
	/**
	 *  @Javadoc
	 *  
	 *  @param locale
	 *  @return a map of Months of the Year for the requested locale
	 */
	public static Map<Integer,String> getMonthsOfYear(final ULocale locale)
	{
		Map<Integer,String> result = new LinkedHashMap<Integer,String>();
		// A null locale yields an empty map, not an exception.
		if(locale == null)
			return result;
		
		DateFormatSymbols dfs = new DateFormatSymbols(locale);
		String[] months = dfs.getMonths();
		// Month keys start at 0, the way Calendar month fields are numbered, unlike the weekday
		// keys, which start at 1.
		for(int i = 0; i < months.length; i++)
			result.put(i, months[i]);
		return result;
	}
	
	/**
	 * Gets the months of year as json.
	 *
	 * @param locale the locale
	 * @return JSONObject
	 */
	public static JSONObject getMonthsOfYearAsJson(final ULocale locale)
	{
		Map<Integer, String> map = getMonthsOfYear(locale);
		JSONObject months = new JSONObject();
		
		for(Map.Entry<Integer,String>entry : map.entrySet())
		{
			months.put(String.valueOf(entry.getKey()), entry.getValue());
		}
		
		return months;
	}
	
	
	/**
	 * @Javadoc
	 *  
	 *  @param locale
	 *  @return long date format pattern of the locale
	 */
	public static String getDateFormat(final ULocale locale)
	{
		String format = null;
		// Assumes the LONG date instance is a SimpleDateFormat; otherwise the cast throws
		// ClassCastException.
		SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.LONG, locale);
		format = formatter.toPattern();
		return format;
	}
	
	/**
	 * Gets the calendar type for the user. 
	 * 
	 * @param locale
	 * @param principal
	 * @return String Type of calendar for the user
	 */
	public static String getCalendarType(ULocale locale, Principal principal)
	{
		final String methodName = "getCalendarType";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			logger.traceEntry(_class, methodName);
			if (isTraceEnabled)
			{
				logger.trace(_class, methodName, "locale=" + locale); 
				logger.trace(_class, methodName, "principal=" + principal);
			}
			
			UserDataService uds = UserDataService.singleton();
			User query = new User();
			// A null principal throws here; the catch below logs it and returns "gregorian".
			query.uid = principal.getName();
			
			//Get the calendar type for the current user
			String calendarType = "gregorian";
			List<IData> users = uds.get(locale, principal, query);
			if(users != null)
			{
				// Only the first matching user is used. An empty list throws, and the catch turns
				// that into "gregorian".
				User user = (User) users.get(0);
				calendarType = uds.getCalendarType(user);			
				if(isTraceEnabled)
					logger.trace(_class,methodName,"User specified calendar type: " + calendarType);
			}
			return calendarType;
		}
		catch(Exception e)
		{
			logger.exception(_class, methodName, "Exception getting current user: " + e);
			return "gregorian";
		}
		finally
		{
			logger.traceExit(_class, methodName);
		}
	}
	

}
