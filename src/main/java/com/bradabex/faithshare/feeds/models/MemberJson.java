/*
 * Entry in AccountJson.members, keyed by mem_id, with name and image.
 */
package com.bradabex.faithshare.feeds.models;

public class MemberJson {

    public String mem_id;

    public String first_name;

    public String last_name;

    public String profile_image;

}
