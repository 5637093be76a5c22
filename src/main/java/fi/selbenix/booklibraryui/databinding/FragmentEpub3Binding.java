/*
 * Holds direct references to the views of the fragment_epub3 layout so callers don't repeat
 * lookups. inflate builds the view tree from that layout, attaches it to a parent if asked, and
 * passes the root to bind. bind finds each required child by ID, wraps the included action bar in
 * its own binding, and builds an immutable holder. If a child is absent, bind throws a
 * NullPointerException naming the first missing ID. It checks in this order: action bar, book
 * container, drawer, progress label, readium container, TOC list, toolbar.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import fi.selbenix.booklibraryui.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentEpub3Binding {
    /**
     * A nested binding rather than a plain view: bind wraps the action bar view so its own
     * children can be reached through this field.
     */
    @NonNull
    public final ReadingActivityActionBarLayoutBinding actionBar;

    @NonNull
    public final FrameLayout bookContainer;

    @NonNull
    public final DrawerLayout drawerContainer;

    @NonNull
    public final TextView progressLabel;

    @NonNull
    public final FrameLayout readiumContainer;

    @NonNull
    public final ListView tocView;

    @NonNull
    public final Toolbar toolbar;

    /**
     * The layout root; bind casts it to FrameLayout, so the layout's outermost element must be
     * one.
     */
    @NonNull
    private final FrameLayout rootView;

    private FragmentEpub3Binding(@NonNull FrameLayout rootView, @NonNull ReadingActivityActionBarLayoutBinding actionBar,
            @NonNull FrameLayout bookContainer, @NonNull DrawerLayout drawerContainer,
            @NonNull TextView progressLabel, @NonNull FrameLayout readiumContainer,
            @NonNull ListView tocView, @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.actionBar = actionBar;
        this.bookContainer = bookContainer;
        this.drawerContainer = drawerContainer;
        this.progressLabel = progressLabel;
        this.readiumContainer = readiumContainer;
        this.tocView = tocView;
        this.toolbar = toolbar;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentEpub3Binding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentEpub3Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always passes false, so the inflater only uses parent to build layout params, and
        // attaching is done by hand below; when attachToParent is true, parent must be non-null or
        // addView throws a NullPointerException.
        View root = inflater.inflate(R.layout.fragment_epub3, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentEpub3Binding bind(@NonNull View rootView) {
        // id always holds the view being looked up, so the exception can name the missing one.
        int id;
        // Labeled block: a break, or falling out when the action bar is absent, skips the return
        // and reaches the throw with id still set to the view that was not found.
        missingId: {
            id = R.id.action_bar;
            View actionBar = ViewBindings.findChildViewById(rootView, id);
            if (actionBar != null) {
                ReadingActivityActionBarLayoutBinding binding_actionBar = ReadingActivityActionBarLayoutBinding.bind(actionBar);
                // Example: if book_container is absent, id is R.id.book_container when the break
                // runs, so the exception message names that resource.
                id = R.id.book_container;
                FrameLayout bookContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                if (bookContainer == null) {
                    break missingId;
                }
                id = R.id.drawer_container;
                DrawerLayout drawerContainer = (DrawerLayout) ViewBindings.findChildViewById(rootView, id);
                if (drawerContainer == null) {
                    break missingId;
                }
                id = R.id.progress_label;
                TextView progressLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (progressLabel == null) {
                    break missingId;
                }
                id = R.id.readium_container;
                FrameLayout readiumContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                if (readiumContainer == null) {
                    break missingId;
                }
                id = R.id.toc_view;
                ListView tocView = (ListView) ViewBindings.findChildViewById(rootView, id);
                if (tocView == null) {
                    break missingId;
                }
                id = R.id.toolbar;
                Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
                if (toolbar == null) {
                    break missingId;
                }
                // The cast needs the root to be a FrameLayout; any other type fails with a
                // ClassCastException here, after every child was found.
                return new FragmentEpub3Binding((FrameLayout) rootView, binding_actionBar,
                        bookContainer, drawerContainer, progressLabel, readiumContainer, tocView,
                        toolbar);
            }
        }
        // getResourceName turns the numeric ID into its package:type/name form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
