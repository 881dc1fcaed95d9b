/*
 * Background job that sends a list of event updates to a site calendar list through
 * SpWebServiceUtil. It keeps the returned CalendarResult. It sets status to 1 when the call
 * succeeded, or to 2 on a failed call or an exception.
 */
package com.evravex.spconnect3.calendar;

import com.evravex.spconnect3.BackgroundTask;
import com.evravex.spconnect3.ListInfo;
import com.evravex.spconnect3.SiteConnection;
import com.evravex.spconnect3.SpWebServiceUtil;

import java.util.List;

public class CalendarLoadTask extends BackgroundTask {
    public SiteConnection site;
    public String listName;
    public ListInfo options;
    public List<EventUpdate> items;

    public Exception error;

    public CalendarResult result;

    @Override
    public void run() {
        try {
            result = SpWebServiceUtil.updateCalendarEvents(site, listName, options.rootFolder, items);
            status = result.call.isSuccess() ? 1 : 2;
        } catch (Exception e) {
            status = 2;
            error = e;
            e.printStackTrace();
        }
    }
}
