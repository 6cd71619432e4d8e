/*
 * Drives the play flow under Robolectric against the HostStub and BackendStub held by StandIns,
 * which are made once and shared by every test, so the tests use distinct user names and several
 * unpin their sessions at the end. Screens are built from the intents that earlier screens start,
 * taken in order by next(). Two wait loops drive the main looper: waitFor runs only what is
 * already due, while until also advances the looper's clock so delayed posts fire. Assertions read
 * view texts, dialogs, toasts, tones, the computer database and the backend's request counters.
 */
package com.limelight;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.limelight.binding.PlatformBinding;
import com.limelight.cloudplay.CloudPlayApi;
import com.limelight.cloudplay.CloudPlayPairingActivity;
import com.limelight.cloudplay.CloudPlayQueueActivity;
import com.limelight.cloudplay.MainActivity;
import com.limelight.computers.ComputerDatabaseManager;
import com.limelight.computers.ComputerManagerService;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.nvstream.http.NvHTTP;
import com.limelight.nvstream.http.PairingManager;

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
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import stubs.BackendStub;

/** The play flow (issues 5 and 6): queue, status card, computers, pairing and the stream screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayFlowTest {
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Runs before every test: the stubs are made only once, but the API URL property is set
        // again, which undoes the override in firstApprovalOfAnInactivePcNotifiesOnce, and the
        // service binding is made afresh.
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        // account() writes credentials to this file and the stream test reads its session_ended
        // keys from it.
        prefs = app.getSharedPreferences("CloudPlayPrefs", Context.MODE_PRIVATE);
    }

    /** A new account, logged in on this device when login is set. */
    private void account(String user, boolean login) {
        // Every account gets password pass, the one call() signs in with.
        StandIns.backend.addAccount(user, "pass", "Ali", "Valiyev", 50000, 1);
        if (login) prefs.edit().putString("username", user).putString("password", "pass").apply();
    }

    /** The API call for user, its answer once it arrives. */
    private static JSONObject call(String user, BiConsumer<CloudPlayApi, CloudPlayApi.ApiCallback> request) {
        CloudPlayApi api = new CloudPlayApi();
        api.setCredentials(user, "pass");
        // A one-slot array lets the anonymous callback store the answer; an error stores an empty
        // object, so the wait still ends and later opt reads return their defaults.
        JSONObject[] answer = {null};
        request.accept(api, new CloudPlayApi.ApiCallback() {
            public void onSuccess(JSONObject response) { answer[0] = response; }
            public void onError(String error) { answer[0] = new JSONObject(); }
        });
        // Blocks for at most 15 s, so a call that never answers fails the test.
        StandIns.waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** Runs the main looper, its clock 100 ms further each round, until the condition holds. */
    private static void until(BooleanSupplier condition) {
        StandIns.waitFor(() -> {
            // Advancing the clock lets delayed posts such as repeated status polls run, which
            // waitFor alone would leave waiting.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // peek waits without taking the intent; get then removes it, so a later next() on the same
        // activity sees the following start.
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The play dialog on the home screen, confirmed: the queue screen it opens. */
    private static CloudPlayQueueActivity playFromHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.play_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The queue screen is built from the intent the dialog started, so it gets that intent's
        // extras.
        return Robolectric.buildActivity(CloudPlayQueueActivity.class, next(main, CloudPlayQueueActivity.class)).setup().get();
    }

    private static ComputerDetails hostComputer(int port) {
        ComputerDetails details = new ComputerDetails();
        details.manualAddress = new ComputerDetails.AddressTuple("127.0.0.1", port);
        // The HTTPS port sits one above the HTTP port, the same offset currentGame and the
        // pin_port check use.
        details.httpsPort = port + 1;
        return details;
    }

    private static int deadPort() throws IOException {
        // Port 0 picks a free port; once the socket closes nothing here listens on it, so
        // connections to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void addHost() throws InterruptedException {
        ComputerManagerService.ComputerManagerBinder binder = (ComputerManagerService.ComputerManagerBinder)
                Robolectric.setupService(ComputerManagerService.class).onBind(null);
        // A separate service instance from the one StandIns binds; addComputerBlocking reports
        // whether the host was added.
        assertTrue(binder.addComputerBlocking(hostComputer(StandIns.host.port())));
    }

    /** The app the host runs now, as its server info says. */
    private String currentGame() {
        int port = StandIns.host.port();
        try {
            // A null unique id makes NvHTTP take the id from the client certificate, and the null
            // server certificate goes unused because server info travels over plain HTTP.
            return NvHTTP.getXmlString(new NvHTTP(new ComputerDetails.AddressTuple("127.0.0.1", port), port + 1,
                    null, null, PlatformBinding.getCryptoProvider(app)).getServerInfo(true), "currentgame");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private ComputerDetails stored() {
        List<ComputerDetails> all = new ComputerDatabaseManager(app).getAllComputers();
        // Exactly one stored computer: a flow that added a second record instead of updating the
        // first fails here.
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void playDialogJoinsTheQueueSkipsAndCancels() {
        // q_first queues first, so q_user, queued by the play dialog, waits behind it.
        account("q_first", false);
        account("q_user", true);
        call("q_first", CloudPlayApi::queue);
        CloudPlayQueueActivity queue = playFromHome();
        until(() -> text(queue, R.id.status_text).startsWith("В очереди: "));
        // The shown position must equal the one the backend's status call reports.
        assertEquals("В очереди: " + call("q_user", CloudPlayApi::status).optInt("queue_position"), text(queue, R.id.status_text));

        View skip = queue.findViewById(R.id.skip_queue_button);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog tariffs = ShadowAlertDialog.getLatestAlertDialog();
        // Exactly one tariff is offered, shown as its name and price.
        assertEquals(1, tariffs.getListView().getCount());
        assertEquals("Премиум - 15000", tariffs.getListView().getItemAtPosition(0));
        shadowOf(tariffs).clickOnItem(0);
        // Choosing the tariff closes the queue screen, and the profile then reports the new group.
        until(queue::isFinishing);
        assertEquals("✅ Тариф изменён!", ShadowToast.getTextOfLatestToast());
        assertEquals("Премиум", call("q_user", CloudPlayApi::profile).optJSONObject("data").optString("group_name"));

        // A second play joins the queue again; cancel must finish the screen and leave the user
        // inactive on the backend.
        CloudPlayQueueActivity again = playFromHome();
        until(() -> text(again, R.id.status_text).startsWith("В очереди"));
        again.findViewById(R.id.cancel_button).performClick();
        until(again::isFinishing);
        assertEquals("inactive", call("q_user", CloudPlayApi::status).optString("status"));
        // Backend state lives as long as the shared BackendStub, so q_first's session is ended
        // here for the tests that follow.
        call("q_first", CloudPlayApi::unpin);
    }

    @Test
    public void approvalAddsTheComputerAndOpensPcView() {
        account("a_user", true);
        // a_user is alone in the queue, so playing leads straight on to PcView with the auto-pair
        // flag and the PC's address.
        Intent pcView = next(playFromHome(), PcView.class);
        assertTrue(pcView.getBooleanExtra("cloudplay_auto_pair", false));
        assertEquals("127.0.0.1", pcView.getStringExtra("cloudplay_pc_ip"));
        ComputerDetails computer = stored();
        assertEquals("cloud-host", computer.name);
        assertNotNull(computer.uuid);
        assertEquals(StandIns.host.port(), computer.manualAddress.port);
        call("a_user", CloudPlayApi::unpin);
    }

    @Test
    public void statusCardOpensQueueOrPairingOrSaysExpired() {
        account("c_first", false);
        account("c_user", true);
        // Both queue, c_first first, so the card first shows c_user's queue position.
        call("c_first", CloudPlayApi::queue);
        call("c_user", CloudPlayApi::queue);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View card = main.findViewById(R.id.session_status_card);
        until(() -> card.getVisibility() == View.VISIBLE);
        assertTrue(text(main, R.id.session_status_title).startsWith("В очереди: "));
        card.performClick();
        next(main, CloudPlayQueueActivity.class);

        call("c_first", CloudPlayApi::unpin);
        // Unpinning c_first moves c_user up to an active session, which the card's title shows
        // after later polls.
        until(() -> text(main, R.id.session_status_title).equals("Сессия активна"));
        // A stored computer at port 1 with no name; pairing must replace this record with the
        // named host, which stored() then checks.
        new ComputerDatabaseManager(app).updateComputer(hostComputer(1));
        card.performClick();
        Intent pairing = next(main, CloudPlayPairingActivity.class);
        // pin_port is the HostStub's port plus one, not derived from the stored port 1.
        assertEquals(StandIns.host.port() + 1, pairing.getIntExtra("pin_port", 0));
        CloudPlayPairingActivity screen = Robolectric.buildActivity(CloudPlayPairingActivity.class, pairing).setup().get();
        next(screen, PcView.class);
        assertEquals("cloud-host", stored().name);

        // Once c_user's session ends, a click on the card must hide it and show the expiry toast.
        call("c_user", CloudPlayApi::unpin);
        card.performClick();
        until(() -> card.getVisibility() == View.GONE);
        assertEquals("Сессия истекла. Начните новую игру.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstApprovalOfAnInactivePcNotifiesOnce() throws Exception {
        // A BackendStub of its own that hands out an address where nothing listens, so the
        // approved PC cannot be reached.
        BackendStub backend = BackendStub.start("127.0.0.1:" + deadPort());
        // Points the API at that backend for this test only; the next setUp sets the shared one
        // back.
        System.setProperty("cloudplay.api.url", backend.url());
        backend.addAccount("n_user", "pass", "Ali", "Valiyev", 50000, 1);
        prefs.edit().putString("username", "n_user").putString("password", "pass").apply();
        call("n_user", CloudPlayApi::queue);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> text(main, R.id.session_status_title).equals("ПК готов"));
        assertEquals("🎮 Очередь подошла!", text(main, R.id.notification_title));
        // One tone for the first approval.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // Five seconds of looper time let the home screen poll again, the sleep lets those answers
        // arrive, and the last idle runs them; the count must still be 1, so polls that repeat the
        // same approval play no second tone.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(2000);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void aPauseAndResumeDuringAStatusRequestLeaveOnePollChain() throws Exception {
        account("w_user", true);
        // The pause and resume come right after the first resume, while its status request may
        // still be out.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        main.pause().resume();
        // Waits until w_user's status has been asked twice, then gives any further request in
        // flight 300 ms to land.
        StandIns.waitFor(() -> StandIns.backend.statusRequests.getOrDefault("w_user", 0) == 2);
        Thread.sleep(300);
        // One 5 s step of the clock: a single poll chain sends exactly one more request, making 3,
        // while two chains would go past 3.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        StandIns.waitFor(() -> StandIns.backend.statusRequests.getOrDefault("w_user", 0) >= 3);
        Thread.sleep(300);
        assertEquals(3, (int) StandIns.backend.statusRequests.get("w_user"));
    }

    @Test
    public void pairingScreenSaysSoWhenTheHostDoesNotAnswer() throws Exception {
        // The port has no listener, so every request the screen makes to the host fails.
        Intent intent = new Intent(app, CloudPlayPairingActivity.class)
                .putExtra("ip_address", "127.0.0.1").putExtra("port", deadPort());
        CloudPlayPairingActivity screen = Robolectric.buildActivity(CloudPlayPairingActivity.class, intent).setup().get();
        // The screen must settle on this fixed status text and store no computer.
        until(() -> text(screen, R.id.status_text).equals("Компьютер уже подключен"));
        assertTrue(new ComputerDatabaseManager(app).getAllComputers().isEmpty());
    }

    @Test
    public void pcViewListsTheComputerAndAutoPairsIntoDesktop() throws Exception {
        addHost();
        // The extras the approval flow sets, so PcView pairs with the host at that address by
        // itself.
        Intent intent = new Intent(app, PcView.class).putExtra("cloudplay_auto_pair", true).putExtra("cloudplay_pc_ip", "127.0.0.1");
        PcView pcView = Robolectric.buildActivity(PcView.class, intent).setup().get();
        LinearLayout list = pcView.findViewById(R.id.pcFragmentContainer);
        // A row shows the name, two spaces, then the address.
        assertEquals("cloud-host  127.0.0.1", ((TextView) list.getChildAt(0)).getText().toString());

        // Auto-pairing goes on to launch the Desktop app.
        Intent game = next(pcView, Game.class);
        assertEquals("Desktop", game.getStringExtra("app_name"));
        ComputerDetails computer = stored();
        // The pairing must be saved: state PAIRED and the host's certificate, which NvHTTP needs
        // for its HTTPS calls.
        assertEquals(PairingManager.PairState.PAIRED, computer.pairState);
        assertNotNull(computer.serverCert);
    }

    @Test
    public void queueStartButtonPairsWithThePinAndLaunchesDesktop() throws Exception {
        account("p_user", true);
        // Built with no intent; p_user is alone, so the screen moves on to PcView by itself, and
        // the test keeps using it for the start button.
        CloudPlayQueueActivity queue = Robolectric.buildActivity(CloudPlayQueueActivity.class).setup().get();
        next(queue, PcView.class);
        // The status text changes several times in a row; the watcher keeps every value, so texts
        // that are soon replaced can still be checked.
        List<String> shown = new ArrayList<>();
        ((TextView) queue.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        // The host's user types another PIN first.
        new Thread(() -> CloudPlayQueueActivity.sendPin("127.0.0.1", StandIns.host.port() + 1, "12345", s -> {})).start();
        // The second lets that PIN reach the host before the start button begins its own pairing.
        Thread.sleep(1000);
        queue.findViewById(R.id.start_button).performClick();
        // The first attempt must fail: PairingManager reports PIN_WRONG and sending the PIN gets
        // status 400.
        until(() -> shown.contains("Ошибка сопряжения: PIN_WRONG"));
        until(() -> shown.contains("PIN не принят: 400"));

        // A second click pairs, opens the stream screen for Desktop and stores the pairing.
        queue.findViewById(R.id.start_button).performClick();
        assertEquals("Desktop", next(queue, Game.class).getStringExtra("app_name"));
        assertEquals(PairingManager.PairState.PAIRED, stored().pairState);
        call("p_user", CloudPlayApi::unpin);
    }

    @Test
    public void streamScreenLaunchesAndLeavingItEndsTheSession() throws Exception {
        account("s_user", true);
        addHost();
        // A click on the first row opens the stream screen for that computer.
        PcView pcView = Robolectric.buildActivity(PcView.class).setup().get();
        ((LinearLayout) pcView.findViewById(R.id.pcFragmentContainer)).getChildAt(0).performClick();
        ActivityController<Game> game = Robolectric.buildActivity(Game.class, next(pcView, Game.class)).setup();
        // Once the screen reports the session active, the host's server info names app 1 as its
        // current game.
        until(() -> text(game.get(), R.id.status_text).equals("Сессия активна: Desktop"));
        assertEquals("1", currentGame());

        // Destroying the stream screen must make the host quit the app, so currentgame falls to 0,
        // and must record the end in preferences.
        game.pause().stop().destroy();
        until(() -> "0".equals(currentGame()));
        assertTrue(prefs.getBoolean("session_ended", false));
        long ended = prefs.getLong("session_ended_time", 0);

        // The backend still has the user's session: the home card ignores it until 30 s after the end.
        call("s_user", CloudPlayApi::queue);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View card = main.findViewById(R.id.session_status_card);
        // Two seconds of real time give the home screen's polls a chance to show the card, and it
        // must stay hidden.
        long polled = System.currentTimeMillis() + 2000;
        StandIns.waitFor(() -> System.currentTimeMillis() > polled);
        assertEquals(View.GONE, card.getVisibility());
        // Moving the stored end time 30 s back makes the end old enough without waiting, so a
        // later poll shows the card.
        prefs.edit().putLong("session_ended_time", ended - 30000).apply();
        until(() -> card.getVisibility() == View.VISIBLE);
        call("s_user", CloudPlayApi::unpin);
    }
}
