/*
 * Holds one account parsed from JSON; Gson fills each public field from the JSON key of the same
 * name, and the list fields carry the nested member, action point, contact, organization, group
 * and content records.
 */
package com.bradabex.faithshare.feeds.models;

import java.util.List;

public class AccountJson {

    public String account_id;

    public String email;

    public String passwd;

    public String username;

    public String first_name;

    public String last_name;

    public String phone;

    public String address;

    public String code;

    public String city;

    public String state;

    public String zip;

    public Number role;

    public String org_name;

    public String profile_image;

    public List<MemberJson> members;

    public List<ActionPointJson> action_points;

    public List<ContactJson> contacts;

    public List<OrganizationJson> organizations;

    /**
     * groups_leading and groups_in share the GroupJson shape, told apart only by their keys.
     */
    public List<GroupJson> groups_leading;

    public List<GroupJson> groups_in;

    public String subscription_id;

    public List<ContentJson> contents;
}
