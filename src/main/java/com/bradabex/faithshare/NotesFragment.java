/*
 * Shows the notes stored for one contact as a list, with a single placeholder row when there are
 * none. Tapping a note opens EditNoteFragment to edit it, and the add menu item opens the same
 * screen to create a note. The contact comes from the fragment arguments in onCreateView, and
 * onResume refills the shared notes list from the database. NotesAdapter is built over that list
 * and also reads it directly. Each row shows the note body and date, plus an icon when the note
 * links to an action point whose definition names a drawable.
 */
package com.bradabex.faithshare;

import android.content.Context;
import android.os.Bundle;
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
import android.widget.TextView;

import com.bradabex.faithshare.db.ActionPoint;
import com.bradabex.faithshare.db.ActionPointDefinition;
import com.bradabex.faithshare.db.Contact;
import com.bradabex.faithshare.db.Note;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NotesFragment extends BaseFragment {

    protected ListView listView;
    protected Contact contact;

    protected List<Note> notes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_notes, container, false);

        // The "contact" argument is required in practice: if it is absent, contact stays null and
        // the name lookup just below throws. getArguments() must also be non-null here.
        if (getArguments().containsKey("contact"))
            contact = (Contact)getArguments().get("contact");

        TextView label = (TextView)rootView.findViewById(R.id.contactLabel);
        TextView subLabel = (TextView)rootView.findViewById(R.id.categoryLabel);
        label.setText(contact.getName());
        subLabel.setText(contact.getCategory());


        // The list starts empty and is filled in onResume. NotesAdapter is built over this same
        // instance, so later code clears and refills it rather than assigning a new list.
        notes = new ArrayList<Note>();
        listView = (ListView)rootView.findViewById(R.id.listView);
        listView.setAdapter(new NotesAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // With no notes, the only row is the placeholder from getCount, so position 0 has
                // no note behind it. This guard keeps a tap on the placeholder from indexing an
                // empty list.
                if (notes.size() > 0) {
                    Note note = notes.get(position);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("note", note);
                    bundle.putSerializable("contact", contact);

                    // Passing both the note and the contact lets the edit screen change an
                    // existing note; the add action below passes only the contact.
                    getMainActivity().loadFragment(EditNoteFragment.class, bundle);
                }

            }

        });

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, including the return from EditNoteFragment, so edits and new
        // notes appear. Clearing and re-adding keeps the adapter's backing list the same object.
        notes.clear();
        notes.addAll(Note.getByContactId(contact.getContactId()));
        ((NotesAdapter)listView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.add, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        int id = item.getItemId();

        if (id == R.id.action_add) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("contact", contact);
            getMainActivity().loadFragment(EditNoteFragment.class, bundle);
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    protected class NotesAdapter extends ArrayAdapter<Note> {


        public NotesAdapter() {

            super(getActivity(), R.layout.list_notes, notes);
        }

        @Override
        public int getCount() {

            // Reports one row when the list is empty so the no-results message can be drawn: 0
            // notes gives 1, and 3 notes gives 3.
            return notes.size() > 0 ? notes.size() : 1;

        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolderItem viewHolder;
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The placeholder view is never tagged with a ViewHolderItem, so the instanceof check
            // below rejects it when it is recycled. That forces a real list_notes row to be
            // inflated once notes exist.
            if (notes.size() == 0){
                // return nothing results template
                view = inflater.inflate(R.layout.list_actionpoint_noresults, parent,false);
                TextView label = (TextView)view.findViewById(R.id.label);
                label.setText("You have no notes for this contact.");

                return view;

            } else {

                if (view != null && view.getTag() instanceof ViewHolderItem) {
                    viewHolder = (ViewHolderItem)view.getTag();
                } else {
                    view = inflater.inflate(R.layout.list_notes, parent, false);

                    viewHolder = new ViewHolderItem();

                    viewHolder.label = (TextView)view.findViewById(R.id.label);
                    viewHolder.subLabel = (TextView)view.findViewById(R.id.subLabel);
                    viewHolder.iconImageView = (ImageView)view.findViewById(R.id.iconImageView);
                    view.setTag(viewHolder);
                }

                // getItem reads from notes, the list handed to the ArrayAdapter constructor.
                final Note note = getItem(position);

                if (note != null) {
                    viewHolder.label.setText(note.getBody());
                    // Formats the date as the full month name, the day and a four-digit year, and
                    // the label adds a "- " prefix.
                    SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy");
                    viewHolder.subLabel.setText("- " + formatter.format(note.getNoteDateTime()));

                    // set icon if note has action point id
                    // set invisible by default
                    viewHolder.iconImageView.setVisibility(View.INVISIBLE);

                    // Rows are recycled, so the icon was hidden first. It is shown only when the
                    // action point, its definition id, the definition and a non-empty icon name
                    // all exist; any missing link leaves it hidden.
                    if (note.getActionPointId() != null) {
                        ActionPoint actionPoint = ActionPoint.getById(note.getActionPointId());
                        if (actionPoint != null && actionPoint.getActionPointDefinitionId() != null) {
                            ActionPointDefinition actionPointDefinition =
                                    ActionPointDefinition.getById(actionPoint.getActionPointDefinitionId());

                            if (actionPointDefinition != null && actionPointDefinition.getIcon() != null &&
                                    !actionPointDefinition.getIcon().isEmpty()) {

                                try {
                                    // Dashes become underscores because Android drawable names
                                    // cannot contain dashes, so "a-b" is looked up as "a_b".
                                    String drawableName = actionPointDefinition.getIcon().replace("-", "_");

                                    // getIdentifier returns 0 when no drawable with that name
                                    // exists in the package.
                                    int resourceId =
                                            getResources().getIdentifier(drawableName, "drawable",
                                                    getMainApplication().getPackageName());

                                    viewHolder.iconImageView.setImageResource(resourceId);
                                    viewHolder.iconImageView.setVisibility(View.VISIBLE);

                                } catch (Exception e) {
                                    // Any exception here only logs, and the icon stays hidden from
                                    // the earlier reset.
                                    Log.e("note", "could not find action point icon: " +
                                            actionPointDefinition.getIcon());
                                }

                            }
                        }
                    }

                }
                return view;
            }
        }

    }
    /**
     * Caches a list_notes row's three subviews in the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    protected static class ViewHolderItem {
        ImageView iconImageView;
        TextView label;
        TextView subLabel;
    }

}
