/*
 * Parcelable title and URL pair for a sub-site, with a parser that builds the list from an XML
 * response. toString returns only the title, so an adapter showing these objects displays titles.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SubWeb implements Parcelable {

    public static final Parcelable.Creator<SubWeb> CREATOR = new SubWebCreator();

    public String title = "";
    public String url = "";


    @Override
    public String toString() {
        return title;
    }

    /**
     * Collects every element named Web anywhere in the document, in document order, and reads its
     * Title and Url attributes; a missing attribute reads as an empty string. URLs pass through
     * FileUtils.decodeUrl. Any parser failure, checked ones included, is rethrown as it is.
     */
    public static List<SubWeb> parseWebs(final String xml) {

        try {
            List<SubWeb> retVal = new ArrayList<SubWeb>();
            InputSource source = new InputSource(new StringReader(xml));
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document document = dBuilder.parse(source);
            NodeList webs = document.getElementsByTagName("Web");
            Element webElement;
            String webTitle;
            String webUrl;
            for (int i = 0; i < webs.getLength(); ++i) {
                webElement = (Element)webs.item(i);
                webTitle = webElement.getAttribute("Title");
                webUrl = webElement.getAttribute("Url");
                webUrl = FileUtils.decodeUrl(webUrl);
                retVal.add(new SubWeb(webTitle, webUrl));
            }


            return retVal;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows the parser's checked exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown whatever its
        // type; with T inferred as RuntimeException, Java asks callers for no throws clause.
        throw (T) thrown;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in SubWeb(Parcel).
        dest.writeString(title);
        dest.writeString(url);
    }

    public SubWeb(final String _title, final String _url) {
        title = _title;
        url = _url;
    }

    public SubWeb(Parcel in) {
        title = in.readString();
        url = in.readString();
    }
}
