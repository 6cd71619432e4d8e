/*
 * One static int field naming a style value, 2131623938.
 */
package com.limelight;

public abstract class R$style {
    public static int CloudPlayDialog = 2131623938;
}
