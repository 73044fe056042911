/*
 * Hub screen for groups, with four buttons: groups led, groups joined, start a group and join a
 * group. The two list buttons open GroupListFragment with a "type" argument of LEADING or IN, and
 * the start and join buttons open their fragments with no arguments. On every resume all four
 * buttons are enabled or disabled from isOnline(false), and an alert is shown when offline. The
 * options menu's home item makes HomeFragment the root.
 */
package com.bradabex.faithshare;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bradabex.faithshare.view.FaithshareAlertDialog;
import com.bradabex.faithshare.view.FontAwesomeButton;

public class GroupsFragment extends BaseFragment {

    /**
     * Kept as fields because onResume enables and disables them after onCreateView has built the
     * view.
     */
    FontAwesomeButton btnIn, btnLeading, btnStart, btnJoin;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_groups, container, false);

        setHeaderTitle(null);

        btnLeading = (FontAwesomeButton) rootView.findViewById(R.id.btnLeading);
        btnIn = (FontAwesomeButton) rootView.findViewById(R.id.btnIn);
        btnStart = (FontAwesomeButton) rootView.findViewById(R.id.btnStart);
        btnJoin = (FontAwesomeButton) rootView.findViewById(R.id.btnJoin);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected below are not called for
        // this fragment.
        setHasOptionsMenu(true);

        btnLeading.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // The "type" argument selects which set of groups GroupListFragment shows.
                args.putString("type", GroupListFragment.LEADING);
                getMainActivity().loadFragment(GroupListFragment.class, args);
            }
        });

        btnIn.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("type", GroupListFragment.IN);
                getMainActivity().loadFragment(GroupListFragment.class, args);
            }
        });

        btnStart.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().loadFragment(GroupStartFragment.class, null);
            }
        });

        btnJoin.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().loadFragment(GroupJoinFragment.class, null);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on each resume, so coming back online and returning to this screen re-enables
        // the buttons.
        if(isOnline(false) == false) {

            // The alert has only an OK button; the null label and callback leave out a second
            // button.
            FaithshareAlertDialog.createAndShow(getActivity(),
                    "Offline",
                    "A network connection is required to access groups",
                    "OK",
                    new FaithshareAlertDialog.Callback() {
                        @Override
                        public void doCallback() {
                        }
                    },
                    null,
                    null
                    );

            // The inner buttons are disabled, so taps no longer reach the click listeners set in
            // onCreateView.
            btnIn.getButton().setEnabled(false);
            btnLeading.getButton().setEnabled(false);
            btnJoin.getButton().setEnabled(false);
            btnStart.getButton().setEnabled(false);

        }
        else {

            btnIn.getButton().setEnabled(true);
            btnLeading.getButton().setEnabled(true);
            btnJoin.getButton().setEnabled(true);
            btnStart.getButton().setEnabled(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The home menu is inflated before calling super, adding its item to the menu.
        inflater.inflate(R.menu.home, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here; every other item goes to the superclass.
        if(item.getItemId() == R.id.action_home) {
            getMainActivity().setRootFragment(HomeFragment.class, null, true);
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

}
