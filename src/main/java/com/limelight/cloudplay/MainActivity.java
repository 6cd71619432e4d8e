/*
 * Runs the signed-in home screen: four tabs (home, games, profile, settings) live in one activity
 * and are switched by toggling visibility. On create it passes the stored credentials to the API
 * client, builds the views, shows home and loads profile, reports, games, news and tariffs. Games
 * and news are drawn from the cache first and then from the network, and every reply is turned
 * into views on the UI thread. Once home has been shown, a self-rescheduling status poll drives
 * the session card until onPause; on approval the card clears stored hosts and passes an address
 * and ports to the pairing screen. The settings tab reads and writes streaming options in the
 * default shared preferences.
 */
package com.limelight.cloudplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.limelight.R;
import com.limelight.cloudplay.CloudPlayApi.ApiCallback;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps all tab state in fields: view references looked up once in initViews, the loaded games
 * kept for filtering, and flags that tie the status poll to the activity lifecycle.
 */
public class MainActivity extends Activity {

    /**
     * Created in onCreate with the stored username and password. Every load, poll and tariff
     * change goes through it and reports back through ApiCallback.
     */
    private CloudPlayApi api;
    /**
     * Holds JSON arrays under the keys cached_games and cached_news; refreshData also removes
     * cached_profile and cached_tariffs.
     */
    private CacheManager cache;
    /**
     * The app's own preference file. It holds the username and password read at startup, plus the
     * session_ended flag and its timestamp, which handleSessionStatus uses to drop replies after a
     * session ends; logout clears all of it.
     */
    private SharedPreferences prefs;

    // Axborotnoma
    private LinearLayout newsContainer;

    // Tariflar
    private LinearLayout tariffsContainer;

    /**
     * Pull-to-refresh wrapper. Its listener runs refreshData, which stops the spinner on a fixed
     * timer rather than when the loads finish.
     */
    private SwipeRefreshLayout swipeRefresh;
    
    // Content screens
    private View contentHome, contentGames, contentProfile, contentSettings;
    
    // Navigation
    private LinearLayout navHome, navGames, navProfile, navSettings;
    
    // Games
    private LinearLayout gamesContainer;
    
    // Banner
    private LinearLayout bannerContainer, bannerDots;
    /**
     * Holds the news slides. Its scroll offset divided by bannerWidth gives the slide index used
     * for the dots and for snapping.
     */
    private android.widget.HorizontalScrollView bannerScroll;
    /**
     * Index of the slide whose dot is active. It changes only when a newly computed index differs
     * from it and lies within the dot count.
     */
    private int currentBannerIndex = 0;
    /**
     * Distance in pixels between the starts of two slides, computed once in initViews from the
     * screen width.
     */
    private int bannerWidth;
    
    // Games Screen
    private LinearLayout allGamesContainer;
    /**
     * Row of category chips, rebuilt from categoriesSet on each data load and on each chip tap.
     */
    private LinearLayout categoriesContainer;
    private EditText gamesSearch;
    /**
     * The 'Все' label acts as a sentinel. While it is selected, filterGames skips the category
     * test, and it is always the first entry put into categoriesSet.
     */
    private String selectedCategory = "Все";
    /**
     * Last array passed to displayGames. It stays null until the first load, and filterGames
     * returns early while it is null.
     */
    private JSONArray allGamesData;
    /**
     * Keeps insertion order, so the sentinel chip comes first and the rest follow in the order
     * their categories first appear across the games. A category shared by several games makes a
     * single chip.
     */
    private Set<String> categoriesSet = new java.util.LinkedHashSet<>();
    
    
    // Profile
    TextView profileUsername, profileBalance, profileAvatar, profileTariffBadge;
    /**
     * Filled from the reports reply with session count and hours; statTariff also gets a shortened
     * tariff name after a successful change.
     */
    TextView statSessions, statHours, statTariff;

    // In-app Notification
    private AchievementManager achievementManager;

    /**
     * Registers one listener on the achievement manager. Each unlock shows a tappable banner that
     * opens the achievements screen, then refreshes the counter badge. onCreate calls this before
     * loadData, so unlocks triggered by the reports reply are already heard.
     */
    private void setupAchievementListener() {
        achievementManager.setListener(achievement -> {
            // Ko'rsatish
            showInAppNotification(
                "🏆 Достижение!",
                achievement.title + " (+" + achievement.points + " очков)",
                "🏆",
                () -> {
                    // Bosilganda achievement sahifasiga o'tish
                    startActivity(new Intent(this, AchievementsActivity.class));
                }
            );
            
            // Badge yangilash
            updateAchievementsBadge();
        });
    }

    /**
     * Writes the first two entries of getProgress as 'a/b' into the badge. The null check lets a
     * layout without the badge skip the update.
     */
    private void updateAchievementsBadge() {
        int[] progress = achievementManager.getProgress();
        TextView badge = findViewById(R.id.achievements_badge);
        if (badge != null) {
            badge.setText(progress[0] + "/" + progress[1]);
        }
    }

    // Session Status
    private LinearLayout sessionStatusCard;
    /**
     * Home card that mirrors the polled session state. It is hidden for inactive, unknown or
     * failed status.
     */
    private TextView sessionStatusIcon, sessionStatusTitle, sessionStatusSubtitle;
    /**
     * Main-thread handler that carries the delayed polls. stopStatusPolling clears every message
     * on it with removeCallbacksAndMessages(null).
     */
    private Handler statusPollHandler;
    /**
     * Last status applied to the card, empty before the first reply. onSessionStatusClick branches
     * on it, and handleSessionStatus compares it with the new value so the approval notice fires
     * only on the change into approved.
     */
    private String currentSessionStatus = "";
    /**
     * Last queue_position taken from a pending reply and shown in the card title.
     */
    private int queuePosition = 0;
    /**
     * checkLowBalance compares these two values. The code in this class reads them but never
     * assigns them.
     */
    double userBalance = 0;
    double hourlyRate = 0;
    
    // Low Balance Warning
    private LinearLayout lowBalanceWarning;
    /**
     * Text of the low-balance strip, written only by checkLowBalance.
     */
    private TextView lowBalanceText;
    
    // Moonlight Settings
    private android.content.SharedPreferences moonlightPrefs;
    /**
     * Value labels on the settings tab. loadSettingsValues fills them from preferences, and each
     * dialog or toggle updates its label right after writing the preference.
     */
    private TextView settingResolutionValue, settingFpsValue, settingBitrateValue;
    private TextView settingCodecValue, settingHdrValue, settingAudioValue;
    private TextView settingOnscreenValue, settingTouchpadValue, settingLanguageValue;
    
    // Offline Mode
    private boolean isOfflineMode = false;
    
    /**
     * Order matters here. prefs must exist before the API gets credentials, initViews must fill
     * the view fields before showHome and loadData touch them, and the achievement listener is set
     * before any reply can unlock something. showHome already starts status polling, so the
     * onResume that follows finds the flag set and does not start a second chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // A missing username or password becomes an empty string and is passed to the API client
        // as it is.
        prefs = getSharedPreferences("CloudPlayPrefs", MODE_PRIVATE);
        cache = new CacheManager(this);
        achievementManager = new AchievementManager(this);
        setupAchievementListener();
        api = new CloudPlayApi();
        api.setCredentials(
            prefs.getString("username", ""),
            prefs.getString("password", "")
        );

        initViews();
        setupNavigation();
        showHome();
        loadData();
    }
    
    /**
     * Looks up every view once, wires the listeners and builds the settings tab. statusPollHandler
     * is created last; that is enough because polling starts only in showHome, which runs after
     * this returns.
     */
    private void initViews() {
        // Swipe Refresh
        swipeRefresh = findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeColors(0xFF00B4D8);
        swipeRefresh.setProgressBackgroundColorSchemeColor(0xFF1A1A1A);
        swipeRefresh.setOnRefreshListener(() -> refreshData());
        
        // Content screens
        contentHome = findViewById(R.id.content_home);
        contentGames = findViewById(R.id.content_games);
        contentProfile = findViewById(R.id.content_profile);
        contentSettings = findViewById(R.id.content_settings);
        
        // Navigation
        navHome = findViewById(R.id.nav_home);
        navGames = findViewById(R.id.nav_games);
        navProfile = findViewById(R.id.nav_profile);
        navSettings = findViewById(R.id.nav_settings);

        
        // Containers
        gamesContainer = findViewById(R.id.games_container);
        newsContainer = findViewById(R.id.news_container);
        tariffsContainer = findViewById(R.id.tariffs_container);
        
        // Banner
        bannerContainer = findViewById(R.id.banner_container);
        bannerDots = findViewById(R.id.banner_dots);
        bannerScroll = findViewById(R.id.banner_scroll);

        // Calculate banner width for snapping (48dp padding + 12dp card margin)
        bannerWidth = getResources().getDisplayMetrics().widthPixels - dpToPx(48) + dpToPx(12);

        
        // Banner scroll listener
        bannerScroll.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Rounds the scroll offset to the nearest slide. Example: a screen 1080 px wide at
            // density 2.75 gives bannerWidth 1080 - 132 + 33 = 981; scrollX 1500 gives 1.53, so
            // index 2, and scrollX 400 gives 0.41, so index 0.
            int newIndex = Math.round((float) scrollX / bannerWidth);
            // Ignores indices outside the dot range and repeats of the current index, so the dots
            // are redrawn only when the slide really changes.
            if (newIndex != currentBannerIndex && newIndex >= 0 && newIndex < bannerDots.getChildCount()) {
                updateBannerDots(newIndex);
                currentBannerIndex = newIndex;
            }
        });
        
        // Snap to banner on touch release
        bannerScroll.setOnTouchListener((v, event) -> {
            // Snaps only after the finger lifts or the gesture is cancelled, never while dragging.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Posted to the view's queue with a 100 ms delay, so snapToNearestBanner reads the
                // scroll offset as it stands after the release has been handled.
                v.postDelayed(() -> snapToNearestBanner(), 100);
            }
            // Returning false leaves the event unconsumed, so the scroll view still scrolls and
            // flings as usual.
            return false;
        });
        
        // Games screen
        allGamesContainer = findViewById(R.id.all_games_container);
        categoriesContainer = findViewById(R.id.categories_container);
        gamesSearch = findViewById(R.id.games_search);
        
        // Search listener
        gamesSearch.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Every edit re-filters the full list; filterGames returns at once if no games have
            // loaded yet.
            public void afterTextChanged(android.text.Editable s) {
                filterGames();
            }
        });
        
        // Profile
        profileUsername = findViewById(R.id.profile_username);
        profileBalance = findViewById(R.id.profile_balance);
        profileAvatar = findViewById(R.id.profile_avatar);
        profileTariffBadge = findViewById(R.id.profile_tariff_badge);
        statSessions = findViewById(R.id.stat_sessions);
        statHours = findViewById(R.id.stat_hours);
        statTariff = findViewById(R.id.stat_tariff);
        
        // Play Button with animation
        View ring = findViewById(R.id.play_button_ring);
        // The ring starts spinning as soon as the views are set up and keeps spinning for the life
        // of the view.
        startPlayButtonAnimation(ring);
        
        // The play button only opens a confirmation dialog; the queue screen starts from that
        // dialog's positive button.
        findViewById(R.id.play_button).setOnClickListener(v -> {
            hapticFeedback(v);
            showPlayDialog();
        });
        
        // Buttons

        Button logoutButton = findViewById(R.id.logout_button);
        // logout asks for confirmation before clearing anything.
        logoutButton.setOnClickListener(v -> logout());
        findViewById(R.id.edit_profile_button).setOnClickListener(v -> 
            startActivity(new Intent(this, EditProfileActivity.class)));
        findViewById(R.id.topup_button).setOnClickListener(v -> showTopUpDialog());

        
        // Settings
        initSettings();
        
        // Support
        findViewById(R.id.support_bot).setOnClickListener(v -> openUrl("https://t.me/example_support_bot"));
        // Support entries go through openUrl, which hands the URI to whichever app handles it and
        // only prints a failure.
        findViewById(R.id.support_call).setOnClickListener(v -> openUrl("tel:+15555550100"));
        findViewById(R.id.support_web).setOnClickListener(v -> openUrl("https://www.service.example"));
        
        // Achievements
        findViewById(R.id.menu_achievements).setOnClickListener(v -> {
            hapticFeedback(v);
            startActivity(new Intent(this, AchievementsActivity.class));
        });
        // Sets the badge once at startup; after that only the achievement listener refreshes it.
        updateAchievementsBadge();
        
        // Session History
        findViewById(R.id.menu_history).setOnClickListener(v -> 
            startActivity(new Intent(this, SessionHistoryActivity.class)));
        
        // Notifications
        findViewById(R.id.menu_notifications).setOnClickListener(v -> 
            startActivity(new Intent(this, NotificationSettingsActivity.class)));
        
        findViewById(R.id.menu_security).setOnClickListener(v -> 
            startActivity(new Intent(this, SecurityActivity.class)));
        
        // Session Status
        sessionStatusCard = findViewById(R.id.session_status_card);
        sessionStatusIcon = findViewById(R.id.session_status_icon);
        sessionStatusTitle = findViewById(R.id.session_status_title);
        sessionStatusSubtitle = findViewById(R.id.session_status_subtitle);
        // A tap acts on the last polled status; for approved it asks the server again before
        // pairing.
        sessionStatusCard.setOnClickListener(v -> onSessionStatusClick());
        
        // Low Balance Warning
        lowBalanceWarning = findViewById(R.id.low_balance_warning);
        lowBalanceText = findViewById(R.id.low_balance_text);
        findViewById(R.id.low_balance_topup).setOnClickListener(v -> showTopUpDialog());
        
        // Bound to the main looper, so the polls it runs start on the UI thread.
        statusPollHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each tab tap gives haptic feedback and then swaps the visible content.
     */
    private void setupNavigation() {
        navHome.setOnClickListener(v -> { hapticFeedback(v); showHome(); });
        navGames.setOnClickListener(v -> { hapticFeedback(v); showGames(); });
        navProfile.setOnClickListener(v -> { hapticFeedback(v); showProfile(); });
        navSettings.setOnClickListener(v -> { hapticFeedback(v); showSettings(); });
    }
    
    /**
     * Uses the virtual-key pattern, the same feedback for every nav item and menu entry that calls
     * it.
     */
    private void hapticFeedback(View v) {
        v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
    }
    
    /**
     * Hides all four tabs and turns every nav icon and label grey. Each show method then reveals
     * one tab and tints its nav item, so at most one item stays tinted.
     */
    private void hideAllContent() {
        contentHome.setVisibility(View.GONE);
        contentGames.setVisibility(View.GONE);
        contentProfile.setVisibility(View.GONE);
        contentSettings.setVisibility(View.GONE);
        
        // Reset nav colors - barchasi oq/kulrang
        int inactive = 0xFF888888;
        ((ImageView)findViewById(R.id.nav_home_icon)).setColorFilter(inactive);
        ((ImageView)findViewById(R.id.nav_games_icon)).setColorFilter(inactive);
        ((ImageView)findViewById(R.id.nav_profile_icon)).setColorFilter(inactive);
        ((ImageView)findViewById(R.id.nav_settings_icon)).setColorFilter(inactive);
        ((TextView)findViewById(R.id.nav_home_text)).setTextColor(inactive);
        ((TextView)findViewById(R.id.nav_games_text)).setTextColor(inactive);
        ((TextView)findViewById(R.id.nav_profile_text)).setTextColor(inactive);
        ((TextView)findViewById(R.id.nav_settings_text)).setTextColor(inactive);
    }
    
    /**
     * Home is the only tab whose show method starts status polling. Switching to another tab does
     * not stop it, so polling keeps running until onPause.
     */
    private void showHome() {
        hideAllContent();
        animateContentIn(contentHome);
        ((ImageView)findViewById(R.id.nav_home_icon)).setColorFilter(0xFF00B4D8);
        ((TextView)findViewById(R.id.nav_home_text)).setTextColor(0xFF00B4D8);
        startStatusPolling();
    }
    
    private void showGames() {
        hideAllContent();
        animateContentIn(contentGames);
        ((ImageView)findViewById(R.id.nav_games_icon)).setColorFilter(0xFF00B4D8);
        ((TextView)findViewById(R.id.nav_games_text)).setTextColor(0xFF00B4D8);
    }
    
    private void showProfile() {
        hideAllContent();
        animateContentIn(contentProfile);
        ((ImageView)findViewById(R.id.nav_profile_icon)).setColorFilter(0xFF00B4D8);
        ((TextView)findViewById(R.id.nav_profile_text)).setTextColor(0xFF00B4D8);
    }
    
    private void showSettings() {
        hideAllContent();
        animateContentIn(contentSettings);
        ((ImageView)findViewById(R.id.nav_settings_icon)).setColorFilter(0xFF00B4D8);
        ((TextView)findViewById(R.id.nav_settings_text)).setTextColor(0xFF00B4D8);
    }
    
    /**
     * Alpha is set to zero before the view becomes visible, so it fades in from transparent over
     * 200 ms instead of flashing at full opacity for a frame.
     */
    private void animateContentIn(View content) {
        content.setAlpha(0f);
        content.setVisibility(View.VISIBLE);
        content.animate().alpha(1f).setDuration(200).setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
    }
    
    /**
     * Spins the ring one full turn every 3 seconds around its own centre, with the pivot at half
     * its width and height. It repeats without end at constant speed because of the linear
     * interpolator.
     */
    private void startPlayButtonAnimation(View ring) {
        RotateAnimation rotate = new RotateAnimation(0, 360, 
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(3000);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        rotate.setInterpolator(new android.view.animation.LinearInterpolator());
        ring.startAnimation(rotate);
    }
    
    // === IN-APP NOTIFICATION SYSTEM ===
    private void showInAppNotification(String title, String message, String icon, Runnable onClick) {
        // All the work is posted to the UI thread, so achievement or status callbacks can call
        // this from any thread.
        runOnUiThread(() -> {
            // Har safar yangi
            View notificationView = getLayoutInflater().inflate(R.layout.in_app_notification, null);
            
            TextView iconText = notificationView.findViewById(R.id.notification_icon);
            TextView titleText = notificationView.findViewById(R.id.notification_title);
            TextView actionText = notificationView.findViewById(R.id.notification_body);
            
            iconText.setText(icon);
            titleText.setText(title);
            actionText.setText(message);
            
            // FrameLayout parametrlari
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP;
            
            // Content area topamiz
            FrameLayout contentArea = getWindow().getDecorView().findViewById(android.R.id.content);
            // Added on top of the activity's content frame: gravity TOP pins it to the upper edge
            // and MATCH_PARENT spans the width. Each call adds a new view, so banners raised close
            // together overlap at the top.
            contentArea.addView(notificationView, params);
            
            // Animatsiya - yuqoridan tushib keladi
            notificationView.setTranslationY(-200);
            // Starts 200 px above its resting place and slides down over 300 ms, slowing as it
            // arrives.
            notificationView.animate()
                .translationY(0)
                .setDuration(300)
                .setInterpolator(new android.view.animation.DecelerateInterpolator())
                .start();
            
            // Ovoz va vibratsiya
            android.media.ToneGenerator toneGen = new android.media.ToneGenerator(
                android.media.AudioManager.STREAM_NOTIFICATION, 50);
            // Short acknowledgement tone at volume 50 of 100 on the notification stream. The
            // generator holds native audio resources, so it is released 200 ms later, after the
            // 100 ms tone has ended.
            toneGen.startTone(android.media.ToneGenerator.TONE_PROP_ACK, 100);
            new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 200);
            
            // One 100 ms pulse at default strength; VibrationEffect requires API level 26 or
            // newer.
            android.os.Vibrator vibrator = (android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(android.os.VibrationEffect.createOneShot(100, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
            }
            
            // Click listener
            notificationView.setOnClickListener(v -> {
                // The card and its action button run the same callback and then dismiss the
                // banner.
                if (onClick != null) onClick.run();
                dismissNotification(notificationView, contentArea);
            });
            
            notificationView.findViewById(R.id.notification_action).setOnClickListener(v -> {
                if (onClick != null) onClick.run();
                dismissNotification(notificationView, contentArea);
            });
            
            // 5 soniyadan keyin avtomatik yopish
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Auto-dismiss after 5 seconds; this is scheduled whether or not the user taps the
                // banner first.
                dismissNotification(notificationView, contentArea);
            }, 5000);
        });
    }
    
    /**
     * Slides up 200 px and fades out over 200 ms. The removal runs in the end action, so the view
     * stays attached until the animation has finished.
     */
    private void dismissNotification(View notification, FrameLayout contentArea) {
        notification.animate()
            .translationY(-200)
            .alpha(0)
            .setDuration(200)
            .withEndAction(() -> contentArea.removeView(notification))
            .start();
    }
    
    /**
     * First load after create. Games and news try the cache first, while profile, reports and
     * tariffs go straight to the network.
     */
    private void loadData() {
        loadProfile();
        loadReports();
        loadGames();
        loadNews();
        loadTariffs();
    }
    
    /**
     * Fills the sessions and hours stats and passes the counts to the achievement manager. A reply
     * without a data object changes nothing on screen.
     */
    private void loadReports() {
        api.getReports(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        int loginCount = data.optInt("login_count", 0);
                        String loginTime = data.optString("login_time", "0h");
                        // Both the view updates and the achievement checks run on the UI thread,
                        // so the unlock banner and badge update do too.
                        runOnUiThread(() -> {
                            statSessions.setText(String.valueOf(loginCount));
                            statHours.setText(loginTime);
                            
                            // Achievement tekshirish
                            if (loginCount >= 1) achievementManager.checkAndUnlock("first_game");
                            // Both checks run on every reply whose count meets them; for example,
                            // a count of 10 calls checkAndUnlock for both ids.
                            if (loginCount >= 10) achievementManager.checkAndUnlock("10_sessions");
                            
                            // Play time tekshirish
                            try {
                                // Strips the Latin and Cyrillic hour suffixes before parsing:
                                // '12.5h' gives 12.5 and the default '0h' gives 0. Text in any
                                // other shape throws, and the play-time check is skipped for that
                                // reply.
                                double hours = Double.parseDouble(loginTime.replace("h", "").replace("ч", "").trim());
                                achievementManager.checkPlayTime(hours);
                            } catch (Exception ignored) {}
                        });
                    }
                } catch (Exception e) {
                    android.util.Log.e("MainActivity", "Reports parse error: " + e.getMessage());
                }
            }
            @Override
            public void onError(String error) {
                android.util.Log.e("MainActivity", "Reports error: " + error);
            }
        });
    }
    
    /**
     * Pull-to-refresh path. It drops four cache entries, shows skeletons, and reloads profile,
     * games, news and tariffs from the network without reading the cache; the reports stats are
     * not reloaded here.
     */
    private void refreshData() {
        // Cache tozalash
        cache.remove("cached_games");
        cache.remove("cached_news");
        cache.remove("cached_profile");
        cache.remove("cached_tariffs");
        
        // Skeleton ko'rsatish
        showGamesSkeleton();
        showNewsSkeleton();
        
        // Yangi ma'lumot yuklash
        loadProfile();
        // Unlike loadGames, there is no offline check and no cache fallback on error, so after a
        // failed request the skeleton cards stay.
        loadGamesFromNetwork();
        loadNewsFromNetwork();
        loadTariffs();
        
        // 1.5 sekunddan keyin refresh yopish
        swipeRefresh.postDelayed(() -> {
            // The spinner stops after 1.5 s whatever the state of the requests.
            swipeRefresh.setRefreshing(false);
        }, 1500);
    }
    
    /**
     * An empty or missing data array leaves both the cache and the screen as they were.
     */
    private void loadGamesFromNetwork() {
        api.getGames(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray games = response.optJSONArray("data");
                    if (games != null && games.length() > 0) {
                        cache.put("cached_games", games);
                        displayGames(games);
                    }
                } catch (Exception e) {
                    android.util.Log.e("MainActivity", "Games parse error: " + e.getMessage());
                }
            }
            @Override
            public void onError(String error) {
                android.util.Log.e("MainActivity", "Games error: " + error);
            }
        });
    }
    
    /**
     * Same flow as loadGamesFromNetwork, for the news banner and list.
     */
    private void loadNewsFromNetwork() {
        api.getNews(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray news = response.optJSONArray("data");
                    if (news != null && news.length() > 0) {
                        cache.put("cached_news", news);
                        displayNews(news);
                    }
                } catch (Exception e) {
                    android.util.Log.e("MainActivity", "News parse error: " + e.getMessage());
                }
            }
            @Override
            public void onError(String error) {
                android.util.Log.e("MainActivity", "News error: " + error);
            }
        });
    }
    
    /**
     * The reply is handled by ProfileCallback, which receives this activity. It is called on
     * create, on each resume, on refresh and after a tariff change.
     */
    private void loadProfile() {
        api.profile(new ProfileCallback(this));
    }
    
    /**
     * Three cases: a positive balance below the hourly rate shows the minutes it buys; a zero or
     * negative balance shows the empty message; anything else hides the strip. Example: balance
     * 5000 at rate 12000 gives (5000 / 12000) * 60 = 25 minutes. A rate of 0 with a positive
     * balance falls into the hidden case. It touches views, so it must run on the UI thread.
     */
    final void checkLowBalance() {
        if (userBalance < hourlyRate && userBalance > 0) {
            // The int cast truncates toward zero, so a balance worth 0.9 minutes shows as 0.
            int minutes = (int)((userBalance / hourlyRate) * 60);
            lowBalanceText.setText("⚠️ Баланс на " + minutes + " мин. Пополните для игры.");
            lowBalanceWarning.setVisibility(View.VISIBLE);
        } else if (userBalance <= 0) {
            lowBalanceText.setText("⚠️ Баланс пуст. Пополните для игры.");
            lowBalanceWarning.setVisibility(View.VISIBLE);
        } else {
            lowBalanceWarning.setVisibility(View.GONE);
        }
    }
    
    // === SESSION STATUS POLLING ===
    private boolean isPollingStatus = false;
    /** Counts stopStatusPolling calls, so that a reply from before a stop schedules no poll. */
    private int statusPollRound = 0;
    
    /**
     * The flag makes repeated calls harmless, so showHome and onResume can both call this without
     * starting a second chain.
     */
    private void startStatusPolling() {
        if (isPollingStatus) return;
        isPollingStatus = true;
        pollSessionStatus();
    }
    
    private void stopStatusPolling() {
        isPollingStatus = false;
        statusPollRound++;
        // Drops any scheduled poll. A request already in flight schedules none, even when polling
        // has started again before its reply.
        statusPollHandler.removeCallbacksAndMessages(null);
    }
    
    /**
     * One step of the polling chain. It sends a status request, and the reply posts the next step
     * only if no stop has happened since this step began.
     */
    private void pollSessionStatus() {
        if (!isPollingStatus) return;
        // Captured before the request, so the reply can tell whether stopStatusPolling ran while
        // it was in flight.
        final int round = statusPollRound;
        
        api.status(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The reply is applied to the card even after a stop; only the rescheduling is
                // guarded by the round.
                handleSessionStatus(response);
                // Har 5 sekundda tekshirish
                if (round == statusPollRound) statusPollHandler.postDelayed(() -> pollSessionStatus(), 5000);
            }
            
            @Override
            public void onError(String error) {
                // A failed poll hides the card and retries on a longer 10-second interval instead
                // of the usual 5.
                android.util.Log.e("MainActivity", "Status poll error: " + error);
                // Xatolik bo'lsa card ko'rsatilmaydi
                runOnUiThread(() -> sessionStatusCard.setVisibility(View.GONE));
                // 10 sekunddan keyin qayta
                if (round == statusPollRound) statusPollHandler.postDelayed(() -> pollSessionStatus(), 10000);
            }
        });
    }
    
    /**
     * Applies one status reply to the card. Shortly after a session ends, replies are dropped
     * without touching currentSessionStatus; otherwise the new status replaces the stored one and
     * the card is redrawn on the UI thread.
     */
    private void handleSessionStatus(JSONObject response) {
        try {
            String status = response.optString("status", "");
            
            // Session yakunlangan bo'lsa, UI yangilashdan oldin tekshiramiz
            // Bu "pending" status kelishini oldini oladi
            boolean sessionEnded = prefs.getBoolean("session_ended", false);
            // The timestamp defaults to 0, which makes the elapsed time huge, so a flag saved
            // without a timestamp never suppresses a reply.
            long endedTime = prefs.getLong("session_ended_time", 0);
            
            // Agar session yakunlangan bo'lsa va 30 soniyadan kam vaqt o'tgan bo'lsa
            // Backend eski pending status qaytarishi mumkin - ignore qilamiz
            if (sessionEnded && (System.currentTimeMillis() - endedTime) < 30000) {
                // Example: with the end stamped at time T, a reply arriving at T+12 s is ignored
                // and hides the card, while one at T+31 s goes through.
                android.util.Log.d("MainActivity", "Session recently ended, ignoring status: " + status);
                // Card yashiramiz va qaytamiz
                runOnUiThread(() -> sessionStatusCard.setVisibility(View.GONE));
                if ((System.currentTimeMillis() - endedTime) >= 30000) {
                    prefs.edit().putBoolean("session_ended", false).apply();
                }
                return;
            }
            
            // Saved before it is overwritten, so the approved branch can tell a fresh change into
            // approved from a repeat.
            String previousStatus = currentSessionStatus;
            currentSessionStatus = status;
            
            // The lambda captures this reply's response and status, so the card shows this reply
            // even if a later poll changes currentSessionStatus before it runs.
            runOnUiThread(() -> {
                switch (status) {
                    case "pending":
                        // A missing queue_position shows as 0, and an empty queue_message falls
                        // back to a generic waiting text.
                        queuePosition = response.optInt("queue_position", 0);
                        String queueMsg = response.optString("queue_message", "");
                        sessionStatusIcon.setText("🕐");
                        sessionStatusTitle.setText("В очереди: " + queuePosition);
                        sessionStatusSubtitle.setText(queueMsg.isEmpty() ? "Ожидайте..." : queueMsg);
                        sessionStatusCard.setVisibility(View.VISIBLE);
                        break;
                        
                    case "approved":
                        // ps_active separates a session already running from a freshly assigned
                        // machine; only the second case can raise the in-app notice.
                        boolean psActive = response.optBoolean("ps_active", false);
                        sessionStatusIcon.setText("🎮");
                        if (psActive) {
                            sessionStatusTitle.setText("Сессия активна");
                            sessionStatusSubtitle.setText("Нажмите чтобы продолжить игру");
                        } else {
                            sessionStatusTitle.setText("ПК готов");
                            sessionStatusSubtitle.setText("Нажмите чтобы начать игру");
                            // Eski status "approved" emas edi - endi birinchi marta approved bo'ldi
                            if (!"approved".equals(previousStatus)) {
                                // Raised once per change into approved, because later polls that
                                // stay approved find previousStatus equal to approved. Tapping the
                                // notice acts like tapping the card.
                                showInAppNotification(
                                    "🎮 Очередь подошла!",
                                    "Нажмите чтобы начать игру",
                                    "🎮",
                                    () -> onSessionStatusClick()
                                );
                            }
                        }
                        sessionStatusCard.setVisibility(View.VISIBLE);
                        break;
                        
                    // Any status not listed, including an empty one, hides the card.
                    case "inactive":
                    case "":
                    default:
                        sessionStatusCard.setVisibility(View.GONE);
                        break;
                }
            });
            
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "Status parse error: " + e.getMessage());
        }
    }
    
    /**
     * Acts on the last polled status. For any value other than pending or approved, the tap does
     * nothing.
     */
    private void onSessionStatusClick() {
        switch (currentSessionStatus) {
            case "pending":
                // Queue activityga o'tish
                startActivity(new Intent(this, CloudPlayQueueActivity.class));
                break;
                
            case "approved":
                // Yangi session uchun eski kompyuterlarni tozalash
                clearOldComputers();

                // Asks the server again, so the choice is based on the status at tap time rather
                // than on a poll up to 5 seconds old.
                api.status(new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // A missing ip_address gives null. A null or empty address leaves the user
                        // on this screen with no message.
                        String ip = response.optString("ip_address", null);
                        String status = response.optString("status", "");

                        // Any status other than approved shows a toast, clears the stored status
                        // and hides the card, so further taps do nothing until a poll sets the
                        // status again.
                        if (!"approved".equals(status)) {
                            runOnUiThread(() -> {
                                android.widget.Toast.makeText(MainActivity.this,
                                        "Сессия истекла. Начните новую игру.",
                                        android.widget.Toast.LENGTH_LONG).show();
                                currentSessionStatus = "";
                                sessionStatusCard.setVisibility(View.GONE);
                            });
                            return;
                        }

                        if (ip != null && !ip.isEmpty()) {
                            // Pairing activityga o'tish
                            String host = ip;
                            // Port used when the address carries none.
                            int port = 47989;

                            // Agar ip ichida port bo'lsa ajratib olish
                            if (ip.contains(":")) {
                                String[] parts = ip.split(":");
                                host = parts[0];
                                try {
                                    port = Integer.parseInt(parts[1]);
                                } catch (NumberFormatException ignored) {}
                            }

                            Intent intent = new Intent(MainActivity.this, CloudPlayPairingActivity.class);
                            intent.putExtra("ip_address", host);
                            intent.putExtra("port", port);
                            // The PIN port is the chosen port plus one, so the default 47989 gives
                            // 47990.
                            intent.putExtra("pin_port", port + 1); // PIN uchun keyingi port
                            startActivity(intent);
                        }
                    }
                    
                    @Override
                    public void onError(String error) {
                        runOnUiThread(() -> {
                            android.widget.Toast.makeText(MainActivity.this, "Ошибка: " + error, android.widget.Toast.LENGTH_SHORT).show();
                        });
                    }
                });
                break;
        }
    }
    
    /**
     * Reloads the profile on every return and restarts polling only when home is the visible tab.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadProfile();
        // Statusni tekshirish
        if (contentHome.getVisibility() == View.VISIBLE) {
            startStatusPolling();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Orqaga qaytganda to'xtatamiz
        stopStatusPolling();
    }
    
    // === GAMES ===
    private void loadGames() {
        // Skeleton ko'rsatish
        showGamesSkeleton();
        
        // The second argument is true exactly when the device is offline; the error path below
        // passes true for the same key.
        JSONArray cachedGames = cache.getArray("cached_games", !NetworkUtils.isOnline(this));
        // Cached games are drawn at once so the screen fills before the network reply, which then
        // redraws it.
        if (cachedGames != null && cachedGames.length() > 0) {
            displayGames(cachedGames);
        }
        
        // Check network status
        if (!NetworkUtils.isOnline(this)) {
            // isOfflineMode is set here only, and returning skips the network request entirely.
            isOfflineMode = true;
            // The offline toast appears only when the cache returned nothing at all.
            if (cachedGames == null) {
                runOnUiThread(() -> showOfflineMessage());
            }
            return;
        }
        
        // Online, the network reply refreshes the cache and replaces whatever was drawn from it.
        api.getGames(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray games = response.optJSONArray("data");
                    if (games != null && games.length() > 0) {
                        cache.put("cached_games", games);
                        displayGames(games);
                    }
                } catch (Exception e) {
                    android.util.Log.e("MainActivity", "Games parse error: " + e.getMessage());
                }
            }
            @Override
            public void onError(String error) {
                android.util.Log.e("MainActivity", "Games error: " + error);
                // Agar xatolik bo'lsa cache'dan ko'rsatish (expired ham bo'lsa)
                JSONArray cached = cache.getArray("cached_games", true);
                // On a failed request, whatever the cache returns with the flag set is drawn in
                // place of the network data.
                if (cached != null) {
                    displayGames(cached);
                }
            }
        });
    }
    
    /**
     * Keeps the array for filtering and rebuilds the category set on the caller's thread. Then, on
     * the UI thread, it draws up to six games on home and rebuilds the chips and the full list.
     */
    private void displayGames(JSONArray games) {
        allGamesData = games;
        categoriesSet.clear();
        // Cleared and reseeded on every call, so categories from an earlier load disappear when
        // the new data lacks them.
        categoriesSet.add("Все");
        
        // Kategoriyalarni to'plash
        for (int i = 0; i < games.length(); i++) {
            try {
                JSONObject g = games.getJSONObject(i);
                JSONArray cats = g.optJSONArray("categories");
                if (cats != null) {
                    for (int j = 0; j < cats.length(); j++) {
                        JSONObject cat = cats.getJSONObject(j);
                        // title_uz is used only when the title_ru key is absent; a present but
                        // empty title_ru yields an empty name, which is skipped.
                        String catName = cat.optString("title_ru", cat.optString("title_uz", ""));
                        if (!catName.isEmpty()) {
                            categoriesSet.add(catName);
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
        
        runOnUiThread(() -> {
            // Home screen - faqat 6 ta
            gamesContainer.removeAllViews();
            // Home shows at most six cards: 10 games give 6 cards, 4 games give 4.
            int count = Math.min(games.length(), 6);
            for (int i = 0; i < count; i++) {
                try {
                    JSONObject game = games.getJSONObject(i);
                    addGameCard(game);
                } catch (Exception e) { e.printStackTrace(); }
            }
            
            // Games screen - kategoriyalar va barcha o'yinlar
            buildCategoryChips();
            // Barcha o'yinlarni ko'rsatish
            filterGames();
        });
    }
    
    private void showGamesSkeleton() {
        runOnUiThread(() -> {
            gamesContainer.removeAllViews();
            // Four placeholder cards hold the home row until displayGames clears them with
            // removeAllViews.
            for (int i = 0; i < 4; i++) {
                View skeleton = getLayoutInflater().inflate(R.layout.skeleton_game_card, gamesContainer, false);
                gamesContainer.addView(skeleton);
            }
        });
    }

    /**
     * Shown only by loadGames, when it is offline and the cache returned no games.
     */
    private void showOfflineMessage() {
        Toast.makeText(this, "📴 Оффлайн режим", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Rebuilds every chip from categoriesSet, giving the selected style to the chip equal to
     * selectedCategory. If the selected name is no longer in the set, no chip is highlighted, but
     * filterGames still filters by that name.
     */
    private void buildCategoryChips() {
        categoriesContainer.removeAllViews();
        for (String category : categoriesSet) {
            TextView chip = new TextView(this);
            chip.setText(category);
            chip.setTextSize(13);
            chip.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
            
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, dpToPx(8), 0);
            chip.setLayoutParams(params);
            
            if (category.equals(selectedCategory)) {
                chip.setBackgroundResource(R.drawable.category_chip_selected_bg);
                chip.setTextColor(0xFFFFFFFF);
            } else {
                chip.setBackgroundResource(R.drawable.category_chip_bg);
                chip.setTextColor(0xFFAAAAAA);
            }
            
            // Each listener captures its own category. A tap stores it, redraws the chips to move
            // the highlight and re-filters the list.
            chip.setOnClickListener(v -> {
                selectedCategory = category;
                buildCategoryChips();
                filterGames();
            });
            
            categoriesContainer.addView(chip);
        }
    }
    
    /**
     * Rebuilds the full list from allGamesData, keeping a game only if it passes both the search
     * test and the category test. Example: query 'far' with category 'Action' keeps 'Far Cry 6'
     * only if one of its categories is named 'Action'.
     */
    private void filterGames() {
        if (allGamesData == null) return;
        
        // Lower-cased and trimmed once; an empty query turns the search test off. Titles are
        // lower-cased as well, so matching is a case-insensitive substring test.
        String searchQuery = gamesSearch.getText().toString().toLowerCase().trim();
        allGamesContainer.removeAllViews();
        
        for (int i = 0; i < allGamesData.length(); i++) {
            try {
                JSONObject game = allGamesData.getJSONObject(i);
                // Searches the same title the category code uses: title_ru, or title_uz when that
                // key is absent.
                String title = game.optString("title_ru", game.optString("title_uz", ""));
                
                // Search filter
                if (!searchQuery.isEmpty() && !title.toLowerCase().contains(searchQuery)) {
                    continue;
                }
                
                // Category filter
                if (!selectedCategory.equals("Все")) {
                    // Names are built with the same title_ru and title_uz rule as in displayGames,
                    // so chip labels and game categories compare equal.
                    boolean hasCategory = false;
                    JSONArray cats = game.optJSONArray("categories");
                    if (cats != null) {
                        for (int j = 0; j < cats.length(); j++) {
                            JSONObject cat = cats.getJSONObject(j);
                            String catName = cat.optString("title_ru", cat.optString("title_uz", ""));
                            if (catName.equals(selectedCategory)) {
                                hasCategory = true;
                                break;
                            }
                        }
                    }
                    if (!hasCategory) continue;
                }
                
                // A game whose JSON fails to read is printed and skipped; the loop carries on with
                // the next one.
                addFullGameCard(game);
            } catch (Exception e) { e.printStackTrace(); }
        }
    }
    
    // Vertical card for Home screen
    private void addGameCard(JSONObject game) {
        // Home card title: title_ru, then title, then name, then 'Game', used when title_ru is
        // absent or empty.
        String title = game.optString("title_ru", "");
        if (title.isEmpty()) title = game.optString("title", game.optString("name", "Game"));
        
        String image = game.optString("image", "");
        // A relative image path is made absolute by prefixing the API host; full URLs are left as
        // they are.
        if (image.startsWith("/")) image = "https://api.service.example" + image;
        
        // The description tries Russian, then Uzbek, then English, each used only when the key
        // before it is absent.
        String desc = game.optString("description_ru", game.optString("description_uz", game.optString("description_en", "")));
        
        // Category olish
        String category = "";
        // Only the first category is taken, both for display and for the detail screen.
        JSONArray cats = game.optJSONArray("categories");
        if (cats != null && cats.length() > 0) {
            try {
                JSONObject cat = cats.getJSONObject(0);
                category = cat.optString("title_ru", cat.optString("title_uz", ""));
            } catch (Exception ignored) {}
        }
        
        // Final copies, because the click lambda below can only capture effectively final
        // variables.
        final String finalTitle = title;
        final String finalImage = image;
        final String finalDesc = desc;
        final String finalCategory = category;
        
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        
        // Fixed 110 dp width with a 12 dp gap to the next card; the cover below is 110 by 150 dp.
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(dpToPx(110), LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, 0, dpToPx(12), 0);
        card.setLayoutParams(cardParams);
        
        // Cover image
        ImageView cover = new ImageView(this);
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(dpToPx(110), dpToPx(150));
        cover.setLayoutParams(coverParams);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackgroundResource(R.drawable.game_card_placeholder);
        
        // With no image only the placeholder background shows; otherwise Glide loads the image on
        // top of it.
        if (!finalImage.isEmpty()) {
            loadImage(finalImage, cover);
        }
        card.addView(cover);
        
        // Game name under image
        TextView nameView = new TextView(this);
        nameView.setText(finalTitle);
        nameView.setTextColor(0xFFFFFFFF);
        nameView.setTextSize(12);
        nameView.setPadding(0, dpToPx(8), 0, 0);
        nameView.setMaxLines(2);
        card.addView(nameView);
        
        // The detail screen receives only these four strings, not the game object.
        card.setOnClickListener(v -> {
            Intent intent = new Intent(this, GameDetailActivity.class);
            intent.putExtra("title", finalTitle);
            intent.putExtra("category", finalCategory);
            intent.putExtra("description", finalDesc);
            intent.putExtra("image", finalImage);
            startActivity(intent);
        });
        
        gamesContainer.addView(card);
    }
    
    // Horizontal card for Games screen (list)
    private void addFullGameCard(JSONObject game) {
        // The list card uses a different title chain: title_ru, then title_uz, then title, then
        // 'Game'.
        String title = game.optString("title_ru", "");
        if (title.isEmpty()) title = game.optString("title_uz", game.optString("title", "Game"));
        
        String image = game.optString("image", "");
        if (image.startsWith("/")) image = "https://api.service.example" + image;
        
        String desc = game.optString("description_ru", game.optString("description_uz", game.optString("description_en", "")));
        
        // Category olish
        String category = "";
        JSONArray cats = game.optJSONArray("categories");
        if (cats != null && cats.length() > 0) {
            try {
                JSONObject cat = cats.getJSONObject(0);
                category = cat.optString("title_ru", cat.optString("title_uz", ""));
            } catch (Exception ignored) {}
        }
        
        final String finalTitle = title;
        final String finalCategory = category;
        final String finalDesc = desc;
        final String finalImage = image;
        
        // Horizontal row: an 80 by 100 dp image, then an info column with title, tags and
        // category.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setBackgroundResource(R.drawable.card_bg);
        card.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        card.setGravity(android.view.Gravity.CENTER_VERTICAL);
        
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, 0, 0, dpToPx(8));
        card.setLayoutParams(cardParams);
        
        // Image
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(dpToPx(80), dpToPx(100));
        imageView.setLayoutParams(imgParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackgroundResource(R.drawable.game_card_placeholder);
        if (!image.isEmpty()) {
            loadImage(image, imageView);
        }
        card.addView(imageView);
        
        // Info container
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 lets the info column take whatever width is left after the image
        // and its 12 dp margin.
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        infoParams.setMargins(dpToPx(12), 0, 0, 0);
        info.setLayoutParams(infoParams);
        
        // 1. Name
        TextView titleView = new TextView(this);
        titleView.setText(finalTitle);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(15);
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        titleView.setMaxLines(2);
        info.addView(titleView);
        
        // 2. 4K tag + Доступна 
        LinearLayout tagsRow = new LinearLayout(this);
        tagsRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams tagsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tagsParams.setMargins(0, dpToPx(6), 0, 0);
        tagsRow.setLayoutParams(tagsParams);
        
        // The 4K and availability tags are fixed text, added to every game whatever its data says.
        TextView tag4k = new TextView(this);
        tag4k.setText("4K");
        tag4k.setTextColor(0xFF00B4D8);
        tag4k.setTextSize(11);
        tag4k.setBackgroundResource(R.drawable.tag_bg);
        tag4k.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));
        tagsRow.addView(tag4k);
        
        TextView availTag = new TextView(this);
        availTag.setText("✓ Доступна");
        availTag.setTextColor(0xFF4CAF50);
        availTag.setTextSize(11);
        LinearLayout.LayoutParams availParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        availParams.setMargins(dpToPx(8), 0, 0, 0);
        availTag.setLayoutParams(availParams);
        tagsRow.addView(availTag);
        
        info.addView(tagsRow);
        
        // 3. Category
        if (!category.isEmpty()) {
            // Added only when the first category has a name, so games without categories show two
            // lines.
            TextView catView = new TextView(this);
            catView.setText(category);
            catView.setTextColor(0xFF888888);
            catView.setTextSize(12);
            LinearLayout.LayoutParams catParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            catParams.setMargins(0, dpToPx(4), 0, 0);
            catView.setLayoutParams(catParams);
            info.addView(catView);
        }
        
        card.addView(info);
        
        // Click listener - o'yin detal sahifasiga o'tish
        card.setOnClickListener(v -> {
            Intent intent = new Intent(this, GameDetailActivity.class);
            intent.putExtra("title", finalTitle);
            intent.putExtra("category", finalCategory);
            intent.putExtra("description", finalDesc);
            intent.putExtra("image", finalImage);
            startActivity(intent);
        });
        
        allGamesContainer.addView(card);
    }
    
    /**
     * Glide ties the request to this activity's lifecycle. The same drawable serves while loading
     * and on failure, with a 200 ms cross-fade once the image arrives.
     */
    private void loadImage(String url, ImageView imageView) {
        Glide.with(this)
            .load(url)
            .transition(DrawableTransitionOptions.withCrossFade(200)) // Smooth fade-in
            .placeholder(R.drawable.placeholder_game)
            .error(R.drawable.placeholder_game)
            .into(imageView);
    }
    
    // === NEWS ===
    private void loadNews() {
        // Skeleton ko'rsatish
        showNewsSkeleton();
        
        // Same cache-then-network order as loadGames, with the flag true exactly when offline.
        JSONArray cachedNews = cache.getArray("cached_news", !NetworkUtils.isOnline(this));
        if (cachedNews != null && cachedNews.length() > 0) {
            displayNews(cachedNews);
        }
        
        // Offline, whatever the cache drew stays, and unlike games no toast is shown.
        if (!NetworkUtils.isOnline(this)) return;
        
        api.getNews(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray news = response.optJSONArray("data");
                    if (news != null && news.length() > 0) {
                        cache.put("cached_news", news);
                        displayNews(news);
                    }
                } catch (Exception e) {
                    android.util.Log.e("MainActivity", "News parse error: " + e.getMessage());
                }
            }
            @Override
            public void onError(String error) {
                android.util.Log.e("MainActivity", "News error: " + error);
                // Agar xatolik bo'lsa cache'dan ko'rsatish
                JSONArray cached = cache.getArray("cached_news", true);
                // On a failed request, whatever the cache returns with the flag set is drawn
                // instead.
                if (cached != null) {
                    displayNews(cached);
                }
            }
        });
    }
    
    /**
     * Both sections read from the start of the same array: up to five slides and up to three list
     * cards, so 4 items give 4 slides and 3 cards.
     */
    private void displayNews(JSONArray news) {
        runOnUiThread(() -> {
            // Banner - faqat 1-5 ta
            bannerContainer.removeAllViews();
            bannerDots.removeAllViews();
            // Slides and dots are cleared together just above, so each rebuild starts with
            // matching counts.
            int bannerCount = Math.min(news.length(), 5);
            for (int i = 0; i < bannerCount; i++) {
                try {
                    JSONObject item = news.getJSONObject(i);
                    addBannerSlide(item, i, bannerCount);
                } catch (Exception e) { e.printStackTrace(); }
            }
            
            // News list - faqat 1-3 ta
            newsContainer.removeAllViews();
            int count = Math.min(news.length(), 3);
            for (int i = 0; i < count; i++) {
                try {
                    JSONObject item = news.getJSONObject(i);
                    addNewsCard(item);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }
    
    private void showNewsSkeleton() {
        runOnUiThread(() -> {
            newsContainer.removeAllViews();
            // 2 ta skeleton card ko'rsatish
            for (int i = 0; i < 2; i++) {
                // Two placeholder cards hold the news list until displayNews clears it.
                View skeleton = getLayoutInflater().inflate(R.layout.skeleton_news_card, newsContainer, false);
                newsContainer.addView(skeleton);
            }
        });
    }
    
    /**
     * Builds one slide: a background image, a gradient overlay, and a bottom-aligned title with a
     * short description, all with rounded corners. It also appends the slide's dot, so each slide
     * has exactly one dot.
     */
    private void addBannerSlide(JSONObject item, int index, int totalSlides) {
        // Title falls back to Uzbek and then to a fixed label when the keys are absent.
        String title = item.optString("title_ru", item.optString("title_uz", "Новость"));
        String image = item.optString("image", "");
        if (image.startsWith("/")) image = "https://api.service.example" + image;
        
        // Description - HTML tozalash
        String rawDesc = item.optString("description_ru", "");
        // HTML is rendered to plain text before the cut, so markup never counts toward the 60
        // characters.
        String cleanDesc = android.text.Html.fromHtml(rawDesc, android.text.Html.FROM_HTML_MODE_COMPACT).toString();
        // Example: a 75-character text becomes its first 60 characters plus '...', 63 in all; 60
        // or fewer stay whole.
        if (cleanDesc.length() > 60) cleanDesc = cleanDesc.substring(0, 60) + "...";
        
        FrameLayout banner = new FrameLayout(this);
        // Slide width is the screen width minus 48 dp; adding the 12 dp right margin gives exactly
        // bannerWidth, the step used for snapping.
        int bannerW = getResources().getDisplayMetrics().widthPixels - dpToPx(48);
        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(bannerW, dpToPx(150));
        bannerParams.setMargins(0, 0, dpToPx(12), 0);
        banner.setLayoutParams(bannerParams);
        
        // Background image
        ImageView bgImage = new ImageView(this);
        FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bgImage.setLayoutParams(imgParams);
        bgImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bgImage.setBackgroundResource(R.drawable.banner_purple);
        if (!image.isEmpty()) {
            loadImage(image, bgImage);
        }
        banner.addView(bgImage);
        
        // Gradient overlay
        View overlay = new View(this);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(overlayParams);
        overlay.setBackgroundResource(R.drawable.banner_gradient_overlay);
        banner.addView(overlay);
        
        // Text container
        LinearLayout textContainer = new LinearLayout(this);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.setGravity(Gravity.BOTTOM);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        textContainer.setLayoutParams(textParams);
        textContainer.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        
        // Title
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(16);
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        titleView.setMaxLines(2);
        textContainer.addView(titleView);
        
        // Description
        if (!cleanDesc.isEmpty()) {
            TextView descView = new TextView(this);
            descView.setText(cleanDesc);
            descView.setTextColor(0xDDFFFFFF);
            descView.setTextSize(12);
            descView.setMaxLines(1);
            textContainer.addView(descView);
        }
        
        banner.addView(textContainer);
        
        // Rounded corners
        banner.setClipToOutline(true);
        // Clipping to an outline with a 16 dp corner radius rounds the image and overlay along
        // with the frame.
        banner.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override
            public void getOutline(View view, android.graphics.Outline outline) {
                // Built from the view's current size each time the outline is requested, so it
                // follows changes in layout.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dpToPx(16));
            }
        });
        
        // Click - open news dialog
        // Converted again without the 60-character cut, so the dialog shows the whole description.
        String newsDesc = android.text.Html.fromHtml(rawDesc, android.text.Html.FROM_HTML_MODE_COMPACT).toString();
        String newsDate = item.optString("date", "");
        // The slide's dialog shows the title, the raw date text and the full description.
        banner.setOnClickListener(v -> showNewsDialog(title, newsDate, newsDesc));
        
        bannerContainer.addView(banner);
        
        // Dot indicator
        View dot = new View(this);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dpToPx(6), dpToPx(6));
        dotParams.setMargins(dpToPx(3), 0, dpToPx(3), 0);
        dot.setLayoutParams(dotParams);
        // Only the first dot starts active, matching a scroll position of zero.
        dot.setBackgroundResource(index == 0 ? R.drawable.dot_active : R.drawable.dot_inactive);
        bannerDots.addView(dot);
    }
    
    /**
     * Builds one list card with a 70 dp square image, the title and a short date; tapping opens
     * the same dialog as the slides.
     */
    private void addNewsCard(JSONObject item) {
        String title = item.optString("title_ru", "");
        // Title falls back to the title key and then to a fixed label when title_ru is absent or
        // empty.
        if (title.isEmpty()) title = item.optString("title", "Новость");
        
        // date is used when present, otherwise created_at.
        String date = item.optString("date", item.optString("created_at", ""));
        // Keeps the first 10 characters of longer values; for an ISO-style timestamp that is the
        // day part.
        if (date.length() > 10) date = date.substring(0, 10);
        
        String image = item.optString("image", "");
        if (image.startsWith("/")) image = "https://api.service.example" + image;
        
        final String finalTitle = title;
        final String finalDate = date;
        final String finalImage = image;
        
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setBackgroundResource(R.drawable.card_bg);
        card.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        card.setGravity(android.view.Gravity.CENTER_VERTICAL);
        
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, 0, 0, dpToPx(8));
        card.setLayoutParams(cardParams);
        
        // Image
        ImageView newsImage = new ImageView(this);
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(dpToPx(70), dpToPx(70));
        newsImage.setLayoutParams(imgParams);
        newsImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        newsImage.setBackgroundResource(R.drawable.game_card_placeholder);
        if (!finalImage.isEmpty()) {
            loadImage(finalImage, newsImage);
        }
        card.addView(newsImage);
        
        // Text content
        LinearLayout textContainer = new LinearLayout(this);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        textParams.setMargins(dpToPx(12), 0, 0, 0);
        textContainer.setLayoutParams(textParams);
        
        TextView titleView = new TextView(this);
        titleView.setText(finalTitle);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(14);
        titleView.setMaxLines(2);
        textContainer.addView(titleView);
        
        TextView dateView = new TextView(this);
        dateView.setText(finalDate);
        dateView.setTextColor(0xFF888888);
        dateView.setTextSize(12);
        dateView.setPadding(0, dpToPx(4), 0, 0);
        textContainer.addView(dateView);
        
        card.addView(textContainer);
        
        // Click
        // The card falls back to the Uzbek description, while the banner slide reads only
        // description_ru.
        String rawCardDesc = item.optString("description_ru", item.optString("description_uz", ""));
        String cardNewsDesc = android.text.Html.fromHtml(rawCardDesc, android.text.Html.FROM_HTML_MODE_COMPACT).toString();
        card.setOnClickListener(v -> showNewsDialog(finalTitle, finalDate, cardNewsDesc));
        
        newsContainer.addView(card);
    }
    
    /**
     * Example with bannerWidth 981: releasing at scrollX 1300 gives round(1.33) = 1, so the view
     * scrolls to 981; releasing at 1500 gives index 2 and a target of 1962.
     */
    private void snapToNearestBanner() {
        int currentScroll = bannerScroll.getScrollX();
        int targetIndex = Math.round((float) currentScroll / bannerWidth);
        int targetScroll = targetIndex * bannerWidth;
        bannerScroll.smoothScrollTo(targetScroll, 0);
        
        // Same range and change checks as the scroll listener, so whichever of the two runs first
        // updates the dots.
        if (targetIndex != currentBannerIndex && targetIndex >= 0 && targetIndex < bannerDots.getChildCount()) {
            updateBannerDots(targetIndex);
            currentBannerIndex = targetIndex;
        }
    }
    
    /**
     * Redraws every dot, turning the active one on and all the others off.
     */
    private void updateBannerDots(int activeIndex) {
        for (int i = 0; i < bannerDots.getChildCount(); i++) {
            View dot = bannerDots.getChildAt(i);
            dot.setBackgroundResource(i == activeIndex ? R.drawable.dot_active : R.drawable.dot_inactive);
        }
    }
    
    /**
     * The date line goes above the text only when the date is non-empty.
     */
    private void showNewsDialog(String title, String date, String description) {
        String message = description;
        if (!date.isEmpty()) {
            message = "📅 " + date + "\n\n" + description;
        }
        
        new AlertDialog.Builder(this, R.style.CloudPlayDialog)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show();
    }
    
    // === TARIFFS ===
    private void loadTariffs() {
        // Tariff cards are replaced as a whole; an empty or missing list leaves the old cards in
        // place.
        api.getTariffs(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray tariffs = response.optJSONArray("data");
                    if (tariffs != null && tariffs.length() > 0) {
                        runOnUiThread(() -> {
                            tariffsContainer.removeAllViews();
                            for (int i = 0; i < tariffs.length(); i++) {
                                try {
                                    JSONObject tariff = tariffs.getJSONObject(i);
                                    // The list position decides the icon and whether the card gets
                                    // the primary background.
                                    addTariffCard(tariff, i);
                                } catch (Exception e) { e.printStackTrace(); }
                            }
                        });
                    }
                } catch (Exception e) {
                    android.util.Log.e("MainActivity", "Tariffs parse error: " + e.getMessage());
                }
            }
            @Override
            public void onError(String error) {
                android.util.Log.e("MainActivity", "Tariffs error: " + error);
            }
        });
    }
    
    /**
     * Builds one tariff row with an icon, the name, the price and a type badge, and a status
     * label. A tap opens the detail dialog with all the values captured here.
     */
    private void addTariffCard(JSONObject tariff, int index) {
        String name = tariff.optString("name_ru", tariff.optString("name_uz", "Тариф"));
        String desc = tariff.optString("description_ru", tariff.optString("description_uz", ""));
        String price = tariff.optString("price", "");
        String type = tariff.optString("type", "");
        int groupId = tariff.optInt("group_id", 0);
        // A tariff counts as active when it carries an active_subscription object.
        boolean isActive = tariff.optJSONObject("active_subscription") != null;
        
        // Badge
        boolean navbatsiz = tariff.optBoolean("navbatsiz", false);
        String badge;
        int badgeColor;
        
        // Badge precedence: a monthly type wins even when navbatsiz is set; otherwise navbatsiz
        // picks the no-queue badge, and anything else gets the queue badge.
        if ("monthly".equals(type)) {
            badge = "📅 Месяц";
            badgeColor = 0xFF2196F3;
        } else if (navbatsiz) {
            badge = "⚡ Без очереди";
            badgeColor = 0xFF7C3AED;
        } else {
            badge = "🕐 Очередь";
            badgeColor = 0xFFFF9800;
        }
        
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(android.view.Gravity.CENTER_VERTICAL);
        
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, 0, 0, dpToPx(8));
        card.setLayoutParams(cardParams);
        
        // Only the first tariff in the reply gets the primary background.
        if (index == 0) {
            card.setBackgroundResource(R.drawable.tariff_card_primary);
        } else {
            card.setBackgroundResource(R.drawable.card_bg);
        }
        card.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        
        // Icon
        String[] icons = {"👑", "🎮", "⚡", "🚀", "📅", "💎"};
        TextView iconView = new TextView(this);
        // Icons follow list position; from the seventh tariff on, the controller icon is used.
        iconView.setText(index < icons.length ? icons[index] : "🎮");
        iconView.setTextSize(24);
        card.addView(iconView);
        
        // Info
        LinearLayout infoContainer = new LinearLayout(this);
        infoContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        infoParams.setMargins(dpToPx(12), 0, 0, 0);
        infoContainer.setLayoutParams(infoParams);
        
        TextView nameView = new TextView(this);
        nameView.setText(name);
        nameView.setTextColor(0xFFFFFFFF);
        nameView.setTextSize(15);
        nameView.setTypeface(null, android.graphics.Typeface.BOLD);
        infoContainer.addView(nameView);
        
        LinearLayout priceRow = new LinearLayout(this);
        priceRow.setOrientation(LinearLayout.HORIZONTAL);
        priceRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams priceRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        priceRowParams.setMargins(0, dpToPx(2), 0, 0);
        priceRow.setLayoutParams(priceRowParams);
        
        if (!price.isEmpty()) {
            TextView priceView = new TextView(this);
            priceView.setText(price);
            priceView.setTextColor(0xFFAAAAAA);
            priceView.setTextSize(12);
            priceRow.addView(priceView);
        }
        
        TextView badgeView = new TextView(this);
        badgeView.setText(badge);
        badgeView.setTextColor(0xFFFFFFFF);
        badgeView.setTextSize(9);
        badgeView.setBackgroundColor(badgeColor);
        badgeView.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        badgeParams.setMargins(dpToPx(8), 0, 0, 0);
        badgeView.setLayoutParams(badgeParams);
        priceRow.addView(badgeView);
        
        infoContainer.addView(priceRow);
        card.addView(infoContainer);
        
        // Select button
        TextView selectBtn = new TextView(this);
        // An active tariff shows a green label; any other tariff offers details.
        if (isActive) {
            selectBtn.setText("✓ Активен");
            selectBtn.setTextColor(0xFF4CAF50);
        } else {
            selectBtn.setText("Подробнее");
            selectBtn.setTextColor(0xFF00B4D8);
        }
        selectBtn.setTextSize(13);
        card.addView(selectBtn);
        
        // Click to show details
        card.setOnClickListener(v -> showTariffDialog(name, desc, price, type, groupId, isActive));
        
        tariffsContainer.addView(card);
    }
    
    /**
     * Builds the detail text from the description, price and type. Only a tariff that is not
     * active gets the button that leads to switching.
     */
    private void showTariffDialog(String name, String desc, String price, String type, int groupId, boolean isActive) {
        // CRLF ni LF ga almashtirish
        desc = desc.replace("\r\n", "\n").replace("\r", "\n");
        
        // Known types get a Russian label, an unknown type is shown as sent, and an empty type
        // leaves the line out.
        String typeText = "hourly".equals(type) ? "Почасовой" : ("monthly".equals(type) ? "Месячный" : type);
        String message = desc;
        if (!price.isEmpty()) {
            message += "\n\n💰 Стоимость: " + price;
        }
        if (!typeText.isEmpty()) {
            message += "\n📋 Тип: " + typeText;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CloudPlayDialog)
            .setTitle(name)
            .setMessage(message);
        
        // An active tariff gets a single OK button, so no switch can start from its dialog.
        if (isActive) {
            builder.setPositiveButton("OK", null);
        } else {
            builder.setPositiveButton("ВЫБРАТЬ", (dialog, which) -> {
                showTariffConfirmation(name, price, groupId);
            });
            builder.setNegativeButton("ОТМЕНА", null);
        }
        
        builder.show();
    }
    
    /**
     * Second confirmation before any request: only its positive button calls changeTariff with the
     * group id.
     */
    private void showTariffConfirmation(String name, String price, int groupId) {
        String msg = "Вы уверены, что хотите перейти на тариф \"" + name + "\"?";
        if (!price.isEmpty()) {
            msg += "\n\nСтоимость: " + price;
        }
        msg += "\n\n⚠️ Текущая подписка будет заменена новой.";
        
        new AlertDialog.Builder(this, R.style.CloudPlayDialog)
            .setTitle("Подтверждение")
            .setMessage(msg)
            .setPositiveButton("ПОДТВЕРДИТЬ", (dialog, which) -> {
                changeTariff(groupId, name);
            })
            .setNegativeButton("ОТМЕНА", null)
            .show();
    }
    
    /**
     * Shows a progress toast, then asks the server to switch to the given group id.
     */
    private void changeTariff(int groupId, String tariffName) {
        android.widget.Toast.makeText(this, "Переключение тарифа...", android.widget.Toast.LENGTH_SHORT).show();
        
        api.changeTariff(groupId, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                runOnUiThread(() -> {
                    // A reply can arrive with success false; in that case the server's message, or
                    // a generic error, is shown.
                    boolean success = response.optBoolean("success", false);
                    if (success) {
                        // Update UI
                        profileTariffBadge.setText(tariffName);
                        // Drops a fixed brand prefix and rewrites one spelling of it, so the stat
                        // shows a shorter name than the badge.
                        statTariff.setText(tariffName.replace("CloudPlay ", "").replace("Cloudp", "Cloud"));
                        android.widget.Toast.makeText(MainActivity.this, 
                            "✅ Тариф изменён на " + tariffName, android.widget.Toast.LENGTH_LONG).show();
                        // Reload data
                        loadTariffs();
                        // Reloading both refreshes the active labels on the tariff cards and the
                        // profile values.
                        loadProfile();
                    } else {
                        String error = response.optString("message", "Ошибка");
                        android.widget.Toast.makeText(MainActivity.this, 
                            "❌ " + error, android.widget.Toast.LENGTH_LONG).show();
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                // Routing is by substring: any error text containing one of these words, or the
                // digits 24, opens the restriction dialog instead of a toast.
                runOnUiThread(() -> {
                    // Check if it's a downgrade restriction error (24 hours rule)
                    if (error.contains("soat") || error.contains("час") || error.contains("hour") ||
                        error.contains("24") || error.contains("день") || error.contains("day")) {
                        showDowngradeRestrictionDialog(error);
                    } else {
                        android.widget.Toast.makeText(MainActivity.this, 
                            "❌ Ошибка: " + error, android.widget.Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
    
    /**
     * Shows a fixed explanation followed by the server's own message.
     */
    private void showDowngradeRestrictionDialog(String message) {
        new AlertDialog.Builder(this, R.style.CloudPlayDialog)
            .setTitle("⏳ Подождите")
            .setMessage("Переход на более дешёвый тариф возможен только через 24 часа после последнего повышения.\n\n" + message)
            .setPositiveButton("ПОНЯТНО", null)
            .show();
    }
    
    /**
     * Top-up happens outside the app. The dialog lists the steps with the stored username as the
     * login, and its neutral button opens an external payment page in a browser, ignoring any
     * failure.
     */
    private void showTopUpDialog() {
        String message = 
            "💳 Пополнение баланса\n\n" +
            "1. Откройте приложение Click или Paynet\n\n" +
            "2. Найдите «CloudPlay» в разделе оплаты услуг\n\n" +
            "3. Введите свой логин: " + prefs.getString("username", "") + "\n\n" +
            "4. Укажите сумму и подтвердите оплату\n\n" +
            "✅ Баланс пополнится автоматически";
        
        new AlertDialog.Builder(this, R.style.CloudPlayDialog)
            .setTitle("Пополнение баланса")
            .setMessage(message)
            .setPositiveButton("ПОНЯТНО", null)
            .setNeutralButton("CLICK", (dialog, which) -> {
                try {
                    startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, 
                        android.net.Uri.parse("https://click.uz")));
                } catch (Exception e) {}
            })
            .show();
    }

    /**
     * Clears the stored hosts and the session_ended flag before asking, so both happen even if the
     * user cancels; the queue screen starts only from the positive button.
     */
    private void showPlayDialog() {
        // Eski serverlar tozalansin (yangi session uchun)
        clearOldComputers();

        // Session endi boshlanyapti - session_ended flagini tozalash
        // Aks holda keyingi session uchun "approved" status ignore qilinadi
        prefs.edit().putBoolean("session_ended", false).apply();

        new AlertDialog.Builder(this, R.style.CloudPlayDialog)
            .setTitle("Начать игру")
            .setMessage("Начать игровую сессию сейчас?")
            .setPositiveButton("ИГРАТЬ", (dialog, which) -> {
                Intent intent = new Intent(this, CloudPlayQueueActivity.class);
                startActivity(intent);
            })
            .setNegativeButton("ОТМЕНА", null)
            .show();
    }

    /**
     * Deletes every stored host from the computer database so the next pairing starts from an
     * empty list. Any failure is logged, and the hosts not yet deleted stay.
     */
    private void clearOldComputers() {
        try {
            com.limelight.computers.ComputerDatabaseManager dbManager =
                new com.limelight.computers.ComputerDatabaseManager(this);

            // The full list is read first and then deleted one entry at a time.
            List<com.limelight.nvstream.http.ComputerDetails> computers = dbManager.getAllComputers();
            for (com.limelight.nvstream.http.ComputerDetails computer : computers) {
                dbManager.deleteComputer(computer);
                android.util.Log.d("MainActivity", "Deleted old computer: " + computer.name);
            }
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "Failed to clear old computers: " + e.getMessage());
        }
    }

    /**
     * Clearing empties only the app's own preference file, so the streaming settings in the
     * default preferences and the cache are kept. finish removes this screen, so back does not
     * return to it.
     */
    private void logout() {
        new AlertDialog.Builder(this, R.style.CloudPlayDialog)
            .setTitle("Выход")
            .setMessage("Выйти из аккаунта?")
            .setPositiveButton("ДА", (dialog, which) -> {
                prefs.edit().clear().apply();
                startActivity(new Intent(this, CloudPlayLoginActivity.class));
                finish();
            })
            .setNegativeButton("НЕТ", null)
            .show();
    }
    
    /**
     * Failures, such as no app being able to handle the URI, are printed and otherwise ignored.
     */
    private void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) { e.printStackTrace(); }
    }
    
    /**
     * Scales by display density and truncates: at density 2.75, 6 dp gives 16.5, which becomes 16
     * px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
    
    // === MOONLIGHT SETTINGS ===
    private void initSettings() {
        // Default shared preferences, separate from the app's own file; every row on the settings
        // tab reads and writes its keys here.
        moonlightPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(this);

        // Bir martalik migratsiya: 1080p va ekrandagi boshqaruvni yoqish
        String migrateKey = "cp_defaults_migrated_1080_osc_v1";
        // One-time migration guarded by a flag. The first run forces 1080p and turns on-screen
        // controls on, and sets the flag in the same edit, so later choices by the user are kept.
        if (!moonlightPrefs.getBoolean(migrateKey, false)) {
            moonlightPrefs.edit()
                    .putString("list_resolution", "1920x1080")
                    .putBoolean("checkbox_show_onscreen_controls", true)
                    .putBoolean(migrateKey, true)
                    .apply();
        }

        settingResolutionValue = findViewById(R.id.setting_resolution_value);
        settingFpsValue = findViewById(R.id.setting_fps_value);
        settingBitrateValue = findViewById(R.id.setting_bitrate_value);
        settingCodecValue = findViewById(R.id.setting_codec_value);
        settingHdrValue = findViewById(R.id.setting_hdr_value);
        settingAudioValue = findViewById(R.id.setting_audio_value);
        settingOnscreenValue = findViewById(R.id.setting_onscreen_value);
        settingTouchpadValue = findViewById(R.id.setting_touchpad_value);
        settingLanguageValue = findViewById(R.id.setting_language_value);

        // Called only here, so values changed on the full settings screen appear on this tab only
        // once the activity is created again.
        loadSettingsValues();

        // Click listeners
        findViewById(R.id.setting_resolution).setOnClickListener(v -> showResolutionDialog());
        findViewById(R.id.setting_fps).setOnClickListener(v -> showFpsDialog());
        findViewById(R.id.setting_bitrate).setOnClickListener(v -> showBitrateDialog());
        findViewById(R.id.setting_codec).setOnClickListener(v -> showCodecDialog());
        findViewById(R.id.setting_hdr).setOnClickListener(v -> toggleHdr());
        findViewById(R.id.setting_audio).setOnClickListener(v -> showAudioDialog());
        findViewById(R.id.setting_onscreen).setOnClickListener(v -> toggleOnscreen());
        findViewById(R.id.setting_touchpad).setOnClickListener(v -> toggleTouchpad());
        findViewById(R.id.setting_all_moonlight).setOnClickListener(v -> openMoonlightSettings());
        // CloudPlay tezlik tekshirish
        findViewById(R.id.setting_speedtest).setOnClickListener(v -> openSpeedTest());
    }

    private void openSpeedTest() {
        startActivity(new android.content.Intent(this, SpeedTestActivity.class));
    }
    
    private void openMoonlightSettings() {
        startActivity(new android.content.Intent(this, com.limelight.preferences.StreamSettings.class));
    }
    
    /**
     * Defaults here match the ones the toggles read, so the label shown and the first toggle
     * agree.
     */
    private void loadSettingsValues() {
        // Resolution
        String res = moonlightPrefs.getString("list_resolution", "1920x1080");
        settingResolutionValue.setText(formatResolution(res));
        
        // FPS
        String fps = moonlightPrefs.getString("list_fps", "60");
        settingFpsValue.setText(fps);
        
        // Bitrate
        int bitrate = moonlightPrefs.getInt("seekbar_bitrate_kbps", 20000);
        // Stored in kbps and shown in whole megabits, truncated: 20000 shows 20 and 25500 shows
        // 25.
        settingBitrateValue.setText((bitrate / 1000) + " Мбит/с");
        
        // Codec
        String codec = moonlightPrefs.getString("video_format", "auto");
        settingCodecValue.setText(formatCodec(codec));
        
        // HDR
        boolean hdr = moonlightPrefs.getBoolean("checkbox_enable_hdr", false);
        settingHdrValue.setText(hdr ? "Вкл" : "Выкл");
        settingHdrValue.setTextColor(hdr ? 0xFF00B4D8 : 0xFF888888);
        
        // Audio
        String audio = moonlightPrefs.getString("list_audio_config", "2");
        // The stored channel code is turned into a label by formatAudio.
        settingAudioValue.setText(formatAudio(audio));
        
        // Onscreen controls
        boolean onscreen = moonlightPrefs.getBoolean("checkbox_show_onscreen_controls", true);
        settingOnscreenValue.setText(onscreen ? "Вкл" : "Выкл");
        settingOnscreenValue.setTextColor(onscreen ? 0xFF00B4D8 : 0xFF888888);
        
        // Touchpad
        boolean touchpad = moonlightPrefs.getBoolean("checkbox_touchscreen_trackpad", true);
        settingTouchpadValue.setText(touchpad ? "Вкл" : "Выкл");
        settingTouchpadValue.setTextColor(touchpad ? 0xFF00B4D8 : 0xFF888888);
    }
    
    /**
     * Maps the four known sizes to short names; any other stored value is shown as it is.
     */
    private String formatResolution(String res) {
        switch (res) {
            case "1280x720": return "720p";
            case "1920x1080": return "1080p";
            case "2560x1440": return "1440p";
            case "3840x2160": return "4K";
            default: return res;
        }
    }
    
    private String formatCodec(String codec) {
        switch (codec) {
            case "auto": return "Авто";
            case "forceH265": return "HEVC";
            case "forceH264": return "H.264";
            case "forceAv1": return "AV1";
            default: return codec;
        }
    }
    
    private String formatAudio(String audio) {
        switch (audio) {
            case "2": return "Стерео";
            case "51": return "5.1";
            case "71": return "7.1";
            // Unknown audio values are labelled as stereo rather than shown raw.
            default: return "Стерео";
        }
    }
    
    // === DIALOG METHODS ===
    private void showResolutionDialog() {
        // options and values are parallel arrays: the tapped index picks both the label shown and
        // the value stored.
        String[] options = {"720p", "1080p", "1440p", "4K"};
        String[] values = {"1280x720", "1920x1080", "2560x1440", "3840x2160"};
        
        new AlertDialog.Builder(this, R.style.CloudPlayDialog)
            .setTitle("Разрешение")
            .setItems(options, (dialog, which) -> {
                // Writes the preference and updates the label at once; apply saves to disk in the
                // background.
                moonlightPrefs.edit().putString("list_resolution", values[which]).apply();
                settingResolutionValue.setText(options[which]);
            })
            .show();
    }
    
    /**
     * FPS is stored as a string, which is how loadSettingsValues reads it back.
     */
    private void showFpsDialog() {
        String[] options = {"30", "60", "90", "120"};
        new AlertDialog.Builder(this, R.style.CloudPlayDialog)
            .setTitle("FPS")
            .setItems(options, (dialog, which) -> {
                moonlightPrefs.edit().putString("list_fps", options[which]).apply();
                settingFpsValue.setText(options[which]);
            })
            .show();
    }
    
    private void showBitrateDialog() {
        String[] options = {"5 Мбит/с", "10 Мбит/с", "20 Мбит/с", "30 Мбит/с", "50 Мбит/с", "100 Мбит/с"};
        // Bitrates in kbps, parallel to the labels; choosing the 50 option stores 50000, which
        // loadSettingsValues later shows as 50.
        int[] bitrateValues = {5000, 10000, 20000, 30000, 50000, 100000};
        
        new AlertDialog.Builder(this, R.style.CloudPlayDialog)
            .setTitle("Битрейт")
            .setItems(options, (dialog, which) -> {
                moonlightPrefs.edit().putInt("seekbar_bitrate_kbps", bitrateValues[which]).apply();
                settingBitrateValue.setText(options[which]);
            })
            .show();
    }
    
    private void showCodecDialog() {
        String[] options = {"Авто", "H.264", "HEVC", "AV1"};
        // Stored codec values are the ones formatCodec maps back to these labels.
        String[] values = {"auto", "forceH264", "forceH265", "forceAv1"};
        
        new AlertDialog.Builder(this, R.style.CloudPlayDialog)
            .setTitle("Кодек")
            .setItems(options, (dialog, which) -> {
                moonlightPrefs.edit().putString("video_format", values[which]).apply();
                settingCodecValue.setText(options[which]);
            })
            .show();
    }
    
    /**
     * Reads with the same default as loadSettingsValues, so the first tap flips the value that was
     * shown.
     */
    private void toggleHdr() {
        boolean current = moonlightPrefs.getBoolean("checkbox_enable_hdr", false);
        boolean newVal = !current;
        moonlightPrefs.edit().putBoolean("checkbox_enable_hdr", newVal).apply();
        settingHdrValue.setText(newVal ? "Вкл" : "Выкл");
        settingHdrValue.setTextColor(newVal ? 0xFF00B4D8 : 0xFF888888);
    }
    
    private void showAudioDialog() {
        String[] options = {"Стерео", "5.1 Surround", "7.1 Surround"};
        // Stored values are the channel codes that formatAudio reads back.
        String[] values = {"2", "51", "71"};
        
        new AlertDialog.Builder(this, R.style.CloudPlayDialog)
            .setTitle("Аудио")
            .setItems(options, (dialog, which) -> {
                moonlightPrefs.edit().putString("list_audio_config", values[which]).apply();
                settingAudioValue.setText(options[which]);
            })
            .show();
    }
    
    /**
     * Reads with default true, matching loadSettingsValues and the migration, and writes the
     * flipped value.
     */
    private void toggleOnscreen() {
        boolean current = moonlightPrefs.getBoolean("checkbox_show_onscreen_controls", true);
        boolean newVal = !current;
        moonlightPrefs.edit().putBoolean("checkbox_show_onscreen_controls", newVal).apply();
        settingOnscreenValue.setText(newVal ? "Вкл" : "Выкл");
        settingOnscreenValue.setTextColor(newVal ? 0xFF00B4D8 : 0xFF888888);
    }
    
    /**
     * Reads with default true, matching loadSettingsValues, so the first tap turns the touchpad
     * mode off.
     */
    private void toggleTouchpad() {
        boolean current = moonlightPrefs.getBoolean("checkbox_touchscreen_trackpad", true);
        boolean newVal = !current;
        moonlightPrefs.edit().putBoolean("checkbox_touchscreen_trackpad", newVal).apply();
        settingTouchpadValue.setText(newVal ? "Вкл" : "Выкл");
        settingTouchpadValue.setTextColor(newVal ? 0xFF00B4D8 : 0xFF888888);
    }
}
