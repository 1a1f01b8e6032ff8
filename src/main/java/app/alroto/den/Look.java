/*
 * The view helpers that Den and FoxInput build their screens from, in code and without layouts.
 * Sizes are given in dp (text in sp) and colours as ARGB ints.
 */
package app.alroto.den;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Look {
  static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  // A vertical column with the same padding on every side.
  static LinearLayout column(Context context, int padding) {
    LinearLayout column = new LinearLayout(context);
    column.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(context, padding);
    column.setPadding(pad, pad, pad, pad);
    return column;
  }

  static TextView text(Context context, String words, int sp, int colour, boolean bold) {
    TextView text = new TextView(context);
    text.setText(words);
    text.setTextSize(sp);
    text.setTextColor(colour);
    if (bold) text.setTypeface(Typeface.DEFAULT_BOLD);
    return text;
  }

  // An empty view of the given height, added to the end of the column.
  static void gap(ViewGroup column, int height) {
    column.addView(new View(column.getContext()), ViewGroup.LayoutParams.MATCH_PARENT,
        dp(column.getContext(), height));
  }

  // A filled rectangle with rounded corners.
  static GradientDrawable shape(Context context, int colour, int radius) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(colour);
    shape.setCornerRadius(dp(context, radius));
    return shape;
  }

  static ImageView fox(Context context) {
    ImageView fox = new ImageView(context);
    fox.setImageResource(R.drawable.fox);
    return fox;
  }

  static Button button(Context context, String label, int fill, int colour, Runnable action) {
    Button button = new Button(context);
    button.setText(label);
    // Faded while disabled and a little while pressed, so each state can be told apart.
    int[][] states = {{-android.R.attr.state_enabled}, {android.R.attr.state_pressed}, {}};
    GradientDrawable back = shape(context, fill, 14);
    back.setColor(new ColorStateList(states,
        new int[]{fill & 0x55FFFFFF, fill & 0xBBFFFFFF, fill}));
    button.setBackground(back);
    button.setTextColor(new ColorStateList(states,
        new int[]{colour & 0x88FFFFFF, colour, colour}));
    button.setAllCaps(false);
    button.setOnClickListener(view -> action.run());
    return button;
  }
}
