/*
 * Turns the text of a SOAP 1.1 fault response into a SoapFault holding its faultcode, faultstring,
 * errorstring and errorcode text. parseSoapFault returns null when the text is not well-formed XML
 * or has no Fault element in the SOAP envelope namespace. A Fault that lacks any of the four
 * children still parses and leaves that field null, which toString prints as null.
 */
package com.evravex.spconnect3;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SoapFault {
    public String faultCode;
    public String faultString;
    public String errorString;
    public String errorCode;

    public static SoapFault parseSoapFault(String soapFaultMessage) {
        SoapFault fault = null;
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            try {
                // Refusing DOCTYPE declarations stops the parser from processing inline DTDs and
                // external entities in the response. Parsers that lack the feature carry on
                // without it.
                builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // the parser does not support this feature
            }
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(soapFaultMessage)));
            String namespace = "http://schemas.xmlsoap.org/soap/envelope/";
            NodeList nl = document.getElementsByTagNameNS(namespace, "Fault");
            if (nl != null && nl.getLength() > 0) {
                Element fl = (Element) nl.item(0);
                if (fl != null) {
                    SoapFault parsed = new SoapFault();
                    // Children are matched by their qualified tag name among all descendants, so
                    // the first match anywhere inside Fault is taken, even one nested deeper such
                    // as under detail. A prefixed name like soap:faultcode would not match.
                    nl = fl.getElementsByTagName("faultcode");
                    if (nl != null && nl.getLength() > 0) {
                        parsed.faultCode = ((Element) nl.item(0)).getTextContent();
                    }
                    nl = fl.getElementsByTagName("faultstring");
                    if (nl != null && nl.getLength() > 0) {
                        parsed.faultString = ((Element)nl.item(0)).getTextContent();
                    }
                    nl = fl.getElementsByTagName("errorstring");
                    if (nl != null && nl.getLength() > 0) {
                        parsed.errorString = ((Element)nl.item(0)).getTextContent();
                    }
                    nl = fl.getElementsByTagName("errorcode");
                    if (nl != null && nl.getLength() > 0) {
                        parsed.errorCode = ((Element)nl.item(0)).getTextContent();
                    }
                    fault = parsed;
                }
            }
        }
        catch (Exception ex) {
            // message could not be parsed as a SoapFault
        }
        return fault;
    }

    @Override
    public String toString() {
        return String.format("faultcode = %s, faultstring = %s, errorstring = %s, " +
                "errorcode = %s", faultCode, faultString, errorString, errorCode);
    }
}
