/*
 * Request record pairing a person's name and image with a titled, described item that runs from
 * date_start to date_end.
 */
package com.bradabex.faithshare.feeds.models;

import java.util.Date;

public class RequestJson {

    public String id;
    public String first_name;
    public String last_name;
    public String profile_image;
    public Date date_start;
    public Date date_end;
    public String title;
    public String description;
}
