/*
 * Models one localized entry identified by a group and a key. It holds the label the data service
 * localizes for the caller's locale and, optionally, the Resource objects stored for that entry.
 * The static read methods build an instance from either a JSON string or a group and key. They
 * check the input and then ask the I18nDataService singleton for resources and the label, while
 * write and delete send changes back to the same service. A string that JSONUtils.parse does not
 * turn into an object is kept as a literal label instead. Trace exit sits in finally blocks, so it
 * is logged even when an exception escapes.
 */
package com.ibm.cfm.i18n;

import com.ibm.cfm.json.JSONUtils;
import com.ibm.cfm.logger.I18nLogger;
import com.ibm.cfm.logger.ISSLogger;
import com.ibm.cfm.rest.BadRequestException;
import com.ibm.cfm.rest.BaseDataImpl;
import com.ibm.cfm.rest.ForbiddenException;
import com.ibm.cfm.rest.IData;
import com.ibm.cfm.rest.InternalServerErrorException;
import com.ibm.cfm.rest.RestUtils;
import com.ibm.cfm.rest.ServiceConfiguration;
import com.ibm.icu.util.ULocale;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A collection of resources for a single group & key, together with the localized label
 * for that group & key.
 */
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class I18nCollection extends BaseDataImpl
{
private static final long serialVersionUID = 1L;

public static final String COPYRIGHT = "\n"+
"\n"+
"Licensed Materials - Property of IBM"+"\n"+
"\n"+
"5725-P56"+"\n"+
"\n"+
"(C) Copyright IBM Corp. 2015" +"  "+ "All Rights Reserved"+"\n"+
"\n"+
"US Government Users Restricted Rights - Use,"+" "+ 
"duplication or disclosure restricted by GSA ADP" +" "+ 
"Schedule Contract with IBM Corp."+"\n"+
"\n";

//*******************************************************************************************************************
//Static Logger 
//*******************************************************************************************************************

private static final ISSLogger logger = I18nLogger.singleton();
/**
 * Passed as the source class to the static methods' trace calls; write and delete trace with this
 * instead.
 */
private static final Class<I18nCollection> thisClass = I18nCollection.class;

//*******************************************************************************************************************
//Statics
//*******************************************************************************************************************

private static RestUtils.CollectionManager<Resource> resourceManager = new RestUtils.CollectionManager<Resource>();

//*******************************************************************************************************************
//Properties
//*******************************************************************************************************************

public String group;
public String key;
/**
 * Either the label localized by the data service, or the raw input string when that input was not
 * a JSON object with group and key; isEmpty ignores it.
 */
public String   i18nLabel;
/**
 * Stays null until a resource is added or the IBM-I18n-Collections option is on; isValid and
 * NON_NULL serialization treat null and an empty list differently.
 */
protected List<Resource> resources;

//*******************************************************************************************************************
//Constructor(s)
//*******************************************************************************************************************

public I18nCollection(){
	super();
}

/**
 * Only group and key are read from the JSON and no resources are loaded; if neither is present,
 * the whole input string becomes the label.
 */
public I18nCollection(String i18nJsonString) 
{
	JSONObject json = JSONUtils.parse(i18nJsonString, false);
	group = (String) json.get("group");
	key = (String) json.get("key");
	if(null == group && null == key){
		i18nLabel = i18nJsonString;
	}
	
}

public I18nCollection(String group, String key)
{
	this();
	this.group = group;
	this.key = key;
}

public I18nCollection(String group, String key, Resource resource) 
{
  this(group, key);
  this.addResource(resource);
}

public I18nCollection(String group, String key, List<Resource> resources) 
{
  this(group, key);
  this.setResources(resources);
}

//*******************************************************************************************************************
//Public Methods
//*******************************************************************************************************************

public static I18nCollection toObject(String s) throws IOException 
{
	 final String fn = "toObject";
  final boolean isTraceEnabled = logger.isTraceEnabled();
  try
  {
    logger.traceEntry(thisClass, fn);
    if (isTraceEnabled) logger.trace(thisClass, fn, "s="+s);
    // Jackson binds the JSON through the setters and public fields; unlike the String constructor,
    // input that is not valid JSON makes readValue throw an IOException instead of becoming a
    // label.
    return JSONUtils.objectMapper.readValue(s, I18nCollection.class);
  }
  finally
  {
    logger.traceExit(thisClass, fn);
  }
}

/**
 * Null input gives an empty list. Each array element must be a JSON object or the cast throws
 * ClassCastException, and each one is re-serialized and bound by toObject in array order.
 */
public static List<I18nCollection> toList(ULocale locale, Principal principal, String s, ServiceConfiguration config) throws IOException, BadRequestException, ForbiddenException, InternalServerErrorException 
{
	List<I18nCollection> list = new ArrayList<I18nCollection>();
	if(null != s){
		JSONArray jsonArray = JSONArray.parse(s);
		for(Object element: jsonArray){
			JSONObject json = (JSONObject)element;
			I18nCollection i18nCollection = I18nCollection.toObject(json.serialize());
			list.add(i18nCollection);
		}
		return list;
	} else {
		return list;
	}
}

public static I18nCollection read(ULocale locale, Principal principal, String jsonString) 
	throws 
		BadRequestException, ForbiddenException, InternalServerErrorException 
{
	return read(locale,principal,jsonString,new ServiceConfiguration());		
}

/**
 * Parses into a fresh instance, so setResources starts from a null list; a null config is replaced
 * by a default only once the group and key path is reached.
 */
public static I18nCollection read(ULocale locale, Principal principal, String jsonString, ServiceConfiguration config) 
	throws 
		BadRequestException, ForbiddenException, InternalServerErrorException 
{
    final String fn = "read";
    final boolean isTraceEnabled = logger.isTraceEnabled();
    try
    {
      logger.traceEntry(thisClass, fn);
			I18nCollection rc = new I18nCollection();
			rc.readResources(locale, principal, jsonString, config);
      if (isTraceEnabled) logger.trace(thisClass, fn, "result="+rc);
      return rc;
    }
    finally
    {
      logger.traceExit(thisClass, fn);
    }
}

public static I18nCollection read(ULocale locale, Principal principal, String group, String key) 
	throws 
		BadRequestException, ForbiddenException, InternalServerErrorException 
{
	return read(locale,principal,group,key,new ServiceConfiguration());
}

public static I18nCollection read(ULocale locale, Principal principal, String group, String key, ServiceConfiguration config) 
	throws 
		BadRequestException, ForbiddenException, InternalServerErrorException 
{
    final String fn = "read";
    final boolean isTraceEnabled = logger.isTraceEnabled();
    try
    {
      logger.traceEntry(thisClass, fn);
        
      // Here a null group or key becomes BadRequestException before the data service is called;
      // the private readResources would throw IllegalArgumentException instead.
      if (   null == group 
          || null == key
          )
      {
        throw new BadRequestException();
      }
			I18nCollection rc = new I18nCollection();
			rc.readResources(locale, principal, group, key, config);
      if (isTraceEnabled) logger.trace(thisClass, fn, "result="+rc);
      return rc;
    }
    finally
    {
      logger.traceExit(thisClass, fn);
    }
}

/**
 * Three outcomes: a non-empty object must carry both group and key and is resolved by the group
 * and key overload; an empty object yields the label "" with group and key left null; when parse
 * returns null, the raw string is the label. For example, Save becomes the label Save, while
 * {"group":"g","key":"k"} triggers a data service lookup.
 */
private void readResources(ULocale locale, Principal principal, String jsonString, ServiceConfiguration config) 
	throws 
		BadRequestException, ForbiddenException, InternalServerErrorException 
{
  final String fn = "readResources";
  final boolean isTraceEnabled = logger.isTraceEnabled();
  try
  {
    logger.traceEntry(thisClass, fn);
    if (isTraceEnabled)
    {
      logger.trace(thisClass, fn, "locale="+locale);
      logger.trace(thisClass, fn, "principal="+principal);
      logger.trace(thisClass, fn, "jsonString="+jsonString);
      logger.trace(thisClass, fn, "config="+config);
    }
    
    JSONObject json = JSONUtils.parse(jsonString, true);
    if(null != json){
	    if (!json.isEmpty())
	    {
	    	// A missing group or key is the caller's error, so it is reported as a bad request.
	    	String group = (String)json.get("group");
	    	String key = (String)json.get("key");
	    	if (null == group || null == key) throw new BadRequestException();
	      this.group = group;
	      this.key = key;
	      this.readResources(locale, principal, group, key, config);
	    } else 
	    {
	    	i18nLabel = "";
	    }
    } else 
    {
    	// not JSON: the string itself is the label
    	i18nLabel = jsonString;
    }
  }
  finally
  {
    logger.traceExit(thisClass, fn);
  }
}

/**
 * Resources are fetched only when config.isTrue("IBM-I18n-Collections") holds, with a query naming
 * this one group, the key and locale "*"; the shared resourceManager casts the result to a
 * Resource list. Otherwise resources is set to null, which drops the field from NON_NULL JSON. The
 * label is requested in both cases, with key also passed as the last argument.
 */
private void readResources(ULocale locale, Principal principal, String group, String key, ServiceConfiguration config) 
    throws BadRequestException, ForbiddenException, InternalServerErrorException 
  {
    final String fn = "readResources";
    final boolean isTraceEnabled = logger.isTraceEnabled();
    try
    {
      logger.traceEntry(thisClass, fn);
      if (isTraceEnabled)
      {
        logger.trace(thisClass, fn, "locale="+locale);
        logger.trace(thisClass, fn, "principal="+principal);
        logger.trace(thisClass, fn, "group="+group);
        logger.trace(thisClass, fn, "key="+key);
        logger.trace(thisClass, fn, "config="+config);
      }
        
      if (   null == group 
          || null == key
        )
      {
        throw new IllegalArgumentException("group or key cannot be null");
      }
      // Callers may pass null; a default configuration lets isTrue be called.
      if (null == config)
      {
        config = new ServiceConfiguration();
      }
      this.group = group;
      this.key = key;

      boolean includeI18nCollections = config.isTrue("IBM-I18n-Collections");
      if (includeI18nCollections)
      {
          I18nQuery rQuery = new I18nQuery();
          rQuery.groups.add(group);
          rQuery.locale = "*";
    			rQuery.key = key;
	      	List<Resource> resources = I18nCollection.resourceManager.cast(I18nDataService.singleton().get(locale, principal, rQuery));
	      	// setResources appends rather than replaces, so on the fresh instance made by read the
	      	// list holds only the fetched resources.
	      	this.setResources(resources);
      }
      else
      {
      	this.resources = null;
      }
      this.i18nLabel = I18nDataService.singleton().localize(locale, principal, group, key, key);
    }
    finally
    {
      logger.traceExit(thisClass, fn);
    }
  }

public I18nCollection write(ULocale locale, Principal principal) 
	throws 
		BadRequestException, ForbiddenException, InternalServerErrorException 
{
	return write(locale,principal,new ServiceConfiguration());
}

/**
 * Returns at once without calling the data service when group, key and resources are all unset.
 * Otherwise both group and key must be set: for example, group g with key null and no resources is
 * not empty, so it throws IllegalArgumentException. The current list, possibly null, goes to
 * replace; the label is not written.
 */
public I18nCollection write(ULocale locale, Principal principal, ServiceConfiguration config) 
	throws 
		BadRequestException, ForbiddenException, InternalServerErrorException 
{
  final String fn = "write";
  final boolean isTraceEnabled = logger.isTraceEnabled();
  try
  {
    logger.traceEntry(this, fn);
    if (isTraceEnabled)
    {
      logger.trace(thisClass, fn, "locale="+locale);
      logger.trace(thisClass, fn, "principal="+principal);
      logger.trace(thisClass, fn, "config="+config);
    }
    if (this.isEmpty())
    {
      return this;
    }
    if (   null == group 
        || null == key 
        )
    {
      throw new IllegalArgumentException("group or key cannot be null");
    }
    I18nDataService.singleton().replace(locale, principal, group, key, getResources());
	  return this;
  }
  finally
  {
    logger.traceExit(this, fn);
  }
}

public I18nCollection delete(ULocale locale, Principal principal) 
	throws 
		BadRequestException, ForbiddenException, InternalServerErrorException 
{
	return delete(locale,principal,new ServiceConfiguration());
}

/**
 * Nothing is deleted unless group and key are both set. This method returns this, so the caller
 * cannot tell whether anything was removed; a failure of the data service reaches the caller.
 */
public I18nCollection delete(ULocale locale, Principal principal, ServiceConfiguration config) 
	throws 
		BadRequestException, ForbiddenException, InternalServerErrorException 
{
  final String fn = "delete";
  final boolean isTraceEnabled = logger.isTraceEnabled();
  try
  {
    logger.traceEntry(this, fn);
    if (isTraceEnabled)
    {
      logger.trace(thisClass, fn, "locale="+locale);
      logger.trace(thisClass, fn, "principal="+principal);
      logger.trace(thisClass, fn, "config="+config);
    }
      
    try{
	    if (   null != group 
	        && null != key 
	       )
	    {
	      I18nDataService.singleton().delete(locale, principal, group, key);
	    }
    } catch(Exception e){
    	// deletion failures reach the caller
    	throw e;
    }
    return this;
  }
  finally
  {
    logger.traceExit(this, fn);
  }
}

/**
 * Ignores i18nLabel, so an instance holding only a plain label counts as empty; JsonIgnore keeps
 * Jackson from exposing this as a property.
 */
@JsonIgnore
public boolean isEmpty()
{
  if (   null == this.group 
      && null == this.key 
      && (   null == this.resources 
          || this.resources.isEmpty()
        )
      )
  {
    return true;
  }
  return false;
}

/**
 * Afterwards isEmpty is true.
 */
public void clear()
{
  this.group = null;
  this.key = null;
  this.i18nLabel = null;
  this.resources = null;
}

//*******************************************************************************************************************
//Getters/Setters
//*******************************************************************************************************************

@JsonIgnore
public Resource getI18nResource()
{
  // Builds a new Resource from group and key on each call; JsonIgnore keeps it out of serialized
  // output.
  return new Resource(this.group, this.key);
}

public String getGroup() {
	return group;
}

public void setGroup(String group) {
	this.group = group;
}	

public String getKey() {
	return key;
}

public void setKey(String key) {
	this.key = key;
}	

public String getI18nLabel() {
	return i18nLabel;
}

public void setI18nLabel(String i18nLabel) {
	this.i18nLabel = i18nLabel;
}

//*******************************************************************************************************************
//Collection Methods
//*******************************************************************************************************************

public void setResources(List<Resource> list)
{
  // A null list leaves the current resources untouched; a non-null list, even an empty one,
  // ensures the list exists, turning null into an empty list.
  if (null != list)
  {
    if (null == this.resources)
    {
      this.resources = new ArrayList<Resource>();
    }
    // Because the loop variable is typed IData, the IData overload of addResource is chosen, which
    // drops null elements and anything that is not a Resource; items are appended after existing
    // ones, duplicates included.
    for (IData resource : list)
    {
      this.addResource(resource);
    }
  }
  else
  {
    return;
  }
}

/**
 * Returns the field itself, so changes made through the returned list change this object.
 */
public List<Resource> getResources()
{
  return this.resources;
}

/**
 * Null is ignored; the list is created on first use and duplicates are kept.
 */
public void addResource(Resource resource)
{
	if (null != resource)
	{
	  if (null == this.resources)
	  {
	    this.resources = new ArrayList<Resource>();
	  }
	  this.resources.add(resource);
	}
}

/**
 * Null and anything that is not a Resource are ignored silently.
 */
public void addResource(IData resource)
{
  if (null != resource && resource instanceof Resource)
  {
    this.addResource((Resource)resource);
  }
}

@JsonIgnore
public boolean isValid()
{
  // A null list counts as valid and an empty one as invalid; otherwise every resource must share
  // the first one's group and key, and a first resource with a null group or key gives false.
  boolean result = true;
  if (null == this.resources)
  {
    return result;
  }
  if (this.resources.isEmpty())
  {
    result = false;
    return result;
  }
  Resource resource = resources.get(0);
  return isValid(resource.group, resource.key);
}

/**
 * True when every resource has the given group & key.
 */
@JsonIgnore
public boolean isValid(String group, String key)
{
  // The null-list check runs before the argument checks, so isValid(null, null) is true while
  // resources is null. Example: resources keyed k, k, j checked against (g, k) stop at the third
  // and return false.
  boolean result = true;
  if (null == this.resources)
  {
    return result;
  }
  if (   null == group
      || null == key
      || this.resources.isEmpty())
  {
    result = false;
    return result;
  }
  for (Resource resource : this.resources)
  {
    if (!(   group.equals(resource.group)
          && key.equals(resource.key)
          )
        )
    {
      result = false;
      break;
    }
  }
  return result;
}

public String toI18nJsonString()
		throws IOException 
{
	// Returns null when isEmpty is true; otherwise only group and key are serialized through a new
	// Resource, so the label and resources are left out.
	if(isEmpty()){
		return null;
	} else {
		Resource resource = new Resource(this.group, this.key);
		return resource.toJsonString();
	}
}

//*******************************************************************************************************************
//Object Overrides
//*******************************************************************************************************************

@Override
public int hashCode() {
	// Mixes the base class hash with the same four properties that equals compares, so equal
	// objects hash alike.
	final int prime = 31;
	int result = super.hashCode();
	result = prime * result + ((group == null) ? 0 : group.hashCode());
	result = prime * result + ((i18nLabel == null) ? 0 : i18nLabel.hashCode());
	result = prime * result + ((key == null) ? 0 : key.hashCode());
	result = prime * result + ((resources == null) ? 0 : resources.hashCode());
	return result;
}

@Override
public boolean equals(Object obj) {
	// Base class state is compared first, then group, label, key and resources with null-safe
	// checks; the resources lists must match element by element in order.
	if (this == obj)
		return true;
	if (!super.equals(obj))
		return false;
	if (getClass() != obj.getClass())
		return false;
	I18nCollection other = (I18nCollection) obj;
	if (group == null) {
		if (other.group != null)
			return false;
	} else if (!group.equals(other.group))
		return false;
	if (i18nLabel == null) {
		if (other.i18nLabel != null)
			return false;
	} else if (!i18nLabel.equals(other.i18nLabel))
		return false;
	if (key == null) {
		if (other.key != null)
			return false;
	} else if (!key.equals(other.key))
		return false;
	if (resources == null) {
		if (other.resources != null)
			return false;
	} else if (!resources.equals(other.resources))
		return false;
	return true;
}

@Override
public String toString() {
	return String.format("ResourceCollection [group=%s, key=%s, i18nLabel=%s, resources=%s]", group, key, i18nLabel,
			resources);
}


}
