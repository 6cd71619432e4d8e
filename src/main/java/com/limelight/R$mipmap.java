/*
 * One static int field naming a mipmap value, 2131427330.
 */
package com.limelight;

public abstract class R$mipmap {
    public static int ic_pc_scut = 2131427330;
}
