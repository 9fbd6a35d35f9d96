package com.ibm.cfm.theme;

import com.ibm.cfm.i18n.I18nCollection;
import com.ibm.cfm.i18n.Resource;
import com.ibm.cfm.json.JSONUtils;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.ThemeLogger;
import com.ibm.cfm.rest.BaseDataImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Jackson skips the four underscore strings both when reading and when writing, so a posted body
 * cannot set them and stored JSON never holds them; NON_NULL leaves out null fields such as an
 * unset backgroundImage or logoImage.
 */
@JsonIgnoreProperties(
{ "_copyright", "_logoAltText", "_productName", "_title"
})
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class LoginPage extends BaseDataImpl
{

	private static final long				serialVersionUID = 1L;
	public static final String				COPYRIGHT = "\n"
		+ "\n"
		+ "Licensed Materials - Property of IBM\n"
		+ "\n"
		+ "5725-P56\n"
		+ "\n"
		+ "(C) Copyright IBM Corp. 2015  All Rights Reserved\n"
		+ "\n"
		+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n"
		+ "\n"
		+ "";
	// Shared theme logger; thisClass below is the source handed to its trace calls in toObject.
	private static final ISSLogger			logger = ThemeLogger.singleton();
	private static final Class<LoginPage>	thisClass = LoginPage.class;

	public String							backgroundImage;
	// Each label collection is given in JSON as a group/key object, such as {"group": "CFMLogin",
	// "key": "msg_copyright"} in the default text, and LoginPageDataService later replaces it with
	// what I18nCollection.read returns.
	protected I18nCollection				copyright = new I18nCollection();
	// Entries are kept in order and may be plain paths or, as in the default, a whole
	// conditional-comment markup string.
	protected List<String>					css;
	protected I18nCollection				logoAltText = new I18nCollection();
	public String							logoImage;
	protected I18nCollection				productName;
	public String							productVersion;
	protected I18nCollection				title = new I18nCollection();
	public String							favIcon;
	// These hold the escaped JSON text of each label's group/key reference, set by
	// LoginPageDataService as input to I18nCollection.read; toString shows them.
	protected String						_copyright;
	protected String						_logoAltText;
	protected String						_productName;
	protected String						_title;

	// Constructors
	// ------------

	public LoginPage()
	{
		// The list and productName are created here and the other collections at their
		// declarations, so either way a new page has all of them non-null.
		this.css = new ArrayList<>();
		this.productName = new I18nCollection();
	}

	// Instance methods
	// ----------------

	public static boolean isValid(LoginPage loginPage)
	{
		// Only a null check, so an empty page counts as valid.
		return loginPage != null;
	}

	public static LoginPage toObject(final String s) throws IOException
	{
		final String functionName = "toObject";
		final boolean isTraceEnabled = logger.isTraceEnabled();
		try
		{
			if (true) logger.traceEntry(thisClass, functionName);
			// The whole input text is traced, but only when trace is enabled.
			if (isTraceEnabled) logger.trace(thisClass, functionName, "s="+s);
			// Malformed JSON ends in an IOException that propagates to the caller; the finally
			// block still records the exit.
			return JSONUtils.objectMapper.readValue(s, LoginPage.class);
		}
		finally
		{
			if (true) logger.traceExit(thisClass, functionName);
		}
	}

	public static LoginPage getDefaultLoginPage() throws IOException
	{
		// Parses the same built-in text as SYSPROP_LOGIN_PAGE_DEFAULT_VALUE, so the result has two
		// css entries, productVersion "1.0" and no backgroundImage or logoImage.
		return LoginPage.toObject("{"
				+ "\"favIcon\": \"/ibm/cfm/theme/public/login/favicon.ico\","
				+ "\"copyright\": {\"group\": \"CFMLogin\", \"key\": \"msg_copyright\"},"
				+ "\"title\": {\"group\": \"cfmLogin\", \"key\": \"productName\"},"
				+ "\"css\": [\"/ibm/cfm/theme/public/login/login.css\", \"<!--[if IE 11]><link rel=\\\"stylesheet\\\" href=\\\"/ibm/cfm/theme/public/login/login_ie11.css\\\" type=\\\"text/css\\\" media=\\\"screen, projection\\\"><![endif]-->\"],"
				+ "\"logoAltText\": {\"group\": \"AboutPane\", \"key\": \"ibm_logo\"},"
				+ "\"productName\": {\"group\": \"cfmLogin\", \"key\": \"productName\"},"
				+ "\"productVersion\": \"1.0\""
				+ "}");
	}

	public I18nCollection getCopyright() {
		return copyright;
	}

	public void setCopyright(I18nCollection copyright) {
		// Null does not store null: the current collection is emptied in place, so
		// addI18nCopyright still has a collection to add to.
		if (copyright!=null) this.copyright = copyright;
		else this.copyright.clear();
	}

	public void addI18nCopyright(Resource resource) {
		// Null resources are dropped; a non-null one goes into whichever collection the setter
		// last left in the field.
		if (resource!=null) this.copyright.addResource(resource);
	}

	public I18nCollection getLogoAltText() {
		return logoAltText;
	}

	public void setLogoAltText(I18nCollection logoAltText) {
		// As in setCopyright, null empties the current collection rather than replacing it.
		if (logoAltText!=null) this.logoAltText = logoAltText;
		else this.logoAltText.clear();
	}

	public void addI18nLogoAltText(Resource resource) {
		if (resource!=null) this.logoAltText.addResource(resource);
	}

	public I18nCollection getTitle() {
		return title;
	}

	public void setTitle(I18nCollection title) {
		// As in setCopyright, null empties the current collection rather than replacing it.
		if (title!=null) this.title = title;
		else this.title.clear();
	}

	public void addI18nTitle(Resource resource) {
		if (resource!=null) this.title.addResource(resource);
	}

	public List<String> getCss() {
		return css;
	}

	// The list is cleared before the copy, unless it is the list returned by getCss(), which is
	// kept as it is.
	public void setCss(List<String> css) {
		// Without this check, clear() below would empty the argument as well, and addAll would
		// then copy nothing.
		if (css == this.css) return;
		this.css.clear();
		// A null argument leaves the list empty; the same list instance is kept, so a reference
		// obtained from getCss sees the new contents.
		if (css!=null) this.css.addAll(css);
	}

	public void addCss(String cssUrl) {
		// Null URLs are skipped; duplicates are appended again.
		if (cssUrl!=null) this.css.add(cssUrl);
	}

	public String getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(String backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public String getFavIcon() {
		return favIcon;
	}

	public void setFavIcon(String favIcon) {
		this.favIcon = favIcon;
	}

	public String getLogoImage() {
		return logoImage;
	}

	public void setLogoImage(String logoImage) {
		this.logoImage = logoImage;
	}

	public I18nCollection getProductName() {
		return productName;
	}

	public void setProductName(I18nCollection productName) {
		// As in setCopyright, null empties the current collection rather than replacing it.
		if (productName!=null) this.productName = productName;
		else this.productName.clear();
	}

	public void addI18nProductName(Resource resource) {
		if (resource!=null) this.productName.addResource(resource);
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Uses the same fields as equals and leaves out the underscore strings, so two pages that
		// differ only there hash alike and compare equal.
		int result = super.hashCode();
		result = prime * result + ((backgroundImage == null) ? 0 : backgroundImage.hashCode());
		result = prime * result + ((copyright == null) ? 0 : copyright.hashCode());
		result = prime * result + ((css == null) ? 0 : css.hashCode());
		result = prime * result + ((favIcon == null) ? 0 : favIcon.hashCode());
		result = prime * result + ((logoAltText == null) ? 0 : logoAltText.hashCode());
		result = prime * result + ((logoImage == null) ? 0 : logoImage.hashCode());
		result = prime * result + ((productName == null) ? 0 : productName.hashCode());
		result = prime * result + ((productVersion == null) ? 0 : productVersion.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Requires an exact class match, so this method returns false for an instance of a
		// subclass.
		if (getClass() != obj.getClass())
			return false;
		LoginPage other = (LoginPage) obj;
		if (backgroundImage == null) {
			if (other.backgroundImage != null)
				return false;
		} else if (!backgroundImage.equals(other.backgroundImage))
			return false;
		if (copyright == null) {
			if (other.copyright != null)
				return false;
		} else if (!copyright.equals(other.copyright))
			return false;
		if (css == null) {
			if (other.css != null)
				return false;
		} else if (!css.equals(other.css))
			return false;
		if (favIcon == null) {
			if (other.favIcon != null)
				return false;
		} else if (!favIcon.equals(other.favIcon))
			return false;
		if (logoAltText == null) {
			if (other.logoAltText != null)
				return false;
		} else if (!logoAltText.equals(other.logoAltText))
			return false;
		if (logoImage == null) {
			if (other.logoImage != null)
				return false;
		} else if (!logoImage.equals(other.logoImage))
			return false;
		if (productName == null) {
			if (other.productName != null)
				return false;
		} else if (!productName.equals(other.productName))
			return false;
		if (productVersion == null) {
			if (other.productVersion != null)
				return false;
		} else if (!productVersion.equals(other.productVersion))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Unlike equals and hashCode, this includes the underscore strings, so the result traces
		// in LoginPageDataService also show the i18n references.
		return String
				.format("LoginPage [backgroundImage=%s, favIcon=%s, copyright=%s, css=%s, logoAltText=%s, logoImage=%s, productName=%s, productVersion=%s, title=%s, _copyright=%s, _logoAltText=%s, _productName=%s, _title=%s]",
						backgroundImage, favIcon, copyright, css, logoAltText, logoImage, productName, productVersion,
						title, _copyright, _logoAltText, _productName, _title);
	}	

}
