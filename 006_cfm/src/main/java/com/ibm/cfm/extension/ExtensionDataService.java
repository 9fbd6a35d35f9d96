/*
 * Serves extension records as a lazily created singleton, fetching rows through the shared
 * ExtensionJdbcUtils instance and localizing each record before returning it. Three get overloads
 * return every record, the records matching the filter fields of a query Extension, or one record
 * by id. Each loaded Extension goes through readI18nResources, which replaces its raw label and
 * description keys with text read from I18nCollection for the caller's locale and principal. List
 * results are then sorted with OrderByi18nLabel. SQLException and IOException are logged and
 * rethrown as InternalServerErrorException, and a null configuration is replaced by a default
 * ServiceConfiguration before localization.
 */
package com.ibm.cfm.extension;

import com.ibm.cfm.i18n.I18nCollection;
import com.ibm.cfm.logger.ExtensionLogger;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.DataServiceImpl;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.cfm.rest.ServiceConfiguration;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.security.Principal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExtensionDataService extends DataServiceImpl {

    public static final String COPYRIGHT = (
            "\n" +
                    "\n" +
                    "Licensed Materials - Property of Example\n" +
                    "\n" +
                    "5725-P56\n" +
                    "\n" +
                    "(C) Copyright Example Corp. 2015  All Rights Reserved\n" +
                    "\n" +
                    "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n" +
                    "\n");

    /**
     * Shared by the static and instance methods for entry, exit, trace and exception logging.
     */
    private static final ISSLogger logger = ExtensionLogger.singleton();

    private static final Class<ExtensionDataService> thisClass = ExtensionDataService.class;

    /**
     * Volatile so that the double-checked locking in singleton() publishes a fully constructed
     * instance to other threads.
     */
    private static volatile ExtensionDataService singleton = null;

    /**
     * Set once in the private constructor to the ExtensionJdbcUtils singleton, so every query goes
     * through that one instance.
     */
    private ExtensionJdbcUtils jdbc = null;

    private ExtensionDataService() {
        jdbc = ExtensionJdbcUtils.instance();
    }

    /**
     * Double-checked locking. The unsynchronized null test avoids taking the lock once the
     * instance exists. The second test inside the lock stops two threads that both saw null from
     * creating two instances. Exit tracing runs in finally, so it also runs if construction
     * throws.
     */
    public static ExtensionDataService singleton() {
        final String methodName = "singleton";
        try {
            logger.traceEntry(thisClass, methodName);
            if (null == singleton) {
                synchronized (ExtensionDataService.class) {
                    if (null == singleton) {
                        singleton = new ExtensionDataService();
                    }
                }
            }
            return singleton;
        } finally {
            logger.traceExit(thisClass, methodName);
        }
    }

    @Override
    public List<IData> get(ULocale locale, Principal principal, ServiceConfiguration config)
            throws BadRequestException, ForbiddenException, InternalServerErrorException {
        final String methodName = "get";
        // Read once, so all trace output in this call follows the same decision.
        final boolean isTraceEnabled = logger.isTraceEnabled();
        try {
            logger.traceEntry(this, methodName);
            if (isTraceEnabled) {
                logger.trace(this, methodName, new StringBuilder("locale=").append(locale).toString());
                logger.trace(this, methodName, new StringBuilder("principal=").append(principal).toString());
                logger.trace(this, methodName, new StringBuilder("config=").append(config).toString());
            }

            // Defaulted here so readI18nResources always receives a non-null configuration.
            if (null == config) {
                config = new ServiceConfiguration();
            }

            List<Extension> extensions = null;
            extensions = jdbc.getAll();
            // readI18nResources changes each Extension in place, so its return value is not needed
            // here.
            for (Extension extension : extensions) {
                readI18nResources(locale, principal, extension, config);
            }

            // Sorting comes after localization, so the comparator sees the labels already replaced
            // by readI18nResources rather than the raw keys.
            Collections.sort(extensions, new OrderByi18nLabel());

            // Copying into a List<IData> matches the interface's return type; the elements are the
            // same Extension objects.
            List<IData> result = new ArrayList<IData>(extensions);
            if (isTraceEnabled) {
                logger.trace(this, methodName, new StringBuilder("result=").append(result).toString());
            }
            return result;
        } catch (SQLException e) {
            logger.exception(this, methodName, e);
            throw new InternalServerErrorException(e);
        } catch (IOException e) {
            logger.exception(this, methodName, e);
            throw new InternalServerErrorException(e);
        } finally {
            logger.traceExit(this, methodName);
        }
    }

    @Override
    public List<IData> get(ULocale locale, Principal principal, IData query, ServiceConfiguration config)
            throws BadRequestException, ForbiddenException, InternalServerErrorException {
        final String methodName = "get";
        final boolean isTraceEnabled = logger.isTraceEnabled();
        try {
            logger.traceEntry(this, methodName);
            if (isTraceEnabled) {
                logger.trace(this, methodName, new StringBuilder("locale=").append(locale).toString());
                logger.trace(this, methodName, new StringBuilder("principal=").append(principal).toString());
                logger.trace(this, methodName, new StringBuilder("config=").append(config).toString());
            }

            if (null == config) {
                config = new ServiceConfiguration();
            }

            List<Extension> extensions = null;
            // A null query is rejected as a bad request before any database access.
            if (null == query) {
                throw new BadRequestException();
            } else {
                // The query is cast to Extension, and its type id, default flag, solution type and
                // name become the filter. getByTypeDefaultSolutionType leaves any null value out
                // of the SQL, so a query with only a name set matches rows by name alone.
                extensions = jdbc.getByTypeDefaultSolutionType(((Extension) query).getTypeId(), ((Extension) query).getDefaultExtension(),
                        ((Extension) query).getSolutionType(), ((Extension) query).getName());
                for (Extension extension : extensions) {
                    readI18nResources(locale, principal, extension, config);
                }
            }

            Collections.sort(extensions, new OrderByi18nLabel());

            List<IData> result = new ArrayList<IData>(extensions);
            if (isTraceEnabled) {
                logger.trace(this, methodName, new StringBuilder("result=").append(result).toString());
            }
            return result;
        } catch (SQLException e) {
            logger.exception(this, methodName, e);
            throw new InternalServerErrorException(e);
        } catch (IOException e) {
            logger.exception(this, methodName, e);
            throw new InternalServerErrorException(e);
        } finally {
            logger.traceExit(this, methodName);
        }
    }

    @Override
    public IData get(ULocale locale, Principal principal, int id, ServiceConfiguration config)
            throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException {
        final String methodName = "get";
        final boolean isTraceEnabled = logger.isTraceEnabled();
        try {
            logger.traceEntry(this, methodName);
            if (isTraceEnabled) {
                logger.trace(this, methodName, new StringBuilder("locale=").append(locale).toString());
                logger.trace(this, methodName, new StringBuilder("principal=").append(principal).toString());
                logger.trace(this, methodName, new StringBuilder("id=").append(id).toString());
                logger.trace(this, methodName, new StringBuilder("config=").append(config).toString());
            }

            Extension extension = null;
            // getById returns null when no row has this id, and that case is reported as not
            // found.
            extension = jdbc.getById(id);
            if (null == extension) {
                throw new NotFoundException();
            }

            // Defaulted only after the record is found, because a missing record ends the call
            // first.
            if (null == config) {
                config = new ServiceConfiguration();
            }

            readI18nResources(locale, principal, extension, config);

            IData result = extension;
            if (isTraceEnabled) {
                logger.trace(this, methodName, new StringBuilder("result=").append(result).toString());
            }
            return result;
        } catch (SQLException e) {
            logger.exception(this, methodName, e);
            throw new InternalServerErrorException(e);
        } catch (IOException e) {
            logger.exception(this, methodName, e);
            throw new InternalServerErrorException(e);
        } catch (ClassCastException e) {
            logger.exception(this, methodName, e);
            throw new BadRequestException(e);
        } finally {
            logger.traceExit(this, methodName);
        }
    }

    /**
     * Localizes one Extension in place and returns the same object. A null extension is a bad
     * request. Each non-null raw key (get_label, get_description) is resolved through
     * I18nCollection.read for the locale, principal and configuration, and the result is stored
     * with setLabel or setDescription. A null raw key leaves the matching localized field
     * unchanged. IOException is left to the calling get, which turns it into a server error.
     */
    private Extension readI18nResources(ULocale locale, Principal principal, Extension extension, ServiceConfiguration config)
            throws BadRequestException, ForbiddenException, InternalServerErrorException, IOException {
        if (null == extension) {
            throw new BadRequestException();
        } else {
            if (null != extension.get_label()) {
                extension.setLabel(I18nCollection.read(locale, principal, extension.get_label(), config));
            }
            if (null != extension.get_description()) {
                extension.setDescription(I18nCollection.read(locale, principal, extension.get_description(), config));
            }
        }
        return extension;
    }
}
