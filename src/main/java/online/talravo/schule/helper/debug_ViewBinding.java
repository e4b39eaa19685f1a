/*
 * ButterKnife binding for debug: it finds R.id.debug in the given view, or by default in the
 * window's decor view, and assigns it to debuger. unbind clears the field and works once; a second
 * call throws IllegalStateException.
 */
package online.talravo.schule.helper;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import online.talravo.schule.R;

public class debug_ViewBinding implements Unbinder {
  private debug target;

  public debug_ViewBinding(debug target) {
    this(target, target.getWindow().getDecorView());
  }

  public debug_ViewBinding(debug target, View source) {
    this.target = target;

    target.debuger = Utils.findRequiredViewAsType(source, R.id.debug, "field 'debuger'", TextView.class);
  }

  @Override
  public void unbind() {
    debug target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.debuger = null;
  }
}
