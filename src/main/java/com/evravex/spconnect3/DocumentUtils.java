/*
 * Static helpers with no shared state, in four groups: storage-space queries, checks and grouping
 * over content type fields, turning list field values into display text, and choosing drawable
 * resources for files, lists and items. `buildItemSummary` is the main text path. It walks a list
 * of field names and looks up each value on the item. It then sends the value, by the field's
 * type, to `joinChoiceLabels`, `joinChoiceValues`, `formatNumberForLocale` or date formatting, and
 * joins the results into lines.
 */
package com.evravex.spconnect3;

import android.os.Environment;
import android.os.StatFs;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DocumentUtils
{
    /**
     * Free bytes on the internal data partition, computed as block size times available blocks.
     */
    public static long getDataAvailableBytes() {
        final StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // The int block size is widened to long before multiplying. For example, 4096-byte blocks
        // times 1,000,000 blocks is 4,096,000,000, which would overflow int.
        return (long)statFs.getBlockSize() * statFs.getAvailableBlocks();
    }
    
    /**
     * Total size of the data partition (block size times block count), also computed in long.
     */
    public static long getDataTotalBytes() {
        final StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return (long)statFs.getBlockSize() * statFs.getBlockCount();
    }
    
    /**
     * Free bytes on external storage, or -1 when it is not mounted. Callers must handle the
     * negative value before showing or comparing it.
     */
    public static long getExternalAvailableBytes() {
        if (isExternalStorageMounted()) {
            final File externalStorageDirectory = Environment.getExternalStorageDirectory();
            final StatFs statFs = new StatFs(externalStorageDirectory.getPath());
            return (long)statFs.getBlockSize() * statFs.getAvailableBlocks();
        }
        return -1L;
    }
    
    /**
     * Total external storage size, with the same -1 result when not mounted.
     */
    public static long getExternalTotalBytes() {
        if (isExternalStorageMounted()) {
            final File externalStorageDirectory = Environment.getExternalStorageDirectory();
            final StatFs statFs = new StatFs(externalStorageDirectory.getPath());
            return (long)statFs.getBlockSize() * statFs.getBlockCount();
        }
        return -1L;
    }
    
    public static boolean isExternalStorageMounted() {
        // "mounted" is the read-write state string, so a read-only mount reports a different state
        // and counts as not mounted.
        return Environment.getExternalStorageState().equals("mounted");
    }
    
    /**
     * Returns true only if three things hold: the item's content type is found in the list, that
     * type has `hasTaxonomyField` set, and one of its required fields is missing from the item's
     * field values or has a null value. An empty string counts as filled. A null item or list, no
     * matching type, or the flag being false all give false.
     */
    public static boolean hasEmptyRequiredField(final ListItem itemResult, final List<ContentType> list) {
        if (itemResult == null || list == null) {
            return false;
        }
        ContentType contentType = null;
        int n = 0;
        ContentType contentType2;
        // Finds the first content type whose id equals the item's id, ignoring case;
        // `contentType2` stays null when none matches.
        while (true) {
            final int size = list.size();
            contentType2 = contentType;
            if (n >= size) {
                break;
            }
            if (StringUtils.equalsIgnoreCase(list.get(n).contentTypeId, itemResult.contentTypeId)) {
                contentType2 = list.get(n);
                break;
            }
            ++n;
        }
        if (contentType2 != null) {
            if (contentType2.hasTaxonomyField) {
                for (final Map.Entry<String, ListFieldInfo> entry : contentType2.fields.entrySet()) {
                    final ListFieldInfo listFieldInfo = entry.getValue();
                    if (listFieldInfo.required) {
                        final FieldValue fieldValue = itemResult.fieldValues.get(listFieldInfo.name);
                        if (fieldValue == null || fieldValue.value == null) {
                            return true;
                        }
                        continue;
                    }
                }
            }
        }
        return false;
    }
    
    // Splits the field names into groups; a new group starts after enough lookup-type fields.
    public static List<List<String>> buildFieldGroups(final ArrayList<ContentType> list) {
        // The first group starts with every `ListItem.columnNames` entry. The map records each
        // name already placed, so a field that appears in several content types is added only
        // once.
        ArrayList<String> list2 = new ArrayList<String>();
        final ArrayList<List<String>> list3 = new ArrayList<List<String>>();
        final ArrayList<List<String>> list4 = (ArrayList<List<String>>)list3;
        list3.add((List<String>)list2);
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        for (int i = 0; i < ListItem.columnNames.length; ++i) {
            final String s = ListItem.columnNames[i];
            hashMap.put(s, s);
            list2.add(ListItem.columnNames[i]);
        }
        final Iterator<ContentType> iterator = list.iterator();
        int n = 0;
        // `n` counts lookup-type fields in the open group, and `n2` is an offset: a group closes
        // when `n` reaches 7 - `n2`. That is the 5th lookup field in the first group (`n2` = 2)
        // and the 7th in every later group (`n2` = 0).
        int n2 = 2;
        while (true) {
            final boolean hasNext = iterator.hasNext();
            if (!hasNext) {
                break;
            }
            final Iterator<Map.Entry<String, ListFieldInfo>> iterator2 = iterator.next().fields.entrySet().iterator();
            while (iterator2.hasNext()) {
                final ListFieldInfo listFieldInfo = iterator2.next().getValue();
                final String name = listFieldInfo.name;
                if (!hashMap.containsKey(name)) {
                    // A new group opens lazily, only when another unseen field arrives after a
                    // group closed, so the result never ends with an empty group. Each new group
                    // is seeded with `ListItem.coreFieldNames` without checking the map, so those
                    // names repeat in every later group.
                    if (list2 == null) {
                        list2 = new ArrayList<String>();
                        for (final String s2 : ListItem.coreFieldNames) {
                            list2.add((String)s2);
                        }
                        list4.add((List<String>)list2);
                    }
                    list2.add(name);
                    hashMap.put(name, name);
                    int n3 = n;
                    int n4 = n2;
                    // Matching against `ListItem.lookupFieldTypes` uses equals on the type string,
                    // so it is case-sensitive.
                    if (Arrays.asList(ListItem.lookupFieldTypes).contains(listFieldInfo.type)) {
                        n3 = n + 1;
                        if (n3 == 7 - n2) {
                            n4 = 0;
                            // The field that reaches the limit stays in the group being closed.
                            // For example, with lookups L1 to L5 in order, all five end in the
                            // first group and the next unseen field starts group two.
                            list2 = null;
                            n3 = 0;
                        }
                        else {
                            n4 = n2;
                        }
                    }
                    n = n3;
                    n2 = n4;
                }
            }
        }
        // `list3` and `list4` are the same list, so groups added through `list4` appear in the
        // result.
        return list3;
    }
    
    /**
     * Keeps the content types whose id has `folderKind` 0, in input order. `getHiddenFields`
     * returns exactly the rest, so together the two split one list. A null list gives an empty
     * result.
     */
    public static ArrayList<ContentType> getVisibleFields(final List<ContentType> list) {
        final ArrayList<ContentType> list2 = new ArrayList<ContentType>();
        if (list != null) {
            for (final ContentType contentType : list) {
                if (ContentType.folderKind(contentType.contentTypeId) == 0) {
                    list2.add(contentType);
                }
            }
        }
        return list2;
    }
    
    /**
     * Complement of `getVisibleFields`: keeps the types whose `folderKind` is not 0.
     */
    public static ArrayList<ContentType> getHiddenFields(final List<ContentType> list) {
        final ArrayList<ContentType> list2 = new ArrayList<ContentType>();
        if (list != null) {
            for (final ContentType contentType : list) {
                if (ContentType.folderKind(contentType.contentTypeId) != 0) {
                    list2.add(contentType);
                }
            }
        }
        return list2;
    }

    /**
     * Splits on ";#", drops the first piece and joins all the rest with ", ". For example,
     * "1;#Alice;#2;#Bob" gives "Alice, 2, Bob", and text with no ";#" gives "". The argument must
     * not be null.
     */
    public static String joinChoiceValues(String values) {
        final String[] split = values.split(";#");
        String s = "";
        values = s;
        if (split.length > 1) {
            for (int i = 1; i < split.length; ++i) {
                if (i != 1) {
                    values = s + ", ";
                }
                else {
                    values = s;
                }
                s = values + split[i];
            }
            values = s;
        }
        return values;
    }

    /**
     * Like `joinChoiceValues` but keeps only the odd-indexed pieces. For example,
     * "1;#Alice;#2;#Bob" splits into [1, Alice, 2, Bob] and gives "Alice, Bob".
     */
    public static String joinChoiceLabels(String labels) {
        final String[] split = labels.split(";#");
        String s = "";
        labels = s;
        if (split.length > 1) {
            for (int i = 1; i < split.length; i += 2) {
                if (i != 1) {
                    labels = s + ", ";
                }
                else {
                    labels = s;
                }
                s = labels + split[i];
            }
            labels = s;
        }
        return labels;
    }

    /**
     * Formats numeric text for display. `s` is looked up in `LocaleTable.localeByLcid` (falling
     * back to US) but only sets the currency; digits and separators follow the device's default
     * locale. `b` picks currency style, otherwise `b2` picks percent style, otherwise plain style.
     * `n` >= 0 fixes exactly `n` fraction digits, and a negative `n` allows 0 to 10.
     */
    public static String formatNumberForLocale(String formatted, final String s, final int n, final boolean b, final boolean b2) {
        Locale locale;
        if ((locale = LocaleTable.localeByLcid.get(s)) == null) {
            locale = Locale.US;
        }
        NumberFormat numberFormat;
        if (b) {
            final NumberFormat instance = NumberFormat.getCurrencyInstance();
            instance.setCurrency(Currency.getInstance(locale));
            numberFormat = instance;
        }
        else if (b2) {
            // The percent instance multiplies by 100, so "0.25" shows as 25%.
            numberFormat = NumberFormat.getPercentInstance();
        }
        else {
            numberFormat = NumberFormat.getInstance();
        }
        // With HALF_UP, "2.345" and `n` = 2 give 2.35 rather than 2.34.
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        if (n >= 0) {
            numberFormat.setMinimumFractionDigits(n);
            numberFormat.setMaximumFractionDigits(n);
        }
        else {
            numberFormat.setMinimumFractionDigits(0);
            numberFormat.setMaximumFractionDigits(10);
        }
        try {
            formatted = numberFormat.format(new BigDecimal(formatted).stripTrailingZeros());
            return formatted;
        }
        catch (NumberFormatException ex) {
            return formatted;
        }
    }
    
    /**
     * Locale-independent variant: always `Locale.US` with grouping off, so the output uses "." for
     * decimals and has no thousands separators. `b` scales by 100 first. For example, "0.125" with
     * `n` = 0 and `b` = true becomes 12.5 and rounds HALF_UP to "13"; with `n` = -1 it stays
     * "12.5". Unparseable `s` throws `NumberFormatException` to the caller.
     */
    public static String formatDecimal(final String s, final int n, final boolean b) {
        BigDecimal stripTrailingZeros = new BigDecimal(s).stripTrailingZeros();
        if (b) {
            stripTrailingZeros = stripTrailingZeros.scaleByPowerOfTen(2).stripTrailingZeros();
        }
        final NumberFormat instance = NumberFormat.getInstance(Locale.US);
        instance.setRoundingMode(RoundingMode.HALF_UP);
        if (n >= 0) {
            instance.setMinimumFractionDigits(n);
            instance.setMaximumFractionDigits(n);
        }
        else {
            instance.setMinimumFractionDigits(0);
            instance.setMaximumFractionDigits(10);
        }
        instance.setGroupingUsed(false);
        return instance.format(stripTrailingZeros);
    }
    
    /**
     * Builds newline-separated "display name : value" lines for an item, one per name in `list`,
     * in order, up to a limit derived from `n`. Returns "" when `contentType` or `list` is null;
     * `itemResult` and `map` must be non-null. `map` supplies display names by field name, with
     * "N/A" when a name is absent.
     */
    public static String buildItemSummary(final ListItem itemResult, int n, final ArrayList<String> list, final ContentType contentType, final Map<String, CategoryField> map) {
        if (contentType != null) {
            if (list == null) {
                return "";
            }
            // Works on a copy so the caller's list is untouched; `remove(Object)` drops only the
            // first occurrence of each name.
            final ArrayList<String> list2 = new ArrayList<String>(list);
            list2.remove("Attachments");
            list2.remove("LinkTitle");
            list2.remove("DocIcon");
            for (final Map.Entry<String, ListFieldInfo> entry : contentType.fields.entrySet()) {
                final ListFieldInfo value = entry.getValue();
                final String key = entry.getKey();
            }
            // -1 means a short summary, -2 means all fields
            int n2;
            // The limit counts processed names, whether or not they had a value. Because the
            // counter first compares at 1, a value it never equals, such as 0 or -3, means no cap.
            if (n == -1) {
                n2 = 2;
            }
            else {
                n2 = n;
                if (n == -2) {
                    n2 = 100;
                }
            }
            final boolean b = true;
            n = 0;
            final StringBuffer sb = new StringBuffer();
            boolean b2 = b;
            for (final String s : list2) {
                // The newline goes before every line except the first, so the text has no trailing
                // newline.
                if (b2) {
                    b2 = false;
                }
                else {
                    sb.append("\n");
                }
                final FieldValue fieldValue = itemResult.fieldValues.get(s);
                final CategoryField categoryField = map.get(s);
                String displayName;
                if (categoryField != null) {
                    displayName = categoryField.displayName;
                }
                else {
                    displayName = "N/A";
                }
                if (fieldValue != null) {
                    // An empty value, or an exception caught below, leaves a single space as the
                    // value text.
                    String s2 = " ";
                    try {
                        if (!StringUtils.isEmpty(fieldValue.value)) {
                            // The field definition is looked up by the value's own name. If that
                            // lookup throws or yields null, the exception is swallowed and the
                            // space is kept.
                            final ListFieldInfo field = contentType.getField(fieldValue.name);
                            if (StringUtils.equalsIgnoreCase(field.type, "DateTime")) {
                                // `DateTime` values show only the date when the field's format is
                                // "DateOnly".
                                s2 = FileUtils.formatDate(fieldValue.value, StringUtils.equalsIgnoreCase(field.format, "DateOnly"));
                            }
                            else if (StringUtils.equalsIgnoreCase(field.type, "User") || StringUtils.equalsIgnoreCase(field.type, "UserMulti") || StringUtils.equalsIgnoreCase(field.type, "Lookup") || StringUtils.equalsIgnoreCase(field.type, "LookupMulti") || StringUtils.equalsIgnoreCase(field.type, "TaxonomyFieldType") || StringUtils.equalsIgnoreCase(field.type, "TaxonomyFieldTypeMulti")) {
                                // These types go through `joinChoiceLabels`, which keeps only
                                // every second piece after the first.
                                s2 = joinChoiceLabels(fieldValue.value);
                            }
                            else if (StringUtils.equalsIgnoreCase(field.type, "MultiChoice")) {
                                s2 = joinChoiceValues(fieldValue.value);
                            }
                            else if (StringUtils.equalsIgnoreCase(field.type, "Number")) {
                                int intValue;
                                // Number fields without a decimals setting pass -1, allowing up to
                                // 10 fraction digits; the percentage flag selects percent style.
                                if (field.decimals != null) {
                                    intValue = field.decimals;
                                }
                                else {
                                    intValue = -1;
                                }
                                s2 = formatNumberForLocale(fieldValue.value, field.lcid, intValue, false, field.percentage);
                            }
                            else if (StringUtils.equalsIgnoreCase(field.type, "Currency")) {
                                int intValue2;
                                // Currency defaults to 2 fraction digits, so "1234.5" shows as
                                // 1,234.50 with a currency symbol under a US default locale.
                                if (field.decimals != null) {
                                    intValue2 = field.decimals;
                                }
                                else {
                                    intValue2 = 2;
                                }
                                s2 = formatNumberForLocale(fieldValue.value, field.lcid, intValue2, true, false);
                            }
                            else {
                                s2 = fieldValue.value;
                            }
                        }
                    }
                    catch (Exception ex) {}
                    sb.append(String.format("%s : %s", displayName, s2));
                }
                else {
                    try {
                        // Without a stored value, certain built-in names are filled from
                        // `ListItem` properties instead; any other name prints only its label.
                        if (StringUtils.equals(s, "LinkFilename")) {
                            sb.append(String.format("%s : %s", displayName, itemResult.serverUrl));
                        }
                        else if (StringUtils.equals(s, "Modified")) {
                            sb.append(String.format("%s : %s", displayName, (itemResult.modified != null) ? FileUtils.formatDate(itemResult.modified, false) : ""));
                        }
                        else if (StringUtils.equals(s, "Editor")) {
                            sb.append(String.format("%s : %s", displayName, itemResult.editor));
                        }
                        else if (StringUtils.equals(s, "Created")) {
                            sb.append(String.format("%s : %s", displayName, (itemResult.created != null) ? FileUtils.formatDate(itemResult.created, false) : ""));
                        }
                        else if (StringUtils.equals(s, "Author")) {
                            sb.append(String.format("%s : %s", displayName, itemResult.author));
                        }
                        else if (StringUtils.equals(s, "FileSizeDisplay")) {
                            sb.append(String.format("%s : %s", displayName, itemResult.rowIndex));
                        }
                        else if (StringUtils.equals(s, "FolderChildCount")) {
                            sb.append(String.format("%s : %s", displayName, itemResult.folderChildCount));
                        }
                        else if (StringUtils.equals(s, "ItemChildCount")) {
                            // Uses %d, so `itemChildCount` must be an integral value, unlike the
                            // %s used elsewhere.
                            sb.append(String.format("%s : %d", displayName, itemResult.itemChildCount));
                        }
                        else if (StringUtils.equals(s, "ID")) {
                            sb.append(String.format("%s : %s", displayName, itemResult.itemId));
                        }
                        else if (StringUtils.equals(s, "CheckoutUser")) {
                            sb.append(String.format("%s : %s", displayName, itemResult.listName));
                        }
                        else if (StringUtils.equals(s, "ContentType")) {
                            sb.append(String.format("%s : %s", displayName, itemResult.baseContentType));
                        }
                        else {
                            sb.append(displayName + " :");
                        }
                    }
                    catch (Exception ex2) {}
                }
                // Stops when the processed count reaches the limit; with `n` = -1, at most two
                // lines are produced.
                final int n3 = n + 1;
                if (n3 == n2) {
                    break;
                }
                n = n3;
            }
            return sb.toString();
        }
        return "";
    }
    
    /**
     * Maps a file extension (no dot, any case) to a 72dp icon. doc/docx, pdf, xls/xlsx, ppt/pptx,
     * txt and jpg/jpeg each have an icon; null, empty or any other extension gets the generic file
     * icon.
     */
    public static int getFileIconResource(final String s, final boolean b) {
        if (StringUtils.isEmpty(s)) {
            return R.drawable.file_72dp;
        }
        int n;
        if (!b) {
            if (!s.equalsIgnoreCase("doc") && !s.equalsIgnoreCase("docx")) {
                if (s.equalsIgnoreCase("pdf")) {
                    n = R.drawable.pdf_72dp;
                }
                else if (!s.equalsIgnoreCase("xls") && !s.equalsIgnoreCase("xlsx")) {
                    if (!s.equalsIgnoreCase("ppt") && !s.equalsIgnoreCase("pptx")) {
                        if (s.equalsIgnoreCase("txt")) {
                            n = R.drawable.text_document_72dp;
                        }
                        else if (!s.equalsIgnoreCase("jpg") && !s.equalsIgnoreCase("jpeg")) {
                            n = R.drawable.file_72dp;
                        }
                        else {
                            n = R.drawable.file_format_jpeg_72dp;
                        }
                    }
                    else {
                        n = R.drawable.powerpoint_2013_72dp;
                    }
                }
                else {
                    n = R.drawable.excel_2013_01_72dp;
                }
            }
            else {
                n = R.drawable.word_2013_01_72dp;
            }
        }
        else if (!s.equalsIgnoreCase("doc") && !s.equalsIgnoreCase("docx")) {
            if (s.equalsIgnoreCase("pdf")) {
                n = R.drawable.pdf_72dp;
            }
            else if (!s.equalsIgnoreCase("xls") && !s.equalsIgnoreCase("xlsx")) {
                if (!s.equalsIgnoreCase("ppt") && !s.equalsIgnoreCase("pptx")) {
                    if (s.equalsIgnoreCase("txt")) {
                        n = R.drawable.text_document_72dp;
                    }
                    else if (!s.equalsIgnoreCase("jpg") && !s.equalsIgnoreCase("jpeg")) {
                        n = R.drawable.file_72dp;
                    }
                    else {
                        n = R.drawable.file_format_jpeg_72dp;
                    }
                }
                else {
                    n = R.drawable.powerpoint_2013_72dp;
                }
            }
            else {
                n = R.drawable.excel_2013_01_72dp;
            }
        }
        else {
            n = R.drawable.word_2013_01_72dp;
        }
        return n;
    }
    
    /**
     * Chooses a list icon from an integer list type code. Codes without a case fall back to the
     * generic list icon, the same one used for 100 and 120, and four codes share the task icon.
     */
    public static int getListIconResource(final int n) {
        int n2;
        switch (n) {
            default: {
                n2 = R.drawable.ic_view_list_teal_72dp;
                break;
            }
            case 101: {
                n2 = R.drawable.documents_02_72dp;
                break;
            }
            case 106: {
                n2 = R.drawable.calendar_date_72dp;
                break;
            }
            case 108: {
                n2 = R.drawable.chat_72dp;
                break;
            }
            case 105: {
                n2 = R.drawable.ic_contacts_teal_72dp;
                break;
            }
            case 104: {
                n2 = R.drawable.announcement_72dp;
                break;
            }
            case 109: {
                n2 = R.drawable.ic_photo_library_teal_72dp;
                break;
            }
            case 100:
            case 120: {
                n2 = R.drawable.ic_view_list_teal_72dp;
                break;
            }
            case 107:
            case 171:
            case 1100:
            case 150: {
                n2 = R.drawable.task_03_72dp;
                break;
            }
            case 103:
            case 119: {
                n2 = R.drawable.web_72dp;
                break;
            }
        }
        return n2;
    }
    
    /**
     * Counterpart of `getListIconResource` with the same code groups and a different icon set,
     * except that 103 and 119 get separate icons here.
     */
    public static int getLargeListIconResource(final int n) {
        int n2;
        switch (n) {
            default: {
                n2 = R.drawable.ic_view_list_teal_36dp;
                break;
            }
            case 101: {
                n2 = R.drawable.document_library;
                break;
            }
            case 106: {
                n2 = R.drawable.calendar;
                break;
            }
            case 108: {
                n2 = R.drawable.discussions;
                break;
            }
            case 105: {
                n2 = R.drawable.ic_contacts_teal_36dp;
                break;
            }
            case 104: {
                n2 = R.drawable.announcements;
                break;
            }
            case 109: {
                n2 = R.drawable.ic_photo_library_teal_36dp;
                break;
            }
            case 100:
            case 120: {
                n2 = R.drawable.ic_view_list_teal_36dp;
                break;
            }
            case 107:
            case 171:
            case 1100:
            case 150: {
                n2 = R.drawable.tasks;
                break;
            }
            case 103: {
                n2 = R.drawable.web;
                break;
            }
            case 119: {
                n2 = R.drawable.pages;
                break;
            }
        }
        return n2;
    }
    
    /**
     * True only when the text splits into exactly two tokens and the second parses to 1; for
     * example, "Yes;#1" is true and "Yes;#0" is false. `StringUtils.split` treats ";" and "#" each
     * as a separator and drops empty tokens, so ";#1" gives one token and returns false. Null
     * gives false, and a non-numeric second token is logged and gives false.
     */
    public static boolean isChoiceChecked(final String s) {
        boolean b = false;
        try {
            final String[] b2 = StringUtils.split(s, ";#");
            if (b2 != null && b2.length == 2 && Integer.valueOf(b2[1]) == 1) {
                b = true;
            }
            return b;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Chooses an item icon from the base type code of content type id `s`; codes without a case
     * get the generic file icon.
     */
    public static int getItemIconResource(final String s, final int n) {
        int n2 = 0;
        switch (ContentType.baseTypeOf(s)) {
            default: {
                n2 = R.drawable.file_72dp;
                break;
            }
            case 6:
                n2 = R.drawable.announcement_72dp;
                break;
            case 10:
            case 5:
                n2 = R.drawable.task_03_72dp;
                break;
            case 8:
                n2 = R.drawable.ic_contact_phone_teal_72dp;
                break;
            case 7:
                n2 = R.drawable.web_72dp;
                break;
        }
        return n2;
    }
    
    /**
     * Same extension matching as `getFileIconResource` but with a different icon set. `b` selects
     * the checked variant of each icon, and null or empty `s` gives `file6` either way.
     */
    public static int getFileIconResourceChecked(final String s, final boolean b) {
        if (StringUtils.isEmpty(s)) {
            return R.drawable.file6;
        }
        int n;
        if (!b) {
            if (!s.equalsIgnoreCase("doc") && !s.equalsIgnoreCase("docx")) {
                if (s.equalsIgnoreCase("pdf")) {
                    n = R.drawable.pdf;
                }
                else if (!s.equalsIgnoreCase("xls") && !s.equalsIgnoreCase("xlsx")) {
                    if (!s.equalsIgnoreCase("ppt") && !s.equalsIgnoreCase("pptx")) {
                        if (s.equalsIgnoreCase("txt")) {
                            n = R.drawable.text;
                        }
                        else if (!s.equalsIgnoreCase("jpg") && !s.equalsIgnoreCase("jpeg")) {
                            n = R.drawable.file;
                        }
                        else {
                            n = R.drawable.jpg;
                        }
                    }
                    else {
                        n = R.drawable.powerpoint;
                    }
                }
                else {
                    n = R.drawable.excel;
                }
            }
            else {
                n = R.drawable.word;
            }
        }
        else if (!s.equalsIgnoreCase("doc") && !s.equalsIgnoreCase("docx")) {
            if (s.equalsIgnoreCase("pdf")) {
                n = R.drawable.pdf_checked;
            }
            else if (!s.equalsIgnoreCase("xls") && !s.equalsIgnoreCase("xlsx")) {
                if (!s.equalsIgnoreCase("ppt") && !s.equalsIgnoreCase("pptx")) {
                    if (s.equalsIgnoreCase("txt")) {
                        n = R.drawable.text_checked;
                    }
                    else if (!s.equalsIgnoreCase("jpg") && !s.equalsIgnoreCase("jpeg")) {
                        n = R.drawable.file_checked;
                    }
                    else {
                        n = R.drawable.jpg_checked;
                    }
                }
                else {
                    n = R.drawable.powerpoint_checked;
                }
            }
            else {
                n = R.drawable.excel_checked;
            }
        }
        else {
            n = R.drawable.word_checked;
        }
        return n;
    }
}
