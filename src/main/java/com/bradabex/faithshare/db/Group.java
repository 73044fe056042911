/*
 * Common read view of a group's id and title, shared by both group record kinds.
 */
package com.bradabex.faithshare.db;

public interface Group {

    public String getGroupId();

    public String getTitle();
}
