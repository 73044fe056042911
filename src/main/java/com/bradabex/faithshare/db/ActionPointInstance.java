/*
 * A single dated occurrence of an action point for a contact within an account. Each instance
 * keeps the plain ids (accountId, contactId, actionPointId) that its queries filter on, next to
 * object references whose setters fill those ids. The active queries exclude the status held in
 * Constants.ACTION_POINT_STATUS_INACTIVE and hidden rows, earliest first, and groupByDate builds
 * per-day counts from them. Identity is the pair of actionPointId and the numeric
 * actionPointInstanceId, which is unique only within its action point.
 */
package com.bradabex.faithshare.db;

import com.bradabex.faithshare.Constants;
import com.bradabex.faithshare.feeds.models.ActionPointInstanceJson;
import com.orm.BaseRecord;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionPointInstance extends BaseRecord<ActionPointInstance>{

    private Date dateTime;

    private String accountId;

    private String contactId;

    private String actionPointId;

    private String status;

    /**
     * Starts as false, so a new instance is visible; the active queries match hidden against "0".
     */
    private Boolean hidden = false;

    /**
     * The object references below are filled by their setters, which also copy the referenced id
     * into the matching id field used by the queries.
     */
    private Contact contact;

    private ActionPoint actionPoint;

    private Account account;

    private Integer actionPointInstanceId;

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ActionPointInstance(){

    }

    public Contact getContact() {
        return contact;
    }

    /**
     * The contact must be non-null, since its contactId is read at once; the same holds for
     * setAccount and setActionPoint.
     */
    public void setContact(Contact contact) {
        this.contact = contact;
        this.contactId = contact.getContactId();
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
        this.accountId = account.getAccountId();
    }

    public void setActionPoint(ActionPoint actionPoint){
        this.actionPoint = actionPoint;
        this.actionPointId = actionPoint.getActionPointId();
    }

    public ActionPoint getActionPoint(){
        return actionPoint;
    }

    public String getActionPointId() {
        return actionPointId;
    }

    public Integer getActionPointInstanceId() {
        return actionPointInstanceId;
    }

    public void setActionPointInstanceId(Integer actionPointInstanceId) {
        this.actionPointInstanceId = actionPointInstanceId;
    }

    /**
     * The instance id becomes a string for the query, so 12 is matched as "12" and a null id as
     * "null".
     */
    public static ActionPointInstance getByActionPointAndId(String actionPointId, Integer actionPointInstanceId){
        return findOne(ActionPointInstance.class, "action_point_id=? and action_point_instance_id=?", actionPointId, "" + actionPointInstanceId);
    }

    public static List<ActionPointInstance> getByActionPoint(String actionPointId){
        return find(ActionPointInstance.class, "action_point_id=?", actionPointId);
    }

    public static List<ActionPointInstance> getActiveByAccount(Account account){
        return getActiveByAccount(account.getAccountId());
    }

    /**
     * Rows with a null status are also left out, because in SQL a comparison with NULL using <> is
     * never true.
     */
    public static List<ActionPointInstance> getActiveByAccount(String accountId){
        return find(ActionPointInstance.class, "account_id = ? and status <> ? and hidden = ?", new String[]{accountId, Constants.ACTION_POINT_STATUS_INACTIVE, "0"}, null, "date_time asc", null);
    }

    public static List<ActionPointInstance> getActiveByContact(String contactId){
        return find(ActionPointInstance.class, "contact_id = ? and status <> ? and hidden = ?", new String[]{contactId, Constants.ACTION_POINT_STATUS_INACTIVE, "0"}, null, "date_time asc", null);
    }

    /**
     * Bulk-deletes the instances that a contact has for one action point, matching both ids
     * together.
     */
    public static void deleteContactAndActionPoint(String contactId, String actionPointId){
        deleteAll(ActionPointInstance.class, "contact_id = ? and action_point_id=?", contactId, actionPointId);
    }

    public static void cleanup(){
        // delete all instances without an action point id
        deleteAll(ActionPointInstance.class, "action_point_id IS NULL");
    }

    /**
     * Counts the account's active instances from the start of today onward, keyed by day. Keys use
     * the pattern y-M-d, which gives month and day without leading zeros, so sorting the keys as
     * strings does not give date order.
     */
    public static Map<String, Integer> groupByDate(String accountId) {

        Map<String, Integer> rows = new HashMap<>();

        List<ActionPointInstance> items = getActiveByAccount(accountId);

        // Midnight of the current day in the default time zone is the cutoff, so earlier instances
        // are skipped and everything from today on is counted.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        SimpleDateFormat format = new SimpleDateFormat("y-M-d");
        for(ActionPointInstance item: items){

            // Every active instance needs a dateTime here, or this line throws
            // NullPointerException.
            if(!item.getDateTime().before(cal.getTime())) {
                String key = format.format(item.getDateTime());
                // Adds one to the day's count, or starts it at 1; three instances on one day yield
                // a value of 3 for that key.
                if (rows.containsKey(key)) {
                    rows.put(key, rows.get(key) + 1);
                } else {
                    rows.put(key, 1);
                }
            }
        }

        return rows;
    }

    /**
     * The Integer id and the Boolean hidden are taken whenever they are non-null, so an explicit
     * false unhides a row; status must also be non-empty.
     */
    public void mergeJson(ActionPointInstanceJson json){

        if (json.status != null && !json.status.isEmpty()){
            setStatus(json.status);
        }

        if (json.id != null){
            setActionPointInstanceId(json.id);
        }

        if (json.date_time != null){
            setDateTime(json.date_time);
        }

        if (json.hidden != null){
           setHidden(json.hidden);
        }
    }

    /**
     * Both ids must match, and both must be non-null on this object, or a NullPointerException is
     * thrown.
     */
    @Override
    public boolean equals(Object o){
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ActionPointInstance that = (ActionPointInstance) o;

        if(! actionPointId.equals(that.actionPointId)){
            return false;
        } else if (!actionPointInstanceId.equals(that.actionPointInstanceId)) {
            return false;
        }

        return true;
    }

    /**
     * Combines the two ids used by equals with the usual factor of 31, so equal pairs hash the
     * same.
     */
    @Override
    public int hashCode() {
        int result = actionPointInstanceId.hashCode();
        result = 31 * result + actionPointId.hashCode();
        return result;
    }


}
