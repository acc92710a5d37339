package br.tv.cdn.launcher;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One app tile of the home row: its image above its label. It takes focus and clicks, so the
 * remote can move to it and press it, and its background shows the focused state.
 */
public class ApplicationView extends LinearLayout
{
    private final ImageView image;
    private final TextView label;

    /**
     * Children are added image first, then label; the tests read child 0 as the image and child 1
     * as the label, so this order must stay.
     */
    public ApplicationView(Context context)
    {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Focusable and clickable together let a remote's D-pad reach the tile and its center key
        // press it.
        setFocusable(true);
        setClickable(true);
        setBackgroundResource(R.drawable.tile_background);

        image = new ImageView(context);
        addView(image);

        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        label.setTextSize(20);
        addView(label);
    }

    public void setImageResource(@DrawableRes int resId)
    {
        image.setImageResource(resId);
    }

    public void setText(String text)
    {
        label.setText(text);
    }
}
