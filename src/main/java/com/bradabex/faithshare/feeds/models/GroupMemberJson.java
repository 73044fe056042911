/*
 * Group member summary; completed is an Integer, so a missing value stays null.
 */
package com.bradabex.faithshare.feeds.models;

public class GroupMemberJson {

    public String name;

    public String id;

    public String profile_image;

    public Integer completed;
}
