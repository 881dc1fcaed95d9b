/*
 * Holds one checked list position, which starts at -1 before any is chosen.
 */
package com.evravex.spconnect3;

public class CheckedPosition extends SettingsHolder {

    public int checkedPosition;

    public CheckedPosition() {
        super();

        checkedPosition = -1;
    }
}
