/*
 * Tests BasicContentPD, which turns a post's HTML into sendable content. Mapping images become
 * ${NAME} placeholders. When tracking is on, http(s) links are rewritten through the tracking URL
 * and registered in TMS_LINK_INFO, and an open-tracking image is added. One test runs the task
 * through TaskManager and checks the stored file, the content cache, the attachment settings and
 * the link rows. The other calls initProperty and execute_ContentProcess directly to check which
 * options change the output.
 */
package mercury.contents.auto.producer;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.junit.After;
import org.junit.Test;

import pluto.config.eMsSystem;
import pluto.schedule.TaskManager;

public class BasicContentPDTest {
	/**
	 * Three links: an http link (click ID 1), a mailto link (ID 2, never tracked or registered)
	 * and a single-quoted https link (ID 3).
	 */
	static final String HTML = "<html><body><p>Hi <img src=\"n.gif\" mapping=\"NAME\"></p>"
		+ "<a href=\"http://example.com/a\">A</a><a href=\"mailto:x@example.com\">M</a>"
		+ "<a href='https://example.com/b'>B</a></body></html>";

	@After
	public void clean() throws Exception {
		// Removes the link and attachment rows and the stored content files for test-p5 after
		// every test, so reruns start empty.
		try (Connection db = DriverManager.getConnection(eMsSystem.getProperty("db.url"), "tms", "tms");
				Statement st = db.createStatement()) {
			st.executeUpdate("DELETE FROM TMS_LINK_INFO WHERE POST_ID = 'test-p5'");
			st.executeUpdate("DELETE FROM TMS_POST_ATTACH WHERE POST_ID = 'test-p5'");
		}
		File[] files = new File(eMsSystem.getProperty("content.store.directory")).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().startsWith("test-p5_real_")) files[i].delete();
		}
	}

	/**
	 * Builds the schedule properties for test-p5: tracking flag, content type ("H" for HTML, "T"
	 * for text) and click-tracking flag.
	 */
	static Properties post(String tracking, String type, String click) {
		Properties p = new Properties();
		p.setProperty("POST_ID", "test-p5");
		p.setProperty("LIST_TABLE", "TMS_SEND_LIST_01");
		p.setProperty("TRACKING_YN", tracking);
		p.setProperty("CONTENT_TYPE", type);
		p.setProperty("CLICK_YN", click);
		p.setProperty("CONTENT", HTML);
		return p;
	}

	@Test
	public void htmlPostRunByTaskManagerIsTrackedStoredAndRegistered() throws Exception {
		Properties init = new Properties();
		init.setProperty(TaskManager.KEY_CHECK_INTERVAL, "200");
		init.setProperty(TaskManager.KEY_WORKER_SIZE, "10");
		TaskManager.init(init);
		try (Connection db = DriverManager.getConnection(eMsSystem.getProperty("db.url"), "tms", "tms");
				Statement st = db.createStatement()) {
			// The attachment rows are inserted in reverse sequence order, so the path check below
			// shows that they are read in sequence order.
			st.executeUpdate("INSERT INTO TMS_POST_ATTACH VALUES ('test-p5', 2, '/b.jpg'), ('test-p5', 1, '/a.jpg')");

			BasicContentPD task = new BasicContentPD();
			task.setTaskProperty(post("Y", "H", "Y"));
			assertEquals("test-p5", task.getTaskID());
			TaskManager.executeTask(task);
			ContentInfo info = null;
			// The task runs on a TaskManager worker, so this polls for up to 10 s until the
			// content appears in ContentInfoManager.
			for (int i = 0; i < 100 && (info = ContentInfoManager.getContentInfo("test-p5")) == null; i++) Thread.sleep(100);

			String content = info.getContent();
			File[] stored = new File(eMsSystem.getProperty("content.store.directory")).listFiles((d, n) -> n.startsWith("test-p5_real_"));
			// The file stored under the test-p5_real_ prefix holds exactly the cached content, in
			// UTF-8.
			assertEquals(content, new String(Files.readAllBytes(stored[0].toPath()), "UTF-8"));
			String tr = eMsSystem.getProperty("tracking.url") + "?";
			// The mapping image becomes ${NAME}.
			assertTrue(content.contains("<p>Hi ${NAME}</p>"));
			assertTrue(content.contains("<a href=\"" + tr));
			// A tracked link keeps its quote style, carries its click ID as c_id and passes the
			// original address as URL, followed by the unchanged link text.
			assertTrue(content.contains("&c_id=1&") && content.contains("&URL=http://example.com/a\">A</a>"));
			assertTrue(content.contains("<a href=\"mailto:x@example.com\">M</a>"));
			assertTrue(content.contains("<a href='" + tr) && content.contains("&c_id=3&") && content.contains("&URL=https://example.com/b'>B</a>"));
			// The open-tracking image (kind=Tw) sits in a hidden div placed just before the
			// closing body tag.
			assertTrue(content.matches("(?s).*<div style=\"display:none\"><IMG width=0 height=0 src=\"[^\"]*&kind=Tw\">.*</div></body></html>"));
			// With two attachments, MMS_ATTACH_CNT is 2 and path 1 is the sequence-1 row.
			assertEquals("2", info.getScheduleInfo().getProperty("MMS_ATTACH_CNT"));
			assertEquals("/a.jpg", info.getScheduleInfo().getProperty("MMS_ATTACH_PATH_1"));

			// Only the two http(s) links are registered, with their link text as CLICK_DESC; the
			// mailto link, ID 2, leaves no row.
			ResultSet rs = st.executeQuery("SELECT CLICK_ID, CLICK_DESC, LINK_URL FROM TMS_LINK_INFO WHERE POST_ID = 'test-p5' ORDER BY CLICK_ID");
			assertTrue(rs.next());
			assertEquals("1|A|http://example.com/a", rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
			assertTrue(rs.next());
			assertEquals("3|B|https://example.com/b", rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
			assertFalse(rs.next());
		}
	}

	/**
	 * Runs the content step without TaskManager. Nothing is cached and no file is stored, so only
	 * the returned string is checked.
	 */
	static String process(Properties p) throws Exception {
		BasicContentPD pd = new BasicContentPD();
		pd.initProperty(p);
		return pd.execute_ContentProcess(p.getProperty("CONTENT"));
	}

	@Test
	public void onlyTrackedHtmlGetsTheOpenImageAndTextKeepsAllButMappingImages() throws Exception {
		// Expected output when nothing is tracked: the mapping image is still replaced, and every
		// link is left as it is.
		String plain = HTML.replace("<img src=\"n.gif\" mapping=\"NAME\">", "${NAME}");
		assertEquals(plain, process(post("N", "H", "Y")));
		// Text content type is not tracked even with TRACKING_YN Y.
		assertEquals(plain, process(post("Y", "T", "Y")));

		// click tracking off: links stay, the open image still goes before </body>
		String open = process(post("Y", "H", "N"));
		assertTrue(open.startsWith(plain.substring(0, plain.indexOf("</body>")) + "<div style=\"display:none\"><IMG"));
		assertTrue(open.endsWith("</div></body></html>"));

		// Content without a closing body tag gets the open image appended at the very end.
		Properties noBody = post("Y", "H", "N");
		noBody.setProperty("CONTENT", "<p>x</p>");
		String tail = process(noBody);
		assertTrue(tail.startsWith("<p>x</p><div") && tail.endsWith("</div>"));
	}
}
