/*
 * Exposes library colours as ColorGroup values. Most pass straight through from the app colour
 * configuration or its tab bar section; the dark primary colour is read from resources instead.
 * setButtonStyleNormal combines the primary button colours into a text colour state list and a
 * rounded GradientDrawable, so a button's look follows its enabled state and the chosen style.
 */
package fi.selbenix.maggio.library.ui.config;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

import androidx.annotation.NonNull;

import fi.selbenix.common.appconfig.ColorGroup;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration;

/**
 * The colours of the library screens, taken from the app config's colours.
 */
public class ColorConfiguration {
    private final Resources mResources;
    private final AppColorConfiguration mColors;

    public ColorConfiguration(@NonNull Resources resources, @NonNull AppColorConfiguration colors) {
        mResources = resources;
        mColors = colors;
    }

    public ColorGroup getColorTabBarBackground() {
        return mColors.getTabBarColorConfiguration().getTabBarBackgroundColor();
    }

    public ColorGroup getColorTabBarIndicator() {
        return mColors.getTabBarColorConfiguration().getTabBarSelectionViewColor();
    }

    public ColorGroup getSelectionViewBackgroundColor() {
        return mColors.getTabBarColorConfiguration().getTabBarSelectionViewBackgroundColor();
    }

    public ColorGroup getColorAccent() {
        return mColors.getLibraryTintColor();
    }

    public ColorGroup getColorPrimaryDark() {
        // A new ColorGroup is built from the resource colour on each call, and the colour is
        // looked up without a theme.
        return new ColorGroup(mResources.getColor(R.color.m_color_primary_dark, null));
    }

    public ColorGroup getPrimaryButtonTextColor() {
        return mColors.getPrimaryButtonTextColor();
    }

    public ColorGroup getPrimaryButtonDisabledTextColor() {
        return mColors.getPrimaryButtonDisabledTextColor();
    }

    public ColorGroup getPrimaryButtonTintColor() {
        return mColors.getPrimaryButtonTintColor();
    }

    public ColorGroup getPrimaryButtonBackgroundColor() {
        return mColors.getPrimaryButtonBackgroundColor();
    }

    /**
     * Style 0 draws the button as a tinted outline, any other style as a filled button.
     */
    public void setButtonStyleNormal(@NonNull Button button, int buttonStyle) {
        // ColorStateList uses the first state set that matches. A disabled button matches the
        // first set, and the empty set matches every other state.
        int[][] states = new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}};
        int[] textColors = new int[]{
                getPrimaryButtonDisabledTextColor().colorForCurrentTheme(button.getContext()),
                getPrimaryButtonTextColor().colorForCurrentTheme(button.getContext())
        };
        button.setTextColor(new ColorStateList(states, textColors));

        GradientDrawable background = new GradientDrawable();
        // Both styles share the corner radius; only the fill and the stroke differ below.
        background.setCornerRadius(mResources.getDimension(R.dimen.m_button_corner_radius));
        if (buttonStyle == 0) {
            // Colour 0 is fully transparent, so only the outline shows.
            background.setColor(0);
            // The stroke width dimension is truncated to whole pixels; for example, 1.5 becomes 1.
            background.setStroke((int) mResources.getDimension(R.dimen.m_button_stroke_width),
                    getPrimaryButtonTintColor().colorForCurrentTheme(button.getContext()));
        } else {
            background.setColor(getPrimaryButtonBackgroundColor().colorForCurrentTheme(button.getContext()));
        }
        // Each call creates a new drawable, so no two buttons share one background object.
        button.setBackground(background);
    }
}
