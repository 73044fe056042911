/*
 * Content item tied to an organization through org_id, with creation and update timestamps parsed
 * as Dates.
 */
package com.bradabex.faithshare.feeds.models;

import java.util.Date;

public class ContentJson {
    public String id;

    public String org_id;

    public String title;

    public String content;

    public String image;

    public Date created_at;

    public Date updated_at;
}
