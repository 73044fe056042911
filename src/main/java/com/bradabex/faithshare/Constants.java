/*
 * Holds shared settings as public static fields: the API base URL, avatar size, user role codes,
 * action point status strings, the JSON date pattern, settings keys and their defaults, frequency
 * labels and a payment flag. None are final, so any code can reassign them at runtime.
 */
package com.bradabex.faithshare;

public class Constants {
    public static String BASE_URL = "https://api-host.example/api/";
    public static Integer AVATAR_SIZE = 200;
    /**
     * Role codes: 0 for an individual, 1 for an organization.
     */
    public static int USER_ROLE_INDIVIDUAL = 0;
    public static int USER_ROLE_ORGANIZATION = 1;
    public static  String ACTION_POINT_STATUS_COMPLETE = "Complete";
    public static  String ACTION_POINT_STATUS_INACTIVE = "Inactive";
    /**
     * Unlike the other two statuses this value is all upper case, so exact string comparisons must
     * match that case.
     */
    public static  String ACTION_POINT_STATUS_ACTIVE = "ACTIVE";
    /**
     * 24-hour pattern with seconds and no time zone.
     */
    public static  String JSON_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String SETTINGS_GROUP = "Faithshare";
    public static String SETTINGS_PUSH = "push";
    public static String SETTINGS_LOCAL_NOTIFICATIONS = "localNotifications";
    public static String LOCAL_NOTIFICATIONS_TIME = "localNotificationsTime";
    public static String LOCAL_NOTIFICATIONS_TIME_DEFAULT = "9:00 AM";

    public static String FREQUENCY_ONE_TIME = "One-time";
    public static String FREQUENCY_DAILY = "Daily";
    public static String FREQUENCY_MONTHLY = "Monthly";
    public static String FREQUENCY_WEEKLY = "Weekly";
    public static String FREQUENCY_BI_WEEKLY = "Bi-weekly";

    /**
     * A mutable flag rather than a constant; it starts false.
     */
    public static boolean bIsRequestPayment = false;

}
