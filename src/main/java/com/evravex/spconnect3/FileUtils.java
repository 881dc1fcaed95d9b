package com.evravex.spconnect3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDateTime;
import org.w3c.dom.Element;

/**
 * Static helpers shared by the screens and the web-service code: URLs and file names, streams and
 * XML text, dates in the server's formats, network and storage state, intents and small view
 * tasks.
 */
public final class FileUtils {

    private FileUtils() {
    }

    //region URLs and file names

    /**
     * Returns the last segment of a URL or path, without query or fragment; "" for null.
     */
    public static String getFileName(String url) {
        if (url == null)
            return "";
        // The query is cut before the fragment, e.g. "/s/Doc%20A.docx?web=1" gives "Doc%20A.docx",
        // still encoded.
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0)
            path = path.substring(0, cut);
        cut = path.indexOf('#');
        if (cut >= 0)
            path = path.substring(0, cut);
        // Only one trailing slash goes, so ".../Folder/" gives "Folder". With nothing after the
        // last slash the result is "".
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Returns the extension of the file a URL names, without the dot, or "" when it has none.
     */
    public static String getFileExtension(String url) {
        String name = getFileName(url);
        // The last dot counts: "a.tar.gz" gives "gz", ".profile" gives "profile", "name." gives
        // "".
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /**
     * The decoded file name of an encoded URL, for showing to the user.
     */
    public static String urlToFileName(String url) {
        // The name is taken before decoding, so an encoded "%2F" inside it does not split it.
        return decodeUrl(getFileName(url));
    }

    /**
     * The MIME type for a file extension, or null when the platform knows none.
     */
    public static String getMimeType(String extension) {
        if (extension == null || extension.length() == 0)
            return null;
        // Locale.US keeps the lowering free of locale rules such as the Turkish dotless i, so
        // "PDF" always becomes "pdf".
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    /**
     * Turns a URL as the server shows it (spaces, non-ASCII letters) into a valid encoded URL.
     * Text that is not an absolute URL is encoded as a path.
     */
    public static String encodeUrl(String url) {
        if (url == null)
            return null;
        try {
            URL parsed = new URL(url);
            // The multi-argument URI constructors quote illegal characters and always quote '%'.
            // So "a b" becomes "a%20b", but an encoded "a%20b" becomes "a%2520b". Input must
            // therefore be decoded; decodeEncodedUrl decodes first.
            URI uri = new URI(parsed.getProtocol(), parsed.getUserInfo(), parsed.getHost(), parsed.getPort(),
                    parsed.getPath(), parsed.getQuery(), parsed.getRef());
            // toASCIIString turns non-ASCII letters into UTF-8 escapes, e.g. "ä" into "%C3%A4".
            return uri.toASCIIString();
        } catch (Exception ex) {
            try {
                // Text without a scheme, such as "Shared Documents/a b.docx", is quoted as a path.
                // If even that fails, the text comes back as is.
                return new URI(null, null, url, null).toASCIIString();
            } catch (Exception ex2) {
                return url;
            }
        }
    }

    /**
     * Decodes the %xx escapes of a URL.
     */
    public static String decodeUrl(String url) {
        // Uri.decode replaces invalid escapes with U+FFFD.
        return url == null ? null : Uri.decode(url);
    }

    /**
     * Brings an encoded URL from the server into the encoding encodeUrl gives, so that URLs built
     * here and URLs read from the server compare equal.
     */
    public static String decodeEncodedUrl(String encodedUrl) {
        if (encodedUrl == null)
            return null;
        // E.g. "/a%20b" and "/a b" both come out as "/a%20b".
        return encodeUrl(decodeUrl(encodedUrl));
    }

    /**
     * Gives a scheme-relative URL ("//host/path") the https scheme; other URLs are returned as
     * they are.
     */
    public static String toAbsoluteUrl(String url) {
        if (url != null && url.startsWith("//"))
            return "https:" + url;
        return url;
    }

    /**
     * Appends a file name to an encoded folder URL, encoding the name.
     */
    public static String joinUrl(String baseUrl, String name) {
        // Only one trailing slash is dropped; baseUrl must not be null.
        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        // Uri.encode escapes every reserved character, so a "/" in the name becomes "%2F" and
        // stays one segment. E.g. "…/Docs/" and "a b.txt" give "…/Docs/a%20b.txt".
        return base + "/" + Uri.encode(name);
    }

    /**
     * The server-relative part of a folder URL, for showing as a subtitle.
     */
    public static String formatFolderPath(String folderUrl) {
        if (folderUrl == null)
            return "";
        try {
            String path = new URL(folderUrl).getPath();
            // A URL of scheme and host only shows as "/"; the path stays encoded.
            return path.length() > 0 ? path : "/";
        } catch (Exception ex) {
            // Text that is not a URL is shown unchanged.
            return folderUrl;
        }
    }

    /**
     * A local folder name made from a title: characters that file systems refuse become "_".
     */
    public static String toFolderName(String title) {
        if (title == null)
            return "";
        // Trimming comes after the replacement, so a title of only spaces gives "". E.g. "Q1:
        // Plan/Draft" gives "Q1_ Plan_Draft".
        return title.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }

    /**
     * Splits a cookie header ("a=1; b=2") into names and values; null gives an empty map.
     */
    public static HashMap<String, String> parseCookies(String cookies) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (cookies == null)
            return map;
        for (String part : cookies.split(";")) {
            String pair = part.trim();
            int eq = pair.indexOf('=');
            // Parts without "=" or with an empty name are skipped. A value may itself hold "="
            // ("b=x=y" gives b "x=y"), and a repeated name keeps its last value.
            if (eq > 0)
                map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return map;
    }

    /**
     * A server number ("1234.50000000000") in the device's number format; text that is not a
     * number comes back unchanged.
     */
    public static String formatNumber(String rawValue) {
        try {
            // stripTrailingZeros drops the padding. The default NumberFormat shows at most three
            // fraction digits, so "1234.50000000000" gives "1,234.5" in a US locale and "0.12345"
            // gives "0.123".
            return java.text.NumberFormat.getInstance().format(new BigDecimal(rawValue.trim()).stripTrailingZeros());
        } catch (Exception ex) {
            // Null input also lands here and comes back as null.
            return rawValue;
        }
    }

    //endregion

    //region Streams and XML

    /**
     * Reads a stream to its end as UTF-8 text and closes it.
     */
    public static String readStream(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Malformed UTF-8 turns into replacement characters rather than failing.
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            char[] buffer = new char[8192];
            int n;
            while ((n = reader.read(buffer)) != -1)
                sb.append(buffer, 0, n);
        } finally {
            // Closing the reader also closes the stream, even when reading fails.
            reader.close();
        }
        return sb.toString();
    }

    /**
     * The XML text of an element, without declaration or indentation.
     */
    public static String elementToString(Element element) {
        return formatElement(element, true, false);
    }

    /**
     * The XML text of an element; null when it cannot be written.
     */
    public static String formatElement(Element element, boolean omitXmlDeclaration, boolean indent) {
        try {
            // A new Transformer per call, since Transformer instances must not be shared between
            // threads.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");
            transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            return writer.toString();
        } catch (Exception ex) {
            // Failures are only logged; callers must expect null.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The file's content in base64, as SOAP attachments carry it.
     */
    public static String encodeFile(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        // The whole file is read into memory first. The base64 text is about 4/3 its size (3 bytes
        // give 4 characters), and NO_WRAP adds no line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The bytes written as hex digits ("01D2A0..."); an odd last digit is ignored.
     */
    public static byte[] decodeHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        // Each byte takes two digits: "01D2" gives {1, (byte) 0xD2}. A non-hex digit throws
        // NumberFormatException.
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    //endregion

    //region Dates

    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
            "yyyyMMdd'T'HHmmss'Z'", "yyyyMMdd'T'HHmmss", "yyyy-MM-dd", "yyyyMMdd" };

    /**
     * Parses the date forms the server and the device use: ISO ("2024-03-01T09:30:00Z", UTC when
     * it ends in Z, local otherwise), the list form ("2024-03-01 09:30:00", local) and the
     * recurrence rule form ("20240301T093000Z", "20240301").
     */
    public static Date parseDate(String text) throws ParseException {
        if (text == null)
            throw new ParseException("null date", 0);
        String value = text.trim();
        for (String pattern : DATE_PATTERNS) {
            // Only patterns of the value's length (quotes removed) are tried, the two 19-character
            // forms in array order. Values with milliseconds or an offset such as "+01:00" match
            // no length and fail.
            if (pattern.replace("'", "").length() != value.length())
                continue;
            // A new formatter per attempt, since SimpleDateFormat is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient parsing rejects day 30 of February instead of rolling it into March.
            format.setLenient(false);
            if (pattern.endsWith("'Z'"))
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(value);
            } catch (ParseException ex) {
                // try the next form
            }
        }
        // Empty text and every unmatched form end here.
        throw new ParseException("Unparseable date: " + text, 0);
    }

    /**
     * A date as the server's ISO UTC form, "2024-03-01T09:30:00Z".
     */
    public static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * A date for showing to the user: medium date, with the short time unless dateOnly.
     */
    public static String formatDate(Date date, boolean dateOnly) {
        // Uses the device's locale and time zone, so a value ending in Z is shown in local time.
        DateFormat format = dateOnly ? DateFormat.getDateInstance(DateFormat.MEDIUM)
                : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        return format.format(date);
    }

    /**
     * A server date value for showing to the user (see formatDate(Date, boolean)).
     */
    public static String formatDate(String value, boolean dateOnly) throws ParseException {
        return formatDate(parseDate(value), dateOnly);
    }

    /**
     * A date in the list form the server uses for field values, "2024-03-01 09:30:00", local time.
     */
    public static String formatSpDate(Date date) {
        // No offset is written, so the text means device-local time; parseDate reads it back the
        // same way.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * Midnight of the same day.
     */
    public static LocalDateTime truncateToDay(LocalDateTime date) {
        return date.withTime(0, 0, 0, 0);
    }

    public static LocalDateTime monthStart(LocalDateTime date) {
        // E.g. day 17 at 15:20 gives day 1 at 00:00.
        return date.withDayOfMonth(1).withTime(0, 0, 0, 0);
    }

    /**
     * The first moment of the following month.
     */
    public static LocalDateTime monthEnd(LocalDateTime date) {
        // An exclusive end: monthStart up to monthEnd covers every moment of the month.
        return monthStart(date).plusMonths(1);
    }

    /**
     * Cuts the time to the full hour and adds the hours, e.g. 10:37 and 1 give 11:00.
     */
    public static LocalDateTime addHours(LocalDateTime date, int hours) {
        // Negative hours go back; crossing midnight moves the date.
        return date.withTime(date.getHourOfDay(), 0, 0, 0).plusHours(hours);
    }

    /**
     * The n-th given weekday (Joda, 1 Monday to 7 Sunday) of a month at midnight; n of -1 gives the
     * last one.
     */
    public static LocalDateTime getNthDayOfWeekInMonth(int n, int dayOfWeek, int month, int year) {
        LocalDateTime first = new LocalDateTime(year, month, 1, 0, 0);
        if (n == -1) {
            LocalDateTime last = first.plusMonths(1).minusDays(1);
            // Steps back from the month's last day to the wanted weekday. If the last day is that
            // weekday, it is returned.
            return last.minusDays((last.getDayOfWeek() - dayOfWeek + 7) % 7);
        }
        // Days from the 1st to the first wanted weekday. E.g. in a month starting on a Friday (5),
        // the second Monday is day 1 + (1 - 5 + 7) % 7 = day 4, plus one week = day 11.
        LocalDateTime day = first.plusDays((dayOfWeek - first.getDayOfWeek() + 7) % 7);
        // A fifth occurrence the month lacks falls into the next month, and n of 0 into the
        // previous one.
        return day.plusWeeks(n - 1);
    }

    /**
     * The last day of the date's month, keeping its time.
     */
    public static LocalDateTime getLastDayOfMonth(LocalDateTime date) {
        // Unlike the other helpers here, the time of day is kept.
        return date.dayOfMonth().withMaximumValue();
    }

    /**
     * The n-th day of a kind in a month at midnight: kind 0 any day, 1 a weekday (Monday to
     * Friday), 2 a weekend day.
     */
    public static LocalDateTime getNthDayOfKindInMonth(int n, int month, int year, int kind) {
        LocalDateTime day = new LocalDateTime(year, month, 1, 0, 0);
        int found = 0;
        while (day.getMonthOfYear() == month) {
            // An n of 0 or less, or larger than the month holds, never matches, and the last such
            // day is returned instead.
            if (isDayOfKind(day, kind) && ++found == n)
                return day;
            day = day.plusDays(1);
        }
        return getLastDayOfKindInMonth(month, year, kind);
    }

    /**
     * The last day of a kind (see getNthDayOfKindInMonth) in a month at midnight.
     */
    public static LocalDateTime getLastDayOfKindInMonth(int month, int year, int kind) {
        LocalDateTime day = new LocalDateTime(year, month, 1, 0, 0).plusMonths(1).minusDays(1);
        // Every week holds both kinds, so for kinds 0 to 2 this ends within seven steps.
        while (!isDayOfKind(day, kind))
            day = day.minusDays(1);
        return day;
    }

    private static boolean isDayOfKind(LocalDateTime day, int kind) {
        boolean weekend = day.getDayOfWeek() == DateTimeConstants.SATURDAY
                || day.getDayOfWeek() == DateTimeConstants.SUNDAY;
        // Any kind besides 0, 1 and 2 matches no day.
        return kind == 0 || (kind == 1 && !weekend) || (kind == 2 && weekend);
    }

    //endregion

    //region Device state, intents and views

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) MyApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network or the service is missing.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        // Counts only a connected network, not one still connecting.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // Looks at the active network only: Wi-Fi counts just when it carries the traffic.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * An e-mail to send, with the file (if any) attached.
     */
    public static Intent createEmailIntent(File attachment, String subject, String body, String to) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The rfc822 type asks for mail apps; EXTRA_EMAIL must be a String array.
        intent.setType("message/rfc822");
        if (to != null)
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (attachment != null)
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
        return intent;
    }

    /**
     * Check before startActivity, which throws ActivityNotFoundException when nothing matches.
     */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Hides the soft keyboard from whatever view of the activity has focus.
     */
    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view there is nothing to hide.
        if (focus != null)
            hideKeyboard(activity, focus);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static float dpToPixels(float dp, Context context) {
        // E.g. 16 dp on a density-2.0 screen gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The theme's primary colour, used to tint list icons.
     */
    public static int getIconTint(Context context) {
        TypedValue value = new TypedValue();
        // If the theme does not define colorPrimary, data stays 0, which is fully transparent.
        context.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true);
        return value.data;
    }

    public static void tintDrawable(Drawable drawable, int color) {
        // mutate keeps the tint off other drawables sharing the same resource state. SRC_IN keeps
        // the shape and replaces its colour.
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Clears the WebView cookies, so a web sign-in starts afresh.
     */
    public static void clearCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Removal runs without a completion callback; flush writes the cookie store to persistent
        // storage.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /**
     * A file in the temp folder for the camera to write a photo (kind 0) or a video (kind 1) into:
     * the upload reads the file at the URI's path.
     */
    public static Uri createMediaUri(Context context, int kind) {
        // The name has one-second resolution, so two calls within the same second give the same
        // file.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // Any kind other than 1 gives a photo.
        return Uri.fromFile(new File(MyApp.getTempDir(), (kind == 1 ? "VID_" + name + ".mp4" : "IMG_" + name + ".jpg")));
    }

    /**
     * The display name of a content or file URI, or its last path segment.
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            if (cursor != null) {
                try {
                    // A content URI whose query fails or has no display name falls through to the
                    // last path segment.
                    if (cursor.moveToFirst() && !cursor.isNull(0))
                        return cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }
        }
        // Null for a URI without a path.
        return uri.getLastPathSegment();
    }

    //endregion

    //region Local files

    public static List<File> getFolders(File folder) {
        return listFiles(folder, new DirectoryOnlyFilter());
    }

    public static List<File> getFiles(File folder) {
        return listFiles(folder, new FileOnlyFilter());
    }

    private static List<File> listFiles(File folder, java.io.FileFilter filter) {
        List<File> list = new ArrayList<File>();
        // listFiles gives null when the folder is not a readable directory, and callers then get
        // an empty list. The order is whatever the file system returns.
        File[] files = folder.listFiles(filter);
        if (files != null) {
            for (File f : files)
                list.add(f);
        }
        return list;
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteRecursively(File file) {
        // Contents go first because File.delete refuses a non-empty folder. Failed deletions are
        // ignored.
        if (file.isDirectory())
            deleteContents(file);
        file.delete();
    }

    /**
     * Deletes everything inside a folder, keeping the folder.
     */
    public static void deleteContents(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files)
                deleteRecursively(f);
        }
    }

    /**
     * Deletes the files in a folder (and its subfolders) last changed more than the given number
     * of days ago.
     */
    public static void deleteFilesOlderThan(File folder, int days) {
        // The L makes the product a long; in int it would overflow from 25 days on (25 ×
        // 86,400,000 > 2^31 - 1). 7 days give 604,800,000 ms.
        long limit = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        File[] files = folder.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            // Folders are descended into but never deleted, even when left empty.
            if (f.isDirectory())
                deleteFilesOlderThan(f, days);
            else if (f.lastModified() < limit)
                f.delete();
        }
    }

    /**
     * Deletes the old files of the context's cache folder (see deleteFilesOlderThan(File, int)).
     */
    public static void deleteFilesOlderThan(Context context, int days) {
        deleteFilesOlderThan(context.getCacheDir(), days);
    }

    /**
     * Deletes the documents opened or attached through the temp folder.
     */
    public static void deleteTempFiles(Context context) {
        // The temp folder itself stays.
        deleteContents(MyApp.getTempDir());
    }

    //endregion
}
