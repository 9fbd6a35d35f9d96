package com.ibm.cfm.about;

import com.ibm.cfm.logger.AboutLogger;
import com.ibm.cfm.logger.ISSLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.NamingException;

import org.w3c.dom.Document;

/**
 * Parser for .cmptag (component level version) files located in the properties/version directory
 */
class CmptagParser extends InventoryParser {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n5725-P56\n\n(C) Copyright Example Corp. 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; //$NON-NLS-1$

    private final static ISSLogger logger = AboutLogger.singleton();

    /**
     * Subdirectory under the installation directory where the tag files are stored
     */
    public static final String SUBDIR = "properties/version"; //$NON-NLS-1$
    public static final String INVENTORY_FILE_EXT = ".cmptag"; //$NON-NLS-1$
    public static final String CMPTAG_COMPONENT_NAME = "ComponentName"; //$NON-NLS-1$
    public static final String CMPTAG_COMPONENT_VERSION = "ComponentVersion"; //$NON-NLS-1$
    public static final String CMPTAG_SWGFMIDX = "SWGFMIDX"; //$NON-NLS-1$
    public static final String CMPTAG_BUILD_DATE = "BuildDate"; //$NON-NLS-1$
    public static final String CMPTAG_BUILD_LEVEL = "BuildLevel"; //$NON-NLS-1$

    /**
     * Create a new parser which parses the .cmptag files located in the default installation directory.
     * @throws NamingException 
     */
    CmptagParser() throws NamingException {
        super();
    }

    /**
     * Create a new parser which parses the .cmptag files located in the specified installation directory
     * 
     * @param rootDir
     *        the root installation directory
     * @throws NamingException 
     */
    CmptagParser(String rootDir) throws NamingException {
        super(rootDir);
    }

    /**
     * Parse the .cmptag (component level version) files that are located in the properties/version subdirectory of the
     * main resource directory. Files that cannot be read are logged and skipped.
     * 
     * @return a List of Cmptag objects, empty if there are no .cmptag files.
     * @throws InventoryParserException 
     */
    List<Cmptag> parseTagFiles() throws InventoryParserException {
        final String fn = "parseTagFiles"; //$NON-NLS-1$
        final boolean isTraceEnabled = logger.isTraceEnabled();
        try {
            logger.traceEntry(this, fn);
            // TreeSet orders by Cmptag's compareTo and drops any tag that compares equal to one
            // already added, so among such duplicates the first file read wins.
            Set<Cmptag> result = new TreeSet<Cmptag>();
            Cmptag tag = null;
            // If no file with INVENTORY_FILE_EXT exists under SUBDIR, the loop does not run and an
            // empty list is returned.
            List<File> files = gatherFiles(SUBDIR, INVENTORY_FILE_EXT);
            for ( File file : files ) {
            	// This catch is per file: a file that fails to load or parse is logged and
            	// skipped, and the remaining files are still read.
            	try {
	                Document doc = getDocument(file);
	                String componentName = getFirstElementTextContent(doc, CMPTAG_COMPONENT_NAME);
	                // A null component name means the file adds no tag. The other fields are
	                // stored as returned, null included.
	                if ( componentName != null ) {
	                    tag = new Cmptag();
	                    tag.componentName = componentName;
	                    tag.componentVersion = getFirstElementTextContent(doc, CMPTAG_COMPONENT_VERSION);
	                    tag.swgfmidx = getFirstElementTextContent(doc, CMPTAG_SWGFMIDX);
	                    tag.buildDate = getFirstElementTextContent(doc, CMPTAG_BUILD_DATE);
	                    tag.buildLevel = getFirstElementTextContent(doc, CMPTAG_BUILD_LEVEL);
	                    result.add(tag);
	                }
            	} catch ( Exception e ) {
            		logger.exception(this, fn, e);
            	}
            }
            if ( isTraceEnabled ) {
                logger.trace(this, fn, "result=" + result); //$NON-NLS-1$
            }
            // Returns a fresh ArrayList in set order, so callers can change it without touching
            // the set.
            return new ArrayList<Cmptag>(result);
        }
        catch ( Exception e ) {
            logger.exception(this, fn, e);
            throw new InventoryParserException(e);
        }
        finally {
            logger.traceExit(this, fn);
        }
    }
}
