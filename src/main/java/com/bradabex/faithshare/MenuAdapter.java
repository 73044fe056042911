/*
 * Supplies the rows for the app's two side menus. Each row is a map whose "title" is the label and
 * whose "type" names the action; the one webview row also carries a "url". The static load methods
 * build an adapter for one side and record which side it is, so that reloadData can rebuild that
 * side after the login state changes. The right menu is empty when no user is logged in, and
 * otherwise depends on whether the account is an organization user. When a list is not empty, row
 * 0 is the back item, drawn in the icon font; every other row uses the text font.
 */
package com.bradabex.faithshare;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.util.CustomFont;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuAdapter extends ArrayAdapter<Map<String, String>> {
    protected static final String SIDE_LEFT = "left";
    protected static final String SIDE_RIGHT = "right";

    /**
     * Used both to get the layout inflater and as the context for loading the fonts.
     */
    protected BaseActivity activity;
    /**
     * The same list given to ArrayAdapter's constructor, so clearing and refilling it in
     * reloadData also changes what the base adapter holds.
     */
    protected List<Map<String, String>> data;
    /**
     * Set by loadLeftMenu or loadRightMenu right after construction; reloadData decides which list
     * to rebuild from it.
     */
    protected String side;

    public static MenuAdapter loadLeftMenu(MainActivity activity) {
        MenuAdapter adapter = new MenuAdapter(activity, getLeftData());
        adapter.side = SIDE_LEFT;

        return adapter;
    }

    public static MenuAdapter loadRightMenu(MainActivity activity) {
        MenuAdapter adapter = new MenuAdapter(activity, getRightData());
        adapter.side = SIDE_RIGHT;

        return adapter;
    }

    /**
     * For a logged-in user the rows are back, UPDATE PROFILE, then MEMBERS for an organization
     * user or JOIN ORGANIZATION otherwise, then SUPPORT and LOGOUT, five rows in all. With no
     * logged-in user the list is empty.
     */
    public static List<Map<String, String>> getRightData() {
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();

        // Get the logged in user
        Account loggedInUser = Account.getLoggedInUser();

        if(loggedInUser != null) {
            // Build the map objects
            Map<String, String> item = new HashMap<String, String>();
            // An HTML character entity, rendered by getView through Html.fromHtml in the icon font
            // because it sits at position 0.
            item.put("title", "&#xf054;");
            item.put("type", "back");

            Map<String, String> item1 = new HashMap<String, String>();
            item1.put("title", "UPDATE PROFILE");
            item1.put("type", "profile");

            Map<String, String> item3 = new HashMap<String, String>();
            item3.put("title", "SUPPORT");
            item3.put("type", "intercom");

            Map<String, String> item4 = new HashMap<String, String>();
            item4.put("title", "LOGOUT");
            item4.put("type", "logout");

            // Add the items to the menu
            data.add(item);
            data.add(item1);

            // Only one of the two items is added, so position 2 is either MEMBERS or JOIN
            // ORGANIZATION.
            if(Account.isOrganizationUser()) {
                Map<String, String> item2 = new HashMap<String, String>();
                item2.put("title", "MEMBERS");
                item2.put("type", "members");

                data.add(item2);
            } else {
                Map<String, String> item2 = new HashMap<String, String>();
                item2.put("title", "JOIN ORGANIZATION");
                item2.put("type", "join_organization");

                data.add(item2);
            }

            data.add(item3);
            data.add(item4);
        }

        return data;
    }

    /**
     * Builds the left-hand menu; SHARING, NOTIFICATIONS and GROUPS appear only for a logged-in user, while
     * back, WHY FAITHSHARE and CONTACT always appear.
     */
    public static List<Map<String, String>> getLeftData() {
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();

        // Build the map objects
        Map<String, String> item = new HashMap<String, String>();
        item.put("title", "&#xf053;");
        item.put("type", "back");

        Map<String, String> item2 = new HashMap<String, String>();
        item2.put("title", "SHARING");
        item2.put("type", "sharing");

        Map<String, String> item3 = new HashMap<String, String>();
        item3.put("title", "NOTIFICATIONS");
        item3.put("type", "notifications");

        Map<String, String> item4 = new HashMap<String, String>();
        item4.put("title", "WHY FAITHSHARE");
        item4.put("type", "webview");
        // NavigationDrawerFragment passes this value on as the "url" argument to WebViewFragment.
        item4.put("url", "http://fast.wistia.net/embed/iframe/p9hqztmuna");

        Map<String, String> item5 = new HashMap<String, String>();
        item5.put("title", "CONTACT");
        item5.put("type", "conversation");

        Map<String, String> item6 = new HashMap<String, String>();
        item6.put("title", "GROUPS");
        item6.put("type", "groups");

        // Get the logged in user
        Account loggedInUser = Account.getLoggedInUser();

        // Add the items to the menu
        data.add(item);

        // Logged in, the menu is back, SHARING, NOTIFICATIONS, GROUPS, WHY FAITHSHARE and CONTACT,
        // six rows. Logged out, it is back, WHY FAITHSHARE and CONTACT, three rows.
        if(loggedInUser != null) {
            data.add(item2);
            data.add(item3);
            data.add(item6);
        }

        data.add(item4);
        data.add(item5);

        return data;
    }

    protected MenuAdapter(MainActivity activity, List<Map<String, String>> data) {
        // Resource id 0 is passed because getView below inflates its own layout and never uses
        // ArrayAdapter's default view.
        super(activity, 0, data);
        this.activity = activity;
        this.data = data;
    }

    /**
     * Rebuilds the rows from the current login state in place. The list is refilled rather than
     * replaced, so the base adapter's reference to it stays valid.
     */
    public void reloadData() {
        if(side.equals(SIDE_RIGHT)) {
            data.clear();
            data.addAll(getRightData());
            notifyDataSetChanged();
        } else if(side.equals(SIDE_LEFT)) {
            data.clear();
            data.addAll(getLeftData());
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Returns no view for positions past the end of the list.
        if(position >= getCount()) {
            return null;
        }

        View view = null;

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // When no inflater is available, the method returns null instead of a row.
        if(inflater != null) {
            ViewHolderItem holder;

            final Map<String, String> item = data.get(position);

            // A recycled row keeps its holder in its tag, so findViewById runs only when a row is
            // first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_menuitem, parent, false);

                holder = new ViewHolderItem();
                holder.menuLabel = (TextView) convertView.findViewById(R.id.menuLabel);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolderItem) convertView.getTag();
            }

            // In both lists the back item is the first row added, so only it is decoded as HTML
            // and drawn in the icon font.
            if(position == 0) {
                holder.menuLabel.setTypeface(CustomFont.getFontAwesome(activity));
                holder.menuLabel.setText(Html.fromHtml(item.get("title")));
            } else {
                holder.menuLabel.setTypeface(CustomFont.getNexaBold(activity));
                holder.menuLabel.setText(item.get("title"));
            }

            view = convertView;
        }

        return view;
    }

    protected static class ViewHolderItem {
        TextView menuLabel;
    }
}
