package com.evravex.spconnect3;

import android.os.Bundle;
import android.view.View;

/**
 * The "select icon" button of the favourite properties: opens the site browser in icon-picking
 * mode (4) in a container dialog; the picture tapped there is downloaded into files/icons and its
 * URL comes back to the properties dialog through onResult.
 */
class SelectIconClickListener implements View.OnClickListener {

    final FavouritesPropertiesDialogFragment owner;

    SelectIconClickListener(FavouritesPropertiesDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        Bundle args = new Bundle();
        // The site list reads both arguments; mode 4 switches it to picking an icon.
        args.putInt("view_page_index", 99);
        args.putInt("mode", 4);

        ContainerDialogFragment frag = ContainerDialogFragment.newInstance(SiteListFragment.class.getName(), args, "select_icon");
        // Full-screen theme without a title, so the site browser covers the properties dialog.
        frag.setStyle(android.support.v4.app.DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        // The container hands its target on to the site list, which passes it down in mode 4.
        frag.setTargetFragment(owner, 0);
        // The fragment manager tag differs from the "select_icon" name passed to newInstance.
        frag.show(owner.getFragmentManager(), "select_icon_dialog");
    }
}
