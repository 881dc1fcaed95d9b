/*
 * Handles a list entry's popup menu: choosing the delete item asks the owning screen to open a
 * dialog, passing the entry's position under the "position" key.
 */
package com.evravex.spconnect3;

import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

class DeleteMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final HandleClickListener clickListener;
    
    DeleteMenuItemListener(final HandleClickListener clickListener) {
        this.clickListener = clickListener;
    }
    
    @Override
    public boolean onMenuItemClick(final MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.delete) {
            final Bundle arguments = new Bundle();
            arguments.putInt("position", this.clickListener.position);
            this.clickListener.owner.outer.createDialog(3, arguments, 3);
            // Both paths return false, so the menu click is reported as not consumed.
            return false;
        }
        return false;
    }
}
