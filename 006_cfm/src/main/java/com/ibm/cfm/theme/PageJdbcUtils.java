package com.ibm.cfm.theme;

import com.ibm.cfm.jdbc.utils.JdbcGeneratedKeysException;
import com.ibm.cfm.jdbc.utils.JdbcInsertException;
import com.ibm.cfm.jdbc.utils.JdbcParameterException;
import com.ibm.cfm.jdbc.utils.JdbcUpdateException;
import com.ibm.cfm.jdbc.utils.JdbcUtils;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.ThemeLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides database functionality for the Page class.
 *
 */
class PageJdbcUtils extends JdbcUtils {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\n5725-P56\n\n(C) Copyright Example Vendor 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";

    private static final ISSLogger logger         = ThemeLogger.singleton();
    private static final Class<PageJdbcUtils> thisClass        = PageJdbcUtils.class;

    /**
     * Volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partly built instance.
     */
    private static volatile PageJdbcUtils singleton;

    // Queries
    private static final String SQL_GET_ALL       = "select * from cfconfig.theme_page"; //$NON-NLS-1$
    private static final String SQL_GET_BY_NAME   = "select * from cfconfig.theme_page where name=?"; //$NON-NLS-1$
    private static final String SQL_GET_RES_ID    = "select resource_id from cfconfig.theme_page where name=?"; //$NON-NLS-1$
    private static final String SQL_GET_MENUS     = "select name, is_hidden, menu_path, resource_id from cfconfig.theme_page"; //$NON-NLS-1$

    private static final String SQL_INSERT        = "insert into cfconfig.theme_page (is_hidden, color_scheme_name, body_css_class, title, favicon, menu_path, user_menus, help_menus, uncompressed_dojo_definition, compressed_dojo_definition, top_widget, bottom_widget, leading_widget, trailing_widget, center_widget, name) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"; //$NON-NLS-1$
    private static final String SQL_UPDATE        = "update cfconfig.theme_page set is_hidden=?, color_scheme_name=?, body_css_class=?, title=?, favicon=?, menu_path=?, user_menus=?, help_menus=?, uncompressed_dojo_definition=?, compressed_dojo_definition=?, top_widget=?, bottom_widget=?, leading_widget=?, trailing_widget=?, center_widget=? where name=? and lastUpdateDate between ? and ?"; //$NON-NLS-1$

    private static final String SQL_DELETE        = "delete from cfconfig.theme_page where name=?"; //$NON-NLS-1$

    /**
     * Private constructor since singleton is used.
     */
    private PageJdbcUtils() {
    }

    /**
     * This method creates or gets the PageJdbcUtils singleton.
     *
     * @return the PageJdbcUtils singleton.
     */
    public static PageJdbcUtils getInstance() {
        final String fn = "singleton"; //$NON-NLS-1$
        try {
            logger.traceEntry(thisClass, fn);
            if (singleton == null) {
                synchronized (PageJdbcUtils.class) {
                    // Checked again under the lock because another thread may have created the
                    // instance between the first check and acquiring the lock.
                    if (singleton == null) {
                        singleton = new PageJdbcUtils();
                    }
                }
            }

            return singleton;
        } finally {
            logger.traceExit(thisClass, fn);
        }
    }

    /**
     * This method populates and returns a Page object from a result row.
     *
     * @param rs
     * 		The result set.
     *
     * @return The Page object.
     *
     * @throws Exception when there is a problem building the object.
     */
    private Page toPage(ResultSet rs) throws Exception {
        // Reads every column of a row fetched with select *, so the result set must contain all of
        // these columns.
        Page page               = new Page();

        page.name               = rs.getString("name"); //$NON-NLS-1$
        page.hidden             = stringToBoolean(rs.getString("is_hidden")); //$NON-NLS-1$
        page._colorSchemeName   = rs.getString("color_scheme_name"); //$NON-NLS-1$
        page.bodyCssClass       = rs.getString("body_css_class"); //$NON-NLS-1$
        page._title             = rs.getString("title"); //$NON-NLS-1$
        page.favIcon            = rs.getString("favicon"); //$NON-NLS-1$
        page._menuPath          = rs.getString("menu_path"); //$NON-NLS-1$
        page._userMenus         = rs.getString("user_menus"); //$NON-NLS-1$
        page._helpMenus         = rs.getString("help_menus"); //$NON-NLS-1$
        page._uncompressedDojoDefinition
                                = rs.getString("uncompressed_dojo_definition"); //$NON-NLS-1$
        page._compressedDojoDefinition
                                = rs.getString("compressed_dojo_definition"); //$NON-NLS-1$
        page._topWidget         = rs.getString("top_widget"); //$NON-NLS-1$
        page._bottomWidget      = rs.getString("bottom_widget"); //$NON-NLS-1$
        page._leadingWidget     = rs.getString("leading_widget"); //$NON-NLS-1$
        page._trailingWidget    = rs.getString("trailing_widget"); //$NON-NLS-1$
        page._centerWidget      = rs.getString("center_widget"); //$NON-NLS-1$
        // getInt returns 0 when the column is SQL NULL.
        page.resourceId         = rs.getInt("resource_id"); //$NON-NLS-1$
        // getTimestamp returns null for an SQL NULL, so getTime then throws NullPointerException.
        // Callers wrap it in an SQLException.
        page.lastUpdateDate     = rs.getTimestamp("lastUpdateDate").getTime(); //$NON-NLS-1$

        return page;
    }

    /**
     * This method populates the PreparedStatement parameters with values from a Page.
     *
     * @param stmt
     * 		The PreparedStatement to fill in.
     *
     * @param page
     * 		The Page to get parameters from.
     *
     * @throws Exception when there is a problem filling in the parameters.
     */
    private void fillIn(PreparedStatement stmt, Page page) throws Exception {
        // Parameter order must follow the column list of both SQL_INSERT and SQL_UPDATE: fifteen
        // data columns, then name as parameter 16. update() binds its timestamp range at 17 and
        // 18, so adding a column means changing both statements and those two indexes.
        int i = 0;

        stmt.setString(++i, booleanToString(page.hidden));
        stmt.setString(++i, page._colorSchemeName);
        // A missing CSS class or widget is bound as an explicit VARCHAR null.
        if (page.bodyCssClass != null) {
            stmt.setString(++i, page.bodyCssClass);
        } else {
            stmt.setNull(++i, Types.VARCHAR);
        }
        stmt.setString(++i, page._title);
        stmt.setString(++i, page.favIcon);
        stmt.setString(++i, page._menuPath);
        stmt.setString(++i, page._userMenus);
        stmt.setString(++i, page._helpMenus);
        stmt.setString(++i, page._uncompressedDojoDefinition);
        stmt.setString(++i, page._compressedDojoDefinition);

        if (page._topWidget != null) {
            stmt.setString(++i, page._topWidget);
        } else {
            stmt.setNull(++i, Types.VARCHAR);
        }

        if (page._bottomWidget != null) {
            stmt.setString(++i, page._bottomWidget);
        } else {
            stmt.setNull(++i, Types.VARCHAR);
        }

        if (page._leadingWidget != null) {
            stmt.setString(++i, page._leadingWidget);
        } else {
            stmt.setNull(++i, Types.VARCHAR);
        }

        if (page._trailingWidget != null) {
            stmt.setString(++i, page._trailingWidget);
        } else {
            stmt.setNull(++i, Types.VARCHAR);
        }

        if (page._centerWidget != null) {
            stmt.setString(++i, page._centerWidget);
        } else {
            stmt.setNull(++i, Types.VARCHAR);
        }

        // Name is last because it is the last inserted column and the key of the update's where
        // clause.
        stmt.setString(++i, page.name);
    }

    /**
     * This method gets all Page objects.
     *
     * @return a list of Page objects.
     *
     * @throws SQLException when there is a problem getting objects.
     */
    public List<Page> getAll() throws SQLException {
        final String fn = "getAll"; //$NON-NLS-1$
        final boolean isTraceEnabled = logger.isTraceEnabled();

        Connection conn = null;
        Statement  stmt = null;
        ResultSet rs = null;

        try {
            logger.traceEntry(this, fn);

            conn = iocdbDataSource.getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(SQL_GET_ALL);

            // An empty table yields an empty list, never null.
            List<Page> result = new ArrayList<Page>();
            while (rs.next()) {
                result.add(toPage(rs));
            }

            if (isTraceEnabled) logger.trace(this, fn, "result=" + result); //$NON-NLS-1$
            return result;
        } catch (Exception e) {
            throw new SQLException(e);
        } finally {
            close(rs, stmt, conn);
            logger.traceExit(this, fn);
        }
    }

    /**
     * This method gets a Page object by its name.
     *
     * @return a Page object.  Null when not found.
     *
     * @throws SQLException when there is a problem getting the object.
     */
    public Page getByName(String name) throws SQLException {
        final String fn = "getByName"; //$NON-NLS-1$
        final boolean isTraceEnabled = logger.isTraceEnabled();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            logger.traceEntry(this, fn);
            if (isTraceEnabled) logger.trace(this, fn, "name=" + name); //$NON-NLS-1$

            conn = iocdbDataSource.getConnection();
            stmt = conn.prepareStatement(SQL_GET_BY_NAME);
            stmt.setString(1, name);
            rs = stmt.executeQuery();
            Page result = null;
            // Only the first matching row is used. Null is returned when none match.
            if (rs.next()) {
                result = toPage(rs);
            }

            if (isTraceEnabled) logger.trace(this, fn, "result=" + result); //$NON-NLS-1$
            return result;
        } catch (Exception e) {
            throw new SQLException(e);
        } finally {
            close(rs, stmt, conn);
            logger.traceExit(this, fn);
        }
    }

    /**
     * This method gets a Page resource id by name.
     *
     * @param name
     *      Page name.
     *
     * @return the resource id.
     *
     * @throws SQLException when there is a problem getting the object.
     */
    public Integer getResourceId(String name) throws SQLException {
        final String fn = "getResourceId"; //$NON-NLS-1$
        final boolean isTraceEnabled = logger.isTraceEnabled();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            logger.traceEntry(this, fn);
            if (isTraceEnabled) logger.trace(this, fn, "name=" + name); //$NON-NLS-1$

            conn = iocdbDataSource.getConnection();
            stmt = conn.prepareStatement(SQL_GET_RES_ID);
            stmt.setString(1, name);
            rs = stmt.executeQuery();

            // Null means no page has this name. It is kept apart from a stored resource id of 0,
            // which getInt also returns for SQL NULL.
            Integer result = null;
            if (rs.next()) {
                 result = rs.getInt("resource_id"); //$NON-NLS-1$
            }

            if (isTraceEnabled) logger.trace(this, fn, "result=" + result); //$NON-NLS-1$
            return result;
        } catch (Exception e) {
            throw new SQLException(e);
        } finally {
            close(rs, stmt, conn);
            logger.traceExit(this, fn);
        }
    }

    /**
     * This method gets all the Page objects, but only populates name, is_hidden,
     * menu_path and resource_id.
     *
     * @return a List of Page objects.
     *
     * @throws SQLException when there is a problem getting the object.
     */
    public List<Page> getAllMenuPaths() throws SQLException {
        final String fn = "getAllMenuPaths"; //$NON-NLS-1$
        final boolean isTraceEnabled = logger.isTraceEnabled();

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            logger.traceEntry(this, fn);

            conn = iocdbDataSource.getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(SQL_GET_MENUS);

            // Fields not selected by SQL_GET_MENUS keep the defaults of a new Page.
            List<Page> pages = new ArrayList<Page>();
            Page page = null;
            while (rs.next()) {
                page = new Page();
                page.name = rs.getString("name"); //$NON-NLS-1$
                page._menuPath = rs.getString("menu_path"); //$NON-NLS-1$
                page.hidden = stringToBoolean(rs.getString("is_hidden")); //$NON-NLS-1$
                page.resourceId = rs.getInt("resource_id"); //$NON-NLS-1$
                pages.add(page);
            }

            if (isTraceEnabled) logger.trace(this, fn, "result=" + pages); //$NON-NLS-1$
            return pages;
        } catch (Exception e) {
            throw new SQLException(e);
        } finally {
            close(rs, stmt, conn);
            logger.traceExit(this, fn);
        }
    }

    /**
     * This method inserts a Page object.
     *
     * @param page
     *      The Page object to insert.
     *
     * @return the <code>page</code> that was inserted with generated keys.
     *
     * @throws JdbcInsertException when there in a problem inserting the object.
     * @throws JdbcParameterException when a Page parameter is not set properly.
     * @throws JdbcGeneratedKeysException when unable to obtain generated keys for the object.
     * @throws SQLException when there is a problem getting the object.
     */
    public Page insert(Page page) throws JdbcInsertException, JdbcParameterException, JdbcGeneratedKeysException, SQLException
    {
        final String fn = "insert"; //$NON-NLS-1$
        final boolean isTraceEnabled = logger.isTraceEnabled();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            logger.traceEntry(this, fn);
            if (isTraceEnabled) logger.trace(this, fn, "page=" + page); //$NON-NLS-1$

            // Validation runs before a connection is opened, so an invalid page never touches the
            // database.
            if (!Page.isValid(page)) {
                throw new JdbcParameterException();
            }

            conn = iocdbDataSource.getConnection();
            // Naming the key columns makes the driver return the database-assigned resource_id and
            // lastUpdateDate. They are copied into the passed page, which is the same object
            // returned.
            stmt = conn.prepareStatement(SQL_INSERT, new String[] {"resource_id", "lastUpdateDate"}); //$NON-NLS-1$ //$NON-NLS-2$
            fillIn(stmt, page);

            int count = stmt.executeUpdate();

            if (isTraceEnabled) logger.trace(this, fn, "count=" + count);  //$NON-NLS-1$
            // Zero inserted rows is reported as JdbcInsertException rather than returning a page
            // without keys.
            if (count == 0) {
                throw new JdbcInsertException("unable to insert page; page=" + page); //$NON-NLS-1$
            }

            rs = stmt.getGeneratedKeys();
            if (rs.next()) {
                page.resourceId = rs.getInt("resource_id"); //$NON-NLS-1$
                page.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime(); //$NON-NLS-1$
            } else {
                throw new JdbcGeneratedKeysException("unable to get generated keys; page=" + page); //$NON-NLS-1$
            }

            if (isTraceEnabled) logger.trace(this, fn, "result=" + page);  //$NON-NLS-1$
            return page;
        } catch (SQLException e) {
            rollback(conn);
            throw e;
        } catch (Exception e) {
            rollback(conn);
            throw new SQLException(e);
        } finally {
            close(rs);
            close(stmt);
            close(conn);
            logger.traceExit(this, fn);
        }
    }

    /**
     * This method updates a Page object.
     *
     * @param page
     *      The Page object to update.
     *
     * @return the <code>page</code> that was updated with generated keys.
     *
     * @throws JdbcUpdateException when there in a problem updating the object.
     * @throws JdbcParameterException when a Page parameter is not set properly.
     * @throws JdbcGeneratedKeysException when unable to obtain generated keys for the object.
     * @throws SQLException when there is a problem getting the object.
     */
    public Page update(Page page) throws JdbcUpdateException, JdbcParameterException, JdbcGeneratedKeysException, SQLException {
        final String fn = "update"; //$NON-NLS-1$
        final boolean isTraceEnabled = logger.isTraceEnabled();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            logger.traceEntry(this, fn);
            if (isTraceEnabled) logger.trace(this, fn, "page=" + page); //$NON-NLS-1$

            if (!Page.isValid(page)) {
                throw new JdbcParameterException();
            }

            conn = iocdbDataSource.getConnection();
            // With auto-commit off, the update and the read of its generated timestamp commit
            // together. Any exception reaches the rollback below.
            conn.setAutoCommit(false);
            stmt = conn.prepareStatement(SQL_UPDATE, new String[] {"lastUpdateDate"}); //$NON-NLS-1$
            fillIn(stmt, page);
            stmt.setTimestamp(17, new Timestamp(page.lastUpdateDate));
            // Optimistic locking: the row is changed only if its lastUpdateDate still matches the
            // value this page was read with. For a page read with 1000 ms the range is 1000..1001,
            // and BETWEEN includes both ends. A stored value with a sub-millisecond fraction, read
            // back by getTime as 1000, still matches. If another writer has changed the row since,
            // nothing matches and count is 0.
            stmt.setTimestamp(18, new Timestamp(page.lastUpdateDate + 1)); // one-millisecond range around the stored timestamp
            int count = stmt.executeUpdate();

            if (isTraceEnabled) logger.trace(this, fn, "count=" + count);  //$NON-NLS-1$
            // Zero rows means the page was either deleted or changed by someone else since it was
            // read. getByName runs on its own connection, outside this transaction, to tell the
            // two apart.
            if (count == 0) {
                // Deleted?
                Page storedPage = getByName(page.name);
                if (storedPage == null) {
                    // Null tells the caller the page no longer exists, as opposed to the conflict
                    // reported below.
                    return null;
                }

                throw new JdbcUpdateException("unable to update page; page=" + page); //$NON-NLS-1$
            }

            rs = stmt.getGeneratedKeys();
            if (rs.next()) {
                // The fresh timestamp is written back into the page so a later update of the same
                // object matches the stored row.
                page.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime(); //$NON-NLS-1$
            } else {
                throw new JdbcGeneratedKeysException("unable to get generated keys; page=" + page); //$NON-NLS-1$
            }

            // Commit happens only after the new timestamp was obtained. A missing generated key
            // throws first, so the update is rolled back.
            commit(conn);

            if (isTraceEnabled) logger.trace(this, fn, "result=" + page);  //$NON-NLS-1$
            return page;
        } catch (SQLException e) {
            rollback(conn);
            throw e;
        } catch (Exception e) {
            rollback(conn);
            throw new SQLException(e);
        } finally {
            close(rs, stmt, conn);
            logger.traceExit(this, fn);
        }
    }

    /**
     * This method deletes a Page object.
     *
     * @param name
     *      The name of the object to delete.
     *
     * @return the number of rows deleted.
     *
     * @throws SQLException when there is a problem deleting the object.
     */
    public int delete(String name) throws SQLException {
        final String fn = "delete"; //$NON-NLS-1$
        final boolean isTraceEnabled = logger.isTraceEnabled();

        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            logger.traceEntry(this, fn);
            if (isTraceEnabled) logger.trace(this, fn, "name=" + name); //$NON-NLS-1$

            conn = iocdbDataSource.getConnection();
            stmt = conn.prepareStatement(SQL_DELETE);
            stmt.setString(1, name);

            // A name with no page deletes nothing and returns 0 without error.
            int count = stmt.executeUpdate();

            if (isTraceEnabled) logger.trace(this, fn, "result=" + count); //$NON-NLS-1$
            return count;
        } catch (SQLException e) {
            rollback(conn);
            throw e;
        } finally {
            close(stmt);
            close(conn);
            logger.traceExit(this, fn);
        }
    }

    /**
     * Gets the PageJdbcUtils singleton.
     *
     * @return the PageJdbcUtils singleton.
     */
    public static JdbcUtils singleton() {
        // Same instance as getInstance, typed as the JdbcUtils base class.
        return getInstance();
    }
}
