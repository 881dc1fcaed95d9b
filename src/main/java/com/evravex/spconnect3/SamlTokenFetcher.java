/*
 * Obtains sign-in cookies for a site by a two-step web exchange performed entirely inside the
 * constructor. requestToken fills the SAML.xml asset template with the username, password and
 * endpoint. postToSts posts that envelope to the token service URL, which comes from the STS_URL
 * preference or a built-in default, and pulls out the BinarySecurityToken. postToEndpoint posts
 * that token to the site's sign-in page without following redirects. extractCookies then joins the
 * FedAuth and rtFa cookies into the string returned by getToken. Because the constructor does
 * blocking network I/O, it must run off the UI thread.
 */
package com.evravex.spconnect3;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SamlTokenFetcher {
    /**
     * Set only once the whole exchange succeeds; a failing constructor throws, so no instance is
     * left holding a null token.
     */
    private String token;
    private String stsUrl;
    private String endpointUrl;
    private String username;
    private String password;
    
    private Context context;


    public SamlTokenFetcher(Context context, String username, String password, String protocol, String host) throws Exception {
    	this.context = context;
        this.stsUrl = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("STS_URL", "https://login.microsoftonline.com/extSTS.srf");

        // The sign-in endpoint is built from the given protocol and host, and is also substituted
        // into the envelope as [endpoint].
        this.endpointUrl = protocol + "://" + host + "/_forms/default.aspx?wa=wsignin1.0";
        this.username = username;
        this.password = password;
        requestToken();
    }

    private String postToSts(StringBuilder envelope) throws IOException {

        String body = "";

        URL obj = new URL(stsUrl);
        URLConnection urlc = obj.openConnection();
        // Enabling output turns the request into a POST carrying the envelope.
        urlc.setDoOutput(true);

        urlc.setRequestProperty("Accept-Charset", "UTF-8");
        urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        // Content-Length counts the UTF-8 bytes of the body.
        urlc.setRequestProperty("Content-Length", String.valueOf(envelope.toString().getBytes("UTF-8").length));

        // write body
        try {
            OutputStream wr2 = urlc.getOutputStream();
            wr2.write(envelope.toString().getBytes("UTF-8"));
            if (wr2 != null) {
                wr2.close();
            }
        }
        catch (IOException ex) {
            throw new IOException(ex.getMessage(), ex);
        }

        // read body
        InputStream is = urlc.getInputStream();
        // Response lines are concatenated without separators before XML parsing.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line = new String();
        while ((line = br.readLine()) != null) {
            body += line;
        }

        // A parse failure is logged and yields an empty string, which is then what gets posted to
        // the endpoint.
        try {
            body = extractBinarySecurityToken(body);
        } catch (Exception e) {
            e.printStackTrace();
            body = "";
        }

        return body;
    }

    private HttpURLConnection postToEndpoint(String body) throws IOException {

        URL obj = new URL(endpointUrl);
        HttpURLConnection connection = (HttpURLConnection) obj.openConnection();

        //add reuqest header
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Win64; x64; Trident/5.0)");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Content-Length", body.length() + "");


        //shall not follow http redirects
        connection.setInstanceFollowRedirects(false);
        // Redirects are not followed, so the Set-Cookie headers read later are those of this
        // response itself.
        connection.setDoOutput(true);

        // write body
        try {
            OutputStream wr2 = connection.getOutputStream();
            wr2.write(body.toString().getBytes());
            if (wr2 != null) {
                wr2.close();
            }
        }
        catch (IOException ex) {
            throw new IOException(ex.getMessage(), ex);
        }

        // The response is not read here; extractCookies' header lookup is what completes the
        // request.
        return connection;
    }

    private void requestToken() throws Exception {

        StringBuilder requestBody = new StringBuilder();

        try {
        	// Load configuration string from assets/SAML.xml
        	InputStream pipedIn = context.getResources().getAssets().open("SAML.xml");
			BufferedReader br = new BufferedReader(new InputStreamReader(pipedIn, "UTF-8"));

			// Read SAML configuration from SAML.xml
			String sCurrentLine;
			while ((sCurrentLine = br.readLine()) != null) {
				// Wrapping the username and password in CDATA lets characters such as < and &
				// appear in them without escaping.
				requestBody.append(sCurrentLine
						.replace("[username]", "<![CDATA[" + username + "]]>")
						.replace("[password]", "<![CDATA[" + password + "]]>")
						.replace("[endpoint]", endpointUrl));
			}

            // get response
            String responseBodyStr = postToSts(requestBody);
            HttpURLConnection urlc = postToEndpoint(responseBodyStr);
            token = extractCookies(urlc);


        } catch (UnsupportedEncodingException ex) {
            // Encoding and I/O failures are rethrown as a plain Exception that keeps the original
            // message.
            throw new Exception(ex.getMessage(), ex.getCause());
        } catch (IOException ex) {
            throw new Exception(ex.getMessage(), ex.getCause());
        }

    }

    /**
     * Lombok's SneakyThrows lets the checked Exception below escape without a throws clause.
     */
    @SneakyThrows
    private String extractCookies(HttpURLConnection urlc) {

        String rtFa = null;
        String fedAuth = null;

        Map<String, List<String>> headers = urlc.getHeaderFields();
        List<String> cookies = headers.get("Set-Cookie");
        // Each matching cookie keeps only its text up to the first space, so "FedAuth=abc; path=/"
        // becomes "FedAuth=abc;"; a later match overwrites an earlier one.
        for (String cookie : cookies) {
            if (cookie.indexOf("FedAuth") != -1) {
                fedAuth = cookie.split(" ")[0].substring(0);
            }
            if (cookie.indexOf("rtFa") != -1) {
                rtFa = cookie.split(" ")[0].substring(0);
            }
        }

        if (fedAuth == null || rtFa == null) {
            throw new Exception("Invalid CookieNed Token!!!");
        }

        // For example, this gives "FedAuth=abc; rtFa=xyz;".
        return fedAuth + " " + rtFa;
    }

    public String getToken() {
        return token;
    }


    private String extractBinarySecurityToken(String xml) throws IOException, ParserConfigurationException, XPathExpressionException,
            SAXException {
        String result;
        Document xmlDocument;
        String expression;
        XPath xPath;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Reject DOCTYPE declarations to block external entities
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Feature not supported by this parser
        }
        factory.setExpandEntityReferences(false);
        xmlDocument = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        expression = "//BinarySecurityToken/text()";
        xPath = XPathFactory.newInstance().newXPath();
        // XPath string evaluation returns the first matching text node, or an empty string when
        // there is no BinarySecurityToken.
        result = (String)xPath.evaluate(expression, xmlDocument.getDocumentElement());
        return result;
    }

}
