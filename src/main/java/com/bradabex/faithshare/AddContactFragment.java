/*
 * Lists the device's contacts that have a phone number or email so the user can pick one, with a
 * search box that filters the list as the user types. Loading starts in onCreateView, or in
 * onRequestPermissionsResult once the contacts permission is granted. loadContacts reads the
 * contacts provider, merges rows by display name and hands the result to ContactAdapter. The
 * fragment and its adapter share two lists: allContacts holds everything loaded, and contacts is
 * the adapter's backing list, which filtering clears and refills in place. Picking a row opens
 * EditContactFragment with the chosen contact in a bundle; the create button opens it with none.
 */
package com.bradabex.faithshare;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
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
import android.widget.Toast;

import com.bradabex.faithshare.db.Contact;
import com.bradabex.faithshare.util.CustomFont;
import com.bradabex.faithshare.util.CustomTypefaceSpan;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddContactFragment extends BaseFragment {

    /**
     * Backing list of ContactAdapter; filtering changes its contents in place, and only
     * loadContacts replaces it, building a new adapter at the same time.
     */
    private List<Contact> contacts;
    /**
     * Every contact kept by loadContacts; filtering reads from it and never changes it.
     */
    private List<Contact> allContacts;
    protected ListView listView;
    /**
     * Request code matched in onRequestPermissionsResult to tell this request apart from any
     * other.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_addcontact, container, false);
        setHeaderTitle("ADD CONTACT");
        setHasOptionsMenu(true);

        //List View
        listView = (ListView) rootView.findViewById(R.id.listView);

        // Runtime permission is needed only from Android 6.0 on; older versions grant it at
        // install, so the contacts load at once. Otherwise the list stays empty until the result
        // callback runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(getMainActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.READ_CONTACTS},
                    PERMISSIONS_REQUEST_READ_CONTACTS);
        } else {
            loadContacts();
        }


        //Create Button
        View btnCreateNew = rootView.findViewById(R.id.createNewBtn);
        btnCreateNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null bundle opens the editor with no contact, for a new entry.
                getMainActivity().loadFragment(EditContactFragment.class, null);
            }
        });

        return rootView;

    }


    // Callback with the request from calling requestPermissions(...)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // An empty result array means the request was interrupted, so it is handled like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted
                loadContacts();
            } else {
                // The list keeps no adapter in this case, which filterContacts checks for.
                Toast.makeText(getMainActivity(), "Until you grant the permission, we canot display the names", Toast.LENGTH_SHORT).show();
            }
            return;
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        //Search
        inflater.inflate(R.menu.search, menu);
        final SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();

        search.setQueryHint("Filter Contacts");

        final MenuItem myActionMenuItem = menu.findItem(R.id.action_search);

        //Background of the expanded search bar
        int id = search.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        // The framework's own search views are found by looking up their resource names at run
        // time.
        View plate = search.findViewById(id);
        plate.setBackgroundResource(R.drawable.textfield_searchview);

        //replace the search icon
        int searchImgId = search.getResources().getIdentifier("android:id/search_button", null, null);
        // getIdentifier returns 0 when the name is unknown, so the icon is replaced only where the
        // view exists.
        if (searchImgId > 0) {
            ImageView v = (ImageView) search.findViewById(searchImgId);
            v.setImageResource(R.drawable.action_search);
        }


        try {   //get the close button and change the icon
            // The close button has no public id, so the private field is read by reflection;
            // getDeclaredField throws when the field is absent, and the catch below then keeps the
            // default icon.
            final Field searchField = SearchView.class.getDeclaredField("mCloseButton");
            if (searchField != null) {
                searchField.setAccessible(true);
                ImageView closeBtn = (ImageView) searchField.get(search);
                closeBtn.setImageResource(R.drawable.action_close);
            }

            int textViewID = getResources().getIdentifier("android:id/search_src_text", null, null);
            final View autoComplete = search.findViewById(textViewID);
            final Class<?> clazz = Class.forName("android.widget.SearchView$SearchAutoComplete");

            // The hint starts with three spaces; the span from 1 to 2 turns the middle space into
            // the search icon, leaving one space on each side of it.
            final SpannableStringBuilder stopHint = new SpannableStringBuilder("   ");
            stopHint.append("Filter Contacts");
            final Drawable searchIcon = getResources().getDrawable(R.drawable.action_search);
            final Method textSizeMethod = clazz.getMethod("getTextSize");
            // The icon is 1.25 times the text size, e.g. a 40 px text size gives a 50 x 50 px
            // icon.
            final int textSize = (int) (((Float) textSizeMethod.invoke(autoComplete)).floatValue() * 1.25);
            searchIcon.setBounds(0, 0, textSize, textSize);
            stopHint.setSpan(new ImageSpan(searchIcon), 1, 2, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The custom typeface covers the whole hint, icon slot included.
            stopHint.setSpan(new CustomTypefaceSpan(CustomFont.getNexaBold(getActivity())), 0, stopHint.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            Method setHintMethod = clazz.getMethod("setHint", CharSequence.class);
            setHintMethod.invoke(autoComplete, stopHint);
        } catch (final Exception e) {
            // Any failure in this block leaves the remaining default icons and hint in place; the
            // listeners below are still attached.
            Log.e("search", "could not reset search icons", e);
        }

        search.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                //restore the title and show all contacts again
                setHeaderTitle("ADD CONTACT");
                // The query is cleared without submitting, so onQueryTextSubmit does not fire.
                search.setQuery("", false);
                filterContacts(null);
                // Returning false lets SearchView run its own close behavior as well.
                return false;
            }
        });

        search.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // The header title is cleared while the search field has focus and set again in
                // onClose.
                if (hasFocus) {
                    setHeaderTitle("");
                }
            }
        });

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterContacts(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke refilters the list, so submitting only repeats the current
                // filter.
                filterContacts(newText);
                return false;
            }

        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    public void filterContacts(String keyword) {
        // Without the contacts permission no list was loaded, so there is nothing to filter.
        if (listView.getAdapter() != null)
            ((ContactAdapter) listView.getAdapter()).filterContacts(keyword);
    }


    public void loadContacts() {

        // Fresh lists on each call, so a second load replaces the earlier result instead of
        // appending to it.
        contacts = new ArrayList<>();
        allContacts = new ArrayList<>();
        // Keyed by display name in query order, so all rows of one person merge into one Contact
        // and the sorted order is kept; two people with the same display name also end up as one
        // entry.
        LinkedHashMap<String, Contact> linkedContacts = new LinkedHashMap<String, Contact>();

        // Keeps only email and phone rows whose display name comes from a nickname or a structured
        // name.
        String SELECTION = "(" + ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?) and (" +
                ContactsContract.Data.DISPLAY_NAME_SOURCE + "=? or " + ContactsContract.Data.DISPLAY_NAME_SOURCE + "=?)";

        String[] SELECTION_ARG = new String[]
                {
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        String.valueOf(ContactsContract.DisplayNameSources.NICKNAME),
                        String.valueOf(ContactsContract.DisplayNameSources.STRUCTURED_NAME)
                };

        // Case-insensitive order by name; ContactAdapter relies on this order to find where each
        // letter starts.
        String SORT_ORDER =
                "LOWER(" + ContactsContract.Data.DISPLAY_NAME_PRIMARY + ") ASC";


        // A null projection returns every column of the Data view, so all the indexes below
        // resolve.
        Cursor c = getActivity().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, null, SELECTION,
                SELECTION_ARG, SORT_ORDER);

        int contactNameIndex = c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME_PRIMARY);
        int imageIndex = c.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);
        // Phone.NUMBER and Email.DATA name the same generic data column, so both variables read
        // one value; the MIME type decides whether it is a number or an address.
        int mobileIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        int emailIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
        int mimeTypeIndex = c.getColumnIndex(ContactsContract.Data.MIMETYPE);

        while (c.moveToNext())
        {
            String contactName = c.getString(contactNameIndex);
            String profileImage = c.getString(imageIndex);
            String mimeType = c.getString(mimeTypeIndex);
            String email = c.getString(emailIndex);
            String mobile = c.getString(mobileIndex);
            Contact contact;
            // Later rows for the same name overwrite earlier values, so a contact with two numbers
            // keeps the last one read.
            if (linkedContacts.containsKey(contactName))
                contact = linkedContacts.get(contactName);
            else {
                contact = new Contact();
                contact.setName(contactName);
                linkedContacts.put(contactName, contact);
            }

            if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) &&
                    email != null) {
                // An email equal to the display name is skipped, and continue also skips this
                // row's photo.
                if (contactName.equalsIgnoreCase(email))
                    continue;
                contact.setEmail(email);
            }
            if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) &&
                    mobile != null) {
                //Ignore phone numbers that start with # like voicemail
                if (mobile.startsWith("#"))
                    continue;
                contact.setPhone(mobile);
            }

            // Only non-empty photo URIs are stored, so getView sees either null or a usable value.
            if (profileImage != null && !profileImage.isEmpty())
                contact.setProfile_image(profileImage);
        }

        //There might be some contacts imported by social networks
        //They do not have phones or emails
        //skip them from displaying
        for (Contact contact : linkedContacts.values()) {
            // Merged entries whose rows were all skipped above have neither value and are dropped
            // here.
            if ((contact.getPhone() != null && !contact.getPhone().isEmpty()) ||
                    (contact.getEmail() != null && !contact.getEmail().isEmpty()))
                allContacts.add(contact);
        }

        // ContactAdapter computes its sections from contacts in its constructor, so the list must
        // be filled before the adapter is built.
        contacts.addAll(allContacts);
        c.close();

        listView.setAdapter(new ContactAdapter());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // The item comes from the adapter, so after filtering the position refers to the
                // filtered list.
                Contact contact = ((ContactAdapter)parent.getAdapter()).getItem(position);

                Bundle bundle = new Bundle();
                bundle.putSerializable("contact", contact);

                getMainActivity().loadFragment(EditContactFragment.class, bundle);


            }

        });
    }

    /**
     * The section positions are computed once from the full list and are not recomputed when the
     * list is filtered, so fast scroll is offered on the full list only.
     */
    protected class ContactAdapter extends ArrayAdapter<Contact> implements SectionIndexer {

        DisplayImageOptions displayImageOptions;
        /**
         * The 26 fast-scroll sections; names starting with any other character get a map entry but
         * no section.
         */
        String[] sections = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

        /**
         * First list position for each letter; after the constructor it holds all 26 letters.
         */
        Map<String, Integer> sectionMap = new HashMap<String, Integer>();

        public ContactAdapter() {
            super(getActivity(), R.layout.list_contact_singleline, contacts);

            // Round images with one placeholder for loading, a missing URI and failure; RGB_565
            // uses 2 bytes per pixel instead of 4 and has no alpha.
            displayImageOptions = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(1000))
                    .showImageOnLoading(R.drawable.contact_rounded)
                    .showImageForEmptyUri(R.drawable.contact_rounded)
                    .showImageOnFail(R.drawable.contact_rounded)
                    .cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

            // First pass: records the position where each new initial first appears, relying on
            // the list being sorted by name.
            int maxPos = 0;
            String current = "";
            for (Contact contact : contacts) {
                String name = contact.getName().substring(0, 1).toUpperCase();
                if (!name.equalsIgnoreCase(current)) {
                    //Forward
                    sectionMap.put(name, maxPos);
                    current = name;
                }
                maxPos++;
            }
            // Second pass: a letter with no contacts points at the last earlier letter that has
            // some, or at 0. Example: Anna, Ben, Bob, Dan give A=0, B=1, D=3; then C=1 and E to
            // Z=3.
            int next = 0;
            for(String section : sections) {

                if (sectionMap.containsKey(section)) {
                    next = sectionMap.get(section);
                }
                else
                    sectionMap.put(section, next);

            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolderItem viewHolder;
            LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A convertView without a ViewHolderItem tag is not reused; a new row is inflated
            // instead.
            if (convertView != null && convertView.getTag() instanceof ViewHolderItem) {
                viewHolder = (ViewHolderItem) convertView.getTag();
                // On reuse the image view is first given a fixed drawable image, so a contact
                // without a photo does not keep the photo this row showed before.
                ImageLoader.getInstance().displayImage("drawable://2130837629", viewHolder.imageView, displayImageOptions);
                // reuse an existing view
            } else {
                // create a new view
                convertView = li.inflate(R.layout.list_contact_singleline, parent, false);

                ViewHolderItem vhi = new ViewHolderItem();
                vhi.label = (TextView) convertView.findViewById(R.id.label);
                vhi.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                convertView.setTag(vhi);

                viewHolder = vhi;

            }

            Contact contact = getItem(position);
            viewHolder.label.setText(contact.getName());
            // Without a photo URI the image view keeps whatever image it already shows.
            if (contact.getProfile_image() != null)
                ImageLoader.getInstance().displayImage(contact.getProfile_image(), viewHolder.imageView, displayImageOptions);

            return convertView;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // Every letter has an entry after the constructor, so for an index from 0 to 25 the
            // lookup never returns null.
            return sectionMap.get(sections[sectionIndex]);
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        /**
         * Refills the shared backing list. An empty or null keyword restores all contacts and
         * turns fast scroll on. Any other keyword keeps names containing it, ignoring case, and
         * turns fast scroll off, since the section positions belong to the full list.
         */
        public void filterContacts(String str) {

            // The list the ArrayAdapter was built with is cleared and refilled, and
            // notifyDataSetChanged then redraws the rows without a new adapter.
            contacts.clear();
            if (str == null || str.isEmpty()) {
                contacts.addAll(allContacts);
                listView.setFastScrollEnabled(true);
            }
            else {
                for (Contact contact : allContacts) {
                    // Example: the keyword an keeps Anna and Dan but not Bob.
                    if (contact.getName().toLowerCase().contains(str.toLowerCase())) {
                        contacts.add(contact);
                    }
                }
                listView.setFastScrollEnabled(false);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's two child views in its tag so getView does not look them up again; being
     * static, it holds no reference to the fragment.
     */
    protected static class ViewHolderItem {
        ImageView imageView;
        TextView label;
    }

}
