/*
 * Checks how the CSV export turns a JSON export request into text. Each test writes the request as
 * JSON, parses it into ExportContent, runs ExportCSVService on it and compares the whole CSV text,
 * or key parts of it, with the expected text. The inbox test covers quoting, merging of repeated
 * labels, empty cells and repeated header rows. The detail test covers logic-object columns, notes
 * and linked folios.
 */
package com.ibm.cfm.export.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import com.ibm.cf.export.ExportContent;

/**
 * The rules of the CSV export: quoting, merging of repeated properties, header rows, the layout of
 * logic objects and linked folios.
 */
public class ExportCSVServiceTest
{
	/**
	 * Swaps single quotes for double quotes so the JSON can be written inside Java strings, maps
	 * it with Jackson, passes null as the first argument of getExportFile, and decodes the bytes
	 * with the platform default charset.
	 */
	private static String csv(String json) throws Exception
	{
		ExportContent content = new ObjectMapper().readValue(json.replace('\'', '"'), ExportContent.class);
		return new String(new ExportCSVService().getExportFile(null, content));
	}

	@Test
	public void inboxQuotesValuesMergesRepeatedPropertiesAndRepeatsTheHeaderPerContext() throws Exception
	{
		// A property with this stereotype groups folios by its value: the expected text repeats
		// the header only where the value changes (Fraud to Waste), not between the two Fraud
		// folios.
		String context = "'stereotype':'cf.caseprop.folio.context.name'";
		String inbox = csv("{'source':'Inbox','labels':[{'name':'score_label','value':'Score'},"
				+ "{'name':'value_assessment_label','value':'Severity'}],'folios':["
				+ "{'score':'9','severity':'High','properties':[{'label':'Name','value':'Roe, \\\"Jo\\\"'},"
				+ "{'label':'Tag','value':'a'},{'label':'Tag','value':'b'},{'label':'Note'}]},"
				+ "{'score':'1','severity':'Low','properties':[{'label':'Name','value':'two\\nlines'}]},"
				+ "{'score':'2','severity':'Low','properties':[{'label':'Context','value':'Fraud'," + context + "}]},"
				+ "{'score':'3','severity':'Low','properties':[{'label':'Context','value':'Fraud'," + context + "}]},"
				+ "{'score':'4','severity':'Low','properties':[{'label':'Context','value':'Waste'," + context + "}]}]}");
		// In the first folio the two Tag values become "a;b", and Note has no value, so it gives
		// an empty last cell. "Roe, "Jo"" is wrapped in quotes with its inner quotes doubled, and
		// the newline value is quoted. Rows are not padded to the header: the second row has three
		// cells under five headers.
		assertEquals("Score,Severity,Name,Tag,Note\n9,High,\"Roe, \"\"Jo\"\"\",a;b,\n1,Low,\"two\nlines\"\n"
				+ "Score,Severity,Context\n2,Low,Fraud\n3,Low,Fraud\nScore,Severity,Context\n4,Low,Waste\n", inbox);
		// without both score labels there are no score columns
		assertEquals("Name\nx\n", csv("{'source':'inbox','labels':[{'name':'score_label','value':'Score'}],"
				+ "'folios':[{'score':'9','properties':[{'label':'Name','value':'x'}]}]}"));
	}

	@Test
	public void detailLaysOutLogicObjectsNotesAndLinkedFolios() throws Exception
	{
		// The second Claim instance has an empty Items array, so its row holds only Type and
		// Status. The Ref reference is laid out like an array, with its columns numbered from 1.
		String detail = csv("{'source':'detail','folios':[{'properties':[{'label':'Owner','value':'ivan'}],"
				+ "'logicObjs':[{'type':'Claim','instances':["
				+ "{'properties':[{'type':'text','valueObj':{'label':'Status','value':'Open'}},"
				+ "{'type':'logical_group','groupObj':{'name':'Payee','values':[{'label':'Name','value':'Acme, Inc'}]}},"
				+ "{'type':'logical_array','arrayObj':{'name':'Items','values':[[{'label':'Cost','value':'10'}],"
				+ "[{'label':'Cost','value':'20'}]]}},"
				+ "{'type':'logical_reference','arrayObj':{'name':'Ref','values':[[{'label':'Id','value':'R1'}]]}}]},"
				+ "{'properties':[{'type':'text','valueObj':{'label':'Status','value':'Closed'}},"
				+ "{'type':'logical_array','arrayObj':{'name':'Items','values':[]}}]}]}],"
				+ "'notes':[{'timestamp':1000,'userId':'ivan','text':'older'},{'timestamp':90000000,'userId':'sam','type':'Call',"
				+ "'text':'newer, \\\"quoted\\\"'}],"
				+ "'childFolioObjs':[{'properties':[{'label':'Owner','value':'child'}]}],"
				+ "'relatedFolioObjs':[{'properties':[{'label':'Owner','value':'related'}]}],"
				+ "'parentFolioObjs':[{'properties':[{'label':'Owner','value':'parent'}]}]}]}");
		// the header comes from the first instance; commas in values become blanks
		assertTrue(detail, detail.startsWith("Owner\nivan\nType,Status,Payee.Name,Items 1.Cost,Items 2.Cost,Ref 1.Id\n"
				+ "Claim,Open,Acme  Inc,10,20,R1\nClaim,Closed\nType,Date,Time,User,Intent,Content\n"));
		// notes newest first, six cells each, quoted as needed
		int newer = detail.indexOf(",sam,Call,\"newer, \"\"quoted\"\"\"\n");
		// newer > 0 also rules out a match at the very start. The older note has no type, so its
		// Intent cell is empty (",ivan,,older").
		assertTrue(detail, newer > 0 && newer < detail.indexOf(",ivan,,older\n"));
		// child, related and parent folios follow, each after a blank line
		assertTrue(detail, detail.endsWith("older\n\nOwner\nchild\n\nOwner\nrelated\n\nOwner\nparent\n\n"));
	}
}
