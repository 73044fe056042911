/*
 * A group the account belongs to, stored as its own table and keyed by the pair of accountId and
 * groupId. mergeJson takes only the id and title from the feed, so accountId has to be set by the
 * caller before the record can be used for equality or the account queries.
 */
package com.bradabex.faithshare.db;

import com.bradabex.faithshare.feeds.models.GroupJson;
import com.orm.BaseRecord;

import java.util.List;

public class GroupIn extends BaseRecord<GroupIn> implements Group {

    private String groupId;

    private String title;

    private String accountId;

    public GroupIn(){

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
     * Finds one membership by account and group together.
     */
    public static GroupIn getByAccountAndGroup(String accountId, String groupId){
        return findOne(GroupIn.class, "account_id = ? and group_id=?", accountId, groupId);
    }

    /**
     * Returns the account's groups sorted by title.
     */
    public static List<GroupIn> getByAccount(String accountId){
        return find(GroupIn.class, "account_id=?", new String[]{accountId}, null, "title asc", null);
    }

    /**
     * The same groupId under two accounts counts as two records. Both ids must be non-null on this
     * object, or a NullPointerException is thrown.
     */
    @Override
    public boolean equals(Object o){
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GroupIn groupIn = (GroupIn) o;

        if(!accountId.equals(groupIn.accountId)){
            return false;
        } else if(!groupId.equals(groupIn.groupId)){
            return false;
        }
        return true;

    }

    /**
     * Combines groupId and accountId with the factor 31, consistent with equals.
     */
    @Override
    public int hashCode() {
        int result = groupId.hashCode();
        result = 31 * result + accountId.hashCode();
        return result;
    }

    /**
     * The id and title are set only when they are non-null and non-empty.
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
