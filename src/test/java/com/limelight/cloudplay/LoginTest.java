/*
 * Drives CloudPlayLoginActivity through its form and checks which screen it opens next and what it
 * stores in the CloudPlayPrefs preferences. submit builds a fresh activity, fills both fields and
 * clicks login. A successful login finishes the activity and starts MainActivity, while a refusal
 * or an empty field shows a message in error_text, which error waits for. Credentials that are
 * already stored make the activity skip the form during setup.
 */
package com.limelight.cloudplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.limelight.R;
import com.limelight.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        StandIns.start();
        // This is the preferences file the activity reads and writes, so the tests can both seed
        // it and check it.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CloudPlayPrefs", Context.MODE_PRIVATE);
        StandIns.backend.addAccount("login_user", "secret1", "Иван", "Петров", 50000, 1);
    }

    private CloudPlayLoginActivity submit(String username, String password) {
        // Every call builds a new activity, so an error left visible by an earlier submit never
        // carries over.
        CloudPlayLoginActivity activity = Robolectric.buildActivity(CloudPlayLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username_input)).setText(username);
        ((EditText) activity.findViewById(R.id.password_input)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    private static String error(CloudPlayLoginActivity activity) {
        TextView error = activity.findViewById(R.id.error_text);
        // Server refusals show their text only after the request returns, so the wait is for
        // visibility and not for any particular text.
        StandIns.waitFor(() -> error.getVisibility() == View.VISIBLE);
        return error.getText().toString();
    }

    @Test
    public void loginOpensMainAndStoresCredentials() {
        CloudPlayLoginActivity activity = submit("login_user", "secret1");
        // Login completes asynchronously, so the started activity is checked only after the
        // activity has begun finishing.
        StandIns.waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("login_user", prefs.getString("username", null));
        assertEquals("secret1", prefs.getString("password", null));
    }

    @Test
    public void refusedLoginShowsTheServerMessage() {
        assertEquals("Неверный логин или пароль", error(submit("login_user", "wrong")));
        // A refused login stores nothing, not even the username.
        assertNull(prefs.getString("username", null));
    }

    @Test
    public void emptyFieldShowsItsMessage() {
        assertEquals("Введите логин", error(submit("", "secret1")));
        assertEquals("Введите пароль", error(submit("login_user", "")));
    }

    @Test
    public void storedCredentialsSkipTheForm() {
        // apply updates the in-memory preferences at once, so the activity built on the next line
        // already sees the credentials.
        prefs.edit().putString("username", "login_user").putString("password", "secret1").apply();
        CloudPlayLoginActivity activity = Robolectric.buildActivity(CloudPlayLoginActivity.class).setup().get();
        // There is no wait here: the stored credentials redirect during setup itself.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
