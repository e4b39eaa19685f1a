package online.talravo.schule;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Starts the stand-in server (stubs/server) once per JVM as its own process, waits for the app's
 * answers, and reads what the server received.
 */
public final class StandIn {
    private static final File LOG = new File("target/server-received.log");
    private static Process server;

    public static synchronized void start() throws Exception {
        if (server != null || listening()) {
            return;
        }
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", "target/classes", "server.StandInServer", "stubs/server/data.json",
                "target/standin.p12", "standin", "443", LOG.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/server.out")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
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

    /** Runs the main looper until the condition holds, as the app's HTTP answers arrive there. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached");
    }

    /** The requests the server received for an action, each {"host", "action", "params"}. */
    public static List<JSONObject> received(String action) throws Exception {
        List<JSONObject> requests = new ArrayList<>();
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
}
