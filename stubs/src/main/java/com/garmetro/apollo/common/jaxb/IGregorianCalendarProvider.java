// Stand-in for the analysis platform's common API: makes XML calendar values.
package com.garmetro.apollo.common.jaxb;

import javax.xml.datatype.XMLGregorianCalendar;

public interface IGregorianCalendarProvider {
    XMLGregorianCalendar createSpecifiedTimeGregorianCalendar(long millis);
}
