package com.ibm.cfm.fileservices;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * A store of documents, each named within a parent folder. Lifecycle: init, open, the document
 * calls, close, deinit.
 */
public interface FileServices {

	/** Sets the store up from its properties. */
	public boolean init(Properties properties) throws FileServicesException;

	public void deinit();

	/** Opens the store for the user. */
	public boolean open(String userId) throws FileServicesException;

	public void close() throws FileServicesException;

	/** Stores the stream as the document; an existing one is replaced only when isOverwrite is set. */
	public boolean putDocument(String name, InputStream documentStream, String parent, boolean isOverwrite) throws FileServicesException;

	/** The document's content, or null when there is no such document. */
	public InputStream getDocument(String name, String parent) throws FileServicesException;

	/** The names of the parent's documents. */
	public List<String> listDocuments(String parent) throws FileServicesException;

	/** Deletes the document; false when there is no such document. */
	public boolean deleteDocument(String name, String parent) throws FileServicesException;
}
