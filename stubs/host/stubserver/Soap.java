// Stand-in for the SharePoint-style server, for tests and the start (not part of the app): the SOAP
// services under /_vti_bin (lists, Views, webs, sitedata, TaxonomyClientService, search,
// authentication), answered from the Store in the shape the app reads.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Answers the SOAP operations of the lists, views, webs, sitedata, taxonomy, search and
 * authentication services from the shared Store. call routes each request by service and operation
 * name to one handler, which reads its parameters from the operation element and returns the XML
 * that goes inside the SOAP body. A handler that cannot answer throws a Fault with an error code;
 * UpdateListItems instead writes the fault into that method's Result, and with OnError="Return"
 * stops the batch there. Handlers that change an item raise its version, editor and modified time,
 * then call store.changed so that GetListItemChangesSinceToken reports the item later.
 * GetListItems fills in the view's Where, OrderBy and row limit wherever the request leaves them
 * out, and limits the returned columns to the ViewFields asked for plus a fixed set.
 */
final class Soap {
	static final String NS = "http://schemas.microsoft.com/sharepoint/soap/";
	static final String TAXONOMY = "http://schemas.microsoft.com/sharepoint/taxonomy/soap/";
	static final String NOT_FOUND = "0x81020016";
	static final String NO_LIST = "0x82000006";
	static final String FAILED = "0x80004005";

	/** Columns each row carries whatever ViewFields asks for. */
	private static final Set<String> ALWAYS = new HashSet<>(List.of("ID", "Title", "LinkTitle", "UniqueId", "FSObjType", "FileRef",
			"FileDirRef", "FileLeafRef", "LinkFilename", "ServerUrl", "EncodedAbsUrl", "ContentType", "ContentTypeId", "Created",
			"Modified", "Author", "Editor", "owshiddenversion", "PermMask", "Attachments", "File_x0020_Type", "FileSizeDisplay",
			"File_x0020_Size", "EncodedAbsThumbnailUrl", "CheckoutUser", "CheckedOutUserId", "ItemChildCount", "FolderChildCount"));

	static final class Fault extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;

		Fault(String text, String code) {
			super(text);
			this.code = code;
		}
	}

	private final Store store;
	private final SpStubServer server;

	Soap(Store store, SpStubServer server) {
		this.store = store;
		this.server = server;
	}

	/** Answers one call; returns what goes inside soap:Body. */
	String call(String service, Element op, Store.Web web, SpStubServer.Exchange x) throws Fault {
		String name = Store.local(op);
		switch (service + "/" + name) {
		case "lists.asmx/GetListCollection":
			return getListCollection(web);
		case "lists.asmx/GetList":
			return answer("GetList", listElement(list(web, op), true));
		case "lists.asmx/GetListContentTypes":
			return getListContentTypes(list(web, op));
		case "lists.asmx/GetListContentType":
			return getListContentType(list(web, op), Xml.param(op, "contentTypeId"));
		case "lists.asmx/GetListItems":
			return getListItems(list(web, op), op, x, false);
		case "lists.asmx/GetListItemChangesSinceToken":
			return getListItems(list(web, op), op, x, true);
		case "lists.asmx/UpdateListItems":
			return updateListItems(list(web, op), op, x);
		case "lists.asmx/CheckOutFile":
		case "lists.asmx/CheckInFile":
		case "lists.asmx/UndoCheckOut":
			return checkOut(name, op, x);
		case "lists.asmx/AddAttachment":
			return addAttachment(list(web, op), op, x);
		case "lists.asmx/DeleteAttachment":
			return deleteAttachment(list(web, op), op, x);
		case "lists.asmx/AddDiscussionBoardItem":
			return addDiscussionBoardItem(list(web, op), op, x);
		case "views.asmx/GetViewCollection":
			return getViewCollection(list(web, op));
		case "views.asmx/GetView":
			return getView(list(web, op), Xml.param(op, "viewName"));
		case "webs.asmx/GetWeb":
			return getWeb(web, Xml.param(op, "webUrl"), x);
		case "webs.asmx/GetWebCollection":
			return getWebCollection(web, x);
		case "webs.asmx/WebUrlFromPageUrl":
			return webUrlFromPageUrl(Xml.param(op, "pageUrl"), x);
		case "sitedata.asmx/GetURLSegments":
			return getUrlSegments(Xml.param(op, "strURL"));
		case "taxonomyclientservice.asmx/GetTermSets":
			return getTermSets(op);
		case "search.asmx/QueryEx":
		case "spsearch.asmx/QueryEx":
			return queryEx(op, x, op.getNamespaceURI());
		case "authentication.asmx/Login":
			return login(op, x);
		default:
			// Only the operations named in the cases above are answered; any other gets this
			// fault, with no error code, even where the real service offers that operation
			// (lists.asmx also has AddList, for example).
			throw new Fault("Server did not recognize the value of HTTP Header SOAPAction: " + name, null);
		}
	}

	private static String answer(String op, String result) {
		return "<" + op + "Response xmlns=\"" + NS + "\"><" + op + "Result>" + result + "</" + op + "Result></" + op + "Response>";
	}

	private Store.SpList list(Store.Web web, Element op) throws Fault {
		Store.SpList l = store.list(web, Xml.param(op, "listName"));
		if (l == null) {
			throw new Fault("List does not exist.\n\nThe page you selected contains a list that does not exist. "
					+ "It may have been deleted by another user.", NO_LIST);
		}
		return l;
	}

	// ---- lists

	private String getListCollection(Store.Web web) {
		StringBuilder sb = new StringBuilder("<Lists>");
		for (Store.SpList l : web.lists) {
			sb.append(listElement(l, false));
		}
		return answer("GetListCollection", sb.append("</Lists>").toString());
	}

	private String listElement(Store.SpList l, boolean fields) {
		String lastModified = Store.ISO.format(Instant.EPOCH);
		for (Store.Item it : l.items.values()) {
			lastModified = it.modified.compareTo(lastModified) > 0 ? it.modified : lastModified;
		}
		boolean folders = l.tpl.folderId.length() > 0 && l.template != 108;
		StringBuilder sb = new StringBuilder("<List").append(Xml.attrs("DocTemplateUrl", "",
				"DefaultViewUrl", "/" + l.root() + (l.isLibrary() ? "/Forms/AllItems.aspx" : "/AllItems.aspx"),
				"ID", "{" + l.id + "}", "Title", l.title, "Description", l.description, "ImageUrl", "",
				"Name", "{" + l.id + "}", "BaseType", String.valueOf(l.baseType), "ServerTemplate", String.valueOf(l.template),
				"Created", l.items.isEmpty() ? store.seedDate : l.items.firstEntry().getValue().created, "Modified", lastModified,
				"Version", String.valueOf(l.changes.size() + 1), "ItemCount", String.valueOf(l.items.size()),
				"RootFolder", "/" + l.root(), "EnableAttachments", l.isLibrary() ? "False" : "True",
				"EnableVersioning", l.versioning ? "True" : "False", "RequireCheckout", l.requireCheckout ? "True" : "False",
				"EnableFolderCreation", folders ? "True" : "False", "Hidden", l.hidden ? "True" : "False", "ReadOnly", "False",
				"WebFullUrl", l.web.path, "WebId", "{" + l.web.id + "}"));
		if (!fields) {
			return sb.append("/>").toString();
		}
		sb.append("><Fields>");
		for (Store.Field f : l.fields) {
			sb.append(fieldElement(l, f));
		}
		// Every list reports the same regional settings here (language and locale 1033, time zone
		// 0), while the real GetList reports the regional settings of the list's web.
		return sb.append("</Fields><RegionalSettings><Language>1033</Language><Locale>1033</Locale><TimeZone>0</TimeZone>"
				+ "</RegionalSettings><ServerSettings><ServerVersion>").append(store.version)
				.append("</ServerVersion></ServerSettings></List>").toString();
	}

	/**
	 * A field as the list services describe it: a user field looks up UserInfo, a lookup the other
	 * list (by id) and its shown field, a managed-metadata field names its term store, term set and
	 * hidden note field (by id) in its Customization properties.
	 */
	private String fieldElement(Store.SpList l, Store.Field f) {
		Store.SpList target = f.list.isEmpty() ? null : store.list(l.web, f.list);
		StringBuilder sb = new StringBuilder("<Field").append(Xml.attrs("ID", f.id.startsWith("{") ? f.id : "{" + f.id + "}", "Type", f.type, "Name", f.name,
				"StaticName", f.name, "DisplayName", f.display, "Required", f.required ? "TRUE" : "FALSE",
				"ReadOnly", f.readOnly ? "TRUE" : "FALSE", "Hidden", f.hidden ? "TRUE" : "FALSE",
				"Format", f.type.equals("DateTime") ? "DateTime" : null,
				"List", f.type.equals("User") ? "UserInfo" : target != null ? "{" + target.id + "}" : null,
				"WebId", target != null ? "{" + target.web.id + "}" : null,
				"ShowField", f.type.equals("User") ? "ImnName" : target != null ? f.showField : null,
				"SourceID", "http://schemas.microsoft.com/sharepoint/v3"));
		if (!f.termSet.isEmpty()) {
			String[][] properties = { { "SspId", store.termStoreId }, { "TermSetId", Store.guid("termset:" + f.termSet) },
					{ "AnchorId", "00000000-0000-0000-0000-000000000000" }, { "TextField", "{" + l.field(f.textField).id + "}" },
					{ "IsPathRendered", "false" }, { "IsKeyword", "false" }, { "Open", "false" } };
			sb.append("><Customization><ArrayOfProperty>");
			for (String[] p : properties) {
				sb.append("<Property><Name>").append(p[0]).append("</Name><Value>").append(Xml.esc(p[1])).append("</Value></Property>");
			}
			return sb.append("</ArrayOfProperty></Customization></Field>").toString();
		}
		if (f.choices.isEmpty()) {
			return sb.append("/>").toString();
		}
		sb.append("><Default>").append(Xml.esc(f.choices.get(0))).append("</Default><CHOICES>");
		for (String c : f.choices) {
			sb.append("<CHOICE>").append(Xml.esc(c)).append("</CHOICE>");
		}
		return sb.append("</CHOICES></Field>").toString();
	}

	private String getListContentTypes(Store.SpList l) {
		StringBuilder sb = new StringBuilder("<ContentTypes>");
		for (Store.CType t : l.types) {
			sb.append("<ContentType").append(Xml.attrs("Name", t.name, "ID", t.id, "Description", "", "Scope", "/" + l.root(),
					"Version", "0")).append("/>");
		}
		return answer("GetListContentTypes", sb.append("</ContentTypes>").toString());
	}

	private String getListContentType(Store.SpList l, String id) throws Fault {
		Store.CType type = null;
		for (Store.CType t : l.types) {
			if (type == null && id != null && (t.id.equalsIgnoreCase(id.trim()) || t.id.toLowerCase(Locale.ROOT).startsWith(id.trim().toLowerCase(Locale.ROOT) + "00"))) {
				type = t;
			}
		}
		if (type == null) {
			throw new Fault("The content type does not exist.", FAILED);
		}
		StringBuilder sb = new StringBuilder("<ContentType").append(Xml.attrs("ID", type.id, "Name", type.name,
				"Group", "List Content Types", "Description", "", "Version", "0")).append("><Folder TargetName=\"Forms/")
				.append(Xml.esc(type.name)).append("\"/><Fields>");
		for (Store.Field f : l.fields) {
			boolean system = store.systemFields.contains(f);
			boolean wanted = type.folder ? f.name.equals("Title") || f.name.equals("Body") || f.name.equals("FileLeafRef")
					: !system || (l.isLibrary() && f.name.equals("FileLeafRef"));
			if (wanted || f.name.equals("ContentType")) {
				sb.append(fieldElement(l, f));
			}
		}
		return answer("GetListContentType", sb.append("</Fields><XmlDocuments/></ContentType>").toString());
	}

	/** GetListItems, and with changes GetListItemChangesSinceToken. */
	private String getListItems(Store.SpList l, Element op, SpStubServer.Exchange x, boolean changes) throws Fault {
		Store.View view = view(l, Xml.param(op, "viewName"), false);
		Element query = Store.first(Store.first(op, "query"), "Query");
		Element options = Store.first(Store.first(op, "queryOptions"), "QueryOptions");
		Store.Query q = new Store.Query();
		q.where = Store.first(query, "Where");
		for (String part : new String[] { "GroupBy", "OrderBy" }) {
			for (Element ref : Store.children(Store.first(query, part), "FieldRef")) {
				q.orderBy.add(new String[] { ref.getAttribute("Name"), ref.getAttribute("Ascending") });
			}
		}
		if (view != null && (q.where == null || q.orderBy.isEmpty())) {
			Element vq = Store.first(viewElement(view), "Query");
			q.where = q.where != null ? q.where : Store.first(vq, "Where");
			if (q.orderBy.isEmpty()) {
				for (Element ref : Store.children(Store.first(vq, "OrderBy"), "FieldRef")) {
					q.orderBy.add(new String[] { ref.getAttribute("Name"), ref.getAttribute("Ascending") });
				}
			}
		}
		q.userId = x.user.id;
		q.rowLimit = Store.parseInt(Xml.param(op, "rowLimit"), 0);
		if (q.rowLimit <= 0) {
			Store.View v = view != null ? view : view(l, "", false);
			q.rowLimit = v != null ? v.rowLimit : 100;
		}
		q.attachmentUrls = "TRUE".equalsIgnoreCase(Xml.param(options, "IncludeAttachmentUrls"));
		q.expand = "TRUE".equalsIgnoreCase(Xml.param(options, "ExpandRecurrence"));
		q.calendarDate = Store.parseDate(Xml.param(options, "CalendarDate"));
		Element scope = Store.first(options, "ViewAttributes");
		q.scope = scope != null ? scope.getAttribute("Scope") : "";
		q.folder = Xml.param(options, "Folder") != null ? Xml.param(options, "Folder") : "";
		Element paging = Store.first(options, "Paging");
		q.position = paging != null ? paging.getAttribute("ListItemCollectionPositionNext") : "";
		Set<String> only = null;
		List<Element> refs = Store.children(Store.first(Store.first(op, "viewFields"), "ViewFields"), "FieldRef");
		if (!refs.isEmpty() && !(changes && "TRUE".equalsIgnoreCase(Xml.param(options, "IncludeMandatoryColumns")))) {
			only = new HashSet<>(ALWAYS);
			for (Element ref : refs) {
				only.add(ref.getAttribute("Name"));
			}
			if (only.contains("EventDate") || only.contains("EndDate")) {
				// the columns an event's dates depend on come with them
				only.addAll(List.of("fAllDayEvent", "fRecurrence", "EventType", "RecurrenceData", "MasterSeriesItemID", "RecurrenceID",
						"UID", "Duration"));
			}
		}
		String head = "";
		if (changes) {
			String token = Xml.param(op, "changeToken");
			String since = Xml.params(q.position).get("p_Since");
			if (since != null) {
				q.since = Long.parseLong(since);
			} else if (token != null && !token.trim().isEmpty()) {
				String[] parts = token.trim().split(";");
				if (parts.length != 5 || !parts[2].equalsIgnoreCase(l.id.replaceAll("[{}]", "")) || !parts[4].matches("\\d+")) {
					throw new Fault("The change token is invalid.", "0x80070057");
				}
				q.since = Long.parseLong(parts[4]);
			}
			StringBuilder sb = new StringBuilder("<Changes LastChangeToken=\"").append(Xml.esc(store.changeToken(l))).append("\">");
			if (q.since >= 0 && q.position.isEmpty()) {
				for (int id : store.deletedSince(l, q.since)) {
					sb.append("<Id ChangeType=\"Delete\">").append(id).append("</Id>");
				}
			}
			head = sb.append("</Changes>").toString();
		}
		Store.Page page = store.query(l, q, x.host);
		String op2 = changes ? "GetListItemChangesSinceToken" : "GetListItems";
		return answer(op2, "<listitems " + Xml.ROWSET + ">" + head + Xml.rowset(page.rows, page.next, only) + "</listitems>");
	}

	private String updateListItems(Store.SpList l, Element op, SpStubServer.Exchange x) {
		Element batch = Store.first(Store.first(op, "updates"), "Batch");
		boolean stopOnError = batch != null && "Return".equalsIgnoreCase(batch.getAttribute("OnError"));
		String rootFolder = batch != null ? batch.getAttribute("RootFolder") : "";
		StringBuilder sb = new StringBuilder("<Results xmlns:z=\"#RowsetSchema\">");
		for (Element method : Store.children(batch, "Method")) {
			String cmd = method.getAttribute("Cmd");
			Map<String, String> fields = new LinkedHashMap<>();
			for (Element f : Store.children(method, "Field")) {
				fields.put(f.getAttribute("Name"), f.getTextContent());
			}
			sb.append("<Result ID=\"").append(Xml.esc(method.getAttribute("ID") + "," + cmd)).append("\">");
			try {
				Store.Item it = update(l, cmd, fields, rootFolder, x.user);
				sb.append("<ErrorCode>0x00000000</ErrorCode><ID />");
				if (it != null) {
					sb.append(Xml.row(store.row(l, it, x.host, true), null));
				}
				sb.append("</Result>");
			} catch (Fault f) {
				sb.append("<ErrorCode>").append(f.code).append("</ErrorCode><ErrorText>").append(Xml.esc(f.getMessage()))
						.append("</ErrorText></Result>");
				if (stopOnError) {
					break;
				}
			}
		}
		return answer("UpdateListItems", sb.append("</Results>").toString());
	}

	private Store.Item update(Store.SpList l, String cmd, Map<String, String> fields, String rootFolder, Store.User user) throws Fault {
		if (cmd.equals("New")) {
			String dir = rootFolder == null || rootFolder.isEmpty() ? l.root() : store.folderPath(l, rootFolder);
			Store.Item parent = store.byPath(l, dir);
			if (!dir.equalsIgnoreCase(l.root()) && (parent == null || !parent.folder)) {
				throw new Fault("The folder " + dir + " does not exist.", FAILED);
			}
			boolean folder = "1".equals(fields.get("FSObjType"));
			if (l.isLibrary() && !folder) {
				throw new Fault("A library item needs its file: upload the file with PUT.", FAILED);
			}
			Store.CType type = folder ? store.folderType(l) : l.types.get(0);
			for (Store.CType t : l.types) {
				if (t.name.equalsIgnoreCase(fields.getOrDefault("ContentType", "")) || t.id.equalsIgnoreCase(fields.getOrDefault("ContentTypeId", ""))) {
					type = t;
				}
			}
			String leaf = fields.getOrDefault("BaseName", fields.getOrDefault("FileLeafRef", fields.get("Title")));
			if (folder) {
				if (leaf == null || leaf.trim().isEmpty() || leaf.matches(".*[\"*:<>?/\\\\|#%].*")) {
					throw new Fault("The folder name is not valid.", FAILED);
				}
				if (store.byPath(l, dir + "/" + leaf.trim()) != null) {
					throw new Fault("A file or folder with the name " + leaf.trim() + " already exists.", "0x8107090d");
				}
			}
			Store.Item it = store.newItem(l, dir, folder, type);
			it.author = it.editor = user.id;
			if (folder) {
				it.leaf = leaf.trim();
			}
			set(l, it, fields);
			if (l.template == 108) {
				it.values.put("ThreadIndex", threadIndex(l, dir));
			}
			store.changed(l, it.id, false);
			return it;
		}
		Store.Item it = fields.containsKey("ID") ? l.items.get(Store.parseInt(fields.get("ID"), -1))
				: store.byPath(l, Xml.pathOf(fields.get("FileRef")));
		if (it == null) {
			throw new Fault("Item does not exist. It may have been deleted by another user.", NOT_FOUND);
		}
		if (cmd.equals("Delete")) {
			List<Store.Item> gone = new ArrayList<>();
			for (Store.Item c : l.items.values()) {
				if (c == it || c.dir.toLowerCase(Locale.ROOT).startsWith(it.fileRef().toLowerCase(Locale.ROOT) + "/")
						|| c.dir.equalsIgnoreCase(it.fileRef())) {
					gone.add(c);
				}
			}
			for (Store.Item c : gone) {
				l.items.remove(c.id);
				store.changed(l, c.id, true);
			}
			return null;
		}
		if (!cmd.equals("Update")) {
			throw new Fault("The command " + cmd + " is not known.", FAILED);
		}
		String name = fields.containsKey("BaseName") ? fields.get("BaseName") : fields.get("FileLeafRef");
		if (name != null && (it.folder || it.file != null) && !name.trim().isEmpty()) {
			rename(l, it, name.trim());
		}
		set(l, it, fields);
		it.version++;
		it.editor = user.id;
		it.modified = Store.now();
		store.changed(l, it.id, false);
		return it;
	}

	private void rename(Store.SpList l, Store.Item it, String name) throws Fault {
		int dot = it.leaf.lastIndexOf('.');
		String leaf = name;
		if (!it.folder && dot > 0 && !name.toLowerCase(Locale.ROOT).endsWith(it.leaf.substring(dot).toLowerCase(Locale.ROOT))) {
			leaf = name + it.leaf.substring(dot);
		}
		if (leaf.equalsIgnoreCase(it.leaf)) {
			it.leaf = leaf;
			return;
		}
		if (store.byPath(l, it.dir + "/" + leaf) != null) {
			throw new Fault("A file or folder with the name " + leaf + " already exists.", "0x8107090d");
		}
		String old = it.fileRef();
		it.leaf = leaf;
		for (Store.Item c : l.items.values()) {
			if (c.dir.equalsIgnoreCase(old) || c.dir.toLowerCase(Locale.ROOT).startsWith(old.toLowerCase(Locale.ROOT) + "/")) {
				c.dir = it.fileRef() + c.dir.substring(old.length());
				store.changed(l, c.id, false);
			}
		}
	}

	/** Sets the writable fields given, dates kept in the UTC form the rows use. */
	private void set(Store.SpList l, Store.Item it, Map<String, String> fields) {
		for (Map.Entry<String, String> e : fields.entrySet()) {
			Store.Field f = l.field(e.getKey());
			if (f == null || f.readOnly || store.systemFields.contains(f)) {
				continue;
			}
			String v = e.getValue();
			Instant d = f.type.equals("DateTime") ? Store.parseDate(v) : null;
			if (!f.list.isEmpty()) {
				v = lookupValue(l, f, v);
			} else if (!f.termSet.isEmpty()) {
				v = termValue(v);
			}
			it.values.put(f.name, d != null ? Store.ISO.format(d) : v);
		}
	}

	/** A lookup keeps the ids of the other list's items given ("id;#text"), with their shown field. */
	private String lookupValue(Store.SpList l, Store.Field f, String v) {
		Store.SpList target = store.list(l.web, f.list);
		List<String> kept = new ArrayList<>();
		String[] parts = v.split(";#");
		for (int i = 0; i < parts.length; i += 2) {
			Store.Item it = target.items.get(Store.parseInt(parts[i], -1));
			if (it != null) {
				kept.add(it.id + ";#" + it.values.getOrDefault(f.showField, ""));
			}
		}
		return String.join(";#", kept);
	}

	/** Terms ("-1;#label|term id") are kept with the id each term's use on the site has (WssId). */
	private String termValue(String v) {
		List<String> kept = new ArrayList<>();
		String[] parts = v.split(";#");
		for (int i = 1; i < parts.length; i += 2) {
			String term = parts[i].substring(parts[i].indexOf('|') + 1).toLowerCase(Locale.ROOT);
			kept.add(store.termUses.computeIfAbsent(term, t -> store.termUses.size() + 1) + ";#" + parts[i]);
		}
		return String.join(";#", kept);
	}

	// a new topic gets 22 bytes of thread index, a reply the topic's and 5 more
	private String threadIndex(Store.SpList l, String dir) {
		byte[] b = new byte[dir.equalsIgnoreCase(l.root()) ? 22 : 5];
		new java.util.Random().nextBytes(b);
		Store.Item topic = store.byPath(l, dir);
		String head = topic != null && topic.values.containsKey("ThreadIndex") ? topic.values.get("ThreadIndex") : "0x";
		return head + hex(b);
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xff));
		}
		return sb.toString();
	}

	private Store.Item fileAt(String url) throws Fault {
		String path = Xml.pathOf(url);
		Store.SpList l = store.listFor(path);
		Store.Item it = l == null ? null : store.byPath(l, path);
		if (it == null || it.file == null) {
			throw new Fault("The file " + url + " does not exist.", "0x80070002");
		}
		return it;
	}

	private String checkOut(String op, Element e, SpStubServer.Exchange x) throws Fault {
		String url = Xml.param(e, "pageUrl");
		Store.Item it = fileAt(url);
		Store.SpList l = store.listFor(Xml.pathOf(url));
		if (op.equals("CheckOutFile")) {
			if (it.checkedOutTo != null && it.checkedOutTo != x.user.id) {
				throw new Fault("The file \"" + it.fileRef() + "\" is checked out for editing by " + store.user(it.checkedOutTo).name + ".", "0x80070021");
			}
			if (it.checkedOutTo == null) {
				it.checkedOutTo = x.user.id;
				it.beforeCheckout = it.file;
			}
		} else {
			if (it.checkedOutTo == null) {
				throw new Fault("The file \"" + it.fileRef() + "\" is not checked out.", FAILED);
			}
			if (it.checkedOutTo != x.user.id) {
				throw new Fault("The file \"" + it.fileRef() + "\" is checked out for editing by " + store.user(it.checkedOutTo).name + ".", "0x80070021");
			}
			if (op.equals("UndoCheckOut")) {
				it.file = it.beforeCheckout;
			} else {
				it.version++;
				it.modified = Store.now();
				it.editor = x.user.id;
				it.values.put("CheckinComment", Xml.param(e, "comment"));
			}
			it.checkedOutTo = null;
			it.beforeCheckout = null;
		}
		store.changed(l, it.id, false);
		return "<" + op + "Response xmlns=\"" + NS + "\"><" + op + "Result>true</" + op + "Result></" + op + "Response>";
	}

	private Store.Item listItem(Store.SpList l, Element op) throws Fault {
		Store.Item it = l.items.get(Store.parseInt(Xml.param(op, "listItemID"), -1));
		if (it == null || l.isLibrary()) {
			throw new Fault("Item does not exist. It may have been deleted by another user.", NOT_FOUND);
		}
		return it;
	}

	private String addAttachment(Store.SpList l, Element op, SpStubServer.Exchange x) throws Fault {
		Store.Item it = listItem(l, op);
		String name = Xml.param(op, "fileName");
		if (name == null || name.trim().isEmpty() || it.attachments.containsKey(name)) {
			throw new Fault("The specified name is already in use or is not valid.", FAILED);
		}
		it.attachments.put(name, Base64.getMimeDecoder().decode(Xml.param(op, "attachment").trim()));
		it.version++;
		it.modified = Store.now();
		it.editor = x.user.id;
		store.changed(l, it.id, false);
		String url = x.host + Xml.encodePath("/" + l.root() + "/Attachments/" + it.id + "/" + name);
		return answer("AddAttachment", Xml.esc(url));
	}

	private String deleteAttachment(Store.SpList l, Element op, SpStubServer.Exchange x) throws Fault {
		Store.Item it = listItem(l, op);
		String path = Xml.pathOf(Xml.param(op, "url"));
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (it.attachments.remove(name) == null) {
			throw new Fault("The attachment " + name + " does not exist.", "0x80070002");
		}
		it.version++;
		it.modified = Store.now();
		it.editor = x.user.id;
		store.changed(l, it.id, false);
		return "<DeleteAttachmentResponse xmlns=\"" + NS + "\" />";
	}

	/** A MIME message (headers, a blank line, the HTML body) becomes a topic or a reply. */
	private String addDiscussionBoardItem(Store.SpList l, Element op, SpStubServer.Exchange x) throws Fault {
		if (l.template != 108) {
			throw new Fault("The list is not a discussion board.", FAILED);
		}
		String message = new String(Base64.getMimeDecoder().decode(Xml.param(op, "message").trim()), StandardCharsets.UTF_8)
				.replace("\r\n", "\n");
		int split = message.indexOf("\n\n");
		String head = split >= 0 ? message.substring(0, split) : message;
		String body = split >= 0 ? message.substring(split + 2).trim() : "";
		Map<String, String> headers = new LinkedHashMap<>();
		String last = null;
		for (String line : head.split("\n")) {
			int colon = line.indexOf(':');
			if ((line.startsWith(" ") || line.startsWith("\t") || colon < 0) && last != null) {
				headers.put(last, headers.get(last) + line.trim());
			} else if (colon > 0) {
				last = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
				headers.put(last, line.substring(colon + 1).trim());
			}
		}
		String subject = headers.getOrDefault("subject", "");
		byte[] index = Base64.getMimeDecoder().decode(headers.getOrDefault("thread-index", ""));
		Store.Item topic = null;
		if (index.length > 22) {
			String topicIndex = "0x" + hex(java.util.Arrays.copyOf(index, 22));
			for (Store.Item it : l.items.values()) {
				if (it.folder && topicIndex.equalsIgnoreCase(it.values.get("ThreadIndex"))) {
					topic = it;
				}
			}
			if (topic == null) {
				throw new Fault("The discussion the reply belongs to does not exist.", NOT_FOUND);
			}
		}
		Store.Item it = store.newItem(l, topic != null ? topic.fileRef() : l.root(), topic == null,
				topic != null ? l.types.get(0) : store.folderType(l));
		if (topic == null) {
			String leaf = subject.replaceAll("[\"*:<>?/\\\\|#%~&{}]", "").trim();
			leaf = leaf.isEmpty() ? String.valueOf(it.id) : leaf;
			it.leaf = store.byPath(l, l.root() + "/" + leaf) != null ? leaf + " " + it.id : leaf;
		}
		it.author = it.editor = x.user.id;
		it.values.put("Title", subject);
		it.values.put("Body", body);
		it.values.put("ThreadIndex", "0x" + hex(index.length > 0 ? index : java.util.Arrays.copyOf(it.uniqueId.getBytes(StandardCharsets.UTF_8), 22)));
		store.changed(l, it.id, false);
		List<Map<String, String>> rows = List.of(store.row(l, it, x.host, true));
		return answer("AddDiscussionBoardItem", "<listitems " + Xml.ROWSET + ">" + Xml.rowset(rows, null, null) + "</listitems>");
	}

	// ---- views

	private Store.View view(Store.SpList l, String name, boolean required) throws Fault {
		String n = name == null ? "" : name.trim();
		for (Store.View v : l.views) {
			if (n.isEmpty() ? v.isDefault : v.id.equalsIgnoreCase(n.replaceAll("[{}]", "")) || v.name.equalsIgnoreCase(n)) {
				return v;
			}
		}
		if (required || !n.isEmpty()) {
			throw new Fault("The view does not exist.", FAILED);
		}
		return null;
	}

	private Element viewElement(Store.View v) {
		try {
			return Xml.parse(("<View>" + v.inner + "</View>").getBytes(StandardCharsets.UTF_8));
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static String viewAttrs(Store.SpList l, Store.View v) {
		return Xml.attrs("Name", "{" + v.id + "}", "DefaultView", v.isDefault ? "TRUE" : null, "Type", v.type,
				"DisplayName", v.name, "Url", "/" + l.root() + (l.isLibrary() ? "/Forms/" : "/") + v.name.replace(" ", "") + ".aspx",
				"Level", "1", "BaseViewID", "1", "ContentTypeID", "0x", "ImageUrl", "/_layouts/images/generic.png");
	}

	private String getViewCollection(Store.SpList l) {
		StringBuilder sb = new StringBuilder("<GetViewCollectionResponse xmlns=\"" + NS + "\"><GetViewCollectionResult><Views>");
		for (Store.View v : l.views) {
			sb.append("<View").append(viewAttrs(l, v)).append("/>");
		}
		return sb.append("</Views></GetViewCollectionResult></GetViewCollectionResponse>").toString();
	}

	private String getView(Store.SpList l, String name) throws Fault {
		Store.View v = view(l, name, true);
		return "<GetViewResponse xmlns=\"" + NS + "\"><GetViewResult><View" + viewAttrs(l, v) + ">" + v.inner
				+ (v.rowLimit > 0 ? "<RowLimit Paged=\"TRUE\">" + v.rowLimit + "</RowLimit>" : "") + "</View></GetViewResult></GetViewResponse>";
	}

	// ---- webs, sitedata

	private String getWeb(Store.Web web, String url, SpStubServer.Exchange x) throws Fault {
		Store.Web w = url == null || url.trim().isEmpty() || url.trim().equals(".") ? web : store.webFor("/" + Xml.pathOf(url));
		if (w == null) {
			throw new Fault("The web " + url + " does not exist.", "0x80070002");
		}
		// Language is always 1033 here, while the real GetWeb gives the web's own language.
		return "<GetWebResponse xmlns=\"" + NS + "\"><GetWebResult><Web" + Xml.attrs("Title", w.title, "Url", x.host + Xml.encodePath(w.path),
				"Description", w.description, "Language", "1033", "Theme", "", "ExcludeFromOfflineClient", "False")
				+ " /></GetWebResult></GetWebResponse>";
	}

	private String getWebCollection(Store.Web web, SpStubServer.Exchange x) {
		StringBuilder sb = new StringBuilder("<GetWebCollectionResponse xmlns=\"" + NS + "\"><GetWebCollectionResult><Webs>");
		for (Store.Web w : store.webs) {
			if (w.parent == web) {
				sb.append("<Web").append(Xml.attrs("Title", w.title, "Url", x.host + Xml.encodePath(w.path))).append(" />");
			}
		}
		return sb.append("</Webs></GetWebCollectionResult></GetWebCollectionResponse>").toString();
	}

	private String webUrlFromPageUrl(String pageUrl, SpStubServer.Exchange x) throws Fault {
		Store.Web w = store.webFor("/" + Xml.pathOf(pageUrl));
		if (w == null) {
			throw new Fault("The page " + pageUrl + " is not in a site.", "0x80070002");
		}
		return answer("WebUrlFromPageUrl", Xml.esc(x.host + Xml.encodePath(w.path)));
	}

	private String getUrlSegments(String url) {
		String path = Xml.pathOf(url);
		Store.Web w = store.webFor("/" + path);
		Store.SpList l = store.listFor(path);
		String item = null;
		if (l != null) {
			Store.Item it = store.byPath(l, path);
			String id = url == null ? null : Xml.params(url.contains("?") ? url.substring(url.indexOf('?') + 1) : "").get("ID");
			item = it != null ? String.valueOf(it.id) : id;
		}
		return "<GetURLSegmentsResponse xmlns=\"" + NS + "\"><GetURLSegmentsResult>" + (w != null) + "</GetURLSegmentsResult>"
				+ (w != null ? "<strWebID>{" + w.id + "}</strWebID><strBucketWebID>{" + w.id + "}</strBucketWebID>" : "")
				+ (l != null ? "<strListID>{" + l.id + "}</strListID>" : "") + (item != null ? "<strItemID>" + item + "</strItemID>" : "")
				+ "</GetURLSegmentsResponse>";
	}

	// ---- taxonomy: the term set as the escaped XML text of GetTermSetsResult

	private String getTermSets(Element op) {
		List<String> sets = guids(Xml.param(op, "termSetIds"));
		List<String> stores = guids(Xml.param(op, "sharedServiceIds"));
		StringBuilder sb = new StringBuilder("<Container><TermStore").append(Xml.attrs("Name", store.termStoreName,
				"IsOnline", "true", "WriteLanguage", "1033", "DefaultLanguage", "1033")).append('>');
		if (stores.isEmpty() || stores.contains(store.termStoreId)) {
			List<String> written = new ArrayList<>();
			for (Store.Term t : store.terms) {
				if (!sets.contains(t.setId)) {
					continue;
				}
				if (!written.contains(t.setId)) {
					written.add(t.setId);
					sb.append("<TS").append(Xml.attrs("a9", t.setId, "a12", t.setName, "a16", "true")).append("/>");
				}
				sb.append("<T").append(Xml.attrs("a9", t.id, "a21", "false", "a61", "0")).append("><LS><TL")
						.append(Xml.attrs("a32", t.name, "a31", "true")).append("/></LS><TMS><TM")
						.append(Xml.attrs("a24", t.setId, "a12", t.setName, "a40", "", "a17", "true", "a45", t.path))
						.append("/></TMS></T>");
			}
		}
		sb.append("</TermStore></Container>");
		return "<GetTermSetsResponse xmlns=\"" + TAXONOMY + "\"><GetTermSetsResult>" + Xml.esc(sb.toString())
				+ "</GetTermSetsResult><serverTermSetTimeStampXml>" + Xml.esc("<timeStamp>" + Store.ticks() + "</timeStamp>")
				+ "</serverTermSetTimeStampXml></GetTermSetsResponse>";
	}

	private static List<String> guids(String text) {
		List<String> out = new ArrayList<>();
		Matcher m = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}").matcher(text == null ? "" : text);
		while (m.find()) {
			out.add(m.group().toLowerCase(Locale.ROOT));
		}
		return out;
	}

	// ---- search.asmx QueryEx: the query packet in, a data set of RelevantResults out

	private String queryEx(Element op, SpStubServer.Exchange x, String ns) throws Fault {
		Element packet;
		try {
			packet = Xml.parse(Xml.param(op, "queryXml").trim().getBytes(StandardCharsets.UTF_8));
		} catch (Exception ex) {
			throw new Fault("The query packet is not valid XML.", FAILED);
		}
		Element query = Store.first(packet, "Query");
		Element range = Store.first(query, "Range");
		int start = Math.max(1, Store.parseInt(Xml.param(range, "StartAt"), 1));
		int count = Store.parseInt(Xml.param(range, "Count"), 10);
		String text = Xml.param(Store.first(query, "Context"), "QueryText");
		List<Store.Hit> hits = store.search(text == null ? "" : text, x.host);
		boolean old = Store.parseInt(store.version.split("\\.")[0], 15) <= 14;
		StringBuilder sb = new StringBuilder("<QueryExResponse xmlns=\"" + ns + "\"><QueryExResult>"
				+ "<diffgr:diffgram xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\" xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\">"
				+ "<Results xmlns=\"\">");
		for (int i = start - 1; i < hits.size() && i < start - 1 + count; i++) {
			Store.Hit h = hits.get(i);
			String path = h.path;
			// Rank here depends only on a hit's position in the search results: the first hit gets
			// 1000 and the next 999. The real search service gives a relevance score instead.
			sb.append("<RelevantResults diffgr:id=\"RelevantResults").append(i + 1).append("\" msdata:rowOrder=\"").append(i - start + 1).append("\">")
					.append("<WorkId>").append(h.item.id).append("</WorkId><Rank>").append(1000 - i).append("</Rank>")
					.append("<Title>").append(Xml.esc(Store.plain(h.row.get("Title"), false))).append("</Title>")
					.append("<AUTHOR><string>").append(Xml.esc(Store.plain(h.row.get("Author"), false))).append("</string></AUTHOR>")
					.append("<Size>").append(h.item.file != null ? h.item.file.length : 0).append("</Size>")
					.append("<Path>").append(Xml.esc(path)).append("</Path>")
					.append("<Write>").append(h.item.modified).append("</Write>")
					.append("<SiteName>").append(Xml.esc(x.host + Xml.encodePath(h.list.web.path))).append("</SiteName>")
					.append("<HitHighlightedSummary>").append(Xml.esc(h.summary)).append("</HitHighlightedSummary>")
					.append("<IsDocument>").append(h.item.file != null ? (old ? "true" : "1") : (old ? "false" : "0")).append("</IsDocument>")
					.append("<ContentClass>").append(h.list.tpl.contentClass).append("</ContentClass>");
			if (h.row.containsKey("EncodedAbsThumbnailUrl")) {
				sb.append("<PictureThumbnailURL>").append(Xml.esc(h.row.get("EncodedAbsThumbnailUrl"))).append("</PictureThumbnailURL>");
			}
			sb.append("</RelevantResults>");
		}
		return sb.append("</Results></diffgr:diffgram></QueryExResult></QueryExResponse>").toString();
	}

	// ---- authentication.asmx Login: forms sign-in, answered with the cookie

	private String login(Element op, SpStubServer.Exchange x) {
		Store.User u = store.signIn(Xml.param(op, "username"), Xml.param(op, "password"));
		// A failed sign-in always answers PasswordNotMatch here. A successful one gets the FedAuth
		// cookie with a fixed timeout of 1800 seconds. The real Login can also answer
		// NotInFormsAuthenticationMode.
		String result = "<ErrorCode>PasswordNotMatch</ErrorCode>";
		if (u != null) {
			server.signInCookies(x, u, false);
			result = "<CookieName>FedAuth</CookieName><ErrorCode>NoError</ErrorCode><TimeoutSeconds>1800</TimeoutSeconds>";
		}
		return answer("Login", result);
	}
}
