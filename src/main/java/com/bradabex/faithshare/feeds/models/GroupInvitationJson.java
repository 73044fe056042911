/*
 * Invitation record holding the invitee's name and email, a code and the send date.
 */
package com.bradabex.faithshare.feeds.models;

import java.util.Date;

public class GroupInvitationJson {
    public String name;

    public String email;

    public String code;

    public Date date_sent;
}
