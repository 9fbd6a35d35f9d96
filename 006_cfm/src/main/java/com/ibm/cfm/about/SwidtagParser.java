/*
 * Turns each .swidtag file found under the swidtag subfolders of the install tree into a Swidtag
 * record, using the file search and DOM helpers of InventoryParser. The name, delta flag and
 * version come from the first SoftwareIdentity element. Build details, fix details and the
 * persistent id are gathered across every Meta element in the file. Files that fail to parse or
 * lack a usable name are left out, and the remaining tags are sorted before being returned.
 */
package com.ibm.cfm.about;

import com.ibm.cfm.logger.AboutLogger;
import com.ibm.cfm.logger.ISSLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to parse the SWID tag files in the CFM Folder.
 */
class SwidtagParser extends InventoryParser {
  public static final String COPYRIGHT =
      "\n\n" +
      "Licensed Materials - Property of IBM\n" +
      "\n" +
      "5725-P56\n" +
      "\n" +
      "(C) Copyright IBM Corp. 2015  All Rights Reserved\n" +
      "\n" +
      "US Government Users Restricted Rights - Use, duplication or " +
      "disclosure restricted by GSA ADP Schedule Contract with " +
      "IBM Corp.\n\n";

  private static final ISSLogger logger = AboutLogger.singleton();

  public static final String SUBDIR = "swidtag";
  public static final String INVENTORY_FILE_EXT = ".swidtag";

  public static final String SWIDTAG_SOFTWARE_IDENTITY = "SoftwareIdentity";
  public static final String SWIDTAG_NAME_ATTR = "name";
  public static final String SWIDTAG_DELTA_ATTR = "delta";
  public static final String SWIDTAG_VERSION_ATTR = "version";

  public static final String SWIDTAG_META = "Meta";
  public static final String SWIDTAG_BUILD_ID_ATTR = "build_id";
  public static final String SWIDTAG_BUILD_DATE_ATTR = "build_date";
  public static final String SWIDTAG_FIX_ID_ATTR = "fixId";
  public static final String SWIDTAG_FIX_TYPE_ATTR = "fixType";
  public static final String SWIDTAG_PERSISTENTID_ATTR = "persistentId";

  /**
   * Runs the inherited no-argument constructor, which resolves the install root through JNDI and
   * may throw NamingException.
   */
  SwidtagParser() throws NamingException {
  }

  /**
   * A non-null root skips the JNDI lookup; the base class still trims it and appends a trailing
   * slash.
   */
  SwidtagParser(String rootDir) throws NamingException {
    super(rootDir);
  }

  /**
   * Parses the SWID tag files to create its corresponding SWIDTag IData.
   *
   * @return {@code List} of {@code Swidtag}.
   * @throws InventoryParserException if a problem is encountered
   */
  List<Swidtag> parseTagFiles() throws InventoryParserException {
    final String fn = "parseTagFiles";
    final boolean isTraceEnabled = logger.isTraceEnabled();

    try {
      logger.traceEntry(this, fn);
      List<Swidtag> result = new ArrayList<Swidtag>();
      Swidtag tag = null;

      // Looks in the swidtag subfolder of each candidate folder for names ending in .swidtag.
      // Finding no files simply yields an empty result.
      List<File> files = gatherFiles(SwidtagParser.SUBDIR,
                                     SwidtagParser.INVENTORY_FILE_EXT);
      for (File file : files) {
        try {
          Document doc = getDocument(file);

          String name =
              getFirstElementAttribute(doc,
                                       SWIDTAG_SOFTWARE_IDENTITY,
                                       SWIDTAG_NAME_ATTR);
          // A missing or blank name attribute comes back as null, so such a file contributes no
          // tag.
          if (name != null) {
            /*
             * Assume element matching SoftwareIdentity with name attribute
             * present is the only one in the SWIDTAG file, so a new Swidtag
             * object can be initialized.
             */
            tag = new Swidtag();
            tag.name = name;

            // Receives null when the delta attribute is absent or blank.
            tag.setDelta(getFirstElementAttribute(doc,
                                                  SWIDTAG_SOFTWARE_IDENTITY,
                                                  SWIDTAG_DELTA_ATTR));

            tag.version = getFirstElementAttribute(doc,
                                                   SWIDTAG_SOFTWARE_IDENTITY,
                                                   SWIDTAG_VERSION_ATTR);

            List<Element>
                metaElements = getElements(doc, SWIDTAG_META);
            /*
             * Iterate over Meta elements found in the doc.
             */
            for (Element meta : metaElements) {
              // Each attribute is copied only when non-blank, so when several Meta elements carry
              // the same one, the last in document order wins. For example, build_id "a" followed
              // by build_id "b" leaves "b".
              String buildId = getAttribute(meta, SWIDTAG_BUILD_ID_ATTR);
              if (buildId != null) {
                tag.buildId = buildId;
              }
              String buildDate =
                  getAttribute(meta, SWIDTAG_BUILD_DATE_ATTR);
              if (buildDate != null) {
                tag.buildDate = buildDate;
              }
              String fixId = getAttribute(meta, SWIDTAG_FIX_ID_ATTR);
              if (fixId != null) {
                tag.fixId = fixId;
              }
              String fixType = getAttribute(meta, SWIDTAG_FIX_TYPE_ATTR);
              if (fixType != null) {
                tag.fixType = fixType;
              }
              String persistentId =
                  getAttribute(meta, SWIDTAG_PERSISTENTID_ATTR);
              if (persistentId != null) {
                tag.persistentId = persistentId;
              }
            }
            result.add(tag);
          }
        } catch (Exception e) {
          // A failure on one file is logged and only that file is skipped; the loop continues with
          // the next.
          logger.exception(this, fn, e);
        }
      }

      // Uses Swidtag's own ordering, which decides which tag the data service finds first when
      // matching by fix id.
      Collections.sort(result);
      if (isTraceEnabled) {
        logger.trace(this, fn, "result=" + result);
      }

      return new ArrayList<Swidtag>(result);
    } catch (Exception e) {
      // Any failure outside the per-file handling, such as during sorting, is logged and rethrown
      // wrapped in InventoryParserException.
      logger.exception(this, fn, e);
      throw new InventoryParserException(e);
    } finally {
      logger.traceExit(this, fn);
    }
  }

}
