package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One content type of a list, parsed from the XML of GetListContentType (the whole response or
 * the ContentType element kept in the ContentTypes table): its id, name and fields, keyed by field
 * ID in schema order. The XML is kept and is what travels in a parcel.
 */
public class ContentType implements Parcelable {

	public String xml;
	public String contentTypeId = "";
	public String name = "";
	public boolean hasTaxonomyField;
	public Map<String, ListFieldInfo> fields = new LinkedHashMap<String, ListFieldInfo>();

	public ContentType(String xml) {
		this.xml = xml;
		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			try {
				domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ex) {
				// the parser does not support this feature
			}
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xml)));
			NodeList nl = doc.getElementsByTagName("ContentType");
			if (nl.getLength() == 0) {
				return;
			}
			Element ct = (Element) nl.item(0);
			contentTypeId = ct.getAttribute("ID");
			name = ct.getAttribute("Name");

			Element fieldsElement = child(ct, "Fields");
			if (fieldsElement == null) {
				return;
			}
			for (Node n = fieldsElement.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && "Field".equals(((Element) n).getTagName())) {
					ListFieldInfo field = parseField((Element) n);
					fields.put(field.fieldId, field);
				}
			}
			// a taxonomy field names its hidden note field by ID; keep its internal name
			for (ListFieldInfo field : fields.values()) {
				if (field.taxHiddenFieldName != null && fields.containsKey(field.taxHiddenFieldName)) {
					field.taxHiddenFieldName = fields.get(field.taxHiddenFieldName).name;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public ContentType(Parcel in) {
		this(in.readString());
	}

	private ListFieldInfo parseField(Element f) {
		String type = f.getAttribute("Type");
		ArrayList<String> choices = new ArrayList<String>();
		Element choicesElement = child(f, "CHOICES");
		if (choicesElement != null) {
			NodeList nl = choicesElement.getElementsByTagName("CHOICE");
			for (int i = 0; i < nl.getLength(); i++) {
				choices.add(nl.item(i).getTextContent());
			}
		}
		Element defaultElement = child(f, "Default");
		String decimals = f.getAttribute("Decimals");

		String termStoreId = null;
		String termSetId = null;
		String hiddenField = null;
		if (StringUtils.startsWith(type, "TaxonomyFieldType")) {
			hasTaxonomyField = true;
			NodeList properties = f.getElementsByTagName("Property");
			for (int i = 0; i < properties.getLength(); i++) {
				Element property = (Element) properties.item(i);
				Element propertyName = child(property, "Name");
				Element propertyValue = child(property, "Value");
				if (propertyName == null || propertyValue == null) {
					continue;
				}
				String key = propertyName.getTextContent();
				if ("SspId".equals(key)) {
					termStoreId = propertyValue.getTextContent();
				} else if ("TermSetId".equals(key)) {
					termSetId = propertyValue.getTextContent();
				} else if ("TextField".equals(key)) {
					hiddenField = propertyValue.getTextContent();
				}
			}
		}

		return new ListFieldInfo(f.getAttribute("ID"), f.getAttribute("Name"), f.getAttribute("DisplayName"), type,
				isTrue(f.getAttribute("ReadOnly")), isTrue(f.getAttribute("Required")),
				// 0 when the field sets no maximum length
				parseInt(f.getAttribute("MaxLength"), 0), emptyToNull(f.getAttribute("Min")), emptyToNull(f.getAttribute("Max")),
				isTrue(f.getAttribute("Percentage")),
				StringUtils.isEmpty(decimals) ? null : Integer.valueOf(parseInt(decimals, 0)), emptyToNull(f.getAttribute("Format")),
				emptyToNull(f.getAttribute("ResultType")), defaultElement != null ? defaultElement.getTextContent() : null,
				isTrue(f.getAttribute("FillInChoice")), choices, emptyToNull(f.getAttribute("List")),
				emptyToNull(f.getAttribute("ShowField")), termStoreId, termSetId, hiddenField,
				emptyToNull(f.getAttribute("LCID")), isTrue(f.getAttribute("RichText")));
	}

	private static Element child(Element parent, String tagName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tagName.equals(((Element) n).getTagName())) {
				return (Element) n;
			}
		}
		return null;
	}

	private static boolean isTrue(String value) {
		return StringUtils.equalsIgnoreCase(value, "TRUE");
	}

	private static int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	private static String emptyToNull(String value) {
		return StringUtils.isEmpty(value) ? null : value;
	}

	/**
	 * The field with this internal name, or null.
	 */
	public ListFieldInfo getField(String internalName) {
		for (ListFieldInfo field : fields.values()) {
			if (StringUtils.equals(field.name, internalName)) {
				return field;
			}
		}
		return null;
	}

	public int getBaseType() {
		return baseTypeOf(contentTypeId);
	}

	/**
	 * Classifies a content type id by the built-in type it derives from: 1 item, 2 a folder-based
	 * type (document set, discussion), 3 document, 4 event, 5 task, 6 announcement, 7 link, 8
	 * contact, 9 message (discussion reply), 10 task of the newer task lists, 11 issue, 12 folder;
	 * 0 for anything else.
	 */
	public static int baseTypeOf(String contentTypeId) {
		if (StringUtils.isEmpty(contentTypeId)) {
			return 0;
		}
		String id = contentTypeId.toUpperCase();
		if (id.startsWith("0X0120")) {
			return id.length() > 6 ? 2 : 12;
		}
		if (id.startsWith("0X0101")) {
			return 3;
		}
		if (id.startsWith("0X0102")) {
			return 4;
		}
		if (id.startsWith("0X0108")) {
			return 5;
		}
		if (id.startsWith("0X0104")) {
			return 6;
		}
		if (id.startsWith("0X0105")) {
			return 7;
		}
		if (id.startsWith("0X0106")) {
			return 8;
		}
		if (id.startsWith("0X0107")) {
			return 9;
		}
		if (id.startsWith("0X0171")) {
			return 10;
		}
		if (id.startsWith("0X0103")) {
			return 11;
		}
		if (id.startsWith("0X01")) {
			return 1;
		}
		return 0;
	}

	/**
	 * 0 for content types that are no folder, 1 for a folder, 2 for a folder-based type (document
	 * set, discussion).
	 */
	public static int folderKind(String contentTypeId) {
		switch (baseTypeOf(contentTypeId)) {
			case 12:
				return 1;
			case 2:
				return 2;
			default:
				return 0;
		}
	}

	public static final Parcelable.Creator<ContentType> CREATOR = new Parcelable.Creator<ContentType>() {
		@Override
		public ContentType createFromParcel(Parcel source) {
			return new ContentType(source);
		}

		@Override
		public ContentType[] newArray(int size) {
			return new ContentType[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(xml);
	}
}
