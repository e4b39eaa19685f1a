/*
 * Robolectric tests of the main screen for a stored login at a chosen school. They cover the
 * drawer's module entries, the dashboard feed and its composer, the notification bell, the module
 * pages, settings, feedback and logout. mainScreen stores the login through StandIn and opens the
 * drawer, and dashboard opens the news; GroupsTest reuses both. Assertions check rendered texts,
 * the stored "schule_plus" data, launched intents and the requests StandIn recorded.
 */
package online.talravo.schule;

import static online.talravo.schule.StandIn.await;
import static online.talravo.schule.StandIn.click;
import static online.talravo.schule.StandIn.dialog;
import static online.talravo.schule.StandIn.first;
import static online.talravo.schule.StandIn.next;
import static online.talravo.schule.StandIn.received;
import static online.talravo.schule.StandIn.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.widget.ActionMenuView;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import online.talravo.schule.helper.ImageTabViewer;
import online.talravo.schule.helper.debug;
import online.talravo.schule.login.LoginActivity;
import online.talravo.schule.login.MainActivity;
import online.talravo.schule.main.classtest;
import online.talravo.schule.main.einstellungen;
import online.talravo.schule.pages.HelpFragment;
import online.talravo.schule.pages.Notify;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Runs once before the class; all tests share one server.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /**
     * The school index and username go to StandIn.loggedIn before MainActivity is built, since an
     * activity started without a stored login goes to LoginActivity instead.
     */
    static MainActivity mainScreen(int school, String username) throws Exception {
        StandIn.loggedIn(school, username);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the home item opens the drawer, so the drawer tests can read its entries right
        // away.
        shadowOf(main).clickMenuItem(android.R.id.home);
        return main;
    }

    /** Opens the dashboard from the drawer and waits for the news. */
    static ListView dashboard(MainActivity main) throws Exception {
        // The wait ends once a known news author is listed, which means the feed has loaded.
        click(main.getWindow().getDecorView(), "Neuigkeiten");
        ListView list = first(main.getWindow().getDecorView(), ListView.class);
        await(() -> texts(list).contains("Schulleitung"));
        return list;
    }

    @Test
    public void drawerShowsTheAccountAndTheSchoolsModules() throws Exception {
        String drawer = texts(mainScreen(0, "max.muster"));
        for (String item : new String[]{"Max\nMuster", "Einstellungen", "Abmelden", "Neuigkeiten", "Scanner", "Kommunikation",
                "Gruppen", "Nachrichten", "Unterricht", "Vertretungsplan", "Stundenplan", "Weitere Apps", "Mensaplan",
                "Kalender", "Hilfe & Feedback"}) {
            // The trailing newline makes each entry match a whole text, and the message argument
            // names the failing entry.
            assertTrue(item, drawer.contains(item + "\n"));
        }
    }

    @Test
    public void drawerLeavesOutModulesTheSchoolLacks() throws Exception {
        // School 1 offers fewer modules, so their entries must be missing from the drawer while
        // its others remain.
        MainActivity main = mainScreen(1, "lena.lehrer");
        String drawer = texts(main);
        for (String item : new String[]{"Scanner", "Kommunikation", "Gruppen", "Nachrichten", "Stundenplan", "Mensaplan"}) {
            assertFalse(item, drawer.contains(item + "\n"));
        }
        for (String item : new String[]{"Unterricht", "Vertretungsplan", "Weitere Apps", "Kalender"}) {
            assertTrue(item, drawer.contains(item + "\n"));
        }
        // The action menu is empty at this school, so no bell is shown.
        assertEquals(0, first(main.getWindow().getDecorView(), ActionMenuView.class).getChildCount());
    }

    @Test
    public void dashboardShowsTheNewsAndStoresTheSchoolsData() throws Exception {
        MainActivity main = mainScreen(0, "max.muster");
        String news = texts(dashboard(main));
        assertTrue(news.contains("Am Freitag fällt die 6. Stunde wegen einer Konferenz aus."));
        assertTrue(news.contains("Posten"));
        SharedPreferences prefs = main.getSharedPreferences("schule_plus", 0);
        // Loading the dashboard also stores the school's group config and its group, class and
        // teacher lists.
        assertEquals("groups", prefs.getString("group_config", null));
        assertTrue(prefs.getString("group_data", "").contains("Theater-AG"));
        assertTrue(prefs.getString("klassen_data", "").contains("9a"));
        assertTrue(prefs.getString("lehrer_data", "").contains("Weber"));
    }

    @Test
    public void writingADashboardPostWithAPhotoShowsItAfterTheRefresh() throws Exception {
        MainActivity main = mainScreen(0, "max.muster");
        ListView list = dashboard(main);
        View poster = list.getChildAt(0);
        // Posting with an empty text only sets the error on the field.
        poster.findViewById(R.id.btn_post).performClick();
        assertEquals("Der Beitrag muss Text enthalten.", ((EditText) poster.findViewById(R.id.input_content)).getError());

        poster.findViewById(R.id.imageButton).performClick();
        // The camera button starts an ACTION_PICK for a result; the test answers it with a content
        // URI.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/1");
        // Registering the stream lets the app read the URI as a real PNG taken from the app's
        // drawables.
        shadowOf(main.getContentResolver()).registerInputStream(photo,
                new ByteArrayInputStream(Files.readAllBytes(Paths.get("src/main/res/drawable/man.png"))));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        // After the result arrives, the preview image is visible.
        assertEquals(View.VISIBLE, poster.findViewById(R.id.imageView3).getVisibility());

        ((EditText) poster.findViewById(R.id.input_content)).setText("Heute Theaterprobe in der Aula");
        poster.findViewById(R.id.btn_post).performClick();
        await(() -> texts(list).contains("Heute Theaterprobe in der Aula"));
        List<JSONObject> posts = received("dashboard_post");
        // The last dashboard_post request is checked, since earlier tests may have posted too.
        JSONObject params = posts.get(posts.size() - 1).getJSONObject("params");
        assertEquals("max.muster", params.getString("username"));
        assertTrue(params.getString("Bilder[]").endsWith("bytes)"));
        // The refreshed feed shows the new post with its image count.
        assertTrue(texts(list).contains("1 Bild"));
    }

    @Test
    public void imagesOfAPostOpenInTabs() throws Exception {
        MainActivity main = mainScreen(0, "max.muster");
        ListView list = dashboard(main);
        // The label comes from the image count, so a post with two images shows "2 Bilder".
        await(() -> StandIn.find(list, "2 Bilder") != null);
        StandIn.find(list, "2 Bilder").performClick();
        ImageTabViewer viewer = next(main, ImageTabViewer.class);
        String tabs = texts(viewer);
        assertTrue(tabs, tabs.contains("Bild 1\n") && tabs.contains("Bild 2\n"));
        // The intent's images JSON keeps the post's order, so entry 1 is the second picture.
        assertEquals("https://schule1.example/bilder/basar2.png", new JSONArray(viewer.getIntent().getStringExtra("images")).get(1));
    }

    @Test
    public void bellShowsTheCountAndOpensTheNotifications() throws Exception {
        MainActivity main = mainScreen(0, "max.muster");
        dashboard(main);
        SharedPreferences prefs = main.getSharedPreferences("schule_plus", 0);
        // The badge count is stored when the dashboard loads, and the bell shows it as text.
        assertEquals(2, prefs.getInt("badge", 0));
        ActionMenuView bell = first(main.getWindow().getDecorView(), ActionMenuView.class);
        assertEquals("2\n", texts(bell));
        // Opening the notifications resets the stored badge to 0.
        bell.getChildAt(0).performClick();
        Notify notify = next(main, Notify.class);
        await(() -> texts(notify).contains("Neuer Beitrag in Klasse 9a"));
        assertTrue(texts(notify).contains("Morgen: Mathe in Raum 204."));
        assertEquals("1.0", StandIn.lastParams("notify").getString("version"));
        assertEquals(0, prefs.getInt("badge", -1));
    }

    @Test
    public void messagesOpenAsAnEmptyList() throws Exception {
        MainActivity main = mainScreen(0, "max.muster");
        click(main.getWindow().getDecorView(), "Nachrichten");
        ListView list = first(main.getWindow().getDecorView(), ListView.class);
        // The messages screen has a list but no adapter.
        assertNull(list.getAdapter());
        assertEquals("Nachrichten", main.getTitle());
    }

    @Test
    public void calendarLoadsTheModulePage() throws Exception {
        MainActivity main = mainScreen(0, "max.muster");
        click(main.getWindow().getDecorView(), "Kalender");
        WebView web = first(main.getWindow().getDecorView(), WebView.class);
        // The calendar loads as a WebView inside the main screen, at Base plus the module's Url.
        assertEquals("https://schule1.example/kalender.php", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void scannerOpensTheScannerModulePage() throws Exception {
        MainActivity main = mainScreen(0, "max.muster");
        click(main.getWindow().getDecorView(), "Scanner");
        classtest scanner = next(main, classtest.class);
        // The scanner opens as its own activity, classtest, not inside the main screen.
        assertEquals("https://schule1.example/scanner.php", shadowOf((WebView) scanner.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void settingsShowTheUserAndOpenTheStoredData() throws Exception {
        MainActivity main = mainScreen(0, "max.muster");
        click(main.getWindow().getDecorView(), "Einstellungen");
        einstellungen settings = next(main, einstellungen.class);
        assertTrue(texts(settings).contains("Max\nMuster\n"));
        // The switch starts unchecked for this account.
        assertFalse(((Switch) settings.findViewById(R.id.switch1)).isChecked());
        // The button opens the debug screen, which lists stored preferences as "key: value" lines.
        settings.findViewById(R.id.button).performClick();
        debug stored = next(settings, debug.class);
        assertTrue(texts(stored).contains("school_data: "));
        assertTrue(texts(stored).contains("\"Name\":\"Gesamtschule Talravo\""));
    }

    @Test
    public void feedbackIsSentWithTheStoredData() throws Exception {
        MainActivity main = mainScreen(0, "max.muster");
        click(main.getWindow().getDecorView(), "Hilfe & Feedback");
        HelpFragment help = next(main, HelpFragment.class);
        ((EditText) help.findViewById(R.id.input_betreff)).setText("Stundenplan");
        ((EditText) help.findViewById(R.id.input_content)).setText("Der Plan lädt langsam.");
        help.findViewById(R.id.btn_submit).performClick();
        await(() -> dialog().contains("Vielen Dank!"));
        List<JSONObject> feedback = received("feedback");
        JSONObject params = feedback.get(feedback.size() - 1).getJSONObject("params");
        assertEquals("Stundenplan", params.getString("title"));
        assertEquals("Der Plan lädt langsam.", params.getString("text"));
        // The feedback carries the stored data as its debug text.
        assertTrue(params.getString("debug").contains("school_data: \n"));
    }

    @Test
    public void logoutTellsTheSchoolAndOpensLogin() throws Exception {
        MainActivity main = mainScreen(0, "max.muster");
        click(main.getWindow().getDecorView(), "Abmelden");
        // The logout runs asynchronously; once "logged_in" is cleared, LoginActivity must be next
        // and the request must name the user.
        await(() -> !main.getSharedPreferences("schule_plus", 0).getBoolean("logged_in", true));
        next(main, LoginActivity.class);
        List<JSONObject> logouts = received("logout");
        assertEquals("max.muster", logouts.get(logouts.size() - 1).getJSONObject("params").getString("username"));
    }

    @Test
    public void logoutWithoutTheModuleShowsAnError() throws Exception {
        // Removing entry 3 of the school's "urls" drops the module that logout needs; the lambda
        // edits the school JSON before it is stored.
        SharedPreferences prefs = StandIn.loggedIn(0, "max.muster", school -> school.getJSONArray("urls").remove(3));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.getWindow().getDecorView(), "Abmelden");
        // The toast is errors.print_local_server_error's text, and the user stays logged in.
        assertEquals("Der Server deiner Schule antwortet nicht richtig. Versuch es später nochmal.", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("logged_in", false));
    }
}
