/*
 * View binding for a layout whose root is a FrameLayout and which exposes no child views. inflate
 * builds the view tree, and bind wraps an existing one. Both inflate overloads end in bind, so
 * each instance holds the root, which getRoot returns.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

/**
 * Typed handles to the views of the m_fragment_books layout.
 */
public final class MFragmentBooksBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private MFragmentBooksBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MFragmentBooksBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout parameters are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentBooksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view; it is added to parent here only when asked, and bind
    // runs either way.
    View root = inflater.inflate(R.layout.m_fragment_books, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentBooksBinding bind(@NonNull View rootView) {
    // A null root throws NullPointerException. A root that isn't a FrameLayout throws
    // ClassCastException in the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new MFragmentBooksBinding((FrameLayout) rootView);
  }
}
