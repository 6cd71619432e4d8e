/*
 * Shows every achievement as a card built in code, under a header that gives the unlocked count
 * out of the total and the summed points. onCreate binds the views, wires the back button to
 * finish, and then calls loadAchievements. That method reads all data from a new
 * AchievementManager and rebuilds the card list. Each card splits the title at its first space
 * into an icon and a name, and the unlocked flag decides the colours, opacity, backgrounds and an
 * optional unlock date.
 */
package com.limelight.cloudplay;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.limelight.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * AchievementsActivity - Список всех достижений
 */
public class AchievementsActivity extends Activity {

    private AchievementManager achievementManager;
    private LinearLayout achievementsContainer;
    private TextView progressText;
    private TextView pointsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achievements);

        // The manager reads the shared preferences file, so unlocks recorded by other instances
        // appear here.
        achievementManager = new AchievementManager(this);

        // UI
        achievementsContainer = findViewById(R.id.achievements_container);
        progressText = findViewById(R.id.progress_text);
        pointsText = findViewById(R.id.points_text);

        // Кнопка назад
        findViewById(R.id.back_button).setOnClickListener((v) -> finish());

        // Загрузка достижений
        loadAchievements();
    }

    private void loadAchievements() {
        // getAllAchievements, getProgress and getTotalPoints each rebuild the catalogue from
        // storage, so the header and the list come from three separate reads.
        List<AchievementManager.Achievement> achievements = achievementManager.getAllAchievements();
        int[] progress = achievementManager.getProgress();

        // Обновляем шапку
        progressText.setText(progress[0] + "/" + progress[1]);
        pointsText.setText(String.valueOf(achievementManager.getTotalPoints()));

        // Рендерим достижения
        achievementsContainer.removeAllViews();

        for (AchievementManager.Achievement ach : achievements) {
            addAchievementCard(ach);
        }
    }

    private void addAchievementCard(AchievementManager.Achievement achievement) {
        // Карточка достижения
        LinearLayout card = new LinearLayout(this);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // An 8 dp bottom margin spaces consecutive cards.
        cardParams.setMargins(0, 0, 0, dpToPx(8));
        card.setLayoutParams(cardParams);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        card.setGravity(android.view.Gravity.CENTER_VERTICAL);

        if (achievement.unlocked) {
            card.setBackgroundResource(R.drawable.achievement_card_unlocked);
        } else {
            card.setBackgroundResource(R.drawable.achievement_card_locked);
        }

        // Иконка
        TextView icon = new TextView(this);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        icon.setGravity(android.view.Gravity.CENTER);
        icon.setTextSize(24);
        // Takes the text before the first space, so the title "⭐ VIP" gives the icon ⭐. A title
        // with no space is used whole.
        String emoji = achievement.title.split(" ")[0]; // Берем первый элемент эмодзи
        icon.setText(emoji);
        if (!achievement.unlocked) {
            // Locked icons are dimmed to 40% opacity.
            icon.setAlpha(0.4f);
        }
        card.addView(icon);

        // Текст
        LinearLayout textContainer = new LinearLayout(this);
        // Width 0 with weight 1 makes the text column fill the space left between the icon and the
        // points badge.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        textParams.setMargins(dpToPx(12), 0, 0, 0);
        textContainer.setLayoutParams(textParams);
        textContainer.setOrientation(LinearLayout.VERTICAL);

        // Заголовок
        TextView title = new TextView(this);
        // Mirrors the icon split: "⭐ VIP" becomes "VIP". A title with no space is shown unchanged,
        // so it appears both as icon and as title.
        String titleText = achievement.title.contains(" ") ? 
            achievement.title.substring(achievement.title.indexOf(" ") + 1) : 
            achievement.title;
        title.setText(titleText);
        title.setTextSize(15);
        // Colours are ARGB ints: white when unlocked, grey when locked.
        title.setTextColor(achievement.unlocked ? 0xFFFFFFFF : 0xFF888888);
        if (achievement.unlocked) {
            title.setTypeface(null, android.graphics.Typeface.BOLD);
        }
        textContainer.addView(title);

        // Описание
        TextView desc = new TextView(this);
        desc.setText(achievement.description);
        desc.setTextSize(12);
        desc.setTextColor(0xFF666666);
        textContainer.addView(desc);

        // Время получения
        if (achievement.unlocked && achievement.unlockedTime > 0) {
            TextView time = new TextView(this);
            // Formats a two-digit day and month and a four-digit year, separated by dots, using
            // the device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            time.setText("✓ " + sdf.format(new Date(achievement.unlockedTime)));
            time.setTextSize(11);
            time.setTextColor(0xFF4CAF50);
            time.setPadding(0, dpToPx(4), 0, 0);
            textContainer.addView(time);
        }

        card.addView(textContainer);

        // Очки
        TextView points = new TextView(this);
        // Shown for locked and unlocked cards alike, for example "+250" for 24_hours.
        points.setText("+" + achievement.points);
        points.setTextSize(14);
        points.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));
        if (achievement.unlocked) {
            points.setTextColor(0xFFFFD700);
            points.setBackgroundResource(R.drawable.points_badge_gold);
        } else {
            points.setTextColor(0xFF666666);
            points.setBackgroundResource(R.drawable.points_badge_gray);
        }
        card.addView(points);

        achievementsContainer.addView(card);
    }

    /**
     * The cast truncates toward zero, so 8 dp at density 1.5 gives 12 px and 1 dp at density 0.75
     * gives 0.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
