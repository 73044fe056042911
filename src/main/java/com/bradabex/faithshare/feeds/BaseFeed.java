/*
 * Holds the error code and message shared by the feed classes that extend it.
 */
package com.bradabex.faithshare.feeds;

import java.io.Serializable;

public class BaseFeed implements Serializable {
    public Integer error;
    public String msg;
}
