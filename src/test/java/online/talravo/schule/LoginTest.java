/*
 * Robolectric tests of the login flow against StandIn's server. They cover the school spinner,
 * input validation, storing the account, first-time setup, and the routing between LoginActivity,
 * setup and MainActivity. The helpers build a fresh LoginActivity, wait for its school list, and
 * fill and submit the form. Assertions read the "schule_plus" preferences, toasts, dialogs and the
 * parameters each request sent.
 */
package online.talravo.schule;

import static online.talravo.schule.StandIn.await;
import static online.talravo.schule.StandIn.dialog;
import static online.talravo.schule.StandIn.lastParams;
import static online.talravo.schule.StandIn.next;
import static online.talravo.schule.StandIn.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import online.talravo.schule.login.LoginActivity;
import online.talravo.schule.login.MainActivity;
import online.talravo.schule.main.setup;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Started once per class; the tests share the server and its record of requests.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /**
     * Until the spinner has an adapter, the school list is not yet filled and no school can be
     * chosen.
     */
    private static LoginActivity loginScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spinner spinner = login.findViewById(R.id.spinner);
        await(() -> spinner.getAdapter() != null);
        return login;
    }

    private static void logIn(LoginActivity login, int school, String username, String password) {
        ((EditText) login.findViewById(R.id.input_email)).setText(username);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        ((Spinner) login.findViewById(R.id.spinner)).setSelection(school);
        login.findViewById(R.id.btn_login).performClick();
    }

    private static SharedPreferences prefs(Context context) {
        // This is the same preferences file the app reads; mode 0 is MODE_PRIVATE.
        return context.getSharedPreferences("schule_plus", 0);
    }

    @Test
    public void openingTheAppWithoutLoginOpensLogin() throws Exception {
        // With no stored login, MainActivity sends the user straight to LoginActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginListsTheSchoolsAndShowsTheHintOnce() throws Exception {
        LoginActivity login = loginScreen();
        Spinner spinner = login.findViewById(R.id.spinner);
        // Three entries: the "Bitte auswählen" hint plus two schools.
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("Bitte auswählen", spinner.getAdapter().getItem(0));
        assertEquals("Gesamtschule Talravo", spinner.getAdapter().getItem(1));
        assertEquals("1.0", lastParams("schools").getString("version"));
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        // Dismissing the hint once must keep it away from later login screens, which the fresh
        // loginScreen below checks.
        StandIn.click(login.getWindow().getDecorView(), "Verstanden!");
        assertTrue(StandIn.find(loginScreen().getWindow().getDecorView(), "Bitte wähle hier deine Schule aus.") == null);
    }

    @Test
    public void loginStoresTheUserAndOpensTheMainScreen() throws Exception {
        LoginActivity login = loginScreen();
        logIn(login, 1, "max.muster", "geheim1");
        // The login runs asynchronously, so the test waits for "logged_in" before reading the
        // other stored values.
        await(() -> prefs(login).getBoolean("logged_in", false));
        assertEquals("Max", prefs(login).getString("vorname", null));
        assertEquals(1, prefs(login).getInt("p", 0));
        assertTrue(prefs(login).getString("school_data", "").contains("Gesamtschule Talravo"));
        // The password must not be kept in the preferences after login.
        assertNull(prefs(login).getString("password", null));
        assertEquals("1.0", lastParams("login").getString("version"));
        next(login, MainActivity.class);
        // push registration: the Robolectric phone has no Google Play services
        assertEquals("Bitte installiere die Google Play Services um Pushnachrichten zu erhalten.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = loginScreen();
        logIn(login, 1, "max.muster", "falsch1");
        await(() -> dialog().contains("Benutzername oder Passwort ist falsch."));
        assertEquals(false, prefs(login).getBoolean("logged_in", false));
    }

    @Test
    public void validationRejectsShortNamesPasswordsAndNoSchool() throws Exception {
        LoginActivity login = loginScreen();
        // Request count before the invalid attempts; it must not grow.
        int before = received("login").size();
        // Position 0 selects no school, together with a three-letter name and a three-character
        // password, so all three checks fail at once.
        logIn(login, 0, "max", "abc");
        assertEquals("Einen gültigen Benutzernamen eingeben.", ((EditText) login.findViewById(R.id.input_email)).getError());
        assertEquals("zwischen 4 bis 20 Zeichen", ((EditText) login.findViewById(R.id.input_password)).getError());
        assertTrue(dialog().contains("Du musst eine Schule auswählen."));
        // A 21-character password is one over the limit of 20, while the username now passes.
        logIn(login, 1, "max.muster", "123456789012345678901");
        assertEquals("zwischen 4 bis 20 Zeichen", ((EditText) login.findViewById(R.id.input_password)).getError());
        assertNull(((EditText) login.findViewById(R.id.input_email)).getError());
        assertEquals("Login fehlgeschlagen", ShadowToast.getTextOfLatestToast());
        // The pause gives any wrongly sent request time to reach the server before the counts are
        // compared.
        Thread.sleep(300);
        assertEquals(before, received("login").size());
    }

    @Test
    public void signUpLinkOpensTheWebsite() throws Exception {
        LoginActivity login = loginScreen();
        // The sign-up link opens the website through an ACTION_VIEW intent.
        login.findViewById(R.id.link_signup).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.learnhub.example", intent.getDataString());
    }

    @Test
    public void firstLoginRunsTheSetupAndLogsIn() throws Exception {
        LoginActivity login = loginScreen();
        logIn(login, 1, "neu.schueler", "start123");
        // A first-time account is not logged in yet; the test waits for the next activity, which
        // must be setup.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(false, prefs(login).getBoolean("logged_in", true));
        setup setup = next(login, setup.class);
        TextView text = setup.findViewById(R.id.datenschutz_text);
        // The privacy text arrives from the server, so the test waits for it before accepting.
        await(() -> text.getText().toString().startsWith("Wir speichern deinen Namen"));
        assertEquals("1.0", lastParams("datenschutz").getString("version"));
        // Accepting runs the setup request; only after it is "logged_in" set and MainActivity
        // opened.
        setup.findViewById(R.id.accept_button).performClick();
        await(() -> prefs(setup).getBoolean("logged_in", false));
        assertEquals("1.0", lastParams("setup").getString("version"));
        assertNull(prefs(setup).getString("password", null));
        next(setup, MainActivity.class);
    }

    @Test
    public void firstLoginAtASchoolWithoutSetupIsRefused() throws Exception {
        LoginActivity login = loginScreen();
        // The school at position 2 offers no setup from the phone, so the login stops with a toast
        // and opens nothing.
        logIn(login, 2, "ole.neu", "start123");
        await(() -> "Die Ersteinrichtung über das Handy wird von deiner Schule nicht unterstützt. Bitte Besuch die Webseite."
                .equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
