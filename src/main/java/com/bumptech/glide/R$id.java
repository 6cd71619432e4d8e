package com.bumptech.glide;

/**
 * The library's R class (its AAR carries none): the tag key its view targets use. It shares one
 * id space with the app's ids, between games_search and grid_image.
 */
public abstract class R$id {
    public static int glide_custom_view_target_tag = 2131230825;
}
