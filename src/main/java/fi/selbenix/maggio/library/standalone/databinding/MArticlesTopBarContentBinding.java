/*
 * Binds the m_articles_top_bar_content layout to a top bar: a back button, a close button, a share
 * button and a title, all held inside a LinearLayout root. The inflate overloads inflate the
 * layout and hand the view to bind. bind treats the root itself as the bar container, then looks
 * up the four children by id. It fails with the first missing view's resource name.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MArticlesTopBarContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is the same object as rootView and as what getRoot returns, because bind casts the root
   * instead of searching for it.
   */
  @NonNull
  public final LinearLayout mArticlesTopBarContainer;

  @NonNull
  public final ImageButton mArticlesTopScrollBarBackButton;

  /**
   * Typed as a plain Button while the back and share controls are ImageButton, so text or image
   * calls on it must match Button.
   */
  @NonNull
  public final Button mArticlesTopScrollBarCloseButton;

  @NonNull
  public final ImageButton mArticlesTopScrollBarShareArticleButton;

  @NonNull
  public final TextView mArticlesTopScrollBarTitle;

  private MArticlesTopBarContentBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout mArticlesTopBarContainer,
      @NonNull ImageButton mArticlesTopScrollBarBackButton,
      @NonNull Button mArticlesTopScrollBarCloseButton,
      @NonNull ImageButton mArticlesTopScrollBarShareArticleButton,
      @NonNull TextView mArticlesTopScrollBarTitle) {
    this.rootView = rootView;
    this.mArticlesTopBarContainer = mArticlesTopBarContainer;
    this.mArticlesTopScrollBarBackButton = mArticlesTopScrollBarBackButton;
    this.mArticlesTopScrollBarCloseButton = mArticlesTopScrollBarCloseButton;
    this.mArticlesTopScrollBarShareArticleButton = mArticlesTopScrollBarShareArticleButton;
    this.mArticlesTopScrollBarTitle = mArticlesTopScrollBarTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MArticlesTopBarContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MArticlesTopBarContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so bind sees the layout's own root; when requested, attachment
    // follows through parent.addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.m_articles_top_bar_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MArticlesTopBarContentBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // id starts unassigned and is set before every lookup, so whenever the block is left by break
    // it names the lookup that just failed.
    missingId: {
      // The root cast comes before any lookup, so a root that is not a LinearLayout throws
      // ClassCastException before any missing child can be reported.
      LinearLayout mArticlesTopBarContainer = (LinearLayout) rootView;

      // From here each child is searched for by id in a fixed order: back, close, share, title.
      id = R.id.m_articles_top_scroll_bar_back_button;
      ImageButton mArticlesTopScrollBarBackButton = ViewBindings.findChildViewById(rootView, id);
      if (mArticlesTopScrollBarBackButton == null) {
        break missingId;
      }

      id = R.id.m_articles_top_scroll_bar_close_button;
      Button mArticlesTopScrollBarCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (mArticlesTopScrollBarCloseButton == null) {
        break missingId;
      }

      id = R.id.m_articles_top_scroll_bar_share_article_button;
      ImageButton mArticlesTopScrollBarShareArticleButton = ViewBindings.findChildViewById(rootView, id);
      if (mArticlesTopScrollBarShareArticleButton == null) {
        break missingId;
      }

      id = R.id.m_articles_top_scroll_bar_title;
      TextView mArticlesTopScrollBarTitle = ViewBindings.findChildViewById(rootView, id);
      if (mArticlesTopScrollBarTitle == null) {
        break missingId;
      }

      // The root is passed twice, once as the private root and once as the public container field,
      // so both refer to one view.
      return new MArticlesTopBarContentBinding((LinearLayout) rootView, mArticlesTopBarContainer,
          mArticlesTopScrollBarBackButton, mArticlesTopScrollBarCloseButton,
          mArticlesTopScrollBarShareArticleButton, mArticlesTopScrollBarTitle);
    }
    // getResourceName yields the full package:type/entry name, so the message tells which id the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
