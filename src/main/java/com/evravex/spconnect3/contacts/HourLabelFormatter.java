/*
 * Turns range bar pin values into hour labels, e.g. "13" becomes "1 PM".
 */
package com.evravex.spconnect3.contacts;

import com.appyvet.rangebar.IRangeBarFormatter;

class HourLabelFormatter implements IRangeBarFormatter {
    final ContactsSyncDialogFragment owner;

    HourLabelFormatter(ContactsSyncDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public String format(String value) {
        try {
            // Text that is not a number makes valueOf throw; the exception is swallowed and the
            // original text is shown.
            int input = Integer.valueOf(value);
            value = owner.formatHour(input);
        }
        catch (Exception e) {

        }
        return value;
    }
}
