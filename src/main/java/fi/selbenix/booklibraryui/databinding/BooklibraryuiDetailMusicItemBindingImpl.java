/*
 * Finds the views of the music item layout and keeps their text colors, tints and typefaces in
 * step with two shared observables, FontProvider.INSTANCE and ColorProvider.INSTANCE. mapBindings
 * locates the twelve views, and the constructor hands them to the base class and calls
 * invalidateAll, which marks bit 0x400 and requests a rebind. When a provider reports a property
 * change, onFieldChange routes it by local field id to a handler that ORs that property's bit into
 * mDirtyFlags. executeBindings later takes and clears those flags, then reads and applies only the
 * values whose masks match. Every read and write of mDirtyFlags happens while holding the
 * binding's own lock.
 */
package fi.selbenix.booklibraryui.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import fi.selbenix.booklibraryui.BR;
import fi.selbenix.booklibraryui.R;

public class BooklibraryuiDetailMusicItemBindingImpl extends BooklibraryuiDetailMusicItemBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    // Maps each view id to its slot in the bindings array. Slots 8 to 11 are filled by id this
    // way, and the other slots are filled by tag.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.booklibraryui_detail_music_item_cover_container, 8);
    sViewsWithIds.put(R.id.booklibraryui_detail_music_item_cover, 9);
    sViewsWithIds.put(R.id.booklibraryui_detail_music_item_play, 10);
    sViewsWithIds.put(R.id.booklibraryui_detail_music_item_playing, 11);
  }

  // views
  @NonNull
  private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

  public BooklibraryuiDetailMusicItemBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // 12 is the size of the bindings array, with one slot per view and index 0 holding the
    // ConstraintLayout root.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
  }
  private BooklibraryuiDetailMusicItemBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The 2 is the number of tracked observables: local field 0 is FontProvider.INSTANCE and 1 is
    // ColorProvider.INSTANCE, matching onFieldChange. The array slots are not in field order; for
    // example, the title is slot 3 and the top divider slot 1.
    super(bindingComponent, root, 2
        , (android.widget.TextView) bindings[4]
        , (android.widget.ImageView) bindings[5]
        , (android.widget.ImageView) bindings[9]
        , (android.widget.FrameLayout) bindings[8]
        , (android.widget.LinearLayout) bindings[7]
        , (android.widget.ImageView) bindings[6]
        , (android.widget.ImageView) bindings[10]
        , (android.widget.ImageView) bindings[11]
        , (android.widget.ImageView) bindings[2]
        , (android.widget.TextView) bindings[3]
        , (android.widget.LinearLayout) bindings[1]
        );
    // Clearing the tags removes the binding markers that mapBindings used to find these views.
    this.booklibraryuiDetailMusicItemArtist.setTag(null);
    this.booklibraryuiDetailMusicItemCaret.setTag(null);
    this.booklibraryuiDetailMusicItemDivider.setTag(null);
    this.booklibraryuiDetailMusicItemDragHandle.setTag(null);
    this.booklibraryuiDetailMusicItemRemove.setTag(null);
    this.booklibraryuiDetailMusicItemTitle.setTag(null);
    this.booklibraryuiDetailMusicItemTopDivider.setTag(null);
    this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.mboundView0.setTag(null);
    // Stores this binding on the root view so that a later bind call on that view finds it again.
    setRootTag(root);
    // Runs only after every view field is set, because the pass it schedules reads those fields.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Assigns rather than ORs. 0x400 alone matches every mask in executeBindings, so the next
        // pass reapplies all values.
        mDirtyFlags = 0x400L;
    }
    // Schedules a pass that will call executeBindings instead of updating the views here.
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        // Any set bit, including one left by a change that arrived after the last pass, means a
        // pass is still due.
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
      return true;
  }

  @Override
  public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // localFieldId is the slot given to updateRegistration in executeBindings: 0 for the font
    // provider and 1 for the color provider. Returning true makes the base class schedule a
    // rebind, and an unknown id leaves the flags alone.
    switch (localFieldId) {
      case 0 :
        return onChangeFontProviderINSTANCE((fi.selbenix.booklibraryui.binding.FontProvider) object, fieldId);
      case 1 :
        return onChangeColorProviderINSTANCE((fi.selbenix.booklibraryui.binding.ColorProvider) object, fieldId);
    }
    return false;
  }
  private boolean onChangeFontProviderINSTANCE(fi.selbenix.booklibraryui.binding.FontProvider FontProviderINSTANCE, int fieldId) {
    // BR._all means the whole provider changed, so only the provider bit 0x1 is set; both font
    // masks include it.
    if (fieldId == BR._all) {
      synchronized(this) {
              mDirtyFlags |= 0x1L;
      }
      return true;
    }
    else if (fieldId == BR.detailSongItemTitleFont) {
      synchronized(this) {
              mDirtyFlags |= 0x4L;
      }
      return true;
    }
    else if (fieldId == BR.detailSongItemArtistFont) {
      synchronized(this) {
              mDirtyFlags |= 0x8L;
      }
      return true;
    }
    return false;
  }
  /**
   * Colors use the same scheme: _all sets 0x2, which every color mask includes, and each named
   * property sets its own bit from 0x10 up to 0x200. Any other property returns false and triggers
   * no rebind.
   */
  private boolean onChangeColorProviderINSTANCE(fi.selbenix.booklibraryui.binding.ColorProvider ColorProviderINSTANCE, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
              mDirtyFlags |= 0x2L;
      }
      return true;
    }
    else if (fieldId == BR.categoryListDividerColor) {
      synchronized(this) {
              mDirtyFlags |= 0x10L;
      }
      return true;
    }
    else if (fieldId == BR.removeCircleTintColor) {
      synchronized(this) {
              mDirtyFlags |= 0x20L;
      }
      return true;
    }
    else if (fieldId == BR.musicItemTitleColor) {
      synchronized(this) {
              mDirtyFlags |= 0x40L;
      }
      return true;
    }
    else if (fieldId == BR.musicItemArtistColor) {
      synchronized(this) {
              mDirtyFlags |= 0x80L;
      }
      return true;
    }
    else if (fieldId == BR.musicItemCaretColor) {
      synchronized(this) {
              mDirtyFlags |= 0x100L;
      }
      return true;
    }
    else if (fieldId == BR.dragHandleTintColor) {
      synchronized(this) {
              mDirtyFlags |= 0x200L;
      }
      return true;
    }
    return false;
  }

  @Override
  public void executeBindings() {
    // The flags are copied and zeroed under the lock, so a change arriving while the views are
    // updated sets fresh bits and gets its own pass instead of being lost.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    android.graphics.Typeface detailSongItemArtistFont = null;
    android.graphics.Typeface detailSongItemTitleFont = null;
    int dragHandleTintColor = 0;
    int musicItemTitleColor = 0;
    int musicItemArtistColor = 0;
    int removeCircleTintColor = 0;
    java.lang.Integer categoryListDividerColorColor = null;
    int musicItemCaretColor = 0;

    // Each mask is one property bit plus its provider bit plus 0x400. For example, 0x409 = 0x400 |
    // 0x8 | 0x1 runs on a full refresh or after a detailSongItemArtistFont or font provider change.
    if ((dirtyFlags & 0x409L) != 0) {
      // Listening to FontProvider.INSTANCE starts inside the first font block, which a full
      // refresh always enters. Slot 0 must match the case in onFieldChange.
      updateRegistration(0, fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE);
      // read FontProvider.INSTANCE.detailSongItemArtistFont
      detailSongItemArtistFont = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getDetailSongItemArtistFont();
    }
    if ((dirtyFlags & 0x405L) != 0) {
      // read FontProvider.INSTANCE.detailSongItemTitleFont
      detailSongItemTitleFont = fi.selbenix.booklibraryui.binding.FontProvider.INSTANCE.getDetailSongItemTitleFont();
    }
    if ((dirtyFlags & 0x602L) != 0) {
      // Registers ColorProvider.INSTANCE in slot 1. This block runs on a full refresh, a
      // provider-wide change or a drag handle tint change.
      updateRegistration(1, fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE);
      // read ColorProvider.INSTANCE.dragHandleTintColor
      dragHandleTintColor = ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getDragHandleTintColor());
    }
    if ((dirtyFlags & 0x442L) != 0) {
      // read ColorProvider.INSTANCE.musicItemTitleColor
      musicItemTitleColor = ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getMusicItemTitleColor());
    }
    if ((dirtyFlags & 0x482L) != 0) {
      // read ColorProvider.INSTANCE.musicItemArtistColor
      musicItemArtistColor = ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getMusicItemArtistColor());
    }
    if ((dirtyFlags & 0x422L) != 0) {
      // read ColorProvider.INSTANCE.removeCircleTintColor
      removeCircleTintColor = ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getRemoveCircleTintColor());
    }
    if ((dirtyFlags & 0x412L) != 0) {
      // read ColorProvider.INSTANCE.categoryListDividerColor
      categoryListDividerColorColor = fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getCategoryListDividerColor();
    }
    if ((dirtyFlags & 0x502L) != 0) {
      // read ColorProvider.INSTANCE.musicItemCaretColor
      musicItemCaretColor = ViewDataBinding.safeUnbox(fi.selbenix.booklibraryui.binding.ColorProvider.INSTANCE.getMusicItemCaretColor());
    }
    // A view is set only when its mask matches. For example, after only musicItemArtistColor
    // changes, dirtyFlags is 0x80, so the artist color is set but its typeface, which needs 0x409,
    // is left alone.
    if ((dirtyFlags & 0x482L) != 0) {
      this.booklibraryuiDetailMusicItemArtist.setTextColor(musicItemArtistColor);
    }
    if ((dirtyFlags & 0x409L) != 0) {
      this.booklibraryuiDetailMusicItemArtist.setTypeface(detailSongItemArtistFont);
    }
    if ((dirtyFlags & 0x502L) != 0) {
      fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewTint(this.booklibraryuiDetailMusicItemCaret, musicItemCaretColor);
    }
    if ((dirtyFlags & 0x412L) != 0) {
      // Both dividers take the same color value, but each gets its own new ColorDrawable.
      this.booklibraryuiDetailMusicItemDivider.setBackground(new android.graphics.drawable.ColorDrawable(categoryListDividerColorColor));
      this.booklibraryuiDetailMusicItemTopDivider.setBackground(new android.graphics.drawable.ColorDrawable(categoryListDividerColorColor));
    }
    if ((dirtyFlags & 0x602L) != 0) {
      fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewTint(this.booklibraryuiDetailMusicItemDragHandle, dragHandleTintColor);
    }
    if ((dirtyFlags & 0x422L) != 0) {
      fi.selbenix.booklibraryui.binding.BindingStaticProvider.setImageViewTint(this.booklibraryuiDetailMusicItemRemove, removeCircleTintColor);
    }
    if ((dirtyFlags & 0x442L) != 0) {
      this.booklibraryuiDetailMusicItemTitle.setTextColor(musicItemTitleColor);
    }
    if ((dirtyFlags & 0x405L) != 0) {
      this.booklibraryuiDetailMusicItemTitle.setTypeface(detailSongItemTitleFont);
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): FontProvider.INSTANCE
      flag 1 (0x2L): ColorProvider.INSTANCE
      flag 2 (0x4L): FontProvider.INSTANCE.detailSongItemTitleFont
      flag 3 (0x8L): FontProvider.INSTANCE.detailSongItemArtistFont
      flag 4 (0x10L): ColorProvider.INSTANCE.categoryListDividerColor
      flag 5 (0x20L): ColorProvider.INSTANCE.removeCircleTintColor
      flag 6 (0x40L): ColorProvider.INSTANCE.musicItemTitleColor
      flag 7 (0x80L): ColorProvider.INSTANCE.musicItemArtistColor
      flag 8 (0x100L): ColorProvider.INSTANCE.musicItemCaretColor
      flag 9 (0x200L): ColorProvider.INSTANCE.dragHandleTintColor
      flag 10 (0x400L): null
    flag mapping end*/
}
