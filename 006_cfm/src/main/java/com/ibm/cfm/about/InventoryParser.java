package com.ibm.cfm.about;

import com.ibm.cfm.logger.AboutLogger;
import com.ibm.cfm.logger.ISSLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class to parse the Inventory files in the CFM folder.
 */
class InventoryParser {
  public static final String COPYRIGHT =
      "\n\n" +
      "Licensed Materials - Property of IBM\n" +
      "\n" +
      "5725-P56\n" +
      "\n" +
      "(C) Copyright IBM Corp. 2015  All Rights Reserved\n" +
      "\n" +
      "US Government Users Restricted Rights - Use, duplication or " +
      "disclosure restricted by GSA ADP Schedule Contract with " +
      "IBM Corp.\n\n";

  private static final ISSLogger logger = AboutLogger.singleton();
  private String rootDir;

  InventoryParser() throws NamingException {
    this(null);
  }

  InventoryParser(String rootDir) throws NamingException {
    final String methodName = "InventoryParser";
    final boolean isTraceEnabled = logger.isTraceEnabled();
    try {
      logger.traceEntry(this, methodName);
      // A null root is resolved through JNDI, and a failed lookup throws NamingException to the
      // caller. If the lookup yields null, the root becomes "/".
      if (rootDir == null) {
        InitialContext ic = new InitialContext();
        rootDir = (String) ic.lookup("cell/persistent/CFM_INSTALL_ROOT");
        ic.close();
      }
      if (isTraceEnabled) {
        logger.trace(this, methodName, "rootDir=" + rootDir);
      }
      if (rootDir == null) {
        this.rootDir = "";
      } else {
        this.rootDir = rootDir.trim();
      }
      // Guarantees a trailing slash, so gatherFolders can append ".." directly.
      if (!this.rootDir.endsWith("/")) {
        this.rootDir += "/";
      }
    } finally {
      logger.traceExit(this, methodName);
    }
  }

  /**
   * Parses the input XML file as specified by {@code file} and return
   * {@code Document} object.
   *
   * @param file an xml file
   * @return {@code Document} object
   * @throws Exception if the file does not exist or is not a file, or it
   *            cannot be read
   */
  protected Document getDocument(File file) throws Exception {
    final String methodName = "parse";
    final boolean isTraceEnabled = logger.isTraceEnabled();
    try {
      logger.traceEntry(this, methodName);
      if (isTraceEnabled) {
        logger.trace(this, methodName, "file=" + file);
      }
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities from the parsed files
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document doc = db.parse(file);
      // Normalizing merges adjacent text nodes, so getTextContent returns one joined string.
      doc.getDocumentElement().normalize();
      if (isTraceEnabled) {
        logger.trace(this, methodName, "result=" + doc);
      }
      return doc;
    } catch (Exception e) {
      logger.exception(this, methodName, e);
      throw e;
    } finally {
      logger.traceExit(this, methodName);
    }
  }

  /**
   * Gather nodes from input XML doc with node names defined in
   * {@code tag} and return a {@code List} of {@code Element} objects.
   *
   * @param doc {@code Document} to be searched for nodes with name equal
   *          to that specified in {@code tag}.
   * @param tag node name.
   *
   * @return {@code List} of {@code Element} objects
   */
  protected List<Element> getElements(Document doc, String tag) {
    final String methodName = "gatherFolders";
    final boolean isTraceEnabled = logger.isTraceEnabled();
    try {
      logger.traceEntry(this, methodName);
      if (isTraceEnabled) {
        logger.trace(this, methodName, "doc=" + doc);
        logger.trace(this, methodName, "tag=" + tag);
      }
      List<Element> result = new ArrayList<Element>();
      try {
        // Matches descendants of the whole document in document order. On error, the exception is
        // logged and whatever was collected so far is returned, never null.
        NodeList nList = doc.getElementsByTagName(tag);
        for (int i = 0; i < nList.getLength(); i++) {
          Node node = nList.item(i);
          if (node.getNodeType() == Node.ELEMENT_NODE) {
            result.add( (Element) node);
          }
        }
      } catch (Exception e) {
        logger.exception(this, methodName, e);
      }
      if (isTraceEnabled) {
        logger.trace(this, methodName, "result=" + result);
      }
      return result;
    } finally {
      logger.traceExit(this, methodName);
    }
  }

  /**
   * Returns the first element matching the specified tag in the input
   * document.
   *
   * @param doc {@code Document}
   * @param tag node name
   *
   * @return {@code Element}, or null if none matches
   */
  protected Element getFirstElement(Document doc, String tag) {
    final String methodName = "getFirstElement";
    final boolean isTraceEnabled = logger.isTraceEnabled();
    try {
      logger.traceEntry(this, methodName);
      if (isTraceEnabled) {
        logger.trace(this, methodName, "doc=" + doc);
        logger.trace(this, methodName, "tag=" + tag);
      }
      Element result = null;
      try {
        List<Element> elements = getElements(doc, tag);
        // Returns the first match in document order, or null when the tag is absent.
        if (!elements.isEmpty()) {
          result = elements.get(0);
        }
      } catch (Exception e) {
        logger.exception(this, methodName, e);
      }
      if (isTraceEnabled) {
        logger.trace(this, methodName, "result=" + result);
      }
      return result;
    } finally {
      logger.traceExit(this, methodName);
    }
  }

  /**
   * Returns the text content of the first element matching the specified
   * tag in the input document.
   *
   * @param doc {@code Document}
   * @param tag node name
   *
   * @return text content, or null if no element matches
   */
  protected String getFirstElementTextContent(Document doc, String tag) {
    final String methodName = "getFirstElementTextContent";
    final boolean isTraceEnabled = logger.isTraceEnabled();
    try {
      logger.traceEntry(this, methodName);
      if (isTraceEnabled) {
        logger.trace(this, methodName, "doc=" + doc);
        logger.trace(this, methodName, "tag=" + tag);
      }
      String result = null;
      try {
        Element element = getFirstElement(doc, tag);
        if (element != null) {
          result = element.getTextContent();
        }
      } catch (Exception e) {
        logger.exception(this, methodName, e);
      }
      if (isTraceEnabled) {
        logger.trace(this, methodName, "result=" + result);
      }
      return result;
    } finally {
      logger.traceExit(this, methodName);
    }
  }

  /**
   * Returns the value of the given attribute of the first element matching
   * the specified tag in the input document.
   *
   * @param doc {@code Document}
   * @param tag node name
   * @param attribute attribute name
   *
   * @return attribute value, or null if missing or blank
   */
  protected String getFirstElementAttribute(
      Document doc, String tag, String attribute) {
    final String methodName = "getFirstElementAttribute";
    final boolean isTraceEnabled = logger.isTraceEnabled();
    try {
      logger.traceEntry(this, methodName);
      if (isTraceEnabled) {
        logger.trace(this, methodName, "doc=" + doc);
        logger.trace(this, methodName, "tag=" + tag);
        logger.trace(this, methodName, "attribute=" + attribute);
      }
      String result = null;
      try {
        Element element = getFirstElement(doc, tag);
        if (element != null) {
          result = element.getAttribute(attribute);
          // A missing attribute comes back from DOM as an empty string. Blank values are mapped to
          // null so callers only need a null check.
          if (result != null && result.trim().length() == 0) {
            result = null;
          }
        }
      } catch (Exception e) {
        logger.exception(this, methodName, e);
      }
      if (isTraceEnabled) {
        logger.trace(this, methodName, "result=" + result);
      }
      return result;
    } finally {
      logger.traceExit(this, methodName);
    }
  }

  /**
   * Returns the attribute value, or null when the element is null or the value is missing or
   * blank. Errors are logged, not thrown.
   */
  protected String getAttribute(Element element, String attribute) {
    final String methodName = "getAttribute";
    final boolean isTraceEnabled = logger.isTraceEnabled();
    try {
      logger.traceEntry(this, methodName);
      if (isTraceEnabled) {
        logger.trace(this, methodName, "element=" + element);
        logger.trace(this, methodName, "attribute=" + attribute);
      }
      String result = null;
      if (element != null) {
        try {
          result = element.getAttribute(attribute);
          if (result != null && result.trim().length() == 0) {
            result = null;
          }
        } catch (Exception e) {
          logger.exception(this, methodName, e);
        }
      }
      if (isTraceEnabled) {
        logger.trace(this, methodName, "result=" + result);
      }
      return result;
    } finally {
      logger.traceExit(this, methodName);
    }
  }

  /**
   * Gather folders to be searched for inventory files.
   *
   * @return a {@code List} of {@code File}.
   */
  private List<File> gatherFolders() {
    final String methodName = "gatherFolders";
    final boolean isTraceEnabled = logger.isTraceEnabled();
    try {
      logger.traceEntry(this, methodName);
      List<File> result = new ArrayList<File>();
      if (rootDir != null && rootDir.trim().length() > 0) {
        String parentDir = rootDir.trim();
        if (!parentDir.startsWith("/")) {
          parentDir = "/" + parentDir;
        }
        if (!parentDir.endsWith("/")) {
          parentDir = parentDir + "/";
        }
        // split keeps the leading empty token and drops trailing ones. For "/a/b/c/d/" the tokens
        // are "", a, b, c, d, five in all, so the search starts two levels up at "/a/b". Any other
        // depth, e.g. "/opt/x/", goes one level up to "/opt".
        String[] tokens = parentDir.split("/");
        // Each folder is searched for a child named by subdir, e.g. "<folder>/swidtag", and only
        // files whose names end with extension are kept. The suffix match is case-sensitive.
        if (tokens.length == 5) {
          parentDir += "../..";
        } else {
          parentDir += "..";
        }

        List<File> offering = new ArrayList<File>();
        try {
          File root = new File(parentDir);
          if (root.exists()) {
            File files[] = root.listFiles();
            for (File child : files) {
              if (child.isDirectory()) {
                offering.add(child);
              }
            }
          }
        } catch (Exception e) {
          logger.exception(this, methodName, e);
        }

        // The result holds the direct subfolders of the parent first, then the subfolders one
        // level below them. So two levels of folders are searched.
        result.addAll(offering);

        try {
          for (File folder : offering) {
            File files[] = folder.listFiles();
            if (files == null) {
              continue;
            }
            for (File child : files) {
              if (child.isDirectory()) {
                result.add(child);
              }
            }
          }
        } catch (Exception e) {
          logger.exception(this, methodName, e);
        }
      }
      if (isTraceEnabled) {
        logger.trace(this, methodName, "result=" + result);
      }
      return result;
    } finally {
      logger.traceExit(this, methodName);
    }
  }

  /**
   * Gather all the inventory files under the inventory folders identified
   * by {@code gatherFolders()}.
   *
   * @return a {@code List} of {@code File} objects.
   */
  protected List<File> gatherFiles(final String subdir,
                                   final String extension) {
    final String methodName = "gatherFiles";
    final boolean isTraceEnabled = logger.isTraceEnabled();
    try {
      logger.traceEntry(this, methodName);
      List<File> result = new ArrayList<File>();
      // Per-folder failures are logged and that folder is skipped. Files from the other folders
      // are still returned, with no de-duplication.
      for (File folder : gatherFolders()) {
        try {
          File dir =
              new File(folder.toString() + "/" + subdir);
          FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
              return name.endsWith(extension);
            }
          };
          File files[] = dir.listFiles(filter);
          // listFiles returns null when the directory is missing or is not a directory. That
          // folder is then skipped, just like an empty one.
          if (files == null || files.length == 0) {
            if (isTraceEnabled) {
              String message = extension + " file not found in " + folder;
              logger.trace(this, methodName, message);
            }
            continue;
          }
          result.addAll(Arrays.asList(files));
        } catch (Exception e) {
          logger.exception(this, methodName, e);
        }
      }
      if (isTraceEnabled) {
        logger.trace(this, methodName, "result=" + result);
      }
      return result;
    } finally {
      logger.traceExit(this, methodName);
    }
  }

}
