package com.bradabex.faithshare.feeds;

import com.bradabex.faithshare.feeds.models.ContactCategoryJson;

import java.util.List;

/**
 * The server's settings: the contact categories, each with its preset action points.
 */
public class SettingsFeed extends BaseFeed {
    public Data data;

    public Data getData() {
        return data;
    }

    public class Data {
        public List<ContactCategoryJson> contact_categories;

        public List<ContactCategoryJson> getContact_categories() {
            return contact_categories;
        }
    }
}
