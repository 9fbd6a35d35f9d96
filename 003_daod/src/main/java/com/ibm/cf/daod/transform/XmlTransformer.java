/*
 * Runs XSLT and identity transforms through the JAXP TransformerFactory and returns the result as
 * a string. Inputs come from classpath resources loaded with ResourceHelper, from an XML string or
 * from a DOM document. Each method builds a fresh factory and transformer per call, writes into a
 * StringWriter and turns any transform failure into an unchecked RuntimeException. The
 * resource-based methods close the streams they opened in a finally block, and the
 * stylesheet-based ones pass a name to the stylesheet as the filename parameter.
 */
package com.ibm.cf.daod.transform;

import com.garmetro.utils.ResourceHelper;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * XML Transformation helper methods
 *
 */
public final class XmlTransformer {
  static final public String COPYRIGHT =
    "\n\nLicensed Materials - Property of IBM\n\nPID 5725-P56\n\n(C) Copyright IBM Corp. 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

  //
  // Fields
  //
  private static Logger logger =
    LogManager.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger");
  private static String CLASS = XmlTransformer.class.getName();

  /**
   * Name of the stylesheet parameter set before each transform; a stylesheet reads it through a
   * matching xsl:param declaration.
   */
  private static final String PARAM_FILENAME = "filename";

  private XmlTransformer() {

  }

  /**
   * Applies the stylesheet resource named by transform to the XML resource named by xmlName, and
   * hands the XML resource name to the stylesheet as filename.
   */
  public static String transformSourceSystemXml(String transform, String xmlName) {
    String method = "transformSourceSystemXml";
    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " entry(" + transform + " : " + xmlName + ")");

    InputStream xmlStream = ResourceHelper.getResourceAsStream(xmlName);
    Source xmi = createSourceFromStream(xmlStream);

    InputStream xslStream = ResourceHelper.getResourceAsStream(transform);
    Source xsl = createSourceFromStream(xslStream);

    StringWriter stringWriter = new StringWriter();
    StreamResult streamResult = new StreamResult(stringWriter);

    TransformerFactory tFactory = TransformerFactory.newInstance();

    try {
      Transformer transformer = tFactory.newTransformer(xsl);
      transformer.setParameter(PARAM_FILENAME, xmlName);
      transformer.transform(xmi, streamResult);
    }

    catch (TransformerConfigurationException ex) {
      // TransformerConfigurationException is a subclass of TransformerException, so it has to be
      // caught first; both end up wrapped the same way.
      throw new RuntimeException(ex);
    }

    catch (TransformerException ex) {
      throw new RuntimeException(ex);

    } finally {
      // The stylesheet stream is closed before the XML stream; a close failure is rethrown as a
      // RuntimeException, which replaces any exception already leaving the try block.
      try {
        xslStream.close();
      }

      catch (Exception ex) {
        throw new RuntimeException(ex);
      }

      try {
        xmlStream.close();
      }

      catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }

    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " exit(" + stringWriter.toString() + ")");
    return stringWriter.toString();
  }

  /**
   * Applies a stylesheet resource to XML supplied as a string; unlike transformSourceSystemXml,
   * the filename parameter here receives the stylesheet's resource name, and only the stylesheet
   * stream is opened and closed.
   */
  public static String transformSourceXml(String transform, String xml) {
    String method = "transformSourceXml";
    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " entry(" + transform + " : " + xml + ")");

    // The string is parsed as characters, so an encoding named in its declaration is not applied.
    Source xmi = createSourceFromString(xml);

    InputStream xslStream = ResourceHelper.getResourceAsStream(transform);
    Source xsl = createSourceFromStream(xslStream);

    StringWriter stringWriter = new StringWriter();
    StreamResult streamResult = new StreamResult(stringWriter);

    TransformerFactory tFactory = TransformerFactory.newInstance();
    // Do not resolve external DTDs or entities referenced by the supplied XML
    try {
      tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    } catch (IllegalArgumentException ex) {
      // Attribute not supported by this transformer implementation
    }

    try {
      Transformer transformer = tFactory.newTransformer(xsl);
      transformer.setParameter(PARAM_FILENAME, transform);
      transformer.transform(xmi, streamResult);
    }

    catch (TransformerConfigurationException ex) {
      throw new RuntimeException(ex);
    }

    catch (TransformerException ex) {
      throw new RuntimeException(ex);

    } finally {
      try {
        xslStream.close();
      }

      catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }

    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " exit(" + stringWriter.toString() + ")");
    return stringWriter.toString();
  }

  /**
   * Uses newTransformer with no stylesheet, which gives the identity transform: the resource's XML
   * is parsed and written back out, so the result is the resource re-serialised as a string.
   */
  public static String transformSourceXmlFile(String file) {
    String method = "transformSourceXmlFile";
    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " entry(" + file + ")");

    InputStream xmlStream = ResourceHelper.getResourceAsStream(file);
    Source xmi = createSourceFromStream(xmlStream);

    StringWriter stringWriter = new StringWriter();
    StreamResult streamResult = new StreamResult(stringWriter);

    TransformerFactory tFactory = TransformerFactory.newInstance();

    try {
      Transformer transformer = tFactory.newTransformer();
      transformer.setParameter(PARAM_FILENAME, file);
      transformer.transform(xmi, streamResult);
    }

    catch (TransformerConfigurationException ex) {
      throw new RuntimeException(ex);
    }

    catch (TransformerException ex) {
      throw new RuntimeException(ex);

    } finally {
      try {
        xmlStream.close();
      }

      catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }

    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " exit(" + stringWriter.toString() + ")");
    return stringWriter.toString();
  }

  public static String transformSourceXmlDoc(Document xml) {
    String method = "transformSourceXmlDoc";
    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " entry()");

    StringWriter stringWriter = new StringWriter();

    TransformerFactory tFactory = TransformerFactory.newInstance();

    try {
      Transformer transformer = tFactory.newTransformer();
      // Nothing is opened here, so there is no finally block; the document is serialised with an
      // identity transformer, and the omit-declaration setting keeps the leading <?xml ...?> line
      // out of the output.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      transformer.transform(new DOMSource(xml), new StreamResult(stringWriter));
    }

    catch (TransformerConfigurationException ex) {
      throw new RuntimeException(ex);
    }

    catch (TransformerException ex) {
      throw new RuntimeException(ex);
    }

    if (logger.isTraceEnabled())
      logger.trace(CLASS + "." + method + " exit(" + stringWriter.toString() + ")");
    return stringWriter.toString();
  }

  /**
   * Wraps a stream with no system ID, so the source carries no base location of its own.
   */
  private static Source createSourceFromStream(InputStream inputStream) {
    return new StreamSource(inputStream);
  }

  private static Source createSourceFromString(String source) {
    return new StreamSource(new StringReader(source));
  }
}
