/*
 * Shows the menu list for the right-hand navigation drawer. The list is inflated from the
 * right-menu layout, and a MenuListItemClickListener handles its taps. isLeft returns false to
 * mark this as the right-side drawer.
 */
package com.bradabex.faithshare;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class RightNavigationDrawerFragment extends NavigationDrawerFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView) inflater.inflate(R.layout.fragment_rightmenu, container, false);
        listView.setOnItemClickListener(new MenuListItemClickListener());
        return listView;
    }

    @Override
    public boolean isLeft() {
        return false;
    }
}
