/*
 * Maps a group response: its title, member and invitation lists, and an is_owner flag.
 */
package com.bradabex.faithshare.feeds;

import com.bradabex.faithshare.feeds.models.GroupInvitationJson;
import com.bradabex.faithshare.feeds.models.GroupMemberJson;

import java.util.List;

public class GroupFeed extends BaseFeed {
    public Data data;

    public class Data {
        public String title;
        public List<GroupMemberJson> members;
        public List<GroupInvitationJson> invites;
        public boolean is_owner;
    }
}
