/*
 * One static int identifier, 2131231016, one above the last com.limelight R$id value.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {
    public static int view_tree_lifecycle_owner = 2131231016;
}
