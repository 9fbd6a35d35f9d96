package com.ibm.cfm.theme;

import com.ibm.cfm.authorization.Authorization;
import com.ibm.cfm.authorization.AuthorizationDataService;
import com.ibm.cfm.authorization.AuthorizationQuery;
import com.ibm.cfm.i18n.I18nCollection;
import com.ibm.cfm.json.JSONUtils;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.ThemeLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.DataServiceImpl;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.NotFoundException;
import com.ibm.cfm.rest.RestUtils;
import com.ibm.cfm.rest.ServiceConfiguration;
import com.ibm.cfm.user.SecurityUtils;
import com.ibm.icu.util.ULocale;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.security.Principal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Serves theme pages. Every read keeps only pages the principal is authorized to access under the
 * themePage resource type.
 */
public class ThemeDataService extends DataServiceImpl
{
    public static final String COPYRIGHT =
        "\n\n" +
        "Licensed Materials - Property of Example Corp\n\n" +
        "5725-P56\n\n" +
        "(C) Copyright Example Corp. 2015  All Rights Reserved\n\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";

    private static final ISSLogger logger = ThemeLogger.singleton();
    private static final Class<ThemeDataService> thisClass = ThemeDataService.class;

    // container for the singleton
    private static volatile ThemeDataService singleton;


    /**
     * The same resource type drives both the access check and the authorization query, so pages
     * are always checked and listed under one type.
     */
    private static final String AUTH_RESOURCE_TYPE = "themePage";

    /** Page JDBC helper for database access */
    private PageJdbcUtils pageJdbc = PageJdbcUtils.getInstance();

    /** Authorization data service for fetching authorization information */
    private AuthorizationDataService authDs = AuthorizationDataService.singleton();

    /** Color scheme data service for fetching color scheme information */
    private ColorSchemeDataService schemeDs = ColorSchemeDataService.singleton();


    /**
     * Cannot be invoked.
     */
    private ThemeDataService() {}


    /**
     * Returns the singleton for this dataservice class.
     */
    public static ThemeDataService singleton()
    {
        // The singleton field is volatile, so the double check below never hands out a partly
        // constructed instance. The lock is taken only on first creation.
        final String fn = "singleton";
        final boolean isTraceEnabled = logger.isTraceEnabled();
        try
        {
            logger.traceEntry(thisClass, fn);

            // check whether the singleton was already created
            if (singleton == null)
            {
                // prevent other threads
                synchronized (ThemeDataService.class)
                {
                    // check again whether the singleton was already created
                    if (singleton == null)
                    {
                        if (isTraceEnabled)
                            logger.trace(thisClass, fn, "creating a new ThemeDataService");
                        // create the singleton
                        singleton = new ThemeDataService();
                    }
                    else
                    {
                        if (isTraceEnabled)
                            logger.trace(thisClass, fn, "reusing existing ThemeDataService");
                    }
                }
            }
            else
            {
                if (isTraceEnabled)
                    logger.trace(thisClass, fn, "reusing existing ThemeDataService");
            }
            return singleton;
        }
        finally
        {
            logger.traceExit(thisClass, fn);
        }
    }


    /**
     * Get all the pages which the user is authorized to access which are not hidden.
     */
    @Override
    public List<IData> get(ULocale locale, Principal principal, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException
    {
        final String fn = "get";
        final boolean isTraceEnabled = logger.isTraceEnabled();
        try
        {
            logger.traceEntry(this, fn);
            if (isTraceEnabled)
            {
                logger.trace(this, fn, "locale="+ locale);
                logger.trace(this, fn, "principal="+ principal);
                logger.trace(this, fn, "config="+ config);
            }

            // A null config is replaced by a default one, so later reads never see null.
            if (config == null)
                config = new ServiceConfiguration();

            List<Page> pages = pageJdbc.getAll();
            Map<String, Page> authorizedPages = new HashMap<String, Page>();
            for (Page page : pages)
            {
                if (isAuthorized(locale, principal, page.resourceId))
                {
                    // Pages are keyed by name, so a duplicate name keeps only the last page read.
                    authorizedPages.put(page.name, page);
                    // readInternals must run before readI18nResources, because it sets
                    // page.userMenus and page.helpMenus, which readI18nResources then walks to
                    // translate their labels.
                    readInternals(locale, principal, page, config);
                    readI18nResources(locale, principal, page, config);
                    readAuthorizations(locale, principal, page);
                }
            }

            // check that the user is authorized to at least one page
            if (authorizedPages.isEmpty() && !pages.isEmpty()) // if pages is empty, return empty result instead of a forbidden exception
                throw new ForbiddenException(RestUtils.createRestMessage(locale, principal, "CFMUI0010E", "Theme", "CFMUI0010E"));

            // get the menu paths of the authorized pages and sort the results accordingly
            Map<String, List<String>> pageMenuPaths = getAllPageMenuPaths(locale, principal, config, new ArrayList<Page>(authorizedPages.values()));
            List<IData> result = new ArrayList<IData>();
            // The result holds only pages that got a menu path entry, in menu order. Authorized
            // pages that are hidden, or whose menu path is empty, are dropped here.
            for (String name : pageMenuPaths.keySet())
            {
                result.add(authorizedPages.get(name));
            }

            if (isTraceEnabled)
                logger.trace(this, fn, "result="+ result);
            return result;
        }
        catch (SQLException | IOException | NotFoundException e)
        {
            logger.exception(this, fn, e);
            throw new InternalServerErrorException(e);
        }
        finally
        {
            logger.traceExit(this, fn);
        }
    }


    /**
     * Gets the page with the given name.
     */
    @Override
    public IData get(ULocale locale, Principal principal, String name, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException
    {
        final String fn = "get";
        final boolean isTraceEnabled = logger.isTraceEnabled();
        try
        {
            logger.traceEntry(this, fn);
            if (isTraceEnabled)
            {
                logger.trace(this, fn, "locale="+ locale);
                logger.trace(this, fn, "principal="+ principal);
                logger.trace(this, fn, "name="+ name);
                logger.trace(this, fn, "config="+ config);
            }

            if (config == null)
                config = new ServiceConfiguration();

            // A null name is reported as an internal server error, not a bad request.
            if (name == null)
                throw new InternalServerErrorException("name cannot be null");

            // check authorization before reading the full page information.
            // note - this will improve performance when the page fails authorization
            Integer resourceId = pageJdbc.getResourceId(name);
            // The page is checked by resource id before the full row is loaded. An unknown name
            // gives NotFound before any authorization check.
            if (resourceId == null) // page not found
            {
                if (isTraceEnabled)
                    logger.trace(this, fn, "page "+ name+ " not found.");
                throw new NotFoundException(RestUtils.createRestMessage(locale, principal, "CFMUI0012E", "Theme", "CFMUI0012E", new Object[] {name}));
            }
            if (!isAuthorized(locale, principal, resourceId))
            {
                if (isTraceEnabled)
                    logger.trace(this, fn, "User "+ principal.getName()+ " not authorized to access page "+ name);
                throw new ForbiddenException(RestUtils.createRestMessage(locale, principal, "CFMUI0011E", "Theme", "CFMUI0011E", new Object[] {name}));
            }

            // get the page by name and add the internal data to it
            Page page = pageJdbc.getByName(name);
            // The page can still be absent here if it was removed between the two lookups.
            if (page == null)
            {
                throw new NotFoundException(RestUtils.createRestMessage(locale, principal, "CFMUI0012E", "Theme", "CFMUI0012E", new Object[] {name}));
            }
            // Same order as in the list call: readInternals fills the user and help menus that
            // readI18nResources translates next.
            readInternals(locale, principal, page, config);
            readI18nResources(locale, principal, page, config);
            readAuthorizations(locale, principal, page);

            if (isTraceEnabled)
                logger.trace(this, fn, "result="+ page);
            return page;
        }
        catch (SQLException | IOException e)
        {
            logger.exception(this, fn, e);
            throw new InternalServerErrorException(e);
        }
        finally
        {
            logger.traceExit(this, fn);
        }
    }
    
    /**
     * Transforms a page map object to a JSON array object.
     */
    public JSONArray toJsonArray(Map<String, List<String>> map)
    {
        final String fn = "toJsonArray";
        final boolean isTraceEnabled = logger.isTraceEnabled();
        try
        {
            logger.traceEntry(this, fn);
            if (isTraceEnabled)
                logger.trace(this, fn, "map="+ map);
            
            JSONArray jsonArray = new JSONArray();
            // A null map gives an empty array. Entries keep the map's iteration order, each
            // written as {"page": name, "menuPath": [labels]}.
            if (map != null)
            {
                for (Map.Entry<String, List<String>> entry : map.entrySet())
                {
                    String key = entry.getKey();
                    List<String> menuPath = entry.getValue();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("page", key);
                    JSONArray valueArray = JSONUtils.toJsonArray(menuPath);
                    jsonObject.put("menuPath", valueArray);
                    jsonArray.add(jsonObject);
                }
            }
            if (isTraceEnabled)
                logger.trace(this, fn, "result="+ jsonArray);
            return jsonArray;
        }
        finally
        {
            logger.traceExit(this, fn);
        }
    }

    
    /**
     * Class for returning the page menu path and handles the created menu path to be
     * displayed on the page.
     */
    class PageMenuPath
    {
        /** Name of the page **/
        public String name;

        /** Menu path to be displayed on page **/
        public List<String> menuPath;

        /**
         * Constructor.
         */
        public PageMenuPath(String name, List<I18nCollection> menuPathRC)
        {
            this.name = name;

            // menuPath is always null at this point, so a new list is always made.
            if (menuPath == null)
                menuPath = new ArrayList<String>();
            // Only the translated labels are kept, in path order. A null label is added as null.
            for (I18nCollection rc : menuPathRC)
                menuPath.add(rc.i18nLabel);
        }
    }


    /**
     * Get all page menu paths order lexocographically the following way: 1) operations page, 2)
     * all other pages alphabtically according to the concatenated menu path, 3) admin
     * pages.
     */
    public Map<String, List<String>> getAllPageMenuPaths(ULocale locale, Principal principal) throws BadRequestException, ForbiddenException, InternalServerErrorException
    {
        return getAllPageMenuPaths(locale, principal, null, null);
    }


    /**
     * Get all page menu paths order lexocographically the following way: 1) operations page, 2)
     * all other pages alphabtically according to the concatenated menu path, 3) admin
     * pages.
     */
    public Map<String, List<String>> getAllPageMenuPaths(ULocale locale, Principal principal, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException
    {
        return getAllPageMenuPaths(locale, principal, config, null);
    }


    /**
     * Get all page menu paths order lexocographically the following way: 1) operations page, 2)
     * all other pages alphabtically according to the concatenated menu path, 3) admin
     * pages.
     * 
     * If pages is null or empty, then return all pages which the user is
     * authorized to see. If pages is not empty, then return only those
     * pages. This usecase is used by get(ULocale, Principal, ServiceConfiguration),
     * because it has already computed which pages the user is authorized to access.
     */
    private Map<String, List<String>> getAllPageMenuPaths(ULocale locale, Principal principal, ServiceConfiguration config, List<Page> pages) throws BadRequestException, ForbiddenException, InternalServerErrorException
    {
        final String fn = "getAllPageMenuPaths";
        final boolean isTraceEnabled = logger.isTraceEnabled();
        try
        {
            logger.traceEntry(this, fn);
            if (isTraceEnabled)
            {
                logger.trace(this, fn, "locale="+ locale);
                logger.trace(this, fn, "principal="+ principal);
                logger.trace(this, fn, "config="+ config);
                logger.trace(this, fn, "pages="+ pages);
            }

            if (config == null)
                config = new ServiceConfiguration();

            // collections sorted by the menu path
            Map<String, PageMenuPath> pageMenuPaths = new TreeMap<String, PageMenuPath>();
            // Both maps are keyed by menuPath.toString() in plain String order, not locale
            // collation. For example, "[Zeta]" sorts before "[alpha]" because uppercase comes
            // first. Two pages with the same label path share one key, and the later page replaces
            // the earlier one.
            Map<String, PageMenuPath> adminMenuPaths = new TreeMap<String, PageMenuPath>();

            // retrieve all pages if pages is either empty or null
            // pages which the user is not authorized to access are not assigned
            // the menu path
            if (pages == null || pages.isEmpty())
            {
                pages = pageJdbc.getAllMenuPaths();
                Map<String, Page> authorizedPages = new HashMap<String, Page>();
                for (Page page : pages)
                {
                    if (!page.hidden && isAuthorized(locale, principal, page.resourceId))
                    {
                        authorizedPages.put(page.name, page);
                        readAuthorizations(locale, principal, page);
                        readI18nResources(locale, principal, page, config);
                    }
                }

                // check that the user is authorized to at least one page
                if (authorizedPages.isEmpty() && !pages.isEmpty()) // if pages is empty, return empty result instead of a forbidden exception
                    throw new ForbiddenException(RestUtils.createRestMessage(locale, principal, "CFMUI0010E", "Theme", "CFMUI0010E"));
            }

            // add pages to the collections (operations, default, and admin pages)
            PageMenuPath operationsPageMenuPath = null;
            // This loop walks every page in the list. In the fetch branch above, authorizedPages
            // only feeds the emptiness check.
            for (Page page : pages)
            {
                if (!page.hidden)
                {
                    List<I18nCollection> menuPath = page.getMenuPath();
                    // Pages with an empty menu path never appear in any of the three groups.
                    if (!menuPath.isEmpty())
                    {
                        PageMenuPath pageMenuPath = new PageMenuPath(page.name, menuPath);
                        // There is a single operations slot, so if several pages qualify, the last
                        // one in list order wins.
                        if (page.isOperationsPage())
                        {
                            operationsPageMenuPath = pageMenuPath;
                        }
                        else if (page.isAdminPage())
                        {
                            adminMenuPaths.put(pageMenuPath.menuPath.toString(), pageMenuPath);
                        }
                        else
                        {
                            pageMenuPaths.put(pageMenuPath.menuPath.toString(), pageMenuPath);
                        }
                    }
                }
            }

            // Insertion order gives the final order: operations page, then regular pages, then
            // admin pages. Keys are page names, so a name already present keeps its first position
            // but takes the later path.
            Map<String, List<String>> menuPaths = new LinkedHashMap<String, List<String>>();

            // first insert the operations entry prior the sorted list
            // note that there should only be one operations entry
            if (operationsPageMenuPath != null)
            {
                menuPaths.put(operationsPageMenuPath.name, operationsPageMenuPath.menuPath);
            }
            // pages are sorted ascending by their label hierarchical path
            for (PageMenuPath pageMenuPath : pageMenuPaths.values())
            {
                menuPaths.put(pageMenuPath.name, pageMenuPath.menuPath);
            }

            // insert the admin entries after the sorted list
            for (PageMenuPath pageMenuPath : adminMenuPaths.values())
            {
                menuPaths.put(pageMenuPath.name, pageMenuPath.menuPath);
            }
            
            if (isTraceEnabled)
                logger.trace(this, fn, "result="+ menuPaths);
            return menuPaths;
        }
        catch (SQLException | IOException e)
        {
            throw new InternalServerErrorException(e);
        }
        finally
        {
            logger.traceExit(this, fn);
        }
    }


    /**
     * Records the identity of every authorization held on the page's resource. This costs one
     * authorization query per page, and each returned item must be an Authorization.
     */
    private Page readAuthorizations(ULocale locale, Principal principal, Page page) throws BadRequestException, ForbiddenException, InternalServerErrorException
    {
        AuthorizationQuery authQuery = new AuthorizationQuery();
        authQuery.resourceId = page.resourceId;
        authQuery.resourceType = AUTH_RESOURCE_TYPE;
        List<IData> auths = authDs.get(locale, principal, authQuery);
        for (IData idata : auths)
        {
            Authorization auth = (Authorization)idata;
            page.addAuthorization(auth.identity);
        }
        return page;
    }


    /**
     * Checks whether the user is authorized to access the page resource.
     */
    private boolean isAuthorized(ULocale locale, Principal principal, Integer resourceId)
    {
        // Any exception from the check, of any type, counts as a denial. This method never throws,
        // and a null resourceId is passed through unchanged.
        try
        {
            SecurityUtils.checkAuth(locale, principal, AUTH_RESOURCE_TYPE, resourceId);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }


    /**
     * Gets and set the i18n resources in the page definition.
     */
    private Page readI18nResources(ULocale locale, Principal principal, Page page, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException, IOException
    {
        if (page == null)
            throw new BadRequestException();

        // read the title
        page.title = I18nCollection.read(locale, principal, page._title, config);

        // read the menu path
        page.menuPath = I18nCollection.toList(locale, principal, page._menuPath, config);
        // toList gives group and key pairs. Each pair is read again to get the label for this
        // locale.
        List<I18nCollection> translatedMenuPath = new ArrayList<I18nCollection>();
        for (I18nCollection i18nCollection : page.menuPath)
            translatedMenuPath.add(I18nCollection.read(locale, principal, i18nCollection.group, i18nCollection.key, config));
        page.menuPath = translatedMenuPath;

        // read the user menus
        for (UserMenu userMenu : page.userMenus)
        {
            // Menus without a label keep their null label.
            if (userMenu.label != null)
                userMenu.label = I18nCollection.read(locale, principal, userMenu.label.group, userMenu.label.key, config);
        }

        // read the help menus
        for (HelpMenu helpMenu : page.helpMenus)
        {
            if (helpMenu.label != null)
                helpMenu.label = I18nCollection.read(locale, principal, helpMenu.label.group, helpMenu.label.key, config);
        }

        return page;
    }


    /**
     * Adds internal data to the page including color schemes and widgets.
     */
    private Page readInternals(ULocale locale, Principal principal, Page page, ServiceConfiguration config) throws IOException, BadRequestException, ForbiddenException, InternalServerErrorException, NotFoundException
    {
        final String fn = "readInternals";
        try
        {
            logger.traceEntry(this, fn);

            // add the color scheme
            try
            {
                page.colorScheme = (ColorScheme)schemeDs.get(locale, principal, page._colorSchemeName, config);
            }
            catch (NotFoundException e)
            {
                // Adds a message naming the page title and the missing scheme name, then rethrows
                // the same exception. In the list call it surfaces as an internal server error.
                e.addMessage(RestUtils.createRestMessage(locale, principal, "CFMUI0016E", "Theme", "CFMUI0016E", new Object[] {page._title, page._colorSchemeName}));
                throw e;
            }

            // add the user menus
            page.userMenus = UserMenu.toList(page._userMenus);

            // add the help menus
            page.helpMenus = HelpMenu.toList(page._helpMenus);

            // add the dojo definitions
            page.uncompressedDojoDefinition = DojoDefinition.toObject(page._uncompressedDojoDefinition);
            page.compressedDojoDefinition = DojoDefinition.toObject(page._compressedDojoDefinition);

            // add the top widget
            page.topWidget = null;
            // Each widget is cleared first, so a null raw value leaves the field null rather than
            // keeping an earlier object.
            if (page._topWidget != null)
                page.topWidget = Widget.toObject(page._topWidget);

            // add the bottom widget
            page.bottomWidget = null;
            if (page._bottomWidget != null)
                page.bottomWidget = Widget.toObject(page._bottomWidget);

            // add the leading widget
            page.leadingWidget = null;
            if (page._leadingWidget != null)
                page.leadingWidget = Widget.toObject(page._leadingWidget);

            // add the trailing widget
            page.trailingWidget = null;
            if (page._trailingWidget != null)
                page.trailingWidget = Widget.toObject(page._trailingWidget);

            // add the center widget
            page.centerWidget = null;
            if (page._centerWidget != null)
                page.centerWidget = Widget.toObject(page._centerWidget);

            return page;
        }
        finally
        {
            logger.traceExit(this, fn);
        }
    }


    /**
     * Returns the first page
     */
    @Override
    public IData getFirst(ULocale locale, Principal principal, ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException
    {
        IData result = null;
        // This runs the full list call, so it throws Forbidden when pages exist but none is
        // authorized. It returns null only when the list is empty. The first entry follows menu
        // order, so it is the operations page when that page is listed.
        List<IData> pages = get(locale, principal, config);
        if (!pages.isEmpty())
            result = pages.get(0);
        return result;
    }


    /**
     * Returns the first allowed page name
     */
    public String getFirstName(ULocale locale, Principal principal) throws BadRequestException, ForbiddenException, InternalServerErrorException
    {
        String result = null;
        // The first entry follows menu order. The cast assumes every entry is a Page.
        List<IData> pages = get(locale, principal);
        if (!pages.isEmpty())
            result = ((Page)pages.get(0)).name;
        return result;
    }

}
