/*
 * Robolectric tests of smaller rules. They cover how debug formats stored data and how the two
 * POST-form helpers escape what they write into a WebView. They check the marker rows that three
 * list adapters draw for loader, no_entry and error. They also check how the dashboard, the
 * notifications and the substitution plan react to an unreachable module, malformed data or no
 * entries. The failure tests change the stored school JSON before the screen is built, then wait
 * on the main looper for the error row or a toast.
 */
package online.talravo.schule;

import static online.talravo.schule.StandIn.await;
import static online.talravo.schule.StandIn.click;
import static online.talravo.schule.StandIn.first;
import static online.talravo.schule.StandIn.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import online.talravo.schule.adapters.GroupCardAdapter;
import online.talravo.schule.adapters.NotifyAdapter;
import online.talravo.schule.adapters.VertretungAdapter;
import online.talravo.schule.helper.debug;
import online.talravo.schule.login.MainActivity;
import online.talravo.schule.pages.Notify;
import online.talravo.schule.pages.stundenplan;
import online.talravo.schule.pages.vertretung.webvertretung;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** Points a module of the stored school at another URL. */
    private static void moveModule(int index, String url) throws Exception {
        // index is the position in the school's urls array; the tests below use 5 for the
        // Neuigkeiten dashboard and 6 for Notify.
        StandIn.loggedIn(0, "max.muster", school -> school.getJSONArray("urls").getJSONObject(index).put("Url", url));
    }

    @Test
    public void storedDataIsIndentedByBracketsAndCommas() {
        // formatString breaks the line after each bracket and comma and indents one tab per open
        // bracket, so {"a":[1,2]} puts "a": at one tab, [ at one tab and 1 and 2 at two tabs.
        assertEquals("\n{\n\t\"a\":\n\t[\n\t\t1,\n\t\t2\n\t]\n}", debug.formatString("{\"a\":[1,2]}"));
        // A comma inside quotes still breaks the line, and a closing bracket without an opening
        // one gets no indent.
        assertEquals("\"a,\nb\"\n]", debug.formatString("\"a,b\"]"));
        SharedPreferences empty = RuntimeEnvironment.getApplication().getSharedPreferences("schule_plus", Context.MODE_PRIVATE);
        // With nothing stored, printData still prints the key and then null.
        assertEquals("\n \n group_data: \nnull", debug.printData("group_data", empty));
    }

    @Test
    public void postFormsEscapeTheirValues() {
        Map.Entry<String, String> user = new AbstractMap.SimpleEntry<>("username", "o'neil & <b>\"x\"");
        WebView web = new WebView(RuntimeEnvironment.getApplication());
        // The action URL and every value are HTML-escaped: & becomes &amp;, ' becomes &apos;, <
        // and > become &lt; and &gt;, and " becomes &quot;.
        stundenplan.webview_ClientPost(web, "https://a.example/?x=1&y='2'", Collections.singletonList(user));
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("action='https://a.example/?x=1&amp;y=&apos;2&apos;'"));
        assertTrue(page.contains("value='o&apos;neil &amp; &lt;b&gt;&quot;x&quot;'"));
        // webvertretung writes the apostrophe as the numeric &#39; rather than &apos;, so the two
        // helpers give different markup for the same value.
        webvertretung.webview_ClientPost(web, "https://a.example/", Collections.singletonList(user));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("value='o&#39;neil &amp; &lt;b&gt;&quot;x&quot;'"));
    }

    @Test
    public void adaptersShowTheirMarkerRows() {
        // get() without setup gives an activity that is never created; it serves only as the
        // Context the adapters inflate with.
        Context context = Robolectric.buildActivity(MainActivity.class).get();
        ArrayList<String> markers = new ArrayList<>(Arrays.asList("loader", "no_entry", "error"));
        // Each adapter must treat the strings loader, no_entry and error as marker items: a
        // ProgressBar at position 0, the empty text at 1 and the error text at 2.
        for (ArrayAdapter<String> adapter : Arrays.<ArrayAdapter<String>>asList(new NotifyAdapter(context, markers),
                new VertretungAdapter(context, markers), new GroupCardAdapter(context, markers, null, "1"))) {
            FrameLayout parent = new FrameLayout(context);
            assertNotNull(first(adapter.getView(0, null, parent), ProgressBar.class));
            assertEquals("Keine Einträge vorhanden.\n", texts(adapter.getView(1, null, parent)));
            assertEquals("Fehler beim Laden. Zum Aktualisieren nach unten ziehen.\n", texts(adapter.getView(2, null, parent)));
        }
    }

    @Test
    public void dashboardThatCannotBeReachedShowsTheErrorCard() throws Exception {
        // The dashboard module is pointed at gibtesnicht.php, where the test expects the request
        // to fail and the list to show its error row.
        moveModule(5, "gibtesnicht.php");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.getWindow().getDecorView(), "Neuigkeiten");
        ListView list = first(main.getWindow().getDecorView(), ListView.class);
        await(() -> texts(list).contains("Fehler beim Laden."));
    }

    @Test
    public void dashboardWithMalformedDataTellsTheUser() throws Exception {
        // Here the test expects an answer the dashboard cannot parse, which must end in a toast
        // rather than the error row.
        moveModule(5, "kalender.php");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.getWindow().getDecorView(), "Neuigkeiten");
        await(() -> "Der Server deiner Schule antwortet nicht richtig. Versuch es später nochmal."
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void notificationsThatCannotBeReachedShowTheErrorCard() throws Exception {
        // The notifications module is moved the same way, so Notify must show the error row once
        // its load fails.
        moveModule(6, "gibtesnicht.php");
        Notify notify = Robolectric.buildActivity(Notify.class).setup().get();
        await(() -> texts(notify).contains("Fehler beim Laden."));
    }

    @Test
    public void notificationsWithoutEntriesSayNoEntries() throws Exception {
        // neu.schueler is a user for whom the test expects an empty notification list.
        StandIn.loggedIn(0, "neu.schueler");
        Notify notify = Robolectric.buildActivity(Notify.class).setup().get();
        await(() -> texts(notify).contains("Keine Einträge vorhanden."));
    }

    @Test
    public void substitutionPlanWithMalformedDataShowsTheErrorCard() throws Exception {
        // Only page1_url of module 10 changes, so only the first day reads kalender.php, and the
        // first ListView must show the error row.
        StandIn.loggedIn(0, "max.muster", school ->
                school.getJSONArray("urls").getJSONObject(10).getJSONObject("Config").put("page1_url", "kalender.php"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.getWindow().getDecorView(), "Vertretungsplan");
        ListView today = first(main.getWindow().getDecorView(), ListView.class);
        await(() -> texts(today).contains("Fehler beim Laden."));
    }
}
