/*
 * Binds einstellungen's four view fields by id and clears them again. The one-argument constructor
 * searches the activity's decor view, so the layout must already be in the window.
 * Utils.findRequiredViewAsType throws when an id is missing or has the wrong view type. unbind
 * nulls the fields and may run only once, because a second call finds target null and throws
 * IllegalStateException.
 */
package online.talravo.schule.main;

import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import online.talravo.schule.R;

public class einstellungen_ViewBinding implements Unbinder {
  private einstellungen target;

  public einstellungen_ViewBinding(einstellungen target) {
    this(target, target.getWindow().getDecorView());
  }

  public einstellungen_ViewBinding(einstellungen target, View source) {
    this.target = target;

    target.vorname = Utils.findRequiredViewAsType(source, R.id.vorname, "field 'vorname'", TextView.class);
    target.nachname = Utils.findRequiredViewAsType(source, R.id.nachname, "field 'nachname'", TextView.class);
    target.button = Utils.findRequiredViewAsType(source, R.id.button, "field 'button'", Button.class);
    target.aSwitch = Utils.findRequiredViewAsType(source, R.id.switch1, "field 'aSwitch'", Switch.class);
  }

  @Override
  public void unbind() {
    einstellungen target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vorname = null;
    target.nachname = null;
    target.button = null;
    target.aSwitch = null;
  }
}
