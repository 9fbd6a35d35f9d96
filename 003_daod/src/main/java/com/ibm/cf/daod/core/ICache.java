package com.ibm.cf.daod.core;

/**
 * The Cache Interface provides simple methods to retrieve the Name and Descriptions of Fact Objects from the CFM
 * Database.
 * 
 */
public interface ICache {

    /** Copyright */
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nPID 5725-P56\n\n" //$NON-NLS-1$
            + "(C) Copyright Example Corp. 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\n" //$NON-NLS-1$
            + "disclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n"; //$NON-NLS-1$

    /**
     * Retrieve the name of a Resource.
     * 
     * @param type
     *            Entity Type, e.g. Case
     * @param id
     *            The id of the Entity
     * @return The Name of the Type requested from the cache
     */
    public String getName(String type, String id);

    /**
     * Retrieve the description of a Resource.
     * 
     * @param type
     *            Entity Type, e.g. Case
     * @param id
     *            The id of the Entity
     * @return The Description of the Type requested from the cache
     */
    public String getDescription(String type, String id);
}
