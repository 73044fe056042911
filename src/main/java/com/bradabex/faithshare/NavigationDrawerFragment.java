/*
 * Hosts one side menu's list inside a DrawerLayout and turns taps on its rows into screen changes
 * or Intercom actions. The activity gives it a MenuAdapter through setMenuAdapter once the view
 * exists. It must also call setUp with the drawer before any row is tapped, because the click
 * handler reads the drawer that setUp stores. Unless skipToggle is set, setUp also creates an
 * ActionBarDrawerToggle that keeps the action bar's home button and options menu in step with the
 * drawer opening and closing. After each tap the handler closes whichever drawer, start or end, is
 * open.
 */
package com.bradabex.faithshare;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bradabex.faithshare.db.Account;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.Map;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {
    /**
     * The fragment's root view; it is null until onCreateView, so setMenuAdapter and
     * getMenuAdapter need the view to exist first.
     */
    protected ListView listView;
    /**
     * Null when setUp was called with skipToggle or has not run yet, which is why
     * onOptionsItemSelected and onConfigurationChanged check it.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    protected DrawerLayout mDrawerLayout;
    /**
     * The view found by fragmentId in the activity's layout; isDrawerOpen asks the drawer about
     * this view.
     */
    private View mFragmentContainerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment receive onOptionsItemSelected, which passes home-button taps to the
        // drawer toggle.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView)inflater.inflate(R.layout.fragment_leftmenu, container, false);

        listView.setOnItemClickListener(new MenuListItemClickListener());

        return listView;
    }

    public void setMenuAdapter(MenuAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public MenuAdapter getMenuAdapter() {
        return (MenuAdapter)listView.getAdapter();
    }

    public boolean isDrawerOpen() {
        // Returns false before the view exists; otherwise asks the drawer whether this fragment's
        // container is open.
        return (listView != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles a home-button tap by opening or closing the drawer; any other item
        // gets the normal handling.
        return (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    public boolean isLeft() {
        return true;
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, boolean skipToggle) {
        // These fields are read by the click listener and isDrawerOpen, so this must run before
        // the first row tap.
        mDrawerLayout = drawerLayout;
        mFragmentContainerView = getActivity().findViewById(fragmentId);

        if(!skipToggle) {
            // set a custom shadow that overlays the main content when the drawer opens
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

            // ActionBarDrawerToggle ties together the the proper interactions
            // between the navigation drawer and the action bar app icon.
            mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    // Drawer events can arrive after the fragment has been detached, when
                    // getActivity would return null, so they are ignored then.
                    if (!isAdded()) {
                        return;
                    }

                    // On close, refreshHomeUpIcon chooses between the drawer indicator and the
                    // back arrow, and the home button is enabled again.
                    refreshHomeUpIcon();
                    getActivity().getActionBar().setHomeButtonEnabled(true);
                    getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    if (!isAdded()) {
                        return;
                    }

                    // The home button is disabled while the end-side drawer is open and is enabled
                    // again when a drawer closes.
                    if(mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                        getActivity().getActionBar().setHomeButtonEnabled(false);
                    }

                    getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }
            };

            // Defer code dependent on restoration of previous instance state.
            mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    mDrawerToggle.syncState();
                }
            });

            // Registers the toggle as the drawer's listener; with skipToggle, no listener is set
            // here.
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component; it is null when setUp skipped it.
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mDrawerLayout != null && isDrawerOpen()) {
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Shows the drawer indicator only when the back stack is empty; with one or more entries, the
     * ic_back arrow set as the home-as-up indicator appears instead. It uses mDrawerToggle
     * directly, so it applies only after setUp has created the toggle.
     */
    public void refreshHomeUpIcon() {
        // Make sure to refresh the state when we pop a back stack item
        mDrawerToggle.setDrawerIndicatorEnabled(getActivity().getFragmentManager().getBackStackEntryCount() < 1);
        mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_back);
    }

    /**
     * Picks the action from the row's "type" value, ignoring case. A type with no branch, such as
     * "back", only closes the drawer.
     */
    protected class MenuListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The unchecked cast holds because the list's adapter is a MenuAdapter, whose items
            // are these maps.
            Map<String, String> item = (Map<String, String>)adapterView.getAdapter().getItem(position);

            if(item.get("type").equalsIgnoreCase("webview")) {
                Bundle bundle = new Bundle();
                bundle.putString("url", item.get("url"));
                bundle.putString("title", item.get("title"));

                ((MainActivity)getActivity()).loadFragment(WebViewFragment.class, bundle);
            } else if(item.get("type").equalsIgnoreCase("logout")) {
                // Intercom's identity is reset before the local logout, whether or not an account
                // is found.
                Intercom.client().reset();

                // Get the logged in user
                Account loggedInUser = Account.getLoggedInUser();

                // With no logged-in account, nothing happens here apart from closing the drawer
                // below.
                if(loggedInUser != null) {
                    loggedInUser.logoutUser();

                    // Redirect the user to the intro screen
                    ((MainActivity)getActivity()).setRootFragment(IntroFragment.class, null, true);
                }
            } else if(item.get("type").equalsIgnoreCase("profile")) {
                ((MainActivity)getActivity()).loadFragment(EditAccountFragment.class, null);
            } else if(item.get("type").equalsIgnoreCase("groups")) {
                ((MainActivity)getActivity()).setRootFragment(GroupsFragment.class, null, true);
            } else if(item.get("type").equalsIgnoreCase("notifications")) {
                ((MainActivity)getActivity()).loadFragment(NotificationsFragment.class, null);
            } else if(item.get("type").equalsIgnoreCase("sharing")) {
                ((MainActivity)getActivity()).loadFragment(RequestFragment.class, null);
            } else if(item.get("type").equalsIgnoreCase("members")) {
                ((MainActivity)getActivity()).loadFragment(MembersFragment.class, null);
            } else if(item.get("type").equalsIgnoreCase("join_organization")) {
                ((MainActivity)getActivity()).loadFragment(OrganizationsFragment.class, null);
            } else if(item.get("type").equalsIgnoreCase("conversation")) {
                // Get the logged in user
                Account loggedInUser = Account.getLoggedInUser();

                // A visitor with no account is registered under the fixed id "anonymous" before
                // the conversation list opens; a logged-in user is not registered here.
                if(loggedInUser == null) {
                    // Register the user
                    Registration registration = Registration.create().withUserId("anonymous");
                    Intercom.client().registerIdentifiedUser(registration);
                }

                Intercom.client().displayConversationsList();
            } else if(item.get("type").equalsIgnoreCase("intercom")) {
                Intercom.client().displayMessageComposer();
            }

            // The start side is checked first, and at most one drawer is closed per tap.
            if(mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else if(mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                mDrawerLayout.closeDrawer(GravityCompat.END);
            }
        }
    }
}
