package fi.selbenix.maggio.library.ui.config;

import android.content.Context;

import androidx.annotation.NonNull;

import fi.selbenix.common.Helpers;
import fi.selbenix.maggio.library.standalone.R;

/**
 * The look of the library screens: colours, tab bar sizes and text styles, and the button style.
 */
public class UiConfiguration {
    private final Context mContext;
    private final ColorConfiguration mColorsConfiguration;
    private final AppUiConfiguration mAppUiConfiguration;

    public UiConfiguration(@NonNull Context context, @NonNull ColorConfiguration colorsConfiguration, @NonNull AppUiConfiguration appUiConfiguration) {
        mContext = context;
        mColorsConfiguration = colorsConfiguration;
        mAppUiConfiguration = appUiConfiguration;
    }

    @NonNull
    public ColorConfiguration getColorsConfiguration() {
        return mColorsConfiguration;
    }

    @NonNull
    public AppUiConfiguration getAppUiConfiguration() {
        return mAppUiConfiguration;
    }

    /**
     * The height of the selected tab's indicator in pixels.
     */
    public int getTabBarSelectedIndicatorHeight() {
        return (int) Helpers.convertDpToPixels(mContext, mAppUiConfiguration.getTabBarSelectedIndicatorHeightDP());
    }

    /**
     * 0 for outlined buttons, 1 for filled ones; purchase buttons have a style of their own.
     */
    public int getButtonStyle(boolean purchaseButton) {
        return mContext.getResources().getInteger(purchaseButton ? R.integer.m_purchase_button_style : R.integer.m_button_style);
    }
}
