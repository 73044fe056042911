/*
 * A member record keyed by its string memId and filled from feed data by mergeJson, which maps the
 * JSON first_name, last_name, mem_id and profile_image fields. Members are not tied to an account
 * here: getMembers returns the whole table. Equality uses memId, and hashing falls back to the row
 * id when memId is unset.
 */
package com.bradabex.faithshare.db;

import com.bradabex.faithshare.feeds.models.MemberJson;
import com.orm.BaseRecord;

import java.util.List;

public class Member extends BaseRecord<Member>{

    private String firstName;

    private String lastName;

    private String memId;

    private String profileImage;

    public Member(){

    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMemId() {
        return memId;
    }

    public void setMemId(String memId) {
        this.memId = memId;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    /**
     * Passes no where clause, so every stored member is returned in no set order.
     */
    public static List<Member> getMembers(){
        return find(Member.class, null);
    }

    public static Member getByMemId(String memId){
        return findOne(Member.class, "mem_id=?", memId);
    }

    /**
     * Only the member row is removed; nothing else is deleted with it.
     */
    @Override
    public void delete(){
        super.delete();
    }

    /**
     * Compares only memId, which must be non-null on this object or a NullPointerException is
     * thrown.
     */
    @Override
    public boolean equals(Object o){
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Member member = (Member) o;

        return memId.equals(member.memId);

    }

    /**
     * Uses getId() when memId is null, so a member without a feed id still has a hash.
     */
    @Override
    public int hashCode() {
        return null == memId ? getId().hashCode() : memId.hashCode();
    }

    /**
     * Each text field is overwritten only by a non-null, non-empty value, so a partial payload
     * keeps existing names and image.
     */
    public void mergeJson(MemberJson json){
        if (json.first_name != null && !json.first_name.isEmpty()) {
            setFirstName(json.first_name);
        }

        if (json.last_name != null && !json.last_name.isEmpty()) {
            setLastName(json.last_name);
        }

        if (json.mem_id != null && !json.mem_id.isEmpty()){
            setMemId(json.mem_id);
        }

        if (json.profile_image != null && !json.profile_image.isEmpty()){
            setProfileImage(json.profile_image);
        }
    }

}
