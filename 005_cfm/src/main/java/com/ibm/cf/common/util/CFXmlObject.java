package com.ibm.cf.common.util;

import com.ibm.cfm.logger.CommonLogger;
import com.ibm.cfm.logger.ISSLogger;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Reads the XML descriptors (content packs, industry use cases) into their JAXB classes.
 */
public class CFXmlObject {

	private static final ISSLogger logger = CommonLogger.singleton();
	private static final Class<CFXmlObject> thisClass = CFXmlObject.class;

	/**
	 * Unmarshals the XML text into an object of the given JAXB class. Text that is not well formed
	 * or whose root element is not the class's throws JAXBException.
	 */
	public static Object unmarshal(String xml, Class<?> type) throws JAXBException {
		final String fn = "unmarshal";
		try {
			logger.traceEntry(thisClass, fn);
			Object result = JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new StringReader(xml));
			if (logger.isTraceEnabled()) logger.trace(thisClass, fn, "result=" + result);
			return result;
		} finally {
			logger.traceExit(thisClass, fn);
		}
	}
}
