/*
 * Stand-in for the BPA sign-in web service (tests only, not a real sign-in service):
 * POST /api/Authentification with the form fields Login and Pass, as SoapHelper.authenticationRequest
 * sends them. Accounts come from stubs/data/accounts.xml, where "{base}" in site URLs is replaced by the
 * SharePoint stand-in's base URL. A known login and password get the JSON array of the account's sites
 * [{"$id","nomsite","url","login","password"}]; anything else gets a JSON string, which the app shows
 * as the error text with its quotes removed.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.w3c.dom.Element;

public class SignInServer {

	static final String PATH = "/api/Authentification";
	static final String ERROR = "Login ou mot de passe incorrect";

	private final File dataFile;
	private final String sharePointBase;
	private HttpServer server;
	private Element accounts;

	/** @param sharePointBase replaces {base} in the site URLs, e.g. http://localhost:8080 */
	public SignInServer(String sharePointBase) {
		this(new File(Util.dataDir(), "accounts.xml"), sharePointBase);
	}

	public SignInServer(File dataFile, String sharePointBase) {
		this.dataFile = dataFile;
		this.sharePointBase = sharePointBase;
	}

	public void start(int port) throws IOException {
		try {
			String xml = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8).replace(SpStore.PLACEHOLDER, sharePointBase);
			accounts = Util.parse(xml.getBytes(StandardCharsets.UTF_8)).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("cannot load " + dataFile, e);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** http://localhost:<port> */
	public String getBaseUrl() {
		return "http://localhost:" + getPort();
	}

	/** The full sign-in URL, http://localhost:<port>/api/Authentification. */
	public String getAuthUrl() {
		return getBaseUrl() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if (!ex.getRequestMethod().equals("POST")) {
				Util.send(ex, 405, "text/plain", "405 METHOD NOT ALLOWED");
				return;
			}
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Charset cs = type.toLowerCase().contains("charset=utf-8") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
			Map<String, String> form = Util.params(new String(Util.readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1), true, cs);
			String login = form.getOrDefault("Login", "").trim();
			String pass = form.getOrDefault("Pass", "");
			for (Element account : Util.children(accounts, "account")) {
				if (account.getAttribute("login").equalsIgnoreCase(login) && account.getAttribute("password").equals(pass)) {
					StringBuilder sb = new StringBuilder("[");
					int n = 0;
					for (Element site : Util.children(account, "site")) {
						sb.append(n == 0 ? "" : ",").append("{\"$id\":").append(Util.json(String.valueOf(++n)))
								.append(",\"nomsite\":").append(Util.json(site.getAttribute("nomsite")))
								.append(",\"url\":").append(Util.json(site.getAttribute("url")))
								.append(",\"login\":").append(Util.json(site.getAttribute("login")))
								.append(",\"password\":").append(Util.json(site.getAttribute("password"))).append('}');
					}
					Util.send(ex, 200, "application/json; charset=utf-8", sb.append(']').toString());
					return;
				}
			}
			Util.send(ex, 200, "application/json; charset=utf-8", Util.json(ERROR));
		} finally {
			ex.close();
		}
	}
}
