/*
 * Single activity that hosts every screen in one container, between a left and a right navigation
 * drawer, under a custom action bar header. `loadFragment` pushes a screen onto the back stack.
 * `setRootFragment` empties the stack and replaces the screen. Both record `currentFragment`, run
 * the transaction at once and refresh the left drawer's up icon. `onStart` picks Home or Intro
 * only when no screen is shown. The session listeners pass start and stop on to the application.
 */
package com.bradabex.faithshare;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.bradabex.faithshare.db.Account;

public class MainActivity extends BaseActivity
{
    /**
     * The screen last set by loadFragment or setRootFragment, or the one restored in onCreate;
     * onStart chooses a root only while it is null.
     */
    protected BaseFragment currentFragment;
    private NavigationDrawerFragment leftDrawer;
    private NavigationDrawerFragment rightDrawer;
    private DrawerLayout drawerLayout;
    private BroadcastReceiver mRegistrationBroadcastReceiver;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.left_drawer);
        leftDrawer.setUp(R.id.left_drawer, drawerLayout, false);
        leftDrawer.setMenuAdapter(MenuAdapter.loadLeftMenu(this));
        // A recreated activity gets its screens back from the fragment manager; the shown one is
        // current again.
        currentFragment = (BaseFragment) getFragmentManager().findFragmentById(R.id.container);

        ActionBar actionBar = getActionBar();
        // The header is inflated with no parent, so the ActionBar.LayoutParams below supply its
        // layout.
        headerView = (ViewGroup) getLayoutInflater().inflate(R.layout.actionbar_header, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.LEFT);
        actionBar.setCustomView(headerView, params);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // When a session starts, the application is told first, then settings are loaded and the
        // screen is tracked under this activity's class name.
        setOnSessionStartedListener(new ApplicationSessionActivity.SessionStartedListener() {
            @Override
            public void onSessionStarted() {
                ((MainApplication) getApplication()).onSessionStart();
                DataManager.getInstance((MainApplication) getApplication()).loadSettings();

                ((MainApplication) getApplication()).trackScreen(MainActivity.this.getClass().getName());
            }
        });
        setOnSessionStoppedListener(new ApplicationSessionActivity.SessionStoppedListener() {
            @Override
            public void onSessionStopped() {
                ((MainApplication) getApplication()).onSessionEnd();
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs on every return to the foreground; this check keeps an already chosen
        // screen from being replaced.
        if(currentFragment == null) {
            Account account = Account.getLoggedInUser();
            if(account != null) {
                // A stored login owes payment by the same rule as a new one; Home acts on it.
                Constants.bIsRequestPayment = LoginFragment.isPaymentRequired(account.getRole(), account.getSubscriptionId());
                setRootFragment(HomeFragment.class, null, false);
            } else {
                setRootFragment(IntroFragment.class, null, false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();

        // While an overlay is showing, every item is consumed as handled and nothing else happens.
        if (!isShowingOverlay()) {

            // The up button acts as Back only when the back stack holds entries; otherwise it
            // falls through to the superclass.
            if (id == android.R.id.home && getFragmentManager().getBackStackEntryCount() > 0) {
                onBackPressed();
            } else if (id == R.id.action_account) {

                // The account item closes whichever drawer is open, left first; with both closed,
                // it opens the right drawer.
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                } else {
                    drawerLayout.openDrawer(Gravity.END);
                }
            } else {
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Screens loaded this way always go onto the back stack.
     */
    public void loadFragment(Class clazz, Bundle args) {
        loadFragment(clazz, args, true);
    }

    /**
     * The right drawer is set up only when this method is called, not in onCreate, and its menu
     * adapter is set before setUp.
     */
    public void loadRightMenu() {
        rightDrawer = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.right_drawer);
        rightDrawer.setMenuAdapter(MenuAdapter.loadRightMenu(this));
        rightDrawer.setUp(R.id.right_drawer, drawerLayout, true);
    }

    public void loadFragment(Class clazz, Bundle args, boolean addToBackStack) {
        currentFragment = BaseFragment.instantiate(this, clazz.getName(), args);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The four animations are, in order, enter, exit, pop-enter and pop-exit.
        ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
        // The class name is used as the fragment tag and, below, as the back stack entry name.
        ft.replace(R.id.container, currentFragment, clazz.getName());
        if(addToBackStack) ft.addToBackStack(clazz.getName());
        ft.commit();

        // Running the commit now means refreshHomeUpIcon sees the new back stack count.
        getFragmentManager().executePendingTransactions();
        leftDrawer.refreshHomeUpIcon();
    }

    public void popToRoot() {
        // Pops every back stack entry, leaving the screen that was shown before the first push.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void setRootFragment(Class clazz, Bundle args, boolean animate) {
        currentFragment = BaseFragment.instantiate(this, clazz.getName(), args);

        // Every entry is popped before the replace, and the replace is not added to the stack. For
        // example, with Intro then Login shown, setRootFragment(Home) leaves Home with a back
        // stack count of 0.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if(animate) {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left)
                    .replace(R.id.container, currentFragment).commit();
        } else {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, currentFragment).commit();
        }
        getFragmentManager().executePendingTransactions();
        leftDrawer.refreshHomeUpIcon();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Back has reached the root, so the header text is reset to null.
        if(getFragmentManager().getBackStackEntryCount() == 0) {
            setHeaderText(null);
        }

        leftDrawer.refreshHomeUpIcon();
    }

    public NavigationDrawerFragment getLeftDrawer() {
        return leftDrawer;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

}
