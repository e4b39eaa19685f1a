/*
 * Stand-in for the com.blunderer materialdesignlibrary, which no reachable registry serves: only the
 * members this app calls, written from its callers.
 */
package com.blunderer.materialdesignlibrary.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * A card: an image (image position 0 = none, 1 = shown, loaded from its URL with Glide), a title,
 * a description, a plain button text and a highlighted button.
 */
public class CardView extends LinearLayout {
    private final ImageView image;
    private final TextView title;
    private final TextView description;
    private final TextView normalButton;
    private final Button highlightButton;

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        image = new ImageView(context);
        image.setAdjustViewBounds(true);
        image.setVisibility(GONE);
        title = new TextView(context);
        title.setTextSize(18);
        description = new TextView(context);
        LinearLayout buttons = new LinearLayout(context);
        normalButton = new TextView(context);
        highlightButton = new Button(context);
        highlightButton.setVisibility(GONE);
        buttons.addView(normalButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(highlightButton);
        addView(image);
        addView(title);
        addView(description);
        addView(buttons);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setDescription(String text) {
        description.setText(text);
    }

    public void setNormalButtonText(String text) {
        normalButton.setText(text);
    }

    public void setHighlightButtonText(String text) {
        highlightButton.setText(text);
        highlightButton.setVisibility(VISIBLE);
    }

    public void setOnHighlightButtonClickListener(View.OnClickListener listener) {
        highlightButton.setOnClickListener(listener);
    }

    public void setImagePosition(int position) {
        image.setVisibility(position == 0 ? GONE : VISIBLE);
    }

    public void setImageUrl(String url) {
        Glide.with(getContext()).load(url).into(image);
    }
}
