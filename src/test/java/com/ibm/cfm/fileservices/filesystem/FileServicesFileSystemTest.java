/*
 * Stores, reads, lists and deletes documents through FileServicesFileSystem under a root folder
 * set by the rootDirectory property. The calls run init, then open, then the document calls, then
 * close and deinit. Documents are addressed by name and a parent folder name, and a parent that
 * climbs out of the root is refused.
 */
package com.ibm.cfm.fileservices.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.ibm.cfm.fileservices.FileServicesException;

/**
 * Documents stored, read, listed and deleted under the root folder.
 */
public class FileServicesFileSystemTest
{
	private static InputStream text(String s)
	{
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void storesReadsListsAndDeletesDocuments() throws Exception
	{
		// The root does not exist yet: init must create it. Its parent folder is used later as the
		// place outside the root.
		File root = new File(Files.createTempDirectory("fsfs").toFile(), "root");
		Properties props = new Properties();
		props.setProperty("rootDirectory", root.getPath());
		FileServicesFileSystem fs = new FileServicesFileSystem();
		assertTrue(fs.init(props));
		assertTrue(root.isDirectory());
		fs.open("ivan");

		// With the last argument false, storing over an existing document throws
		// FileServicesException. With true, it replaces the document.
		assertTrue(fs.putDocument("a.txt", text("one"), "case1", false));
		try {
			fs.putDocument("a.txt", text("two"), "case1", false);
			fail("an existing document was replaced");
		} catch (FileServicesException e) {
			// expected
		}
		fs.putDocument("a.txt", text("two"), "case1", true);
		fs.putDocument("b.txt", text("three"), "case1", false);
		try (InputStream in = fs.getDocument("a.txt", "case1")) {
			assertEquals("two", IOUtils.toString(in, StandardCharsets.UTF_8));
		}
		// A missing document gives null, not an exception.
		assertNull(fs.getDocument("none.txt", "case1"));
		// The listing order is not fixed, so the names are sorted before comparing. A parent that
		// holds nothing gives an empty list.
		String[] names = fs.listDocuments("case1").toArray(new String[0]);
		Arrays.sort(names);
		assertEquals(Arrays.asList("a.txt", "b.txt"), Arrays.asList(names));
		assertTrue(fs.listDocuments("case2").isEmpty());

		assertTrue(fs.deleteDocument("a.txt", "case1"));
		// Deleting an absent document returns false rather than throwing.
		assertFalse(fs.deleteDocument("a.txt", "case1"));
		assertEquals(Arrays.asList("b.txt"), fs.listDocuments("case1"));

		// a parent that leads out of the root folder is refused
		Files.write(new File(root.getParentFile(), "out.txt").toPath(), "out".getBytes(StandardCharsets.UTF_8));
		try {
			// "case1/../.." resolves to the root's parent, where out.txt was written.
			fs.getDocument("out.txt", "case1/../..");
			fail("a document outside the root was read");
		} catch (FileServicesException e) {
			// expected
		}
		try {
			fs.putDocument("new.txt", text("four"), "..", false);
			fail("a document was stored outside the root");
		} catch (FileServicesException e) {
			// The refused store must not have written the file outside the root.
			assertFalse(new File(root.getParentFile(), "new.txt").exists());
		}
		fs.close();
		fs.deinit();
	}
}
