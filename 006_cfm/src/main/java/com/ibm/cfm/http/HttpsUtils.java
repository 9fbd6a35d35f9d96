package com.ibm.cfm.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTP(s) request and response handling.
 * 
 */
public class HttpsUtils
{
    // The HTTP method types supported.
    public static enum Method {GET, POST, PUT, DELETE};
    
    // Credentials for the connection.  If null, then user is not validated.
    private Credentials credentials;
    
    // The target URL.
    private String url;

    // The HTTP method to be used for this connection.
    private Method method;
    
    // Query parameters that are appended to the URL
    private Map<String, List<String>> queryParameters = new HashMap<String, List<String>>();
    
    // A map of key/value pairs (HTTP headers) to add to the HTTP request.
    private Map<String, List<String>> headers = new HashMap<String,List<String>>();
    
    // A map of key/value pairs (cookies) to add to the HTTP request.
    private Map<String, String> cookies = new HashMap<String,String>();
    
    // Values used in the "set" functions.
    private static String ACCEPT_HEADER        = "application/json";
    private static String CONTENT_TYPE_HEADER  = "application/json";
    private static String USER_AGENT_HEADER    = "Mozilla/5.0 ( compatible )";
    
    // The content to be written for the HTTP method if it is POST or PUT.  This is optional.
    public String content;

    public class Result {
    	public int responseCode;
    	public String data;
		public String toString() {
			return String.format("Result [responseCode=%s, data=%s]", responseCode, data);
		}
    	
    }
    
    /**
     * Constructor.
     * 
     * <p>By default, HTTPS connections use the platform's default SSL certificate trust settings.
     */
    public HttpsUtils(Method method, String url) throws KeyManagementException, NoSuchAlgorithmException {
    	this(method, true, url);
    }
    /**
     * Constructor.
     * 
     * @param method
     * @param bypassCertificates
     * @param url
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     */
    public HttpsUtils(Method method, boolean bypassCertificates, String url) throws KeyManagementException, NoSuchAlgorithmException {
   		this(method, null, bypassCertificates, url);
	}
    /**
     * Constructor.
     * 
     * @param method
     * @param credentials
     * @param url
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     */
    public HttpsUtils(Method method, Credentials credentials, String url) throws KeyManagementException, NoSuchAlgorithmException {
    	this(method, credentials, true, url);
    }

    /**
     * Constructor of a client for several URLs, each opened with getConnection.
     */
    public HttpsUtils(Method method, Credentials credentials, boolean bypassCertificates)
            throws KeyManagementException, NoSuchAlgorithmException {
    	this(method, credentials, bypassCertificates, null);
    }

    /**
     * Constructor.
     * 
     * @param method
     * @param credentials
     * @param bypassCertificates
     * @param url
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     */
    public HttpsUtils(Method method, Credentials credentials, boolean bypassCertificates, String url)
            throws KeyManagementException, NoSuchAlgorithmException {

        this.method      	 = method;
        this.credentials 	 = credentials;
        this.url = url;

        if (credentials != null) {
			setHeader("Authorization", "Basic " + this.credentials.getBase64Credentials());
        }
        if (bypassCertificates) {
        	bypassCertificates();
        }

        setHeader("Accept", ACCEPT_HEADER);
        setHeader("Content-Type", CONTENT_TYPE_HEADER);
        setHeader("User-Agent", USER_AGENT_HEADER);
        setHeader("IBM-Session-ID", "1");
    }

	/**
	 * URL encode a string.
	 * 
	 * @param s The string to be encoded.
	 * @return The encoded string.
	 * @throws UnsupportedEncodingException 
	 */
	public static String encode(String s) throws UnsupportedEncodingException
	{
		return URLEncoder.encode(s, "UTF-8");
	}
    
    /**
     * Add a parameter to the HTTP request.
     * 
     * If the name already exists, the value is added to a list for that name.
     * Otherwise, the name is added with a new list containing the value.
     * 
     * @param name
     * @param value
     */
    public void addQueryParameter(String name, String value) {
    	HttpsUtils.addToMapMultiValues(queryParameters, name, value);
    }
    
    /**
     * Add a header to the HTTP request.
     * 
     * If the name already exists, the value is added to a list for that name.
     * Otherwise, the name is added with a new list containing the value.
     * 
     * @param name
     * @param value
     */
    public void addHeader(String name, String value) {
    	HttpsUtils.addToMapMultiValues(headers, name, value);
    }
    
    /**
     * Set a header to the HTTP request.
     * 
     * If the name already exists, the value is replaced.
     * Otherwise, the name is added with a new list containing the value.
     * 
     * @param name
     * @param value
     */
    public void setHeader(String name, String value) {
    	List<String> values = new ArrayList<String>(1);
    	values.add(value);
    	headers.put(name, values);
    }
    
    /**
     * Add a cookie to the HTTP request.
     * 
     * If the name already exists, the value is replaced.  Otherwise, the name is added.
     * 
     * @param name
     * @param value
     */
    public void addCookie(String name, String value) {
    	HttpsUtils.addToMapSingleValue(cookies, name, value);
    }
    
    /**
     * Make a https call.
     * 
     * @return the response code and data of the call
     * @throws IOException
     */
    public Result call() throws IOException {
    	
    	Result result = new Result();    	
    	
    	if (url != null) {
	    	// Construct the query parameters string to be appended to the URL.
	        String fullUrl = addQueryParameters(url, queryParameters);
	    
	        HttpsURLConnection con = getConnection(fullUrl);
	        
	        // If POST or PUT and there is any content, then write it to the output.
	        if ((method == Method.POST || method == Method.PUT) && content != null) {
	        	con.setDoOutput(true);
		        writeContent(con, content);
	        }
	        
	        // Issue the HTTP call.
	        con.connect();

	        // Put data in result
			result.responseCode = con.getResponseCode();
			try {
			  byte[] dataBytes = readContentAsByteArray(con);
	          result.data = new String(dataBytes, "UTF-8");
			} catch (Exception e) {
				result.data = null;
			}
			con.disconnect();
    	}
    	
        return result;
	}
    
 
    /**
     * Opens a connection to the URL with this client's headers, cookies and method; the caller
     * connects it.
     * 
     * @param url
     * @return the connection, not yet connected
     * @throws IOException
     */
    public HttpsURLConnection getConnection(String url) throws IOException {
        HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
        
        addHeaders(con, headers);
        addCookies(con, cookies);
       
        // Set caching and the HTTP method.
        con.setUseCaches(false);
        con.setRequestMethod(String.valueOf(method));
        con.setDoInput(true);
        return con;
    }
 
    /**
     * Add the headers to the HTTP request.
     * 
     * @param con
     * @param headers
     */
    private static void addHeaders(HttpsURLConnection con, Map<String, List<String>> headers ) {
        if (headers != null) {
            for (Map.Entry<String, List<String>> me : headers.entrySet()) {
            	String header = me.getKey();
				List<String> values = me.getValue();
				String value = convertListToCommaSeparatedString(values);

				con.setRequestProperty(header, value);
            }
        }
	}

	/**
     * Add the cookies to the header.
     * 
     * @param con
     * @param cookies
     */
    private static void addCookies(HttpsURLConnection con, Map<String, String> cookies) {

        StringBuilder sb = new StringBuilder();

        if (sb.length() > 0 && cookies != null && !cookies.isEmpty()) {
            sb.append("; ");
        }

        if (cookies != null) {
	        for (Iterator<Map.Entry<String, String>> i = cookies.entrySet().iterator(); i.hasNext();) {
	        	Map.Entry<String, String> me = i.next();
	        	String name = me.getKey();
	        	String value = me.getValue();
	
	            sb.append(name + "=" + value);
	
	            if (i.hasNext()) {
	                sb.append("; ");
	            }
	        }
        }

        if (sb.length() > 0) {
            con.setRequestProperty("Cookie", sb.toString());
        }
    }

    /**
     * Add all the query parameters to the URL.
     * 
     * @param url
     * @param queryParms
     * @return the URL with the query parameters appended
     * @throws UnsupportedEncodingException
     */
    private static String addQueryParameters(String url, Map<String, List<String>> queryParms) throws UnsupportedEncodingException {

        StringBuilder sb = new StringBuilder(url);

        if (queryParms != null && !queryParms.isEmpty()) {
            if (!sb.toString().endsWith("?")) {
                sb.append("?");
            }
            for (Iterator<Map.Entry<String, List<String>>> i = queryParms.entrySet().iterator(); i.hasNext();) {
            	Map.Entry<String, List<String>> me = i.next();
            	String name = me.getKey();
            	List<String> values = me.getValue();
            	
	            if (values != null && !values.isEmpty()) {
	            	for (Iterator<String> j = values.iterator(); j.hasNext();) {
	            		String value = j.next();
	            		sb.append(name + "=" + URLEncoder.encode(value, "UTF-8"));
		                if (j.hasNext()) {
		                    sb.append("&");
		                }
	            	}
	            } else {
	            	sb.append(name + "=");
	            }
	
	            if (i.hasNext()) {
	                sb.append("&");
	            }
	        }
        }

        return sb.toString();
    }
    
	/**
	 * Convert a list of objects to a string with the values separated by commas.
	 * 
	 * @param valueElements The list.
	 * @return The output string.
	 */
	private static String convertListToCommaSeparatedString(List<?> valueElements)
    {
        StringBuffer result = new StringBuffer();
        if (valueElements != null) {
	        for (Object element : valueElements) {
	            if (result.length() > 0) {
	                result.append(",");
	            }
	            result.append(element.toString());
	        }
        }

        return result.toString();
    }
    
    /**
	 * Add name/value to map if both values are not null.
     * If the map is null, a new local one is used.
     * 
     */
    private static void addToMapSingleValue(Map<String,String> map, String name, String value) {
    	if (map == null) {
    		map = new HashMap<String,String>();
    	}
	    if (name != null && value != null) {
		    map.put(name, value);
		}
    }
    
    /**
	 * Add name/value to map if both values are not null.
     * If the map already has the key, then the list for that key has the value added to it.
     * Otherwise, the key/value pair is added.
     * 
     * If the map is null, a new local one is used.
     */
    private static void addToMapMultiValues(Map<String,List<String>> map, String name, String value) {
    	if (map == null) {
    		map = new HashMap<String,List<String>>();
    	}
    	
	    if (name != null && value != null) {
	    	List<String> values = map.get(name);
	    	if (values == null) {
	    		values = new ArrayList<String>();
	    		map.put(name, values);
	    	}
	    	values.add(value);
	    }
    }
    
    /**
     * Read the content of a successful HTTP call into a byte array.
     */
    private static byte[] readContentAsByteArray(HttpURLConnection con) throws IOException
    {
		InputStream is = con.getInputStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();		
		byte[] buffer = new byte[1024];
		int count = is.read(buffer, 0, buffer.length);

		while (count != -1) {
			baos.write(buffer, 0, count);

			count = is.read(buffer, 0, buffer.length);
		}

		baos.flush();
		return baos.toByteArray();
    }
    
	/**
	 * Write content to the HTTP call's output.
	 */	
    private static void writeContent(HttpURLConnection con, String content) throws IOException
    {
        OutputStream	os	= con.getOutputStream();
        OutputStreamWriter osr = new OutputStreamWriter(os, "UTF-8");
        PrintWriter pw = new PrintWriter(osr);

        pw.write(content);
        pw.flush();
        pw.close();
    }
	
    /*
     * Installs the platform's default trust managers as the default
     * for HTTPS connections.
     */
    private void bypassCertificates() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            tmf.init((KeyStore) null);
        } catch (KeyStoreException e) {
            throw new KeyManagementException(e);
        }

        sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }
}
