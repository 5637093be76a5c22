package fi.selbenix.booklibraryui

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.binding.FontProvider
import fi.selbenix.booklibraryui.databinding.BooklibraryuiCategoryListItemBinding

/**
 * Helper to update [BooklibraryuiCategoryListItemBinding] in [OnLinkListItemListener].
 *
 * @param categoryListIconProvider Icon provider, if icons for category are needed.
 */
class LinkListItemHelper(
    context: Context,
    private val categoryListIconProvider: CategoryListIconProvider?
) {

    private val fontProvider: FontProvider = Provider.fontProvider
    private val colorProvider: ColorProvider = Provider.colorProvider
    /**
     * Falls back to the platform default typeface when no category font is configured.
     */
    private val itemFont = fontProvider.categoryListItemFont ?: Typeface.DEFAULT
    private val topDividerMargin =
        context.resources.getDimensionPixelSize(R.dimen.booklibraryui_detail_divider_top_margin)

    private fun setIcon(
        binding: BooklibraryuiCategoryListItemBinding,
        useEmptyIcon: Boolean,
        identifier: String?
    ) {
        // Without a provider the icon is always hidden, whatever useEmptyIcon says.
        val provider = categoryListIconProvider
        if (provider == null) {
            hideIcon(binding)
            return
        }

        // This amounts to "identifier != null || useEmptyIcon"; with a null identifier,
        // iconForCategory is called with null only when useEmptyIcon is set.
        if ((identifier == null && useEmptyIcon) || (identifier != null)) {
            binding.booklibraryuiCategoryListItemIcon.visibility = View.VISIBLE
            binding.booklibraryuiCategoryListItemIcon.setImageResource(
                provider.iconForCategory(identifier)
            )
        } else {
            hideIcon(binding)
        }
    }

    private fun hideIcon(binding: BooklibraryuiCategoryListItemBinding) {
        binding.booklibraryuiCategoryListItemIcon.visibility = View.GONE
    }

    /**
     * Update the [BooklibraryuiCategoryListItemBinding], when receiving a [onLinkListItem] call.
     *
     * @param context The [Context]
     * @param binding The [BooklibraryuiCategoryListItemBinding] to update.
     * @param showTopDivider Shows the divider at the top, separating from other items.
     * @param indentTopDivider Adds indentation to the divider.
     * @param showDivider Shows the divider at the bottom, separating from other items
     * @param useEmptyIcon Use an empty icon, if [identifier] is missing.
     * @param title The title of the link.
     * @param identifier The identifier meant for icon selection.
     * @param onClickListener The callback that will be called when this [onLinkListItem] is
     *        clicked.
     */
    @Suppress("LongParameterList")
    fun updateView(
        context: Context,
        binding: BooklibraryuiCategoryListItemBinding,
        showTopDivider: Boolean,
        indentTopDivider: Boolean,
        showDivider: Boolean,
        useEmptyIcon: Boolean,
        title: String,
        identifier: String?,
        onClickListener: (String) -> Unit
    ) {
        (binding.root.layoutParams as RecyclerView.LayoutParams).apply {
            // Rows are recycled, so every branch sets both the divider visibility and topMargin;
            // an indented top divider uses the dimension resource, otherwise the margin is 0.
            if (showTopDivider) {
                binding.booklibraryuiCategoryListItemTopDivider.visibility = View.VISIBLE
                if (indentTopDivider) {
                    topMargin = topDividerMargin
                } else {
                    topMargin = 0
                }
            } else {
                binding.booklibraryuiCategoryListItemTopDivider.visibility = View.GONE
                topMargin = 0
            }
        }

        binding.categoryListItem.text = title
        binding.categoryListItem.setTextColor(colorProvider.categoryListItemColor)
        binding.categoryListItem.typeface = itemFont

        binding.categoryListItemArrow.visibility = View.VISIBLE

        binding.root.isClickable = true
        binding.root.isFocusable = true

        // With resolveRefs true, resourceId holds the theme's selectable background drawable,
        // giving the row its pressed feedback.
        val outValue = TypedValue()
        context.theme.resolveAttribute(
            android.R.attr.selectableItemBackground,
            outValue,
            true
        )
        binding.root.setBackgroundResource(outValue.resourceId)
        // The callback receives the title, not the identifier.
        binding.root.setOnClickListener {
            onClickListener(title)
        }

        if (showDivider) {
            binding.booklibraryuiCategoryListItemDivider.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the divider's space, so rows are the same height with or without it.
            binding.booklibraryuiCategoryListItemDivider.visibility = View.INVISIBLE
        }

        setIcon(binding, useEmptyIcon, identifier)
    }
}
