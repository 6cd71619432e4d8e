/*
 * One static int field naming an xml value, 2131755013.
 */
package com.limelight;

public abstract class R$xml {
    public static int preferences = 2131755013;
}
