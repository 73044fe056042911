/*
 * Stores a note as a local database record and fills it from a server NoteJson. mergeJson copies
 * only the fields that are present, and splits a composite action point id of the form id:instance
 * into its two parts. Notes are looked up by note id or by contact. Equality and hashing both use
 * noteId alone, so two records with the same noteId count as one in sets and maps.
 */
package com.bradabex.faithshare.db;

import android.util.Log;

import com.bradabex.faithshare.feeds.models.NoteJson;
import com.orm.BaseRecord;

import java.util.Date;
import java.util.List;

public class Note extends BaseRecord<Note> {

    private Date noteDateTime;
    private String body;
    private String noteId;
    private Integer actionPointInstanceId;
    private String accountId;
    private String actionPointId;
    private String contactId;

    public Integer getActionPointInstanceId() {
        return actionPointInstanceId;
    }

    public void setActionPointInstanceId(Integer actionPointInstanceId) {
        this.actionPointInstanceId = actionPointInstanceId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getNoteId() {
        return noteId;
    }

    public void setNoteId(String noteId) {
        this.noteId = noteId;
    }

    public Date getNoteDateTime() {
        return noteDateTime;
    }

    public void setNoteDateTime(Date noteDateTime) {
        this.noteDateTime = noteDateTime;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getActionPointId() {
        return actionPointId;
    }

    public void setActionPointId(String actionPointId) {
        this.actionPointId = actionPointId;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    /**
     * Returns the one record whose note_id column matches; the column names are the snake_case
     * forms of the camelCase fields.
     */
    public static Note getByNoteId(String id) {
        return findOne(Note.class, "note_id=?", id);
    }

    /**
     * Lists a contact's notes ordered by note_date_time descending, so the newest note comes
     * first.
     */
    public static List<Note> getByContactId(String contact_id) {
        return find(
                Note.class,
                "contact_id=?",
                new String[]{ contact_id },
                null,
                "note_date_time desc",
                null
        );
    }

    /**
     * Overwrites a field only when the JSON carries a value, so a partial update keeps the rest of
     * the stored note. An empty id or action point id is ignored, but an empty body is applied.
     */
    public void mergeJson(NoteJson json) {
        if (json.id != null && !json.id.isEmpty())
            setNoteId(json.id);

        if (json.body != null)
            setBody(json.body);

        if (json.note_date_time != null)
            setNoteDateTime(json.note_date_time);

        if (json.action_point_instance_id != null) {
            setActionPointInstanceId(json.action_point_instance_id);
        }

        // A composite value overrides any action_point_instance_id set above. For example, "12:7"
        // gives action point id "12" and instance id 7, while "a:b:c" splits into three parts and
        // changes nothing.
        if (json.action_point_id != null && !json.action_point_id.isEmpty()) {
            if (json.action_point_id.contains(":")) {
                //this is an action point instance
                String[] parts = json.action_point_id.split(":");
                try {
                    if (parts.length == 2) {
                        // The id is set before the number is parsed, so "12:x" stores "12", logs
                        // the failed parse and leaves the instance id as it was.
                        setActionPointId(parts[0]);
                        setActionPointInstanceId(new Integer(parts[1]));
                    }
                } catch (Exception e) {
                    Log.e("note", "could not set action point id", e);
                }
            }
            else {
                setActionPointId(json.action_point_id);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Note note = (Note) o;

        if (!noteId.equals(note.noteId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return noteId.hashCode();
    }
}
