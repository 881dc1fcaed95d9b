/*
 * Holds what a site query learns about a site: a status code, a title, a version string and any
 * error. parseTitle() takes the Title attribute of the first Web element in an XML reply.
 * readVersionHeader() copies the first value of the server's version header from an HTTP response.
 */
package com.evravex.spconnect3;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SiteInfo {
    /**
     * Stays at -1 until some caller sets a status.
     */
    public int statusCode = -1;
    public String title = "";
    public String version = "";
    public Exception error = null;

    public void parseTitle(String xml) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // Entity references are kept as references and not replaced by their text.
        docBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(xml));
        Document doc = docBuilder.parse(is);
        NodeList nodes = doc.getElementsByTagName("Web");
        // The XML must contain at least one Web element, because item(0) returns null when none
        // exists.
        Node node = nodes.item(0);
        Element element = (Element) node;
        // getAttribute returns an empty string when Title is absent.
        title = element.getAttribute("Title");
    }

    public void readVersionHeader(HttpResponse response) {
        Header[] headers = response.getHeaders("MicrosoftSharePointTeamServices");
        // Without the header, version keeps its earlier value, which is empty by default.
        if ((headers != null) && (headers.length > 0)) {
            version = headers[0].getValue();
        }
    }
}
