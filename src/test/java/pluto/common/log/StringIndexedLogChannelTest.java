/*
 * Checks that StringIndexedLogChannel, configured from a LOGGER XML element, first renames an
 * earlier ".ing" file to a finished ".log" name with its content intact. It then writes each line
 * to the current hourly ".ing" file.
 */
package pluto.common.log;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class StringIndexedLogChannelTest {
	@Test
	public void renamesLeftoversAndWritesTheCurrentIngFile() throws Exception {
		File dir = Files.createTempDirectory("chan").toFile();
		Files.write(new File(dir, "chan_2020010100.log.ing").toPath(), "old\n".getBytes());
		// TIMESTAMP yyyyMMddHH gives 10-digit hourly names; the SURFIX element name is the one
		// setRule reads.
		String xml = "<LOGGER><DIRECTORY value='" + dir.getPath() + "'/><PREFIX value='chan_'/>"
				+ "<SURFIX value='.log'/><TIMESTAMP value='yyyyMMddHH'/></LOGGER>";
		Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement();

		StringIndexedLogChannel channel = new StringIndexedLogChannel();
		channel.setRule(e);
		// setRule alone renames the leftover, so exactly one file exists before anything is
		// written.
		String[] left = dir.list();
		assertEquals(1, left.length);
		// The renamed file gets a 14-digit stamp and loses ".ing".
		assertTrue(left[0], left[0].matches("chan_\\d{14}\\.log"));
		assertEquals("old\n", Files.readString(new File(dir, left[0]).toPath()));

		channel.write("first");
		channel.write("second");
		// Closing the writer flushes it, so the file content can be read.
		channel.WRITER_INSTANCE.close();
		File ing = new File(channel.CURRENT_LOG_FILE_NAME);
		assertTrue(ing.getName(), ing.getName().matches("chan_\\d{10}\\.log\\.ing"));
		// Each write adds one line ending in "\n".
		assertEquals("first\nsecond\n", Files.readString(ing.toPath()));

		for (File f : dir.listFiles()) f.delete();
		dir.delete();
	}
}
