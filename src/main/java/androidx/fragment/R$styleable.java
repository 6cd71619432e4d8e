/*
 * Pairs int arrays with index fields, and each index gives a position in its own array, not a
 * value. Every array lists its numbers in ascending order, so an index follows from sorted
 * position: android_name is 0 in both Fragment and FragmentContainerView because 16842755 is the
 * smallest entry in each.
 */
package androidx.fragment;

public abstract class R$styleable {
    public static int[] ColorStateListItem = {16843173, 16843551, 2130968576};
    public static int[] FontFamily = {2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586};
    public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968580, 2130968587, 2130968588, 2130968589, 2130968614};
    public static int[] Fragment = {16842755, 16842960, 16842961};
    /**
     * 16842961 sits at index 2 of Fragment but at index 1 of FragmentContainerView, so an index
     * field is valid only against the array whose name it carries.
     */
    public static int Fragment_android_id = 1;
    public static int Fragment_android_name = 0;
    public static int Fragment_android_tag = 2;
    public static int[] FragmentContainerView = {16842755, 16842961};
    public static int FragmentContainerView_android_name = 0;
    public static int FragmentContainerView_android_tag = 1;
    public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static int[] GradientColorItem = {16843173, 16844052};
}
