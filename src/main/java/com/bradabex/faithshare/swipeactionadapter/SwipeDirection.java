package com.bradabex.faithshare.swipeactionadapter;

/**
 * Direction of a row swipe: normal past a quarter of the row width, far past half of it.
 */
public enum SwipeDirection {
    DIRECTION_FAR_LEFT,
    DIRECTION_NORMAL_LEFT,
    DIRECTION_FAR_RIGHT,
    DIRECTION_NORMAL_RIGHT;

    public boolean isLeft() {
        return this == DIRECTION_FAR_LEFT || this == DIRECTION_NORMAL_LEFT;
    }

    public boolean isRight() {
        return this == DIRECTION_FAR_RIGHT || this == DIRECTION_NORMAL_RIGHT;
    }
}
