package pluto;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.io.TelnetOutputStream;
import pluto.lang.eMsLocale;
import pluto.net.communicator.InfoBeans;
import pluto.net.communicator.SendLogFindActor;
import pluto.schedule.Task;
import pluto.schedule.TaskManager;

/**
 * 데몬 시작. args[0] 은 설정 파일 (기본 conf/system.properties) 이고, 그 뒤의 인자는 task.list 를 가진
 * 작업 파일로 차례로 수행된다. task.list 의 각 이름에 대해 task.&lt;name&gt;.class 를 읽어
 * static init(Object) 에 task.&lt;name&gt;.init 파일 (없으면 설정) 을 주고, 작업을 만들어
 * task.&lt;name&gt;.property 파일을 setTaskProperty 로 넘긴 뒤, 같은 ID 의 작업이 끝나기를 기다려 수행한다.
 * 설정 info.port 가 있으면 127.0.0.1 의 그 포트에서 발송 로그 검색 (SendLogFindActor) 요청을 받는다.
 */
public class Daemon {
	private static final Logger log = LoggerFactory.getLogger(Daemon.class);

	public static void main(String[] args) throws Exception {
		String config = args.length > 0 ? args[0] : eMsSystem.DEFAULT_CONFIG_FILE;
		eMsSystem.load(config);
		Properties system = eMsSystem.getProperties();
		TaskManager.init(system);
		if (system.getProperty("info.port") != null) {
			try {
				startInfoPort(system, Integer.parseInt(system.getProperty("info.port").trim()));
			} catch (Exception e) {
				log.error("info port not started", e);
			}
		}
		runTaskList(system);
		for (int i = 1; i < args.length; i++) {
			runTaskList(loadProperties(args[i]));
		}
	}

	static Properties loadProperties(String file) throws Exception {
		Properties prop = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
			prop.load(in);
		}
		return prop;
	}

	static void runTaskList(Properties list) throws Exception {
		String names = list.getProperty("task.list", "").trim();
		if (names.length() == 0) return;
		for (String name : names.split(",")) {
			name = name.trim();
			Class<?> clazz = Class.forName(list.getProperty("task." + name + ".class").trim());
			try {
				Method init = clazz.getDeclaredMethod("init", Object.class);
				if (Modifier.isStatic(init.getModifiers()) && Modifier.isPublic(init.getModifiers())) {
					String initFile = list.getProperty("task." + name + ".init");
					init.invoke(null, initFile == null ? eMsSystem.getProperties() : loadProperties(initFile));
				}
			} catch (NoSuchMethodException ignore) {
			}
			Task task = (Task) clazz.getDeclaredConstructor().newInstance();
			String propertyFile = list.getProperty("task." + name + ".property");
			if (propertyFile != null) {
				task.setTaskProperty(loadProperties(propertyFile));
			}
			while (TaskManager.isRegistTask(task)) {
				Thread.sleep(500L);
			}
			TaskManager.executeTask(task);
			log.info("task {} started: {}", name, task.getTaskID());
		}
	}

	/**
	 * SendLogFindActor 를 설정으로 init 하고 127.0.0.1:port 에서 요청을 받는다. 요청은 한 줄의 KEY=VALUE 를 &amp; 로
	 * 이은 것 (USER_ID, SRH_WORD, SRH_WORD2 (없으면 ""), START, END: yyyyMMddHH) 이고, 찾은 줄들 뒤에
	 * RESULT=... 줄을 쓰고 닫는다.
	 */
	static ServerSocket startInfoPort(Properties system, int port) throws Exception {
		SendLogFindActor.init(system);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> info(socket)).start();
				} catch (Exception e) {
					log.info("info port closed: {}", e.toString());
					return;
				}
			}
		}, "InfoPort").start();
		log.info("info port {}", server.getLocalPort());
		return server;
	}

	static void info(Socket s) {
		try (Socket socket = s) {
			String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), eMsLocale.CHAR_SET)).readLine();
			Properties args = new Properties();
			args.setProperty("SRH_WORD2", "");
			for (String pair : (line == null ? "" : line).split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) args.setProperty(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
			}
			TelnetOutputStream out = new TelnetOutputStream(socket.getOutputStream());
			SendLogFindActor actor = new SendLogFindActor();
			actor.setThreadName(Thread.currentThread().getName());
			synchronized (SendLogFindActor.class) { SendLogFindActor.NOW_ACT_CNT++; }
			try {
				actor.execute(new InfoBeans(args), out);
			} catch (Exception e) {
				args.setProperty("RESULT", "[error]" + e);
			} finally {
				synchronized (SendLogFindActor.class) { SendLogFindActor.NOW_ACT_CNT--; }
			}
			out.write("RESULT=" + args.getProperty("RESULT"));
			out.writeln();
		} catch (Exception e) {
			log.error("info request", e);
		}
	}
}
