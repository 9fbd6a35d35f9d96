/*
 * Holds a Dojo setup for a theme as three parts: a JSON config object, a list of script entries
 * and a list of CSS entries. The three fields start empty, and the setters ignore null, so these
 * fields stay non-null unless set directly. toObject builds one from JSON text. Two getter
 * overloads return customized views: one clones the config and fills in ${browserLocale}, and the
 * other expands a ${colorSchemeCss} marker in the CSS list into a color scheme's entries. equals
 * and hashCode compare all three parts on top of the superclass state.
 */
package com.ibm.cfm.theme;

import com.ibm.cfm.json.JSONUtils;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.logger.ThemeLogger;
import com.ibm.cfm.rest.BaseDataImpl;
import com.ibm.cfm.rest.RestUtils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class DojoDefinition extends BaseDataImpl
{
	private static final long serialVersionUID = 1L;

	public static final String COPYRIGHT =
			"\n\nLicensed Materials - Property of IBM\n\n5725-P56\n\n(C) Copyright IBM Corp. 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

	// *** class variables...
	private final static ISSLogger logger =
			ThemeLogger.singleton();
	private final static Class<DojoDefinition> thisClass =
			DojoDefinition.class;

	// *** variables...
	protected JSONObject dojoConfig;
	protected List<String> scripts;
	protected List<String> css;

	// *** constructors...
	public DojoDefinition(){
		super();
		this.dojoConfig = new JSONObject();
		this.scripts = new ArrayList<String>();
		this.css = new ArrayList<String>();
	}

	// helper methods...
	public static boolean isValid(DojoDefinition defn){
		// True only when the object and all three of its parts are non-null.
		return defn != null && defn.dojoConfig != null &&
				defn.scripts != null && defn.css != null;
	}

	public static DojoDefinition toObject(String s) throws IOException{
		final String fn = "toObject";
		final boolean isTraceEnabled = logger.isTraceEnabled();

		try{
			logger.traceEntry(thisClass, fn);

			if (isTraceEnabled) logger.trace(thisClass, fn, "s="+s);
			
			// Parse errors from the JSON text propagate to the caller.
			JSONObject jsonObject = JSONObject.parse(s);
			
			DojoDefinition defn = new DojoDefinition();
			
			// A missing dojoConfig, scripts or css key leaves the empty default, because the
			// setters ignore null.
			defn.setDojoConfig((JSONObject) jsonObject.get("dojoConfig"));
			JSONArray scripts = (JSONArray) jsonObject.get("scripts"), css = (JSONArray) jsonObject.get("css");
			defn.setScripts(scripts != null ? RestUtils.toList(scripts.serialize()) : null);
			defn.setCss(css != null ? RestUtils.toList(css.serialize()) : null);
			
			return defn;
		}finally{
			logger.traceExit(thisClass, fn);
		}
	}
	
	// getters/setters...
	public JSONObject getDojoConfig(){
		return this.dojoConfig;
	}
	
	public JSONObject getDojoConfig(String browserLocale) throws IOException{
		if (browserLocale != null){
			// Works on a clone so the substitution never changes the stored config; other callers
			// with a different locale still see the placeholder.
			JSONObject dojoConfig = JSONUtils.clone(this.dojoConfig);
			// The pattern is a regular expression that matches the literal text ${browserLocale},
			// with the dollar sign and braces escaped.
			dojoConfig = JSONUtils.substitute(dojoConfig, "\\$\\{browserLocale\\}", browserLocale);
			return dojoConfig;
		}else{
			// With no locale the stored object itself is returned, not a copy, so changes to it
			// change this definition.
			return getDojoConfig();
		}
	}

	public void setDojoConfig(JSONObject dojoConfig){
		if (dojoConfig != null)
			this.dojoConfig = dojoConfig;
	}

	public List<String> getScripts(){
		return this.scripts;
	}

	/**
	 * The old list is emptied before replacement, unless it is the list passed in. Callers still
	 * holding it see it empty. A null argument leaves the empty old list in place.
	 */
	public void setScripts(List<String> scripts){
		// Clears before the null check, so a null argument still empties the current list.
		if (scripts != this.scripts) this.scripts.clear();
		if (scripts != null)
			this.scripts = scripts;
	}

	public List<String> getCss(){
		return this.css;
	}

	// replaces the ${colorSchemeCss} marker with the given color scheme css entries
	public List<String> getCss(List<String> colorSchemeCss){
		if (colorSchemeCss != null){
			// Builds a new list, so the stored CSS list is left unchanged. For stored entries
			// [a.css, ${colorSchemeCss}, b.css] and color scheme entries [x.css, y.css], the
			// result is [a.css, x.css, y.css, b.css]. Each marker occurrence inserts the full set
			// again.
			List<String> css = new ArrayList<String>();
			boolean markerFound = false;
			
			Iterator<String> iterator = getCss().iterator();
			while (iterator.hasNext()){
				String s = iterator.next();
				if (s.equals("${colorSchemeCss}")){
					markerFound = true;
					css.addAll(colorSchemeCss);
				}else{
					css.add(s);
				}
			}
			
			if (! markerFound){
				for (ListIterator<String> i = css.listIterator(); i.hasNext();){
					String s = i.next();
					if ("${colorSchemeCss}".equals(s)){
						i.remove();
					}
				}
			}
			
			return css;
		}
		
		// A null argument returns the stored list itself, with any marker left in place.
		return getCss();
	}

	public void setCss(List<String> css){
		// Follows the same rule as setScripts: the old list is emptied unless it is the same list,
		// and a null argument leaves an empty list in place.
		if (css != this.css) this.css.clear();
		if (css != null)
			this.css = css;
	}

	public void addCss(String css){
		// Null entries are skipped, so this method never adds null to the list.
		if (css != null)
			this.css.add(css);
	}

	@Override
	public int hashCode(){
		final int prime = 31;
		// Includes the superclass hash so it stays consistent with equals, which also calls
		// super.equals.
		int result = super.hashCode();
		result = prime * result + ((css == null) ? 0 : css.hashCode());
		result = prime * result + ((dojoConfig == null) ? 0 : dojoConfig.hashCode());
		result = prime * result + ((scripts == null) ? 0 : scripts.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj){
		if (this == obj) return true;
		if (!super.equals(obj)) return false;
		if (getClass() != obj.getClass()) return false;
		DojoDefinition other = (DojoDefinition) obj;
		if (css == null){
			if (other.css != null) return false;
		}else if (!css.equals(other.css)) return false;
		if (dojoConfig == null){
			if (other.dojoConfig != null) return false;
		}else if (!dojoConfig.equals(other.dojoConfig)) return false;
		if (scripts == null){
			if (other.scripts != null) return false;
		}else if (!scripts.equals(other.scripts)) return false;
		return true;
	}

	@Override
	public String toString(){
		return String.format("DojoDefinition [dojoConfig=%s, scripts=%s, css=%s]", dojoConfig, scripts, css);
	}
}
