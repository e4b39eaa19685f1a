/*
 * Settings screen that fills two text views with the stored first and last name, opens the debug
 * activity from its button and sets the switch from the stored "push" flag. The view fields stay
 * null until ButterKnife.bind has run, so bind must come before any use of them.
 */
package online.talravo.schule.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blunderer.materialdesignlibrary.activities.Activity;
import com.blunderer.materialdesignlibrary.handlers.ActionBarDefaultHandler;
import com.blunderer.materialdesignlibrary.handlers.ActionBarHandler;

import online.talravo.schule.R;
import online.talravo.schule.helper.debug;

public class einstellungen extends Activity {


    /**
     * Left package-visible because einstellungen_ViewBinding assigns these fields directly, which
     * ButterKnife cannot do for private fields.
     */
    @BindView(R.id.vorname)
    TextView vorname;

    @BindView(R.id.nachname)
    TextView nachname;

    @BindView(R.id.button)
    Button button;

    @BindView(R.id.switch1)
    Switch aSwitch;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialisiere View Binding
        ButterKnife.bind(this);

        // Benutzerdaten anzeigen
        final SharedPreferences sharedPref = getSharedPreferences("schule_plus", MODE_PRIVATE);
        // Falls back to the lowercase literals "vorname" and "nachname", which differ from the
        // capitalized defaults the drawer uses.
        vorname.setText(sharedPref.getString("vorname", "vorname"));
        nachname.setText(sharedPref.getString("nachname", "nachname"));

        //Fügt den Klick listener hinzu
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), debug.class);
                startActivity(intent);
            }
        });

        // Shows the stored "push" value, off when the key is absent.
        aSwitch.setChecked(sharedPref.getBoolean("push", false));

        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            }
        });


    }

    @Override
    public int getContentView() {
        // This layout must contain the ids vorname, nachname, button and switch1 that the binding
        // looks up.
        return R.layout.einstellungen;
    }

    @Override
    protected ActionBarHandler getActionBarHandler() {
        return new ActionBarDefaultHandler(this);
    }

    @Override
    protected boolean enableActionBarShadow() {
        return true;
    }
}
