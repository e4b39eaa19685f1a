/*
 * Stand-in for the deanwild MaterialShowcaseView, which no reachable registry serves: a hint with
 * its text and a dismiss button laid over the screen below the target, shown once per singleUse id.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The overlay is a dimmed full-screen layer whose text and dismiss button are pushed below the
 * target by top padding equal to the target's bottom edge in the window, with no highlight drawn.
 * The library instead cuts a highlighted shape around the target and animates the overlay in and
 * out.
 */
public class MaterialShowcaseView extends LinearLayout {

    MaterialShowcaseView(Activity activity) {
        super(activity);
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView view;
        private final TextView content;
        private final Button dismiss;
        private View target;
        private String singleUseId;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new MaterialShowcaseView(activity);
            view.setOrientation(VERTICAL);
            view.setGravity(Gravity.CENTER_HORIZONTAL);
            view.setBackgroundColor(0xDD000000);
            content = new TextView(activity);
            content.setTextColor(0xFFFFFFFF);
            content.setTextSize(18);
            content.setPadding(32, 32, 32, 32);
            dismiss = new Button(activity);
            view.addView(content);
            view.addView(dismiss);
        }

        public Builder setTarget(View target) {
            this.target = target;
            return this;
        }

        public Builder setDismissText(String text) {
            dismiss.setText(text);
            return this;
        }

        public Builder setContentText(String text) {
            content.setText(text);
            return this;
        }

        public Builder singleUse(String id) {
            singleUseId = id;
            return this;
        }

        public void show() {
            final SharedPreferences shown = activity.getSharedPreferences("material_showcaseview_prefs", 0);
            if (singleUseId != null && shown.getBoolean(singleUseId, false)) {
                return;
            }
            final ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
            int[] location = new int[2];
            target.getLocationInWindow(location);
            view.setPadding(0, location[1] + target.getHeight(), 0, 0);
            root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            dismiss.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    root.removeView(view);
                    if (singleUseId != null) {
                        shown.edit().putBoolean(singleUseId, true).apply();
                    }
                }
            });
        }
    }
}
