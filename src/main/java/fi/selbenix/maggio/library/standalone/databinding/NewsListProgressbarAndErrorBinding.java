/*
 * Binds the news-list status layout, a RelativeLayout holding a loading-failed TextView and a
 * ProgressBar, and gives callers typed access to both. inflate builds the tree and passes it to
 * bind. bind locates each child by id and only then calls the private constructor, so either both
 * fields are set or an exception is thrown.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class NewsListProgressbarAndErrorBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final TextView mNewsLoadingFailed;

    @NonNull
    public final ProgressBar mNewsProgressbar;

    @NonNull
    public static NewsListProgressbarAndErrorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static NewsListProgressbarAndErrorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false and then calling addView lets bind receive the inflated root
        // rather than the parent that an attaching inflate would return. Passing parent still
        // yields parent-fitting layout params.
        View root = inflater.inflate(R.layout.news_list_progressbar_and_error, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    private NewsListProgressbarAndErrorBinding(@NonNull RelativeLayout rootView,
            @NonNull TextView mNewsLoadingFailed, @NonNull ProgressBar mNewsProgressbar) {
        this.rootView = rootView;
        this.mNewsLoadingFailed = mNewsLoadingFailed;
        this.mNewsProgressbar = mNewsProgressbar;
    }

    @NonNull
    public static NewsListProgressbarAndErrorBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.m_news_loading_failed;
            // The cast to TextView means a view with this id but of another type throws
            // ClassCastException instead of being reported as missing. A null result passes the
            // cast and is caught by the check below.
            TextView mNewsLoadingFailed = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mNewsLoadingFailed == null) {
                break missingId;
            }

            id = R.id.m_news_progressbar;
            ProgressBar mNewsProgressbar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (mNewsProgressbar == null) {
                break missingId;
            }

            return new NewsListProgressbarAndErrorBinding((RelativeLayout) rootView,
                    mNewsLoadingFailed, mNewsProgressbar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
