/*
 * Serves extension types to the REST layer as IData, read-only. Each get asks the shared
 * ExtensionTypeJdbcUtils for rows, then passes each row through readI18nResources, which turns the
 * stored label text into a localized I18nCollection for the caller's locale and principal. An
 * SQLException becomes InternalServerErrorException, a null or wrongly typed query becomes
 * BadRequestException, and an unknown id becomes NotFoundException; each caught exception is
 * logged before the new one is thrown. The service is a lazily built singleton whose only state is
 * the jdbc helper set in its constructor.
 */
package com.ibm.cfm.extension.type;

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

import java.security.Principal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Read-only data service for extension types. Rows come from ExtensionTypeJdbcUtils in id order, and
 * the label is resolved through I18nCollection for the caller's locale and principal.
 */
public class ExtensionTypeDataService extends DataServiceImpl {

    private static final ISSLogger logger = ExtensionLogger.singleton();

    private static final Class<ExtensionTypeDataService> thisClass = ExtensionTypeDataService.class;

    private static volatile ExtensionTypeDataService singleton = null;

    /**
     * Set once in the private constructor and never reassigned, so every call goes through the
     * same jdbc helper.
     */
    private ExtensionTypeJdbcUtils jdbc = null;

    private ExtensionTypeDataService() {
        jdbc = ExtensionTypeJdbcUtils.instance();
    }

    public static ExtensionTypeDataService singleton() {
        // The trace name matches the method name here.
        final String methodName = "singleton";
        try {
            logger.traceEntry(thisClass, methodName);
            // The outer check avoids the lock after the first build; the inner one, under the
            // class lock, keeps two concurrent first callers from building two services.
            if (null == singleton) {
                synchronized (ExtensionTypeDataService.class) {
                    if (null == singleton) {
                        singleton = new ExtensionTypeDataService();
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
        // A fresh ExtensionType has null type and parentId, so this overload returns every type in
        // id order. The config is passed on as given; readI18nResources substitutes a default when
        // it is null.
        return get(locale, principal, new ExtensionType(), config);
    }

    /**
     * The query's non-null type and parentId are the filters, ANDed.
     */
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
            // A null query is rejected before any cast or database call.
            if (null == query) {
                throw new BadRequestException();
            }
            // A query of another IData class throws ClassCastException here, which the catch below
            // reports as a bad request.
            ExtensionType extensionQuery = (ExtensionType) query;
            List<IData> result = new ArrayList<IData>();
            // Example: a query with type set and parentId null filters on type only. Each row is
            // localized in place, and that same object is added to the result.
            for (ExtensionType extensionType : jdbc.getByTypeParentId(extensionQuery.getType(), extensionQuery.getParentId())) {
                result.add(readI18nResources(locale, principal, extensionType, config));
            }
            if (isTraceEnabled) {
                logger.trace(this, methodName, new StringBuilder("result=").append(result).toString());
            }
            return result;
        } catch (SQLException e) {
            logger.exception(this, methodName, e);
            throw new InternalServerErrorException(e);
        } catch (ClassCastException e) {
            logger.exception(this, methodName, e);
            throw new BadRequestException(e);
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
                logger.trace(this, methodName, new StringBuilder("id=").append(id).toString());
            }
            ExtensionType extensionType = jdbc.getById(id);
            // An unknown id is reported as NotFoundException rather than returned as null.
            if (null == extensionType) {
                throw new NotFoundException();
            }
            return readI18nResources(locale, principal, extensionType, config);
        } catch (SQLException e) {
            logger.exception(this, methodName, e);
            throw new InternalServerErrorException(e);
        } finally {
            logger.traceExit(this, methodName);
        }
    }

    /**
     * Localizes the label in place from the stored _label; a null config reads as the default one.
     */
    private ExtensionType readI18nResources(ULocale locale, Principal principal, ExtensionType extensionType, ServiceConfiguration config)
            throws BadRequestException, ForbiddenException, InternalServerErrorException {
        // Without a stored _label, label stays null, and ExtensionType's NON_NULL setting leaves
        // it out of the JSON.
        if (null != extensionType.get_label()) {
            extensionType.setLabel(I18nCollection.read(locale, principal, extensionType.get_label(), null == config ? new ServiceConfiguration() : config));
        }
        return extensionType;
    }
}
