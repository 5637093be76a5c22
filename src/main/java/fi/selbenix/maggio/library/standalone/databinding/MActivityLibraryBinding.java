/*
 * Binds the m_activity_library layout, whose root is a CoordinatorLayout, to a bottom navigation
 * bar, two FrameLayouts and a SwipeRefreshLayout. The inflate overloads inflate the layout and
 * pass the result to bind. bind looks up the four views in a fixed order and builds the instance
 * only when all are present. Otherwise it reports the first missing view by resource name.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.selbenix.maggio.library.standalone.R;

public final class MActivityLibraryBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final BottomNavigationView mBottomNavigationBar;

  @NonNull
  public final FrameLayout mLibraryContentView;

  @NonNull
  public final FrameLayout mLibraryFragmentContainer;

  @NonNull
  public final SwipeRefreshLayout mRemoteDataLoadingIndicator;

  private MActivityLibraryBinding(@NonNull CoordinatorLayout rootView,
      @NonNull BottomNavigationView mBottomNavigationBar,
      @NonNull FrameLayout mLibraryContentView, @NonNull FrameLayout mLibraryFragmentContainer,
      @NonNull SwipeRefreshLayout mRemoteDataLoadingIndicator) {
    this.rootView = rootView;
    this.mBottomNavigationBar = mBottomNavigationBar;
    this.mLibraryContentView = mLibraryContentView;
    this.mLibraryFragmentContainer = mLibraryFragmentContainer;
    this.mRemoteDataLoadingIndicator = mRemoteDataLoadingIndicator;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MActivityLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MActivityLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout parameters here; attachment happens in the addView call,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.m_activity_library, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MActivityLibraryBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Lookups run in the order below and stop at the first miss. For example, if both
    // m_library_content_view and m_library_fragment_container are absent, id is left at
    // m_library_content_view and only that name appears in the exception.
    missingId: {
      id = R.id.m_bottom_navigation_bar;
      BottomNavigationView mBottomNavigationBar = ViewBindings.findChildViewById(rootView, id);
      if (mBottomNavigationBar == null) {
        break missingId;
      }

      id = R.id.m_library_content_view;
      FrameLayout mLibraryContentView = ViewBindings.findChildViewById(rootView, id);
      if (mLibraryContentView == null) {
        break missingId;
      }

      id = R.id.m_library_fragment_container;
      FrameLayout mLibraryFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (mLibraryFragmentContainer == null) {
        break missingId;
      }

      // The loading indicator is found last, so its absence is reported only when the three
      // earlier views were all found.
      id = R.id.m_remote_data_loading_indicator;
      SwipeRefreshLayout mRemoteDataLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (mRemoteDataLoadingIndicator == null) {
        break missingId;
      }

      // The CoordinatorLayout cast runs after all four lookups succeed, so a wrong root type shows
      // up as ClassCastException rather than the missing-view message.
      return new MActivityLibraryBinding((CoordinatorLayout) rootView, mBottomNavigationBar,
          mLibraryContentView, mLibraryFragmentContainer, mRemoteDataLoadingIndicator);
    }
    // The resource name gives the message a readable package:type/entry form; an id without a name
    // makes getResourceName throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
