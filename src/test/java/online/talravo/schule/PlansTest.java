/*
 * Robolectric tests that open the plan screens from a MainActivity that MainScreenTest.mainScreen
 * returns for a school index and a username. These screens are the JSON substitution plan, the web
 * substitution plan, the timetable and the cafeteria plan. Each test clicks an entry by its shown
 * text through StandIn. It then checks the visible texts, the HTML form handed to a WebView, or
 * the requests that the server process logged. await keeps idling the main looper until the
 * asynchronous loads have shown their result.
 */
package online.talravo.schule;

import static online.talravo.schule.MainScreenTest.dashboard;
import static online.talravo.schule.MainScreenTest.mainScreen;
import static online.talravo.schule.StandIn.all;
import static online.talravo.schule.StandIn.await;
import static online.talravo.schule.StandIn.click;
import static online.talravo.schule.StandIn.first;
import static online.talravo.schule.StandIn.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.List;

import online.talravo.schule.login.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlansTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    private static String loadedData(WebView webView) {
        // Returns the HTML from the last loadDataWithBaseURL call that Robolectric's WebView
        // shadow recorded; the form checks below read the markup from here.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void jsonSubstitutionPlanListsTheEntriesPerDay() throws Exception {
        MainActivity main = mainScreen(0, "max.muster");
        click(main.getWindow().getDecorView(), "Vertretungsplan");
        String tabs = texts(main);
        // texts ends each TextView with a newline, so "Heute\n" matches a text that ends with that
        // word and not one that goes on after it.
        assertTrue(tabs.contains("Heute\n") && tabs.contains("Morgen\n"));
        // all returns the lists in layout order, so index 0 is the first day and index 1 the
        // second.
        List<ListView> days = all(main.getWindow().getDecorView(), ListView.class);
        // The first day must show an entry and the second the empty marker row before the
        // assertions run.
        await(() -> texts(days.get(0)).contains("3. Stunde, 9a") && texts(days.get(1)).contains("Keine Einträge vorhanden."));
        assertTrue(texts(days.get(0)).contains("Mathe bei Herr Weber, Raum 204"));
        // lastParams reads the server's request log, so this checks that the last vertretung
        // request carried version 1.0.
        assertEquals("1.0", StandIn.lastParams("vertretung").getString("version"));
    }

    @Test
    public void webSubstitutionPlanPostsTheUserToEachPage() throws Exception {
        MainActivity main = mainScreen(1, "lena.lehrer");
        click(main.getWindow().getDecorView(), "Vertretungsplan");
        String tabs = texts(main);
        assertTrue(tabs.contains("Lehrer heute\n") && tabs.contains("Lehrer morgen\n"));
        // The first WebView in layout order holds the today page, and its HTML is a form whose
        // action keeps tag=heute and whose hidden fields carry the username and the version.
        String form = loadedData(first(main.getWindow().getDecorView(), WebView.class));
        assertTrue(form, form.contains("action='https://schule2.example/vertretung_web.php?tag=heute'"));
        assertTrue(form.contains("name='username' type='hidden' value='lena.lehrer'"));
        assertTrue(form.contains("name='version' type='hidden' value='1.0'"));
    }

    @Test
    public void webSubstitutionPlanShowsTeacherPagesOnlyForP() throws Exception {
        MainActivity main = mainScreen(1, "ole.neu");
        click(main.getWindow().getDecorView(), "Vertretungsplan");
        String tabs = texts(main);
        // ole.neu at the same school still gets the day tabs but not the teacher tabs that
        // lena.lehrer gets above.
        assertTrue(tabs.contains("Morgen\n"));
        assertFalse(tabs.contains("Lehrer heute\n"));
    }

    @Test
    public void timetablePostsTheUserAndReloadsForAClassOrTeacher() throws Exception {
        MainActivity main = mainScreen(0, "max.muster");
        dashboard(main);
        click(main.getWindow().getDecorView(), "Stundenplan");
        WebView web = first(main.getWindow().getDecorView(), WebView.class);
        assertTrue(loadedData(web).contains("action='https://schule1.example/stundenplan.php'"));
        assertTrue(loadedData(web).contains("value='max.muster'"));
        // The header with the class and teacher spinners must be shown for the timetable.
        assertEquals(View.VISIBLE, main.findViewById(R.id.header).getVisibility());
        ((Spinner) main.findViewById(R.id.klassen)).setSelection(1);
        // Picking position 1 of the klassen spinner must make the WebView load a GET URL with
        // mod3=true and the class, 7c, as mod2, unlike the first posted load.
        StandIn.await(() -> "https://schule1.example/stundenplan.php?mod3=true&mod2=7c".equals(shadowOf(web).getLastLoadedUrl()));
        ((Spinner) main.findViewById(R.id.lehrer)).setSelection(2);
        // Picking a teacher sets mod3=false and puts the teacher's name, Weber, in mod2.
        StandIn.await(() -> "https://schule1.example/stundenplan.php?mod3=false&mod2=Weber".equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void cafeteriaPlansAreDownloadedAndShown() throws Exception {
        MainActivity main = mainScreen(0, "max.muster");
        click(main.getWindow().getDecorView(), "Mensaplan");
        // The tab title shows right after the click, while the PDF text only appears once the
        // download has finished.
        assertTrue(texts(main).contains("Plan 1\n"));
        await(() -> texts(main).contains("PDF geladen: plan"));
        // At least one file is required, not exactly one, so files left by earlier tests do not
        // break the check.
        assertTrue(main.getFilesDir().list().length >= 1);
    }

    @Test
    public void cafeteriaPlanThatFailsToLoadSaysSo() throws Exception {
        // Both pages of the module at index 12 of urls are pointed at plan=9 before the activity
        // is built, so the app reads the changed school; the test expects that load to fail.
        StandIn.loggedIn(0, "max.muster", school -> school.getJSONArray("urls").getJSONObject(12).getJSONObject("Config")
                .put("page1", "https://schule1.example/mensa.php?plan=9").put("page2", "https://schule1.example/mensa.php?plan=9"));
        // setup drives the activity through create, start and resume, so it reads the stored
        // school right away.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.getWindow().getDecorView(), "Mensaplan");
        await(() -> "Leider konnte der Mensaplan nicht geladen werden.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
