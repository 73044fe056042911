/*
 * A locally stored action point that belongs to one contact and may point to an action point
 * definition through actionPointDefinitionId. Rows are created and refreshed from feed data by
 * mergeJson, which only overwrites fields that have a value, and are looked up by their string
 * actionPointId rather than the ORM row id. Deleting an action point also deletes its
 * ActionPointInstance rows, because those reference it by action_point_id. Equality and hashing
 * use actionPointId alone, so two loaded copies of the same action point count as one in sets and
 * maps.
 */
package com.bradabex.faithshare.db;

import com.bradabex.faithshare.feeds.models.ActionPointJson;
import com.orm.BaseRecord;

import java.util.Date;
import java.util.List;

public class ActionPoint extends BaseRecord<ActionPoint>{

    private Date dateStart;

    private Date dateEnd;

    private String actionPointId;

    private String recurrence;

    private String status;

    private String title;

    private String description;

    private String actionPointDefinitionId;

    private String contactId;

    public ActionPoint(){}

    public Date getDateStart() {
        return dateStart;
    }

    public void setDateStart(Date dateStart) {
        this.dateStart = dateStart;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(Date dateEnd) {
        this.dateEnd = dateEnd;
    }

    public String getActionPointId() {
        return actionPointId;
    }

    public void setActionPointId(String actionPointId) {
        this.actionPointId = actionPointId;
    }

    public String getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(String recurrence) {
        this.recurrence = recurrence;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public String getActionPointDefinitionId() {
        return actionPointDefinitionId;
    }

    public void setActionPointDefinitionId(String actionPointDefinitionId) {
        this.actionPointDefinitionId = actionPointDefinitionId;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    /**
     * Instances are removed first, matched by action_point_id, so no instance is left referring to
     * an action point that no longer exists.
     */
    @Override
    public void delete(){
        ActionPointInstance.deleteAll(ActionPointInstance.class, "action_point_id = ?", actionPointId);
        super.delete();
    }

    /**
     * Queries use the snake_case column names of the camelCase fields, here contactId as
     * contact_id.
     */
    public static List<ActionPoint> getByContactId(String contactId){
        return find(ActionPoint.class, "contact_id=?", contactId);
    }

    public static ActionPoint getById(String actionPointId){
        return findOne(ActionPoint.class, "action_point_id=?", actionPointId);
    }

    /**
     * Finds the action point a contact has for one definition, matching both columns together.
     */
    public static ActionPoint getByContactAndActionPointDefinition(String contactId, String actionPointDefinitionId){
        return findOne(ActionPoint.class, "contact_id=? and action_point_definition_id=?", contactId, actionPointDefinitionId);
    }

    /**
     * Only non-null, non-empty values are copied, so a partial payload leaves the other fields as
     * they were and an empty string can never clear a field. The JSON preset_id becomes
     * actionPointDefinitionId.
     */
    public void mergeJson(ActionPointJson json){
        if (json.title != null && !json.title.isEmpty()){
            setTitle(json.title);
        }

        if (json.recurrence != null && !json.recurrence.isEmpty()){
            setRecurrence(json.recurrence);
        }

        if (json.status != null && !json.status.isEmpty()){
            setStatus(json.status);
        }

        if (json.id != null && !json.id.isEmpty()){
            setActionPointId(json.id);
        }

        if (json.date_start != null) {
            setDateStart(json.date_start);
        }

        if (json.date_end != null){
            setDateEnd(json.date_end);
        }

        // When date_time is present it takes precedence for dateStart, and dateEnd is set from
        // date_end even when that is null. For a payload with date_start A, date_time B and no
        // date_end, the result is dateStart B and dateEnd null.
        if (json.date_time != null){
            setDateStart(json.date_time);
            setDateEnd(json.date_end);
        }

        if (json.preset_id != null && !json.preset_id.isEmpty()){
            setActionPointDefinitionId(json.preset_id);
        }

        if (json.description != null && !json.description.isEmpty()){
            setDescription(json.description);
        }
    }

    /**
     * Identity is actionPointId only; other fields are ignored. This object's actionPointId must
     * be set, or the comparison throws NullPointerException.
     */
    @Override
    public boolean equals(Object o){
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ActionPoint that = (ActionPoint) o;

        return actionPointId.equals(that.actionPointId);

    }

    /**
     * Hashes the same single field as equals so hash-based collections stay consistent; also needs
     * a non-null actionPointId.
     */
    @Override
    public int hashCode() {
        return actionPointId.hashCode();
    }

}
