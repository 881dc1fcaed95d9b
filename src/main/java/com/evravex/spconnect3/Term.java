/*
 * Represents a term with an id, a label and a path of ancestor ids, and can be passed between
 * components as a Parcelable. parseTerms reads a web service response in which the term set XML is
 * itself escaped text, parses that inner document, and builds one Term per T element. depth is
 * recomputed from the path whenever a Term is built, so only id, name and path go into a parcel.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Term implements Parcelable {
	public String id;
	public String name;
	public String path;
	public int depth;

	/**
	 * Depth is the number of parts StringUtils.split splits the path into.
	 */
	public Term(String id, String name, String path) {
		super();
		this.id = id;
		this.name = name;
		this.path = path;
		String [] pathItems = StringUtils.split(path);
		this.depth = pathItems.length;
	}

	/**
	 * Reads the three strings in the order writeToParcel wrote them.
	 */
	public Term(Parcel in) {
		this.id = in.readString();
		this.name = in.readString();
		this.path = in.readString();
		String [] pathItems = StringUtils.split(path);
		this.depth = pathItems.length;
	}

	/**
	 * The term set XML arrives as text inside GetTermSetsResult and is parsed a second time after
	 * StringEscapeUtils.unescapeXml converts it. Any failure returns the terms parsed so far.
	 */
	public static ArrayList<Term> parseTerms(String result) {
		ArrayList<Term> output = new ArrayList<Term>();
		try {
			DocumentBuilderFactory documentBuilderFactory =
            	DocumentBuilderFactory.newInstance();
            // Making the builder namespace aware.
            documentBuilderFactory.setNamespaceAware(true);
            // Entity references stay as reference nodes in the tree instead of being replaced by
            // their text.
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder =
            	documentBuilderFactory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(result));
            Document document = documentBuilder.parse(is);
            // Only the first GetTermSetsResult element is used; if there is none, root is null and
            // the catch returns an empty list.
            Element root = (Element) document.getElementsByTagName("GetTermSetsResult").item(0);
            String termXml = root.getTextContent();
            termXml = org.apache.commons.lang3.StringEscapeUtils.unescapeXml(termXml);
            is = new InputSource(new StringReader(termXml));
            // The same builder parses the inner document, and NodeList order follows the document,
            // so output keeps the order of the T elements.
            document = documentBuilder.parse(is);
            NodeList nodes = document.getElementsByTagName("T");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element file = (Element) nodes.item(i);
                // id comes from a9. name comes from the a32 attribute of the first TL descendant,
                // or stays empty. path comes from the first TM descendant.
                String id = file.getAttribute("a9"); 
                String name = "";
                NodeList labels = (NodeList) file.getElementsByTagName("TL");
                if (labels.getLength() > 0) {
                	Element label = (Element) labels.item(0);
                	name = label.getAttribute("a32");
                }
                String path = "";
                // a45 holds the ';'-separated chain of term ids, ending with the term's own id.
                NodeList terms = (NodeList) file.getElementsByTagName("TM");
                if (terms.getLength() > 0) {
                	Element termPath = (Element) terms.item(0);
                	String termPathDescription = termPath.getAttribute("a45");
    	            // For each term, parse out the ID hierarchy
    	            int exclusiveEndIndex = termPathDescription.lastIndexOf(";", termPathDescription.length());
    	            if (exclusiveEndIndex != -1) {
    		            path = termPathDescription.substring(0, exclusiveEndIndex);
    	            } else {
    		            path = "";
    	            }
                }
                output.add(new Term(id, name, path));
            }
		} catch (Exception err) {
			err.printStackTrace();
		}
		return output;
	}
	
	@Override
	public String toString() {
		// Produces (id, name, path, depth), with any null field printed as null.
		StringBuffer output = new StringBuffer();
		output
			.append("(")
			.append(id).append(", ")
			.append(name).append(", ")
			.append(path).append(", ")
			.append(depth)
			.append(")");
		return output.toString();
	}
	
	public static final Parcelable.Creator<Term> CREATOR = new TermCreator();

	  @Override
	  public int describeContents() {
	    return 0;
	  }

	  @Override
	  public void writeToParcel(Parcel dest, int flags) {
	    // depth is not written; Term(Parcel) recomputes it from path.
	    dest.writeString(id);
	    dest.writeString(name);
	    dest.writeString(path);
	  }
}
