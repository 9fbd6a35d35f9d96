/*
 * Drives each export service over HTTP through the test web app and checks the file it answers.
 * The className query parameter picks the service class. The CSV reply is compared as text. PDF
 * replies are searched for literal strings after their deflated streams are inflated. The zip
 * reply is unpacked into a sorted name-to-text map. The zip test first creates entries through
 * /rest/entries and points the app-server URL property at the test server, so the zip service can
 * fetch the listed document URIs from it.
 */
package com.ibm.cfm.export.rs;

import static com.ibm.cfm.test.WebAppServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.TreeMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import com.ibm.cf.dao.config.SystemPropertyDAO;
import com.ibm.cf.dao.config.pojo.SystemPropertyPOJO;
import com.ibm.cfm.test.WebAppServer;
import com.ibm.cfm.test.WebAppServer.Reply;

/**
 * The exports through HTTP, as the web app joins them: each answers the file made from the request.
 */
public class ExportResourceTest
{
	/**
	 * The service class name is appended to this prefix, so the value given is a class under
	 * com.ibm.cfm.export.
	 */
	private static final String EXPORT = "/rest/export?className=com.ibm.cfm.export.";

	/** JSON written with single quotes. */
	static String json(String text)
	{
		return text.replace('\'', '"');
	}

	/** The text of a PDF's (deflated) content streams. */
	private static String pdfText(byte[] pdf)
	{
		// Every PDF begins with the five bytes "%PDF-".
		assertTrue(new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-"));
		String raw = new String(pdf, StandardCharsets.ISO_8859_1);
		StringBuilder text = new StringBuilder();
		// Tries to inflate the bytes just past each "stream\n" marker, which is 7 characters long.
		// Data that is not zlib-deflated throws DataFormatException and is skipped. inflate
		// returns 0 once the stream ends or needs more input, which ends the inner loop.
		for (int at = raw.indexOf("stream\n"); at >= 0; at = raw.indexOf("stream\n", at + 1)) {
			Inflater inflater = new Inflater();
			inflater.setInput(pdf, at + 7, pdf.length - at - 7);
			byte[] buf = new byte[65536];
			try {
				for (int n; (n = inflater.inflate(buf)) > 0;) {
					text.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
				}
			} catch (DataFormatException notDeflated) {
				// not a content stream
			}
		}
		return text.toString();
	}

	@Test
	public void csvExportWritesTheFoliosOfTheRequest() throws Exception
	{
		String body = json("{'source':'inbox','labels':[{'name':'score_label','value':'Score'},"
				+ "{'name':'value_assessment_label','value':'Severity'}],'folios':[{'score':'87','severity':'High',"
				+ "'properties':[{'label':'Owner','value':'ivan'},{'label':'Amount','value':'1,200'}]}]}");
		Reply csv = call("POST", EXPORT + "csv.ExportCSVService", "ivan", body);
		assertEquals(200, csv.status);
		// "1,200" holds a comma, so it is quoted. The two score labels give the Score and Severity
		// columns.
		assertEquals("Score,Severity,Owner,Amount\n87,High,ivan,\"1,200\"\n", csv.body());
		// a class that is no export service is refused
		assertEquals(500, call("POST", "/rest/export?className=java.lang.String", "ivan", body).status);
	}

	@Test
	public void pdfExportWritesTheCaseOfTheRequest() throws Exception
	{
		String body = json("{'source':'detail','title':'Quarterly review','labels':[{'name':'toc_label','value':'Contents'},"
				+ "{'name':'timestamp','value':'2026-12-17'},{'name':'user_commonName','value':'Ivan Investigator'}],"
				+ "'folios':[{'id':'7','folioLabel':'Claim folio','score':'87','severity':'High',"
				+ "'properties':[{'label':'Owner','value':'ivan'},{'label':'Region'}],'logicObjs':[{'type':'Claim','instances':[{'keyName':'Claim',"
				+ "'keyValue':'C-1','properties':[{'type':'text','valueObj':{'label':'Status','value':'Open'}},"
				+ "{'type':'logical_group','groupObj':{'name':'Payee','values':[{'label':'Name','value':'Acme, Inc'}]}}]}]}],"
				+ "'notes':[{'id':'n1','timestamp':1700000000000,'userId':'ivan','text':'Called the payee'}],"
				+ "'documents':[{'timestamp':1700000000000,'userId':'ivan','fileName':'invoice.pdf'}]}]}");
		Reply pdf = call("POST", EXPORT + "pdf.ExportPDFService", "ivan", body);
		assertEquals(200, pdf.status);
		String text = pdfText(pdf.bytes);
		// PDF content streams write text as parenthesised literal strings, so each expected value
		// is searched with its parentheses. "(Acme, Inc)" keeps its comma, unlike the CSV export.
		for (String shown : new String[] { "(Quarterly review)", "(Contents)", "(Ivan Investigator)", "(Claim folio)",
				"(ivan)", "(Region)", "(Claim C-1)", "(Open)", "(Acme, Inc)", "(Called the payee)", "(invoice.pdf)" }) {
			assertTrue(shown, text.contains(shown));
		}
		// the copy of the skeleton is closed once read
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				assertFalse(Files.readSymbolicLink(fd.toPath()).toString().contains("CaseExportSkeleton"));
			} catch (NoSuchFileException closed) {
			}
		}
	}

	@Test
	public void providerPdfExportWritesTheProviderOfTheRequest() throws Exception
	{
		String body = json("{'title':'Provider review','summary':{'name':'Jane Roe','score':91,'severity':'High',"
				+ "'partyId':'P-100','identification':[{'type':'NPI','id':'1234567890'}],'alias':[{'type':'AKA','name':'J. Roe'}],"
				+ "'addresses':[{'line1':'1 Main St','line2':'','city':'Springfield','state':'IL','code':'62701'}],"
				+ "'contacts':[{'type':'Phone','contact':'555-0100'}],'reasons':'Billing outlier'},"
				+ "'detailValues':[{'measure':'Claims per day','dimension':'Specialty','group':'Cardiology','value':42,"
				+ "'valueCount':7,'valueMean':12.5}],'relatedEntities':[{'name':'Roe Clinic','partyId':'P-200',"
				+ "'addresses':[{'line1':'2 Main St'}]}]}");
		// The provider export is reached through /rest/export/mpf with a service class from
		// another package.
		Reply pdf = call("POST", "/rest/export/mpf?className=com.ibm.pe.export.pdf.ExportPEPDFService", "sam", body);
		assertEquals(200, pdf.status);
		String text = pdfText(pdf.bytes);
		for (String shown : new String[] { "(Provider review)", "(Jane Roe)", "(1234567890)", "(J. Roe)", "(555-0100)",
				"(Billing outlier)", "(Cardiology)", "(12.5)", "(Roe Clinic)", "(P-200)" }) {
			assertTrue(shown, text.contains(shown));
		}
	}

	@Test
	public void zipHoldsTheCaseFileAndTheDocumentsOfEachFolioInItsFolder() throws Exception
	{
		// These two entries are the documents the zip later fetches. The second name holds an
		// accented letter and a CJK character, so a non-ASCII URI is fetched too.
		assertEquals(200, call("POST", "/rest/entries", "ivan", json("{'name':'zipdoc','id':'case-9','uid':'ivan'}")).status);
		assertEquals(200, call("POST", "/rest/entries", "ivan", json("{'name':'zipdoc-\u00e9\u4e2d','id':'case-9','uid':'ivan'}")).status);
		// Writes the test server's https URL into a shared system property. The zip service
		// resolves document URIs against it, and the change stays for later tests.
		SystemPropertyPOJO appServer = SystemPropertyDAO.getSystemPropertyByStereoType("CF.REST.APPSERVER.URL");
		appServer.setValue(WebAppServer.httpsUrl());
		SystemPropertyDAO.update(appServer);
		// noteId n1 matches the folio's note, n2 matches no note and is left out, and an empty
		// noteId is kept.
		String doc = "{'uri':'/rest/entries/zipdoc','noteId':'%s'}";
		// "Case 9/A" becomes the folder "Case 9 A". The related folio has the same label, so its
		// folder is numbered "01.". The child label is cut to its first 32 characters, "A folio
		// label longer than the li". Two documents named zipdoc in the main folio give zipdoc and
		// 01.zipdoc.
		String body = json("{'source':'detail','exportType':'CSV','fileTimestamp':'t1','folios':[{'folioLabel':'Case 9/A',"
				+ "'properties':[{'label':'Owner','value':'ivan'}],'notes':[{'id':'n1','text':'see it'}],'documents':["
				+ String.format(doc, "n1") + "," + String.format(doc, "n2") + "," + String.format(doc, "") + "],"
				+ "'relatedFolioObjs':[{'folioLabel':'Case 9/A','documents':[" + String.format(doc, "") + "]}],"
				+ "'childFolioObjs':[{'folioLabel':'A folio label longer than the limit','documents':["
				+ String.format(doc, "") + "]}],'parentFolioObjs':[{'folioLabel':'Parent','documents':[{'uri':'/rest/entries/zipdoc-\u00e9\u4e2d'}]}]}]}");
		Reply zip = call("POST", EXPORT + "zip.ExportZIPService", "ivan", body);
		assertEquals(200, zip.status);
		// The TreeMap sorts entry names, so the asserted key list does not depend on the order
		// inside the zip.
		TreeMap<String, String> entries = new TreeMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.bytes))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					bytes.write(buf, 0, n);
				}
				entries.put(entry.getName(), bytes.toString("UTF-8"));
			}
		}
		// names cut to 32 characters, "/" made a blank, a clash numbered; the document of an unknown note left out;
		// a name beyond ASCII fetched
		assertEquals("[01.Case 9 A/zipdoc, A folio label longer than the li/zipdoc, Case 9 A/01.zipdoc, Case 9 A/zipdoc, "
				+ "Parent/zipdoc-\u00e9\u4e2d, export_t1.csv]", entries.keySet().toString());
		// The fetched document is the JSON of the entry created above, so it carries its id
		// case-9.
		assertTrue(entries.get("Case 9 A/zipdoc"), entries.get("Case 9 A/zipdoc").contains("\"id\":\"case-9\""));
		// The case file is named from exportType and fileTimestamp: export_t1.csv.
		assertTrue(entries.get("export_t1.csv"), entries.get("export_t1.csv").startsWith("Owner\nivan\n"));
	}
}
