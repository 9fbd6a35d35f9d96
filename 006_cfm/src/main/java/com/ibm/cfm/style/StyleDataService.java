/*
 * Handles style lookups and creation for the REST layer by turning a StyleEntry query or payload
 * into calls on the shared StyleJdbcUtils helper. The constructor binds that helper once, and
 * callers reach the instance through singleton(), so get and create share one helper. get chooses
 * one of five lookups according to which key fields of the query are null, and create validates
 * the payload before inserting it. Missing or malformed input becomes BadRequestException, and any
 * SQLException from the helper becomes InternalServerErrorException.
 */
package com.ibm.cfm.style;

import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.SyspropLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.DataServiceImpl;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.icu.util.ULocale;
import com.ibm.websphere.ce.cm.DuplicateKeyException;

import java.security.Principal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StyleDataService extends DataServiceImpl {
	public static final String COPYRIGHT = "\n" +
			"\n" +
			"Licensed Materials - Property of IBM\n" +
			"\n" +
			"5725-P56\n" +
			"\n" +
			"(C) Copyright IBM Corp. 2015  All Rights Reserved\n" +
			"\n" +
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n" +
			"\n";

	private static final ISSLogger logger = SyspropLogger.singleton();;
	private static final Class<StyleDataService> thisClass = StyleDataService.class;

	/*
	 * singleton
	 */
	private static volatile StyleDataService singleton = null;

	/*
	 * attributes
	 */
	private StyleJdbcUtils jdbc = null;

	/*
	 * constructors
	 */
	private StyleDataService() {
		jdbc = StyleJdbcUtils.getInstance();
	}

	/**
	 * Creates the instance lazily with double-checked locking. The field is volatile so that a
	 * thread seeing it non-null also sees the jdbc field set by the constructor, and the second
	 * null check inside the lock stops two racing threads from each building an instance.
	 */
	public static StyleDataService singleton() {
		final String fn = "singleton";

		try {
			logger.traceEntry(thisClass, fn);
			//lazy init with double-checked locking
			if( singleton == null ) {
				synchronized(StyleDataService.class) {
					if( singleton == null ) {
						singleton = new StyleDataService();
					}
				}
			}
			return singleton;
		}
		finally {
			logger.traceExit(thisClass, fn);
		}
	}

	/*
	 * processing methods
	 */

	@Override
	public List<IData> get(ULocale locale, Principal principal, IData query) throws BadRequestException, ForbiddenException, InternalServerErrorException {
		final String fn = "get";
		final boolean isTraceEnabled = logger.isTraceEnabled();

		try{
			logger.traceEntry(this, fn);
			if (null == query) {
				throw new BadRequestException();
			}
			StyleEntry styleEntry = (StyleEntry) query;
			if (isTraceEnabled) {
				logger.trace(this, fn, "locale="+locale);
				logger.trace(this, fn, "principal="+principal);
				logger.trace(this, fn, "page="+styleEntry.getPage());
				logger.trace(this, fn, "component="+styleEntry.getComponent());
				logger.trace(this, fn, "subComponent="+styleEntry.getSubComponent());
				logger.trace(this, fn, "contextId="+styleEntry.getContextId());
			}

			List<IData> entries = null;
			// The branches treat page, component, subComponent and contextId as a prefix, in that
			// order. They handle none set, page only, page and component, and page, component and
			// subComponent. Every other combination falls through to the exact four-key lookup
			// below.
			if (styleEntry.page == null && styleEntry.component == null && styleEntry.subComponent == null && styleEntry.contextId == null) {
				entries = this.jdbc.get();
				return entries;
			}
			if (styleEntry.page != null && styleEntry.component == null && styleEntry.subComponent == null && styleEntry.contextId == null) {
				entries = this.jdbc.get(styleEntry.page);
				return entries;
			}
			if (styleEntry.page != null && styleEntry.component != null && styleEntry.subComponent == null && styleEntry.contextId == null) {
				
				entries = this.jdbc.get(styleEntry.page,styleEntry.component);
				return entries;
			}
			if (styleEntry.page != null && styleEntry.component != null && styleEntry.subComponent != null && styleEntry.contextId == null) {
				entries = this.jdbc.get(styleEntry.page,styleEntry.component,styleEntry.subComponent);
				return entries;
			}
			// This line is reached when contextId is set or the set fields do not form a prefix.
			// For example, page="p", component=null and contextId=3 lands here; the helper rejects
			// the null component, and the client gets InternalServerErrorException. When all four
			// fields are set, the helper returns at most one row.
			IData entry = this.jdbc.get(styleEntry.getPage(), styleEntry.getComponent(), styleEntry.getSubComponent(), styleEntry.getContextId()); 
			if (isTraceEnabled) {
				logger.trace(this, fn, "result="+entry);
			}
			// A miss yields an empty list rather than null, so the result has the same shape as
			// the list-returning branches.
			entries = new ArrayList<IData>();
			if (entry != null) {
				entries.add(entry);
			}
			return entries;
		}
		catch(SQLException se) {
			logger.exception(this, fn, se);
			throw new InternalServerErrorException(se);
		}
		finally {
			logger.traceExit(this, fn);
		}
	}
	
	@Override
	public IData create(ULocale locale, Principal principal, IData obj) throws BadRequestException, ForbiddenException, InternalServerErrorException {
		final String fn = "create";
		final boolean isTraceEnabled = logger.isTraceEnabled();

		try{
			logger.traceEntry(this, fn);
			if (isTraceEnabled) {
				logger.trace(this, fn, "locale="+locale);
				logger.trace(this, fn, "principal="+principal);
				logger.trace(this, fn, "obj="+obj);
			}
			if (null == obj) {
				throw new BadRequestException();
			}
			StyleEntry entry = (StyleEntry)obj;
			// An entry that fails validation is rejected as a client error before the helper takes
			// a connection.
			if (!StyleEntry.isValid(entry)) {
				throw new BadRequestException();
			}
			StyleEntry result = this.jdbc.insert(locale, principal, entry); 
			if (isTraceEnabled) {
				logger.trace(this, fn, "result="+result);
			}
			return result;
		}
		catch(ClassCastException cce) {
			logger.exception(this, fn, cce);
			throw new BadRequestException(cce);
		}
		catch(DuplicateKeyException dke) {
			logger.exception(this, fn, dke);
			throw new BadRequestException(dke);
		}
		catch(SQLException se) {
			logger.exception(this, fn, se);
			throw new InternalServerErrorException(se);
		}
		finally {
			logger.traceExit(this, fn);
		}
	}

}
