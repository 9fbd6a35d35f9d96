/*
 * Sends one HTTP GET or POST to a URL, with optional request headers and an optional UTF-8 body,
 * and returns the response body as a single string. Both public methods delegate to one private
 * routine that opens the connection, sets the headers, writes any body, reads the reply and closes
 * everything in a finally block. It returns null for an empty URL or for any status other than
 * 200. Every checked or runtime failure reaches the caller wrapped in a RuntimeException.
 */
package com.ibm.cf.daod.ws;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public final class WebServicesClient {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nPID 5725-P56\n\n(C) Copyright Example Corp. 2013, 2014  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

    /**
     * All trace and debug output goes to this fixed logger name, not to one derived from this
     * class.
     */
    private static Logger logger = LogManager.getLogger("com.garmetro.apollo.externaldata.internal.ExternalDataLogger");
    private static String CLASS = WebServicesClient.class.getName();

    private WebServicesClient() {
    }

    /**
     * Always sends a body, so the Content-Type and Accept headers set below replace any caller
     * values for those keys.
     */
    public static String wsCallPOST(String strAPIURL, Map<String, String> props, String data) {
        return wsCallMethod(strAPIURL, "POST", props, data);
    }

    public static String wsCallGET(String strAPIURL, Map<String, String> props) {
        // A null body means no output stream is opened and no Content-Type or Accept header is
        // added.
        return wsCallMethod(strAPIURL, "GET", props, null);
    }

    private static String wsCallMethod(String strAPIURL, String strMethod, Map<String, String> props, String data) {

        final String METHOD = "wsCallMethod";
        if (logger.isTraceEnabled()) {
            logger.trace(CLASS + "." + METHOD + " entry(" + strAPIURL + " : " + strMethod + ")");
        }
        HttpURLConnection connection = null;
        BufferedReader responseBuf = null;
        String jsonOutput = null;

        try {
            // An empty URL returns null without connecting, while a null URL throws
            // NullPointerException here, which the catch block wraps.
            if (strAPIURL.length() > 0) {
                connection = (HttpURLConnection) (new URL(strAPIURL)).openConnection();
                connection.setRequestMethod(strMethod);

                if (props != null) {
                    // Caller headers are applied first, so setRequestProperty for Content-Type and
                    // Accept later overwrites same-named entries whenever a body is present.
                    for (String key : props.keySet()) {
                        connection.setRequestProperty(key, props.get(key));
                        if (logger.isDebugEnabled()) {
                            logger.debug(CLASS + "." + METHOD + " Setting [" + key + "]");
                        }
                    }
                }
                if (data != null) {
                    OutputStream os;
                    // Output must be enabled before getOutputStream, or HttpURLConnection throws
                    // ProtocolException.
                    connection.setDoOutput(true);
                    // A body starting with '<' is sent as XML, anything else as JSON
                    if (data.startsWith("<")) {
                        connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
                    } else {
                        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    }
                    connection.setRequestProperty("Accept", "application/json; charset=UTF-8");
                    os = connection.getOutputStream();
                    os.write(data.getBytes("UTF-8"));
                    os.flush();
                }
                // Reading the status code is what completes the request and receives the reply.
                int responseCode = connection.getResponseCode();
                if (logger.isDebugEnabled()) {
                    logger.debug(CLASS + "." + METHOD + " " + strAPIURL + ", " + strMethod + ", responseCode=" + responseCode);
                }
                // Only exactly 200 counts as success, so a 201 or 204 also yields null.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    responseBuf = new BufferedReader(new InputStreamReader((connection.getInputStream()), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String output = null;
                    // readLine drops line terminators, so a body of "{", "\"a\":1", "}" on three
                    // lines comes back as {"a":1}.
                    while ((output = responseBuf.readLine()) != null) {
                        sb.append(output);
                    }
                    jsonOutput = sb.toString();
                    if (logger.isTraceEnabled()) {
                        logger.trace(CLASS + "." + METHOD + " exit(" + jsonOutput + ")");
                    }
                } else {
                    jsonOutput = null;
                    if (logger.isTraceEnabled()) {
                        logger.trace(CLASS + "." + METHOD + " exit(" + "Invalid Service URL)");
                    }
                }
            } else {
                jsonOutput = null;
                if (logger.isTraceEnabled()) {
                    logger.trace(CLASS + "." + METHOD + " exit(" + "Invalid Service URL)");
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // A failure while closing is wrapped as well and replaces any exception already thrown
            // from the try block.
            try {
                if (responseBuf != null) {
                    responseBuf.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return jsonOutput;
    }
}
