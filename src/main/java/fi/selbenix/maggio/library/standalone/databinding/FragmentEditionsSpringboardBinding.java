/*
 * Gives typed access to the fragment_editions_springboard layout: a swipe-to-refresh container and
 * a recycler view under a FrameLayout root. Both inflate overloads end in bind, which finds the
 * two children in order and throws, naming the first one missing.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class FragmentEditionsSpringboardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final SwipeRefreshLayout editionsRefreshContainer;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentEditionsSpringboardBinding(@NonNull FrameLayout rootView,
      @NonNull SwipeRefreshLayout editionsRefreshContainer,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.editionsRefreshContainer = editionsRefreshContainer;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditionsSpringboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditionsSpringboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; the manual addView afterwards requires a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_editions_springboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditionsSpringboardBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, so a break out of this block leaves it on the id that was
    // not found.
    missingId: {
      id = R.id.editions_refresh_container;
      SwipeRefreshLayout editionsRefreshContainer = ViewBindings.findChildViewById(rootView, id);
      if (editionsRefreshContainer == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The cast to FrameLayout throws ClassCastException if the layout's root is some other type.
      return new FragmentEditionsSpringboardBinding((FrameLayout) rootView,
          editionsRefreshContainer, recyclerView);
    }
    // getResourceName converts the int id into a readable resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
