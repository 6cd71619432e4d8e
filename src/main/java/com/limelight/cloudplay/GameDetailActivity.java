/*
 * Fills the page only from intent extras, with no request of its own; a missing text extra leaves
 * its view empty.
 */
package com.limelight.cloudplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.limelight.R;

/**
 * A game's page: the title, category, description and image that the home and games-tab cards put.
 */
public class GameDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_detail);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.game_title)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.game_category)).setText(intent.getStringExtra("category"));
        ((TextView) findViewById(R.id.game_description)).setText(intent.getStringExtra("description"));
        String image = intent.getStringExtra("image");
        // Glide is used only for a non-empty URL; the same placeholder shows while loading and
        // when loading fails, and without a URL the layout's own image stays.
        if (image != null && !image.isEmpty()) {
            Glide.with(this).load(image).placeholder(R.drawable.placeholder_game)
                    .error(R.drawable.placeholder_game).into((ImageView) findViewById(R.id.game_image));
        }
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
    }
}
