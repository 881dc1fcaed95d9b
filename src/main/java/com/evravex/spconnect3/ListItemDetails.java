/*
 * Shows the field values of the list item passed in the launching intent as a plain list of
 * "display name: value" lines. A Body field on an item whose numeric id is 6 is turned from HTML
 * into one line of text. Number and Currency fields are formatted with FileUtils.formatNumber(),
 * and other values are shown as stored. With no intent, no item or no field values, the screen
 * shows no rows.
 */
package com.evravex.spconnect3;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListItemDetails extends ListActivity {
    private ListItem item = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            item = intent.getParcelableExtra("ListItem");

            if (item != null) {
                try {
                    ListView lv = getListView();
                    List<String> items = new ArrayList<String>();

                    if (item.fieldValues != null) {
                        // Rows follow the iteration order of the fieldValues map.
                        for (Map.Entry<String, FieldValue> entry : item.fieldValues.entrySet()) {
                            FieldValue fldValue = entry.getValue();
                            String value = fldValue.value;
                            if ((item.getNumericId() == 6) && StringUtils.equalsIgnoreCase(entry.getKey(), "Body")) {
                                // Strip HTML from the Body field
                                Spanned result = Html.fromHtml(fldValue.value);
                                value = result != null ? result.toString() : "";

                                value = value.replace('\n', ' ');
                            } else if (StringUtils.equalsIgnoreCase(fldValue.fieldType, "Number")
                                    || StringUtils.equalsIgnoreCase(fldValue.fieldType, "Currency")) {
                                value = FileUtils.formatNumber(fldValue.value);
                            }
                            // This local item hides the ListItem field only inside the loop; the
                            // field itself is unchanged.
                            String item = fldValue.displayName + ": " + value;
                            items.add(item);
                        }
                    }

                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                            android.R.layout.simple_list_item_1, items);

                    lv.setAdapter(arrayAdapter);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
