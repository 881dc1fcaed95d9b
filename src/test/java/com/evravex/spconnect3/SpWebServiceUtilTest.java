/*
 * Calls SpWebServiceUtil directly against a local SpStubServer, with no activity on screen. It
 * reads the demo web, its list collection, and the content types and items of the Issues list,
 * then parses a search result set. The server is started before each test and stopped after it.
 */
package com.evravex.spconnect3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.SpStubServer;

@RunWith(AppTestRunner.class)
public class SpWebServiceUtilTest {

    private SpStubServer server;

    @Before
    public void startServer() throws Exception {
        server = SpStubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void readsTheDemoSiteItsListsAndTheItemsOfAList() throws Exception {
        // This constructor takes an explicit id, 1, as its first argument; the auth mode is 1.
        SiteConnection site = new SiteConnection(1, server.siteUrl(), "alice", "DEMO", "alice-pass", "Demo", 1);

        SiteInfo web = SpWebServiceUtil.getWeb(site);
        assertEquals(200, web.statusCode);
        assertEquals("Demo Site", web.title);
        assertEquals("15.0.0.4569", web.version);

        @SuppressWarnings("unchecked")
        List<ListInfo> lists = (List<ListInfo>) SpWebServiceUtil.getListCollection(site, site.url)[1];
        List<String> titles = new ArrayList<String>();
        ListInfo issues = null;
        for (ListInfo list : lists) {
            titles.add(list.title);
            if (list.title.equals("Issues"))
                issues = list;
        }
        assertTrue(titles.toString(), titles.containsAll(java.util.Arrays.asList("Documents", "Pictures", "Issues", "Calendar", "Tasks")));
        // The Issues list has template id 100.
        assertEquals(100, issues.templateId);

        // The content types read here are passed to the items call, together with the list's root
        // folder and template id.
        ArrayList<ContentType> types = SpWebServiceUtil.getAllContentTypes(site, issues.rootFolder, site.url, false);
        ListItemsCall page = SpWebServiceUtil.getListItems(site, issues.rootFolder, issues.templateId, site.url, null,
                null, null, 100, null, types, null, null, true, false, false, null);
        // The call's toString is used as the failure message.
        assertTrue(page.call.toString(), page.call.isSuccess());
        assertEquals(5, page.parseResult.items.size());
        ListItem first = page.parseResult.items.get(0);
        assertEquals("Printer on floor 2 jams", first.title);
        // Status is read from the item by field name.
        assertEquals("Open", first.getFieldValue("Status", null));
    }

    @Test
    public void readsASearchHitThatHasNoSummary() throws Exception {
        SiteConnection site = new SiteConnection(1, server.siteUrl(), "alice", "DEMO", "alice-pass", "Demo", 1);
        // a data set leaves out the element of a value that is null
        List<SearchResultItem> hits = SearchResultItem.parseXmlResults(site, site.url, "<Results><RelevantResults><Title>Welcome</Title>"
                + "<Size>70</Size><Path>" + site.url + "/Shared Documents/Welcome.txt</Path><Write>2025-01-10T10:00:00Z</Write>"
                + "<SiteName>" + site.url + "</SiteName><IsDocument>1</IsDocument><ContentClass>STS_ListItem_DocumentLibrary</ContentClass>"
                + "</RelevantResults></Results>");
        assertEquals(1, hits.size());
        // A missing summary element gives an empty string, not null.
        assertEquals("", hits.get(0).summary);
    }
}
