/*
 * One search hit with both personal and organization name fields; role is a primitive int, so a
 * missing role reads as 0.
 */
package com.bradabex.faithshare.feeds.models;

public class SearchResultJson {
    public String id;
    public String first_name;
    public String last_name;
    public String org_name;
    public String profile_image;
    public String email;
    public int role;
}
