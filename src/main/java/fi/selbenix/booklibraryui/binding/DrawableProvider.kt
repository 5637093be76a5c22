/*
 * Builds the library UI's drawables in code rather than from XML. Colors come from ColorProvider
 * and sizes from dimension resources read through the Resources handed to configure. Every
 * property has a custom getter with no backing field, so each read builds a new drawable from the
 * current colors and resources. configure should run before any getter: until then dimension-based
 * sizes fall back to 0, and getters that pass `resources!!` to bitmap throw a
 * NullPointerException.
 */
package fi.selbenix.booklibraryui.binding

import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RotateDrawable
import android.graphics.drawable.StateListDrawable

import androidx.annotation.DimenRes
import androidx.databinding.BaseObservable

import fi.selbenix.booklibraryui.R

/**
 * A singleton, so every caller shares the one `resources` reference that configure sets.
 */
object DrawableProvider : BaseObservable() {

    /**
     * Stays null until configure runs; dimen and dimenInt turn that null into a size of 0 instead
     * of failing.
     */
    private var resources: Resources? = null

    /**
     * Returns the dimension in pixels as Resources.getDimension scales it for the display, or 0f
     * before configure.
     */
    private fun dimen(@DimenRes id: Int): Float {
        return resources?.getDimension(id) ?: 0f
    }

    /**
     * Truncates rather than rounds, so a dimension that scales to 2.75px becomes 2.
     */
    private fun dimenInt(@DimenRes id: Int): Int {
        return resources?.getDimension(id)?.toInt() ?: 0
    }

    /**
     * Replaces any earlier Resources, so the last call wins. Drawables built before the call keep
     * the sizes read when their getter ran.
     */
    fun configure(resources: Resources) {
        this.resources = resources;
    }

    /**
     * Each of the three values is the dimension itself. With a 4px dimension this gives 4, and
     * an unconfigured provider yields 0.
     */
    val detailItemDivider: GradientDrawable get() {
        return line(
            ColorProvider.detailItemDividerColor,
            dimenInt(R.dimen.booklibraryui_detail_divider_dash_width_gap),
            dimen(R.dimen.booklibraryui_detail_divider_dash_width_gap),
            dimen(R.dimen.booklibraryui_detail_divider_dash_width_gap)
        );
    }

    /**
     * The ring thickness comes from the progress-thickness dimension, so before configure the ring
     * is built with thickness 0.
     */
    val circularProgress: RotateDrawable get() {
        return rotate(
            270f, 270f,
            ring(
                dimenInt(R.dimen.booklibraryui_detail_secondary_download_progress_thickness),
                color = ColorProvider.detailDownloadProgressCircleColor
            )
        );
    }

    /**
     * Builds a top-to-bottom gradient between the two ColorProvider colors. Those colors are read
     * again on each access.
     */
    val detailSecondaryGradient: GradientDrawable get() {
        return gradient(
            GradientDrawable.Orientation.TOP_BOTTOM,
            ColorProvider.detailSecondaryGradientStart,
            ColorProvider.detailSecondaryGradientEnd,
            0
        )
    }

    /**
     * Uses the same fixed start color as playerCoverBackgroundGradient, and only the end color
     * differs between the two.
     */
    val detailCoverBackgroundGradient: GradientDrawable get() {
        return gradient(
            GradientDrawable.Orientation.TOP_BOTTOM,
            0x19191966,
            ColorProvider.bookDetailsBackgroundTopColor,
            0
        )
    }

    /**
     * All three integer arguments are 0, so no ColorProvider value affects this drawable.
     */
    val compositionListFeatureItemGradient: GradientDrawable get() {
        return gradient(
            GradientDrawable.Orientation.TOP_BOTTOM,
            0,
            0,
            0
        )
    }

    val playerCoverBackgroundGradient: GradientDrawable get() {
        return gradient(
            GradientDrawable.Orientation.TOP_BOTTOM,
            0x19191966,
            ColorProvider.playerPlayerBackgroundColor,
            0
        )
    }

    /**
     * Pressed, disabled and default entries share one stroke width and radius. A negative state ID
     * such as `-state_enabled` matches only when that state is absent. A StateListDrawable uses
     * the first entry whose states match, so the stateless default has to stay last or it would
     * hide the others. Only the pressed entry passes a fill color; the other two set just the
     * stroke.
     */
    val buttonSelector: StateListDrawable get() {
        return selector(
            DrawableItem(
                rectangle(
                    ColorProvider.defaultActionBarBackgroundColor,
                    ColorProvider.bookDetailsTextColor,
                    strokeWidth = dimenInt(R.dimen.booklibraryui_button_stroke_width),
                    radius = dimen(R.dimen.booklibraryui_button_radius)
                ),
               state = android.R.attr.state_pressed
            ),
            DrawableItem(
                rectangle(
                    stroke = ColorProvider.buttonDisabledColor,
                    strokeWidth = dimenInt(R.dimen.booklibraryui_button_stroke_width),
                    radius = dimen(R.dimen.booklibraryui_button_radius)
                ),
                state = -android.R.attr.state_enabled
            ),
            DrawableItem(
                rectangle(
                    stroke = ColorProvider.bookDetailsTextColor,
                    strokeWidth = dimenInt(R.dimen.booklibraryui_button_stroke_width),
                    radius = dimen(R.dimen.booklibraryui_button_radius)
                )
            )
        )
    }

    /**
     * Uses the same states as buttonSelector but with the small radius. When pressed, fill and
     * stroke are both the details text color, so the pressed button looks solid. The default entry
     * passes `color = 0` explicitly.
     */
    val buttonSelectorSmall: StateListDrawable get() {
        return selector(
            DrawableItem(
                rectangle(
                    ColorProvider.bookDetailsTextColor,
                    ColorProvider.bookDetailsTextColor,
                    strokeWidth = dimenInt(R.dimen.booklibraryui_button_stroke_width),
                    radius = dimen(R.dimen.booklibraryui_button_radius_small)
                ),
                state = android.R.attr.state_pressed
            ),
            DrawableItem(
                rectangle(
                    stroke = ColorProvider.buttonDisabledColor,
                    strokeWidth = dimenInt(R.dimen.booklibraryui_button_stroke_width),
                    radius = dimen(R.dimen.booklibraryui_button_radius_small)
                ),
                state = -android.R.attr.state_enabled
            ),
            DrawableItem(
                rectangle(
                    color = 0,
                    stroke = ColorProvider.bookDetailsTextColor,
                    strokeWidth = dimenInt(R.dimen.booklibraryui_button_stroke_width),
                    radius = dimen(R.dimen.booklibraryui_button_radius_small)
                )
            )
        )
    }

    /**
     * Only two entries are listed, pressed and default, so a disabled button falls back to the
     * default fill. Neither entry passes a stroke color or width.
     */
    val buttonSelectorEmptyLibrary: StateListDrawable get() {
        return selector(
                DrawableItem(
                        rectangle(
                                ColorProvider.emptyLibraryButtonTextColor,
                                radius = dimen(R.dimen.booklibraryui_button_radius_small)
                        ),
                        state = android.R.attr.state_pressed
                ),
                DrawableItem(
                        rectangle(
                                color = ColorProvider.emptyLibraryButtonBackgroundColor,
                                radius = dimen(R.dimen.booklibraryui_button_radius_small)
                        )

                )
        )
    }

    /**
     * The `!!` throws a NullPointerException on the first read if
     * detailDownloadProgressBorderColor is null.
     */
    val circleShape: GradientDrawable get() {
        return oval(
            strokeWidth = dimenInt(R.dimen.booklibraryui_detail_secondary_download_progress_stroke),
            stroke = ColorProvider.detailDownloadProgressBorderColor!!
        )
    }

    /**
     * Selected and unselected ovals differ only in their fill and stroke colors, and both use the
     * same stroke dimension. Each of the four colors is forced non-null, so any null color fails
     * this getter.
     */
    val detailSecondaryButtonBackground: StateListDrawable get() {
        return selector(
            DrawableItem(
                oval(
                    color = ColorProvider.secondaryButtonFillSelectedColor!!,
                    stroke = ColorProvider.secondaryButtonStrokeSelectedColor!!,
                    strokeWidth = dimenInt(R.dimen.booklibraryui_detail_secondary_button_stroke)
                ),
                state = android.R.attr.state_selected
            ),
            DrawableItem(
                oval(
                    color = ColorProvider.secondaryButtonFillUnselectedColor!!,
                    stroke = ColorProvider.secondaryButtonStrokeUnselectedColor!!,
                    strokeWidth = dimenInt(R.dimen.booklibraryui_detail_secondary_button_stroke)
                )
            )
        )
    }

    /**
     * It passes `resources!!` straight to bitmap, so unlike the dimension-based getters it throws
     * before configure instead of falling back to 0. When selected it shows the delete-all icon,
     * otherwise the add-to-reading-list icon.
     */
    val detailSecondaryReadingList: StateListDrawable get() {
        return selector(
            DrawableItem(
                bitmap(
                    resources!!,
                    R.drawable.booklibraryui_detail_secondary_delete_all,
                    ColorProvider.secondaryButtonTintSelectedColor
                ),
                state = android.R.attr.state_selected
            ),
            DrawableItem(
                bitmap(
                    resources!!,
                    R.drawable.booklibraryui_detail_secondary_add_to_reading_list,
                    ColorProvider.secondaryButtonTintUnselectedColor
                )
            )
        )
    }

    /**
     * There are three states: selected shows the downloaded icon, activated shows the
     * cancel-download icon, and otherwise the download-all icon appears. Because the selected
     * entry comes first, a view that is both selected and activated shows the downloaded icon.
     * Like detailSecondaryReadingList, it throws if configure has not run.
     */
    val detailSecondaryDownload: StateListDrawable get() {
        return selector(
            DrawableItem(
                bitmap(
                    resources!!,
                    R.drawable.booklibraryui_detail_secondary_downloaded,
                    ColorProvider.secondaryButtonTintSelectedColor
                ),
                state = android.R.attr.state_selected
            ),
            DrawableItem(
                bitmap(
                    resources!!,
                    R.drawable.booklibraryui_detail_secondary_cancel_download,
                    ColorProvider.secondaryButtonTintUnselectedColor
                ),
                state = android.R.attr.state_activated
            ),
            DrawableItem(
                bitmap(
                    resources!!,
                    R.drawable.booklibraryui_detail_secondary_download_all,
                    ColorProvider.secondaryButtonTintUnselectedColor
                )
            )
        )
    }

    /**
     * The two layers carry the android.R.id.background and android.R.id.progress IDs, which
     * SeekBar and ProgressBar use to find their track and progress layers. Only the progress line
     * is wrapped in clip. Both lines use the same thickness dimension, so the filled part lines up
     * with the track.
     */
    val playerSeekBar: LayerDrawable get() {
        return layerList(
            DrawableItem(
                line(
                    ColorProvider.playerSeekBarProgressBackgroundTintColor!!,
                    dimenInt(R.dimen.audiobooksSeekBarThickness)
                ),
                android.R.id.background
            ),
            DrawableItem(
                clip(
                    line(
                        ColorProvider.playerSeekBarProgressTintColor!!,
                        dimenInt(R.dimen.audiobooksSeekBarThickness)
                    )
                ),
                android.R.id.progress
            )
        )
    }

    /**
     * Uses the same fill, border color and stroke width as borderBackground, but adds the small
     * button radius.
     */
    val searchFieldBackground: GradientDrawable get() {
        return rectangle(
            ColorProvider.primaryColor,
            ColorProvider.backgroundBorderColor,
            dimenInt(R.dimen.booklibraryui_button_stroke_width),
            dimen(R.dimen.booklibraryui_button_radius_small)
        )
    }

    /**
     * No radius argument is passed, unlike searchFieldBackground.
     */
    val borderBackground: GradientDrawable get() {
        return rectangle(
            ColorProvider.primaryColor,
            ColorProvider.backgroundBorderColor,
            dimenInt(R.dimen.booklibraryui_button_stroke_width)
        )
    }

    /**
     * Follows the pressed, disabled and default order of buttonSelector. Here every state has its
     * own fill and stroke color from ColorProvider, and all three share the stroke width and
     * standard radius.
     */
    val editModeSelectAllSelector: StateListDrawable get() {
        return selector(
            DrawableItem(
                    rectangle(
                            ColorProvider.libraryEditModeSelectAllButtonBackgroundPressedColor,
                            ColorProvider.libraryEditModeSelectAllButtonBackgroundStrokePressedColor,
                            dimenInt(R.dimen.booklibraryui_button_stroke_width),
                            dimen(R.dimen.booklibraryui_button_radius)
                    ),
                    state = android.R.attr.state_pressed
            ),
            DrawableItem(
                    rectangle(
                            ColorProvider.libraryEditModeSelectAllButtonBackgroundDisabledColor,
                            ColorProvider.libraryEditModeSelectAllButtonBackgroundStrokeDisabledColor,
                            dimenInt(R.dimen.booklibraryui_button_stroke_width),
                            dimen(R.dimen.booklibraryui_button_radius)
                    ),
                    state = -android.R.attr.state_enabled
            ),
            DrawableItem(
                    rectangle(
                            ColorProvider.libraryEditModeSelectAllButtonBackgroundDefaultColor,
                            ColorProvider.libraryEditModeSelectAllButtonBackgroundStrokeDefaultColor,
                            dimenInt(R.dimen.booklibraryui_button_stroke_width),
                            dimen(R.dimen.booklibraryui_button_radius)
                    )
            )
    )
    }

    /**
     * Built the same way as editModeSelectAllSelector, but it reads the delete-button color set. A
     * change to the shared stroke or radius dimensions therefore changes both edit-mode buttons.
     */
    val editModeDeleteSelector: StateListDrawable get() {
        return selector(
            DrawableItem(
                    rectangle(
                            ColorProvider.libraryEditModeDeleteButtonBackgroundPressedColor,
                            ColorProvider.libraryEditModeDeleteButtonBackgroundStrokePressedColor,
                            dimenInt(R.dimen.booklibraryui_button_stroke_width),
                            dimen(R.dimen.booklibraryui_button_radius)
                    ),
                    state = android.R.attr.state_pressed
            ),
            DrawableItem(
                    rectangle(
                            ColorProvider.libraryEditModeDeleteButtonBackgroundDisabledColor,
                            ColorProvider.libraryEditModeDeleteButtonBackgroundStrokeDisabledColor,
                            dimenInt(R.dimen.booklibraryui_button_stroke_width),
                            dimen(R.dimen.booklibraryui_button_radius)
                    ),
                    state = -android.R.attr.state_enabled
            ),
            DrawableItem(
                    rectangle(
                            ColorProvider.libraryEditModeDeleteButtonBackgroundDefaultColor,
                            ColorProvider.libraryEditModeDeleteButtonBackgroundStrokeDefaultColor,
                            dimenInt(R.dimen.booklibraryui_button_stroke_width),
                            dimen(R.dimen.booklibraryui_button_radius)
                    )
            )
        )
    }
}
