/*
 * Minimal group reference of id and title, used by both group lists in AccountJson.
 */
package com.bradabex.faithshare.feeds.models;

public class GroupJson {

    public String id;

    public String title;
}
