/*
 * Binds the m_local_news_toolbar layout, a RelativeLayout that is itself the articles top bar
 * container and holds an edit button and a title. MLocalN3kContainerBinding also calls bind on its
 * included toolbar, so failures here can surface during that outer binding.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MLocalNewsToolbarBinding implements ViewBinding {
    private final RelativeLayout rootView;

    /**
     * Same object as rootView; the container is the root, cast in bind rather than looked up.
     */
    public final RelativeLayout mArticlesTopBarContainer;
    public final Button mLocalNewsEditButton;
    public final TextView mLocalNewsTitle;

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    private MLocalNewsToolbarBinding(RelativeLayout rootView,
                                     RelativeLayout mArticlesTopBarContainer,
                                     Button mLocalNewsEditButton,
                                     TextView mLocalNewsTitle) {
        this.rootView = rootView;
        this.mArticlesTopBarContainer = mArticlesTopBarContainer;
        this.mLocalNewsEditButton = mLocalNewsEditButton;
        this.mLocalNewsTitle = mLocalNewsTitle;
    }

    public static MLocalNewsToolbarBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MLocalNewsToolbarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.m_local_news_toolbar, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static MLocalNewsToolbarBinding bind(View rootView) {
        // Taken before any check, so a root of another type fails here with ClassCastException
        // before the child lookups run.
        RelativeLayout mArticlesTopBarContainer = (RelativeLayout) rootView;
        // Only two lookups follow, so when something is missing id ends as either the edit button
        // ID or the title ID.
        int id = R.id.m_local_news_edit_button;
        Button mLocalNewsEditButton = ViewBindings.findChildViewById(rootView, id);
        if (mLocalNewsEditButton != null) {
            id = R.id.m_local_news_title;
            TextView mLocalNewsTitle = ViewBindings.findChildViewById(rootView, id);
            if (mLocalNewsTitle != null) {
                return new MLocalNewsToolbarBinding((RelativeLayout) rootView, mArticlesTopBarContainer, mLocalNewsEditButton, mLocalNewsTitle
                );
            }
        }
        // Message example: a missing title yields the full name ending in id/m_local_news_title.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
