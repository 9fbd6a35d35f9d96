/*
 * Data model carrying one JSON string in the public field json, with the rest of its behavior
 * inherited from BaseDataImpl.
 */
package com.ibm.cfm.i18n;

import com.ibm.cfm.rest.BaseDataImpl;

/**
 * A query model holding a single i18n json string.
 */
@SuppressWarnings("javadoc")
public class I18nJsonQuery extends BaseDataImpl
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

public String json;

//*******************************************************************************************************************
//Object Overrides
//*******************************************************************************************************************

@Override
public String toString()
{
  StringBuilder sb = new StringBuilder();
  // The printed prefix is ResourceJsonQuery rather than the class name, so output shows that text;
  // a null json prints as null.
  sb.append("ResourceJsonQuery [json=").append(json).append("]");
  return sb.toString();
}


}
