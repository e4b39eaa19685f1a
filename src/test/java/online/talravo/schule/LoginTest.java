package online.talravo.schule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import online.talravo.schule.login.LoginActivity;
import online.talravo.schule.login.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void openingTheAppLeadsToLoginWithTheSchoolList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        Spinner spinner = login.findViewById(R.id.spinner);
        StandIn.await(() -> spinner.getAdapter() != null);
        assertEquals("Bitte auswählen", spinner.getAdapter().getItem(0));
        assertEquals("Gesamtschule Talravo", spinner.getAdapter().getItem(1));
    }
}
