/*
 * Adds the main menu only while the main activity's left drawer is closed, then lets the base
 * fragment add its own items.
 */
package com.bradabex.faithshare;

import android.view.Menu;
import android.view.MenuInflater;

public class UserFragment extends BaseFragment
{
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(!((MainActivity)getActivity()).getLeftDrawer().isDrawerOpen()) {
            inflater.inflate(R.menu.main, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
}
