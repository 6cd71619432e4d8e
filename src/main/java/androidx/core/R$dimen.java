/*
 * Two static int fields hold consecutive values, 2131099655 and 2131099656, under a dimen
 * grouping.
 */
package androidx.core;

public abstract class R$dimen {
    public static int compat_notification_large_icon_max_height = 2131099655;
    public static int compat_notification_large_icon_max_width = 2131099656;
}
