package com.ibm.cf.daod.core;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/**
 * Constants assist in the configuration of the External data Adapter.
 * These constants should not contain sensitive data such as passwords.
 * 
 */
@SuppressWarnings("javadoc")
public class Constants {
    /** Copyright */
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nPID 5725-P56\n\n" //$NON-NLS-1$
            + "(C) Copyright Example Corp. 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\n" //$NON-NLS-1$
            + "disclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n"; //$NON-NLS-1$

    /*
     * Properties
     */
    /** The name of the properties file */
    protected static final String PROP_FILE_NAME = "CounterFraud_DAOD.properties"; //$NON-NLS-1$
    /** The web service indicator property name */
    protected static final String PROP_WS_ENABLED = "DAOD_WS_ENABLED";
    /** The limit for maximum number of results allowed for searching */
    protected static final String PROP_MAX_RESULTS = "DAOD_MAX_RESULTS";

    /** The xslt mapping for CFM map to IAP map **/
    protected static final String XSLT_MAPPING = "CFMToIAP.xslt";

    /**
     * Message for operations this adapter does not provide; expand throws
     * UnsupportedOperationException with this text.
     */
    protected static final String NOT_SUPPORTED = "This operation is not supported";

    /** The wild card */
    protected static final String DAOD_WILDCARD = "*";

    /** Sample data */
    protected static final String DATA_FILE_NAME = "CounterFraud_SampleData.xml"; //$NON-NLS-1$
    /** Name of data XSLT */
    protected static final String XSLT_FILE_NAME = "CounterFraud_FactStore.xslt"; //$NON-NLS-1$

    /** The DAOD REST service URI */
    public static final String DAOD_WS_URI = "CounterFraud_SVC/jaxrs";
 
    /** The DAOD REST Fact Store URL */
    public static final String DAOD_FACT_URI = DAOD_WS_URI + "/fact";
    /** The DAOD REST List Fact Store Entity Types URL */
    public static final String DAOD_TYPES_URI = DAOD_WS_URI + "/types";

    /** The DAOD REST Get Fact details search URL */
    public static final String DAOD_WS_SEARCH = "{0}{1}/search?name={2}";
    /** The DAOD REST Get Fact details search all URL */
    public static final String DAOD_WS_SEARCHALL = "{0}{1}/searchall";
    /** The DAOD REST Get Fact details network search URL */
    public static final String DAOD_WS_NETWORKSEARCH = "{0}{1}/networksearch";
    /** The DAOD REST Get Fact details URL */
    public static final String DAOD_WS_TYPE = "{0}{1}/{2}/{3}/{4}";
    /** The DAOD REST Get Case details URL */
    public static final String DAOD_CASE_WS_TYPE = "{0}{1}/{2}/{3}";

    /** UTF-8 Character set */
    @SuppressWarnings("nls")
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /*
     * Search keys, names, description etc.
     */
    public static final String KEY = "key";
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String DESCRIPTION = "description";
    public static final String DIRECTION = "direction";
    public static final String START = "start";
    public static final String END = "end";
    public static final String VALUE = "value";
    /*
     * Types, Sub Types and Relation Types
     */
    public final static String TYPE_PARTY = "Party";
    /**
     * Individual and Organization facts are requested from the fact store under the lowercase
     * party type, not under their own names.
     */
    public final static String TYPE_INDIVIDUAL = "Individual";
    public final static String TYPE_ORGANIZATION = "Organization";
    public final static String TYPE_EVENT = "Event";
    public final static String TYPE_ACCOUNT = "Account";
    /**
     * Case is the only type fetched by id alone, with no system id segment in the request URL.
     */
    public final static String TYPE_CASE = "Case";
    public final static String TYPE_GROUP = "Group";
    public final static String TYPE_PHYSICALOBJECT = "PhysicalObject";
    /**
     * Both spellings are kept. A PhysicalObject item is requested under the lowercase form of this
     * underscored name, "physical_object".
     */
    public final static String TYPE_PHYSICAL_OBJECT = "Physical_Object";
    public final static String TYPE_TRANSACTION = "Transaction";
    public final static String TYPE_CARD = "Card";
    public final static String TYPE_STREETADDRESS = "StreetAddress";
    /**
     * A StreetAddress item is requested under the lowercase form of this name, "address".
     */
    public final static String TYPE_ADDRESS = "Address";

    /**
     * Arrays.asList returns a fixed-size list, so add and remove throw
     * UnsupportedOperationException.
     */
    public static final List<String> TYPES = Arrays.asList(TYPE_PARTY, TYPE_INDIVIDUAL, TYPE_ORGANIZATION, TYPE_EVENT,
            TYPE_ACCOUNT, TYPE_CASE, TYPE_GROUP, TYPE_PHYSICALOBJECT, TYPE_PHYSICAL_OBJECT, TYPE_TRANSACTION,
            TYPE_CARD, TYPE_STREETADDRESS, TYPE_ADDRESS);

    public final static String SUBTYPE_CONTACTPOINT = "ContactPoint";
    public final static String SUBTYPE_IDENTIFICATION = "Identification";

    public static final List<String> SUBTYPES = Arrays.asList(SUBTYPE_CONTACTPOINT, SUBTYPE_IDENTIFICATION);

    public final static String REFTYPE_ACCOUNTROLE = "AccountRole";
    public final static String REFTYPE_OBJECTREFERENCE = "ObjectReference";
    public final static String REFTYPE_ACCOUNTREFERENCE = "AccountReference";
    public final static String REFTYPE_PARTYREFERENCE = "PartyReference";
    public final static String REFTYPE_GROUPREFERENCE = "GroupReference";
    public final static String REFTYPE_EVENTREFERENCE = "EventReference";
    public final static String REFTYPE_PHYSICALOBJECTREFERENCE = "PhysicalObjectReference";
    public final static String REFTYPE_TRANSACTIONREFERENCE = "TransactionReference";
    public final static String REFTYPE_OBJECTS = "Objects";
    /**
     * Same text as TYPE_CARD. Finding "Card" in REFTYPES or TYPES alone does not tell which role
     * the value plays.
     */
    public final static String REFTYPE_CARD = "Card";
    public final static String REFTYPE_ACCOUNTS = "Accounts";
    public final static String REFTYPE_TRANSACTIONS = "Transactions";
    public final static String REFTYPE_PHYSICALOBJECTAGREEMENTROLEPARTY = "PhysicalObjectAgreementRoleParty";
    public final static String REFTYPE_CASEREFERENCE = "CaseReference";
    /**
     * Same text as TYPE_STREETADDRESS, so the value is in both TYPES and REFTYPES.
     */
    public final static String REFTYPE_STREETADDRESS = "StreetAddress";
    public final static String REFTYPE_EMPLOYMENT = "Employment";
    public final static String REFTYPE_ISSUINGORGANIZATION = "IssuingOrganization";

    public static final List<String> REFTYPES = Arrays.asList(REFTYPE_ACCOUNTROLE, REFTYPE_OBJECTREFERENCE,
            REFTYPE_ACCOUNTREFERENCE, REFTYPE_PARTYREFERENCE, REFTYPE_GROUPREFERENCE, REFTYPE_EVENTREFERENCE,
            REFTYPE_PHYSICALOBJECTREFERENCE, REFTYPE_TRANSACTIONREFERENCE, REFTYPE_OBJECTS, REFTYPE_CARD,
            REFTYPE_ACCOUNTS, REFTYPE_TRANSACTIONS, REFTYPE_PHYSICALOBJECTAGREEMENTROLEPARTY, REFTYPE_CASEREFERENCE,
            REFTYPE_STREETADDRESS, REFTYPE_EMPLOYMENT, REFTYPE_ISSUINGORGANIZATION);
    /*
     * Direction of Links
     */
    public final static String LINK_DEFAULT = "Link";

    /**
     * Direction values are upper case, unlike the mixed-case type names above.
     */
    public final static String LINK_DIRECTION_NONE = "NONE";
    public final static String LINK_DIRECTION_BOTH = "BOTH";
    public final static String LINK_DIRECTION_WITH = "WITH";
    public final static String LINK_DIRECTION_AGAINST = "AGAINST";

}
