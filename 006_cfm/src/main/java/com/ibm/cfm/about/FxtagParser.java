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
 * Parser for .fxtag (fix level version) files located in the properties/version directory
 */
class FxtagParser extends InventoryParser {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n5725-P56\n\n(C) Copyright Example Corp. 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; //$NON-NLS-1$

    private final static ISSLogger logger = AboutLogger.singleton();

    /**
     * Subdirectory under the installation directory where the files are stored
     */
    public static final String SUBDIR = "properties/version"; //$NON-NLS-1$
    public static final String INVENTORY_FILE_EXT = ".fxtag"; //$NON-NLS-1$
    public static final String FXTAG_FIX_TYPE = "FixType"; //$NON-NLS-1$
    public static final String FXTAG_FIX_NAME = "FixName"; //$NON-NLS-1$
    public static final String FXTAG_FIX_VERSION = "FixVersion"; //$NON-NLS-1$
    public static final String FXTAG_FIX_ID = "FixID"; //$NON-NLS-1$
    public static final String FXTAG_SWGFMIDX = "SWGFMIDX"; //$NON-NLS-1$
    public static final String FXTAG_BUILD_DATE = "BuildDate"; //$NON-NLS-1$
    public static final String FXTAG_BUILD_LEVEL = "BuildLevel"; //$NON-NLS-1$

    /**
     * Create a new parser which parses the .fxtag files located in the default installation directory.
     * @throws NamingException 
     */
    FxtagParser() throws NamingException {
        super();
    }

    /**
     * Create a new parser which parses the .fxtag files located in the specified installation directory
     * 
     * @param rootDir
     *        the root installation directory
     * @throws NamingException 
     */
    FxtagParser(String rootDir) throws NamingException {
        super(rootDir);
    }

    /**
     * Parse the .fxtag files that are located in the properties/version subdirectory of the installation directory.
     * Files that cannot be read are logged and skipped.
     * 
     * @return a List of Fxtag objects, empty if there are no .fxtag files.
     * @throws InventoryParserException 
     */
    List<Fxtag> parseTagFiles() throws InventoryParserException {
        final String fn = "parseTagFiles"; //$NON-NLS-1$
        final boolean isTraceEnabled = logger.isTraceEnabled();
        try {
            logger.traceEntry(this, fn);
            // TreeSet uses Fxtag.compareTo, which keys on fixName only. A later file with the same
            // fixName is dropped even if its fixId or version differ, and the first one read is
            // kept.
            Set<Fxtag> result = new TreeSet<Fxtag>();
            Fxtag tag = null;
            // If no file with INVENTORY_FILE_EXT exists under SUBDIR, the loop does not run and an
            // empty list is returned.
            List<File> files = gatherFiles(SUBDIR, INVENTORY_FILE_EXT);
            for ( File file : files ) {
            	// This catch is per file: a file that fails to load or parse is logged and
            	// skipped, and the remaining files are still read.
            	try {
            		Document doc = getDocument(file);
            		String fixName = getFirstElementTextContent(doc, FXTAG_FIX_NAME);
            		// FixName is the sort key, and a null name would make compareTo throw inside
            		// the TreeSet, so such files add no tag. The other fields may be null.
            		if ( fixName != null ) {
            			tag = new Fxtag();
            			tag.fixName = fixName;
            			tag.fixType = getFirstElementTextContent(doc, FXTAG_FIX_TYPE);
            			tag.fixVersion = getFirstElementTextContent(doc, FXTAG_FIX_VERSION);
            			tag.fixId = getFirstElementTextContent(doc, FXTAG_FIX_ID);
            			tag.swgfmidx = getFirstElementTextContent(doc, FXTAG_SWGFMIDX);
            			tag.buildDate = getFirstElementTextContent(doc, FXTAG_BUILD_DATE);
            			tag.buildLevel = getFirstElementTextContent(doc, FXTAG_BUILD_LEVEL);
            			result.add(tag);
            		}
            	} catch ( Exception e ) {
            		logger.exception(this, fn, e);
            	}
            }
            if ( isTraceEnabled ) {
                logger.trace(this, fn, "result=" + result); //$NON-NLS-1$
            }
            // Returns a fresh ArrayList in fixName order, so callers can change it without
            // touching the set.
            return new ArrayList<Fxtag>(result);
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
