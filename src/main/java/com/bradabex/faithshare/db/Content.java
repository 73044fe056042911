/*
 * Stores one published content item as a database row through BaseRecord, with mergeJson copying a
 * ContentJson reply onto the fields before a save. The static finders read rows back, either all
 * of them ordered by update time or the single row matching a content id. Looking a row up by
 * content id first lets new feed data be merged into the stored row rather than into a new object.
 */
package com.bradabex.faithshare.db;

import com.bradabex.faithshare.feeds.models.ContentJson;
import com.orm.BaseRecord;

import java.util.Date;
import java.util.List;

/**
 * A piece of content published by an organization, keyed by its string contentId and filled from
 * feed data by mergeJson. Equality uses contentId, and hashing falls back to the row id when
 * contentId is unset.
 */
public class Content extends BaseRecord<Content> {

    /**
     * Server-side id taken from json.id, separate from the row id that getId returns, which
     * hashCode uses while this is unset.
     */
    private String contentId;
    private String orgId;
    private String title;
    private String content;
    private String image;
    private Date createdAt;
    private Date updatedAt;
    private String accountId;

    public Content() {

    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * Every stored content, newest first.
     */
    public static List<Content> getContents() {
        // The null arguments put no filter on the query, so every row comes back, ordered by the
        // updated_at column descending.
        return find(Content.class, null, null, null, "updated_at desc", null);
    }

    public static Content getByContentId(String contentId) {
        // Matches the content_id column, the stored form of contentId.
        return findOne(Content.class, "content_id=?", contentId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Content that = (Content) o;

        // Two objects with the same content id are equal even when their row ids differ, such as a
        // freshly built object and the stored row.
        return contentId.equals(that.contentId);
    }

    @Override
    public int hashCode() {
        // Equal objects share a contentId and so the same hash; the row-id branch only serves
        // objects without one.
        return null == contentId ? getId().hashCode() : contentId.hashCode();
    }

    /**
     * Copies only values that are present; dates need only a non-null check, and the text fields
     * must also be non-empty.
     */
    public void mergeJson(ContentJson json) {
        // An empty string counts as absent, so a reply with an id of "" keeps the stored
        // contentId, and a title of "" keeps the stored title.
        if (json.id != null && !json.id.isEmpty())
            setContentId(json.id);

        if (json.org_id != null && !json.org_id.isEmpty())
            setOrgId(json.org_id);

        if (json.title != null && !json.title.isEmpty())
            setTitle(json.title);

        if (json.content != null && !json.content.isEmpty())
            setContent(json.content);

        if (json.image != null && !json.image.isEmpty())
            setImage(json.image);

        if (json.created_at != null)
            setCreatedAt(json.created_at);

        if (json.updated_at != null)
            setUpdatedAt(json.updated_at);
    }
}
