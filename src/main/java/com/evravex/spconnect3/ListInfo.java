/*
 * Describes one list on a site (title, root folder, template ids, flags, connection and web URL)
 * and carries it between Android components as a Parcelable. Static helpers load a list's field
 * definitions from a local content type cache or the web service. Others parse list XML into its
 * root folder and field metadata, and return the first list parsed for a title. The three-argument
 * constructor marks a list as local and the ten-argument one marks it as remote.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ListInfo implements Parcelable
{
	public String title = "";
	public String rootFolder = "";
	public int baseTemplate;
	public int templateId;
	public String listId = "";
	public boolean hidden;
	public boolean readOnly;
	public int itemLimit;
	public boolean enableFolderCreation;

	public SiteConnection connection;
	public String webUrl;

	/**
	 * True only for lists built with the three-argument constructor; it travels through a parcel
	 * as 1 or 0.
	 */
	public boolean isLocal;

	public ListInfo(SiteConnection connectionA, String titleA, String rootFolderA)
	{
		this.connection = connectionA;
		this.title = titleA;
		this.rootFolder = rootFolderA;
		this.isLocal = true;
	}

	/**
	 * Reads the content types cached for rootFolder. When none are cached, it fetches all of them
	 * from the service and replaces the cache entry with that result, so later calls for the same
	 * root folder skip the network.
	 */
	public static ArrayList<ContentType> getFields(SiteConnection connection, String rootFolder, String webUrl, boolean filterHidden) throws Exception
	{
		ContentTypeDao contentTypeDB = ContentTypeDao.getInstance();
		ArrayList<ContentType> fields = contentTypeDB.getContentTypes(rootFolder);
		if (fields.size() == 0) {
			fields = SpWebServiceUtil.getAllContentTypes(connection, rootFolder, webUrl, true);
			contentTypeDB.replaceContentTypes(rootFolder, fields);
		}

		return fields;
	}

	@Override
	public String toString()
	{
		return "(title = " + this.title + ", EnableFolderCreation = " + this.enableFolderCreation + ")";
	}

	/**
	 * Builds a remote list; listId starts empty and is not taken from the arguments.
	 */
	public ListInfo(SiteConnection connectionA, String webUrl, String titleA, String rootFolderA, int baseTemplateA, int templateIdA, boolean hiddenA, boolean readOnlyA, int itemLimitA, boolean enableFolderCreationA)
	{
		this.title = titleA;
		this.rootFolder = rootFolderA;
		this.baseTemplate = baseTemplateA;
		this.templateId = templateIdA;
		this.hidden = hiddenA;
		this.readOnly = readOnlyA;
		this.connection = connectionA;
		this.webUrl = webUrl;
		this.listId = "";
		this.enableFolderCreation = enableFolderCreationA;
		this.isLocal = false;
		this.itemLimit = itemLimitA;
	}

	/**
	 * Android uses this creator to rebuild ListInfo instances from parcels.
	 */
	public static final Parcelable.Creator<ListInfo> CREATOR = new SPListCreator();

	/**
	 * Must read fields in exactly the order writeToParcel writes them; booleans come back from
	 * ints, with only 1 meaning true.
	 */
	public ListInfo(Parcel in)
	{
		this.title = in.readString();
		this.rootFolder = in.readString();
		this.baseTemplate = in.readInt();
		this.templateId = in.readInt();
		this.listId = in.readString();
		this.hidden = (in.readInt() == 1);
		this.readOnly = (in.readInt() == 1);
		this.itemLimit = in.readInt();
		this.enableFolderCreation = (in.readInt() == 1);
		// The connection is read with SiteConnection's class loader so its Creator can be found.
		this.connection = in.readParcelable(SiteConnection.class.getClassLoader());
		this.webUrl = in.readString();
		this.isLocal = (in.readInt() == 1);
	}

	/**
	 * Any field added here must be added at the same place in the Parcel constructor, or every
	 * later value is read into the wrong field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.title);
		dest.writeString(this.rootFolder);
		dest.writeInt(this.baseTemplate);
		dest.writeInt(this.templateId);
		dest.writeString(this.listId);
		dest.writeInt(this.hidden ? 1 : 0);
		dest.writeInt(this.readOnly ? 1 : 0);
		dest.writeInt(this.itemLimit);
		dest.writeInt(this.enableFolderCreation ? 1 : 0);
		dest.writeParcelable(this.connection, flags);
		dest.writeString(this.webUrl);
		dest.writeInt(this.isLocal ? 1 : 0);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Returns a two-element array: index 0 is the RootFolder attribute of the first List element,
	 * and index 1 is a List of CategoryField with one entry per Field element. Parser and XPath
	 * errors are rethrown unchecked through sneakyThrow, so callers get the original exception
	 * without a throws clause.
	 */
	public static Object[] parseListXml(String xml)
	{
		Object[] result = new Object[2];
		String rootFolder = "";
		List<CategoryField> metaData = new ArrayList<CategoryField>();

		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			try {
				// Rejects documents that declare a DOCTYPE; a parser without this feature throws,
				// which is caught so parsing goes ahead without the setting.
				domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ex) {
				// the parser does not support this feature
			}
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xml)));

			NodeList nlListProps = doc.getElementsByTagName("List");
			// Without a List element no fields are read, and the result holds an empty root folder
			// and an empty list.
			if (nlListProps != null && nlListProps.getLength() > 0) {
				Node nListProps = nlListProps.item(0);
				Element elListProps = (Element) nListProps;
				rootFolder = elListProps.getAttribute("RootFolder");

				NodeList nlFldCollection = doc.getElementsByTagName("Fields");
				if (nlFldCollection != null && nlFldCollection.getLength() > 0) {
					Node nFldCollection = nlFldCollection.item(0);
					Element elFldCollection = (Element) nFldCollection;

					XPathFactory xpFactory = XPathFactory.newInstance();
					XPath xPath = xpFactory.newXPath();
					// The path starts with //, so it is resolved from the document root and
					// collects Field elements under every Fields element, not only the first one.
					XPathExpression expr = xPath.compile("//Fields/Field");

					NodeList nlFields = (NodeList) expr.evaluate(elFldCollection, XPathConstants.NODESET);
					if (nlFields != null) {
						for (int i = 0; i < nlFields.getLength(); i++) {
							Node nField = nlFields.item(i);
							Element elField = (Element) nField;

							String id = elField.getAttribute("ID");
							String displayName = elField.getAttribute("DisplayName");
							String fieldName = elField.getAttribute("Name");
							// Boolean.parseBoolean is true only for "true" in any letter case, so
							// a missing attribute reads as false.
							boolean readOnly = Boolean.parseBoolean(elField.getAttribute("ReadOnly"));
							boolean hidden = Boolean.parseBoolean(elField.getAttribute("Hidden"));
							String staticName = elField.getAttribute("StaticName");
							String type = elField.getAttribute("Type");

							ArrayList<String> choices = new ArrayList<String>();
							// Choices are collected only for Choice fields, from the CHOICE
							// elements inside the first CHOICES element; other fields get an empty
							// list.
							if(StringUtils.equals(type, "Choice")) {
								NodeList nlChoiceCollection = elField.getElementsByTagName("CHOICES");
								if (nlChoiceCollection != null && nlChoiceCollection.getLength() > 0) {
									Element elChoiceCollection = (Element) nlChoiceCollection.item(0);
									if (elChoiceCollection != null) {
										NodeList nlChoices = elChoiceCollection.getElementsByTagName("CHOICE");
										if (nlChoices != null && nlChoices.getLength() > 0) {
											for (int j = 0; j < nlChoices.getLength(); j++) {
												Node nChoice = nlChoices.item(j);
												Element elChoice = (Element) nChoice;
												if (elChoice != null) {
													String choice = elChoice.getTextContent();
													choices.add(choice);
												}
											}
										}
									}
								}
							}

							CategoryField c = new CategoryField(id, fieldName, staticName, displayName, type, readOnly, hidden, choices);
							metaData.add(c);
						}
					}
				}
			}

			result[0] = rootFolder;
			result[1] = metaData;
		} catch (Throwable ex) {
			throw ListInfo.<RuntimeException>sneakyThrow(ex);
		}

		return result;
	}

	public boolean isFolderCreationEnabled()
	{
		return false;
	}

	/**
	 * Returns the first list parsed for title under webUrl, or null when parsing yields null or no
	 * lists.
	 */
	public static ListInfo findFirst(SiteConnection linking_site, String webUrl, String title) throws Exception
	{
		List<ListInfo> lists = SpXmlParser.parseLists(linking_site, webUrl, title);
		if(lists != null && lists.size() > 0)
			return(lists.get(0));

		return(null);
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
