/*
 * One occurrence of an action point, with its own time, status and hidden flag.
 */
package com.bradabex.faithshare.feeds.models;

import java.util.Date;

public class ActionPointInstanceJson {
    public Date date_time;

    public String status;

    public Integer id;

    public Boolean hidden;
}
