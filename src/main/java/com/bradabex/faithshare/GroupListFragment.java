package com.bradabex.faithshare;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.db.Group;
import com.bradabex.faithshare.db.GroupIn;
import com.bradabex.faithshare.db.GroupLeading;
import com.bradabex.faithshare.view.FontAwesomeButton;

import java.util.ArrayList;
import java.util.List;

public class GroupListFragment extends BaseFragment{

    /**
     * String to be passed to instance of this class that specifies that
     * the groups being viewed are ones that Account is leading.
     */
    public static final String LEADING = "leading";

    /**
     * String to be passed to instance of this class that specifies that
     * the groups being viewed are ones that Account is in.
     */
    public static final String IN = "in";

    /**
     * Groups shown in the list.
     */
    protected List<Group> groups;

    /**
     * ListView object.
     */
    protected ListView listView;

    /**
     * Type of groups shown, LEADING or IN.
     */
    protected String type;

    /**
     * btnAdd reference.
     */
    protected FontAwesomeButton btnAdd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        /**
         * Generate the rootView.
         */
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_groupslist, container, false);

        /**
         * Custom set our title.
         */
        this.setHeaderTitle("GROUPS");

        this.btnAdd = (FontAwesomeButton)this.rootView.findViewById(R.id.btnAdd);

        /**
         * Set the listView.
         */
        this.listView = (ListView)this.rootView.findViewById(R.id.listView);
        // The list is created once and shared with the adapter; later loads change it in place and
        // do not replace it.
        this.groups = new ArrayList<Group>();
        this.listView.setAdapter(new GroupsAdapter());
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // type comes from the arguments and is read later in this listener and in
                // onResume; with no "type" argument it stays null and those equals calls throw.
                if (type.equals(LEADING)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("groupId", groups.get(position).getGroupId());
                    bundle.putString("title", groups.get(position).getTitle());
                    // Leading groups open the leader overview with the key "title"; joined groups
                    // use "groupName" for the same value.
                    getMainActivity().loadFragment(GroupsLeadingOverviewFragment.class, bundle);
                }
                else {
                    Bundle bundle = new Bundle();
                    bundle.putString("groupId", groups.get(position).getGroupId());
                    bundle.putString("groupName", groups.get(position).getTitle());

                    getMainActivity().loadFragment(GroupOverviewFragment.class, bundle);
                }
            }
        });

        // Read after the listener is set, which works because the listener reads type only when a
        // row is clicked.
        if (this.getArguments() != null) {
            if(this.getArguments().containsKey("type")) {
                this.type = this.getArguments().getString("type");
            }
        }

        /**
         * Set click listener.
         */
        this.btnAdd.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().loadFragment(GroupStartFragment.class, null);
            }
        });

        return this.rootView;
    }

    /**
     * onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only leaders get the add button; any type other than LEADING or IN leaves the list and
        // header as they were.
        if (this.type.equals(LEADING)) {
            this.btnAdd.setVisibility(View.VISIBLE);
            this.groups.clear();
            this.groups.addAll(GroupLeading.getByAccount(Account.getLoggedInUser().getAccountId()));

            GroupsAdapter adapter = (GroupsAdapter)this.listView.getAdapter();
            adapter.notifyDataSetChanged();
            this.setHeaderTitle("GROUPS I'M LEADING");
        }
        else if (this.type.equals(IN)) {
            this.btnAdd.setVisibility(View.GONE);
            this.groups.clear();
            this.groups.addAll(GroupIn.getByAccount(Account.getLoggedInUser().getAccountId()));

            GroupsAdapter adapter = (GroupsAdapter)this.listView.getAdapter();
            adapter.notifyDataSetChanged();
            this.setHeaderTitle("GROUPS I'M IN");
        }
    }

    /**
     * GroupsAdapter class. This class serves as the adapter for the group
     * listView.
     */
    protected class GroupsAdapter extends ArrayAdapter<Group> {


        /**
         * Constructor.
         */
        public GroupsAdapter() {
            super(GroupListFragment.this.getActivity(),
                    R.layout.list_group,
                    GroupListFragment.this.groups);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolderItem viewHolderItem;

            /**
             * Get the data for this position.
             */
            Group item = this.getItem(position);

            /**
             * Check to see if we can reuse the convertView. If not,
             * inflate a new instance of our row.
             */
            if (convertView != null && convertView.getTag() instanceof ViewHolderItem) {
                /**
                 * The list row layout has already been inflated. Simply get the
                 * tagged ViewHolderItem from our convertView.
                 */
                viewHolderItem = (ViewHolderItem) convertView.getTag();
            } else {
                /**
                 * Our rowContainer has not been inflated yet. Inflate it now and
                 * add fill in our ViewHolderItem in the subViews.
                 */
                convertView = inflater.inflate(R.layout.list_group, parent, false);

                viewHolderItem = new ViewHolderItem();
                viewHolderItem.label = (TextView)convertView.findViewById(R.id.label);

                convertView.setTag(viewHolderItem);
            }

            /**
             * Apply data to label.
             */
            if (item != null) {
                viewHolderItem.label.setText(item.getTitle());
            }

            return convertView;
        }
    }

    /**
     * ViewHolderItem class. This class is re-used for each row in the listview.
     */
    protected class ViewHolderItem {
        TextView label;
    }
}
