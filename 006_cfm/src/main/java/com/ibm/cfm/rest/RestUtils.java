package com.ibm.cfm.rest;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

import com.ibm.cfm.i18n.I18nDataService;
import com.ibm.cfm.json.JSONUtils;
import com.ibm.icu.util.ULocale;

/**
 * Helpers of the REST services.
 */
public class RestUtils {

	private RestUtils() {
		super();
	}

	/**
	 * Builds a message whose text is the i18n resource group/key in the caller's language, formatted
	 * with args as an ICU MessageFormat pattern. Without such a resource the message id is the text.
	 */
	public static RestMessage createRestMessage(ULocale locale, Principal principal, String messageId, String i18nGroup,
			String i18nKey, Object... args) {
		Object[] formatArguments = (args == null) ? new Object[0] : args;
		String text = I18nDataService.singleton().localize(locale, principal, i18nGroup, i18nKey, messageId, formatArguments);
		return new RestMessage(messageId, text);
	}

	/**
	 * Reads a JSON array of strings.
	 */
	public static List<String> toList(String jsonArray) throws IOException {
		return JSONUtils.objectMapper.readValue(jsonArray, new TypeReference<List<String>>() {
		});
	}

	/**
	 * Casts a list of data objects to a list of their concrete type.
	 */
	public static class CollectionManager<T> {

		public CollectionManager() {
			super();
		}

		@SuppressWarnings("unchecked")
		public List<T> cast(List<? extends IData> list) {
			List<T> result = new ArrayList<T>();
			if (list != null) {
				for (IData data : list)
					result.add((T) data);
			}
			return result;
		}
	}
}
