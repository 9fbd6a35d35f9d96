package com.ibm.cfm.theme;

import com.ibm.cfm.i18n.I18nCollection;
import com.ibm.cfm.rest.DataImpl;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A page of the theme, stored in cfconfig.theme_page under its name and guarded as a themePage
 * resource. The underscore fields hold the raw column text; ThemeDataService turns them into the
 * colour scheme, menus, dojo definitions, widgets and labels written to JSON.
 */
@JsonIgnoreProperties(
{ "_colorSchemeName", "_title", "_menuPath", "_userMenus", "_helpMenus", "_uncompressedDojoDefinition",
		"_compressedDojoDefinition", "_topWidget", "_bottomWidget", "_leadingWidget", "_trailingWidget", "_centerWidget"
})
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Page extends DataImpl
{
	private static final long serialVersionUID = 1L;

	/** Menu key of the operations page, which is listed before all other pages. */
	public static final String OPERATIONS_MENU_KEY = "operations";
	/** Menu key of the administration menu, whose pages are listed after all other pages. */
	public static final String ADMIN_MENU_KEY = "administration";

	public String name;
	public Boolean hidden;
	public ColorScheme colorScheme;
	public String bodyCssClass;
	public I18nCollection title;
	public String favIcon;
	public List<I18nCollection> menuPath;
	public List<UserMenu> userMenus;
	public List<HelpMenu> helpMenus;
	public DojoDefinition uncompressedDojoDefinition;
	public DojoDefinition compressedDojoDefinition;
	public Widget topWidget;
	public Widget bottomWidget;
	public Widget leadingWidget;
	public Widget trailingWidget;
	public Widget centerWidget;
	public Integer resourceId;
	public List<String> authorizations;
	protected String _colorSchemeName;
	protected String _title;
	protected String _menuPath;
	protected String _userMenus;
	protected String _helpMenus;
	protected String _uncompressedDojoDefinition;
	protected String _compressedDojoDefinition;
	protected String _topWidget;
	protected String _bottomWidget;
	protected String _leadingWidget;
	protected String _trailingWidget;
	protected String _centerWidget;

	/**
	 * The lists start empty, since pages read with their menu paths only are walked like full ones.
	 */
	public Page()
	{
		super();
		this.hidden = false;
		this.menuPath = new ArrayList<I18nCollection>();
		this.userMenus = new ArrayList<UserMenu>();
		this.helpMenus = new ArrayList<HelpMenu>();
	}

	public static boolean isValid(Page page)
	{
		return page != null && page.name != null;
	}

	public List<I18nCollection> getMenuPath()
	{
		return menuPath;
	}

	@JsonIgnore
	public boolean isOperationsPage()
	{
		return isUnderMenu(OPERATIONS_MENU_KEY);
	}

	@JsonIgnore
	public boolean isAdminPage()
	{
		return isUnderMenu(ADMIN_MENU_KEY);
	}

	/** True when the first entry of the menu path has the given key. */
	private boolean isUnderMenu(String key)
	{
		return !menuPath.isEmpty() && key.equals(menuPath.get(0).key);
	}

	public void addAuthorization(String identity)
	{
		if (authorizations == null)
			authorizations = new ArrayList<String>();
		authorizations.add(identity);
	}

	@Override
	public String toString()
	{
		return String.format("Page [name=%s, hidden=%s, resourceId=%s, _colorSchemeName=%s, _title=%s, _menuPath=%s, authorizations=%s]",
				name, hidden, resourceId, _colorSchemeName, _title, _menuPath, authorizations);
	}
}
