// Stand-in for the SharePoint-style server, for tests and the start (not part of the app): XML and
// URL helpers of the stand-in (escaping, the SOAP envelope and fault, the rowset of list items,
// reading requests, server-relative paths).
package stubserver;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Xml {
	static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String ROWSET = "xmlns:s='uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882' xmlns:dt='uuid:C2F41010-65B3-11d1-A29F-00AA00C14882'"
			+ " xmlns:rs='urn:schemas-microsoft-com:rowset' xmlns:z='#RowsetSchema'";

	private Xml() {
	}

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			case '\n':
				sb.append("&#10;");
				break;
			case '\r':
				sb.append("&#13;");
				break;
			case '\t':
				sb.append("&#9;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** name="value" pairs, empty values left out. */
	static String attrs(String... pairs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				sb.append(' ').append(pairs[i]).append("=\"").append(esc(pairs[i + 1])).append('"');
			}
		}
		return sb.toString();
	}

	static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP + "\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	/** A SOAP 1.1 fault with the detail the list services give: errorstring and errorcode. */
	static String fault(String text, String code) {
		String ns = " xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"";
		return envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>Exception of type 'SoapServerException' was thrown.</faultstring>"
				+ "<detail><errorstring" + ns + ">" + esc(text) + "</errorstring>"
				+ (code != null ? "<errorcode" + ns + ">" + code + "</errorcode>" : "") + "</detail></soap:Fault>");
	}

	/** The rowset of list items: rs:data with ItemCount and the paging position, a z:row each. */
	static String rowset(List<Map<String, String>> rows, String next, Set<String> only) {
		StringBuilder sb = new StringBuilder("<rs:data ItemCount=\"").append(rows.size()).append('"');
		if (next != null && !next.isEmpty()) {
			sb.append(" ListItemCollectionPositionNext=\"").append(esc(next)).append('"');
		}
		sb.append('>');
		for (Map<String, String> r : rows) {
			sb.append(row(r, only));
		}
		return sb.append("</rs:data>").toString();
	}

	static String row(Map<String, String> r, Set<String> only) {
		StringBuilder sb = new StringBuilder("<z:row");
		for (Map.Entry<String, String> e : r.entrySet()) {
			if (only == null || only.contains(e.getKey())) {
				sb.append(" ows_").append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
			}
		}
		return sb.append(" />").toString();
	}

	static Element parse(byte[] body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setCoalescing(true);
		try {
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception ex) {
			// a parser without the feature
		}
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
	}

	/** The text of a child element, or null. */
	static String param(Element op, String name) {
		Element e = Store.first(op, name);
		return e == null ? null : e.getTextContent();
	}

	/** The child elements of an element written out again, without namespaces. */
	static String inner(Element e) {
		StringBuilder sb = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			write(n, sb);
		}
		return sb.toString();
	}

	private static void write(Node n, StringBuilder sb) {
		if (n instanceof Element) {
			Element e = (Element) n;
			String name = Store.local(e);
			sb.append('<').append(name);
			for (int i = 0; i < e.getAttributes().getLength(); i++) {
				Node a = e.getAttributes().item(i);
				if (!a.getNodeName().startsWith("xmlns")) {
					sb.append(' ').append(Store.local(a)).append("=\"").append(esc(a.getNodeValue())).append('"');
				}
			}
			if (e.getFirstChild() == null) {
				sb.append("/>");
				return;
			}
			sb.append('>').append(inner(e)).append("</").append(name).append('>');
		} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
			sb.append(esc(n.getNodeValue()));
		}
	}

	/** The server-relative path of a URL or path, decoded, without leading or trailing slashes. */
	static String pathOf(String url) {
		if (url == null) {
			return "";
		}
		String p = url.trim();
		int scheme = p.indexOf("://");
		if (scheme >= 0) {
			int slash = p.indexOf('/', scheme + 3);
			p = slash >= 0 ? p.substring(slash) : "";
		}
		int q = p.indexOf('?');
		if (q >= 0) {
			p = p.substring(0, q);
		}
		if (p.matches(".*%[0-9A-Fa-f]{2}.*")) {
			p = URLDecoder.decode(p.replace("+", "%2B"), StandardCharsets.UTF_8);
		}
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		while (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p.replaceAll("/+", "/");
	}

	/** A path with each segment percent-encoded as URLs carry it. */
	static String encodePath(String path) {
		StringBuilder sb = new StringBuilder();
		for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "/-._~".indexOf(c) >= 0) {
				sb.append((char) c);
			} else {
				sb.append('%').append(String.format("%02X", c));
			}
		}
		return sb.toString();
	}

	/** Parameters of "a=b&c=d", decoded. */
	static Map<String, String> params(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null) {
			return m;
		}
		for (String part : s.split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				m.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}
}
