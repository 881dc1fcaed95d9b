/*
 * Holds one list view definition parsed from its XML: the View element's attributes, its
 * serialized Query element, its field names and the raw XML, and carries it across Parcels.
 * loadViews turns each XML string stored in ViewTable for a site and list into a ViewInfo through
 * parseView. The other static helpers work on query XML: they split it into where, order-by and
 * group-by text, or detect or remove a DateRangesOverlap clause. They print parse failures and
 * fall back to defaults, whereas parseView rethrows them.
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ViewInfo implements Parcelable
{
	
	public String name; 
	public boolean isDefault;
	public boolean isHidden; 
	public boolean requiresClientIntegration;
	public String displayName;
	public String type; 
	/**
	 * Serialized Query element, including the Query tag itself; getQueryParts splits it.
	 */
	public String query;
	public ArrayList<String> viewFields;
	public String xml = "";

	/**
	 * Returns an empty list when ViewTable has no views; otherwise one ViewInfo per stored XML, in
	 * the order returned. parseView rethrows parse errors, so one malformed XML ends the whole
	 * load.
	 */
	public static ArrayList<ViewInfo> loadViews(int siteId, String listId) 
	{
		ArrayList<ViewInfo> views = new ArrayList<ViewInfo>();

		ViewTable vt = ViewTable.getInstance();
		List<String> viewXmls = vt.getViews(siteId, listId);

		if (viewXmls != null && viewXmls.size() > 0) 
		{
			// Parse the XML
			for (String viewXml : viewXmls) 
			{
				views.add(ViewInfo.parseView(viewXml));
			}
		}

		return views;
	}

	/**
	 * Returns the first element nested under the first Where element, serialized; e.g.
	 * <Query><Where><Eq>…</Eq></Where></Query> gives the Eq element's text. Empty input, no Where,
	 * or a parse failure give "".
	 */
	public static String getWhereClause(String viewXml) 
	{
		// Query string
		String whereClause = "";

		if (!StringUtils.isEmpty(viewXml)) 
		{
			try 
			{
				// Parse source
				DocumentBuilder db = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder();
				Document xmlDoc = db.parse(new InputSource(new StringReader(
						viewXml)));

				// Take the first element below the WHERE clause
				NodeList nlWhere = xmlDoc.getElementsByTagName("Where");
				if (nlWhere != null && nlWhere.getLength() > 0) 
				{
					// getElementsByTagName("*") lists descendants in document order, so item(0) is
					// Where's first child element, the top of the condition tree.
					NodeList nlOperands = ((Element) nlWhere.item(0))
							.getElementsByTagName("*");
					if (nlOperands != null && nlOperands.getLength() > 0) 
					{

						// Now build the query
						Element wherePart = (Element) nlOperands.item(0);
						if (wherePart != null) 
						{
							whereClause = FileUtils.elementToString(wherePart);
						}
					}
				}

			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		return whereClause;
	}

	public String[] getQueryParts()
	{
		return ViewInfo.parseQueryParts(this.query);
	}
	
	/**
	 * Result order is fixed: index 0 the where condition, 1 the whole OrderBy element, 2 the whole
	 * GroupBy element; each is "" when missing. Unlike Where, OrderBy and GroupBy are serialized
	 * with their own tags.
	 */
	public static String[] parseQueryParts(String queryXml) 
	{
		String extraQuery = "";
		String sortOrder = "";
		String groupByOrder = "";
		String[] queryParts = {extraQuery, sortOrder, groupByOrder};

		if (!StringUtils.isEmpty(queryXml)) 
		{
			try 
			{
				// Parse source
				DocumentBuilder db = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder();
				Document xmlDoc = db.parse(new InputSource(new StringReader(
						queryXml)));

				//Parse the WHERE clause
				NodeList nlWhere = xmlDoc.getElementsByTagName("Where");
				if (nlWhere != null && nlWhere.getLength() > 0)
				{
					// Take the first element below the WHERE clause
					NodeList nlOperands = ((Element) nlWhere.item(0))
							.getElementsByTagName("*");
					if (nlOperands != null && nlOperands.getLength() > 0) 
					{

						// Now build the query
						Element wherePart = (Element) nlOperands.item(0);
						if (wherePart != null) extraQuery = FileUtils.elementToString(wherePart);
					}
				}
				
				//Parse the ORDER BY clause
				NodeList nlOrderBy = xmlDoc.getElementsByTagName("OrderBy");
				if (nlOrderBy != null && nlOrderBy.getLength() > 0)
				{
					sortOrder = FileUtils.elementToString((Element)nlOrderBy.item(0));
				}
				
				//Parse the GROUP BY clause
				NodeList nlGroupBy = xmlDoc.getElementsByTagName("GroupBy");
				if (nlGroupBy != null && nlGroupBy.getLength() > 0)
				{
					groupByOrder = FileUtils.elementToString((Element)nlGroupBy.item(0));
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		// Needed because the array was filled with the original empty strings, and reassigning the
		// locals does not change its slots. If serializing a later part fails, parts found before
		// the failure are still returned.
		queryParts[0] = extraQuery;
		queryParts[1] = sortOrder;
		queryParts[2] = groupByOrder;
		
		return queryParts;
	}

	/**
	 * True when a DateRangesOverlap element appears anywhere in the XML, at any depth; false for
	 * empty or unparseable input.
	 */
	public static boolean hasDateRangesOverlap(String queryXml)
	{
		boolean hasClause = false;
		
		if (!StringUtils.isEmpty(queryXml)) 
		{
			try 
			{
				// Parse source
				DocumentBuilder db = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder();
				Document xmlDoc = db.parse(new InputSource(new StringReader(
						queryXml)));

				NodeList nlOptions = xmlDoc.getElementsByTagName("DateRangesOverlap");
				if (nlOptions != null && nlOptions.getLength() > 0) hasClause = true;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		return hasClause;
	}
	
	/**
	 * Returns "" when DateRangesOverlap is the root. When its first occurrence sits directly in an
	 * And that is itself the root, returns that And's next element sibling, or else the previous
	 * one, formatted alone. Any other shape, including an And nested deeper, a parent other than
	 * And, null input or a parse failure, returns the input unchanged. Example:
	 * <And><DateRangesOverlap/><Eq/></And> becomes the formatted <Eq/>.
	 */
	public static String stripDateRangesOverlap(String queryXml)
	{
		String strippedXml = queryXml;
		
		if (!StringUtils.isEmpty(strippedXml)) 
		{
			try 
			{
				// Parse source
				DocumentBuilder db = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder();
				Document xmlDoc = db.parse(new InputSource(new StringReader(
						strippedXml)));

				//Get some reference points
				Element root = xmlDoc.getDocumentElement();
				String rootName = root.getTagName();
				
				//Handle simple case
				if (StringUtils.equals(rootName, "DateRangesOverlap"))
				{
					strippedXml = "";
				}
				
				else
				{
					//Need to strip a chunk of this view
					//Locate the DRO element. If none, get out early
					NodeList nlOptions = xmlDoc.getElementsByTagName("DateRangesOverlap");
					if (nlOptions != null && nlOptions.getLength() > 0)
					{
						Element croElement = (Element)nlOptions.item(0);
						Node croParentNode = croElement.getParentNode();
						if (croParentNode != null && croParentNode.getNodeType() == Node.ELEMENT_NODE) 
						{
							//Get the name of the parent node
							Element croParent = (Element)croParentNode;
							String croParentName = croParent.getTagName();
							
							//Handle simple case
							if (StringUtils.equals(croParentName, "And"))
							{
								Element replacement = null;
								// Text and comment nodes between elements are skipped, so only an
								// element sibling can replace the And.
								Node nextNode = croElement.getNextSibling();
								while (nextNode != null && nextNode.getNodeType() != Node.ELEMENT_NODE)
								{
									nextNode = nextNode.getNextSibling();
								}
								
								if (nextNode != null && nextNode.getNodeType() == Node.ELEMENT_NODE) replacement = (Element)nextNode;
								else
								{
									//Try previous if none
									Node prevNode = croElement.getPreviousSibling();
									while (prevNode != null && prevNode.getNodeType() != Node.ELEMENT_NODE) prevNode = prevNode.getPreviousSibling();
									if (prevNode != null && prevNode.getNodeType() == Node.ELEMENT_NODE) replacement = (Element)prevNode;
								}
								
								//Fix the element
								if (replacement != null && croParent.isSameNode(root))
								{
									//If applied to root, set as only child
									strippedXml = FileUtils.formatElement(replacement, true, false);
								}
							}	
						}
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		return strippedXml;
	}
	
	/**
	 * The first View element anywhere in the XML supplies the attributes; without one, view is
	 * null and the resulting exception is rethrown. Flags are true only for the exact text "TRUE",
	 * so "True" or a missing attribute give false.
	 */
	public static ViewInfo parseView(String viewXml) 
	{
		// View values to populate
		String viewName = "";
		boolean viewDefault = false;
		boolean viewReqClient = false;
		boolean viewHidden = false;
		String displayName = "";
		String viewType = "";
		String extraQuery = "";
		ArrayList<String> fields = new ArrayList<String>();

		// Variables for caluclating values
		String attrDefault = "";
		String attrReqClient = "";
		String attrHidden = "";

		// Parse the document
		try 
		{
			DocumentBuilder db = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			Document xmlDoc = db.parse(new InputSource(new StringReader(viewXml)));

			NodeList nlView = xmlDoc.getElementsByTagName("View");

			Element view = (Element) nlView.item(0);
			viewName = view.getAttribute("Name");
			attrDefault = view.getAttribute("DefaultView");
			viewDefault = !StringUtils.isEmpty(attrDefault)
					&& (StringUtils.equals(attrDefault, "TRUE"));

			attrReqClient = view.getAttribute("RequiresClientIntegration");
			viewReqClient = !StringUtils.isEmpty(attrReqClient)
					&& (StringUtils.equals(attrReqClient, "TRUE"));

			attrHidden = view.getAttribute("Hidden");
			viewHidden = !StringUtils.isEmpty(attrHidden)
					&& (StringUtils.equals(attrHidden, "TRUE"));

			// getAttribute returns "" for a missing attribute, so absent names and types become
			// empty strings.
			displayName = view.getAttribute("DisplayName");

			viewType = view.getAttribute("Type");
			
			NodeList nlQuery = xmlDoc.getElementsByTagName("Query");
			if (nlQuery != null && nlQuery.getLength() > 0)
			{
				extraQuery = FileUtils.elementToString((Element)nlQuery.item(0));
			}

			// Parse view fields
			NodeList nlViewFields = xmlDoc.getElementsByTagName("ViewFields");
			// Only the first ViewFields element is read, and every FieldRef under it, at any
			// depth, adds its Name in document order.
			if (nlViewFields != null && nlViewFields.getLength() > 0) 
			{
				Element ViewFields = (Element) nlViewFields.item(0);
				NodeList nlFieldRef = ViewFields.getElementsByTagName("FieldRef");
				if (nlFieldRef != null && nlFieldRef.getLength() > 0) 
				{
					for (int intPos = 0; intPos < nlFieldRef.getLength(); intPos++) 
					{
						Element FieldRef = (Element) nlFieldRef.item(intPos);
						String fieldName = FieldRef.getAttribute("Name");
						if (fieldName != null) fields.add(fieldName);
					}
				}
			}

		}
		catch (Throwable t) 
		{
			// Any Throwable, checked or not, leaves unchanged and unwrapped, so callers see the
			// original parser exception.
			throw ViewInfo.<RuntimeException>sneakyThrow(t);
		}

		ViewInfo vi = new ViewInfo(viewName, viewDefault, viewHidden,
				viewReqClient, displayName, viewType, extraQuery, fields, viewXml);

		return vi;
	}

	public ViewInfo(String name, boolean isDefault, boolean isHidden, boolean requiresClientIntegration, String displayName, String type, String extraQuery, ArrayList<String> fields, String rawXml)
	{
		this.name = name;
		this.isDefault = isDefault;
		this.isHidden = isHidden;
		this.requiresClientIntegration = requiresClientIntegration; 
		this.displayName = displayName;
		this.type = type; 
		this.query = extraQuery;
		this.viewFields = fields;
		this.xml = rawXml;
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes: name, three flag bytes, displayName, type,
	 * query, field list, xml; any non-zero flag byte means true.
	 */
	public ViewInfo(Parcel in) 
	{
		this.name = in.readString(); 
		this.isDefault = in.readByte() != 0;
		this.isHidden = in.readByte() != 0; 
		this.requiresClientIntegration = in.readByte() != 0; 
		this.displayName = in.readString();
		this.type = in.readString(); 
		this.query = in.readString();
		this.viewFields = new ArrayList<String>();
		in.readStringList(this.viewFields);
		this.xml = in.readString(); 
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(this.name);
	    dest.writeByte((byte) (this.isDefault ? 1 : 0));
	    dest.writeByte((byte) (this.isHidden ? 1 : 0));
	    dest.writeByte((byte) (this.requiresClientIntegration ? 1 : 0));
	    dest.writeString(this.displayName);
	    dest.writeString(this.type);
	    dest.writeString(this.query);
	    dest.writeStringList(this.viewFields);
	    dest.writeString(this.xml);
	}

	//Rethrows any exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the throwable is thrown as is; since T is
		// inferred as RuntimeException at the call, a checked exception needs no throws clause,
		// and the return type only lets callers write throw to end their path.
		throw (T) thrown;
	}
	
	/**
	 * Unmarshalling goes through ViewInfoCreator, which calls the Parcel constructor.
	 */
	public static final Parcelable.Creator<ViewInfo> CREATOR = new ViewInfoCreator();

}
