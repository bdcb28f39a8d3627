/*
 * Runs MobileDeviceUpdator against an in-process HTTP server that serves devices.csv, then checks
 * the TMS_MOBILE_DEVICE_LIST table and the local copy of the file. The first CSV line is a
 * version. The table is reloaded only when that version changes. A failed load does not keep its
 * version.
 */
package mars.tracking.updator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import jupiter.mass.log.updator.ResultUpdatorTest;

public class MobileDeviceUpdatorTest {
	/**
	 * Response body for the next request; the test changes it between updates to simulate a new
	 * server-side list.
	 */
	static String csv;

	static boolean update(HttpServer server, File local) throws Exception {
		// A new updator is built on every call, with the base URL, remote file name, field
		// delimiter and local path. Remembering the last version therefore cannot depend on a
		// single instance.
		return new MobileDeviceUpdator("http://127.0.0.1:" + server.getAddress().getPort(), "devices.csv", ",", local.getPath()).deviceListUpdate();
	}

	@Test
	public void loadsTheListOnlyWhenTheVersionChanges() throws Exception {
		// Port 0 binds a free ephemeral port, which update() reads back through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/devices.csv", ex -> {
			byte[] body = csv.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		File local = new File(Files.createTempDirectory("p8device").toFile(), "devices.csv");
		String rows = "SELECT * FROM TMS_MOBILE_DEVICE_LIST ORDER BY NUM";
		try {
			// Each row has seven comma-separated fields, stored in order. The query result joins
			// columns with spaces and rows with "|".
			csv = "v1\n1,Samsung,Android,phone,갤럭시,Galaxy,SM-S921\n2,Apple,iOS,phone,아이폰,iPhone,iPhone15\n";
			update(server, local);
			assertEquals("1 Samsung Android phone 갤럭시 Galaxy SM-S921|2 Apple iOS phone 아이폰 iPhone iPhone15", ResultUpdatorTest.sql(rows));
			assertEquals(csv, new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));

			// An edit made straight in the table survives the next call with the same "v1"
			// version, which shows that an unchanged version skips the reload.
			ResultUpdatorTest.sql("UPDATE TMS_MOBILE_DEVICE_LIST SET KEYWORD = 'kept' WHERE NUM = '2'");
			update(server, local);
			assertEquals("kept", ResultUpdatorTest.sql("SELECT KEYWORD FROM TMS_MOBILE_DEVICE_LIST WHERE NUM = '2'"));

			// A new version replaces the whole table: rows 1 and 2 are gone and only row 3
			// remains.
			csv = "v2\n3,LG,Android,tablet,지패드,G Pad,LM-T600\n";
			update(server, local);
			assertEquals("3 LG Android tablet 지패드 G Pad LM-T600", ResultUpdatorTest.sql(rows));
			assertEquals(csv, new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));

			// a short row fails the update, and the version is not kept, so the corrected list loads
			csv = "v3\n4,LG\n";
			assertFalse(update(server, local));
			// Same "v3" version as the failed attempt, yet it loads, because the failure did not
			// record v3.
			csv = "v3\n4,LG,Android,tablet,x,Y,Z\n";
			update(server, local);
			assertEquals("4 LG Android tablet x Y Z", ResultUpdatorTest.sql(rows));
		} finally {
			server.stop(0);
			ResultUpdatorTest.sql("DELETE FROM TMS_MOBILE_DEVICE_LIST");
			local.delete();
			local.getParentFile().delete();
		}
	}
}
