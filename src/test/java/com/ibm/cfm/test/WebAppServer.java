package com.ibm.cfm.test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;

/**
 * The web app as `mvn jetty:run` starts it (src/main/webapp: web.xml, jetty-env.xml; login over stubs/users.properties),
 * embedded on 127.0.0.1 once per test JVM, with a small HTTP client for the tests.
 */
public final class WebAppServer
{
	private static String base;
	private static String httpsBase;

	/** A response: its status, body and content type. */
	public static final class Reply
	{
		public final int status;
		public final byte[] bytes;
		public final String type;

		Reply(int status, byte[] bytes, String type)
		{
			this.status = status;
			this.bytes = bytes;
			this.type = type;
		}

		public String body()
		{
			return new String(bytes, StandardCharsets.UTF_8);
		}
	}

	private WebAppServer()
	{
	}

	/** The base URL of the app (started on first use). */
	public static synchronized String url() throws Exception
	{
		if (base == null) {
			Server server = new Server();
			ServerConnector connector = new ServerConnector(server);
			connector.setHost("127.0.0.1");
			server.addConnector(connector);
			if (System.getProperty("cfm.https.keystore") != null) {
				// the HTTPS connector of `mvn jetty:run` on the build's key, on a free port
				XmlConfiguration https = new XmlConfiguration(Resource.newResource("src/main/jetty/jetty-https.xml"));
				https.getProperties().put("jetty.https.port", "0");
				https.configure(server);
			}
			HashLoginService login = new HashLoginService("CFM", "stubs/users.properties");
			server.addBean(login);
			WebAppContext app = new WebAppContext("src/main/webapp", "/");
			app.setParentLoaderPriority(true);
			app.setConfigurationClasses(new String[] { "org.eclipse.jetty.webapp.WebInfConfiguration",
					"org.eclipse.jetty.webapp.WebXmlConfiguration", "org.eclipse.jetty.webapp.MetaInfConfiguration",
					"org.eclipse.jetty.webapp.FragmentConfiguration", "org.eclipse.jetty.plus.webapp.EnvConfiguration",
					"org.eclipse.jetty.plus.webapp.PlusConfiguration",
					"org.eclipse.jetty.annotations.AnnotationConfiguration",
					"org.eclipse.jetty.webapp.JettyWebXmlConfiguration" });
			app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/classes/.*");
			app.setThrowUnavailableOnStartupException(true);
			server.setHandler(app);
			server.start();
			base = "http://127.0.0.1:" + connector.getLocalPort();
			for (Connector other : server.getConnectors()) {
				if (other.getConnectionFactory("ssl") != null) {
					httpsBase = "https://localhost:" + ((ServerConnector) other).getLocalPort();
				}
			}
		}
		return base;
	}

	/** The HTTPS base URL of the app (null without the build's key in system property cfm.https.keystore). */
	public static synchronized String httpsUrl() throws Exception
	{
		url();
		return httpsBase;
	}

	/** Sends a request as the given user (null: no login) with an optional body. */
	public static Reply call(String method, String path, String user, String contentType, byte[] body) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url() + path).openConnection();
		con.setRequestMethod(method);
		if (user != null) {
			String auth = user + ":" + user;
			con.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
		}
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
		}
		int status = con.getResponseCode();
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream stream = in) {
				byte[] buf = new byte[8192];
				for (int n; (n = stream.read(buf)) > 0;) {
					bytes.write(buf, 0, n);
				}
			}
		}
		return new Reply(status, bytes.toByteArray(), con.getContentType());
	}

	/** Sends a JSON body (or none) as the given user. */
	public static Reply call(String method, String path, String user, String json) throws Exception
	{
		return call(method, path, user, "application/json",
				json == null ? null : json.getBytes(StandardCharsets.UTF_8));
	}
}
