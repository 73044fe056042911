/*
 * Organization reference of id, name and image, listed in AccountJson.organizations.
 */
package com.bradabex.faithshare.feeds.models;

public class OrganizationJson {

    public String org_id;

    public String org_name;

    public String profile_image;
}
