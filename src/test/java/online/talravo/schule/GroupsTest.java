/*
 * Robolectric tests of the groups screen and the post viewer against the server started by
 * StandIn.start. The groups helper opens the dashboard and then the "Gruppen" entry. The tests
 * check the rendered texts, the parameters the app sent, and both the posting and the commenting
 * paths. One test opens a post directly from intent extras.
 */
package online.talravo.schule;

import static online.talravo.schule.MainScreenTest.dashboard;
import static online.talravo.schule.MainScreenTest.mainScreen;
import static online.talravo.schule.StandIn.await;
import static online.talravo.schule.StandIn.click;
import static online.talravo.schule.StandIn.first;
import static online.talravo.schule.StandIn.next;
import static online.talravo.schule.StandIn.lastParams;
import static online.talravo.schule.StandIn.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import online.talravo.schule.helper.BeitragViewer;
import online.talravo.schule.login.MainActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    /**
     * Runs once before all tests of the class, so every test shares one server.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /**
     * The dashboard is opened before switching to Gruppen; the list is handed back only after a
     * known author's name appears in it.
     */
    private static ListView groups(MainActivity main) throws Exception {
        dashboard(main);
        click(main.getWindow().getDecorView(), "Gruppen");
        ListView list = first(main.getWindow().getDecorView(), ListView.class);
        await(() -> texts(list).contains("Frau Schmidt"));
        return list;
    }

    @Test
    public void groupsShowATabEachWithThePostsAndTakeNewPosts() throws Exception {
        MainActivity main = mainScreen(0, "max.muster");
        ListView list = groups(main);
        String screen = texts(main);
        // The trailing newlines make each group name match a whole text, not part of a longer one.
        assertTrue(screen.contains("Klasse 9a\n") && screen.contains("Theater-AG\n"));
        assertEquals("1.0", lastParams("gruppen").getString("version"));
        assertTrue(texts(list).contains("Bitte bringt morgen eure Atlanten mit."));
        ((EditText) list.getChildAt(0).findViewById(R.id.input_content)).setText("Wer hat das Arbeitsblatt?");
        list.getChildAt(0).findViewById(R.id.btn_post).performClick();
        await(() -> texts(list).contains("Wer hat das Arbeitsblatt?"));
        // The new post goes to the group with id "1".
        assertEquals("1", lastParams("gruppen_post").getString("id"));
    }

    @Test
    public void userWithoutGroupsSeesNoGroups() throws Exception {
        // This account belongs to no group, so the screen shows the empty message instead of tabs.
        MainActivity main = mainScreen(0, "neu.schueler");
        dashboard(main);
        click(main.getWindow().getDecorView(), "Gruppen");
        String screen = texts(main);
        assertTrue(screen.contains("Keine Gruppen!\n"));
        assertTrue(screen.contains("Du bist noch in keiner Gruppe.\n"));
    }

    @Test
    public void aPostOpensWithItsCommentsAndTakesNewComments() throws Exception {
        MainActivity main = mainScreen(0, "max.muster");
        ListView list = groups(main);
        // Every row holding the post's text is clicked; the viewer is then taken from the next
        // started activity.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (StandIn.find(list.getChildAt(i), "Bitte bringt morgen eure Atlanten mit.") != null) {
                list.getChildAt(i).performClick();
            }
        }
        BeitragViewer viewer = next(main, BeitragViewer.class);
        // "11" is the post's "BID", which GroupCardAdapter hands on as the "bid" extra.
        assertEquals("11", viewer.getIntent().getStringExtra("bid"));
        ListView comments = first(viewer.getWindow().getDecorView(), ListView.class);
        await(() -> texts(comments).contains("Gilt das auch für die Gruppe B?"));
        assertTrue(texts(comments).contains("Bitte bringt morgen eure Atlanten mit."));

        EditText comment = first(comments, EditText.class);
        comment.setText("Ja, für alle.");
        ((android.view.View) comment.getParent().getParent().getParent()).findViewById(R.id.imageView6).performClick();
        await(() -> texts(comments).contains("Ja, für alle."));
        JSONObject params = lastParams("kommentar");
        // The comment request carries both the group id and the post id.
        assertEquals("1", params.getString("GID"));
        assertEquals("11", params.getString("BID"));

        EditText again = first(comments, EditText.class);
        again.setText("Danke!");
        // The second comment goes through the keyboard's send action instead of the button, so
        // both paths are covered.
        again.onEditorAction(EditorInfo.IME_ACTION_SEND);
        await(() -> texts(comments).contains("Danke!"));
    }

    @Test
    public void aPostWithoutCommentsShowsNoEntries() throws Exception {
        StandIn.loggedIn(0, "max.muster");
        // These are the same three extras that GroupCardAdapter puts when a post is tapped; the
        // empty "img" array means the post has no images.
        Intent intent = new Intent().putExtra("id", "2").putExtra("bid", "999")
                .putExtra("beitrag", "{\"BID\":\"999\",\"Autor\":\"Herr Weber\",\"TEXT2\":\"Probe am Montag\",\"date\":\"1.1.2027\",\"img\":[]}");
        // Building the activity directly skips the groups list, so only the viewer's own loading
        // is tested.
        BeitragViewer viewer = Robolectric.buildActivity(BeitragViewer.class, intent).setup().get();
        await(() -> texts(viewer).contains("Keine Einträge vorhanden."));
        assertTrue(texts(viewer).contains("Probe am Montag"));
    }
}
