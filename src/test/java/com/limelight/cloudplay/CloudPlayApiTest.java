/*
 * Checks that CloudPlayApi delivers both success and error callbacks on the main thread and passes
 * the server's message through. setUp registers an account with the backend and gives the client
 * the same credentials. Each check goes through call, which runs one request and blocks until
 * either callback has recorded its outcome.
 */
package com.limelight.cloudplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.limelight.StandIns;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class CloudPlayApiTest {
    private final CloudPlayApi api = new CloudPlayApi();

    @Before
    public void setUp() {
        StandIns.start();
        StandIns.backend.addAccount("api_user", "secret1", "Анна", "Ким", 100000, 1);
        api.setCredentials("api_user", "secret1");
    }

    /** The callback's outcome, prefixed with "main " when it ran on the main thread. */
    private static String call(Consumer<CloudPlayApi.ApiCallback> request) {
        // A one-element array lets the anonymous callback write a result that the enclosing method
        // can read afterwards.
        String[] result = new String[1];
        request.accept(new CloudPlayApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                result[0] = thread() + "ok " + response.optString("message");
            }

            @Override
            public void onError(String error) {
                result[0] = thread() + "error " + error;
            }
        });
        // Both callbacks fill the same slot, so this wait ends on either outcome, and thread() has
        // already run inside the callback to record where it ran.
        StandIns.waitFor(() -> result[0] != null);
        return result[0];
    }

    private static String thread() {
        return Looper.myLooper() == Looper.getMainLooper() ? "main " : "other ";
    }

    @Test
    public void answersReachTheMainThreadAndFailuresOnErrorWithTheMessage() {
        assertEquals("main ok Тариф изменён на Премиум", call(cb -> api.changeTariff(2, cb)));
        // Once the account is on tariff 2, switching back to tariff 1 is refused and the backend's
        // 24-hour message reaches onError.
        assertEquals("main error Понизить тариф можно только через 24 часа после повышения",
                call(cb -> api.switchTariff(1, cb)));
        // Nothing listens on port 1 of the loopback address, so profile fails to connect; only the
        // prefix is checked because the rest of the text comes from the network error.
        System.setProperty("cloudplay.api.url", "http://127.0.0.1:1");
        assertTrue(call(api::profile).startsWith("main error "));
    }
}
