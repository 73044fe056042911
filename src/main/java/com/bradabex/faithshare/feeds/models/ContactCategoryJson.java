/*
 * Pairs a category title with the action points listed under it.
 */
package com.bradabex.faithshare.feeds.models;

import java.util.List;

public class ContactCategoryJson {
    public String title;

    public List<ActionPointJson> action_points;
}
