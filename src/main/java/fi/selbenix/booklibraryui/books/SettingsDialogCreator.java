/*
 * Builds the reader settings dialog. It inflates book_settings_layout, fills its font-size row
 * with "Aa" buttons of growing text size and its theme row with one localized button per theme,
 * and places the window near the top of the screen without dimming. Each click goes straight to
 * the Listener, carrying either a size index or the Theme itself. The dialog is returned together
 * with a SettingsDialogViewHolder that holds the inflated views, both button arrays and the
 * themes.
 */
package fi.selbenix.booklibraryui.books;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.booklibraryui.R;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

public class SettingsDialogCreator {
    /**
     * Theme buttons are square with sides of this many dip, and the padding is used as their left
     * and right margin.
     */
    private static final int THEME_BUTTON_SIZE_DIP = 70;
    private static final int THEME_BUTTON_PADDING_DIP = 4;
    private static final float THEME_FONT_SIZE = 13f;

    /**
     * Font-size buttons use the same scheme at a smaller size.
     */
    private static final int FONT_BUTTON_SIZE_DIP = 40;
    private static final int FONT_BUTTON_PADDING_DIP = 2;
    /**
     * Text size of the first font button in dip; each following button is 2 dip larger.
     */
    private static final float SMALLEST_FONT_SIZE = 11f;

    /*
     * Listener interface that is called when the user inputs some action
     */
    public interface Listener {

        /*
         * User wants to change font size. The callback will hand over the index of the selected size.
         */
        void onSelectedFontSize(int buttonIndex);

        /**
         * User asks for a new theme. The theme that user wants to set will be handed over to callback.
         */
        void onSelectedTheme(Theme theme);
    }

    /*
     * A convenience class to store dialog and its associated view holder.
     */
    public static class Result {
        public final Dialog dialog;
        public final SettingsDialogViewHolder viewHolder;

        /**
         * Private, so only createSettingsDialog builds results.
         */
        private Result(Dialog dialog, SettingsDialogViewHolder viewHolder) {
            this.dialog = dialog;
            this.viewHolder = viewHolder;
        }
    }

    /**
     * Suppresses the lint warning about the literal "Aa" label.
     */
    @SuppressLint("SetTextI18n")
    private static Button[] createFontSizeButtons(final LinearLayout fontSizeButtonContainer,
                                                  final int fontCount,
                                                  final Listener listener) {
        final Context context = fontSizeButtonContainer.getContext();
        final int buttonSize = (int)Helpers.convertDpToPixels(context, FONT_BUTTON_SIZE_DIP);
        final int buttonPadding = (int)Helpers.convertDpToPixels(context, FONT_BUTTON_PADDING_DIP);

        // An array index equals both the index passed to the listener and the button's position in
        // the container.
        Button[] fontSizeButtons = new Button[fontCount];
        for (int i = 0; i < fontCount; ++i) {
            // For example, a fontCount of 4 gives previews at 11, 13, 15 and 17 dip.
            final float fontSize = SMALLEST_FONT_SIZE + 2.f * i;
            final Button button = getButton(context, "Aa", buttonSize, buttonPadding, fontSize);
            // A copy of the loop counter, because the click listener captures a final value.
            final int sizeIndex = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSelectedFontSize(sizeIndex);
                }
            });
            fontSizeButtonContainer.addView(button);
            fontSizeButtons[i] = button;
        }

        return fontSizeButtons;
    }

    private static Button[] createThemeButtons(final Resources resources,
                                               final LinearLayout themeButtonContainer,
                                               final Theme[] supportedThemes,
                                               final Listener listener) {
        final Context context = themeButtonContainer.getContext();
        final int buttonSize = (int)Helpers.convertDpToPixels(context,
                THEME_BUTTON_SIZE_DIP);
        final int buttonPadding = (int)Helpers.convertDpToPixels(context,
                THEME_BUTTON_PADDING_DIP);

        // One button per theme, in the given order, so a button's index matches its index in
        // supportedThemes.
        Button[] themeButtons = new Button[supportedThemes.length];
        for (int i = 0; i < supportedThemes.length; ++i) {
            final Theme theme = supportedThemes[i];
            final Button button = getButton(context, getNameForTheme(resources, theme),
                    buttonSize, buttonPadding, THEME_FONT_SIZE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSelectedTheme(theme);
                }
            });
            themeButtonContainer.addView(button);
            themeButtons[i] = button;
        }
        return themeButtons;
    }

    /**
     * Builds a square button of size by size pixels, spaced by padding on its left and right.
     */
    private static Button getButton(Context context, CharSequence text, int size, int padding, float fontSize) {
        Button button = new Button(context);
        button.setText(text);
        button.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        // Clearing the transformation keeps the label's case as given instead of any caps
        // transformation the button style applies.
        button.setTransformationMethod(null);
        // Zero padding and zero minimums let the small fixed size from the layout params apply
        // without the default button minimums enlarging it.
        button.setPadding(0, 0, 0, 0);
        button.setMinimumHeight(0);
        button.setMinimumWidth(0);
        // Set in dip, so the text size does not follow the user's font scale setting the way sp
        // units would.
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        // Set state list animator as null since the default animation looks weird (some kind
        // of grey rectangle covers the button).
        button.setStateListAnimator(null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        // Vertical margins stay zero.
        params.setMargins(padding, 0, padding, 0);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Returns a localized name for the given theme.
     */
    private static String getNameForTheme(final Resources resources, final Theme theme) {
        // The theme is matched by identifier against the four built-in themes; an unknown one is
        // logged and its raw identifier is shown as the name.
        final String identifier = theme.getIdentifier();
        if (identifier.equals(Theme.white().getIdentifier())) {
            return resources.getString(R.string.theme_name_white);
        } else if (identifier.equals(Theme.sepia().getIdentifier())) {
            return resources.getString(R.string.theme_name_sepia);
        } else if (identifier.equals(Theme.dark().getIdentifier())) {
            return resources.getString(R.string.theme_name_dark);
        } else if (identifier.equals(Theme.black().getIdentifier())) {
            return resources.getString(R.string.theme_name_black);
        } else {
            Log.error("Unknown theme '" + identifier + "', '" + theme + "'.");
            return identifier;
        }
    }

    /**
     * The lint suppression covers the hardcoded Gravity.RIGHT used below.
     */
    @SuppressLint("RtlHardcoded")
    public static Result createSettingsDialog(Context context, Theme[] themeArray,
                                              int yOffset, int supportedFontSizeCount, boolean isPanelStyle,
                                              final Listener listener) {
        Dialog dialog = new Dialog(context);
        // Android requires window features to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View inflatedView = View.inflate(context, R.layout.book_settings_layout, null);

        HorizontalScrollView scrollView =
                (HorizontalScrollView) inflatedView.findViewById(R.id.fontSizeButtonScrollView);

        LinearLayout fontSizeButtonContainer =
                (LinearLayout)inflatedView.findViewById(R.id.fontSizeButtonContainer);
        // Buttons are added to containers in the inflated view before it becomes the dialog
        // content.
        Button[] fontSizeButtons = createFontSizeButtons(fontSizeButtonContainer, supportedFontSizeCount,
                listener);

        LinearLayout themeButtonContainer =
                (LinearLayout)inflatedView.findViewById(R.id.themeButtonContainer);
        Button[] themeButtons = createThemeButtons(context.getResources(),
                themeButtonContainer, themeArray, listener);

        dialog.setContentView(inflatedView);

        Window window = dialog.getWindow();
        // If getWindow returns null, the default placement is kept.
        if (window != null) {
            // Without dimming, the page behind the dialog stays fully visible.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Panel style centers the dialog horizontally, otherwise it is anchored top right; y
            // moves it down by yOffset pixels from the top.
            layoutParams.gravity = Gravity.TOP | (isPanelStyle ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT);
            layoutParams.y = yOffset;
            window.setAttributes(layoutParams);
        }

        // themeArray is passed along with themeButtons so that each button's index lines up with
        // its theme.
        SettingsDialogViewHolder viewHolder = new SettingsDialogViewHolder(
                inflatedView,
                scrollView,
                fontSizeButtonContainer,
                (TextView) inflatedView.findViewById(R.id.fontSizeLabel),
                (TextView) inflatedView.findViewById(R.id.themesLabel),
                fontSizeButtons,
                themeButtons,
                themeArray);

        return new Result(dialog, viewHolder);
    }
}
