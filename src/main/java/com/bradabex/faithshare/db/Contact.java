/*
 * A person tracked under an account, keyed by its string contactId and filled from feed data by
 * mergeJson. Notes, action points and action point instances refer to a contact by contact_id, and
 * delete removes them all before removing the contact row. The avatar bitmap is held only in
 * memory, while profile_image keeps the stored value from the feed. Equality uses contactId, and
 * hashing falls back to the row id when contactId is unset.
 */
package com.bradabex.faithshare.db;

import android.graphics.Bitmap;

import com.bradabex.faithshare.feeds.models.ContactJson;
import com.orm.BaseRecord;
import com.orm.dsl.Ignore;

import java.util.Date;
import java.util.List;

public class Contact extends BaseRecord<Contact>{

    private Date birthday;

    private String category;

    private String email;

    private String contactId;

    /**
     * Set from the JSON profile_image field; the underscore name carries through to its getter and
     * setter.
     */
    private String profile_image;

    private String phone;

    private String name;

    private String accountId;

    @Ignore
    private Bitmap avatarImage;

    public Contact(){

    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getProfile_image() {
        return profile_image;
    }

    public void setProfile_image(String profile_image) {
        this.profile_image = profile_image;
    }

    public Bitmap getAvatarImage() {
        return avatarImage;
    }

    public void setAvatarImage(Bitmap avatarImage) {
        this.avatarImage = avatarImage;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * Returns the account's contacts sorted by name.
     */
    public static List<Contact> getByAccountId(String accountId){
        return find(Contact.class, "account_id=?", new String[]{accountId}, null, "name asc", null);
    }

    public static Contact getByContactId(String contactId){
        return findOne(Contact.class, "contact_id=?", contactId);
    }

    /**
     * Children go first, all matched on contactId: notes, then instances, then action points.
     * Instances are deleted by contact_id directly, so their removal does not depend on
     * ActionPoint.delete running.
     */
    @Override
    public void delete(){
        Note.deleteAll(Note.class, "contact_id = ?", contactId);
        ActionPointInstance.deleteAll(ActionPointInstance.class, "contact_id = ?", contactId);
        ActionPoint.deleteAll(ActionPoint.class, "contact_id = ?", contactId);
        super.delete();
    }

    /**
     * Compares only contactId, which must be non-null on this object or a NullPointerException is
     * thrown.
     */
    @Override
    public boolean equals(Object o){
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Contact contact = (Contact) o;

        return contactId.equals(contact.contactId);

    }

    /**
     * Uses getId() when contactId is null, so a contact without a feed id still has a hash.
     */
    @Override
    public int hashCode() {
        return null == contactId ? getId().hashCode() : contactId.hashCode();
    }

    /**
     * Copies only values that are present; birthday needs only a non-null check, and the text
     * fields must also be non-empty. accountId never comes from JSON, so callers must set it.
     */
    public void mergeJson(ContactJson json){
        if (json.name != null && !json.name.isEmpty()) {
            setName(json.name);
        }

        if (json.email != null && !json.email.isEmpty()) {
            setEmail(json.email);
        }

        if (json.birthday != null){
            setBirthday(json.birthday);
        }

        if (json.phone != null && !json.phone.isEmpty()){
            setPhone(json.phone);
        }

        if (json.category != null && !json.category.isEmpty()){
            setCategory(json.category);
        }

        if (json.id != null && !json.id.isEmpty()){
            setContactId(json.id);
        }

        if (json.profile_image != null && !json.profile_image.isEmpty()){
            setProfile_image(json.profile_image);
        }
    }

}
