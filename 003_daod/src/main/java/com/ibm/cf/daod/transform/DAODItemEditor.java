/*
 * Fills in missing created and modified timestamps on an external-data item. The edit method reads
 * the item's two timestamps and, if either is null, builds one timestamp value through
 * createTimestamp. That value is then set as both timestamps on the item and on every card the
 * item holds.
 */
package com.ibm.cf.daod.transform;

import com.garmetro.apollo.common.jaxb.GregorianCalendarProvider;
import com.garmetro.apollo.common.jaxb.IGregorianCalendarProvider;
import com.garmetro.apollo.externaldata.connector.IExternalDataItemEditor;
import com.garmetro.apollo.externaldata.typeconversion.PropertyBag;
import com.garmetro.apollo.model.data.transport.Card;
import com.garmetro.apollo.model.data.transport.Item;
import com.garmetro.apollo.model.schema.transport.CompoundPropertyValue;
import com.garmetro.apollo.model.schema.transport.PropertyValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The Item Editor for adding created and modified timestamps to items and their cards.
 *
 * Only need to implement the edit method to add in the timestamp.
 * 
 */
public final class DAODItemEditor implements IExternalDataItemEditor {
  static final public String COPYRIGHT =
    "\n\nLicensed Materials - Property of IBM\n\nPID 5725-P56\n\n(C) Copyright IBM Corp. 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

  //
  // Fields
  //
  private static Logger logger =
    LogManager.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger");
  private static String CLASS = DAODItemEditor.class.getName();

  /**
   * Converts epoch milliseconds into a calendar whose string form becomes the timestamp text; one
   * provider is kept per editor instance.
   */
  private final IGregorianCalendarProvider mGregorianCalendarProvider =
    new GregorianCalendarProvider();

  /**
   * Always written as the second element of the timestamp values built by createTimestamp.
   */
  private static final String UTC = "UTC";

  public DAODItemEditor() {
  }

  public void edit(Item item, Collection<PropertyBag> pbs) {
    String method = "edit";

    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " entry()");

    // Add timestamps where not already set
    PropertyValue created = item.getCreatedTimestamp();
    PropertyValue modified = item.getModifiedTimestamp();

    // If either timestamp is missing, both are replaced, so an item that already had a created
    // value gets it overwritten with the current time as well. When both are present, neither the
    // item nor its cards are touched, even if a card lacks its own timestamps.
    if (created == null || modified == null) {
      // Taken at the time of the edit. The item and all its cards share one PropertyValue instance.
      PropertyValue now = createTimestamp(Calendar.getInstance());

      item.setCreatedTimestamp(now);
      item.setModifiedTimestamp(now);

      for (Card card : item.getCards()) {
        card.setCreatedTimestamp(now);
        card.setModifiedTimestamp(now);
      }
    }

    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " exit()");
  }


  /**
   * Builds a four-element compound value in this order: the formatted time, the zone name, the
   * string false, and the same formatted time again. Because nowString is computed once, a single
   * call yields a list such as [t, UTC, false, t] in which both t strings are identical.
   */
  private CompoundPropertyValue createTimestamp(Calendar now) {
    String method = "createTimestamp";

    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " entry()");

    String nowString = mGregorianCalendarProvider.createSpecifiedTimeGregorianCalendar(
        now.getTimeInMillis()).toString();

    List<String> timestamp = new ArrayList<String>();
    timestamp.add(nowString);
    timestamp.add(UTC);
    timestamp.add(Boolean.FALSE.toString());
    timestamp.add(nowString);

    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " exit()");

    return new CompoundPropertyValue(timestamp);
  }
}
