/*
 * Data model for querying resources by a list of groups, a locale and a key. groups starts as an
 * empty list, so callers can add to it directly, as I18nCollection does when it queries one group
 * with locale "*"; locale and key start as null.
 */
package com.ibm.cfm.i18n;

import com.ibm.cfm.rest.BaseDataImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A resource query by groups, locale and key.
 */
@SuppressWarnings("javadoc")
public class I18nQuery extends BaseDataImpl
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
//Properties
//*******************************************************************************************************************

public List<String> groups = new ArrayList<String>();
public String locale;
public String key;

//*******************************************************************************************************************
//Object Overrides
//*******************************************************************************************************************

@Override
public String toString()
{
  StringBuilder sb = new StringBuilder();
  // The groups list prints in its own format, for example groups=[g1, g2], and null fields print
  // as null.
  sb.append("ResourceQuery [groups=").append(groups).append(", locale=").append(locale).append(", key=").append(key).append("]");
  return sb.toString();
}


}
