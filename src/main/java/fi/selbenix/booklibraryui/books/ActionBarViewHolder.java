/*
 * Holds the reader's action bar views and applies theme colors and a fade in or out to them.
 * Whether the bar counts as shown is read only from its alpha, so toggling and querying both work
 * through the alpha value rather than View visibility.
 */
package fi.selbenix.booklibraryui.books;

import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class ActionBarViewHolder {
    private static final int ACTION_BAR_FADE_DURATION_MILLIS = 200;

    private final View mActionBar;
    private final ImageButton mTocButton;
    private final TextView mTitleLabel;
    private final TextView mSettingsButton;

    /**
     * Flips the current state: at alpha 0.05 the bar counts as hidden and fades in, while at 0.5
     * partway through a fade it counts as shown and fades out.
     */
    public void toggleActionBarVisibility() {
        toggleActionBarVisibility(!isActionBarVisible());
    }

    /**
     * Only alpha is animated, over 200 ms; visibility and layout are left alone.
     */
    public void toggleActionBarVisibility(boolean shouldShow) {
        mActionBar.animate()
                .alpha(shouldShow ? 1 : 0)
                .setDuration(ACTION_BAR_FADE_DURATION_MILLIS);
    }
    public ActionBarViewHolder(
            final @NonNull View actionBar,
            final @NonNull ImageButton tocButton,
            final @NonNull TextView titleLabel,
            final @NonNull TextView settingsButton
    ) {
        mActionBar = actionBar;
        mTocButton = tocButton;
        mTitleLabel = titleLabel;
        mSettingsButton = settingsButton;
    }

    /**
     * Colors the whole text, from index 0 to its length, with a single span.
     */
    private static SpannableString coloredString(String string, int color) {
        SpannableString ret = new SpannableString(string);
        ret.setSpan(new ForegroundColorSpan(color), 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ret;
    }

    private boolean isActionBarVisible() {
        // The 0.1 threshold lets a bar that is partway through a fade count as visible or hidden.
        return mActionBar.getAlpha() > 0.1f;
    }

    public int getActionBarHeight() {
        return mActionBar.getHeight();
    }

    public void updateViews(@NonNull final Theme theme, @NonNull final String title) {
        mActionBar.setBackground(new ColorDrawable(theme.getAuxiliaryViewBackgroundColor()));

        // A label that is INVISIBLE or GONE keeps whatever text it had, and only the background
        // and control tints change.
        if (mTitleLabel.getVisibility() != View.VISIBLE) {
            // Only show book title when label is visible.
        } else {
            mTitleLabel.setText(coloredString(title, theme.getInactiveColor()));
        }
        mTocButton.setColorFilter(theme.getControlTintColor());
        mSettingsButton.setTextColor(theme.getControlTintColor());
    }
}
