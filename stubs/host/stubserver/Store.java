// Stand-in for the SharePoint-style server, for tests and the start (not part of the app): the
// store it answers from (users, sites and subsites, lists with their fields, content types and
// views, items, folders, files, attachments, check-outs, a term set, the change log), seeded from
// seed.xml on the class path, and the list queries (CAML Where/OrderBy, folder scope, paging,
// recurring events) and the search over it.
package stubserver;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Store {
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
	private static final Pattern LOOKUP = Pattern.compile("^(-?\\d+);#(.*)$", Pattern.DOTALL);

	static final class User {
		int id;
		String login, name, email, password, jobTitle, department;
	}

	static final class Web {
		String path, title, description, auth, id;
		Web parent;
		final List<SpList> lists = new ArrayList<>();
	}

	static final class Field {
		String id, name, display, type;
		// a lookup's list (by title) and shown field; a managed-metadata field's term set and note field
		String list, showField, termSet, textField;
		boolean required, readOnly, hidden;
		final List<String> choices = new ArrayList<>();
	}

	static final class CType {
		String id, name;
		boolean folder;
	}

	static final class View {
		String id, name, type, inner;
		boolean isDefault;
		int rowLimit;
	}

	static final class Template {
		int id, baseType;
		String ctName, ctId, folderName, folderId, contentClass;
		final List<Field> fields = new ArrayList<>();
		final List<Element> views = new ArrayList<>();
	}

	static final class SpList {
		String id, title, url, description;
		int template, baseType;
		boolean versioning, requireCheckout, hidden;
		Web web;
		Template tpl;
		final List<Field> fields = new ArrayList<>();
		final List<CType> types = new ArrayList<>();
		final List<View> views = new ArrayList<>();
		final TreeMap<Integer, Item> items = new TreeMap<>();
		int nextId = 1;
		/** change log: {sequence number, item id, 1 = changed, 2 = deleted} */
		final List<long[]> changes = new ArrayList<>();

		/** the root folder, server-relative without the leading slash */
		String root() {
			return (web.path + "/" + url).substring(1);
		}

		boolean isLibrary() {
			return baseType == 1;
		}

		Field field(String name) {
			for (Field f : fields) {
				if (f.name.equalsIgnoreCase(name)) {
					return f;
				}
			}
			return null;
		}
	}

	static final class Item {
		int id;
		String uniqueId, dir, leaf, ctId, created, modified;
		boolean folder;
		int author, editor, version = 1;
		final Map<String, String> values = new LinkedHashMap<>();
		byte[] file;
		Integer checkedOutTo;
		byte[] beforeCheckout;
		final Map<String, byte[]> attachments = new LinkedHashMap<>();

		String fileRef() {
			return dir + "/" + leaf;
		}
	}

	static final class Term {
		String id, name, setId, setName, path;
	}

	final List<User> users = new ArrayList<>();
	final List<Web> webs = new ArrayList<>();
	final Map<Integer, Template> templates = new HashMap<>();
	final List<Field> systemFields = new ArrayList<>();
	final List<Term> terms = new ArrayList<>();
	/** the id each term used in a managed-metadata value got on the site (its WssId) */
	final Map<String, Integer> termUses = new HashMap<>();
	String version, domain, termStoreId, termStoreName, seedDate;
	long sequence = 1;

	/** Reads seed.xml from the class path. */
	static Store load() {
		try (InputStream in = Store.class.getResourceAsStream("seed.xml")) {
			if (in == null) {
				throw new IllegalStateException("stubserver/seed.xml is not on the class path");
			}
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setCoalescing(true);
			Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
			Store s = new Store();
			s.seed(root);
			return s;
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalStateException("cannot read the seed", ex);
		}
	}

	private void seed(Element root) {
		version = root.getAttribute("version");
		domain = root.getAttribute("domain");
		seedDate = root.getAttribute("date");
		for (Element e : children(root, "user")) {
			User u = new User();
			u.id = Integer.parseInt(e.getAttribute("id"));
			u.login = e.getAttribute("login");
			u.name = e.getAttribute("name");
			u.email = e.getAttribute("email");
			u.password = e.getAttribute("password");
			u.jobTitle = e.getAttribute("jobTitle");
			u.department = e.getAttribute("department");
			users.add(u);
		}
		for (Element e : children(children(root, "system").get(0), "field")) {
			systemFields.add(field(e));
		}
		for (Element e : children(root, "template")) {
			Template t = new Template();
			t.id = Integer.parseInt(e.getAttribute("id"));
			t.baseType = Integer.parseInt(e.getAttribute("baseType"));
			t.ctName = e.getAttribute("contentType");
			t.ctId = e.getAttribute("ctId");
			t.folderName = e.getAttribute("folderType");
			t.folderId = e.getAttribute("folderTypeId");
			t.contentClass = e.getAttribute("contentClass");
			for (Element fe : children(e, "field")) {
				t.fields.add(field(fe));
			}
			t.views.addAll(children(e, "view"));
			templates.put(t.id, t);
		}
		Element store = children(root, "termStore").get(0);
		termStoreName = store.getAttribute("name");
		termStoreId = guid("termstore:" + termStoreName);
		for (Element set : children(store, "termSet")) {
			String setId = guid("termset:" + set.getAttribute("name"));
			seedTerms(set, setId, set.getAttribute("name"), "");
		}
		for (Element e : children(root, "web")) {
			seedWeb(e, null);
		}
	}

	private void seedTerms(Element parent, String setId, String setName, String path) {
		for (Element e : children(parent, "term")) {
			Term t = new Term();
			t.name = e.getAttribute("name");
			t.id = guid("term:" + setName + "/" + path + "/" + t.name);
			t.setId = setId;
			t.setName = setName;
			t.path = path.isEmpty() ? t.id : path + ";" + t.id;
			terms.add(t);
			seedTerms(e, setId, setName, t.path);
		}
	}

	private void seedWeb(Element e, Web parent) {
		Web w = new Web();
		w.path = e.getAttribute("url");
		w.title = e.getAttribute("title");
		w.description = e.getAttribute("description");
		w.auth = parent != null ? parent.auth : e.getAttribute("auth");
		w.id = guid("web:" + w.path);
		w.parent = parent;
		webs.add(w);
		if (parent == null) {
			SpList users = newList(w, "User Information List", "_catalogs/users", 112, "");
			users.hidden = true;
			for (User u : this.users) {
				Item it = newItem(users, users.root(), false, users.types.get(0));
				it.created = it.modified = seedDate;
				it.values.put("Title", u.name);
				it.values.put("Name", domain + "\\" + u.login);
				it.values.put("EMail", u.email);
				it.values.put("JobTitle", u.jobTitle);
				it.values.put("Department", u.department);
				users.items.remove(it.id);
				it.id = u.id;
				users.items.put(u.id, it);
				users.nextId = Math.max(users.nextId, u.id + 1);
			}
		}
		for (Element le : children(e, "list")) {
			SpList l = newList(w, le.getAttribute("title"), le.getAttribute("url"),
					Integer.parseInt(le.getAttribute("template")), le.getAttribute("description"));
			l.versioning = "TRUE".equalsIgnoreCase(le.getAttribute("versioning"));
			l.requireCheckout = "TRUE".equalsIgnoreCase(le.getAttribute("requireCheckout"));
			for (Element fe : children(le, "field")) {
				l.fields.add(field(fe));
			}
			seedItems(l, le, l.root());
		}
		for (Element we : children(e, "web")) {
			seedWeb(we, w);
		}
	}

	private void seedItems(SpList l, Element parent, String dir) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			String kind = e.getTagName();
			if (!kind.equals("item") && !kind.equals("file") && !kind.equals("folder")) {
				continue;
			}
			boolean folder = kind.equals("folder");
			Item it = newItem(l, dir, folder, folder ? folderType(l) : l.types.get(0));
			if (!kind.equals("item")) {
				it.leaf = e.getAttribute("name");
			}
			it.created = date(e.getAttribute("created"), seedDate);
			it.modified = date(e.getAttribute("modified"), it.created);
			it.author = e.hasAttribute("author") ? Integer.parseInt(e.getAttribute("author")) : 1;
			it.editor = it.author;
			for (int i = 0; i < e.getAttributes().getLength(); i++) {
				String name = e.getAttributes().item(i).getNodeName();
				if (l.field(name) != null) {
					it.values.put(name, e.getAttribute(name));
				}
			}
			for (Element c : children(e, null)) {
				if (l.field(c.getTagName()) != null) {
					it.values.put(c.getTagName(), c.getTextContent());
				} else if (c.getTagName().equals("attachment")) {
					it.attachments.put(c.getAttribute("name"), c.getTextContent().getBytes(StandardCharsets.UTF_8));
				}
			}
			if (kind.equals("file")) {
				String text = e.getTextContent();
				it.file = "base64".equals(e.getAttribute("encoding")) ? Base64.getMimeDecoder().decode(text.trim())
						: text.getBytes(StandardCharsets.UTF_8);
				if (e.hasAttribute("checkedOutTo")) {
					it.checkedOutTo = Integer.valueOf(e.getAttribute("checkedOutTo"));
					it.beforeCheckout = it.file;
				}
			}
			if (l.template == 108) {
				it.values.put("ThreadIndex", threadIndex(l, it, dir));
			}
			if (folder) {
				seedItems(l, e, it.fileRef());
			}
		}
	}

	private static Field field(Element e) {
		Field f = new Field();
		f.name = e.getAttribute("name");
		f.id = e.hasAttribute("id") ? e.getAttribute("id").replaceAll("[{}]", "") : guid("field:" + f.name);
		f.display = e.getAttribute("display");
		f.type = e.getAttribute("type");
		f.required = "TRUE".equals(e.getAttribute("required"));
		f.readOnly = "TRUE".equals(e.getAttribute("readOnly"));
		f.hidden = "TRUE".equals(e.getAttribute("hidden"));
		f.list = e.getAttribute("list");
		f.showField = e.getAttribute("showField");
		f.termSet = e.getAttribute("termSet");
		f.textField = e.getAttribute("textField");
		if (e.hasAttribute("choices")) {
			for (String c : e.getAttribute("choices").split(";")) {
				f.choices.add(c);
			}
		}
		return f;
	}

	SpList newList(Web w, String title, String url, int template, String description) {
		Template t = templates.get(template);
		SpList l = new SpList();
		l.web = w;
		l.tpl = t;
		l.title = title;
		l.url = url;
		l.template = template;
		l.baseType = t.baseType;
		l.description = description;
		l.id = guid("list:" + w.path + "/" + url).toUpperCase(Locale.ROOT);
		l.fields.addAll(systemFields);
		l.fields.addAll(t.fields);
		String suffix = "00" + l.id.replaceAll("[{}-]", "");
		CType item = new CType();
		item.id = t.ctId + suffix;
		item.name = t.ctName;
		l.types.add(item);
		if (!t.folderId.isEmpty()) {
			CType folder = new CType();
			folder.id = t.folderId + suffix;
			folder.name = t.folderName;
			folder.folder = true;
			l.types.add(folder);
		}
		for (Element ve : t.views) {
			View v = new View();
			v.name = ve.getAttribute("name");
			v.id = guid("view:" + l.id + "/" + v.name).toUpperCase(Locale.ROOT);
			v.isDefault = "TRUE".equals(ve.getAttribute("default"));
			v.type = ve.hasAttribute("type") ? ve.getAttribute("type") : "HTML";
			v.rowLimit = Integer.parseInt(ve.getAttribute("rowLimit"));
			v.inner = Xml.inner(ve);
			l.views.add(v);
		}
		w.lists.add(l);
		return l;
	}

	CType folderType(SpList l) {
		for (CType t : l.types) {
			if (t.folder) {
				return t;
			}
		}
		CType t = new CType();
		t.id = "0x0120";
		t.name = "Folder";
		t.folder = true;
		return t;
	}

	Item newItem(SpList l, String dir, boolean folder, CType type) {
		Item it = new Item();
		it.id = l.nextId++;
		it.uniqueId = guid("item:" + l.id + "/" + it.id + "/" + sequence);
		it.dir = dir;
		it.folder = folder;
		it.ctId = type.id;
		it.leaf = it.id + "_.000";
		it.created = it.modified = now();
		it.author = it.editor = 1;
		l.items.put(it.id, it);
		return it;
	}

	/** Records a change of an item and returns the new sequence number. */
	long changed(SpList l, int itemId, boolean deleted) {
		sequence++;
		l.changes.add(new long[] { sequence, itemId, deleted ? 2 : 1 });
		return sequence;
	}

	String changeToken(SpList l) {
		return "1;3;" + l.id.replaceAll("[{}]", "").toLowerCase(Locale.ROOT) + ";" + ticks() + ";" + sequence;
	}

	// the discussion thread index: 22 bytes for a topic, 5 more for each reply level
	private String threadIndex(SpList l, Item it, String dir) {
		// The bytes of this index come from name-based UUIDs of the list id and item id, so they
		// are stable across runs but carry no time. A real conversation index holds a time stamp
		// and a GUID in its 22 header bytes and a time difference in each 5-byte reply block.
		StringBuilder sb = new StringBuilder("0x");
		if (!dir.equals(l.root())) {
			Item topic = byPath(l, dir);
			sb.append(topic.values.get("ThreadIndex").substring(2));
			sb.append(hex(UUID.nameUUIDFromBytes((l.id + it.id).getBytes(StandardCharsets.UTF_8)).toString()).substring(0, 10));
		} else {
			String h = hex(UUID.nameUUIDFromBytes((l.id + it.id).getBytes(StandardCharsets.UTF_8)).toString())
					+ hex(UUID.nameUUIDFromBytes((it.id + l.id).getBytes(StandardCharsets.UTF_8)).toString());
			sb.append(h, 0, 44);
		}
		return sb.toString().toUpperCase(Locale.ROOT).replace("0X", "0x");
	}

	private static String hex(String guid) {
		return guid.replace("-", "");
	}

	// ---- lookups

	User user(int id) {
		for (User u : users) {
			if (u.id == id) {
				return u;
			}
		}
		return users.get(0);
	}

	/** The user a sign-in name stands for: "alice", "DEMO\alice" or "alice@demo.test". */
	User userByName(String name) {
		if (name == null) {
			return null;
		}
		String n = name.trim();
		int slash = n.lastIndexOf('\\');
		if (slash >= 0) {
			n = n.substring(slash + 1);
		}
		for (User u : users) {
			if (u.login.equalsIgnoreCase(n) || u.email.equalsIgnoreCase(n)) {
				return u;
			}
		}
		return null;
	}

	User signIn(String name, String password) {
		User u = userByName(name);
		return u != null && u.password.equals(password) ? u : null;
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

	Web root(Web w) {
		while (w.parent != null) {
			w = w.parent;
		}
		return w;
	}

	/** A list of the web by id (with or without braces), title, URL or "UserInfo". */
	SpList list(Web w, String name) {
		String n = name == null ? "" : name.trim();
		if (n.equalsIgnoreCase("UserInfo")) {
			return root(w).lists.get(0);
		}
		String bare = n.replaceAll("[{}]", "");
		for (SpList l : w.lists) {
			if (l.id.replaceAll("[{}]", "").equalsIgnoreCase(bare) || l.title.equalsIgnoreCase(n) || l.url.equalsIgnoreCase(n)
					|| ("/" + l.root()).equalsIgnoreCase(n) || l.root().equalsIgnoreCase(n)) {
				return l;
			}
		}
		return null;
	}

	/** The list holding a server-relative path (without the leading slash), in any web. */
	SpList listFor(String path) {
		String p = path.toLowerCase(Locale.ROOT);
		SpList best = null;
		for (Web w : webs) {
			for (SpList l : w.lists) {
				String r = l.root().toLowerCase(Locale.ROOT);
				if ((p.equals(r) || p.startsWith(r + "/")) && (best == null || r.length() > best.root().length())) {
					best = l;
				}
			}
		}
		return best;
	}

	Item byPath(SpList l, String path) {
		for (Item it : l.items.values()) {
			if (it.fileRef().equalsIgnoreCase(path)) {
				return it;
			}
		}
		return null;
	}

	/** Turns a full URL, a server-relative path or a path relative to the list into a list path. */
	String folderPath(SpList l, String folder) {
		String p = Xml.pathOf(folder);
		if (p.isEmpty()) {
			return l.root();
		}
		if (p.toLowerCase(Locale.ROOT).startsWith(l.web.path.substring(1).toLowerCase(Locale.ROOT) + "/")) {
			return p;
		}
		String r = l.web.path.substring(1) + "/" + p;
		return r.toLowerCase(Locale.ROOT).startsWith(l.root().toLowerCase(Locale.ROOT)) ? r : l.root() + "/" + p;
	}

	int children(SpList l, Item folder, boolean folders) {
		int n = 0;
		for (Item it : l.items.values()) {
			if (it.dir.equalsIgnoreCase(folder.fileRef()) && it.folder == folders) {
				n++;
			}
		}
		return n;
	}

	// ---- the row of an item, as the list services write it (ows_ attributes without the prefix)

	Map<String, String> row(SpList l, Item it, String host, boolean attachmentUrls) {
		Map<String, String> r = new LinkedHashMap<>();
		String id = String.valueOf(it.id);
		r.put("ID", id);
		for (Map.Entry<String, String> e : it.values.entrySet()) {
			Field f = l.field(e.getKey());
			if (f != null && f.type.equals("User") && e.getValue().matches("\\d+")) {
				r.put(e.getKey(), e.getValue() + ";#" + user(Integer.parseInt(e.getValue())).name);
			} else {
				r.put(e.getKey(), e.getValue());
			}
		}
		r.putIfAbsent("Title", it.folder || it.file != null ? it.leaf : "");
		r.put("LinkTitle", r.get("Title"));
		r.put("UniqueId", id + ";#{" + it.uniqueId + "}");
		r.put("FSObjType", id + ";#" + (it.folder ? 1 : 0));
		r.put("FileRef", id + ";#" + it.fileRef());
		r.put("FileDirRef", id + ";#" + it.dir);
		r.put("FileLeafRef", id + ";#" + it.leaf);
		r.put("LinkFilename", it.leaf);
		r.put("ServerUrl", "/" + it.fileRef());
		r.put("EncodedAbsUrl", host + Xml.encodePath("/" + it.fileRef()));
		CType ct = contentType(l, it.ctId);
		r.put("ContentType", ct != null ? ct.name : it.folder ? "Folder" : "Item");
		r.put("ContentTypeId", it.ctId);
		r.put("Created", it.created);
		r.put("Modified", it.modified);
		r.put("Author", it.author + ";#" + user(it.author).name);
		r.put("Editor", it.editor + ";#" + user(it.editor).name);
		r.put("owshiddenversion", String.valueOf(it.version));
		// Every row gets this full permission mask whatever the signed-in user is, unlike
		// SharePoint, which reports the effective permissions of the caller on each item.
		r.put("PermMask", "0x7fffffffffffffff");
		if (!l.isLibrary()) {
			if (it.attachments.isEmpty()) {
				r.put("Attachments", "0");
			} else if (!attachmentUrls) {
				r.put("Attachments", "1");
			} else {
				StringBuilder sb = new StringBuilder(";#");
				for (String name : it.attachments.keySet()) {
					sb.append(host).append(Xml.encodePath("/" + l.root() + "/Attachments/" + it.id + "/" + name)).append(";#");
				}
				r.put("Attachments", sb.toString());
			}
		}
		if (it.file != null) {
			int dot = it.leaf.lastIndexOf('.');
			r.put("File_x0020_Type", dot >= 0 ? it.leaf.substring(dot + 1) : "");
			r.put("FileSizeDisplay", String.valueOf(it.file.length));
			r.put("File_x0020_Size", id + ";#" + it.file.length);
			if (l.template == 109) {
				r.put("EncodedAbsThumbnailUrl", host + Xml.encodePath("/" + l.root() + "/_t/" + thumbName(it.leaf)));
			}
		}
		if (it.checkedOutTo != null) {
			r.put("CheckoutUser", it.checkedOutTo + ";#" + user(it.checkedOutTo).name);
			r.put("CheckedOutUserId", id + ";#" + it.checkedOutTo);
		}
		if (it.folder) {
			r.put("ItemChildCount", id + ";#" + children(l, it, false));
			r.put("FolderChildCount", id + ";#" + children(l, it, true));
		}
		if (l.template == 108 && r.containsKey("Body")) {
			r.put("TrimmedBody", r.get("Body"));
		}
		if (l.template == 108 && it.folder) {
			String last = it.modified;
			for (Item c : l.items.values()) {
				if (c.dir.equalsIgnoreCase(it.fileRef()) && c.modified.compareTo(last) > 0) {
					last = c.modified;
				}
			}
			r.put("DiscussionLastUpdated", last);
		}
		if (l.template == 106 && !r.containsKey("Duration") && r.containsKey("EventDate") && r.containsKey("EndDate")) {
			Instant s = parseDate(r.get("EventDate"));
			Instant e = parseDate(r.get("EndDate"));
			if (s != null && e != null) {
				r.put("Duration", String.valueOf(Duration.between(s, e).getSeconds()));
			}
		}
		r.values().removeIf(v -> v == null || v.isEmpty());
		return r;
	}

	static String thumbName(String leaf) {
		return leaf.replace('.', '_') + ".jpg";
	}

	CType contentType(SpList l, String id) {
		for (CType t : l.types) {
			if (t.id.equalsIgnoreCase(id)) {
				return t;
			}
		}
		return null;
	}

	// ---- queries

	static final class Query {
		Element where;
		final List<String[]> orderBy = new ArrayList<>();
		String scope = "", folder = "", position = "";
		int rowLimit;
		boolean expand, attachmentUrls;
		Instant calendarDate;
		Instant[] window;
		long since = -1;
		int userId = 1;
	}

	static final class Page {
		final List<Map<String, String>> rows = new ArrayList<>();
		String next = "";
	}

	/** Runs a query over the list: scope and folder, the Where filter, the order, one page. */
	Page query(SpList l, Query q, String host) {
		String folder = q.folder.isEmpty() ? l.root() : folderPath(l, q.folder);
		q.window = window(q);
		List<Map<String, String>> all = new ArrayList<>();
		for (Item it : l.items.values()) {
			boolean inside = it.dir.equalsIgnoreCase(folder);
			boolean below = inside || it.dir.toLowerCase(Locale.ROOT).startsWith(folder.toLowerCase(Locale.ROOT) + "/");
			boolean in = q.scope.equalsIgnoreCase("RecursiveAll") ? below
					: q.scope.equalsIgnoreCase("Recursive") ? below && !it.folder : inside;
			if (!in || (q.since >= 0 && !changedSince(l, it.id, q.since))) {
				continue;
			}
			Map<String, String> row = row(l, it, host, q.attachmentUrls);
			if (q.expand && isMaster(row)) {
				all.addAll(expand(l, row, q.window));
			} else if (!(q.expand && "3".equals(row.get("EventType")))) {
				all.add(row);
			}
		}
		all.removeIf(r -> q.where != null && !matches(q.where, r, q));
		List<String[]> order = q.orderBy;
		all.sort((a, b) -> {
			for (String[] o : order) {
				int c = compareValues(a.get(o[0]), b.get(o[0]));
				if (c != 0) {
					return "FALSE".equalsIgnoreCase(o[1]) ? -c : c;
				}
			}
			return compareValues(a.get("ID"), b.get("ID"));
		});
		int start = 0;
		if (!q.position.isEmpty()) {
			Map<String, String> pos = Xml.params(q.position);
			start = parseInt(pos.get("PageFirstRow"), 1) - 1;
			for (int i = 0; i < all.size(); i++) {
				if (all.get(i).get("ID").equals(pos.get("p_ID"))) {
					start = i + 1;
				}
			}
		}
		int limit = q.rowLimit > 0 ? q.rowLimit : Integer.MAX_VALUE;
		Page page = new Page();
		for (int i = Math.max(start, 0); i < all.size() && page.rows.size() < limit; i++) {
			page.rows.add(all.get(i));
		}
		int end = Math.max(start, 0) + page.rows.size();
		if (end < all.size() && !page.rows.isEmpty()) {
			page.next = "Paged=TRUE&p_ID=" + page.rows.get(page.rows.size() - 1).get("ID") + "&PageFirstRow=" + (end + 1)
					+ (q.since >= 0 ? "&p_Since=" + q.since : "");
		}
		return page;
	}

	private boolean changedSince(SpList l, int id, long since) {
		for (long[] c : l.changes) {
			if (c[0] > since && c[1] == id && c[2] == 1) {
				return true;
			}
		}
		return false;
	}

	/** The ids deleted since a sequence number. */
	List<Integer> deletedSince(SpList l, long since) {
		List<Integer> ids = new ArrayList<>();
		for (long[] c : l.changes) {
			if (c[0] > since && c[2] == 2 && !ids.contains((int) c[1])) {
				ids.add((int) c[1]);
			}
		}
		return ids;
	}

	static int parseInt(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception ex) {
			return otherwise;
		}
	}

	static int compareValues(String a, String b) {
		String x = plain(a, false);
		String y = plain(b, false);
		if (x.isEmpty() || y.isEmpty()) {
			return x.isEmpty() ? (y.isEmpty() ? 0 : -1) : 1;
		}
		try {
			return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
		} catch (NumberFormatException ex) {
			// not numbers
		}
		Instant dx = x.length() >= 10 && Character.isDigit(x.charAt(0)) ? parseDate(x) : null;
		Instant dy = y.length() >= 10 && Character.isDigit(y.charAt(0)) ? parseDate(y) : null;
		if (dx != null && dy != null) {
			return dx.compareTo(dy);
		}
		return x.compareToIgnoreCase(y);
	}

	/** The value of a lookup-style raw value "7;#text": its id or its text. */
	static String plain(String raw, boolean lookupId) {
		if (raw == null) {
			return "";
		}
		Matcher m = LOOKUP.matcher(raw);
		return m.matches() ? (lookupId ? m.group(1) : m.group(2)) : raw;
	}

	// CAML: And, Or, Eq, Neq, Gt, Geq, Lt, Leq, IsNull, IsNotNull, Contains, BeginsWith, In,
	// DateRangesOverlap, Membership
	boolean matches(Element cond, Map<String, String> row, Query q) {
		String op = local(cond);
		List<Element> kids = children(cond, null);
		switch (op) {
		case "Where":
			return kids.isEmpty() || matches(kids.get(0), row, q);
		case "And":
			for (Element k : kids) {
				if (!matches(k, row, q)) {
					return false;
				}
			}
			return true;
		case "Or":
			for (Element k : kids) {
				if (matches(k, row, q)) {
					return true;
				}
			}
			return false;
		// A Membership condition matches every row in this stub, so group or user-set filters such
		// as the current user's groups never narrow the result, unlike SharePoint, which keeps
		// only the rows whose field names a member of the given set.
		case "Membership":
			return true;
		case "DateRangesOverlap": {
			Instant s = parseDate(row.get("EventDate"));
			Instant e = parseDate(row.get("EndDate"));
			return s != null && e != null && !s.isAfter(q.window[1]) && !e.isBefore(q.window[0]);
		}
		default:
			break;
		}
		Element ref = first(cond, "FieldRef");
		if (ref == null) {
			return false;
		}
		boolean lookupId = "TRUE".equalsIgnoreCase(ref.getAttribute("LookupId"));
		String raw = row.get(ref.getAttribute("Name"));
		String field = plain(raw, lookupId);
		if (op.equals("IsNull")) {
			return field.isEmpty();
		}
		if (op.equals("IsNotNull")) {
			return !field.isEmpty();
		}
		if (op.equals("In")) {
			for (Element v : children(first(cond, "Values"), "Value")) {
				if (compare("Eq", field, v, raw, q)) {
					return true;
				}
			}
			return false;
		}
		Element value = first(cond, "Value");
		return value != null && compare(op, field, value, raw, q);
	}

	private boolean compare(String op, String field, Element value, String raw, Query q) {
		String type = value.getAttribute("Type").toLowerCase(Locale.ROOT);
		String text = value.getTextContent().trim();
		if (first(value, "UserID") != null) {
			// the signed-in user, compared with the user id of the field
			text = String.valueOf(q.userId);
			field = plain(raw, true);
			type = "integer";
		}
		Element today = first(value, "Today");
		if (today != null || first(value, "Now") != null) {
			Instant t = Instant.now();
			if (today != null) {
				t = t.truncatedTo(ChronoUnit.DAYS).plus(parseInt(today.getAttribute("OffsetDays"), 0), ChronoUnit.DAYS);
			}
			text = ISO.format(t);
		}
		if (field.isEmpty()) {
			return op.equals("Neq");
		}
		int c;
		if (type.equals("integer") || type.equals("counter") || type.equals("number") || type.equals("currency")) {
			try {
				c = Double.compare(Double.parseDouble(field), Double.parseDouble(text));
			} catch (NumberFormatException ex) {
				c = field.compareToIgnoreCase(text);
			}
			if (op.equals("Contains") || op.equals("BeginsWith")) {
				return c == 0;
			}
		} else if (type.equals("datetime")) {
			Instant a = parseDate(field);
			Instant b = parseDate(text);
			if (a == null || b == null) {
				return false;
			}
			if (!"TRUE".equalsIgnoreCase(value.getAttribute("IncludeTimeValue"))) {
				a = a.truncatedTo(ChronoUnit.DAYS);
				b = b.truncatedTo(ChronoUnit.DAYS);
			}
			c = a.compareTo(b);
		} else if (type.equals("boolean")) {
			c = bool(field) == bool(text) ? 0 : 1;
		} else {
			String f = field.toLowerCase(Locale.ROOT);
			String t = text.toLowerCase(Locale.ROOT);
			if (op.equals("Contains")) {
				return f.contains(t);
			}
			if (op.equals("BeginsWith")) {
				return f.startsWith(t);
			}
			c = f.compareTo(t);
		}
		switch (op) {
		case "Eq":
			return c == 0;
		case "Neq":
			return c != 0;
		case "Gt":
			return c > 0;
		case "Geq":
			return c >= 0;
		case "Lt":
			return c < 0;
		case "Leq":
			return c <= 0;
		default:
			return false;
		}
	}

	private static boolean bool(String s) {
		return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes");
	}

	// ---- recurring events: the window of DateRangesOverlap and the occurrences in it

	private Instant[] window(Query q) {
		LocalDate day = LocalDateTime.ofInstant(q.calendarDate != null ? q.calendarDate : Instant.now(), ZoneOffset.UTC).toLocalDate();
		String unit = "Month";
		if (q.where != null) {
			org.w3c.dom.NodeList overlap = q.where.getElementsByTagName("DateRangesOverlap");
			if (overlap.getLength() > 0) {
				Element v = first((Element) overlap.item(0), "Value");
				List<Element> kids = v == null ? new ArrayList<>() : children(v, null);
				unit = kids.isEmpty() ? "Day" : local(kids.get(0));
				if (kids.isEmpty() && v != null && parseDate(v.getTextContent().trim()) != null) {
					day = LocalDateTime.ofInstant(parseDate(v.getTextContent().trim()), ZoneOffset.UTC).toLocalDate();
				}
			}
		}
		LocalDate from = day;
		LocalDate to = day.plusDays(1);
		if (unit.equals("Month")) {
			from = day.withDayOfMonth(1).minusDays(7);
			to = day.withDayOfMonth(1).plusMonths(1).plusDays(7);
		} else if (unit.equals("Week")) {
			from = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
			to = from.plusDays(7);
		} else if (unit.equals("Year")) {
			from = day.withDayOfYear(1);
			to = from.plusYears(1);
		}
		return new Instant[] { from.atStartOfDay().toInstant(ZoneOffset.UTC), to.atStartOfDay().toInstant(ZoneOffset.UTC) };
	}

	private static boolean isMaster(Map<String, String> row) {
		return "1".equals(row.get("fRecurrence")) && !row.containsKey("MasterSeriesItemID") && row.containsKey("RecurrenceData");
	}

	/** The occurrences of a series inside the window, exceptions and deleted ones left out. */
	private List<Map<String, String>> expand(SpList l, Map<String, String> master, Instant[] window) {
		List<Map<String, String>> out = new ArrayList<>();
		Instant start = parseDate(master.get("EventDate"));
		if (start == null) {
			return out;
		}
		List<Instant> replaced = new ArrayList<>();
		for (Item it : l.items.values()) {
			if (master.get("ID").equals(it.values.get("MasterSeriesItemID")) && parseDate(it.values.get("RecurrenceID")) != null) {
				replaced.add(parseDate(it.values.get("RecurrenceID")));
			}
		}
		long duration = parseInt(master.get("Duration"), 0);
		Element rule;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			rule = (Element) f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(master.get("RecurrenceData"))))
					.getElementsByTagName("rule").item(0);
		} catch (Exception ex) {
			return out;
		}
		Element repeat = first(rule, "repeat");
		Element kind = repeat == null ? null : children(repeat, null).stream().findFirst().orElse(null);
		if (kind == null) {
			return out;
		}
		Element count = first(rule, "repeatInstances");
		Element windowEnd = first(rule, "windowEnd");
		int instances = count != null ? parseInt(count.getTextContent(), 0) : Integer.MAX_VALUE;
		Instant last = windowEnd != null ? parseDate(windowEnd.getTextContent().trim()) : null;
		LocalDateTime s = LocalDateTime.ofInstant(start, ZoneOffset.UTC);
		LocalDate first = s.toLocalDate();
		LocalDate stop = LocalDateTime.ofInstant(window[1], ZoneOffset.UTC).toLocalDate();
		int n = 0;
		for (LocalDate d = first; !d.isAfter(stop) && n < instances; d = d.plusDays(1)) {
			if (!occurs(kind, first, d)) {
				continue;
			}
			n++;
			Instant at = d.atTime(s.toLocalTime()).toInstant(ZoneOffset.UTC);
			Instant end = at.plusSeconds(duration);
			if ((last != null && at.isAfter(last)) || end.isBefore(window[0]) || at.isAfter(window[1]) || replaced.contains(at)) {
				continue;
			}
			Map<String, String> occurrence = new LinkedHashMap<>(master);
			occurrence.put("ID", master.get("ID") + ".0." + ISO.format(at));
			occurrence.put("EventDate", ISO.format(at));
			occurrence.put("EndDate", ISO.format(end));
			occurrence.put("RecurrenceID", ISO.format(at));
			out.add(occurrence);
		}
		return out;
	}

	private static final String[] DAYS = { "mo", "tu", "we", "th", "fr", "sa", "su" };

	private static boolean occurs(Element kind, LocalDate first, LocalDate d) {
		String k = local(kind);
		int dow = d.getDayOfWeek().getValue() - 1;
		switch (k) {
		case "daily":
			if ("TRUE".equalsIgnoreCase(kind.getAttribute("weekday"))) {
				return dow < 5;
			}
			return ChronoUnit.DAYS.between(first, d) % Math.max(1, parseInt(kind.getAttribute("dayFrequency"), 1)) == 0;
		case "weekly": {
			long weeks = ChronoUnit.WEEKS.between(first.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)),
					d.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)));
			return weeks % Math.max(1, parseInt(kind.getAttribute("weekFrequency"), 1)) == 0 && "TRUE".equalsIgnoreCase(kind.getAttribute(DAYS[dow]));
		}
		case "monthly":
		case "monthlyByDay": {
			long months = ChronoUnit.MONTHS.between(first.withDayOfMonth(1), d.withDayOfMonth(1));
			if (months % Math.max(1, parseInt(kind.getAttribute("monthFrequency"), 1)) != 0) {
				return false;
			}
			return k.equals("monthly") ? d.getDayOfMonth() == Math.min(parseInt(kind.getAttribute("day"), 1), d.lengthOfMonth())
					: nthOfKind(kind, d);
		}
		case "yearly":
		case "yearlyByDay": {
			long years = d.getYear() - first.getYear();
			if (years % Math.max(1, parseInt(kind.getAttribute("yearFrequency"), 1)) != 0
					|| d.getMonthValue() != parseInt(kind.getAttribute("month"), first.getMonthValue())) {
				return false;
			}
			return k.equals("yearly") ? d.getDayOfMonth() == parseInt(kind.getAttribute("day"), first.getDayOfMonth()) : nthOfKind(kind, d);
		}
		default:
			return false;
		}
	}

	// "the first/second/third/fourth/last (day, weekday, weekend day or a given day) of the month"
	private static boolean nthOfKind(Element kind, LocalDate d) {
		List<LocalDate> days = new ArrayList<>();
		for (LocalDate x = d.withDayOfMonth(1); x.getMonth() == d.getMonth(); x = x.plusDays(1)) {
			int dow = x.getDayOfWeek().getValue() - 1;
			boolean any = "TRUE".equalsIgnoreCase(kind.getAttribute("day"));
			boolean weekday = "TRUE".equalsIgnoreCase(kind.getAttribute("weekday")) && dow < 5;
			boolean weekend = "TRUE".equalsIgnoreCase(kind.getAttribute("weekend_day")) && dow >= 5;
			if (any || weekday || weekend || "TRUE".equalsIgnoreCase(kind.getAttribute(DAYS[dow]))) {
				days.add(x);
			}
		}
		if (days.isEmpty()) {
			return false;
		}
		String which = kind.getAttribute("weekdayOfMonth");
		int i = List.of("first", "second", "third", "fourth").indexOf(which);
		LocalDate pick = which.equals("last") ? days.get(days.size() - 1) : i >= 0 && i < days.size() ? days.get(i) : null;
		return d.equals(pick);
	}

	// ---- search: contentclass, Site/SiteName/path/listId scope, and words that must all appear

	static final class Hit {
		SpList list;
		Item item;
		Map<String, String> row;
		String path, summary;
	}

	List<Hit> search(String queryText, String host) {
		List<String> classes = new ArrayList<>();
		List<String> words = new ArrayList<>();
		String scope = "";
		String listId = "";
		Matcher m = Pattern.compile("(\\w+):\"([^\"]*)\"|(\\w+):(\\S+)|\"([^\"]*)\"|(\\S+)").matcher(queryText);
		while (m.find()) {
			String key = m.group(1) != null ? m.group(1) : m.group(3);
			String value = m.group(1) != null ? m.group(2) : m.group(4);
			String word = m.group(5) != null ? m.group(5) : m.group(6);
			// Only a bare AND and a lone * are dropped as operators here; any other KQL keyword,
			// such as OR or NOT, becomes one more word that must appear in the text. In SharePoint
			// search, OR and NOT are operators that widen or exclude matches.
			if (key == null) {
				if (!word.equals("*") && !word.equalsIgnoreCase("AND")) {
					words.add(word.replaceAll("\\*$", "").toLowerCase(Locale.ROOT));
				}
			} else if (key.equalsIgnoreCase("contentclass")) {
				classes.add(value);
			} else if (key.equalsIgnoreCase("listId")) {
				listId = value;
			} else if (key.equalsIgnoreCase("Site") || key.equalsIgnoreCase("SiteName") || key.equalsIgnoreCase("path")) {
				if (value.startsWith("http") || value.startsWith("/")) {
					scope = Xml.pathOf(value).toLowerCase(Locale.ROOT);
				} else {
					listId = value;
				}
			} else {
				words.add((key + ":" + value).toLowerCase(Locale.ROOT));
			}
		}
		List<Hit> hits = new ArrayList<>();
		for (Web w : webs) {
			for (SpList l : w.lists) {
				if (l.hidden || (!classes.isEmpty() && !containsIgnoreCase(classes, l.tpl.contentClass))
						|| (!listId.isEmpty() && !l.id.replaceAll("[{}]", "").equalsIgnoreCase(listId.replaceAll("[{}]", "")))) {
					continue;
				}
				for (Item it : l.items.values()) {
					String path = it.fileRef().toLowerCase(Locale.ROOT);
					if (!scope.isEmpty() && !path.equals(scope) && !path.startsWith(scope + "/")) {
						continue;
					}
					Map<String, String> row = row(l, it, host, false);
					StringBuilder text = new StringBuilder(it.leaf).append('\n');
					for (String v : it.values.values()) {
						text.append(v).append('\n');
					}
					// a file's words are indexed, a picture's bytes are not
					boolean indexed = it.file != null && it.file.length < 1 << 20 && l.tpl.id != 109;
					if (indexed) {
						text.append(new String(it.file, StandardCharsets.UTF_8));
					}
					String lower = text.toString().toLowerCase(Locale.ROOT);
					boolean all = true;
					for (String word : words) {
						all &= lower.contains(word);
					}
					if (all) {
						Hit h = new Hit();
						h.list = l;
						h.item = it;
						h.row = row;
						// a search service gives the path as written, not URL-encoded; a picture
						// is found as its library's display form
						h.path = l.tpl.id == 109 && it.file != null ? host + "/" + l.root() + "/Forms/DispForm.aspx?ID=" + it.id
								: it.file != null || it.folder ? host + "/" + it.fileRef()
								: host + "/" + l.root() + "/DispForm.aspx?ID=" + it.id;
						StringBuilder prose = new StringBuilder(row.getOrDefault("Title", it.leaf));
						for (String name : new String[] { "Body", "Description", "Comments" }) {
							prose.append(' ').append(it.values.getOrDefault(name, ""));
						}
						if (indexed) {
							prose.append(' ').append(new String(it.file, StandardCharsets.UTF_8));
						}
						h.summary = summary(prose.toString(), words);
						hits.add(h);
					}
				}
			}
		}
		return hits;
	}

	private static boolean containsIgnoreCase(List<String> list, String s) {
		for (String x : list) {
			if (x.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}

	// a short piece of the text around the first word, the words marked <c0>..</c0>
	private static String summary(String text, List<String> words) {
		String flat = text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		int at = words.isEmpty() ? 0 : Math.max(0, flat.toLowerCase(Locale.ROOT).indexOf(words.get(0)) - 40);
		at = at > 0 && at < flat.length() && flat.lastIndexOf(' ', at) > 0 ? flat.lastIndexOf(' ', at) + 1 : at;
		String part = flat.substring(at, Math.min(flat.length(), at + 160));
		for (String w : words) {
			part = part.replaceAll("(?i)(" + Pattern.quote(w) + ")", "<c0>$1</c0>");
		}
		return (at > 0 ? "<ddd/> " : "") + part + (at + 160 < flat.length() ? " <ddd/>" : "");
	}

	// ---- helpers

	static String now() {
		return ISO.format(Instant.now().truncatedTo(ChronoUnit.SECONDS));
	}

	static long ticks() {
		// .NET ticks: 100 ns since 0001-01-01
		return (Instant.now().toEpochMilli() + 62135596800000L) * 10000L;
	}

	private static String date(String s, String otherwise) {
		return s == null || s.isEmpty() ? otherwise : s;
	}

	/** Reads the date forms the app sends: ISO with Z or an offset, without a zone (UTC), a day. */
	static Instant parseDate(String s) {
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		String t = s.trim().replace(' ', 'T');
		try {
			return Instant.parse(t);
		} catch (Exception ex) {
			// next form
		}
		try {
			return OffsetDateTime.parse(t).toInstant();
		} catch (Exception ex) {
			// next form
		}
		try {
			return LocalDateTime.parse(t).toInstant(ZoneOffset.UTC);
		} catch (Exception ex) {
			// next form
		}
		try {
			return LocalDate.parse(t.length() >= 10 ? t.substring(0, 10) : t).atStartOfDay().toInstant(ZoneOffset.UTC);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Ids here are name-based (MD5, version 3) UUIDs of a fixed text such as "list:" plus the
	 * path, so the same seed gives the same web, list, view, field and item ids on every run,
	 * whereas SharePoint assigns fresh random GUIDs when it creates these objects.
	 */
	static String guid(String name) {
		return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
	}

	static List<Element> children(Element parent, String name) {
		List<Element> out = new ArrayList<>();
		if (parent == null) {
			return out;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || name.equals(local(n)))) {
				out.add((Element) n);
			}
		}
		return out;
	}

	static Element first(Element parent, String name) {
		List<Element> c = children(parent, name);
		return c.isEmpty() ? null : c.get(0);
	}

	static String local(Node n) {
		String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
		int colon = name.indexOf(':');
		return colon >= 0 ? name.substring(colon + 1) : name;
	}
}
