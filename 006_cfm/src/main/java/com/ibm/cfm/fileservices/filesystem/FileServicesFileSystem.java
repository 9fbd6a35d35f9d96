/*
 * Stores documents as files under one root directory, each at root/parent/name. init must run
 * first: it takes the root from the "rootDirectory" property, or the default when that is missing
 * or empty, creates it if needed and rejects a path that is not a directory. putDocument,
 * getDocument, listDocuments and deleteDocument all build their paths from that root and pass them
 * through inRoot, which compares canonical paths so "." and ".." segments cannot reach outside it.
 * open only records the user id, and deinit and close do nothing.
 */
package com.ibm.cfm.fileservices.filesystem;

import com.ibm.cfm.fileservices.FileServices;
import com.ibm.cfm.fileservices.FileServicesException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * FileServices implementation for file system.
 */
public class FileServicesFileSystem implements FileServices {
	
	/**
	 * Used as the root whenever init gets no usable "rootDirectory" property.
	 */
	private final String DEFAULT_ROOT_DIRECTORY_NAME = "/opt/IBM/icfm/foliodoc";
	
	private Properties _initProperties;

	// Actual File Directory
	private File _rootDirectory;
	
	private String _user; 

	/**
	 * Constructor
	 */
	public FileServicesFileSystem() {
	}

	/* (non-Javadoc)
	 * @see com.ibm.cfm.fileservices.FileServices#init(java.util.Properties)
	 */
	public boolean init(Properties properties) throws FileServicesException {
		_initProperties = properties;
		// Specify the files root directory name.
		String rootDirName = _initProperties.getProperty("rootDirectory");
		// Null and empty values both fall back, so rootDirectory="" also yields the default root.
		if (rootDirName == null || rootDirName.length() == 0) {
			rootDirName = DEFAULT_ROOT_DIRECTORY_NAME;
		}
		_rootDirectory = new File(rootDirName);
		// Does it exist?
		if (!_rootDirectory.exists()) {
			boolean madeDirs = _rootDirectory.mkdirs();
			if (!madeDirs) {
				throw new FileServicesException("Can't create directory " + rootDirName);
			}
		}
		// Is it a directory (and not a file)?
		if (!_rootDirectory.isDirectory()) {
			throw new FileServicesException(rootDirName + " is not a directory");
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see com.ibm.cfm.fileservices.FileServices#deinit()
	 */
	public void deinit() {
	}

	/* (non-Javadoc)
	 * @see com.ibm.cfm.fileservices.FileServices#open(java.lang.String)
	 */
	public boolean open(String userId) throws FileServicesException {
		_user = userId;
		return true;
	}

	/* (non-Javadoc)
	 * @see com.ibm.cfm.fileservices.FileServices#close()
	 */
	public void close() throws FileServicesException {
	}

	/* (non-Javadoc)
	 * @see com.ibm.cfm.fileservices.FileServices#putDocument(java.lang.String, java.io.InputStream, java.lang.String, boolean)
	 */
	public boolean putDocument(String name, InputStream documentStream, String parent, boolean isOverwrite) throws FileServicesException {

		FileOutputStream fos = null;
		try {
			// The path is joined with "/" and then checked, so a parent such as "../etc" that
			// resolves outside the root throws before anything is created.
			File document = inRoot(new File(_rootDirectory + "/" + parent + "/" + name));
			// Missing parent folders are created here, while an existing file with isOverwrite
			// false throws before the output stream opens, leaving its content untouched.
			if (!document.exists()) {
				document.getParentFile().mkdirs();
				document.createNewFile();
			} else if(!isOverwrite) {
				throw new FileServicesException("Document already exists");
			}
			// Opening the stream truncates an existing file, so an overwrite replaces the old
			// content entirely.
			fos = new FileOutputStream(document);
			int bytesRead = 0;
			do {
				byte[] buffer = new byte[4096];
				bytesRead = documentStream.read(buffer);
				if (bytesRead > 0) {
					fos.write(buffer, 0, bytesRead);
				}
			} while (bytesRead > 0);
			// Closing here surfaces write errors as FileServicesException, and the finally block
			// closes again on the exception path, where close errors are ignored.
			fos.close();
		} catch (IOException e) {
			// The caller's documentStream is never closed here, so the caller keeps ownership of
			// it.
			throw new FileServicesException(e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.ibm.cfm.fileservices.FileServices#getDocument(java.lang.String, java.lang.String)
	 */
	public InputStream getDocument(String name, String parent) throws FileServicesException {

		try {
			// A missing folder throws, while a missing or non-file document returns null.
			File documentFolder = new File(_rootDirectory + "/" + parent);
			if ((!documentFolder.exists()) || (!documentFolder.isDirectory())) {
				throw new FileServicesException(documentFolder.getAbsolutePath() + " is not a folder");
			}
			String documentFileName = _rootDirectory + "/" + parent + "/" + name;
			File document = inRoot(new File(documentFileName));
			if (!document.exists() || !document.isFile()) {
				return null;
			}
			// The caller owns the returned stream and must close it.
			return new FileInputStream(document);
		} catch (FileNotFoundException e) {
			// Covers a file that disappears or cannot be opened after the checks, which is also
			// reported as null.
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.cfm.fileservices.FileServices#listDocuments(java.lang.String)
	 */
	public List<String>  listDocuments(String parent) throws FileServicesException {
		List<String> fileNames = new ArrayList<String>();
		String documentFileName;

		// A folder that does not exist yields an empty list rather than an error.
		File baseDirectory = inRoot(new File(_rootDirectory + "/" + parent));
		if (baseDirectory == null || (!baseDirectory.exists()) || (!baseDirectory.isDirectory())) {
			return fileNames;
		}
		// Names of subfolders are listed too, in the order listFiles returns them.
		File[] folioDocuments = baseDirectory.listFiles();
		for (File file : folioDocuments) {
			documentFileName  = file.getName();
			fileNames.add(documentFileName);
		}
		return fileNames;
	}

	@Override
	public boolean deleteDocument(String name, String parent) throws FileServicesException {
		File baseDirectory = inRoot(new File(this._rootDirectory + "/" + parent));
		File documentToDelete = null;
		if (baseDirectory == null || (!baseDirectory.isDirectory())) {
			return false;
		}
		// The document is found by exact name among the folder's entries, so only a direct child
		// of the folder matches, and a matching folder returns false below.
		File[] folioDocuments = baseDirectory.listFiles();
		for (File existingDocument : folioDocuments) {
			if (existingDocument.getName().equals(name)) {
				documentToDelete = existingDocument;
				break;
			}
		}
		if (documentToDelete == null || (!documentToDelete.isFile())) {
			return false;
		}
		try {
			// Prints the probed content type to standard output, and a probe failure is ignored so
			// deletion still goes ahead.
			System.out.println("Content-Type: " + Files.probeContentType(Paths.get(documentToDelete.getAbsolutePath())));
		} catch (IOException e) {
		}
		// Returns false when the file system refuses the delete.
		return documentToDelete.delete();
	}

	/**
	 * The file itself, if it is the root directory or lies below it once "." and ".." are resolved.
	 */
	private File inRoot(File file) throws FileServicesException {
		try {
			// Canonical paths resolve "." and ".." and symbolic links before comparing.
			String rootPath = _rootDirectory.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The separator suffix stops a sibling sharing the prefix from passing, e.g. root
			// /opt/doc does not accept /opt/docs/a.
			if (filePath.equals(rootPath) || filePath.startsWith(rootPath + File.separator)) {
				return file;
			}
		} catch (IOException e) {
			throw new FileServicesException(e);
		}
		throw new FileServicesException(file.getPath() + " is not below " + _rootDirectory.getPath());
	}
}
