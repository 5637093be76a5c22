/*
 * Binds a group separator row whose one looked-up child is its label text; inflate creates the
 * row, and bind finds the label by id under a LinearLayout root.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MSpringboardGroupSeparatorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mGroupSeparatorText;

  private MSpringboardGroupSeparatorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mGroupSeparatorText) {
    this.rootView = rootView;
    this.mGroupSeparatorText = mGroupSeparatorText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MSpringboardGroupSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated without a parent, so the caller must add the row to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MSpringboardGroupSeparatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the row's layout params; attaching requires a non-null parent and is done
    // afterwards.
    View root = inflater.inflate(R.layout.m_springboard_group_separator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MSpringboardGroupSeparatorBinding bind(@NonNull View rootView) {
    int id;
    // With a single lookup, a break here always reports the label's id.
    missingId: {
      id = R.id.m_group_separator_text;
      TextView mGroupSeparatorText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mGroupSeparatorText == null) {
        break missingId;
      }

      // The row root must be a LinearLayout for this cast to succeed.
      return new MSpringboardGroupSeparatorBinding((LinearLayout) rootView, mGroupSeparatorText);
    }
    // getResourceName turns the label's numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
