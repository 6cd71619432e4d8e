/*
 * Exercises MainActivity's tabs and the screens it opens against the backend that StandIns.start
 * provides, checking texts, view structure, dialogs, toasts and stored preferences. Most tests
 * create a fresh account with account, then open the main screen with launch, which stores the
 * credentials and waits until the profile balance is filled. open clicks a view and builds the
 * activity that click started. Loaded content arrives asynchronously, so assertions on it go
 * through StandIns.waitFor, and confirm clicks a dialog's positive button and idles the main
 * looper. Some tests use the "demo" account, whose sessions and achievements come preset from the
 * backend.
 */
package com.limelight.cloudplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.limelight.R;
import com.limelight.StandIns;
import com.limelight.preferences.StreamSettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** The main screen's tabs and the account screens it opens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Holds the login credentials; tests seed it before launching and read it back to check
     * logins, password changes and logout.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        StandIns.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CloudPlayPrefs", Context.MODE_PRIVATE);
    }

    /** A fresh account on the standard tariff (10 000 an hour), named Иван Петров, password "pass1234". */
    private static String account(double balance) {
        // The nanoTime suffix makes every call create a new account, so tariff history or edits
        // from one test never affect another.
        String name = "main_" + System.nanoTime();
        StandIns.backend.addAccount(name, "pass1234", "Иван", "Петров", balance, 1);
        return name;
    }

    /** Credentials stored, then the main screen as the launcher opens it, its profile loaded. */
    private ActivityController<MainActivity> launch(String username, String password) {
        // commit writes synchronously, so the activity built on the next line reads these
        // credentials.
        prefs.edit().putString("username", username).putString("password", password).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A non-empty balance is the sign that the profile has loaded; later waits build on this.
        StandIns.waitFor(() -> !text(main.get(), R.id.profile_balance).isEmpty());
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ViewGroup group(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** Clicks the view, then builds the activity it started, which must be of the given class. */
    private static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        from.findViewById(id).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from the captured intent, so its extras reach the new screen just
        // as a real start would deliver them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted, such as the next dialog, before the caller looks
        // at dialog() again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForToast(String text) {
        StandIns.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The badge that ends the price row of the tariff card at index. */
    private static String badge(ViewGroup tariffs, int index) {
        // The path goes from the card, to its second child, to that child's second child, which is
        // the price row.
        ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) tariffs.getChildAt(index)).getChildAt(1)).getChildAt(1);
        return ((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString();
    }

    /** Game and news cards are LinearLayouts; the skeletons standing in for them are plain views. */
    private static int cards(Activity activity, int id) {
        ViewGroup container = group(activity, id);
        int cards = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            // Only LinearLayout children count, so the count is 0 while skeletons are showing and
            // reaches the real number only after loading.
            if (container.getChildAt(i) instanceof LinearLayout) cards++;
        }
        return cards;
    }

    @Test
    public void profileAndLowBalanceWarning() {
        MainActivity low = launch(account(500), "pass1234").get();
        assertEquals("Иван Петров", text(low, R.id.profile_username));
        assertEquals("500 сум", text(low, R.id.profile_balance));
        assertEquals("И", text(low, R.id.profile_avatar));
        assertEquals("Стандарт", text(low, R.id.profile_tariff_badge));
        assertEquals(View.VISIBLE, low.findViewById(R.id.low_balance_warning).getVisibility());
        // At 10 000 an hour, a balance of 500 lasts 500 / 10 000 = 0.05 h, which is 3 minutes.
        assertEquals("⚠️ Баланс на 3 мин. Пополните для игры.", text(low, R.id.low_balance_text));
        // launch has just stored the new account's name, so this is the login the top-up dialog
        // should ask the user to enter.
        String user = prefs.getString("username", "");
        low.findViewById(R.id.low_balance_topup).performClick();
        assertEquals("Пополнение баланса", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Введите свой логин: " + user));

        MainActivity empty = launch(account(0), "pass1234").get();
        assertEquals("⚠️ Баланс пуст. Пополните для игры.", text(empty, R.id.low_balance_text));
        MainActivity enough = launch(account(50000), "pass1234").get();
        // A balance of 50 000 covers 5 hours at the standard rate, which is enough to hide the
        // warning.
        assertEquals(View.GONE, enough.findViewById(R.id.low_balance_warning).getVisibility());
    }

    @Test
    public void gamesRowChipsSearchAndDetail() {
        MainActivity main = launch(account(50000), "pass1234").get();
        // The full catalogue holds 8 games, while the home row shows 6 of them.
        StandIns.waitFor(() -> cards(main, R.id.all_games_container) == 8);
        assertEquals(6, cards(main, R.id.games_container));
        main.findViewById(R.id.nav_games).performClick();
        ViewGroup chips = group(main, R.id.categories_container);
        // Chip 0 is the unfiltered choice; clicking it later brings back every game.
        assertEquals(5, chips.getChildCount());
        assertEquals("Гонки", ((TextView) chips.getChildAt(1)).getText().toString());
        chips.getChildAt(1).performClick();
        assertEquals(2, cards(main, R.id.all_games_container));
        ((EditText) main.findViewById(R.id.games_search)).setText("дрифт");
        // The search narrows the chosen category, so category and text filters apply together: 2
        // racing games become 1.
        assertEquals(1, cards(main, R.id.all_games_container));
        ((ViewGroup) main.findViewById(R.id.categories_container)).getChildAt(0).performClick();
        ((EditText) main.findViewById(R.id.games_search)).setText("ЛЕГИОН");
        assertEquals(1, cards(main, R.id.all_games_container));

        group(main, R.id.games_container).getChildAt(2).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();
        assertEquals("Сказания королевства", text(detail, R.id.game_title));
        assertEquals("RPG", text(detail, R.id.game_category));
        assertEquals("Ролевая игра в открытом мире", text(detail, R.id.game_description));
        // The image address travels as an intent extra and is not read from a view.
        assertEquals("https://api.service.example/media/games/kingdom-tales.jpg", intent.getStringExtra("image"));
        detail.findViewById(R.id.back_button).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void newsBannerDotsListAndDialog() {
        MainActivity main = launch(account(50000), "pass1234").get();
        // Waiting for 3 news cards ensures the banner row has also been drawn before its 5 banners
        // and dots are counted.
        StandIns.waitFor(() -> cards(main, R.id.news_container) == 3);
        ViewGroup dots = group(main, R.id.banner_dots);
        assertEquals(5, group(main, R.id.banner_container).getChildCount());
        assertEquals(5, dots.getChildCount());
        assertEquals(R.drawable.dot_active, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.dot_inactive, shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());

        group(main, R.id.news_container).getChildAt(0).performClick();
        assertEquals("Новые игры", shadowOf(dialog()).getTitle().toString());
        // The dialog message is the date after a calendar mark, then a blank line, then the news
        // text.
        assertEquals("📅 2026-12-15\n\nВ каталог добавлены Путь дракона и Короли площадки.",
                shadowOf(dialog()).getMessage().toString());
        group(main, R.id.banner_container).getChildAt(1).performClick();
        assertEquals("Тариф Премиум", shadowOf(dialog()).getTitle().toString());
        // A banner's date is shown exactly as received, timestamp included.
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("📅 2026-12-12T09:30:00\n\n"));
    }

    @Test
    public void tariffChangeAndTheDowngradeRefusal() {
        MainActivity main = launch(account(50000), "pass1234").get();
        ViewGroup tariffs = group(main, R.id.tariffs_container);
        StandIns.waitFor(() -> tariffs.getChildCount() == 3);
        assertEquals("🕐 Очередь", badge(tariffs, 0));
        assertEquals("⚡ Без очереди", badge(tariffs, 1));
        assertEquals("📅 Месяц", badge(tariffs, 2));
        // Card 1 is Премиум; changing tariff takes two dialogs, first the tariff's details and
        // then the confirmation.
        tariffs.getChildAt(1).performClick();
        assertEquals("Премиум", shadowOf(dialog()).getTitle().toString());
        confirm();
        assertEquals("Подтверждение", shadowOf(dialog()).getTitle().toString());
        confirm();
        waitForToast("✅ Тариф изменён на Премиум");
        assertEquals("Премиум", text(main, R.id.profile_tariff_badge));
        // The tariff list reloads after the change, so the wait is for 3 cards again, with the
        // active mark on card 1.
        StandIns.waitFor(() -> tariffs.getChildCount() == 3
                && "✓ Активен".equals(((TextView) ((ViewGroup) tariffs.getChildAt(1)).getChildAt(2)).getText()));

        tariffs.getChildAt(0).performClick();
        confirm();
        confirm();
        // Going down from Премиум to card 0 is refused by the backend, and its 24-hour message
        // appears in a dialog.
        StandIns.waitFor(() -> "⏳ Подождите".equals(shadowOf(dialog()).getTitle().toString()));
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("через 24 часа после повышения"));
        // A fresh launch shows the tariff is still Премиум, so the refused downgrade changed
        // nothing on the server.
        assertEquals("Премиум", text(launch(prefs.getString("username", ""), "pass1234").get(), R.id.profile_tariff_badge));
    }

    @Test
    public void pullToRefreshReloads() throws Exception {
        String user = account(50000);
        MainActivity main = launch(user, "pass1234").get();
        StandIns.waitFor(() -> cards(main, R.id.news_container) == 3 && cards(main, R.id.games_container) == 6);
        // A second client renames the account on the server, so only a real reload can show the
        // new name.
        CloudPlayApi elsewhere = new CloudPlayApi();
        elsewhere.setCredentials(user, "pass1234");
        boolean[] saved = {false};
        elsewhere.updateProfile("Пётр", "Новый", new CloudPlayApi.ApiCallback() {
            public void onSuccess(JSONObject response) { saved[0] = true; }
            public void onError(String error) {}
        });
        StandIns.waitFor(() -> saved[0]);

        // Robolectric cannot perform a swipe gesture, so the refresh listener is read from
        // SwipeRefreshLayout's private field and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe_refresh))).onRefresh();
        // The reset happens synchronously: the news section shows only its 2 skeleton views, and
        // both card lists are empty.
        assertEquals(2, group(main, R.id.news_container).getChildCount());
        assertEquals(0, cards(main, R.id.news_container));
        assertEquals(0, cards(main, R.id.games_container));
        StandIns.waitFor(() -> text(main, R.id.profile_username).equals("Пётр Новый")
                && cards(main, R.id.news_container) == 3 && cards(main, R.id.games_container) == 6);
    }

    @Test
    public void offlineDrawsTheCache() {
        String user = account(50000);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the device counts as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity uncached = launch(user, "pass1234").get();
        assertEquals("📴 Оффлайн режим", ShadowToast.getTextOfLatestToast());
        // With nothing cached yet, the offline screen has no games to draw.
        assertEquals(0, cards(uncached, R.id.games_container));

        shadowOf(cm).setActiveNetworkInfo(online);
        // This online launch fills the cache that the next offline screen reads.
        MainActivity fetched = launch(user, "pass1234").get();
        StandIns.waitFor(() -> cards(fetched, R.id.news_container) == 3 && cards(fetched, R.id.games_container) == 6);

        shadowOf(cm).setActiveNetworkInfo(null);
        // The screen is built without launch and without waiting, so the cards counted below must
        // be drawn from the cache during setup.
        MainActivity cached = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(6, cards(cached, R.id.games_container));
        assertEquals(8, cards(cached, R.id.all_games_container));
        assertEquals(3, cards(cached, R.id.news_container));
        assertEquals(5, group(cached, R.id.banner_container).getChildCount());
    }

    @Test
    public void reportsFillStatsAndUnlockAchievements() {
        MainActivity main = launch("demo", "demo123").get();
        StandIns.waitFor(() -> text(main, R.id.stat_sessions).equals("10"));
        assertEquals("12.5h", text(main, R.id.stat_hours));
        assertEquals("Стандарт", text(main, R.id.stat_tariff));
        assertEquals("5/12", text(main, R.id.achievements_badge));
        // One notification per unlock: first_game, 10_sessions, then 1, 5 and 10 hours played.
        ViewGroup content = main.findViewById(android.R.id.content);
        StringBuilder shown = new StringBuilder();
        View last = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            TextView title = content.getChildAt(i).findViewById(R.id.notification_title);
            if (title == null || !title.getText().toString().equals("🏆 Достижение!")) continue;
            last = content.getChildAt(i);
            shown.append(((TextView) last.findViewById(R.id.notification_body)).getText()).append('\n');
        }
        // The five unlocks are worth 10 + 60 + 20 + 50 + 100 = 240 points, the total the
        // achievements screen shows.
        assertEquals("🎮 Первая игра (+10 очков)\n🔥 Постоянный (+60 очков)\n⏱️ Час в облаке (+20 очков)\n"
                + "🕹️ Геймер (+50 очков)\n🏆 Хардкор (+100 очков)\n", shown.toString());
        last.findViewById(R.id.notification_action).performClick();
        assertEquals(AchievementsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        MainActivity again = launch("demo", "demo123").get();
        StandIns.waitFor(() -> text(again, R.id.stat_sessions).equals("10"));
        // A second launch of the same account shows no notification for unlocks that were already
        // shown.
        assertEquals(null, again.findViewById(android.R.id.content).findViewById(R.id.notification_title));
    }

    @Test
    public void achievementsScreen() {
        MainActivity main = launch("demo", "demo123").get();
        StandIns.waitFor(() -> text(main, R.id.achievements_badge).equals("5/12"));
        AchievementsActivity screen = open(main, R.id.menu_achievements, AchievementsActivity.class);
        assertEquals("5/12", text(screen, R.id.progress_text));
        assertEquals("240", text(screen, R.id.points_text));
        ViewGroup list = group(screen, R.id.achievements_container);
        assertEquals(12, list.getChildCount());
        assertEquals(R.drawable.achievement_card_unlocked, shadowOf(list.getChildAt(0).getBackground()).getCreatedFromResId());
        // Card 0 is drawn as unlocked and card 5, the sixth, as locked, which matches the 5 of 12
        // unlocked.
        assertEquals(R.drawable.achievement_card_locked, shadowOf(list.getChildAt(5).getBackground()).getCreatedFromResId());
    }

    @Test
    public void sessionHistoryListEmptyAndError() {
        SessionHistoryActivity history = open(launch("demo", "demo123").get(), R.id.menu_history, SessionHistoryActivity.class);
        ListView list = history.findViewById(R.id.sessions_list);
        StandIns.waitFor(() -> list.getVisibility() == View.VISIBLE);
        // The 10 rows match the 10 sessions shown in the demo account's stats.
        assertEquals(10, list.getAdapter().getCount());
        // The row is built straight from the adapter, so its texts can be read without laying out
        // the list.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("2026-11-22 19:10", ((TextView) row.findViewById(R.id.session_date)).getText().toString());
        assertEquals("Железный легион", ((TextView) row.findViewById(R.id.session_game)).getText().toString());
        assertEquals("1ч 30м", ((TextView) row.findViewById(R.id.session_duration)).getText().toString());

        SessionHistoryActivity none = open(launch(account(50000), "pass1234").get(), R.id.menu_history, SessionHistoryActivity.class);
        StandIns.waitFor(() -> none.findViewById(R.id.empty_state).getVisibility() == View.VISIBLE);
        assertEquals("Сессий пока нет", text(none, R.id.empty_state));
        // When the list is empty, the loading indicator is hidden and the empty-state text takes
        // its place.
        assertEquals(View.GONE, none.findViewById(R.id.loading).getVisibility());

        // With a wrong stored password, the screen built next gets a refusal, and the server's
        // message is shown after "Ошибка: ".
        prefs.edit().putString("password", "wrong").commit();
        SessionHistoryActivity refused = Robolectric.buildActivity(SessionHistoryActivity.class).setup().get();
        StandIns.waitFor(() -> refused.findViewById(R.id.empty_state).getVisibility() == View.VISIBLE);
        assertEquals("Ошибка: Неверный логин или пароль", text(refused, R.id.empty_state));
    }

    @Test
    public void notificationSettingsLoadAndSave() {
        MainActivity main = launch(account(50000), "pass1234").get();
        NotificationSettingsActivity settings = open(main, R.id.menu_notifications, NotificationSettingsActivity.class);
        StandIns.waitFor(() -> settings.findViewById(R.id.settings_container).getVisibility() == View.VISIBLE);
        Switch promo = settings.findViewById(R.id.switch_promo);
        // A new account starts with queue notifications on and promo notifications off.
        assertTrue(((Switch) settings.findViewById(R.id.switch_queue)).isChecked());
        assertFalse(promo.isChecked());
        // A single toggle saves at once; no separate save button is involved.
        promo.performClick();
        waitForToast("✅ Сохранено");

        NotificationSettingsActivity reopened = open(main, R.id.menu_notifications, NotificationSettingsActivity.class);
        StandIns.waitFor(() -> reopened.findViewById(R.id.settings_container).getVisibility() == View.VISIBLE);
        // The reopened screen loads its switches again, so promo being on shows that the change
        // reached the server.
        assertTrue(((Switch) reopened.findViewById(R.id.switch_promo)).isChecked());
        assertTrue(((Switch) reopened.findViewById(R.id.switch_news)).isChecked());
    }

    @Test
    public void passwordChange() {
        String user = account(50000);
        SecurityActivity security = open(launch(user, "pass1234").get(), R.id.menu_security, SecurityActivity.class);
        View form = security.findViewById(R.id.password_form);
        assertEquals(View.GONE, form.getVisibility());
        security.findViewById(R.id.btn_change_password).performClick();
        assertEquals(View.VISIBLE, form.getVisibility());
        EditText password = security.findViewById(R.id.input_new_password);
        EditText confirm = security.findViewById(R.id.input_confirm_password);
        // Three characters fall below the minimum of 4, and the check runs locally, so the toast
        // appears without any wait.
        password.setText("abc");
        confirm.setText("abc");
        security.findViewById(R.id.btn_save).performClick();
        assertEquals("Пароль должен быть минимум 4 символа", ShadowToast.getTextOfLatestToast());
        password.setText("newpass1");
        confirm.setText("newpass2");
        security.findViewById(R.id.btn_save).performClick();
        assertEquals("Пароли не совпадают", ShadowToast.getTextOfLatestToast());
        confirm.setText("newpass1");
        security.findViewById(R.id.btn_save).performClick();
        waitForToast("✅ Пароль успешно изменён");
        assertEquals(View.GONE, form.getVisibility());
        // After a successful change the stored password is replaced, and the launch below logs in
        // with the new one.
        assertEquals("newpass1", prefs.getString("password", ""));
        assertEquals("Иван Петров", text(launch(user, "newpass1").get(), R.id.profile_username));
    }

    @Test
    public void editProfile() {
        ActivityController<MainActivity> main = launch(account(50000), "pass1234");
        EditProfileActivity edit = open(main.get(), R.id.edit_profile_button, EditProfileActivity.class);
        EditText first = edit.findViewById(R.id.firstNameInput);
        EditText last = edit.findViewById(R.id.lastNameInput);
        StandIns.waitFor(() -> first.getText().toString().equals("Иван"));
        assertEquals("Петров", last.getText().toString());
        first.setText("Олег");
        last.setText("Сидоров");
        edit.findViewById(R.id.saveButton).performClick();
        StandIns.waitFor(edit::isFinishing);
        // Pausing and resuming the main screen makes it load the profile again, which brings in
        // the edited name.
        main.pause().resume();
        StandIns.waitFor(() -> text(main.get(), R.id.profile_username).equals("Олег Сидоров"));
        assertEquals("О", text(main.get(), R.id.profile_avatar));
    }

    @Test
    public void quickSettingsAndStreamSettings() {
        MainActivity main = launch(account(50000), "pass1234").get();
        // Stream settings live in the default preferences, separate from CloudPlayPrefs, and are
        // shared with StreamSettings.
        SharedPreferences stream = PreferenceManager.getDefaultSharedPreferences(main);
        // The one-time defaults.
        assertEquals("1080p", text(main, R.id.setting_resolution_value));
        assertEquals("Вкл", text(main, R.id.setting_onscreen_value));
        assertEquals("20 Мбит/с", text(main, R.id.setting_bitrate_value));

        main.findViewById(R.id.setting_resolution).performClick();
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("720p", text(main, R.id.setting_resolution_value));
        main.findViewById(R.id.setting_bitrate).performClick();
        // Item 4 of the bitrate list is 50 Мбит/с, stored as 50 × 1000 = 50000 kbps.
        shadowOf(dialog()).clickOnItem(4);
        main.findViewById(R.id.setting_hdr).performClick();
        assertEquals("Вкл", text(main, R.id.setting_hdr_value));
        main.findViewById(R.id.setting_onscreen).performClick();
        assertEquals("Выкл", text(main, R.id.setting_onscreen_value));
        // The 720p choice is stored as the resolution string that StreamSettings' list uses.
        assertEquals("1280x720", stream.getString("list_resolution", ""));
        assertEquals(50000, stream.getInt("seekbar_bitrate_kbps", 0));

        StreamSettings all = open(main, R.id.setting_all_moonlight, StreamSettings.class);
        assertEquals("1280x720", ((ListPreference) all.findPreference("list_resolution")).getValue());
        assertEquals("60", ((ListPreference) all.findPreference("list_fps")).getValue());
        assertTrue(((CheckBoxPreference) all.findPreference("checkbox_enable_hdr")).isChecked());
        CheckBoxPreference onscreen = (CheckBoxPreference) all.findPreference("checkbox_show_onscreen_controls");
        assertFalse(onscreen.isChecked());
        ((ListPreference) all.findPreference("video_format")).setValue("forceH265");

        MainActivity again = launch(prefs.getString("username", ""), "pass1234").get();
        assertEquals("720p", text(again, R.id.setting_resolution_value));
        assertEquals("50 Мбит/с", text(again, R.id.setting_bitrate_value));
        assertEquals("HEVC", text(again, R.id.setting_codec_value));
        assertEquals("Выкл", text(again, R.id.setting_onscreen_value));
    }

    @Test
    public void speedTestRecommendation() throws Exception {
        MainActivity main = launch(account(50000), "pass1234").get();
        SpeedTestActivity test = open(main, R.id.setting_speedtest, SpeedTestActivity.class);
        WebView page = test.findViewById(R.id.speedtest_webview);
        // The speed-test page reports through the JavaScript object named AndroidSpeedTest, and
        // reflection calls its onResult with four strings.
        Object js = shadowOf(page).getJavascriptInterface("AndroidSpeedTest");
        Method onResult = js.getClass().getMethod("onResult", String.class, String.class, String.class, String.class);
        onResult.setAccessible(true);
        onResult.invoke(js, "42 ms", "6", "35.5", "12");
        shadowOf(Looper.getMainLooper()).idle();
        String message = shadowOf(dialog()).getMessage().toString();
        // A speed of 35.5 appears as 36 Мбит/с, so the speed is rounded to a whole number.
        assertTrue(message, message.contains("Пинг: 42 ms\nJitter: 6 ms\nСкорость: 36 Мбит/с"));
        assertTrue(message, message.contains("Качество соединения: 🟢 Хорошее"));
        assertTrue(message, message.contains("• Разрешение: до 1080p\n• FPS: до 120\n• Битрейт: до 50 Мбит/с"));
        // Completing the test also sets a flag in CloudPlayPrefs.
        assertTrue(prefs.getBoolean("speedtest_completed", false));
        confirm();
        assertTrue(test.isFinishing());
    }

    @Test
    public void logout() {
        MainActivity main = launch(account(50000), "pass1234").get();
        main.findViewById(R.id.support_web).performClick();
        // The support item starts a view intent carrying the site's address.
        assertEquals("https://www.service.example", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.logout_button).performClick();
        assertEquals("Выйти из аккаунта?", shadowOf(dialog()).getMessage().toString());
        confirm();
        assertEquals(CloudPlayLoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Logging out removes the stored username, so the next start shows the login form again.
        assertFalse(prefs.contains("username"));
    }
}
