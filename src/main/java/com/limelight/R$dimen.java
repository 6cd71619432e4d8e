/*
 * One static int field naming a dimen value, 2131099673, distinct from both androidx.core dimen
 * values.
 */
package com.limelight;

public abstract class R$dimen {
    public static int tv_channel_logo_width = 2131099673;
}
