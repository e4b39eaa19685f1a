/*
 * Shows fixed German error messages as long Toasts. Every public method funnels into the one
 * private helper, and one overload takes its wording from the caller.
 */
package online.talravo.schule.background;

import android.content.Context;
import android.widget.Toast;

/**
 * Tells the user what went wrong. A Toast, so that an application context works too.
 */
public class errors {

    public static void print_local_server_error(Context context) {
        show(context, "Der Server deiner Schule antwortet nicht richtig. Versuch es später nochmal.");
    }

    public static void no_support_fromSchool(Context context) {
        show(context, "Diese Funktion wird von deiner Schule nicht unterstützt.");
    }

    /**
     * Same as the variant above, but the wording comes from the caller.
     */
    public static void no_support_fromSchool(Context context, String message) {
        show(context, message);
    }

    public static void print_post_error(Context context) {
        show(context, "Dein Beitrag konnte nicht gesendet werden. Versuch es später nochmal.");
    }

    private static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
