/*
 * Test helpers shared by the Robolectric tests. start runs server.StandInServer in a separate JVM
 * on port 443 and has it log each request as one JSON line, which received and lastParams read
 * back. loggedIn fills the schule_plus prefs from the same data file that the server reads. texts,
 * click, all, first and find walk the view tree depth first. click and await idle Robolectric's
 * main looper so that work posted there runs before the caller asserts.
 */
package online.talravo.schule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the stand-in server (stubs/server) once per JVM as its own process, waits for the app's
 * answers, and reads what the server received.
 */
public final class StandIn {
    /**
     * The server appends one JSON object per line to this file, and received parses it line by
     * line.
     */
    private static final File LOG = new File("target/server-received.log");
    /**
     * Stays null when a server that was already listening is reused; only a process started here
     * gets the shutdown hook.
     */
    private static Process server;

    public static synchronized void start() throws Exception {
        // synchronized so that callers within one JVM start at most one process; a port that
        // already answers means a running server is reused.
        if (server != null || listening()) {
            return;
        }
        // Passes the data file, the keystore, the text standin, port 443 and the log path; stdout
        // and stderr both go to target/server.out.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", "target/classes", "server.StandInServer", "stubs/server/data.json",
                "target/standin.p12", "standin", "443", LOG.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/server.out")).start();
        // Destroys the server process when this JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls up to 100 times every 100 ms, about ten seconds, and throws nothing if the port
        // never opens.
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Stores what LoginActivity stores after a successful login of that user at that school. */
    public static SharedPreferences loggedIn(int school, String username) throws Exception {
        // Reads the same data.json the server gets, so the stored school and user match what the
        // server answers.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()),
                StandardCharsets.UTF_8));
        JSONObject schoolData = data.getJSONArray("schools").getJSONObject(school);
        String host = schoolData.getString("Base").replaceAll("https://|/", "");
        JSONArray users = data.getJSONObject("sites").getJSONObject(host).getJSONArray("users");
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("schule_plus", Context.MODE_PRIVATE).edit();
        // If no user matches, only an empty edit is committed; if several match, the last one's
        // values win.
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(username)) {
                editor.putBoolean("logged_in", true).putString("school_data", schoolData.toString())
                        .putString("vorname", user.getString("vorname")).putString("nachname", user.getString("nachname"))
                        .putString("username", username)
                        .putInt("p", user.getInt("p"));
            }
        }
        editor.commit();
        // Returns the live prefs, so tests can read values the app writes later.
        return RuntimeEnvironment.getApplication().getSharedPreferences("schule_plus", Context.MODE_PRIVATE);
    }

    /** A change to the stored school's JSON. */
    public interface SchoolChange {
        void apply(JSONObject school) throws Exception;
    }

    /** As loggedIn, with the stored school changed before the app reads it. */
    public static SharedPreferences loggedIn(int school, String username, SchoolChange change) throws Exception {
        SharedPreferences prefs = loggedIn(school, username);
        // The change is applied to a parsed copy and written back with commit, so school_data is
        // changed before any screen reads it.
        JSONObject schoolData = new JSONObject(prefs.getString("school_data", null));
        change.apply(schoolData);
        prefs.edit().putString("school_data", schoolData.toString()).commit();
        return prefs;
    }

    /** Builds, starts and shows the activity that the given one started last. */
    public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // Robolectric removes the intent from its queue here, so each started activity can be
        // taken once.
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        // A missing intent or one for another class fails the test and names what was started
        // instead.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + type.getSimpleName() + ", but " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The visible texts below a view, one a line; list rows and spinner items included. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        // GONE and INVISIBLE views are skipped together with everything below them.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
                AdapterView<?> list = (AdapterView<?>) view;
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    // Adapter views are read through the adapter, so rows that are off screen
                    // count too; each row is built fresh with no convertView.
                    View row = list.getAdapter().getView(i, null, (ViewGroup) view);
                    // Plain TextView rows and every Spinner item contribute the item's toString;
                    // other rows are walked like views.
                    texts.append(row instanceof TextView || view instanceof android.widget.Spinner
                            ? list.getAdapter().getItem(i) + "\n" : texts(row));
                }
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts.toString();
    }

    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the dialog shown last, or "" when none shows. */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then dismissed counts as none.
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** Clicks the visible view that shows exactly this text. */
    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no view shows " + text + " in:\n" + texts(root));
        }
        view.performClick();
        // The looper is idled after the click so posted work, such as a committed fragment
        // transaction, has run before the caller looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views of that type below root, in layout order. */
    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A view that matches is added without searching its own children, so views of the same
        // type nested inside it are not returned.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    public static <T extends View> T first(View root, Class<T> type) {
        List<T> found = all(root, type);
        // null when no view of that type exists below root.
        return found.isEmpty() ? null : found.get(0);
    }

    public static View find(View view, String text) {
        // contentEquals compares the whole text, so a view that shows more than this text does not
        // match; the first match in depth-first order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, as the app's HTTP answers arrive there. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of idling and 50 ms sleep, about ten seconds; the condition is checked
        // after each idle.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        // Running out of rounds fails the test.
        throw new AssertionError("condition not reached");
    }

    /** The requests the server received for an action, each {"host", "action", "params"}. */
    public static List<JSONObject> received(String action) throws Exception {
        List<JSONObject> requests = new ArrayList<>();
        // Before the server has logged anything, every action gives an empty list.
        if (LOG.exists()) {
            for (String line : Files.readAllLines(LOG.toPath(), StandardCharsets.UTF_8)) {
                JSONObject request = new JSONObject(line);
                if (request.getString("action").equals(action)) {
                    requests.add(request);
                }
            }
        }
        return requests;
    }

    /** The params of the last request the server received for an action. */
    public static JSONObject lastParams(String action) throws Exception {
        List<JSONObject> requests = received(action);
        // Throws IndexOutOfBoundsException when no request for that action was logged.
        return requests.get(requests.size() - 1).getJSONObject("params");
    }
}
