/*
 * Shows the device's contacts that have an email address in a searchable, letter-indexed list and
 * opens the group invite screen for the chosen contact. onCreateView reads the optional groupId,
 * calls loadContacts and only then attaches a ContactAdapter, because the adapter's constructor
 * indexes the contact list that loadContacts fills. The adapter is backed by the fragment's own
 * contacts list, so filterContacts rebuilds that list from allContacts and then notifies the
 * adapter. The search view from the options menu calls filterContacts on every keystroke and on
 * close, and both list taps and the add button forward groupId to GroupsInviteFragment.
 */
package com.bradabex.faithshare;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bradabex.faithshare.util.CustomFont;
import com.bradabex.faithshare.util.CustomTypefaceSpan;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupAddInviteFragment extends BaseFragment{

    /**
     * Keys of each contact map built in loadContacts and read by the adapter and the invite
     * screen.
     */
    public static final String INVITE_FIRST_NAME = "firstName";

    public static final String INVITE_LAST_NAME = "lastName";

    public static final String INVITE_NAME = "name";

    public static final String INVITE_EMAIL = "email";

    public static final String INVITE_PROFILE_IMAGE = "profileImage";

    /**
     * ListView object.
     */
    protected ListView listView;

    /**
     * Holds a reference to the current groupId.
     */
    protected String groupId;

    /**
     * List of filtered contacts.
     */
    private List<Map<String, String>> contacts;

    /**
     * List of all contacts that can be invited.
     */
    private List<Map<String, String>> allContacts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        /**
         * Generate the rootView.
         */
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_groupaddinvite, container, false);

        /**
         * Custom set our title.
         */
        this.setHeaderTitle("INVITE MEMBERS");

        // groupId stays null when no arguments are given, and the null is still forwarded to the
        // invite screen.
        if(this.getArguments() != null && this.getArguments().containsKey("groupId")) {
            this.groupId = this.getArguments().getString("groupId");
        }

        // Without this the options menu, and with it the contact search view, would never be
        // created.
        this.setHasOptionsMenu(true);

        /**
         * Load all the contacts.
         */
        this.loadContacts();

        /**
         * Set the listView.
         */
        this.listView = (ListView)this.rootView.findViewById(R.id.listView);
        // loadContacts must already have filled contacts, since the adapter's constructor builds
        // its section index from that list only once.
        this.listView.setAdapter(new ContactAdapter());
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The position refers to the filtered list the adapter currently shows, not to
                // allContacts.
                Map<String, String> contact = ((ContactAdapter)adapterView.getAdapter()).getItem(position);

                Bundle bundle = new Bundle();
                // The map put in loadContacts is a HashMap, which is Serializable, so the cast
                // holds.
                bundle.putSerializable("contactData", (Serializable)contact);
                bundle.putString("groupId", groupId);

                /**
                 * Forward contact data to the invite screen.
                 */
                getMainActivity().loadFragment(GroupsInviteFragment.class, bundle);
            }
        });

        /**
         * Set click action of add button.
         */
        View btnAdd = this.rootView.findViewById(R.id.createNewBtn);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("groupId", groupId);

                /**
                 * Open the invite screen without contact data.
                 */
                getMainActivity().loadFragment(GroupsInviteFragment.class, bundle);
            }
        });

        return this.rootView;
    }

    /**
     * onCreateOptionsMenu.
     *
     * @param menu
     * @param inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        final SearchView search = (SearchView)item.getActionView();

        /**
         * Configure the search view.
         */
        search.setQueryHint("Filter Contacts");
        // getIdentifier looks up the platform's internal view id by name at run time.
        int id = search.getContext()
                .getResources()
                .getIdentifier("android:id/search_plate", null, null);
        View searchPlate = search.findViewById(id);
        searchPlate.setBackgroundResource(R.drawable.textfield_searchview);

        /**
         * Set the search icon.
         */
        int searchImgId = search.getResources().getIdentifier("android:id/search_button", null, null);
        // getIdentifier returns 0 when the name is not found, so the icon is replaced only if the
        // view exists.
        if (searchImgId > 0) {
            ImageView v = (ImageView) search.findViewById(searchImgId);
            v.setImageResource(R.drawable.action_search);
        }

        /**
         * Style the close button and hint.
         */
        try {
            // The close button is a private field of SearchView, so it is reached by reflection.
            Field searchField = SearchView.class.getDeclaredField("mCloseButton");
            if (searchField != null) {
                searchField.setAccessible(true);
                ImageView closeBtn = (ImageView) searchField.get(search);
                closeBtn.setImageResource(R.drawable.action_close);
            }
            int queryTextViewId = this.getResources().getIdentifier("android:id/search_src_text",
                    null, null);
            View autoComplete = search.findViewById(queryTextViewId);
            Class<?> clazz = Class.forName("android.widget.SearchView$SearchAutoComplete");
            // Index 1 of the three leading spaces is later replaced by the icon, giving e.g. "
            // [icon] Filter Contacts" with a space on each side of the icon.
            SpannableStringBuilder stopHint = new SpannableStringBuilder("   "); // for three letter gap
            stopHint.append("Filter Contacts");
            Drawable searchIcon = this.getResources().getDrawable(R.drawable.action_search);
            Method textSizeMethod = clazz.getMethod("getTextSize");
            Float rawTextSize = (Float) textSizeMethod.invoke(autoComplete);
            // The icon is drawn a quarter larger than the hint text, e.g. a text size of 16.0 px
            // gives a 20 px square icon.
            int textSize = (int) (rawTextSize * 1.25);
            searchIcon.setBounds(0, 0, textSize, textSize);
            stopHint.setSpan(new ImageSpan(searchIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            stopHint.setSpan(new CustomTypefaceSpan(CustomFont.getNexaBold(this.getActivity())),
                    0,
                    stopHint.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Method setHintMethod = clazz.getMethod("setHint", CharSequence.class);
            setHintMethod.invoke(autoComplete, stopHint);
        }
        catch(Exception e) {
            // Any reflection or lookup failure above lands here; the search view keeps its default
            // look and filtering still works.
            Log.e("search", "could not reset search icons", e);
        }

        /**
         * Handle close action.
         */
        search.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Restores the title cleared on focus, empties the query and shows every contact
                // again; returning false leaves the default close handling in place.
                setHeaderTitle("INVITE MEMBERS");
                search.setQuery("", false);
                filterContacts(null);
                return false;
            }
        });

        /**
         * Add Focus change listener.
         */
        search.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Only gaining focus changes the title; losing focus leaves it empty until the
                // search view is closed.
                if (b) {
                    setHeaderTitle("");
                }
            }
        });

        /**
         * Add listener.
         */
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false in both callbacks lets the SearchView carry on with its own
                // handling.
                filterContacts(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterContacts(newText);
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Filter contacts based on query.
     */
    public void filterContacts(String query) {
        // Needs listView with its adapter already set, which onCreateView does before the menu can
        // call this.
        ContactAdapter adapter = (ContactAdapter)this.listView.getAdapter();
        adapter.filterContacts(query);
    }

    /**
     * Load all contacts from cursor.
     */
    public void loadContacts() {
        // Each row of the Data table is one email or phone entry, so one person can come back as
        // several rows; linkedContacts merges them by display name and keeps the first-seen order,
        // which is the case-insensitive name order of the query.
        this.contacts = new ArrayList<Map<String, String>>();
        this.allContacts = new ArrayList<Map<String, String>>();
        LinkedHashMap<String, Map<String, String>> linkedContacts = new LinkedHashMap<String, Map<String, String>>();
        Cursor c = this.getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                null,
                "(" + ContactsContract.Data.MIMETYPE + "=? OR " +
                        ContactsContract.Data.MIMETYPE + "=?) and (" + ContactsContract.Data.DISPLAY_NAME_SOURCE + "=? or " +
                        ContactsContract.Data.DISPLAY_NAME_SOURCE + "=?)",
                new String[]{
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        String.valueOf(ContactsContract.DisplayNameSources.NICKNAME),
                        String.valueOf(ContactsContract.DisplayNameSources.STRUCTURED_NAME)
                },
                "LOWER(" + ContactsContract.Data.DISPLAY_NAME + ") ASC");
        int nameColumn = c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
        int dataColumn = c.getColumnIndex(ContactsContract.Data.DATA1);
        int mimeColumn = c.getColumnIndex(ContactsContract.Data.MIMETYPE);
        int photoColumn = c.getColumnIndex(ContactsContract.Data.PHOTO_URI);

        // The loop reads one data row per step; the cursor is closed only after every row is read
        // and the results copied.
        while(c.moveToNext()) {
            String displayName = c.getString(nameColumn);
            String mimeType = c.getString(mimeColumn);
            String profileImage = c.getString(photoColumn);
            String firstName = "";
            String lastName = "";

            /**
             * Set the first and last name according to first space. First name will
             * be everything before the first space, the last name will be everything
             * after the first space.
             */
            String[] splitDisplayName = displayName.split(" ");
            // "Mary Ann Smith" gives first name "Mary" and last name "Ann Smith"; a name made only
            // of spaces splits into an empty array, which the length checks guard against.
            if (splitDisplayName.length > 0) {
                firstName = splitDisplayName[0];
            }
            if (splitDisplayName.length > 1) {
                for(int i = 1; i < splitDisplayName.length; i++) {
                    lastName += splitDisplayName[i] + " ";
                }
                lastName = lastName.trim();
            }

            String data = c.getString(dataColumn);
            // Rows with a blank display name are dropped entirely.
            if(!displayName.trim().equals("")) {
                Map<String, String> contact;

                // Rows sharing a display name add to one map, so a later email row overwrites an
                // earlier email.
                if(linkedContacts.containsKey(displayName)) {
                    contact = linkedContacts.get(displayName);
                }
                else {
                    contact = new HashMap<String, String>();
                    contact.put(INVITE_FIRST_NAME, firstName);
                    contact.put(INVITE_LAST_NAME, lastName);
                    contact.put(INVITE_NAME, displayName);
                }
                // Phone rows add only name and photo; just email rows supply the email.
                if(mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) &&
                    data != null) {
                    // An email equal to the display name is skipped together with the rest of this
                    // row, so a contact whose only email is its own name never gets stored.
                    if (displayName.equalsIgnoreCase(data)) {
                        continue;
                    }
                    contact.put(INVITE_EMAIL, data);
                }
                if(profileImage != null && !profileImage.isEmpty()) {
                    contact.put(INVITE_PROFILE_IMAGE, profileImage);
                }
                // Re-putting an existing key keeps its original place in the LinkedHashMap.
                linkedContacts.put(displayName, contact);
            }
        }

        // Only merged contacts with a non-empty email are offered, so phone-only contacts are left
        // out.
        for(Map<String, String> contact : linkedContacts.values()) {
            if (contact.get(INVITE_EMAIL) != null &&
                !contact.get(INVITE_EMAIL).isEmpty()) {
                this.allContacts.add(contact);
            }
        }
        // contacts starts as the full list; later filtering always rebuilds it from allContacts.
        this.contacts.addAll(this.allContacts);

        c.close();
    }

    /**
     * ContactAdapter class. This class serves as the adapter for the contact
     * listView.
     */
    protected class ContactAdapter extends ArrayAdapter<Map<String, String>> implements SectionIndexer {

        /**
         * The same rounded placeholder is shown while loading, for a missing URI and on failure;
         * RGB_565 halves the memory of each cached bitmap.
         */
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(1000))
                .showImageOnLoading(R.drawable.contact_rounded)
                .showImageForEmptyUri(R.drawable.contact_rounded)
                .showImageOnFail(R.drawable.contact_rounded)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        /**
         * Letters offered to the fast-scroll index, in order.
         */
        String[] sections = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
                "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
        };

        /**
         * Maps a section letter to the list position of the first contact starting with that
         * letter.
         */
        Map<String, Integer> sectionMap;

        /**
         * Constructor.
         */
        public ContactAdapter() {
            // The adapter holds the fragment's contacts list itself, so changes made in
            // filterContacts show after notifyDataSetChanged.
            super(GroupAddInviteFragment.this.getActivity(),
                    R.layout.list_contact_singleline,
                    GroupAddInviteFragment.this.contacts);
            this.sectionMap = new HashMap<String, Integer>();
            int count = 0;
            String last = "";
            for(Map<String, String> contact : GroupAddInviteFragment.this.contacts) {
                // Names are sorted case-insensitively, so the first position of each initial is
                // recorded once, e.g. "adam", "Alice", "Bob" give A to 0 and B to 2.
                String l = contact.get(GroupAddInviteFragment.INVITE_NAME).substring(0, 1).toUpperCase();
                if (!l.equalsIgnoreCase(last)) {
                    this.sectionMap.put(l, count);
                    last = l;
                }
                count++;
            }
            /**
             * Sections without contacts point to the previous filled section.
             */
            int lastSet = 0;
            // Letters without contacts take the position of the nearest earlier filled letter,
            // e.g. C maps to 2 in the example above; letters before the first filled one map to 0.
            for(String section : sections) {
                if(sectionMap.containsKey(section)) {
                    lastSet = sectionMap.get(section);
                }
                else {
                    sectionMap.put(section, lastSet);
                }
            }

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolderItem viewHolderItem;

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
                convertView = inflater.inflate(R.layout.list_contact_singleline, parent, false);

                viewHolderItem = new ViewHolderItem();
                viewHolderItem.label = (TextView) convertView.findViewById(R.id.label);
                viewHolderItem.imageView = (ImageView) convertView.findViewById(R.id.imageView);

                convertView.setTag(viewHolderItem);
            }

            /**
             * Get the data for this position.
             */
            Map<String, String> contact = this.getItem(position);

            /**
             * Apply data to label.
             */
            viewHolderItem.label.setText(contact.get(INVITE_NAME));

            /**
             * Set the correct profile image.
             */
            if(contact.get(INVITE_PROFILE_IMAGE) != null) {
                ImageLoader.getInstance().displayImage(contact.get(INVITE_PROFILE_IMAGE),
                        viewHolderItem.imageView,
                        this.displayImageOptions);
            }
            else {
                ImageLoader.getInstance().displayImage("drawable://2130837629",
                        viewHolderItem.imageView,
                        this.displayImageOptions);
            }

            return convertView;
        }

        @Override
        public Object[] getSections() {
            return this.sections;
        }

        @Override
        public int getPositionForSection(int section) {
            // The map is filled once in the constructor from the unfiltered list, so fast scroll is
            // only enabled on that list.
            return this.sectionMap.get(sections[section]);
        }

        @Override
        public int getSectionForPosition(int i) {
            return 0;
        }

        /**
         * Filter our contacts based on query.
         */
        public void filterContacts(String query) {
            // Clearing the adapter's backing list first means every query, including an empty one,
            // starts from scratch.
            GroupAddInviteFragment.this.contacts.clear();

            if (query == null || query.isEmpty()) {
                GroupAddInviteFragment.this.contacts.addAll(GroupAddInviteFragment.this.allContacts);
                GroupAddInviteFragment.this.listView.setFastScrollEnabled(true);
            }
            else {
                for(Map<String, String> contact : GroupAddInviteFragment.this.allContacts) {
                    // Case-insensitive substring match on the full display name, e.g. "ann"
                    // matches both "Joanne Smith" and "Ann Lee".
                    if (contact.get(INVITE_NAME).toLowerCase().contains(query.toLowerCase())) {
                        GroupAddInviteFragment.this.contacts.add(contact);
                    }
                }
                GroupAddInviteFragment.this.listView.setFastScrollEnabled(false);
            }
            // Redraws the list from the rebuilt contacts list.
            this.notifyDataSetChanged();
        }
    }

    /**
     * ViewHolderItem class. This class is re-used for each row in the listview.
     */
    protected static class ViewHolderItem {
        /**
         * Views of one row, found once at inflation and reused when the row is recycled.
         */
        TextView label;
        ImageView imageView;
    }
}
