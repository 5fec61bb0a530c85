/*
 * Stand-in for a SharePoint 2010 server (tests only, not the real product). Answers the SOAP 1.2 (and
 * 1.1) web services the app calls under {site}/_vti_bin/: Lists.asmx (GetListCollection, GetList,
 * GetListItems, GetListContentTypes, GetListContentType, UpdateListItems), Views.asmx (GetViewCollection,
 * GetView), webs.asmx (GetWebCollection), UserGroup.asmx (GetUserCollectionFromSite) and Copy.asmx
 * (CopyIntoItems), plus plain GETs of library files. Every answer is computed from the in-memory
 * standin.SpStore (seed stubs/data/sharepoint.xml). No NTLM handshake is asked for. A web marked
 * auth="cookie" answers 403 to SOAP calls without valid rtFa/FedAuth cookies and serves a sign-in page
 * at {site} that sets them (the cookie flow of HomeActivity and ShowUrlWebView).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.w3c.dom.Element;

import standin.SpStore.ContentType;
import standin.SpStore.Field;
import standin.SpStore.Item;
import standin.SpStore.SpList;
import standin.SpStore.User;
import standin.SpStore.View;
import standin.SpStore.Web;

/**
 * Serves requests on loopback through handle, which sends POSTs under /_vti_bin/ to soap, POSTs to
 * {web}/_login to login, and GETs or HEADs to get, and turns any uncaught exception into a 500.
 * soap picks the SOAP version from the envelope namespace. It runs the operation named by the
 * Body's first child against the store while holding the store's lock, then wraps the result, or a
 * Fault, in an envelope of that same version. UpdateListItems and CopyIntoItems change the store
 * in place, so later calls and items() see their changes. Tokens issued by login are kept in
 * cookieTokens and checked by hasCookies.
 */
public class SharePointServer {

	static final String S11 = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String S12 = "http://www.w3.org/2003/05/soap-envelope";
	static final String SP = "http://schemas.microsoft.com/sharepoint/soap/";
	static final String DIR = "http://schemas.microsoft.com/sharepoint/soap/directory/";
	private static final String ROWSET = " xmlns:s=\"uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882\" xmlns:dt=\"uuid:C2F41010-65B3-11d1-A29F-00AA00C14882\""
			+ " xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\"";

	private final File dataFile;
	private final Set<String> cookieTokens = ConcurrentHashMap.newKeySet();
	private HttpServer server;
	private ExecutorService executor;
	private SpStore store;

	/** A SOAP Fault answer (HTTP 500). */
	static final class Fault extends Exception {
		final String code;

		Fault(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	public SharePointServer() {
		this(new File(Util.dataDir(), "sharepoint.xml"));
	}

	public SharePointServer(File dataFile) {
		this.dataFile = dataFile;
	}

	/** Starts on the port, 0 for a free one, and loads the seed data with {base} = getBaseUrl(). */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		try {
			store = new SpStore(dataFile, getBaseUrl());
		} catch (Exception e) {
			throw new IOException("cannot load " + dataFile, e);
		}
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "sharepoint-standin");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** http://localhost:<port>; site URLs are this plus their path, e.g. /sites/demo. */
	public String getBaseUrl() {
		return "http://localhost:" + getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The items of a list of the web at that path, each as its fields' ows_ values by field name (tests read the store). */
	public List<Map<String, String>> items(String webPath, String listTitle) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		synchronized (store) {
			SpList list = store.web(webPath).list(listTitle);
			for (Item it : list.items) {
				Map<String, String> row = new java.util.LinkedHashMap<String, String>();
				for (Field f : list.fields) {
					row.put(f.name(), store.render(list, it, f));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
			String method = ex.getRequestMethod();
			int vti = path.toLowerCase(Locale.ROOT).indexOf("/_vti_bin/");
			if (vti >= 0 && method.equals("POST")) {
				soap(ex, path.substring(0, vti));
			} else if (method.equals("POST") && path.endsWith("/_login")) {
				login(ex, path.substring(0, path.length() - "/_login".length()));
			} else if (method.equals("GET") || method.equals("HEAD")) {
				get(ex, path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path);
			} else {
				Util.send(ex, 405, "text/plain", "405 METHOD NOT ALLOWED");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Util.send(ex, 500, "text/plain", "500 " + e);
		} finally {
			ex.close();
		}
	}

	/* ---------------------------------------------------------------- SOAP */

	private void soap(HttpExchange ex, String webPath) throws Exception {
		Web web = store.web(webPath);
		if (web == null) {
			Util.send(ex, 404, "text/plain", "404 NOT FOUND");
			return;
		}
		if (web.cookieAuth && !hasCookies(ex)) {
			Util.send(ex, 403, "text/plain", "403 FORBIDDEN");
			return;
		}
		Element env = Util.parse(Util.readAll(ex.getRequestBody())).getDocumentElement();
		String envNs = S11.equals(env.getNamespaceURI()) ? S11 : S12;
		Element op = Util.children(Util.child(env, "Body")).get(0);
		String name = Util.name(op);
		String ns = op.getNamespaceURI() != null ? op.getNamespaceURI() : name.equals("GetUserCollectionFromSite") ? DIR : SP;
		String body;
		int status = 200;
		try {
			synchronized (store) {
				body = operation(web, name, ns, op);
			}
		} catch (Fault f) {
			status = 500;
			body = fault(envNs, f);
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + envNs + "\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
		Util.send(ex, status, envNs.equals(S12) ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8", xml);
	}

	private static String fault(String envNs, Fault f) {
		String detail = "<detail><errorstring xmlns=\"" + SP + "\">" + Util.esc(f.getMessage()) + "</errorstring>"
				+ (f.code == null ? "" : "<errorcode xmlns=\"" + SP + "\">" + f.code + "</errorcode>") + "</detail>";
		String reason = "Exception of type 'Microsoft.SharePoint.SoapServer.SoapServerException' was thrown.";
		if (envNs.equals(S11)) {
			return "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + reason + "</faultstring>" + detail + "</soap:Fault>";
		}
		return "<soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">"
				+ reason + "</soap:Text></soap:Reason><soap:Detail>" + detail.substring(8, detail.length() - 9)
				+ "</soap:Detail></soap:Fault>";
	}

	private String operation(Web web, String name, String ns, Element op) throws Fault {
		StringBuilder sb = new StringBuilder();
		sb.append('<').append(name).append("Response xmlns=\"").append(ns).append("\">");
		switch (name) {
		case "GetListCollection":
			sb.append("<GetListCollectionResult><Lists>");
			for (SpList list : web.lists) {
				sb.append("<List");
				listAttrs(sb, list);
				sb.append("/>");
			}
			sb.append("</Lists></GetListCollectionResult>");
			break;
		case "GetList":
			getList(sb, list(web, op));
			break;
		case "GetListContentTypes":
			getListContentTypes(sb, list(web, op));
			break;
		case "GetListContentType":
			getListContentType(sb, list(web, op), Util.childText(op, "contentTypeId"));
			break;
		case "GetListItems":
			getListItems(sb, list(web, op), op);
			break;
		case "UpdateListItems":
			updateListItems(sb, list(web, op), op);
			break;
		case "GetViewCollection":
			getViewCollection(sb, list(web, op));
			break;
		case "GetView":
			getView(sb, list(web, op), Util.childText(op, "viewName"));
			break;
		case "GetWebCollection":
			sb.append("<GetWebCollectionResult><Webs>");
			for (Web w : web.children) {
				sb.append("<Web");
				Util.attrs(sb, "Title", w.title, "Url", store.base + w.path);
				sb.append("/>");
			}
			sb.append("</Webs></GetWebCollectionResult>");
			break;
		case "GetUserCollectionFromSite":
			sb.append("<GetUserCollectionFromSiteResult><GetUserCollectionFromSite><Users>");
			for (User u : web.users()) {
				sb.append("<User");
				// SharePoint reports IsSiteAdmin from each user's actual rights; this stub marks
				// only the user whose ID is 1 as site admin.
				Util.attrs(sb, "ID", u.id, "Sid", "", "Name", u.name, "LoginName", u.loginName, "Email", u.email, "Notes", "",
						"IsSiteAdmin", u.id.equals("1") ? "True" : "False", "IsDomainGroup", "False", "Flags", "0");
				sb.append("/>");
			}
			sb.append("</Users></GetUserCollectionFromSite></GetUserCollectionFromSiteResult>");
			break;
		case "CopyIntoItems":
			copyIntoItems(sb, web, op);
			break;
		default:
			throw new Fault(null, "Unknown operation " + name + ".");
		}
		return sb.append("</").append(name).append("Response>").toString();
	}

	private static SpList list(Web web, Element op) throws Fault {
		SpList list = web.list(Util.childText(op, "listName"));
		if (list == null) {
			throw new Fault("0x82000006", "List does not exist.\n\nThe page you selected contains a list that does not exist.  It may have been deleted by another user.");
		}
		return list;
	}

	private void listAttrs(StringBuilder sb, SpList list) {
		Util.attrs(sb, "DocTemplateUrl", list.isLibrary() ? list.rootUrl() + "/Forms/template.doc" : "",
				"DefaultViewUrl", list.defaultView().url, "ID", list.id, "Title", list.title, "Description", list.description,
				"ImageUrl", list.imageUrl, "Name", list.id, "BaseType", list.baseType, "ServerTemplate", list.template,
				"Created", list.created, "Modified", list.modified, "Version", "1", "Direction", "none",
				"Flags", list.flags(), "ItemCount", String.valueOf(list.items.size()), "RootFolder", list.rootUrl(),
				"Hidden", list.hidden ? "True" : "False", "EnableAttachments", list.isLibrary() ? "False" : "True",
				"EnableContentTypes", list.ctEnabled ? "True" : "False", "WebFullUrl", list.web.path);
	}

	private static void field(StringBuilder sb, Field f) {
		sb.append("<Field");
		for (Map.Entry<String, String> a : f.attrs.entrySet()) {
			Util.attrs(sb, a.getKey(), a.getValue());
		}
		if (f.choices.isEmpty() && f.deflt == null) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		if (!f.choices.isEmpty()) {
			sb.append("<CHOICES>");
			for (String c : f.choices) {
				sb.append("<CHOICE>").append(Util.esc(c)).append("</CHOICE>");
			}
			sb.append("</CHOICES>");
		}
		if (f.deflt != null) {
			sb.append("<Default>").append(Util.esc(f.deflt)).append("</Default>");
		}
		sb.append("</Field>");
	}

	private void getList(StringBuilder sb, SpList list) {
		sb.append("<GetListResult><List");
		listAttrs(sb, list);
		sb.append("><Fields>");
		for (Field f : list.fields) {
			field(sb, f);
		}
		sb.append("</Fields></List></GetListResult>");
	}

	private void getListContentTypes(StringBuilder sb, SpList list) {
		sb.append("<GetListContentTypesResult><ContentTypes");
		Util.attrs(sb, "ContentTypeOrder", list.contentTypes.get(0).id);
		sb.append('>');
		for (ContentType ct : list.contentTypes) {
			sb.append("<ContentType");
			Util.attrs(sb, "Name", ct.name, "ID", ct.id, "Description", ct.description, "Scope", store.base + list.rootUrl(), "Version", "0");
			sb.append("/>");
		}
		sb.append("</ContentTypes></GetListContentTypesResult>");
	}

	/** A content type's own fields (all fields for the implicit one), with ContentType and the read-only ones. */
	private void getListContentType(StringBuilder sb, SpList list, String id) throws Fault {
		ContentType ct = list.contentType(id);
		if (ct == null) {
			throw new Fault("0x81020045", "The content type does not exist.");
		}
		sb.append("<GetListContentTypeResult><ContentType");
		Util.attrs(sb, "ID", ct.id, "Name", ct.name, "Description", ct.description, "Version", "0");
		sb.append("><Fields>");
		for (Field f : list.fields) {
			if (ct.fields == null || ct.fields.contains(f.name()) || f.name().equals("ContentType")
					|| (f.is("ReadOnly") && !ct.name.equals("Folder"))) {
				field(sb, f);
			}
		}
		sb.append("</Fields></ContentType></GetListContentTypeResult>");
	}

	private void getListItems(StringBuilder sb, SpList list, Element op) {
		View view = list.view(Util.childText(op, "viewName"));
		Element query = Util.child(op, "query");
		if (query != null && Util.child(query, "Query") != null) {
			query = Util.child(query, "Query");
		}
		if (query == null || Util.children(query).isEmpty()) {
			query = view.query;
		}
		Element where = query == null ? null : Util.child(query, "Where");
		Element orderBy = query == null ? null : Util.child(query, "OrderBy");
		List<Item> rows = new ArrayList<Item>();
		for (Item it : list.items) {
			if (where == null || store.matches(list, it, where)) {
				rows.add(it);
			}
		}
		rows.sort(store.order(list, orderBy));

		List<String> fields = new ArrayList<String>();
		Element viewFields = Util.child(op, "viewFields");
		if (Util.child(viewFields, "ViewFields") != null) {
			viewFields = Util.child(viewFields, "ViewFields");
		}
		for (Element ref : Util.children(viewFields, "FieldRef")) {
			fields.add(Util.attr(ref, "Name"));
		}
		if (fields.isEmpty() && view.fields != null) {
			fields.addAll(view.fields);
		}
		if (fields.isEmpty()) {
			for (Field f : list.fields) {
				if (!f.is("Hidden")) {
					fields.add(f.name());
				}
			}
		}

		int start = 0;
		Element options = Util.child(Util.child(op, "queryOptions"), "QueryOptions");
		Element paging = Util.child(options, "Paging");
		String position = paging == null ? null : Util.attr(paging, "ListItemCollectionPositionNext");
		if (position != null && !position.isEmpty()) {
			String lastId = Util.params(position, false, StandardCharsets.UTF_8).get("p_ID");
			start = -1;
			for (int i = 0; lastId != null && i < rows.size(); i++) {
				if (String.valueOf(rows.get(i).id).equals(lastId)) {
					start = i + 1;
				}
			}
			// the last item is gone: go on after its ID
			for (int i = 0; start < 0 && i <= rows.size(); i++) {
				if (i == rows.size() || lastId == null || !lastId.matches("\\d+") || rows.get(i).id > Integer.parseInt(lastId)) {
					start = i;
				}
			}
		}
		// Unlike SharePoint, where an empty or missing rowLimit leaves the view's own row limit in
		// force, an empty, non-numeric, zero or negative rowLimit here returns every matching row
		// from start on, even though GetView still reports the view's rowLimit.
		int limit = rows.size();
		try {
			limit = Integer.parseInt(Util.childText(op, "rowLimit"));
		} catch (NumberFormatException e) {
			// empty row limit: every match
		}
		if (limit <= 0) {
			limit = rows.size();
		}
		int end = Math.min(rows.size(), start + limit);
		String next = null;
		if (end < rows.size()) {
			// SharePoint also puts the sort field's value into this position when rows are ordered
			// by another field. This stub writes only p_ID, and the next call finds its start by
			// looking that ID up in the freshly sorted rows (p_ID=7 resumes just after the row
			// with ID 7).
			next = "Paged=TRUE&p_ID=" + rows.get(end - 1).id;
		}

		sb.append("<GetListItemsResult><listitems").append(ROWSET).append("><rs:data");
		Util.attrs(sb, "ItemCount", String.valueOf(end - start), "ListItemCollectionPositionNext", next);
		sb.append('>');
		for (Item it : rows.subList(start, end)) {
			row(sb, list, it, fields);
		}
		sb.append("</rs:data></listitems></GetListItemsResult>");
	}

	/** A z:row with the given fields (all when null) that have a value, plus ID, ContentType and file fields. */
	private void row(StringBuilder sb, SpList list, Item it, List<String> names) {
		List<String> all = new ArrayList<String>();
		all.add("ID");
		all.add("ContentType");
		if (list.isLibrary()) {
			all.add("FileLeafRef");
			all.add("FileRef");
			all.add("FSObjType");
			all.add("DocIcon");
		}
		for (Field f : list.fields) {
			if (names == null || names.contains(f.name())) {
				all.add(f.name());
			}
		}
		sb.append("<z:row");
		List<String> done = new ArrayList<String>();
		for (String n : all) {
			Field f = list.field(n);
			if (f != null && !done.contains(f.name())) {
				done.add(f.name());
				Util.attrs(sb, "ows_" + f.name(), store.render(list, it, f));
			}
		}
		sb.append("/>");
	}

	private void updateListItems(StringBuilder sb, SpList list, Element op) {
		Web web = list.web;
		// SharePoint records the authenticated caller as the item's editor. With no sign-in to
		// read, this stub credits every change to the web's first user, or to ID 1 when the web
		// has none; copyInto does the same.
		String caller = web.users().isEmpty() ? "1" : web.users().get(0).id;
		String now = LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
		sb.append("<UpdateListItemsResult><Results>");
		Element batch = Util.child(Util.child(op, "updates"), "Batch");
		for (Element method : Util.children(batch, "Method")) {
			String cmd = Util.attr(method, "Cmd");
			sb.append("<Result");
			Util.attrs(sb, "ID", Util.attr(method, "ID") + "," + cmd);
			sb.append('>');
			String id = null;
			String contentType = null;
			List<String[]> values = new ArrayList<String[]>();
			for (Element f : Util.children(method, "Field")) {
				String fname = Util.attr(f, "Name");
				String value = f.getTextContent();
				if ("ID".equals(fname)) {
					if (id == null && value.trim().matches("\\d+")) {
						id = value.trim();
					}
				} else if ("ContentType".equals(fname)) {
					contentType = value.trim();
				} else {
					values.add(new String[] {fname, value});
				}
			}
			Item it = id == null ? null : list.item(id);
			String error = null;
			String code = "0x00000000";
			if ("New".equalsIgnoreCase(cmd)) {
				if (list.isLibrary()) {
					code = "0x81020073";
					error = "To add an item to a document library, use SPFileCollection.Add()";
				} else {
					it = store.newItem(list, caller, contentType);
					error = apply(list, it, values);
					if (error == null) {
						list.items.add(it);
					} else {
						list.nextId--;
					}
				}
			} else if (it == null) {
				code = "0x81020016";
				error = "Item does not exist. It may have been deleted by another user.";
			} else if ("Delete".equalsIgnoreCase(cmd)) {
				list.items.remove(it);
			} else if ("Update".equalsIgnoreCase(cmd)) {
				Item copy = new Item();
				copy.values.putAll(it.values);
				error = apply(list, copy, values);
				if (error == null) {
					it.values.putAll(copy.values);
					if (contentType != null && list.contentType(contentType) != null && !contentType.equals("Folder")) {
						it.contentType = list.contentType(contentType).name;
					}
					it.values.put("Modified", now);
					it.values.put("Editor", caller);
				}
			} else {
				code = "0x80070057";
				error = "Invalid command " + cmd + ".";
			}
			if (error != null) {
				if (code.equals("0x00000000")) {
					code = "0x80070057";
				}
				sb.append("<ErrorCode>").append(code).append("</ErrorCode><ErrorText>").append(Util.esc(error)).append("</ErrorText>");
			} else {
				sb.append("<ErrorCode>").append(code).append("</ErrorCode>");
				if (!"Delete".equalsIgnoreCase(cmd)) {
					sb.append("<z:row xmlns:z=\"#RowsetSchema\"");
					sb.append(rowAttrs(list, it));
					sb.append("/>");
				}
			}
			sb.append("</Result>");
		}
		sb.append("</Results></UpdateListItemsResult>");
	}

	private String rowAttrs(SpList list, Item it) {
		StringBuilder row = new StringBuilder();
		row(row, list, it, null);
		return row.substring("<z:row".length(), row.length() - 2);
	}

	/** Sets the writable fields; read-only, computed and unknown names are ignored. Returns an error text or null. */
	private String apply(SpList list, Item it, List<String[]> values) {
		for (String[] v : values) {
			Field f = list.field(v[0]);
			if (f == null || f.is("ReadOnly") || f.type().equals("Computed") || f.type().equals("Attachments")
					|| f.type().equals("File") || v[0].equals("FileRef")) {
				continue;
			}
			try {
				it.values.put(f.name(), store.normalise(list, f, v[1], it.values.get(f.name())));
			} catch (IllegalArgumentException e) {
				return e.getMessage();
			}
		}
		return null;
	}

	private void getViewCollection(StringBuilder sb, SpList list) {
		sb.append("<GetViewCollectionResult><Views>");
		for (View v : list.views) {
			sb.append("<View");
			viewAttrs(sb, v);
			sb.append("/>");
		}
		sb.append("</Views></GetViewCollectionResult>");
	}

	private static void viewAttrs(StringBuilder sb, View v) {
		Util.attrs(sb, "Name", v.name, "DefaultView", v.isDefault ? "TRUE" : null, "Type", "HTML", "DisplayName", v.displayName,
				"Url", v.url, "Level", "1", "BaseViewID", "1");
	}

	private void getView(StringBuilder sb, SpList list, String viewName) {
		View v = list.view(viewName);
		sb.append("<GetViewResult><View");
		viewAttrs(sb, v);
		sb.append('>');
		if (v.query == null) {
			sb.append("<Query/>");
		} else {
			Util.write(sb, v.query);
		}
		sb.append("<ViewFields>");
		List<String> fields = new ArrayList<String>();
		if (v.fields != null) {
			fields.addAll(v.fields);
		} else {
			for (Field f : list.fields) {
				if (!f.is("Hidden")) {
					fields.add(f.name());
				}
			}
		}
		for (String f : fields) {
			sb.append("<FieldRef");
			Util.attrs(sb, "Name", f);
			sb.append("/>");
		}
		sb.append("</ViewFields><RowLimit Paged=\"TRUE\">").append(v.rowLimit).append("</RowLimit></View></GetViewResult>");
	}

	/**
	 * SharePoint's CopyIntoItems also sets the item fields passed in its Fields element. This stub
	 * reads only Stream and DestinationUrls, so a new file gets just its FileLeafRef and whatever
	 * newItem sets.
	 */
	private void copyIntoItems(StringBuilder sb, Web web, Element op) {
		byte[] bytes;
		try {
			bytes = Base64.getDecoder().decode(Util.childText(op, "Stream").replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			bytes = null;
		}
		sb.append("<CopyIntoItemsResult>0</CopyIntoItemsResult><Results>");
		for (Element dest : Util.children(Util.child(op, "DestinationUrls"), "string")) {
			String url = dest.getTextContent().trim();
			String error = bytes == null ? "The Stream is not valid base64 data." : copyInto(web, url, bytes);
			sb.append("<CopyResult");
			if (error == null) {
				Util.attrs(sb, "ErrorCode", "Success", "DestinationUrl", url);
			} else {
				Util.attrs(sb, "ErrorCode", bytes == null ? "Unknown" : "DestinationInvalid", "ErrorMessage", error, "DestinationUrl", url);
			}
			sb.append("/>");
		}
		sb.append("</Results>");
	}

	/** Stores the file at {site}/{library Title or RootFolder}/{name}; returns an error text or null. */
	private String copyInto(Web web, String url, byte[] bytes) {
		String path = url;
		int scheme = path.indexOf("://");
		if (scheme >= 0) {
			int slash = path.indexOf('/', scheme + 3);
			path = slash < 0 ? "/" : path.substring(slash);
		}
		path = Util.decode(path, false, StandardCharsets.UTF_8).replaceAll("/{2,}", "/");
		String invalid = "The Copy web service method must be called on the same domain that contains the destination url.";
		if (!path.toLowerCase(Locale.ROOT).startsWith(web.path.toLowerCase(Locale.ROOT) + "/") || path.contains("/_vti_bin/")) {
			return invalid;
		}
		String rest = path.substring(web.path.length() + 1);
		for (SpList list : web.lists) {
			for (String folder : new String[] {list.title, list.rootFolder}) {
				if (list.isLibrary() && rest.toLowerCase(Locale.ROOT).startsWith(folder.toLowerCase(Locale.ROOT) + "/")
						&& rest.length() > folder.length() + 1) {
					String name = rest.substring(folder.length() + 1);
					String caller = web.users().isEmpty() ? "1" : web.users().get(0).id;
					Item it = list.file(name);
					if (it == null) {
						it = store.newItem(list, caller, null);
						it.values.put("FileLeafRef", name);
						list.items.add(it);
					} else {
						it.values.put("Modified", LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")));
						it.values.put("Editor", caller);
					}
					it.bytes = bytes;
					return null;
				}
			}
		}
		return invalid;
	}

	/* ---------------------------------------------------------------- plain HTTP */

	private void get(HttpExchange ex, String path) throws IOException {
		Web web = store.webFor(path);
		if (web == null) {
			Util.send(ex, 404, "text/plain", "404 NOT FOUND");
			return;
		}
		String rest = path.substring(web.path.length());
		if (rest.isEmpty() || rest.equalsIgnoreCase("/default.aspx")) {
			if (web.cookieAuth && !hasCookies(ex)) {
				Util.send(ex, 200, "text/html; charset=utf-8", loginPage(web, false));
			} else {
				home(ex, web);
			}
			return;
		}
		synchronized (store) {
			for (SpList list : web.lists) {
				for (String folder : new String[] {list.title, list.rootFolder}) {
					String prefix = "/" + folder + "/";
					if (rest.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) {
						Item it = list.file(rest.substring(prefix.length()));
						if (it != null) {
							byte[] bytes = it.bytes;
							Util.send(ex, 200, mime(it.fileName()), ex.getRequestMethod().equals("HEAD") ? new byte[0] : bytes);
							return;
						}
					}
				}
			}
		}
		Util.send(ex, 404, "text/plain", "404 NOT FOUND");
	}

	private void home(HttpExchange ex, Web web) throws IOException {
		StringBuilder sb = new StringBuilder("<html><head><title>").append(Util.esc(web.title)).append("</title></head><body><h1>")
				.append(Util.esc(web.title)).append("</h1><ul>");
		synchronized (store) {
			for (SpList list : web.lists) {
				if (!list.hidden) {
					sb.append("<li>").append(Util.esc(list.title)).append(" (").append(list.items.size()).append(")</li>");
				}
			}
		}
		Util.send(ex, 200, "text/html; charset=utf-8", sb.append("</ul></body></html>").toString());
	}

	private String loginPage(Web web, boolean failed) {
		return "<html><head><title>Sign in</title><script>\n"
				+ "var Post = { sent: false, SubmitCreds: function() { if (this.sent) return; this.sent = true;"
				+ " document.getElementById('credentials').submit(); } };\n"
				+ "</script></head><body><h1>" + Util.esc(web.title) + "</h1>"
				+ (failed ? "<p id=\"error\">The user name or password is incorrect.</p>" : "")
				+ "<form id=\"credentials\" method=\"post\" action=\"" + Util.esc(web.path) + "/_login\">"
				+ "<input type=\"text\" id=\"cred_userid_inputtext\" name=\"login\"/>"
				+ "<input type=\"password\" id=\"cred_password_inputtext\" name=\"passwd\"/>"
				+ "<button type=\"button\" onclick=\"Post.SubmitCreds()\">Sign in</button></form></body></html>";
	}

	/** The sign-in form of a cookie web: right user and password set rtFa and FedAuth and go back to the site. */
	private void login(HttpExchange ex, String webPath) throws IOException {
		Web web = store.web(webPath);
		if (web == null || !web.cookieAuth) {
			Util.send(ex, 404, "text/plain", "404 NOT FOUND");
			return;
		}
		Map<String, String> form = Util.params(new String(Util.readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1), true,
				StandardCharsets.UTF_8);
		for (User u : web.users()) {
			if (u.loginName.equalsIgnoreCase(form.getOrDefault("login", "")) && u.password.equals(form.get("passwd"))) {
				String rtFa = UUID.randomUUID().toString().replace("-", "");
				String fedAuth = UUID.randomUUID().toString().replace("-", "");
				cookieTokens.add(rtFa);
				cookieTokens.add(fedAuth);
				ex.getResponseHeaders().add("Set-Cookie", "rtFa=" + rtFa + "; Path=/");
				ex.getResponseHeaders().add("Set-Cookie", "FedAuth=" + fedAuth + "; Path=/");
				ex.getResponseHeaders().set("Location", store.base + web.path + "/default.aspx");
				Util.send(ex, 302, "text/plain", "");
				return;
			}
		}
		Util.send(ex, 200, "text/html; charset=utf-8", loginPage(web, true));
	}

	/**
	 * Unlike real FedAuth and rtFa cookies, tokens here never expire and are not tied to a user or
	 * web. Any token that login has ever issued counts under either cookie name, so a request
	 * passes as soon as both names carry issued values.
	 */
	private boolean hasCookies(HttpExchange ex) {
		boolean rtFa = false;
		boolean fedAuth = false;
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && cookieTokens.contains(kv[1].trim())) {
					rtFa |= kv[0].equals("rtFa");
					fedAuth |= kv[0].equals("FedAuth");
				}
			}
		}
		return rtFa && fedAuth;
	}

	private static String mime(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (ext) {
		case "pdf": return "application/pdf";
		case "png": return "image/png";
		case "jpg":
		case "jpeg": return "image/jpeg";
		case "gif": return "image/gif";
		case "bmp": return "image/bmp";
		case "doc": return "application/msword";
		case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		case "xls": return "application/vnd.ms-excel";
		case "xlsx": return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		case "txt": return "text/plain";
		default: return "application/octet-stream";
		}
	}
}
