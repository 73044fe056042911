/*
 * Note tied to an action point by string id and to one instance by Integer id, matching
 * ActionPointInstanceJson.id.
 */
package com.bradabex.faithshare.feeds.models;

import java.util.Date;

public class NoteJson {
    public String id;

    public String action_point_id;

    public Date note_date_time;

    public String body;

    public Integer action_point_instance_id;
}
