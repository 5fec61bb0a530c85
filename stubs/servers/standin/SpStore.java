/*
 * Stand-in for the content of a SharePoint 2010 farm (tests only): the in-memory store behind
 * standin.SharePointServer, seeded from stubs/data/sharepoint.xml where "{base}" is replaced by the
 * server's http://localhost:<port>. It holds webs, site users, lists with their fields, views,
 * content types, items and library files. It turns the values the app sends into stored values, renders
 * them the way SharePoint writes ows_ attributes ("id;#value" lookups and users, ISO dates with Z) and
 * evaluates the CAML Where/OrderBy that SoapHelper builds.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class SpStore {

	static final String PLACEHOLDER = "{base}";
	static final String INVALID_DATA = "Invalid data has been used to update the list item. The field you are trying to update may be read only.";
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
	private static final Pattern DATE = Pattern.compile(
			"(\\d{4}-\\d{2}-\\d{2})(?:[T ](\\d{2}:\\d{2})(:\\d{2})?(?:\\.\\d+)?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?");

	final String base;
	/** Every web, parents before their children. */
	final List<Web> webs = new ArrayList<Web>();

	static final class User {
		String id, name, loginName, email, password;
	}

	static final class Web {
		String path, title;
		boolean cookieAuth;
		Web parent;
		final List<Web> children = new ArrayList<Web>();
		final List<SpList> lists = new ArrayList<SpList>();
		final List<User> users = new ArrayList<User>();

		/** A sub-web without users of its own shares its parent's. */
		List<User> users() {
			// A sub-web with users of its own sees only those, and one without sees its parent's.
			// In SharePoint, site users belong to the whole site collection, so every web shares
			// the same users.
			return users.isEmpty() && parent != null ? parent.users() : users;
		}

		User user(String id) {
			for (User u : users()) {
				if (u.id.equals(id)) {
					return u;
				}
			}
			return null;
		}

		SpList list(String nameOrId) {
			String key = nameOrId.trim().replace("{", "").replace("}", "");
			for (SpList l : lists) {
				if (l.id.replace("{", "").replace("}", "").equalsIgnoreCase(key)) {
					return l;
				}
			}
			for (SpList l : lists) {
				if (l.title.equalsIgnoreCase(nameOrId.trim())) {
					return l;
				}
			}
			return null;
		}
	}

	static final class Field {
		final Map<String, String> attrs = new LinkedHashMap<String, String>();
		final List<String> choices = new ArrayList<String>();
		String deflt;

		String name() {
			return attrs.get("Name");
		}

		String type() {
			return attrs.get("Type");
		}

		boolean is(String attr) {
			return "TRUE".equalsIgnoreCase(attrs.get(attr));
		}

		boolean isLookup() {
			return type().startsWith("Lookup") || type().startsWith("User");
		}

		boolean isMulti() {
			return type().endsWith("Multi") || is("Mult");
		}
	}

	static final class View {
		String name, displayName, url;
		boolean isDefault;
		int rowLimit;
		Element query;
		/** null means every visible field. */
		List<String> fields;
	}

	static final class ContentType {
		String id, name, description;
		/** null means every field of the list. */
		List<String> fields;
	}

	static final class Item {
		int id;
		String contentType;
		final Map<String, String> values = new HashMap<String, String>();
		byte[] bytes;

		String fileName() {
			return values.get("FileLeafRef");
		}
	}

	static final class SpList {
		Web web;
		String id, title, description, template, baseType, rootFolder, created, modified, imageUrl;
		boolean hidden, ctEnabled;
		final List<Field> fields = new ArrayList<Field>();
		final List<View> views = new ArrayList<View>();
		final List<ContentType> contentTypes = new ArrayList<ContentType>();
		final List<Item> items = new ArrayList<Item>();
		int nextId = 1;

		boolean isLibrary() {
			return "101".equals(template) || "109".equals(template) || "1".equals(baseType);
		}

		/** Lists with content types declared in the seed have "content types enabled" (flag 0x400000). */
		String flags() {
			return String.valueOf(0x1000L | (ctEnabled ? 0x400000L : 0L));
		}

		/** Server-relative URL of the root folder, e.g. /sites/demo/Lists/Projects. */
		String rootUrl() {
			return web.path + "/" + rootFolder;
		}

		Field field(String name) {
			for (Field f : fields) {
				if (f.name().equals(name)) {
					return f;
				}
			}
			for (Field f : fields) {
				if (f.name().equalsIgnoreCase(name)) {
					return f;
				}
			}
			return null;
		}

		View defaultView() {
			for (View v : views) {
				if (v.isDefault) {
					return v;
				}
			}
			return views.get(0);
		}

		/** By GUID (braces and case ignored) or display name; the default view otherwise. */
		View view(String name) {
			String key = name == null ? "" : name.trim().replace("{", "").replace("}", "");
			for (View v : views) {
				if (v.name.replace("{", "").replace("}", "").equalsIgnoreCase(key) || v.displayName.equalsIgnoreCase(key)) {
					return v;
				}
			}
			return defaultView();
		}

		ContentType contentType(String nameOrId) {
			for (ContentType ct : contentTypes) {
				if (ct.name.equalsIgnoreCase(nameOrId) || ct.id.equalsIgnoreCase(nameOrId)) {
					return ct;
				}
			}
			return null;
		}

		Item item(String id) {
			for (Item it : items) {
				if (String.valueOf(it.id).equals(id.trim())) {
					return it;
				}
			}
			return null;
		}

		Item file(String name) {
			for (Item it : items) {
				if (name.equalsIgnoreCase(it.fileName()) && it.bytes != null) {
					return it;
				}
			}
			return null;
		}
	}

	SpStore(File file, String base) throws Exception {
		this.base = base;
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace(PLACEHOLDER, base);
		Document doc = Util.parse(xml.getBytes(StandardCharsets.UTF_8));
		List<Element[]> seedItems = new ArrayList<Element[]>();
		for (Element w : Util.children(doc.getDocumentElement(), "web")) {
			loadWeb(w, null, seedItems);
		}
		for (Web web : webs) {
			for (SpList list : web.lists) {
				for (Field f : list.fields) {
					String target = f.attrs.get("List");
					if (f.type().startsWith("Lookup") && target != null && !target.equals("Self") && web.list(target) != null) {
						f.attrs.put("List", web.list(target).id);
					}
				}
			}
		}
		File dir = file.getAbsoluteFile().getParentFile();
		for (Element[] pair : seedItems) {
			addSeedItem(pair[0], pair[1], dir);
		}
	}

	private void loadWeb(Element e, Web parent, List<Element[]> seedItems) {
		Web web = new Web();
		web.path = e.getAttribute("path");
		web.title = e.getAttribute("title");
		web.cookieAuth = "cookie".equals(e.getAttribute("auth"));
		web.parent = parent;
		if (parent != null) {
			parent.children.add(web);
		}
		webs.add(web);
		for (Element u : Util.children(e, "user")) {
			User user = new User();
			user.id = u.getAttribute("ID");
			user.name = u.getAttribute("Name");
			user.loginName = u.getAttribute("LoginName");
			user.email = u.getAttribute("Email");
			user.password = u.getAttribute("password");
			web.users.add(user);
		}
		for (Element l : Util.children(e, "list")) {
			SpList list = loadList(l, web);
			for (Element it : Util.children(l, "item")) {
				seedItems.add(new Element[] {l, it});
			}
			list.web = web;
		}
		for (Element w : Util.children(e, "web")) {
			loadWeb(w, web, seedItems);
		}
	}

	private SpList loadList(Element e, Web web) {
		SpList list = new SpList();
		list.web = web;
		list.id = e.getAttribute("ID");
		list.title = e.getAttribute("Title");
		list.description = e.getAttribute("Description");
		list.template = or(e.getAttribute("ServerTemplate"), "100");
		list.baseType = or(e.getAttribute("BaseType"), list.template.equals("101") ? "1" : "0");
		list.rootFolder = or(e.getAttribute("RootFolder"), list.isLibrary() ? list.title : "Lists/" + list.title.replace(" ", ""));
		list.hidden = "TRUE".equalsIgnoreCase(e.getAttribute("Hidden"));
		list.created = or(e.getAttribute("Created"), "20240102 09:00:00");
		list.modified = or(e.getAttribute("Modified"), list.created);
		list.imageUrl = list.isLibrary() ? "/_layouts/images/itdl.png" : "/_layouts/images/itgen.png";
		web.lists.add(list);
		int col = 1;
		for (Element f : Util.children(e, "field")) {
			Field field = new Field();
			field.attrs.put("ID", guid(list.id + "/" + f.getAttribute("Name")));
			field.attrs.putAll(Util.attrs(f));
			field.attrs.putIfAbsent("StaticName", field.name());
			field.attrs.putIfAbsent("SourceID", list.id);
			field.attrs.putIfAbsent("ColName", "col" + col++);
			for (Element c : Util.children(f, "choice")) {
				field.choices.add(c.getTextContent());
			}
			Element d = Util.child(f, "default");
			field.deflt = d == null ? null : d.getTextContent();
			list.fields.add(field);
		}
		standardFields(list);
		for (Element v : Util.children(e, "view")) {
			View view = new View();
			view.displayName = v.getAttribute("DisplayName");
			view.name = or(v.getAttribute("Name"), guid(list.id + "/view/" + view.displayName));
			view.url = viewFolder(list) + or(v.getAttribute("Url"), view.displayName.replace(" ", "") + ".aspx");
			view.isDefault = "TRUE".equalsIgnoreCase(v.getAttribute("DefaultView"));
			view.rowLimit = Integer.parseInt(or(v.getAttribute("RowLimit"), "30"));
			view.query = Util.child(v, "Query");
			view.fields = v.hasAttribute("fields") ? split(v.getAttribute("fields")) : null;
			list.views.add(view);
		}
		if (list.views.isEmpty()) {
			View view = new View();
			view.displayName = "All Items";
			view.name = guid(list.id + "/view/" + view.displayName);
			view.url = viewFolder(list) + "AllItems.aspx";
			view.isDefault = true;
			view.rowLimit = 30;
			list.views.add(view);
		}
		String hex = guid(list.id + "/ct").replaceAll("[{}-]", "");
		for (Element c : Util.children(e, "contentType")) {
			ContentType ct = new ContentType();
			ct.name = c.getAttribute("Name");
			ct.description = c.getAttribute("Description");
			ct.id = "0x0100" + guid(list.id + "/ct/" + ct.name).replaceAll("[{}-]", "");
			ct.fields = split(c.getAttribute("fields"));
			list.contentTypes.add(ct);
			list.ctEnabled = true;
		}
		if (list.contentTypes.isEmpty()) {
			ContentType ct = new ContentType();
			ct.name = list.isLibrary() ? "Document" : "Item";
			ct.description = list.isLibrary() ? "Create a new document." : "Create a new list item.";
			ct.id = (list.isLibrary() ? "0x010100" : "0x0100") + hex;
			list.contentTypes.add(ct);
		}
		ContentType folder = new ContentType();
		folder.name = "Folder";
		folder.description = "Create a new folder.";
		folder.id = "0x012000" + hex;
		folder.fields = new ArrayList<String>();
		folder.fields.add("Title");
		list.contentTypes.add(folder);
		return list;
	}

	private static String viewFolder(SpList list) {
		return list.rootUrl() + (list.isLibrary() ? "/Forms/" : "/");
	}

	private static void standardFields(SpList list) {
		// Only these built-in fields are added here. Real SharePoint lists and libraries carry
		// many more, and always have a Title field, which in this stub exists only when the seed
		// declares it.
		std(list, "ID", "ID", "Counter", "ReadOnly", "TRUE");
		std(list, "ContentTypeId", "Content Type ID", "ContentTypeId", "ReadOnly", "TRUE", "Hidden", "TRUE");
		std(list, "ContentType", "Content Type", "Computed");
		std(list, "Modified", "Modified", "DateTime", "ReadOnly", "TRUE");
		std(list, "Created", "Created", "DateTime", "ReadOnly", "TRUE");
		std(list, "Author", "Created By", "User", "ReadOnly", "TRUE", "List", "UserInfo");
		std(list, "Editor", "Modified By", "User", "ReadOnly", "TRUE", "List", "UserInfo");
		if (list.isLibrary()) {
			std(list, "FileLeafRef", "Name", "File", "Required", "TRUE");
			std(list, "FileRef", "URL Path", "Lookup", "ReadOnly", "TRUE", "Hidden", "TRUE", "List", "Docs");
			std(list, "FSObjType", "Item Type", "Lookup", "ReadOnly", "TRUE", "Hidden", "TRUE", "List", "Docs");
			std(list, "DocIcon", "Type", "Computed", "ReadOnly", "TRUE");
		} else {
			std(list, "Attachments", "Attachments", "Attachments");
		}
	}

	private static void std(SpList list, String name, String displayName, String type, String... more) {
		Field f = new Field();
		// Built-in field IDs here are name-based UUIDs, not the fixed GUIDs that SharePoint gives
		// its built-in fields.
		f.attrs.put("ID", guid("field/" + name));
		f.attrs.put("Name", name);
		f.attrs.put("StaticName", name);
		f.attrs.put("DisplayName", displayName);
		f.attrs.put("Type", type);
		for (int i = 0; i + 1 < more.length; i += 2) {
			f.attrs.put(more[i], more[i + 1]);
		}
		f.attrs.put("SourceID", "http://schemas.microsoft.com/sharepoint/v3");
		f.attrs.put("ColName", "tp_" + name);
		f.attrs.put("FromBaseType", "TRUE");
		list.fields.add(f);
	}

	private void addSeedItem(Element listEl, Element e, File dir) throws Exception {
		SpList list = null;
		for (Web w : webs) {
			for (SpList l : w.lists) {
				if (l.id.equals(listEl.getAttribute("ID"))) {
					list = l;
				}
			}
		}
		Item it = newItem(list, or(e.getAttribute("Author"), "1"), e.getAttribute("ContentType"));
		it.values.put("Created", "2024-01-02T09:00:00Z");
		it.values.put("Modified", "2024-01-02T09:00:00Z");
		if (e.hasAttribute("ID")) {
			it.id = Integer.parseInt(e.getAttribute("ID"));
			list.nextId = Math.max(list.nextId, it.id + 1);
		}
		for (Map.Entry<String, String> a : Util.attrs(e).entrySet()) {
			Field f = list.field(a.getKey());
			if (f != null && !a.getKey().equals("ID") && !a.getKey().equals("ContentType")) {
				it.values.put(f.name(), normalise(list, f, a.getValue(), null));
			}
		}
		String file = e.getAttribute("file");
		if (file.startsWith("pdf:")) {
			it.bytes = pdf(file.substring(4));
		} else if (file.startsWith("png:")) {
			it.bytes = png(Integer.parseInt(file.substring(4), 16));
		} else if (!file.isEmpty()) {
			it.bytes = Files.readAllBytes(new File(dir, file).toPath());
		}
		list.items.add(it);
	}

	/** A new item, not yet in the list: next ID, Created/Modified now, content type by name or the first. */
	Item newItem(SpList list, String authorId, String contentType) {
		Item it = new Item();
		it.id = list.nextId++;
		ContentType ct = contentType == null ? null : list.contentType(contentType);
		it.contentType = ct != null && !ct.name.equals("Folder") ? ct.name : list.contentTypes.get(0).name;
		String now = LocalDateTime.now(ZoneOffset.UTC).format(ISO);
		it.values.put("Created", now);
		it.values.put("Modified", now);
		it.values.put("Author", authorId);
		it.values.put("Editor", authorId);
		return it;
	}

	Web web(String path) {
		for (Web w : webs) {
			if (w.path.equalsIgnoreCase(path)) {
				return w;
			}
		}
		return null;
	}

	/** The deepest web whose path starts the given server-relative path. */
	Web webFor(String path) {
		Web best = null;
		for (Web w : webs) {
			String p = w.path.toLowerCase(Locale.ROOT);
			String q = path.toLowerCase(Locale.ROOT);
			if ((q.equals(p) || q.startsWith(p + "/")) && (best == null || w.path.length() > best.path.length())) {
				best = w;
			}
		}
		return best;
	}

	/* ---------------------------------------------------------------- values in */

	/** Turns a value as sent by the app (or written in the seed) into the stored form. */
	String normalise(SpList list, Field f, String raw, String old) {
		String type = f.type();
		switch (type) {
		case "Number":
		case "Currency":
		case "Integer":
			try {
				Double.parseDouble(raw.trim());
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(INVALID_DATA);
			}
			return raw.trim();
		case "DateTime":
			return isoUtc(raw);
		case "Boolean":
		case "Attachments":
			Boolean b = bool(raw);
			if (b == null) {
				throw new IllegalArgumentException(INVALID_DATA);
			}
			return b ? "1" : "0";
		case "Choice":
			return raw.contains(";#") ? raw.substring(raw.lastIndexOf(";#") + 2) : raw;
		case "MultiChoice":
			StringBuilder sb = new StringBuilder();
			for (String t : tokens(raw)) {
				if (!t.matches("\\d+") || containsIgnoreCase(f.choices, t)) {
					sb.append(";#").append(t);
				}
			}
			return sb.length() == 0 ? "" : sb.append(";#").toString();
		case "URL":
			if (raw.contains("://") || old == null || old.isEmpty()) {
				return raw.trim();
			}
			int comma = old.indexOf(", ");
			return (comma < 0 ? old : old.substring(0, comma)) + ", " + raw.trim();
		default:
			if (f.isLookup()) {
				return ids(list, f, raw);
			}
			return raw;
		}
	}

	/** "3;#Paris", "1;#a;#2;#b", "3", or a display text, to stored ids "3" / "1,2". */
	private String ids(SpList list, Field f, String raw) {
		List<String> tokens = tokens(raw);
		List<String> ids = new ArrayList<String>();
		if (tokens.size() >= 2 && tokens.size() % 2 == 0 && tokens.get(0).matches("\\d+")) {
			for (int i = 0; i < tokens.size(); i += 2) {
				ids.add(tokens.get(i));
			}
		} else {
			for (String t : tokens) {
				String id = t.matches("\\d+") ? t : idForText(list, f, t);
				if (id == null) {
					throw new IllegalArgumentException(INVALID_DATA);
				}
				ids.add(id);
			}
		}
		if (!f.isMulti() && ids.size() > 1) {
			ids = ids.subList(0, 1);
		}
		return String.join(",", ids);
	}

	private String idForText(SpList list, Field f, String text) {
		if (f.type().startsWith("User")) {
			for (User u : list.web.users()) {
				if (text.equalsIgnoreCase(u.name) || text.equalsIgnoreCase(u.loginName) || text.equalsIgnoreCase(u.email)) {
					return u.id;
				}
			}
			return null;
		}
		SpList target = target(list, f);
		Field show = target == null ? null : target.field(showField(f));
		if (show != null) {
			for (Item it : target.items) {
				if (text.equalsIgnoreCase(plain(target, it, show))) {
					return String.valueOf(it.id);
				}
			}
		}
		return null;
	}

	/* ---------------------------------------------------------------- values out */

	/** The ows_ attribute value of a field, or null when SharePoint would leave it out. */
	String render(SpList list, Item it, Field f) {
		String name = f.name();
		String file = it.fileName();
		switch (name) {
		case "ID":
			return String.valueOf(it.id);
		case "ContentType":
			return it.contentType;
		case "FileLeafRef":
			return file == null ? null : it.id + ";#" + file;
		case "FileRef":
			return file == null ? null : it.id + ";#" + list.rootUrl().substring(1) + "/" + file;
		case "FSObjType":
			// Always 0 in this stub, so no item is ever reported as a folder; SharePoint gives 1
			// for folder items.
			return it.id + ";#0";
		case "DocIcon":
			return file == null || file.lastIndexOf('.') < 0 ? null : file.substring(file.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		default:
		}
		String v = it.values.get(name);
		if (f.type().equals("Boolean") || f.type().equals("Attachments")) {
			return v == null ? "0" : v;
		}
		if (v == null || v.isEmpty()) {
			return null;
		}
		if (f.isLookup()) {
			StringBuilder sb = new StringBuilder();
			for (String id : v.split(",")) {
				String text = lookupText(list, f, id);
				if (text != null) {
					sb.append(sb.length() == 0 ? "" : ";#").append(id).append(";#").append(text);
				}
			}
			return sb.length() == 0 ? null : sb.toString();
		}
		return v;
	}

	/** The display text of one lookup or user id, null when the target is gone. */
	private String lookupText(SpList list, Field f, String id) {
		if (f.type().startsWith("User")) {
			User u = list.web.user(id);
			return u == null ? null : u.name;
		}
		SpList target = target(list, f);
		Item it = target == null ? null : target.item(id);
		if (it == null) {
			return null;
		}
		Field show = target.field(showField(f));
		String text = show == null ? null : plain(target, it, show);
		return text == null ? "" : text;
	}

	/** A rendered value without the "id;#" parts. */
	private String plain(SpList list, Item it, Field f) {
		String v = render(list, it, f);
		if (v != null && (f.isLookup() || f.name().equals("FileLeafRef"))) {
			List<String> t = tokens(v);
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i < t.size(); i += 2) {
				sb.append(sb.length() == 0 ? "" : ", ").append(t.get(i));
			}
			return sb.toString();
		}
		return v;
	}

	SpList target(SpList list, Field f) {
		String target = f.attrs.get("List");
		return target == null ? null : target.equals("Self") ? list : list.web.list(target);
	}

	private static String showField(Field f) {
		return or(f.attrs.get("ShowField"), "Title");
	}

	/* ---------------------------------------------------------------- CAML */

	/** Evaluates a Where (or And, Or, comparison) element on an item; unknown elements count as true. */
	boolean matches(SpList list, Item it, Element node) {
		String op = Util.name(node).toLowerCase(Locale.ROOT);
		List<Element> kids = Util.children(node);
		switch (op) {
		case "where":
		case "and":
			for (Element k : kids) {
				if (!matches(list, it, k)) {
					return false;
				}
			}
			return true;
		case "or":
			for (Element k : kids) {
				if (matches(list, it, k)) {
					return true;
				}
			}
			return kids.isEmpty();
		case "eq":
		case "neq":
		case "gt":
		case "geq":
		case "lt":
		case "leq":
		case "contains":
		case "beginswith":
		case "isnull":
		case "isnotnull":
			return compare(list, it, node, op);
		// Elements not listed above, among them CAML's In, Includes, NotIncludes and
		// DateRangesOverlap, match every item in this stub, whereas SharePoint evaluates them.
		default:
			return true;
		}
	}

	private boolean compare(SpList list, Item it, Element node, String op) {
		Element ref = Util.child(node, "FieldRef");
		if (ref == null) {
			return true;
		}
		Field f = list.field(or(Util.attr(ref, "Name"), ref.getTextContent().trim()));
		// A FieldRef that names no field of the list only fails this one comparison in this stub,
		// whereas SharePoint rejects the whole query with an error.
		if (f == null) {
			return false;
		}
		boolean byId = "TRUE".equalsIgnoreCase(Util.attr(ref, "LookupId"));
		List<String> values = compareValues(list, it, f, byId);
		if (op.equals("isnull")) {
			return values.isEmpty();
		}
		if (op.equals("isnotnull")) {
			return !values.isEmpty();
		}
		Element valueEl = Util.child(node, "Value");
		String value = valueEl == null ? "" : valueEl.getTextContent().trim();
		if (f.isLookup() && value.contains(";#")) {
			value = byId ? value.substring(0, value.indexOf(";#")) : value.substring(value.indexOf(";#") + 2);
		}
		String kind = kind(f, byId);
		if (op.equals("neq")) {
			for (String v : values) {
				if (cmp(kind, v, value) == 0) {
					return false;
				}
			}
			return true;
		}
		for (String v : values) {
			String a = v.toLowerCase(Locale.ROOT);
			String b = value.toLowerCase(Locale.ROOT);
			boolean ok;
			switch (op) {
			case "eq": ok = cmp(kind, v, value) == 0; break;
			case "gt": ok = cmp(kind, v, value) > 0; break;
			case "geq": ok = cmp(kind, v, value) >= 0; break;
			case "lt": ok = cmp(kind, v, value) < 0; break;
			case "leq": ok = cmp(kind, v, value) <= 0; break;
			case "contains": ok = a.contains(b); break;
			default: ok = a.startsWith(b);
			}
			if (ok) {
				return true;
			}
		}
		return false;
	}

	/** The values a field of an item is compared on: texts (or ids) of lookups, each choice, the file name. */
	private List<String> compareValues(SpList list, Item it, Field f, boolean byId) {
		List<String> values = new ArrayList<String>();
		String stored = it.values.get(f.name());
		if (f.isLookup() && !f.name().equals("FileRef") && !f.name().equals("FSObjType")) {
			if (stored != null && !stored.isEmpty()) {
				for (String id : stored.split(",")) {
					String text = lookupText(list, f, id);
					if (text != null) {
						values.add(byId ? id : text);
					}
				}
			}
		} else if (f.type().equals("MultiChoice")) {
			values.addAll(tokens(stored == null ? "" : stored));
		} else if (f.name().equals("FileLeafRef")) {
			if (it.fileName() != null) {
				values.add(it.fileName());
			}
		} else {
			String v = render(list, it, f);
			if (v != null) {
				values.add(v);
			}
		}
		return values;
	}

	private static String kind(Field f, boolean byId) {
		String t = f.type();
		if (byId || t.equals("Number") || t.equals("Currency") || t.equals("Counter") || t.equals("Integer")) {
			return "num";
		}
		if (t.equals("DateTime")) {
			return "date";
		}
		if (t.equals("Boolean") || t.equals("Attachments")) {
			return "bool";
		}
		return "text";
	}

	private static int cmp(String kind, String a, String b) {
		try {
			switch (kind) {
			case "num":
				return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
			case "date":
				if (b.length() == 10) {
					return a.substring(0, 10).compareTo(b);
				}
				return isoUtc(a).compareTo(isoUtc(b));
			case "bool":
				return Boolean.compare(bool(a), bool(b));
			default:
			}
		} catch (RuntimeException e) {
			// not comparable as that kind: compared as text below
		}
		return a.compareToIgnoreCase(b);
	}

	/** The order of an OrderBy element (FieldRef Name, Ascending), then ID. */
	Comparator<Item> order(SpList list, Element orderBy) {
		Comparator<Item> c = (x, y) -> 0;
		for (Element ref : Util.children(orderBy, "FieldRef")) {
			Field f = list.field(or(Util.attr(ref, "Name"), ""));
			if (f == null) {
				continue;
			}
			String kind = kind(f, false);
			Comparator<Item> one = (x, y) -> {
				List<String> a = compareValues(list, x, f, false);
				List<String> b = compareValues(list, y, f, false);
				if (a.isEmpty() || b.isEmpty()) {
					return Boolean.compare(!a.isEmpty(), !b.isEmpty());
				}
				return cmp(kind, a.get(0), b.get(0));
			};
			c = c.thenComparing("FALSE".equalsIgnoreCase(Util.attr(ref, "Ascending")) ? one.reversed() : one);
		}
		return c.thenComparingInt(it -> it.id);
	}

	/* ---------------------------------------------------------------- helpers */

	static String isoUtc(String raw) {
		Matcher m = DATE.matcher(raw.trim());
		if (!m.matches()) {
			throw new IllegalArgumentException(INVALID_DATA);
		}
		String time = m.group(2) == null ? "00:00:00" : m.group(2) + (m.group(3) == null ? ":00" : m.group(3));
		// A value without an offset is taken as UTC here, whereas SharePoint reads such a value in
		// the site's regional time zone.
		String zone = m.group(4) == null || m.group(4).equals("Z") ? "Z" : m.group(4).replaceAll("(\\d{2}):?(\\d{2})$", "$1:$2");
		try {
			return LocalDateTime.parse(m.group(1) + "T" + time).atOffset(ZoneOffset.of(zone))
					.withOffsetSameInstant(ZoneOffset.UTC).format(ISO);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException(INVALID_DATA);
		}
	}

	static Boolean bool(String s) {
		String v = s.trim().toLowerCase(Locale.ROOT);
		if (v.equals("1") || v.equals("true") || v.equals("yes")) {
			return Boolean.TRUE;
		}
		if (v.equals("0") || v.equals("false") || v.equals("no")) {
			return Boolean.FALSE;
		}
		return null;
	}

	/** The non-empty parts of a ";#"-separated value. */
	static List<String> tokens(String v) {
		List<String> list = new ArrayList<String>();
		for (String t : v.split(";#")) {
			if (!t.trim().isEmpty()) {
				list.add(t.trim());
			}
		}
		return list;
	}

	private static boolean containsIgnoreCase(List<String> list, String s) {
		for (String x : list) {
			if (x.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}

	static List<String> split(String csv) {
		List<String> list = new ArrayList<String>();
		for (String s : csv.split(",")) {
			if (!s.trim().isEmpty()) {
				list.add(s.trim());
			}
		}
		return list;
	}

	static String or(String s, String dflt) {
		return s == null || s.isEmpty() ? dflt : s;
	}

	/** A stable upper-case {GUID} derived from a text. */
	static String guid(String seed) {
		return "{" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase(Locale.ROOT) + "}";
	}

	/** A one-page PDF showing the text. */
	static byte[] pdf(String text) {
		String t = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
		String content = "BT /F1 18 Tf 24 100 Td (" + t + ") Tj ET";
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 400 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", sb.length()));
			sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = sb.length();
		sb.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** A 16x16 PNG of one colour (0xRRGGBB). */
	static byte[] png(int rgb) throws Exception {
		int size = 16;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream d = new DeflaterOutputStream(z);
		d.write(raw.toByteArray());
		d.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		int n = data.length;
		out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
	}
}
