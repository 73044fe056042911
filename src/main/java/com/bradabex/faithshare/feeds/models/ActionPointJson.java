/*
 * Action point read from JSON, holding a date_start to date_end range, a single date_time, and its
 * occurrences in instances; recurrence stays a raw string.
 */
package com.bradabex.faithshare.feeds.models;

import java.util.Date;
import java.util.List;

public class ActionPointJson {

    public String id;

    public String preset_id;

    public String title;

    public String status;

    public Date date_start;

    public Date date_end;

    public String description;

    public Date date_time;

    public String resource;

    public List<ActionPointInstanceJson> instances;

    public String icon;

    public String recurrence;
}
