// Stand-in for the installer's custom-panel API: base of a custom panel and its user data.
package com.ibm.cic.agent.core.custompanel.api;

import com.ibm.cic.agent.core.api.ICustomPanelData;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class TemplateCustomPanel {
	private final String name;
	private final Map<String, UserData> userData = new LinkedHashMap<String, UserData>();
	private ICustomPanelData customPanelData;

	/** A value the panel keeps under a key for the install; a widget bound to it shows and sets it. */
	public static class UserData {
		private final String key;
		private final String description;
		private String value;
		private String defaultValue;
		private String error;
		private boolean sensitive;

		UserData(String key, String description) {
			this.key = key;
			this.description = description;
		}

		public String getValue() {
			return value != null ? value : defaultValue;
		}

		public void setValue(String value) {
			this.value = value;
		}

		/** Marks the value invalid with this message until the next validation. */
		public UserData error(String message) {
			error = message;
			return this;
		}

		public UserData defaultValue(String value) {
			defaultValue = value;
			return this;
		}

		public UserData sensitive(boolean sensitive) {
			this.sensitive = sensitive;
			return this;
		}

		public String getKey() {
			return key;
		}

		public String getDescription() {
			return description;
		}

		public String getError() {
			return error;
		}

		public boolean isSensitive() {
			return sensitive;
		}
	}

	public TemplateCustomPanel(String name) {
		this.name = name;
	}

	public UserData createUserData(String key, String description) {
		UserData data = new UserData(key, description);
		userData.put(key, data);
		return data;
	}

	public ICustomPanelData getCustomPanelData() {
		return customPanelData;
	}

	/** The installer asks before showing the panel; by default it is shown. */
	public boolean shouldSkip() {
		return false;
	}

	public abstract void createWidgets(TemplateWidgetContainer container);

	/** Called after the user changed a value whose widget has triggerUpdate(true). */
	public abstract void updateWidgets(UserData changed);

	/** Reports problems with UserData.error. */
	public abstract void validate(IProgressMonitor monitor);

	// The installer's side.

	public String getName() {
		return name;
	}

	public void setCustomPanelData(ICustomPanelData data) {
		customPanelData = data;
	}

	public UserData getUserData(String key) {
		return userData.get(key);
	}

	public Collection<UserData> getAllUserData() {
		return userData.values();
	}

	/** Clears the errors, runs validate and tells whether the page may be left. */
	public boolean validatePage(IProgressMonitor monitor) {
		for (UserData data : userData.values())
			data.error = null;
		validate(monitor);
		for (UserData data : userData.values())
			if (data.error != null)
				return false;
		return true;
	}
}
