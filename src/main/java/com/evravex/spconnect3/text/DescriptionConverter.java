package com.evravex.spconnect3.text;

import android.text.Html;

/**
 * Turns an event description as the server keeps it (rich text, HTML) into the plain text the
 * device calendar shows: line breaks, paragraphs and blocks become new lines, other tags are
 * dropped and entities decoded. The way back (CalendarSyncAdapter) turns new lines into <br/>.
 */
public class DescriptionConverter {

    /**
     * A missing description stays null rather than becoming empty text, so callers can tell absent
     * from blank.
     */
    public String convert(String html) {
        if (html == null)
            return null;
        // Html drops bare new lines and keeps runs of spaces as one, as a browser would
        String text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        // Paragraphs and blocks end with blank lines; the text ends with the last word
        return text.replaceAll("\n{3,}", "\n\n").trim();
    }
}
