/*
 * Binds setup's privacy text view and accept button by id from the activity's decor view and sets
 * both to null on unbind. Utils.findRequiredViewAsType throws when an id is missing or has the
 * wrong type, and a second unbind throws IllegalStateException.
 */
package online.talravo.schule.main;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import online.talravo.schule.R;

public class setup_ViewBinding implements Unbinder {
  private setup target;

  public setup_ViewBinding(setup target) {
    this(target, target.getWindow().getDecorView());
  }

  public setup_ViewBinding(setup target, View source) {
    this.target = target;

    target._datenschutz = Utils.findRequiredViewAsType(source, R.id.datenschutz_text, "field '_datenschutz'", TextView.class);
    target._accept = Utils.findRequiredViewAsType(source, R.id.accept_button, "field '_accept'", Button.class);
  }

  @Override
  public void unbind() {
    setup target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._datenschutz = null;
    target._accept = null;
  }
}
