/*
 * Three int identifiers, each of which falls into a gap in the com.limelight R$id numbering.
 */
package androidx.fragment;

public abstract class R$id {
    public static int fragment_container_view_tag = 2131230817;
    public static int special_effects_controller_view_tag = 2131230977;
    public static int visible_removing_fragment_view_tag = 2131231019;
}
