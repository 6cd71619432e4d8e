package androidx.swiperefreshlayout;

/**
 * The library's R class (its AAR carries none): the attribute ids SwipeRefreshLayout reads.
 */
public abstract class R$styleable {
    public static int[] SwipeRefreshLayout = {2130968934};
    public static int SwipeRefreshLayout_swipeRefreshLayoutProgressSpinnerBackgroundColor = 0;
}
