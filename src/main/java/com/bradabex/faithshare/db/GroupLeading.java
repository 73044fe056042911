/*
 * A group the account leads, kept in a table separate from GroupIn but with the same shape and
 * rules. Records are keyed by the pair of accountId and groupId, and mergeJson fills only id and
 * title from the feed, so the caller supplies accountId.
 */
package com.bradabex.faithshare.db;

import com.bradabex.faithshare.feeds.models.GroupJson;
import com.orm.BaseRecord;

import java.util.List;

public class GroupLeading extends BaseRecord<GroupLeading> implements Group{

    private String groupId;

    private String title;

    private String accountId;

    public GroupLeading(){

    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * Finds one led group by account and group together.
     */
    public static GroupLeading getByAccountAndGroup(String accountId, String groupId){
        return findOne(GroupLeading.class, "account_id = ? and group_id=?", accountId, groupId);
    }

    /**
     * Returns the account's led groups sorted by title.
     */
    public static List<GroupLeading> getByAccount(String accountId){
        return find(GroupLeading.class, "account_id=?", new String[]{accountId}, null, "title asc", null);
    }

    /**
     * Both accountId and groupId must match, and both must be non-null on this object, or a
     * NullPointerException is thrown.
     */
    @Override
    public boolean equals(Object o){
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GroupLeading groupLeading = (GroupLeading) o;

        if(!accountId.equals(groupLeading.accountId)){
            return false;
        } else if(!groupId.equals(groupLeading.groupId)){
            return false;
        }
        return true;

    }

    /**
     * Hashes the same pair as equals using the factor 31.
     */
    @Override
    public int hashCode() {
        int result = groupId.hashCode();
        result = 31 * result + accountId.hashCode();
        return result;
    }

    /**
     * Leaves each field unchanged when the JSON value is null or empty.
     */
    public void mergeJson(GroupJson json){
        if (json.id != null && !json.id.isEmpty()){
            setGroupId(json.id);
        }

        if (json.title != null && !json.title.isEmpty()){
            setTitle(json.title);
        }
    }
}
