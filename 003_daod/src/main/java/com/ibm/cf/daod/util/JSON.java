/*
 * Converts between the caller's search model and a JSON wire format. It builds request JSON for
 * single-term searches, network searches and property searches, and it turns JSON responses into
 * flat lists of FactSearchResult, LinkFactSearchResult and Type. Item type ids and property type
 * ids become JSON type and property names through the IAPSchema.properties classpath resource,
 * which the static initializer loads once. Every builder and parser reads that resource and the
 * two static maps as shared state. Both request builders turn filters into the same
 * "propertysearch" shape, and timestamp filter values are rewritten by
 * getTimeStampInLocalTimeZone.
 */
package com.ibm.cf.daod.util;

import com.garmetro.apollo.externaldata.ExternalDataSourceRuntimeException;
import com.garmetro.apollo.model.schema.transport.CompoundPropertyValue;
import com.garmetro.apollo.model.schema.transport.PropertyValue;
import com.garmetro.apollo.networksearchservice.transport.EntityNetworkSearchNode;
import com.garmetro.apollo.networksearchservice.transport.LinkNetworkSearchNode;
import com.garmetro.apollo.networksearchservice.transport.NetworkSearchNode;
import com.garmetro.apollo.networksearchservice.transport.NetworkSearchNodeList;
import com.garmetro.apollo.searchservice.transport.FilterInfo;
import com.garmetro.apollo.searchservice.transport.FilterInfoList;
import com.garmetro.apollo.searchservice.transport.SearchNode;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@SuppressWarnings("all")
public final class JSON
{
  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme Works\n\nPID 5725-P56\n\n(C) Copyright Acme Works 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Works.\n\n";

  /**
   * The logger is fetched by a fixed shared name rather than by this class's name, so this class's
   * output is controlled by that logger's level settings. Every log line is guarded by an
   * isXxxEnabled check so that message strings are built only when they will be written.
   */
  private static Logger logger = LogManager.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger");
  /**
   * Prefixed to every log message together with the method name, so entries can be traced to this
   * class even under the shared logger.
   */
  private static String CLASS = JSON.class.getName();

  // Global search response keys
  private static final String ITEM_MORE_DATA = "more_data_available";
  /**
   * search_results holds one array per plural type key, for example "accounts". Each element
   * carries an id and, optionally, a systemId.
   */
  private static final String ITEM_SEARCH_RESULTS = "search_results";
  private static final String ITEM_ID = "id";
  private static final String ITEM_SYSID = "systemId";

  // Network search response keys
  private static final String ITEM_NETWORK_SEARCH_RESULTS = "networksearchresults";
  /**
   * Per-item keys of a network search response. The sysid keys may be absent, and the parser then
   * substitutes "-1".
   */
  private static final String ITEM_SOURCE_ID = "sourceid";
  private static final String ITEM_SOURCE_SYSID = "sourcesystemid";
  private static final String ITEM_SOURCE_TYPE = "sourcetype";
  private static final String ITEM_TARGET_ID = "targetid";
  private static final String ITEM_TARGET_SYSID = "targetsystemid";
  private static final String ITEM_TARGET_TYPE = "targettype";
  
  /**
   * A response with a non-empty level value makes parseNetworkSearchResponseJSON throw, using the
   * message value as the exception text.
   */
  private static final String ITEM_ERROR_LEVEL = "level";
  private static final String ITEM_ERROR_MESSAGE = "message";

  /**
   * Maps the plural keys of search_results to the singular type names stored in each
   * FactSearchResult. A key that is absent here yields a null type rather than an error.
   */
  private static Map<String, String> typeMap = new HashMap<String,String>();
  /**
   * createEntity only tests this map's keys with containsKey, and an item type id found here
   * produces no entity node.
   */
  private static Map<String, String> invalidTypeMap;
  /**
   * Holds both item type ids and property type ids as keys, mapped to JSON-side names. It is
   * filled once during class initialisation and only read afterwards.
   */
  private static Properties iapSchemaProperties;

  // Type detail response keys
  private static final String TYPE_CODE_TABLE_NAME = "name";
  private static final String TYPE_DETAILS = "details";
  private static final String TYPE_DETAIL_ID = "id";
  private static final String TYPE_DETAIL_NAME = "name";
  private static final String TYPE_DETAIL_DESCRIPTION = "description";
  private static final String TYPE_DETAIL_STEREOTYPE = "stereotype";
  
  static 
  {
    // Two plural keys map to "party", so organisation and individual results come out with the
    // same item type.
    typeMap.put("organizations", "party");
    typeMap.put("individuals", "party");
    typeMap.put("accounts", "account");
    typeMap.put("events", "event");
    typeMap.put("cards", "card");
    typeMap.put("products", "product");
    typeMap.put("transactions", "transaction");
    typeMap.put("physicalobjects", "physicalobject");
    typeMap.put("groups", "group");
    typeMap.put("cases", "case");
    typeMap.put("streetAddresses", "address");
    
    // Type ids that are skipped when building entity search requests
    invalidTypeMap = new HashMap<String, String>();
    invalidTypeMap.put("372a12af-f684-41c5-9ce9-759b3beef826", "party");
    invalidTypeMap.put("cf17d636-44c9-4897-b19d-7d2eda002e57", "party");
    invalidTypeMap.put("43cd717c-0204-4c81-93ea-f9f0458bc5ea", "account");
    
    iapSchemaProperties = new Properties();

    InputStream is = null;
    try {
      is = JSON.class.getClassLoader().getResourceAsStream("IAPSchema.properties");
      iapSchemaProperties.load(is);
    } catch (IOException e) {
    } finally {
      // The stream is closed in finally, whether or not load succeeded.
      try {
        is.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * The private constructor means no instances are created, and all behaviour is reached through
   * static methods.
   */
  private JSON()
  {
  }
  
  /**
   * Wraps the single term in a one-element searchterms array and writes the numbers and the flag
   * as strings. For example, ("x", 0, 20, true) gives searchterms ["x"], offset "0", count "20"
   * and fullobject "true", and the serialized object is returned.
   */
  public static String generateSearchRequestJSON(String searchTerm, int offset, int count, boolean fullObject)
  {
    final String methodName = "generateSearchRequestJSON";
    
    if(logger.isTraceEnabled())
      logger.trace(CLASS + "." + methodName + " entry(" + searchTerm + ", " + offset + ", " + count + ", " + fullObject + ")");
    
    JSONObject result = new JSONObject();
    
    JSONArray searchTerms = new JSONArray();
    searchTerms.add(searchTerm);
    
    result.put("searchterms", searchTerms);
    result.put("offset", Integer.toString(offset));
    result.put("count", Integer.toString(count));
    result.put("fullobject", Boolean.toString(fullObject));

    if(logger.isDebugEnabled())
      logger.debug(CLASS + "." + methodName + " Generated request string [" + result.toString() + "]");
    
    if(logger.isTraceEnabled())
      logger.trace(CLASS + "." + methodName + " exit()");
    
    return result.toString();
  }
  
  /**
   * Returns one FactSearchResult per element of each search_results array, with the type mapped
   * through typeMap. It returns null, not a list, when more_data_available is true, so callers
   * must check for null. An input that JSONObject.isValidObject rejects yields an empty list.
   */
  public static List<FactSearchResult> parseGlobalSearchResponseJSON(String response)
  {
    final String methodName = "parseGlobalSearchResponseJSON";
    
    if(logger.isTraceEnabled())
      logger.trace(CLASS + "." + methodName + " entry(" + response + ")");
    
    List<FactSearchResult> result = new ArrayList<FactSearchResult>();
    
    try
    {
      JSONObject jsonObject = JSONObject.parse(response);
      
      if(JSONObject.isValidObject(jsonObject))
      {
        // If the flag is missing, unboxing the null throws NullPointerException. That exception is
        // caught below and rethrown as a RuntimeException, so a response without the flag never
        // returns normally.
        boolean moreData = ((Boolean)jsonObject.get(ITEM_MORE_DATA)).booleanValue();
        
        // Returns null when the response reports more data than it returned
        if(moreData)
          return null;
        
        JSONObject searchResultsObject = (JSONObject)jsonObject.get(ITEM_SEARCH_RESULTS);
        for(Object key : searchResultsObject.keySet())
        {
          String cfType = (String)key;
          
          // An unrecognised plural key still produces results, each carrying a null type.
          String type = typeMap.get(cfType);
          
          if(logger.isDebugEnabled())
            logger.debug(CLASS + "." + methodName + " Parsing list of type [" + type + "]");
          
          JSONArray list = (JSONArray)searchResultsObject.get(key);
          int listSize = list.size();
          
          for(int index = 0; index < listSize; ++index)
          {
            JSONObject item = (JSONObject)list.get(index);
            String id = item.get(ITEM_ID).toString();
            // A missing systemId becomes the literal "-1", which is also the default in the
            // network search parser.
            String sysid = item.get(ITEM_SYSID) == null ? "-1" : item.get(ITEM_SYSID).toString();
            
            result.add(new FactSearchResult(type, id, sysid));

            if(logger.isDebugEnabled())
              logger.debug(CLASS + "." + methodName + " Added item [" + type + "," + item.get(ITEM_ID).toString() + "," + sysid + "]");
          }
        }
      }
    }
    catch (IOException e)
    {
      // Both catch branches turn every failure into an unchecked RuntimeException, and the second
      // branch also prints the stack trace first.
      throw new RuntimeException(e);
    }
    catch(Exception e) 
    {
    	e.printStackTrace();
    	throw new RuntimeException(e);
	}
    
    if(logger.isTraceEnabled())
      logger.trace(CLASS + "." + methodName + " exit()");
    
    return result;
  }

  /**
   * Each item of networksearchresults yields a source entity, plus a target entity and a link when
   * a target is present. For example, {sourceid:"1", sourcetype:"party", targetid:"2",
   * targettype:"account"} adds (party,1,-1), then (account,2,-1), then a link between them.
   * Duplicates are kept: an entity that appears in several items is added once per item.
   */
  public static List<FactSearchResult> parseNetworkSearchResponseJSON(String response)
  {
    final String methodName = "parseNetworkSearchResponseJSON";
    
    if(logger.isTraceEnabled())
      logger.trace(CLASS + "." + methodName + " entry(" + response + ")");
    
    List<FactSearchResult> result = new ArrayList<FactSearchResult>();
    
    JSONObject jsonObject = null;
    
    try 
	{
      jsonObject = JSONObject.parse(response);
	}
    catch (IOException e)
    {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));

        if(logger.isDebugEnabled())
          logger.debug(CLASS + "." + methodName + " Caught exception [" + sw.toString() + "]");

        // The full stack trace of the parse failure becomes the exception message, so the caller
        // gets the cause as text rather than as a chained exception.
        throw new ExternalDataSourceRuntimeException(sw.toString());
    }

    if(JSONObject.isValidObject(jsonObject))
    {
    	// The error check runs before any result is read, and the level value is cast to String. A
    	// non-string level therefore throws ClassCastException.
    	Object error = jsonObject.get(ITEM_ERROR_LEVEL);
    	if (error != null && !((String)error).isEmpty())
    	{
    		String msg = (String)jsonObject.get(ITEM_ERROR_MESSAGE);
            throw new ExternalDataSourceRuntimeException(msg);
    	}
    	
      // Retrieve the network search results from the returned object
      JSONArray networkSearchResultsArray = (JSONArray)jsonObject.get(ITEM_NETWORK_SEARCH_RESULTS);
      int networkSearchResultsLength = networkSearchResultsArray.size();
      
      for(int index = 0; index < networkSearchResultsLength; ++index)
      {
        JSONObject item = (JSONObject)networkSearchResultsArray.get(index);
        
        String fromId = item.get(ITEM_SOURCE_ID).toString();
        String fromSysId = item.get(ITEM_SOURCE_SYSID) == null ? "-1" : item.get(ITEM_SOURCE_SYSID).toString();
        String fromType = item.get(ITEM_SOURCE_TYPE).toString();

        // Skipping an empty source id does not skip the target. A link may still be added below,
        // carrying the empty from id.
        if (!fromId.isEmpty())
        {
	        result.add(new FactSearchResult(fromType, fromId, fromSysId));
	        
	        if(logger.isDebugEnabled())
	          logger.debug(CLASS + "." + methodName + " Added item [" + fromType + "," + fromId + "," + fromSysId + "]");
        }
        else
        {
	        if(logger.isDebugEnabled())
	            logger.debug(CLASS + "." + methodName + " from entity id is empty ignoring");
        }
        
        // A target id of "N/A" means the result has no linked entity
        if (!(item.get(ITEM_TARGET_ID) == null) && !item.get(ITEM_TARGET_ID).equals("N/A"))
        {
            String toId = item.get(ITEM_TARGET_ID).toString();
            String toSysId = item.get(ITEM_TARGET_SYSID) == null ? "-1" : item.get(ITEM_TARGET_SYSID).toString();
            String toType = item.get(ITEM_TARGET_TYPE).toString();

            result.add(new FactSearchResult(toType, toId, toSysId));
            
            if(logger.isDebugEnabled())
              logger.debug(CLASS + "." + methodName + " Added item [" + toType + "," + toId + "," + toSysId + "]");
            
            // The link is added after both of its entities, so the results list entities and links
            // in the order they appear in each item.
            result.add(new LinkFactSearchResult(fromType, fromId, fromSysId, toType, toId, toSysId));
            
            if(logger.isDebugEnabled())
              logger.debug(CLASS + "." + methodName + " Added link [" + fromType + "," + fromId + "," + fromSysId + "]->[" + toType + "," + toId + "," + toSysId + "]");
        }
        else
        {
	        if(logger.isDebugEnabled())
	            logger.debug(CLASS + "." + methodName + " to entity id is empty ignoring");
        }
      }
    }
    
    if(logger.isTraceEnabled())
      logger.trace(CLASS + "." + methodName + " exit()");
    
    return result;
  }
  
  /**
   * Turns each network search node into one JSON node that carries id, type, globalsearch,
   * propertysearch, count and the link ends, whichever apply. Entity nodes take the mapped name of
   * their first item type id, or "Any" when no id list is given. Link nodes get type "Link". Other
   * node kinds get no type. An unmapped type id, or a link without both ends, throws
   * RuntimeException, and ParseException comes from timestamp filter conversion.
   */
  public static JSONObject buildNetworkSearchJSONRequest(NetworkSearchNodeList networkSearchNodeList) throws ParseException
  {
    final String methodName = "buildNetworkSearchJSONRequest";
    
    if(logger.isTraceEnabled())
      logger.trace(CLASS + "." + methodName + " entry()");
    
    if(logger.isDebugEnabled()) 
    {
      // JAXB marshalling runs only to log the input at debug level. Any failure is logged and
      // ignored, so it never affects the request that is built.
      try
      {
        JAXBContext context = JAXBContext.newInstance(NetworkSearchNodeList.class);
        Marshaller marshaller = context.createMarshaller();
        StringWriter sw = new StringWriter();

        marshaller.marshal(networkSearchNodeList, sw);

        if(logger.isDebugEnabled())
          logger.debug(CLASS + "." + methodName + " Network search request NetworkSearchNodeList [" + sw.toString() + "]");
      }
      catch(Exception e)
      {
        if(logger.isDebugEnabled())
          logger.debug(CLASS + "." + methodName + " Unable to unmarshall NetworkSearchNodeList");
      }
    }
    
    JSONObject jsonRequestObject = new JSONObject();
    JSONArray jsonRequestArray = new JSONArray();
    
    List<NetworkSearchNode> networkSearchNodes = networkSearchNodeList.getNetworkSearchNodes();
    
    for(NetworkSearchNode networkSearchNode : networkSearchNodes)
    {
      JSONObject node = new JSONObject();
      node.put("id", networkSearchNode.getNodeId());
      
      if(logger.isDebugEnabled())
        logger.debug(CLASS + "." + methodName + " Found node id [" + networkSearchNode.getNodeId() + "]");
      
      if(networkSearchNode instanceof EntityNetworkSearchNode)
      {
        if(networkSearchNode.getSearchNode().getItemTypeIds() != null && networkSearchNode.getSearchNode().getItemTypeIds().getItemTypeIds() != null)
        {
          // Only the first item type id in the list is handled
          Iterator<String> itemTypeIdIterator = 
            networkSearchNode.getSearchNode().getItemTypeIds().getItemTypeIds().iterator();
          
          // Only the first id is read. An empty but non-null list makes next() throw
          // NoSuchElementException.
          String itemTypeId = itemTypeIdIterator.next(); 
          
          // Map the IAP type id over to a CF type

          String type = "";

          // When the first id is null, type stays "" and the empty string is written as the node's
          // type.
          if(itemTypeId != null)
          {
              type = iapSchemaProperties.getProperty(itemTypeId);
              if(type == null)
              {
                  throw new RuntimeException("Unable to find mapping from type identifer [" + itemTypeId + "]");
              }
          }
          
          if(logger.isDebugEnabled())
          {
            logger.debug(CLASS + "." + methodName + " Found type [" + type + "]");
          }

          node.put("type", type);
        }
        else
        {
          // no types specified
          node.put("type", "Any");
        }
      }
        
      // getSearchNode() is read for every node kind, including link nodes, so each node must have
      // a search node.
      String nodeGlobalSearch = networkSearchNode.getSearchNode().getSearchString();

      if(logger.isDebugEnabled())
        logger.debug(CLASS + "." + methodName + " Found global search [" + nodeGlobalSearch + "]");
      
      if(nodeGlobalSearch != null && !nodeGlobalSearch.isEmpty())
        node.put("globalsearch", nodeGlobalSearch);
      
      if(networkSearchNode.getSearchNode().getFilterInfos() != null && networkSearchNode.getSearchNode().getFilterInfos().getFilterInfos() != null)
      {
        Iterator<FilterInfo> filterInfoEntriesIterator = 
          networkSearchNode.getSearchNode().getFilterInfos().getFilterInfos().iterator();

        JSONArray propertySearchArray = new JSONArray();
        
        while(filterInfoEntriesIterator.hasNext())
        {
          JSONObject filterInfoObject = new JSONObject();
          FilterInfo filterInfoEntry = filterInfoEntriesIterator.next();
          
          filterInfoObject.put("style", filterInfoEntry.getFilterOperator().name());
          String propertyTypeId = filterInfoEntry.getPropertyTypeId();
          // An unmapped property type id puts a null name into the filter rather than throwing,
          // unlike unmapped item type ids.
          filterInfoObject.put("name", iapSchemaProperties.getProperty(propertyTypeId));
          JSONArray valuesArray = new JSONArray();
          
          List<PropertyValue> values = filterInfoEntry.getValues();
          for(PropertyValue value : values)
          {
            Object innerValue = value.getValue();
            
            // A compound value is treated as a timestamp string and zone id pair and is sent as
            // one rewritten string. Any other value is sent as its raw inner value.
            if(value instanceof CompoundPropertyValue)
              valuesArray.add(getTimeStampInLocalTimeZone((CompoundPropertyValue)value));
            else
              valuesArray.add(innerValue);
          }
          
          filterInfoObject.put("values", valuesArray);
          
          propertySearchArray.add(filterInfoObject);
          
          // The same array object is put again on each pass. After the loop, propertysearch holds
          // every filter in iteration order, and it is set only when there is at least one filter.
          node.put("propertysearch", propertySearchArray);

          if(logger.isDebugEnabled())
            logger.debug(CLASS + "." + methodName + " Found property search [" + filterInfoObject.toString() + "]");
        }
      }
      
      // The count condition becomes {style: operator name, values: [...]}, with the integers
      // copied in list order.
      if(networkSearchNode.getCountCondition() != null)
      {
        JSONObject countObject = new JSONObject();
        countObject.put("style", networkSearchNode.getCountCondition().getOperator().name());
        List<Integer> values = networkSearchNode.getCountCondition().getValues();
        JSONArray valueArray = new JSONArray();
        for(Integer value : values)
          valueArray.add(value);
        
        countObject.put("values", valueArray);
        
        if(logger.isDebugEnabled())
          logger.debug(CLASS + "." + methodName + " Found count [" + countObject.toString() + "]");
        
        node.put("count", countObject);
      }
        
      if(networkSearchNode instanceof LinkNetworkSearchNode)
      {
        LinkNetworkSearchNode linkSearchNode = (LinkNetworkSearchNode)networkSearchNode;
        String sourceId = linkSearchNode.getFromNodeId();
        String targetId = linkSearchNode.getToNodeId();
        
        String type = "Link";

        // A link node must name both ends. With either end null the whole build fails instead of
        // sending a partial link.
        if(sourceId != null && targetId != null)
        {
          node.put("sourceid", sourceId);
          node.put("targetid", targetId);
          node.put("type", type);
          
          if(logger.isDebugEnabled())
            logger.debug(CLASS + "." + methodName + " Found source [" + sourceId + "], target [" + targetId + "] and type [" + type + "]");
        }
        else
          throw new RuntimeException("No source or target id found for node [" + linkSearchNode.getLabel() + "]");
      }
      
      // Nodes are added in the input list's order, and link nodes refer to other nodes only by the
      // ids copied above.
      jsonRequestArray.add(node);
    }

    jsonRequestObject.put("networksearch", jsonRequestArray);
    
    if(logger.isDebugEnabled())
      logger.debug(CLASS + "." + methodName + " Generated JSON [" + jsonRequestObject.toString() + "]");
    
    if(logger.isTraceEnabled())
      logger.trace(CLASS + "." + methodName + " exit()");
    
    return jsonRequestObject;
  }
  
  
  
  /**
   * Builds a flat network search from up to three search nodes. Each item type of searchNode is
   * paired with each item type of otherNode, and each pairing adds a target node, a source node
   * and, if linkNode is non-null, a link between them. Only linkNode's presence is used, not its
   * contents. Without otherNode types, each source node is added once, with the raw type id as its
   * id. Without searchNode types, a single "Any" node is sent, and otherNode and linkNode are
   * ignored.
   */
  public static JSONObject buildPropertySearchJSONRequest(String searchText, SearchNode searchNode, SearchNode linkNode, SearchNode otherNode) throws ParseException
  {
    final String methodName = "buildPropertySearchJSONRequest";
    
    if(logger.isTraceEnabled())
      logger.trace(CLASS + "." + methodName + " entry()");
    
    JSONObject jsonRequestObject = new JSONObject();
    JSONArray jsonRequestArray = new JSONArray();
    
    if(searchNode != null && searchNode.getItemTypeIds() != null)
    {
    	// The counters are shared across all pairings in one call and increment after each use, so
    	// ids such as party_source0 and party_source1 never collide.
    	int sourceInc = 0;
    	int targetInc = 0;
    	
    	for(String searchItemType : searchNode.getItemTypeIds().getItemTypeIds())
        {
        	JSONObject node = createEntity(searchNode, searchItemType, searchText);
        	if (node == null)
        		continue;
        	
          	// If every item type of otherNode is skipped by createEntity, this source type adds
          	// nothing, because its node is only added inside the pairing loop.
          	if ((otherNode != null) && (otherNode.getItemTypeIds() != null))
            {
              	for(String otherSearchItemType : otherNode.getItemTypeIds().getItemTypeIds())
              	{
              		// Each pairing sets its id on the object returned by clone, not on node, so
              		// node stays unchanged for the next pairing.
              		JSONObject sourceNode = (JSONObject) node.clone();

              		// The other end gets no global search term; only the source carries
              		// searchText.
              		JSONObject otherNodeObj = createEntity(otherNode, otherSearchItemType, null);
              		if (otherNodeObj == null)
            			continue;
            		// Ids use the mapped type name, not the raw id. For example, mapped names
            		// party and account give account_target0, then party_source0, then the link id
            		// Link_party_source0_to_account_target0.
            		otherNodeObj.put("id", (String)otherNodeObj.get("type") + "_target" + targetInc++);
                    sourceNode.put("id", (String)sourceNode.get("type") + "_source" + sourceInc++);
              		jsonRequestArray.add(otherNodeObj);
              		jsonRequestArray.add(sourceNode);
              		if (linkNode != null)
              		{
                        JSONObject link = new JSONObject();
                        String type = "Link";
                        link.put("sourceid", sourceNode.get("id"));
                        link.put("targetid", otherNodeObj.get("id"));
                        link.put("type", type);
                        link.put("id", type + "_" + (String)sourceNode.get("id") + "_to_" + otherNodeObj.get("id"));
                        
                        if(logger.isDebugEnabled())
                          logger.debug(CLASS + "." + methodName + " Found source [" + searchItemType + "_source], target [" + otherSearchItemType + "_target] and link type [" + type + "]");
                        jsonRequestArray.add(link);
              		}
            	}
            }
          	else
          	{
          		jsonRequestArray.add(node);
          	}
        }
    }
    else
    {
        // This fallback carries only the search text. Filters on searchNode are not read in this
        // branch.
        JSONObject node = new JSONObject();

    	// No types specified, fall back to a global search
     	node.put("type", "Any");
     	node.put("id", "Any_source");
        
        if(logger.isDebugEnabled())
          logger.debug(CLASS + "." + methodName + " Found global search [" + searchText + "]");
        
        if(searchText != null && !searchText.isEmpty())
          node.put("globalsearch", searchText);
        
        jsonRequestArray.add(node);
    }
    
    jsonRequestObject.put("networksearch", jsonRequestArray);
    
    if(logger.isDebugEnabled())
      logger.debug(CLASS + "." + methodName + " Generated JSON [" + jsonRequestObject.toString() + "]");
    
    if(logger.isTraceEnabled())
      logger.trace(CLASS + "." + methodName + " exit()");
    
    return jsonRequestObject;
  }
  
  /**
   * Reads a JSON array of tables, each with a name and a details array, and makes one Type per
   * detail, tagged with its table's name. Missing name, id, description or stereotype fields stay
   * null. Each present field passes through a UTF-8 encode and decode before it is stored.
   */
  public static List<Type> parseTypeDetailAllJSON(String response)
  {
    final String methodName = "parseTypeDetailAllJSON";
    
    if(logger.isTraceEnabled())
      logger.trace(CLASS + "." + methodName + " entry(" + response + ")");
    
    List<Type> result = new ArrayList<Type>();

    try
    {
      JSONArray jsonArray = JSONArray.parse(response);
      
      if(JSONObject.isValidObject(jsonArray))
      {
        for(int tableIndex = 0; tableIndex < jsonArray.size(); tableIndex++)
        {
          JSONObject tableObject = (JSONObject)jsonArray.get(tableIndex);
          JSONArray typeDetailsArray = (JSONArray)tableObject.get(TYPE_DETAILS);
          for(int typeIndex = 0; typeIndex < typeDetailsArray.size(); ++typeIndex)
          {
            JSONObject item = (JSONObject)typeDetailsArray.get(typeIndex);
            Type type = new Type();
            
            // A table without a name makes toString() throw NullPointerException. That is not
            // caught here, because only IOException is.
            type.tableName = tableObject.get(TYPE_CODE_TABLE_NAME).toString();
            
            if(item.get(TYPE_DETAIL_NAME) != null)
              type.name = new String(item.get(TYPE_DETAIL_NAME).toString().getBytes("UTF-8"), "UTF-8");
            if(item.get(TYPE_DETAIL_ID) != null)
              type.id = new String(item.get(TYPE_DETAIL_ID).toString().getBytes("UTF-8"), "UTF-8");
            if(item.get(TYPE_DETAIL_DESCRIPTION) != null)
              type.description = new String(item.get(TYPE_DETAIL_DESCRIPTION).toString().getBytes("UTF-8"), "UTF-8");
            if (item.get(TYPE_DETAIL_STEREOTYPE) != null)
            	type.stereotype = new String(item.get(TYPE_DETAIL_STEREOTYPE).toString().getBytes("UTF-8"), "UTF-8");
            
            result.add(type);

            if(logger.isDebugEnabled())
              logger.debug(CLASS + "." + methodName + " JSON parser found type [" + type + "]");
          }
          
        }
        
        if(logger.isTraceEnabled())
          logger.trace(CLASS + "." + methodName + " exit()");
        
        return result;
      }
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
    
    if(logger.isTraceEnabled())
      logger.trace(CLASS + "." + methodName + " exit(Invalid JSON object)");
    
    // Reached only when the parsed array fails the validity check, and an empty list is returned
    // instead of null.
    return new ArrayList<Type>();
  }

  /**
   * Builds one entity node for a single item type id. It returns null for ids listed in
   * invalidTypeMap and throws for ids missing from the schema properties. The node id is the raw
   * item type id, and callers may overwrite it. searchNode.getItemTypeIds() must be non-null, and
   * both callers check this before the call. Filters become propertysearch in the same way as in
   * the network search builder.
   */
  private static JSONObject createEntity(
		  SearchNode searchNode,
		  String searchItemType, 
		  String searchText) throws ParseException 
  {
    final String methodName = "createEntity";
    
    if(logger.isTraceEnabled())
      logger.trace(CLASS + "." + methodName + " entry()");

    JSONObject node = new JSONObject();
    if (searchNode.getItemTypeIds().getItemTypeIds() != null)
    {
    	if (invalidTypeMap.containsKey(searchItemType))
    		return null; // skip over types listed in invalidTypeMap
    		
        String type = iapSchemaProperties.getProperty(searchItemType);
        if(type == null)
        {
        	throw new RuntimeException("Unable to find mapping from type identifer [" + searchItemType + "]");
        }
        node.put("type", type);
        node.put("id", searchItemType);
    }
    else
    {
   	 	node.put("type", "Any");
   	 	node.put("id", "Any_source");
    }

    if(logger.isDebugEnabled())
      logger.debug(CLASS + "." + methodName + " Found global search [" + searchText + "]");
    
    // A null or empty search text adds no globalsearch key. The property search builder passes
    // null for the other end for this reason.
    if(searchText != null && !searchText.isEmpty())
      node.put("globalsearch", searchText);
    
    FilterInfoList filterInfoEntriesList = searchNode.getFilterInfos();
    if(filterInfoEntriesList != null && filterInfoEntriesList.getFilterInfos() != null)
    {
      Iterator<FilterInfo> filterInfoEntriesIterator = filterInfoEntriesList.getFilterInfos().iterator();
 
      JSONArray propertySearchArray = new JSONArray();
      
      while(filterInfoEntriesIterator.hasNext())
      {
        JSONObject filterInfoObject = new JSONObject();
        FilterInfo filterInfoEntry = filterInfoEntriesIterator.next();
        
        filterInfoObject.put("style", filterInfoEntry.getFilterOperator().name());
        String propertyTypeId = filterInfoEntry.getPropertyTypeId();
        filterInfoObject.put("name", iapSchemaProperties.getProperty(propertyTypeId));
        JSONArray valuesArray = new JSONArray();
        
        List<PropertyValue> values = filterInfoEntry.getValues();
        for(PropertyValue value : values)
        {
          Object innerValue = value.getValue();
          
          if(value instanceof CompoundPropertyValue)
            valuesArray.add(getTimeStampInLocalTimeZone((CompoundPropertyValue)value));
          else
            valuesArray.add(innerValue);
        }
        
        filterInfoObject.put("values", valuesArray);
        
        propertySearchArray.add(filterInfoObject);
        
        node.put("propertysearch", propertySearchArray);

        if(logger.isDebugEnabled())
          logger.debug(CLASS + "." + methodName + " Found property search [" + filterInfoObject.toString() + "]");
      }
    }
    
    return node;
  }
  
  /**
   * Reads a compound value whose first two elements are a zone-less timestamp in
   * "yyyy-MM-dd'T'HH:mm:ss" form and a zone id. It returns the same instant written in the JVM's
   * default zone. For example, 12:00:00 in "UTC" on a JVM at +01:00 prints as ...T13:00:00+01:00,
   * which is then rewritten as ...T13:00:00GMT+01:00.
   */
  private static String getTimeStampInLocalTimeZone(CompoundPropertyValue timeStamp) throws ParseException
  {
    final String methodName = "getTimeStampInLocalTimeZone";
    
    if(logger.isTraceEnabled())
      logger.trace(CLASS + "." + methodName + " entry()");
    
    List<?> constituentValues = timeStamp.getElements();
    String timeStampString = (String) constituentValues.get(0);
    String timeZoneId = (String) constituentValues.get(1);

    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    // TimeZone.getTimeZone returns GMT for an id it does not recognise, so an unknown zone parses
    // the time as GMT instead of failing.
    TimeZone zone = TimeZone.getTimeZone(timeZoneId);
    format.setTimeZone(zone);

    Date date = null;

    // Text that does not match the pattern throws ParseException, which propagates through both
    // request builders to their callers.
    date = format.parse(timeStampString);

    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
 
    // Calendar.getInstance() uses the default zone, so the printed offset is the local one, not
    // the input zone.
    String transformedTimeStamp = DatatypeConverter.printDateTime(calendar);
     
    // Rewrite a trailing offset as GMT+hh:mm, or a trailing Z as UTC
    Pattern timeZonePattern = Pattern.compile("\\d+([+-]\\d+:\\d+)$", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
     
    Matcher matcher = timeZonePattern.matcher(transformedTimeStamp);
     
    // The pattern needs digits directly before a trailing +hh:mm or -hh:mm. Group 1 is just the
    // offset, so only that part gets the GMT prefix.
    if(matcher.find())
    {
       String match = matcher.group(1);
       String gmtString = "GMT" + match;
       transformedTimeStamp = transformedTimeStamp.replace(match, gmtString);
    }
    else if(transformedTimeStamp.endsWith("Z"))
       transformedTimeStamp = transformedTimeStamp.replace("Z", "UTC");
 
    if(logger.isTraceEnabled())
        logger.trace(CLASS + "." + methodName + " exit(" + transformedTimeStamp + ")");
     
    return transformedTimeStamp;
  }

  /**
   * Carries the target entity beside the source fields it inherits. parseNetworkSearchResponseJSON
   * adds one right after the two matching entity results.
   */
  public static class LinkFactSearchResult extends FactSearchResult
  {
    private String toItemType;
    private String toItemId;
    private String toItemSysId;
    
    public LinkFactSearchResult(String itemType, String itemId, String itemSysId, String toItemType, String toItemId, String toItemSysId)
    {
      super(itemType, itemId, itemSysId);
      this.toItemType = toItemType;
      this.toItemId = toItemId;
      this.toItemSysId = toItemSysId;
    }
    
    public String getToItemType()
    {
      return toItemType;
    }

    public String getToItemId()
    {
      return toItemId;
    }

    public String getToItemSysId()
    {
      return toItemSysId;
    }

  }

  /**
   * Holds the type, id and system id of one result, with no setters after construction. The system
   * id is "-1" when the response did not supply one.
   */
  public static class FactSearchResult
  {
    private String itemType;
    private String itemId;
    private String itemSysId;
    
    public FactSearchResult(String itemType, String itemId, String itemSysId)
    {
      this.itemType = itemType;
      this.itemId = itemId;
      this.itemSysId = itemSysId;
    }
    
    public String getItemType()
    {
      return itemType;
    }

    public String getItemId()
    {
      return itemId;
    }
    
    public String getItemSysId()
    {
      return itemSysId;
    }

  }
  
  /**
   * Holds one type detail, with public fields filled directly by parseTypeDetailAllJSON. Fields
   * absent from the response stay null.
   */
  public static class Type
  {
    public String tableName;
    public String id;
    public String name;
    public String description;
    public String stereotype;

    /**
     * Used in the parser's debug logging. Null fields print as "null".
     */
    public String toString()
    {
      return "{" +
            "tableName : " + this.tableName +
            ", id : " + this.id +
            ", stereotype : " + this.stereotype +
            ", name : " + this.name +
            ", description : " + this.description +
            "}";
    }
  }
}
