/*
 * Holds a document's describing fields as public fields with same-named accessors, and its
 * four-argument constructor splits the name at its last dot into a base file name and an
 * extension.
 */
package com.ibm.cfm.foliodoc;

import com.ibm.cfm.rest.DataImpl;

public class Foliodoc extends DataImpl {
	
    private static final long serialVersionUID = 1L;
    public static final String COPYRIGHT =
    		"\n\nLicensed Materials - Property of IBM\n\n"+
    		"5725-P56\n\n"+
    		"(C) Copyright IBM Corp. 2015  All Rights Reserved\n\n"+
    		"US Government Users Restricted Rights - Use, duplication or disclosure restricted "+
    		"by GSA ADP Schedule Contract with IBM Corp.\n\n";
	public String name;
    public String type;
    public String fileName;
    public String fileExtension;
    public String directory;
    public String uniqueName;
    
    public Foliodoc(String name, String type, String directory, String uniqueName) {
    	this.name = name;
    	this.type = type;
    	this.directory = directory;
    	this.uniqueName = uniqueName;
    	// The name must not be null. For example, "report.final.pdf" gives fileName "report.final"
    	// and fileExtension "pdf", "readme" gives "readme" and "", and ".profile" gives "" and
    	// "profile".
    	int extPos = name.lastIndexOf(".", name.length());
    	if (extPos < 0) {
    		this.fileName = name;
    		this.fileExtension = "";
    	} else {
    		this.fileName = name.substring(0, name.lastIndexOf(".", name.length()));
    		this.fileExtension = name.substring(extPos + 1, name.length());
    	}
    }
    
    /**
     * This constructor and the one-argument one leave every field they don't set null, including
     * fileName and fileExtension.
     */
    public Foliodoc () {
    }

	public Foliodoc(String type) {
		this.type = type;
	}
	
	public String name() {
		return name;
	}
	
	public String type() {
		return type;
	}
	
	public String uniqueName() {
		return uniqueName;
	}
	
	public String directory() {
		return directory;
	}
	
	public String fileName() {
		return fileName;
	}

	public String fileExtension() {
		return fileExtension;
	}
	
	public String toString( ) {
		return "Folio document [name=" + name + " type=" + type + "]";
	}
}
