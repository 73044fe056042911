/*
 * Contact record with an owner, its own action points and notes as nested lists, and a birthday
 * parsed as a Date.
 */
package com.bradabex.faithshare.feeds.models;

import java.util.Date;
import java.util.List;

public class ContactJson {

    public String id;

    public String owner;

    public String category;

    public String name;

    public Date birthday;

    public String phone;

    public String email;

    public String profile_image;

    public List<ActionPointJson> action_points;

    public List<NoteJson> notes;
}
