/*
 * Sends one push post through the content, spool and send tasks, against a live database and an
 * in-process ActiveMQ broker. It then reads back the protobuf requests the sender left on the
 * request queue, along with the list, in-app, push-queue and schedule rows. setUp starts a
 * non-persistent broker on a free loopback port and publishes that port as batch.activemq.addr
 * before any push actor class loads. Every post id begins with 20980404 and uses app group G7, so
 * clean removes test rows by that prefix and group. The last test drives the actor by hand with a
 * scripted buffer, so that the broker drops the connection partway through.
 */
package jupiter.mass.actor;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import jupiter.mass.SingleRcptSendTask;
import mercury.contents.auto.producer.BasicContentPD;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnection;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.humuson.tms.mq.model.MgsPush;

import pluto.config.eMsSystem;
import pluto.schedule.Task;
import pluto.util.recycle.BufferBin;
import venus.spool.auto.task.CampBaseSpoolTask;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.SpoolControlTask;

/**
 * A push post of three members (Android Y, iOS Y, Android N) through the daemon's chain: BasicContentPD,
 * CampBaseSpoolTask, SingleRcptSendTask, with a broker of the activemq-broker jar on a free loopback port.
 */
public class PushActorTest {
	/**
	 * Copied before setUp changes the address and directories, so tearDown can restore the earlier
	 * values.
	 */
	static final Properties SAVED = (Properties) eMsSystem.getProperties().clone();
	static BrokerService broker;
	static Connection db;
	static File dir;

	@BeforeClass
	public static void setUp() throws Exception {
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		// Port 0 lets the system pick a free port; the real port can only be read from the
		// connector's URI after start().
		broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		// the actor reads the address when its class loads (the pool loads it for the first push post)
		eMsSystem.getProperties().setProperty("batch.activemq.addr", "tcp://127.0.0.1:" + broker.getTransportConnectors().get(0).getConnectUri().getPort());
		db = DriverManager.getConnection(eMsSystem.getProperty("db.url"), "tms", "tms");
		dir = Files.createTempDirectory("push").toFile();
		SpoolControlTask.SPOOL_WORKING_DIRECTORY = dir.getPath();
		AbstractSingleRcptCommunicationActor.LOG_DIR = dir.getPath();
		eMsSystem.getProperties().setProperty("content.store.directory", dir.getPath());
	}

	@After
	public void clean() throws Exception {
		// Runs after each test; the app keys are removed by group because TMS_PUSH_APP_INFO
		// carries no post id.
		for (String t : new String[] { "TMS_SEND_LIST", "TMS_PUSH_QUE", "TMS_INAPP_MSG", "TMS_CAMP_SCHEDULE" }) sql("DELETE FROM " + t + " WHERE POST_ID LIKE '20980404%'");
		sql("DELETE FROM TMS_PUSH_APP_INFO WHERE APP_GRP_KEY = 'G7'");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		eMsSystem.getProperties().putAll(SAVED);
		Files.walk(dir.toPath()).map(java.nio.file.Path::toFile).sorted((a, b) -> b.getPath().length() - a.getPath().length()).forEach(File::delete);
		db.close();
		// Stopped last, after the database is closed and the properties restored.
		broker.stop();
	}

	static void sql(String sql) throws Exception {
		try (Statement st = db.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				// The first column must not be null, because the StringBuilder constructor throws
				// on it; later nulls appear as the text null, as in the expected "m1_1|null".
				StringBuilder row = new StringBuilder(rs.getString(1));
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) row.append('|').append(rs.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** the list, app keys and schedule of a post, then content, spool and send (or these tasks) as TaskWorker runs them */
	static void post(String post, Task... tasks) throws Exception {
		// Three members: Android with notification Y, iOS with Y, Android with N. Each token is
		// token^^deviceId^^custId, and the first test expects requests only for the two with Y.
		sql("INSERT INTO TMS_SEND_LIST (POST_ID, TMS_M_ID, TMS_M_NAME, TMS_M_TOKEN, OS, NOTI_FLAG) VALUES ('" + post + "', 'm1_1', 'Kim', 'tA1^^dA1^^c1', 'A', 'Y'),"
				+ " ('" + post + "', 'm2_1', 'Lee', 'tI2^^dI2^^c2', 'I', 'Y'), ('" + post + "', 'm3_1', 'Park', 'tA3^^dA3^^c3', 'A', 'N')");
		// App keys per OS for group G7; requests are expected to carry IKEY for iOS (APNS) and
		// AKEY for Android (GCM).
		sql("INSERT INTO TMS_PUSH_APP_INFO VALUES ('G7', 'I', 'IKEY'), ('G7', 'A', 'AKEY')");
		// The schedule row whose PUSHED_CNT and FAIL_CNT the first test checks.
		sql("INSERT INTO TMS_CAMP_SCHEDULE (POST_ID, MSG_TYPE) VALUES ('" + post + "', 'PUSH')");
		Properties p = new Properties();
		String[] kv = { "POST_ID", post, "CHANNEL_TYPE", "PUSH", "MSG_TYPE", "PUSH", "LIST_TABLE", "TMS_SEND_LIST", "SEND_STATE", "REAL", "SERVER_ID", "01",
				"APP_GRP_KEY", "G7", "PUSH_TITLE", "Sale", "PUSH_MSG", "Hi ${TMS_M_NAME}", "CONTENT", "Pop ${TMS_M_NAME}/**PUSH_DELIM**/Box ${TMS_M_NAME}" };
		for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
		// With no tasks given, the full chain runs; the last test passes only content and spool,
		// so it can send by hand.
		if (tasks.length == 0) tasks = new Task[] { new BasicContentPD(), new CampBaseSpoolTask(), new SingleRcptSendTask() };
		for (Task task : tasks) {
			task.setTaskProperty((Properties) p.clone());
			task.execute_initiate();
			try {
				task.execute();
			} finally {
				task.release_Resource();
			}
		}
	}

	/** the payloads on the request queue: OS|app key|server|token|id|message */
	static List<String> requests() throws Exception {
		// Drains the queue by taking messages until receive times out after 2 s. A second call
		// therefore sees only messages sent after the first call.
		javax.jms.Connection mq = new ActiveMQConnectionFactory(eMsSystem.getProperty("batch.activemq.addr")).createConnection();
		List<String> requests = new ArrayList<String>();
		try {
			mq.start();
			Session session = mq.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createQueue(eMsSystem.getProperty("batch.activemq.request.que.name")));
			BytesMessage m;
			while ((m = (BytesMessage) consumer.receive(2000L)) != null) {
				// One Request can carry several payloads, so each payload becomes its own line.
				byte[] bytes = new byte[(int) m.getBodyLength()];
				m.readBytes(bytes);
				MgsPush.Request r = MgsPush.Request.parseFrom(bytes);
				for (MgsPush.PushPayload p : r.getPayloadList()) {
					// An APNS payload gives its one message. A GCM payload gives its title,
					// message, rich content and time to live, for example "Sale|Hi Kim|Pop
					// Kim|1800".
					requests.add(r.getPushChnType() + "|" + r.getAppKey() + "|" + r.getSeverId() + "|" + p.getToken() + "|" + p.getId() + "|"
							+ (p.hasApnsMessage() ? p.getApnsMessage().getMessage() : p.getGcmMessage().getPushNotiTitle() + "|" + p.getGcmMessage().getPushNotiMsg() + "|"
									+ p.getGcmMessage().getPushRichContent() + "|" + p.getGcmMessage().getTimeToLive()));
				}
			}
		} finally {
			mq.close();
		}
		// Sorting removes any dependence on arrival order; in natural order, "APNS" lines sort
		// before "GCM" lines.
		requests.sort(null);
		return requests;
	}

	@Test
	public void notifiedMembersGoOutAsOneRequestPerOsAndTheListInAppAndScheduleAreUpdated() throws Exception {
		post("20980404_1");
		// Polls 20 times, 100 ms apart (2 s in all), for the sender to close its broker connection
		// before the assert checks it.
		for (int i = 0; i < 20 && !broker.getTransportConnectors().get(0).getConnections().isEmpty(); i++) Thread.sleep(100L);
		assertTrue("the sender closes its broker connection", broker.getTransportConnectors().get(0).getConnections().isEmpty());

		// One request per OS. m3 (NOTI_FLAG N) is left out; the iOS message is the title and the
		// text joined by a newline.
		assertEquals(Arrays.asList("APNS|IKEY|01|tI2|PUSH_ID_VALUE&&dI2&&AA20980404_1^m2_1|LIST&&m2|Sale\nHi Lee",
				"GCM|AKEY|01|tA1|PUSH_ID_VALUE&&dA1&&AA20980404_1^m1_1|LIST&&m1|Sale|Hi Kim|Pop Kim|1800"), requests());

		// The sent members are expected as SENDING 05, and m3 as ERROR 44.
		assertEquals(Arrays.asList("m1_1|SENDING|05", "m2_1|SENDING|05", "m3_1|ERROR|44"),
				rows("SELECT TMS_M_ID, SEND_STATE, ERROR_CODE FROM TMS_SEND_LIST WHERE POST_ID = '20980404_1' ORDER BY TMS_M_ID"));
		// In-app rows are expected for all three members, m3 included.
		assertEquals(Arrays.asList("m1|dA1|A|Y|Hi Kim|Pop Kim|Box Kim", "m2|dI2|I|Y|Hi Lee|Pop Lee|Box Lee", "m3|dA3|A|N|Hi Park|Pop Park|Box Park"),
				rows("SELECT MEMBER_ID, DEVICE_ID, OS, NOTI_FLAG, PUSH_MSG, POPUP_CONTENT, INAPP_CONTENT FROM TMS_INAPP_MSG WHERE POST_ID = '20980404_1' ORDER BY MEMBER_ID"));
		// PUSHED_CNT counts all three members, and FAIL_CNT the one that was not notified.
		assertEquals(Arrays.asList("3|1"), rows("SELECT PUSHED_CNT, FAIL_CNT FROM TMS_CAMP_SCHEDULE WHERE POST_ID = '20980404_1'"));
		// With ActiveMQ in use, no push-queue rows are expected.
		assertTrue(rows("SELECT * FROM TMS_PUSH_QUE WHERE POST_ID = '20980404_1'").isEmpty());
	}

	@Test
	public void withoutActiveMqEveryMemberIsAPushQueueRow() throws Exception {
		// The static switch is reset in finally, so a failing send does not leave "N" set for the
		// tests that follow.
		PushFixedDomainSingleRcptBufferedCommunicationActor.activeMqUseYN = "N";
		try {
			post("20980404_2");
		} finally {
			PushFixedDomainSingleRcptBufferedCommunicationActor.activeMqUseYN = "Y";
		}
		assertEquals(Arrays.asList("m1|tA1|dA1|Hi Kim|Pop Kim|Box Kim", "m2|tI2|dI2|Hi Lee|Pop Lee|Box Lee", "m3|tA3|dA3|Hi Park|Pop Park|Box Park"),
				rows("SELECT MEMBER_ID, TOKEN_ID, DEVICE_ID, PUSH_MSG, POPUP_CONTENT, INAPP_CONTENT FROM TMS_PUSH_QUE WHERE POST_ID = '20980404_2' ORDER BY MEMBER_ID"));
		// On this path the list rows are expected to keep a null SEND_STATE.
		assertEquals(Arrays.asList("m1_1|null", "m2_1|null", "m3_1|null"),
				rows("SELECT TMS_M_ID, SEND_STATE FROM TMS_SEND_LIST WHERE POST_ID = '20980404_2' ORDER BY TMS_M_ID"));
	}

	@Test
	public void aMemberWithoutADeviceIdInTheTokenDoesNotStopTheOthers() throws Exception {
		// The token tA0^^ has no device id. The test expects m0_1's state to stay null while the
		// other three are handled as in the first test, giving two requests.
		sql("INSERT INTO TMS_SEND_LIST (POST_ID, TMS_M_ID, TMS_M_NAME, TMS_M_TOKEN, OS, NOTI_FLAG) VALUES ('20980404_3', 'm0_1', 'Cho', 'tA0^^', 'A', 'Y')");
		post("20980404_3");
		assertEquals(Arrays.asList("m0_1|null", "m1_1|SENDING", "m2_1|SENDING", "m3_1|ERROR"),
				rows("SELECT TMS_M_ID, SEND_STATE FROM TMS_SEND_LIST WHERE POST_ID = '20980404_3' ORDER BY TMS_M_ID"));
		assertEquals(2, requests().size());
	}

	@Test
	public void aSendAfterTheBrokerDroppedTheConnectionGoesOutOnANewOne() throws Exception {
		// Only content and spool run, so the spool file stays unsent; its lines, found through the
		// spool info of this post, become the actor's input.
		post("20980404_4", new BasicContentPD(), new CampBaseSpoolTask());
		List<String> lines = Files.readAllLines(Paths.get(SpoolInfoManager.getSpoolInfo("20980404_4").getSpoolFilesInfo().get(0).toString()));
		PushFixedDomainSingleRcptBufferedCommunicationActor actor = new PushFixedDomainSingleRcptBufferedCommunicationActor();
		actor.SPOOL_INFO = SpoolInfoManager.getSpoolInfo("20980404_4");
		// one member per entry; after the first (m1's request went out) the broker drops the actor's connection
		actor.INNER_BUFFERED_BIN = new BufferBin() {
			public Object popupNoWait() {
				try {
					// When two lines remain, m1's line has already been handed out. Every
					// broker-side connection is then stopped, and this read waits 500 ms before
					// returning m2's line, so the next send meets the dropped connection.
					if (lines.size() == 2) for (TransportConnection c : broker.getTransportConnectors().get(0).getConnections()) c.stop();
					Thread.sleep(lines.size() == 2 ? 500L : 0L);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				// Returns null once the lines run out; push does nothing, so nothing is ever put
				// back.
				return lines.isEmpty() ? null : lines.remove(0);
			}

			public Object popup() {
				return popupNoWait();
			}

			public void push(Object src) {
			}
		};
		actor.work();
		// Requests are expected for m1 and m2 (m3 is not notified), so m2's request must have gone
		// out on a new connection.
		assertEquals(2, requests().size());
	}
}
