/*
 * Loads list items from SpStubServer and shows each one in ListItemDetails, then checks the
 * strings its list adapter holds. Each test starts its own server and SiteConnection and stops the
 * server afterwards. firstItemOf finds a list by title through getListCollection and downloads it
 * with run() on the test thread, so the download ends before the result is read. It then returns
 * the first item, and details opens the screen with that item as the "ListItem" extra.
 */
package com.evravex.spconnect3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.SpStubServer;

/**
 * An item's details: the item as the list download brings it, shown field by field.
 */
@RunWith(AppTestRunner.class)
public class ListItemDetailsTest {

    private SpStubServer server;
    private SiteConnection site;

    @Before
    public void startServer() throws Exception {
        server = SpStubServer.start();
        site = new SiteConnection(1, server.siteUrl(), "alice", "DEMO", "alice-pass", "Demo", 1);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private ListItem firstItemOf(String title) throws Exception {
        @SuppressWarnings("unchecked")
        List<ListInfo> lists = (List<ListInfo>) SpWebServiceUtil.getListCollection(site, site.url)[1];
        for (ListInfo list : lists) {
            if (list.title.equals(title)) {
                // run() is called directly rather than on a thread, so status and response are
                // final when the next line reads them. The arguments are passed as they stand.
                DownloadListItemsRunnable download = new DownloadListItemsRunnable(list, null, null, 30, "", null, null, true, false, null);
                download.run();
                // Requiring status 1 makes a failed download fail here, not later on a missing
                // response.
                assertEquals(1, download.status);
                return download.response.items.get(0);
            }
        }
        // If no list has that title, the test fails with the title as its message.
        throw new AssertionError(title);
    }

    private List<String> details(ListItem item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListItemDetails.class).putExtra("ListItem", item);
        ListItemDetails screen = Robolectric.buildActivity(ListItemDetails.class, intent).setup().get();
        ListView list = screen.getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    @Test
    public void theDetailsListEachFieldOfAnItemWithAnAnnouncementsBodyAsText() throws Exception {
        List<String> task = details(firstItemOf("Tasks"));
        assertTrue(task.toString(), task.contains("Title: Prepare the budget"));
        assertTrue(task.toString(), task.contains("Task Status: In Progress"));
        // only an announcement's body is stripped of its markup
        List<String> announcement = details(firstItemOf("Announcements"));
        // The body is the third row. It is compared after trim, so only its text matters, and that
        // text must carry no markup.
        assertEquals("Body: The office is closed on Friday for maintenance.", announcement.get(2).trim());
    }
}
