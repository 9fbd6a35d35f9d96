/*
 * Static helpers for a data source backed by the Counter Fraud Management REST service. They
 * resolve the service URL and the optional Authorization header from bootstrap settings, pick
 * types from a type list by table or stereotype, and parse a provenance key into table, fact id
 * and federation id. getFactItemFromProvenance relies on getKeyFromProvenance for the raw key.
 * Missing configuration or keys are reported as ExternalDataSourceRuntimeException, and an
 * exceeded item limit as TooManyItemsRuntimeException.
 */
package com.ibm.cf.daod.util;

import com.garmetro.apollo.externaldata.ExternalDataSourceRuntimeException;
import com.garmetro.apollo.externaldata.transport.ProvenanceGroup;
import com.garmetro.apollo.itemstore.TooManyItemsRuntimeException;
import com.garmetro.apollo.model.provenance.transport.CardProvenance;
import com.ibm.cf.bootstrap.CFBootstrap;
import com.ibm.cf.daod.core.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Helper {

	/**
	 * Copyright header.
	 */
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nPID 5725-P56\n\n(C) Copyright IBM Corp. 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

	/**
	 * Logs under the external data logger's category name rather than this class's, so its output
	 * is configured together with that logger.
	 */
	private static Logger logger = LogManager.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger");
	private static String CLASS = Helper.class.getName();

	static public String obtainWsURL() {
		final String METHOD = "obtainWsURL";

		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD + " entry()");

		// Obtain the Counter Fraud Management REST API URL
		String wsURL = CFBootstrap.getCFWebServiceURL(null);
		// A missing URL is treated as a configuration error and thrown rather than returned as
		// null.
		if (wsURL == null) {
			if (logger.isInfoEnabled())
				logger.info(CLASS + "." + METHOD + " No REST URL to Counter fraud management database was specified");
			throw new ExternalDataSourceRuntimeException("No REST URL to Counter fraud management database was specified");
		}
		// Trimmed and given a trailing slash so that callers can append relative paths directly; a
		// padded value without a slash comes back trimmed and ending in one.
		wsURL = wsURL.trim();
		if (!wsURL.endsWith("/"))
			wsURL += "/";

		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD + " exit(" + wsURL + ")");

		return (wsURL);
	}

	static public Map obtainAuthHeaders() {
		final String METHOD = "obtainAuthHeaders";

		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD + " entry()");

		// Obtain the required Authentication Alias name
		String authName = CFBootstrap.getCFWebServiceJ2CAlias(null);
		// Obtain the Authentication HTTP Header required to access the
		// specified Authentication Alias name (If defined)
		String authValue = CFBootstrap.getAuthHeader(authName);
		// If an authentication alias name was defined and
		//    we have failed to obtain the required authentication value
		if (authName != null && authValue == null) {
			if (logger.isInfoEnabled())
				logger.info(CLASS + "." + METHOD + " The required J2C Authentication Alias [" + authName + "] is UNDEFINED");
			throw new ExternalDataSourceRuntimeException("The required J2C Authentication Alias [" + authName + "] is UNDEFINED");
		}

		// If an authentication value has been supplied then construct
		// the Authorization HTTP Header
		Map authHeaders = null;
		// When no header value was obtained, the result is null rather than an empty map, so
		// callers must handle a null header map.
		if (authValue != null) {
			// A capacity of one fits the single Authorization entry.
			authHeaders = new HashMap(1);
			authHeaders.put("Authorization", authValue);
		}

		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD + " exit()");

		return (authHeaders);
	}

	/**
	 * Keeps every type whose tableName equals baseTable exactly (case-sensitive) and preserves
	 * input order. Returns an empty list when none match; a type with a null tableName throws
	 * NullPointerException.
	 */
	static public List<JSON.Type> getTypesFromTypeTable(final List<JSON.Type> typesFromCF, final String baseTable) {
		final String METHOD = "getTypesFromTypeTable";

		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD + " entry(" + baseTable + ")");

		List<JSON.Type> returnList = new ArrayList<JSON.Type>();

		for (JSON.Type typeFromCF : typesFromCF) {
			if (typeFromCF.tableName.equals(baseTable)) {
				returnList.add(typeFromCF);
			}
		}

		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD + " exit()");

		return (returnList);
	}

	/**
	 * Linear scan that returns the first type whose stereotype equals the argument, or null if
	 * none does. Later duplicates are ignored.
	 */
	static public JSON.Type getTypeFromStereoType(final List<JSON.Type> typesFromCF, final String stereotype) {
		final String METHOD = "getTypeFromStereoType";

		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD + " entry(" + stereotype + ")");

		for (JSON.Type typeFromCF : typesFromCF) {
			if (typeFromCF.stereotype.equals(stereotype)) {
				if (logger.isTraceEnabled())
					logger.trace(CLASS + "." + METHOD + " exit()");
				return (typeFromCF);
			}
		}

		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD + " exit(No Match Found)");

		return (null);
	}

	/**
	 * Parses the key by cutting at the first '*', lowercasing, cutting at the first '+', and
	 * splitting the rest on '_'. For example, "Claim_AB12_F1*x" yields table "claim", fact id
	 * "ab12" and federation id "f1".
	 */
	static public JSON.FactSearchResult getFactItemFromProvenance(final ProvenanceGroup provenance) {
		final String METHOD = "getFactItemFromCardProvenance";

		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD + " entry()");

		// Get the Key
		String theKey = getKeyFromProvenance(provenance);
		// Split the Key into its Constituent parts
		String keyParts[] = theKey.split("[*]")[0].toLowerCase().split("[+]")[0].split("[_]");
		// Extract the constituent parts from the Key
		String baseTable = keyParts[0].toLowerCase();
		// Requires at least one underscore in the key. With none, keyParts has a single element
		// and this index throws ArrayIndexOutOfBoundsException.
		String factUuid = keyParts[1];
		// Stays empty when the key holds only table and fact id, as in "claim_ab12".
		String federationId = "";
		if (keyParts.length > 2)
			federationId = keyParts[2];

		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD + " exit(" + baseTable + " : " + factUuid + " : " + federationId + ")");

		return (new JSON.FactSearchResult(baseTable, factUuid, federationId));
	}

	static public String getKeyFromProvenance(final ProvenanceGroup provenance) {
		final String METHOD = "getKeyFromProvenance";

		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD + " entry()");

		// Get the Card provenance for ProvenanceGroup
		Collection<CardProvenance> cardProvenances = provenance.getProvenances();
		// A null collection throws here; an empty one falls through to the no-keys exception
		// below.
		if (cardProvenances == null)
			throw new ExternalDataSourceRuntimeException("No Card Provenances found for Provenance Group");

		// Collect the first origin key of each card provenance as a DAOD Context ID
		List<String> daodContextId = new ArrayList<String>();
		// Provenances with an empty origin key set are skipped; for the others, only the first key
		// in iteration order is taken.
		for (CardProvenance cardProvenance : cardProvenances)
			if (cardProvenance.getOriginId().getKey().size() > 0)
				daodContextId.add(cardProvenance.getOriginId().getKey().iterator().next());

		// Ensure at least one key was found for the provenance
		if (daodContextId.isEmpty())
			throw new ExternalDataSourceRuntimeException("No Keys found for Card Provenance");

		// Only the first collected key is used, so the result comes from the first provenance that
		// has any key.
		String key = daodContextId.get(0);
		if (logger.isDebugEnabled())
			logger.debug(CLASS + "." + METHOD + " DAOD Context Key [" + key + "]");

		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD + " exit(" + key + ")");

		// Return the DAOD Context ID
		return (key);
	}


	/**
	 * Returns true when numberOfItems is at most maxItemLimit. Over the limit, it throws
	 * TooManyItemsRuntimeException or returns false, depending on throwIfExceeded. For example, 51
	 * items against a limit of 50 returns false when not throwing, while exactly 50 counts as
	 * complete.
	 */
	static public boolean isLinkedEntitesComplete(final int numberOfItems,
												  final int maxItemLimit,
												  final boolean throwIfExceeded) {
		final String METHOD = "isLinkedEntitesComplete";

		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD + " entry(" + numberOfItems + " : " + maxItemLimit + " : " + throwIfExceeded + ")");

		boolean complete = true;
		if (numberOfItems > maxItemLimit) {
			if (throwIfExceeded) {
				throw new TooManyItemsRuntimeException();
			} else {
				complete = false;
			}
		}

		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD + " exit(" + complete + ")");

		return complete;
	}

	/**
	 * Case-insensitive membership test against Constants.TYPES. A null searchType matches nothing
	 * and yields false.
	 */
	static public boolean isSupportedSearchType(final String searchType) {
		for (String type : Constants.TYPES)	{
			if (type.equalsIgnoreCase(searchType)) {
				return (true);
			}
		}
		return (false);
	}

	static public String getLinkName() {
		final String METHOD = "getLinkName";

		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD + " entry()");

		// A fixed name; no configuration is consulted.
		String name = "Link";

		if (logger.isTraceEnabled())
			logger.trace(CLASS + "." + METHOD + " exit(" + name + ")");

		return (name);
	}

}
