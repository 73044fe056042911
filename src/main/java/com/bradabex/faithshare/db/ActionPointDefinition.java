/*
 * A template for action points, owned either by an account (accountId) or by a contact category
 * (contactCategoryId), and ordered by priority. Records are found by their string
 * actionPointDefinitionId combined with the owner, and mergeJson fills text fields from the same
 * ActionPointJson payload that ActionPoint uses. Priority and owner are never taken from JSON;
 * callers set them, and getNextPriority offers a value for a new account-owned definition.
 * Equality and hashing use actionPointDefinitionId alone.
 */
package com.bradabex.faithshare.db;

import com.bradabex.faithshare.feeds.models.ActionPointJson;
import com.orm.BaseRecord;

import java.util.List;

public class ActionPointDefinition extends BaseRecord<ActionPointDefinition>{

    private String actionPointDefinitionId;

    private String accountId;

    /**
     * Holds the owning ContactCategory's row id; ContactCategory.delete removes definitions whose
     * contact_category_id matches its getId(). As a primitive it is 0 when unset.
     */
    private long contactCategoryId;

    /**
     * List queries sort ascending on this, so a lower number comes first.
     */
    private Integer priority;

    private String recurrence;

    private String resource;

    private String title;

    private String description;

    private String icon;

    public ActionPointDefinition(){

    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getActionPointDefinitionId() {
        return actionPointDefinitionId;
    }

    public void setActionPointDefinitionId(String actionPointDefinitionId) {
        this.actionPointDefinitionId = actionPointDefinitionId;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(String recurrence) {
        this.recurrence = recurrence;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getContactCategoryId() {
        return contactCategoryId;
    }

    public void setContactCategoryId(long contactCategoryId) {
        this.contactCategoryId = contactCategoryId;
    }

    /**
     * The long id is turned into a string because query arguments are strings, so category 7 is
     * matched as "7".
     */
    public static ActionPointDefinition getByContactCategoryAndId(long contactCategoryId, String id){
        return ActionPointDefinition.findOne(ActionPointDefinition.class, "contact_category_id = ? and action_point_definition_id = ?", "" + contactCategoryId, id);
    }

    public static ActionPointDefinition getByAccountAndId(String accountId, String id){
        return ActionPointDefinition.findOne(ActionPointDefinition.class, "account_id = ? and action_point_definition_id = ?", accountId, id);
    }

    public static ActionPointDefinition getById(String id){
        return ActionPointDefinition.findOne(ActionPointDefinition.class, "action_point_definition_id = ?", id);
    }

    /**
     * Returns the definitions owned by contact categories (no account), lowest priority first.
     */
    public static List<ActionPointDefinition> getByContactCategory(){
        return find(ActionPointDefinition.class, "account_id is null", null, null, "priority asc", null);
    }

    public static List<ActionPointDefinition> getByAccount(String accountId){
        return find(ActionPointDefinition.class, "account_id=?", new String[]{accountId}, null, "priority asc", null);
    }

    /**
     * One past the highest stored value, so a new definition sorts last: with priorities 1, 2 and 5
     * it returns 6, and with none it returns 1.
     */
    public static int getNextPriority(String accountId){
        List<ActionPointDefinition> defs = getByAccount(accountId);
        return defs.isEmpty() ? 1 : defs.get(defs.size() - 1).getPriority() + 1;
    }

    /**
     * Compares only actionPointDefinitionId, which must be non-null on this object or a
     * NullPointerException is thrown.
     */
    @Override
    public boolean equals(Object o){
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ActionPointDefinition that = (ActionPointDefinition) o;

        return actionPointDefinitionId.equals(that.actionPointDefinitionId);

    }

    /**
     * Matches equals by hashing the same id, which must also be non-null here.
     */
    @Override
    public int hashCode() {
        return actionPointDefinitionId.hashCode();
    }

    /**
     * Copies id, title, recurrence, resource, icon and description when they are non-null and
     * non-empty; the other fields keep their current values.
     */
    public void mergeJson(ActionPointJson json){
        if (json.id != null && !json.id.isEmpty()){
            setActionPointDefinitionId(json.id);
        }

        if (json.title != null && !json.title.isEmpty()){
            setTitle(json.title);
        }

        if (json.recurrence != null && !json.recurrence.isEmpty()){
            setRecurrence(json.recurrence);
        }

        if (json.resource != null && !json.resource.isEmpty()){
            setResource(json.resource);
        }

        if (json.icon != null && !json.icon.isEmpty()){
            setIcon(json.icon);
        }

        if (json.description != null && !json.description.isEmpty()){
            setDescription(json.description);
        }
    }


}
