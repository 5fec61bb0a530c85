/*
 * Stand-in for the BPA configuration web service used by ImportConfigFragment and ExportConfigFragment
 * through com.BPARestClient (tests only). Base URL http://localhost:<port>/config; the client appends
 * "?mode=json&action=...":
 *  - action=SendConfig (POST, the .plist file as multipart/form-data or as the raw body, the other values in
 *    the query or as form parts) stores the file and answers {"response":{"code":"24","status":...}};
 *    other codes carry the error text the app shows.
 *  - action=GetConfig (GET, ConfigSiteUrl and Mail) lists the stored configurations of that site and user as
 *    {"response":{"code":"0","status":"OK","result":[{ConfigDate,ConfigName,Default,Description,Path,URL,UserName}]}};
 *    a bad request gets a plain-text error with status 400.
 *  - GET /config/files/<FileName>.plist serves a stored file (the Path above).
 * Seeded from stubs/data/configs.xml, whose plist files are in stubs/data ("{base}" = the SharePoint stand-in).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reads the seed configurations and their plist files in start, replacing the SharePoint
 * placeholder in both, then serves them on loopback through one handler. Requests under
 * /config/files/ get stored bytes back. Every other request is dispatched on its action query
 * parameter, either to list the configurations matching a site and user or to store an uploaded
 * file. After start, configs and files are shared by the handler and stored(), so each use takes
 * the configs lock. files is keyed by FileName plus .plist, the name that the Path URLs in
 * listings point at.
 */
public class ConfigServer {

	static final String BASE = "/config";

	private final File dataFile;
	private final String sharePointBase;
	private final List<Map<String, String>> configs = new ArrayList<Map<String, String>>();
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	private HttpServer server;

	/** @param sharePointBase replaces {base} in the seed configurations, e.g. http://localhost:8080 */
	public ConfigServer(String sharePointBase) {
		this(new File(Util.dataDir(), "configs.xml"), sharePointBase);
	}

	public ConfigServer(File dataFile, String sharePointBase) {
		this.dataFile = dataFile;
		this.sharePointBase = sharePointBase;
	}

	public void start(int port) throws IOException {
		try {
			String xml = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8).replace(SpStore.PLACEHOLDER, sharePointBase);
			for (Element c : Util.children(Util.parse(xml.getBytes(StandardCharsets.UTF_8)).getDocumentElement(), "config")) {
				Map<String, String> config = Util.attrs(c);
				String plist = new String(Files.readAllBytes(new File(dataFile.getAbsoluteFile().getParentFile(), c.getAttribute("file")).toPath()),
						StandardCharsets.UTF_8).replace(SpStore.PLACEHOLDER, sharePointBase);
				config.remove("file");
				files.put(config.get("FileName") + ".plist", plist.getBytes(StandardCharsets.UTF_8));
				configs.add(config);
			}
		} catch (Exception e) {
			throw new IOException("cannot load " + dataFile, e);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(BASE, this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The service base, http://localhost:<port>/config, to which "?mode=json&action=..." is appended. */
	public String getBaseUrl() {
		return "http://localhost:" + getPort() + BASE;
	}

	/** The stored configuration of that name with its plist text under "plist", null when there is none. */
	public Map<String, String> stored(String configName) {
		synchronized (configs) {
			for (Map<String, String> c : configs) {
				if (c.get("ConfigName").equals(configName)) {
					Map<String, String> copy = new LinkedHashMap<String, String>(c);
					copy.put("plist", new String(files.get(c.get("FileName") + ".plist"), StandardCharsets.UTF_8));
					return copy;
				}
			}
		}
		return null;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith(BASE + "/files/")) {
				byte[] bytes;
				synchronized (configs) {
					bytes = files.get(path.substring((BASE + "/files/").length()));
				}
				if (bytes == null) {
					Util.send(ex, 404, "text/plain", "Configuration file not found");
				} else {
					Util.send(ex, 200, "application/x-plist", bytes);
				}
				return;
			}
			Map<String, String> params = Util.params(ex.getRequestURI().getRawQuery(), false, StandardCharsets.UTF_8);
			byte[] body = Util.readAll(ex.getRequestBody());
			String action = params.getOrDefault("action", "");
			if (action.equals("GetConfig")) {
				getConfig(ex, params);
			} else if (action.equals("SendConfig") && ex.getRequestMethod().equals("POST")) {
				sendConfig(ex, params, body);
			} else {
				Util.send(ex, 400, "text/plain", "Unknown action " + action);
			}
		} finally {
			ex.close();
		}
	}

	/** The configurations of ConfigSiteUrl, of the user Mail when it is given. */
	private void getConfig(HttpExchange ex, Map<String, String> params) throws IOException {
		String site = trimSlash(params.getOrDefault("ConfigSiteUrl", ""));
		String mail = params.getOrDefault("Mail", "");
		if (site.isEmpty() || site.equals("null")) {
			Util.send(ex, 400, "text/plain", "The site URL is missing");
			return;
		}
		StringBuilder sb = new StringBuilder("{\"response\":{\"code\":\"0\",\"status\":\"OK\",\"result\":[");
		int n = 0;
		synchronized (configs) {
			for (Map<String, String> c : configs) {
				boolean user = mail.isEmpty() || mail.equals("null") || mail.equalsIgnoreCase(c.get("Mail"))
						|| mail.split("@")[0].equalsIgnoreCase(c.get("UserName"));
				if (trimSlash(c.get("URL")).equalsIgnoreCase(site) && user) {
					sb.append(n++ == 0 ? "" : ",").append("{\"ConfigDate\":").append(Util.json(c.get("ConfigDate")))
							.append(",\"ConfigName\":").append(Util.json(c.get("ConfigName")))
							.append(",\"Default\":").append(Integer.parseInt(c.get("Default")))
							.append(",\"Description\":").append(Util.json(c.get("Description")))
							.append(",\"Path\":").append(Util.json(getBaseUrl() + "/files/" + c.get("FileName") + ".plist"))
							.append(",\"URL\":").append(Util.json(c.get("URL")))
							.append(",\"UserName\":").append(Util.json(c.get("UserName"))).append('}');
				}
			}
		}
		Util.send(ex, 200, "application/json; charset=utf-8", sb.append("]}}").toString());
	}

	private void sendConfig(HttpExchange ex, Map<String, String> params, byte[] body) throws IOException {
		byte[] file = body;
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int b = type.indexOf("boundary=");
		if (b >= 0) {
			file = multipart(body, type.substring(b + 9).replace("\"", "").split(";")[0].trim(), params);
		}
		String name = params.getOrDefault("ConfigName", "").trim();
		String site = params.getOrDefault("ConfigSiteUrl", "").trim();
		String code;
		String status;
		if (file == null || file.length == 0) {
			code = "21";
			status = "No configuration file was received";
		} else if (name.isEmpty()) {
			code = "22";
			status = "The configuration name is missing";
		} else if (site.isEmpty()) {
			code = "23";
			status = "The site URL is missing";
		} else {
			String fileName = params.getOrDefault("FileName", "").replaceAll("(?i)\\.plist$", "").replaceAll("[^A-Za-z0-9._-]", "");
			Map<String, String> c = new LinkedHashMap<String, String>();
			c.put("ConfigName", name);
			c.put("Description", params.getOrDefault("ConfigDescription", ""));
			c.put("ConfigDate", params.getOrDefault("ConfigDate", LocalDate.now().toString()));
			c.put("URL", site);
			c.put("UserName", params.getOrDefault("UserName", ""));
			c.put("Mail", params.getOrDefault("Mail", ""));
			c.put("configSiteName", params.getOrDefault("configSiteName", ""));
			c.put("Default", "0");
			synchronized (configs) {
				if (fileName.isEmpty() || files.containsKey(fileName + ".plist")) {
					fileName = fileName + "c" + System.currentTimeMillis() + configs.size();
				}
				c.put("FileName", fileName);
				files.put(fileName + ".plist", file);
				configs.add(c);
			}
			code = "24";
			status = "Configuration saved";
		}
		Util.send(ex, 200, "application/json; charset=utf-8",
				"{\"response\":{\"code\":" + Util.json(code) + ",\"status\":" + Util.json(status) + "}}");
	}

	/** The first file part of a multipart body; text parts fill in missing parameters. */
	private static byte[] multipart(byte[] body, String boundary, Map<String, String> params) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		byte[] file = null;
		for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0) {
				continue;
			}
			String headers = part.substring(0, end);
			String content = part.substring(end + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			String lower = headers.toLowerCase(Locale.ROOT);
			int n = lower.indexOf("name=\"");
			String name = n < 0 ? "" : headers.substring(n + 6, headers.indexOf('"', n + 6));
			if (lower.contains("filename=") || lower.contains("content-type: application/octet-stream")) {
				if (file == null) {
					file = content.getBytes(StandardCharsets.ISO_8859_1);
				}
			} else if (!name.isEmpty()) {
				params.putIfAbsent(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	private static String trimSlash(String s) {
		return s == null ? "" : s.trim().replaceAll("/+$", "");
	}
}
