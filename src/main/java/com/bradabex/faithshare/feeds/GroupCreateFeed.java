/*
 * Maps the response to group creation, with the group in data.
 */
package com.bradabex.faithshare.feeds;

import com.bradabex.faithshare.feeds.models.GroupJson;

public class GroupCreateFeed extends BaseFeed {

    public GroupJson data;
}
