/*
 * Serves the installed software tag records through the REST data-service interface, using one
 * shared instance. Each request builds a fresh SwidtagParser, so the tag files are read from disk
 * again on every call and nothing parsed is kept between requests. The list query returns every
 * parsed tag. The single-item query returns the first delta tag whose fix id matches.
 * getInstalledVersion scans the list query for tags carrying one fixed persistent id and keeps the
 * highest version. Lookup and parsing failures surface as internal server errors, and unknown
 * items as not found.
 */
package com.ibm.cfm.about;

import com.ibm.cfm.logger.AboutLogger;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.DataServiceImpl;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.icu.util.ULocale;

import java.math.BigInteger;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

/**
 * Swidtag data service.
 */
public class SwidtagDataService extends DataServiceImpl {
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
  private static final Class<SwidtagDataService> thisClass =
      SwidtagDataService.class;

  /**
   * Created lazily on first use; the private constructor forces callers through singleton().
   */
  private static SwidtagDataService singleton;

  private SwidtagDataService() {
  }

  public static SwidtagDataService singleton() {
    final String fn = "singleton";
    try {
      logger.traceEntry(thisClass, fn);
      if (singleton == null) {
        synchronized (SwidtagDataService.class) {
          // Checked again inside the class lock so that two threads which both passed the first
          // test still create only one instance.
          if (singleton == null) {
            singleton = new SwidtagDataService();
          }
        }
      }
      return singleton;
    } finally {
      logger.traceExit(thisClass, fn);
    }
  }

  @Override
  public List<IData> get(ULocale locale, Principal principal) throws
      BadRequestException, ForbiddenException, InternalServerErrorException {
    final String fn = "get";
    boolean isTraceEnabled = logger.isTraceEnabled();
    try {
      logger.traceEntry(this, fn);
      if (isTraceEnabled) {
        logger.trace(this, fn, "locale=" + locale);
        logger.trace(this, fn, "principal=" + principal);
      }

      // The no-argument parser constructor looks up the install root through JNDI, which is where
      // the NamingException caught below can arise.
      SwidtagParser parser = new SwidtagParser();
      List<Swidtag> tags = parser.parseTagFiles();
      // The tags keep the order the parser sorted them in.
      List<IData> result = new ArrayList<IData>(tags);

      if (isTraceEnabled) {
        logger.trace(this, fn, "result=" + result);
      }

      return result;
    } catch (NamingException | InventoryParserException e) {
      logger.exception(this, fn, e);
      throw new InternalServerErrorException(e);
    } finally {
      logger.traceExit(this, fn);
    }
  }

  @Override
  public IData get(ULocale locale, Principal principal, String id) throws
      BadRequestException, NotFoundException, InternalServerErrorException {
    final String fn = "get";
    boolean isTraceEnabled = logger.isTraceEnabled();
    try {
      logger.traceEntry(this, fn);
      if (isTraceEnabled) {
        logger.trace(this, fn, "locale=" + locale);
        logger.trace(this, fn, "principal=" + principal);
        logger.trace(this, fn, "id=" + id);
      }

      // A null id can never match a fix id, so it is reported as not found before any files are
      // read.
      if (id == null) {
        throw new NotFoundException();
      }

      SwidtagParser parser = new SwidtagParser();
      List<Swidtag> tags = parser.parseTagFiles();
      IData result = null;
      for (Swidtag tag : tags) {
        // Only delta tags are eligible, and if several share a fix id the first in the parser's
        // sorted order wins.
        if (tag.isDelta() && id.equals(tag.fixId)) {
          result = tag;
          break;
        }
      }

      if (isTraceEnabled) {
        logger.trace(this, fn, "result=" + result);
      }

      if (result == null) {
        throw new NotFoundException();
      }

      return result;
    } catch (NamingException | InventoryParserException e) {
      logger.exception(this, fn, e);
      throw new InternalServerErrorException(e);
    } finally {
      logger.traceExit(this, fn);
    }
  }

  /**
   * Returns the version of installed CFM.
   *
   * @param locale locale
   * @param principal principal
   * @return version of the installed CFM; returns "1.0" on any exception
   */
  public String getInstalledVersion(ULocale locale, Principal principal) {
    final String fn = "getInstalledVersion";
    boolean isTraceEnabled = logger.isTraceEnabled();
    try {
      logger.traceEntry(this, fn);

      // Serves both as the starting value and as the answer whenever listing or scanning the tags
      // throws anything.
      final String initialVersion = "1.0";
      String version = initialVersion;
      try {
        List<IData> tags = get(locale, principal);
        for (IData idata : tags) {
          Swidtag tag = (Swidtag) idata;
          if ("9b561dcdd1164157a8c94f9b296aa2a3".equals(tag.persistentId) &&
              tag.version != null) {
            String tagVersion = tag.version;
            // The versions are compared part by part, numerically where both parts are numbers;
            // e.g. "2.10" beats "2.9". Tags ordering below "1.0" never replace the starting value.
            if (compareVersions(tagVersion, version) > 0) {
              version = tagVersion;
            }
          }
        }
      } catch (Exception e) {
        // This early return skips the result trace, though the finally block still logs the exit.
        return initialVersion;
      }

      if (isTraceEnabled) {
        logger.trace(this, fn, "result=" + version);
      }

      return version;
    } finally {
      logger.traceExit(this, fn);
    }
  }

  /**
   * Returns a negative, zero or positive value in the manner of compareTo. The versions are split
   * on dots, and the parts are compared pairwise up to the shorter length. When every shared part
   * is equal, the version with more parts is greater: "1.0" against "1.0.1" gives 2 - 3 = -1.
   */
  private static int compareVersions(String a, String b) {
    String[] as = a.split("\\."), bs = b.split("\\.");
    for (int i = 0; i < Math.min(as.length, bs.length); i++) {
      // BigInteger keeps long digit runs from overflowing. A pair where either part is not all
      // digits falls back to plain string order, so "1.a" sorts below "1.b".
      int c = as[i].matches("\\d+") && bs[i].matches("\\d+")
          ? new BigInteger(as[i]).compareTo(new BigInteger(bs[i]))
          : as[i].compareTo(bs[i]);
      if (c != 0) {
        return c;
      }
    }
    return as.length - bs.length;
  }

}
