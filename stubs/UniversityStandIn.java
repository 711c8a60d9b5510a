/*
 * Stand-in for the university's two servers, for tests and tries, not the real ones: the single
 * sign-on server on 127.0.0.1:58080 and the academic affairs system on 127.0.0.1:443, on the JDK's
 * own HTTPS server. It serves only the pages that CourseTool reads, from the students, courses and
 * exams of a plain data file (stubs/university.txt by default). stubs/hosts points the servers'
 * host names at it; stubs/standin.p12 holds its key and certificate, which callers trust.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class UniversityStandIn {
	// spaces around each course cell's value, as the course table page pads them
	private static final int[] FRONT = {0, 0, 2, 0, 2, 0, 0, 0, 3, 2};
	private static final int[] BACK = {0, 0, 1, 0, 1, 1, 0, 0, 6, 1};
	private List<String[]> records = new ArrayList<String[]>();
	private Map<String, String[]> sessions = new ConcurrentHashMap<String, String[]>();
	private Set<String> acknowledged = ConcurrentHashMap.newKeySet();
	private HttpServer signOn, academic;

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : "stubs/university.txt");
		System.out.println("stand-in listening on 127.0.0.1:58080 and 127.0.0.1:443");
	}

	public static UniversityStandIn start(String dataFile) throws Exception {
		UniversityStandIn standIn = new UniversityStandIn();
		for (String line : Files.readAllLines(Paths.get(dataFile))) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				standIn.records.add(line.replace("\\n", "\n").split("\\|", -1));
			}
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File("stubs/standin.p12"), "changeit".toCharArray()), "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		standIn.signOn = server(58080, tls);
		standIn.signOn.createContext("/amserver/UI/Login", standIn::login);
		standIn.signOn.start();
		standIn.academic = server(443, tls);
		standIn.academic.createContext("/eams/", standIn::academic);
		standIn.academic.start();
		return standIn;
	}

	private static HttpsServer server(int port, SSLContext tls) throws IOException {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		return server;
	}

	public void stop() {
		signOn.stop(0);
		academic.stop(0);
	}

	// the records whose first fields are the key
	private List<String[]> select(String... key) {
		List<String[]> found = new ArrayList<String[]>();
		for (String[] record : records) {
			if (record.length >= key.length && Arrays.equals(record, 0, key.length, key, 0, key.length)) {
				found.add(record);
			}
		}
		return found;
	}

	// the form fields of the body and the query
	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String pairs = new String(exchange.getRequestBody().readAllBytes(), UTF_8) + "&" + (query == null ? "" : query);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : pairs.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
		return form;
	}

	private void login(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		List<String[]> student = select("student", form.get("Login.Token1"), form.get("Login.Token2"));
		String location = form.get("gotoOnFail");
		if (!student.isEmpty()) {
			String token = UUID.randomUUID().toString();
			sessions.put(token, student.get(0));
			location = form.get("goto") + "?iPlanetDirectoryPro=" + token;
		}
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private void academic(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		String[] student = null;
		for (String cookie : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String part : cookie.split(";")) {
				if (part.trim().startsWith("iPlanetDirectoryPro=")) {
					student = sessions.get(part.trim().substring(20));
				}
			}
		}
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		StringBuilder page = new StringBuilder("<html><body>\n");
		if (student == null) {
			status = 403;
		} else if (path.equals("/eams/courseTableForStd.action")) {
			page.append("<script>\nif(jQuery(\"#courseTableType\").val()==\"std\"){\n\tbg.form.addInput(form,\"ids\",\"" + student[3]
					+ "\");\n}else if(jQuery(\"#courseTableType\").val()==\"class\"){\n}\n</script>\n");
		} else if (path.equals("/eams/courseTableForStd!courseTable.action") && student[3].equals(form.get("ids"))) {
			String semester = form.get("semester.id");
			if (!select("closed", semester).isEmpty()) {
				page.append("<p>你好，课表查询暂时关闭！</p>\n");
			} else {
				page.append("<table><tbody>\n");
				for (String[] course : select("course", student[1], semester)) {
					page.append("<tr>");
					for (int i = 0; i < 10; i++) {
						String value = i == 1 ? "<a href=\"#\">" + course[4] + "</a>" : course[3 + i];
						page.append("<td>" + " ".repeat(FRONT[i]) + value + " ".repeat(BACK[i]) + "</td>");
					}
					page.append("</tr>\n");
				}
				page.append("</tbody></table>\n");
			}
		} else if (path.equals("/eams/stdExamTable!examTable.action")) {
			if (!student[4].equals("yes")) {
				page.append("<p>考试时间地点查询暂未开放或已结束</p>\n");
			} else if (!acknowledged.contains(student[1])) {
				page.append("<h3>同济大学考场纪律</h3>\n<form action=\"stdExamTable!saveTik.action\" method=\"post\">"
						+ "<input type=\"hidden\" name=\"knowId\" value=\"5\"/><input type=\"submit\"/></form>\n");
			} else {
				page.append("<table>\n<tr><th>序号</th><th>课程序号</th><th>课程名称</th><th>考试日期</th><th>考试安排</th>"
						+ "<th>考场</th><th>座位号</th><th>备注</th><th>其他说明</th></tr>\n");
				int row = 0;
				for (String[] exam : select("exam", student[1])) {
					page.append("<tr><td>" + ++row + "</td>");
					for (int i = 2; i < 10; i++) {
						page.append("<td>" + exam[i] + (i == 9 ? " ".repeat(10) : "") + "</td>");
					}
					page.append("</tr>\n");
				}
				page.append("</table>\n");
			}
		} else if (path.equals("/eams/stdExamTable!saveTik.action")) {
			acknowledged.add(student[1]);
		} else {
			status = 404;
		}
		byte[] body = page.append("</body></html>\n").toString().getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
