/*
 * Binds the editions section-header layout, exposing its root LinearLayout plus an indicator image
 * and a title text view found by ID. Either inflate method hands the new view to bind, which
 * checks both children before constructing and throws naming the first one missing.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MEditionsSectionHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView mSectionIndicator;

  @NonNull
  public final TextView mSectionTitle;

  private MEditionsSectionHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView mSectionIndicator, @NonNull TextView mSectionTitle) {
    this.rootView = rootView;
    this.mSectionIndicator = mSectionIndicator;
    this.mSectionTitle = mSectionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MEditionsSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MEditionsSectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens through addView, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.m_editions_section_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MEditionsSectionHeaderBinding bind(@NonNull View rootView) {
    int id;
    // The indicator is checked first, so if both children are missing the exception names
    // m_section_indicator.
    missingId: {
      id = R.id.m_section_indicator;
      ImageView mSectionIndicator = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mSectionIndicator == null) {
        break missingId;
      }

      id = R.id.m_section_title;
      TextView mSectionTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mSectionTitle == null) {
        break missingId;
      }

      // The root is cast only after both lookups succeed, so a root that is not a LinearLayout
      // fails with ClassCastException rather than the missing-ID error.
      return new MEditionsSectionHeaderBinding((LinearLayout) rootView, mSectionIndicator,
          mSectionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
