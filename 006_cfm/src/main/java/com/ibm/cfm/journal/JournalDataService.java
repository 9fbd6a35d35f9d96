/*
 * Serves get, create and delete requests for journal entries by passing them to the shared
 * JournalJdbcUtils instance. The service itself is a lazily built singleton. Each operation checks
 * its input, calls the matching jdbc method, and turns any SQLException from that layer into
 * InternalServerErrorException. Locale, principal and config are only traced, except that create
 * hands locale and principal on to insert.
 */
package com.ibm.cfm.journal;

import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.JournalLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.DataServiceImpl;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.cfm.rest.ServiceConfiguration;
import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.sql.SQLException;

public class JournalDataService extends DataServiceImpl {

   public static final String COPYRIGHT =
      "\n\nLicensed Materials - Property of IBM\n\n" +
      "5725-P56" +
      "\n\n(C) Copyright IBM Corp. 2015  All Rights Reserved\n\n" +
      "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

   private final static ISSLogger logger = JournalLogger.singleton();
   private final static Class<JournalDataService> thisClass = JournalDataService.class;

   /**
    * The field is volatile so that a thread which reads a non-null reference without taking the
    * lock sees a fully built instance.
    */
   private static volatile JournalDataService singleton = null;
   private JournalJdbcUtils jdbc = null;

   private JournalDataService() { // singleton
      super();
      // The JournalJdbcUtils constructor looks up the "jdbc/cfdb" data source through JNDI. If
      // that lookup fails, the data source stays null, and each later jdbc call fails inside its
      // try block, so the caller gets InternalServerErrorException.
      this.jdbc = JournalJdbcUtils.getSingleton();
   }

   public static JournalDataService singleton() {
      String fn = "singleton";
      try {
         logger.traceEntry(thisClass, fn);
         // The first check skips the lock once the instance exists. The second check, inside the
         // lock, stops two threads that both saw null from each building an instance.
         if (singleton == null) {
            synchronized (JournalDataService.class) {
               if (singleton == null) {
                  singleton = new JournalDataService();
               }
            }
         }
         return singleton;
      } finally {
         logger.traceExit(thisClass, fn);
      }
   }

   /*
    * Returns the object identified by the name
    */
   @Override
   public IData get(ULocale locale, Principal principal, String name, ServiceConfiguration config) throws BadRequestException,
            ForbiddenException, InternalServerErrorException, NotFoundException {
      String fn = "get";
      boolean isTraceEnabled = logger.isTraceEnabled();
      try {
         logger.traceEntry(this, fn);
         if (isTraceEnabled) {
            logger.trace(this, fn, "locale=" + locale);
            logger.trace(this, fn, "principal=" + principal);
            logger.trace(this, fn, "name=" + name);
            logger.trace(this, fn, "config=" + config);
         }
         // jdbc.get returns null when no row has this name. A null name makes it throw
         // SQLException, so the caller gets a server error rather than NotFoundException.
         JournalEntry entry = this.jdbc.get(name);
         if (entry == null) {
            throw new NotFoundException();
         }
         if (isTraceEnabled) {
            logger.trace(this, fn, "result=" + entry);
         }
         return entry;
      } catch (SQLException e) {
         logger.exception(this, fn, e);
         throw new InternalServerErrorException(e);
      } finally {
         logger.traceExit(this, fn);
      }
   }

   /*
    * Create a new journal entry
    */
   @Override
   public IData create(ULocale locale, Principal principal, IData obj, ServiceConfiguration config) throws BadRequestException,
            ForbiddenException, InternalServerErrorException {
      String fn = "create";
      boolean isTraceEnabled = logger.isTraceEnabled();
      try {
         logger.traceEntry(this, fn);
         if (isTraceEnabled) {
            logger.trace(this, fn, "locale=" + locale);
            logger.trace(this, fn, "principal=" + principal);
            logger.trace(this, fn, "obj=" + obj);
            logger.trace(this, fn, "config=" + config);
         }

         if (obj == null) {
            throw new BadRequestException();
         }

         JournalEntry entry = null;
         // Any IData that is not a JournalEntry fails the cast and is reported as a bad request.
         try {
            entry = (JournalEntry) obj;
         } catch (ClassCastException e1) {
            logger.exception(this, fn, e1);
            throw new BadRequestException(e1);
         }
         // Only the name is checked at this level. A null id or uid is rejected later by insert as
         // an SQLException, which turns into InternalServerErrorException.
         if (entry.name == null || entry.name.trim().length() == 0) {
            throw new BadRequestException();
         }
         // insert returns the same entry object, with lastUpdateDate filled in from the inserted
         // row.
         JournalEntry result = this.jdbc.insert(locale, principal, entry);
         if (isTraceEnabled) {
            logger.trace(this, fn, "result=" + result);
         }
         return result;
      } catch (SQLException e) {
         logger.exception(this, fn, e);
         throw new InternalServerErrorException(e);
      } finally {
         logger.traceExit(this, fn);
      }
   }

   /*
    * Delete by name
    */
   @Override
   public void delete(ULocale locale, Principal principal, String name) throws ForbiddenException,
            InternalServerErrorException {
      String fn = "delete";
      boolean isTraceEnabled = logger.isTraceEnabled();
      try {
         logger.traceEntry(this, fn);
         if (isTraceEnabled) {
            logger.trace(this, fn, "locale=" + locale);
            logger.trace(this, fn, "principal=" + principal);
            logger.trace(this, fn, "name=" + name);
         }
         // The row count is only traced. Deleting a name that does not exist returns normally with
         // a count of 0, and no NotFoundException is thrown.
         int result = this.jdbc.delete(name);
         if (isTraceEnabled) {
            logger.trace(this, fn, "result=" + result);
         }
      } catch (SQLException e) {
         logger.exception(this, fn, e);
         throw new InternalServerErrorException(e);
      } finally {
         logger.traceExit(this, fn);
      }
   }

}
