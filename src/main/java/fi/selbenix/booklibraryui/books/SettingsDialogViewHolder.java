/*
 * Keeps the views of a settings panel (a horizontally scrolling row of font size buttons and one
 * button per theme) and repaints them from a selected font index and a Theme. updateViews is the
 * public entry point. It stores the index, recolours the background and labels, and rebuilds every
 * button background. It then scrolls the font row so the selected button is centred, clamped to
 * the row's ends. Widths are zero until the first layout, so the constructor also registers a
 * one-shot layout listener that repeats the scroll, without animation, for the last stored index.
 */
package fi.selbenix.booklibraryui.books;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;

public class SettingsDialogViewHolder
{
  private final View mContentView;
  private final HorizontalScrollView mFontSizeButtonScrollView;
  private final LinearLayout mFontSizeButtonContainer;
  private final TextView mFontSizeLabel;
  /**
   * Theme buttons and themes are paired by array position, so the two arrays must have equal
   * length.
   */
  private final Button[] mFontSizeButtons;
  private final TextView mThemesLabel;
  private final Button[] mThemeButtons;
  private final Theme[] mThemes;
  /**
   * The two radii and the stroke width are converted once, from 3dp, 6dp and 2dp, into pixels for
   * the current screen density.
   */
  private final float mFontCornerRadius;
  private final float mThemeCornerRadius;
  private final int mStrokeWidth;

  /**
   * Last index passed to updateViews, read by the layout listener; if no update has happened
   * before the first layout, the listener scrolls to button 0, which must then exist.
   */
  private int mSelectedFontIndex = 0;

  public SettingsDialogViewHolder(View contentView,
                                  HorizontalScrollView fontSizeButtonScrollView,
                                  LinearLayout fontSizeButtonContainer,
                                  TextView fontSizeLabel,
                                  TextView themesLabel,
                                  Button[] fontSizeButtons,
                                  Button[] themeButtons,
                                  Theme[] themes)
  {
    mContentView = contentView;
    mFontSizeButtonScrollView = fontSizeButtonScrollView;
    mFontSizeButtonContainer = fontSizeButtonContainer;
    mFontSizeLabel = fontSizeLabel;
    mThemesLabel = themesLabel;
    mFontSizeButtons = fontSizeButtons;
    mThemeButtons = themeButtons;
    mThemes = themes;

    Context context = contentView.getContext();
    mFontCornerRadius = Helpers.convertDpToPixels(context, 3f);
    mThemeCornerRadius = Helpers.convertDpToPixels(context, 6f);
    // Truncated to int because GradientDrawable.setStroke takes a whole pixel width.
    mStrokeWidth = (int) Helpers.convertDpToPixels(context, 2);

    // We need this for scrolling the scroll view to the selected button
    mContentView.getViewTreeObserver().
      addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
      {
        @Override
        @SuppressWarnings("deprecation")
        public void onGlobalLayout()
        {
          // Removed before scrolling so the listener runs only on the first layout; later layouts
          // leave the user's scroll position alone.
          mContentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          updateFontSizeButtonScrollView(mSelectedFontIndex, false);
        }
      });
  }

  /**
   * Builds a fresh drawable per call, so no two buttons share one background object; a stroke
   * colour of 0 is fully transparent.
   */
  private static Drawable createButtonBackground(float cornerRadius, int backgroundColor, int strokeWidth, int strokeColor)
  {
    GradientDrawable gradientDrawable = new GradientDrawable();
    gradientDrawable.setColor(backgroundColor);
    gradientDrawable.setCornerRadius(cornerRadius);
    gradientDrawable.setStroke(strokeWidth, strokeColor);
    return gradientDrawable;
  }

  private void updateFontSizeButtonScrollView(int buttonIndex, boolean isAnimated)
  {
    Button button = mFontSizeButtons[buttonIndex];

    int paddingLeft = mFontSizeButtonContainer.getPaddingLeft();
    int paddingRight = mFontSizeButtonContainer.getPaddingRight();
    int scrollViewWidth = mFontSizeButtonScrollView.getWidth();
    int containerWidth = mFontSizeButtonContainer.getWidth();
    // Centres the button in the viewport: for a button at left 400 with width 100 in a 300 px wide
    // scroll view, scrollTo is 400 - (300 - 100) / 2 = 300, leaving 100 px on each side of the
    // button.
    int scrollTo = button.getLeft() - ((scrollViewWidth - button.getWidth()) / 2);
    // Clamps the target to the row's ends: with the container 800 wide, the viewport 300 and no
    // right padding, the upper bound is 500, so a computed 600 becomes 500.
    if (scrollTo < - paddingLeft) {
      scrollTo = -paddingLeft;
    } else if (scrollTo > containerWidth - scrollViewWidth + paddingRight) {
      scrollTo = containerWidth - scrollViewWidth + paddingRight;
    }

    // Animated changes run an ObjectAnimator on the scrollX property from the current offset to
    // the target over 200 ms with ease-in/ease-out; otherwise the view jumps straight there.
    if (isAnimated) {
      AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
      ObjectAnimator scroller = ObjectAnimator.ofInt(mFontSizeButtonScrollView,
                                                     "scrollX",
                                                     mFontSizeButtonScrollView.getScrollX(),
                                                     scrollTo);
      scroller.setDuration(200);
      scroller.setInterpolator(interpolator);
      scroller.start();
    } else {
      mFontSizeButtonScrollView.scrollTo(scrollTo, 0);
    }
  }

  /**
   * Every font button gets the theme's page colour as fill, the theme's text colour and the same
   * stroke width; only the border colour differs, and an index outside the array highlights none.
   */
  private void updateFontSizeButtons(int selectedButtonIndex, Theme theme)
  {
    for (int i = 0; i < mFontSizeButtons.length; i++) {
      final Button button = mFontSizeButtons[i];
      final boolean isSelected = i == selectedButtonIndex;

      Drawable buttonBackground = createButtonBackground(mFontCornerRadius,
                                                         theme.getPageColor(),
                                                         mStrokeWidth,
                                                         isSelected ? theme.getSelectedButtonBorderColor() :
                                                                      theme.getButtonBorderColor());
      button.setBackground(buttonBackground);
      button.setTextColor(theme.getTextColor());
    }
  }

  private void updateThemeButtons(Theme theme)
  {
    Assertions.assertTrue(mThemeButtons.length == mThemes.length);

    for (int i = 0; i < mThemeButtons.length; i++) {
      final Button button = mThemeButtons[i];

      final Theme buttonTheme = mThemes[i];
      // Selection compares identifiers, so a different Theme object with the same identifier still
      // marks its button as selected.
      final boolean isSelected = buttonTheme.getIdentifier().equals(theme.getIdentifier());

      // Each theme button previews its own theme's page colour, but only the selected one gets a
      // visible border, coloured from the current theme.
      final Drawable buttonBackground = createButtonBackground(mThemeCornerRadius,
                                                               buttonTheme.getPageColor(),
                                                               isSelected ? mStrokeWidth : 0,
                                                               isSelected ? theme.getSelectedButtonBorderColor() : 0);

      button.setBackground(buttonBackground);
      button.setTextColor(buttonTheme.getTextColor());
    }
  }

  public void updateViews(int selectedFontIndex, Theme theme, boolean animated)
  {
    // Stored first, so a layout listener still pending scrolls to this index rather than an older
    // one; before layout the scroll below sees zero widths, and the listener redoes it.
    mSelectedFontIndex = selectedFontIndex;

    mContentView.setBackgroundColor(theme.getAuxiliaryViewBackgroundColor());

    mFontSizeLabel.setTextColor(theme.getTextColor());
    mThemesLabel.setTextColor(theme.getTextColor());

    updateFontSizeButtons(selectedFontIndex, theme);
    updateFontSizeButtonScrollView(selectedFontIndex, animated);

    updateThemeButtons(theme);
  }
}
