/*
 * Exercises the file services over HTTP as admin: content-pack upload, listing, download and
 * deletion, image storage and serving, and the style endpoint. Packs are zips built in memory and
 * posted as single-file multipart bodies, and unique names keep runs from clashing on the shared
 * server. The error cases upload bad archives under one name and then check that nothing was kept,
 * by listing and by a final successful upload under that same name.
 */
package com.ibm.cfm.file.rs;

import static com.ibm.cfm.test.WebAppServer.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.ibm.cfm.test.WebAppServer.Reply;

/**
 * Content packs, /getDocument, images and styles through HTTP, with packs, images and a style file made here.
 */
public class FileServicesResourceTest
{
	/**
	 * The pack descriptor names one use case, Claims, in industry Banking, with guid g-1 and
	 * version 2.1.0. The listing later shows the guid and major version 2.
	 */
	private static final String CP = "<contentPack><industryUseCases><industryUseCase><name>Claims</name><guid>g-1</guid>"
			+ "<industry>Banking</industry><version>2.1.0</version></industryUseCase></industryUseCases></contentPack>";
	/**
	 * Only the report is marked autodeploy, so the listing's autodeployList is REPORT:Losses alone
	 * and leaves out the analytic.
	 */
	private static final String IUC = "<industryUseCase><reports><report><id>r1</id><name>Losses</name><deployable>"
			+ "<autodeploy>true</autodeploy><type>report</type></deployable></report></reports><analytics><analytic><id>a1</id>"
			+ "<name>Score</name><deployable><type>analytic</type></deployable></analytic></analytics></industryUseCase>";
	/**
	 * The use-case descriptor sits under <industry>/<use case>/META-INF, which is where
	 * /getDocument reads it for industry Banking and use case Claims.
	 */
	private static final String IUC_PATH = "Banking/Claims/META-INF/cfm_industryuc.xml";

	private static final String BOUNDARY = "----cfm-test";

	/**
	 * The nanoTime prefix keeps each name distinct across tests and runs.
	 */
	private static String unique(String suffix)
	{
		return "t" + System.nanoTime() + suffix;
	}

	/** A zip of the given name/text pairs. */
	private static byte[] zip(String... entries) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Arguments are read as name/text pairs. An odd count would index past the end.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	/** Posts one file as multipart/form-data, as `curl -F file=@name` does. */
	private static Reply upload(String path, String fileName, byte[] content) throws Exception
	{
		// Writes one part: an opening boundary line, headers, a blank line and the raw bytes. The
		// closing boundary ends in "--", with CRLF line breaks as multipart requires.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return call("POST", path, "admin", "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
	}

	@Test
	public void uploadsListsServesAndDeletesAContentPack() throws Exception
	{
		String pack = unique(".cfar");
		Reply up = upload("/rest/file/cfar", pack, zip("cfm_cp.xml", CP, IUC_PATH, IUC));
		assertEquals(up.body(), 200, up.status);
		assertTrue(up.body(), up.body().contains("\"messageId\":\"CFMUI0040I\"") && up.body().contains("\"type\":\"cfar\""));

		String tree = call("GET", "/rest/file/cfar", "admin", null).body();
		// The industry node's id is the path under the pack. The use-case node's id is the guid, a
		// colon, then that path.
		assertTrue(tree, tree.contains("\"id\":\"/" + pack + "/Banking\""));
		assertTrue(tree, tree.contains("\"id\":\"g-1:/" + pack + "/Banking/Claims\""));
		assertTrue(tree, tree.contains("\"autodeployList\":\"REPORT:Losses\"") && tree.contains("\"majorVersion\":\"2\""));

		Reply doc = call("GET", "/getDocument?contentPack=" + pack + "&industry=Banking&useCase=Claims", "admin", null);
		assertEquals(200, doc.status);
		assertTrue(doc.type, doc.type.startsWith("text/xml"));
		assertEquals(IUC, doc.body());

		// Uploading a pack of a name that already exists gives 409.
		assertEquals(409, upload("/rest/file/cfar", pack, zip("cfm_cp.xml", CP)).status);
		assertEquals(204, call("DELETE", "/rest/file/cfar?contentPack=" + pack, "admin", null).status);
		assertFalse(call("GET", "/rest/file/cfar", "admin", null).body().contains(pack));
		// A second delete of the same pack finds nothing and gives 404.
		assertEquals(404, call("DELETE", "/rest/file/cfar?contentPack=" + pack, "admin", null).status);
	}

	@Test
	public void servesEveryXmlFileOfAUseCase() throws Exception
	{
		String pack = unique(".cfar");
		String extra = "<extra/>";
		assertEquals(200, upload("/rest/file/cfar", pack, zip("cfm_cp.xml", CP, IUC_PATH, IUC, "Banking/Claims/META-INF/extra.xml", extra)).status);
		String doc = call("GET", "/getDocument?contentPack=" + pack + "&industry=Banking&useCase=Claims", "admin", null).body();
		assertTrue(doc, doc.contains(IUC) && doc.contains(extra));
		assertEquals(204, call("DELETE", "/rest/file/cfar?contentPack=" + pack, "admin", null).status);
	}

	@Test
	public void refusesBadPacksAndNames() throws Exception
	{
		// A .txt name is refused before the content matters, with message CFMUI0041E. The .zip
		// name used next passes that check.
		Reply txt = upload("/rest/file/cfar", unique(".txt"), zip("cfm_cp.xml", CP));
		assertEquals(400, txt.status);
		assertTrue(txt.body(), txt.body().contains("CFMUI0041E"));
		// a descriptor of another root element, a broken use-case descriptor: nothing is kept
		String pack = unique(".zip");
		assertEquals(400, upload("/rest/file/cfar", pack, zip("cfm_cp.xml", "<other/>")).status);
		assertEquals(400, upload("/rest/file/cfar", pack, zip("cfm_cp.xml", CP, IUC_PATH, "<industryUseCase>")).status);
		// an archive that does not unzip is not kept either
		Reply notZip = upload("/rest/file/cfar", pack, "junk".getBytes(StandardCharsets.UTF_8));
		assertTrue(notZip.body(), notZip.status == 400 && notZip.body().contains("CFMUI0040E"));
		// nor one that unpacks only part way (a file and a folder of the same name)
		assertEquals(400, upload("/rest/file/cfar", pack, zip("cfm_cp.xml", CP, "cfm_cp.xml/x", "y")).status);
		assertFalse(call("GET", "/rest/file/cfar", "admin", null).body().contains(pack));
		// This upload succeeds under the same name, which shows the failed uploads above left
		// nothing behind.
		assertEquals(200, upload("/rest/file/cfar", pack, zip("cfm_cp.xml", CP)).status);
		assertEquals(204, call("DELETE", "/rest/file/cfar?contentPack=" + pack, "admin", null).status);

		assertEquals(400, call("DELETE", "/rest/file/cfar", "admin", null).status);
		// A contentPack value that climbs out with ".." gives 400 with CFMUI0043E, while an
		// unknown but plain name gives 404.
		Reply up = call("DELETE", "/rest/file/cfar?contentPack=../archive", "admin", null);
		assertTrue(up.body(), up.status == 400 && up.body().contains("CFMUI0043E"));
		Reply unknown = call("DELETE", "/rest/file/cfar?contentPack=nothere.cfar", "admin", null);
		assertTrue(unknown.body(), unknown.status == 404 && unknown.body().contains("CFMUI0045E"));
	}

	@Test
	public void storesListsAndServesImages() throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 3 by 2 RGB image written as PNG gives real image bytes to compare byte for byte.
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		String name = unique(".png");
		String uri = "/ibm/cfm/file-service/images/mapicon/" + name;

		Reply up = upload("/ibm/cfm/file-service/images/mapicon", name, png.toByteArray());
		assertEquals(up.body(), 200, up.status);
		assertTrue(up.body(), up.body().contains("\"uri\":\"" + uri + "\""));
		// The same file name is accepted under another image type, since the URI differs. Only a
		// repeated URI is refused.
		assertEquals(200, upload("/ibm/cfm/file-service/images/icon", name, png.toByteArray()).status);
		// the same URI twice
		assertEquals(400, upload("/ibm/cfm/file-service/images/mapicon", name, png.toByteArray()).status);

		String list = call("GET", "/ibm/cfm/file-service/images?type=mapicon", "admin", null).body();
		assertTrue(list, list.contains("{\"name\":\"" + name + "\",\"type\":\"mapicon\",\"uri\":\"" + uri + "\"}"));
		assertFalse(list, list.contains("/icon/" + name));

		Reply image = call("GET", uri, "admin", null);
		assertEquals("image/png", image.type);
		assertArrayEquals(png.toByteArray(), image.bytes);

		// a name with a space is fetched percent-encoded; bytes that are no image are not served as a page
		String spaced = unique(" a.png");
		assertEquals(200, upload("/ibm/cfm/file-service/images/icon", spaced, png.toByteArray()).status);
		Reply found = call("GET", "/ibm/cfm/file-service/images/icon/" + spaced.replace(" ", "%20"), "admin", null);
		assertEquals(200, found.status);
		assertArrayEquals(png.toByteArray(), found.bytes);
		String page = unique(".png");
		// HTML bytes stored under a .png name are answered as application/octet-stream.
		upload("/ibm/cfm/file-service/images/icon", page, "<html><p>x</p></html>".getBytes(StandardCharsets.UTF_8));
		assertEquals("application/octet-stream", call("GET", "/ibm/cfm/file-service/images/icon/" + page, "admin", null).type);
	}

	@Test
	public void answersTheParsedStyleArray() throws Exception
	{
		// Strings, a decimal, a boolean and null must all come back unchanged, in the same order
		// and spacing.
		String style = "[{\"page\":\"case\",\"colors\":[\"#ff0000\",1.5,true,null]}]";
		Reply reply = upload("/rest/style/json", "style.json", style.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, reply.status);
		assertEquals(style, reply.body());
	}
}
