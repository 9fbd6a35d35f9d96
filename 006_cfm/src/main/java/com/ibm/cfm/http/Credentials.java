package com.ibm.cfm.http;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import javax.xml.bind.DatatypeConverter;

/**
 * This is data structure to hold credentials information including the
 * userid and password.
 */
public class Credentials implements Serializable {
    private static final long serialVersionUID = 1L;
    public String userId;
    public String password;
    
    // Derived values
    private String base64Credentials;
    
    /**
     * Constructor.
     * 
     * @param userId - user id
     * @param password - password
     * @throws UnsupportedEncodingException
     */
    public Credentials(String userId, String password) throws UnsupportedEncodingException {
        this.userId      = userId;
        this.password    = password;

        this.base64Credentials = base64Encode(userId, password);
    }
    
    public static String base64Encode(String str) throws UnsupportedEncodingException
    {
        return DatatypeConverter.printBase64Binary(str.getBytes("UTF-8"));
    }
    
    public static String base64Encode(String userId, String password) throws UnsupportedEncodingException
    {
        return base64Encode(userId + ":" + password);
    }
    
    /**
     * @return the base64Credentials
     */
    public String getBase64Credentials()
    {
        return base64Credentials;
    }
    
    /**
     * Return a string representation of this object
     */
    public String toString()
    {
        return String.format("Credentials [userId=%s]", userId);
    }

}
