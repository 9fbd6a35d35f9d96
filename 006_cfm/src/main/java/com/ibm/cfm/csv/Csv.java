/*
 * Holds the descriptive fields of one CSV file (name, type, directory, unique name) and splits the
 * name into a base file name and an extension when built from a full name. It extends DataImpl,
 * and its accessors return the public fields directly. toString includes only name and type.
 */
package com.ibm.cfm.csv;

import com.ibm.cfm.rest.DataImpl;

/**
 * This class provides the model for the Csv object
 */
public class Csv extends DataImpl {

	private static final long serialVersionUID = 1L;

	public final static String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n5725-P56\n\n(C) Copyright IBM Corp. 2015  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";	
	
	public String name;  
	
	public String type;  
	
	public String fileName;  
	
	public String fileExtension;  
	
	public String directory;
        
    public String uniqueName;
	
	/**
	 * Splits name at its last dot. For example, "sales.2015.csv" gives fileName "sales.2015" and
	 * fileExtension "csv". A null name throws NullPointerException, and a name without any dot
	 * makes the substring call throw StringIndexOutOfBoundsException.
	 */
	public Csv(String name, String type, String directory, String uniqueName){
		super();
		this.name = name;
		this.type = type;
		this.directory = directory;
                this.uniqueName = uniqueName;
		int index = name.lastIndexOf(".", name.length());
		this.fileName = name.substring(0,name.lastIndexOf(".", name.length()));
		this.fileExtension = name.substring(index+1, name.length());
		
	}	
	
	/**
	 * Leaves all fields null.
	 */
	public Csv() {
		super();
	}
	
	/**
	 * Sets only type, so name, directory and the derived parts remain null.
	 */
	public Csv(String type) {
		super();
		this.type = type;
	}

	public String name() {
		return this.name;
	}

	public String type() {
		return this.type;
	}
        
    public String uniqueName() {
        return this.uniqueName;
    }
    
    public String directory() {
        return this.directory;
    }
    
    public String fileName() {
        return this.fileName;
    }
    
    public String fileExtension() {
        return this.fileExtension;
    }

	public String toString(){
		return "Csv [name=" + name +
				" type=" + type + "]";
	}

}
