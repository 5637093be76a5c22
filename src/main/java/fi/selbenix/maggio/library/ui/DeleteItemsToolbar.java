/*
 * Drives a two-state toolbar for deleting items. The inactive container holds a button that enters
 * deletion mode, and the active container holds delete, select-all and done buttons. The
 * constructor finds and labels every button, throwing if one is missing, and wires the clicks to
 * swap container visibility and call the Listener. The owner calls update() as the selection
 * changes and close() to leave deletion mode. close() reports onDone only when the active
 * container was showing.
 */
package fi.selbenix.maggio.library.ui;

import android.view.View;
import android.widget.Button;

import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.util.LocaleContext;

public class DeleteItemsToolbar {

    /**
     * Callbacks to the owning view; update() polls viewContainsItems to decide whether deletion
     * mode can be entered at all.
     */
    public interface Listener {

        boolean viewContainsItems();
        void onItemDeletionModeActivated();
        void onDeleteButton();
        void onSelectButton();
        void onDone();
    }

    private final Listener mListener;
    private final View mDeleteItemsToolbar;
    private final View mInactiveContainer;
    private final View mActiveContainer;
    private final Button mActivateDeleteItemsButton;
    private final Button mDeleteButton;
    private final Button mSelectButton;

    private final LocaleContext mLocaleContext = Provider.INSTANCE.getStatic().getLocaleContext();

    /**
     * Each button id must exist inside the container passed for it, or an IllegalStateException is
     * thrown before any listener is attached. The done button is only needed here, so it is not
     * kept in a field.
     */
    public DeleteItemsToolbar(View deleteItemsToolbar, View inactiveContainer, View activeContainer, String activateDeleteItemsString, Listener listener) {
        mDeleteItemsToolbar = deleteItemsToolbar;
        mInactiveContainer = inactiveContainer;
        mActiveContainer = activeContainer;
        mListener = listener;

        Button deleteItemsButton = inactiveContainer.findViewById(R.id.m_toolbar_delete_items_button);
        if (deleteItemsButton == null) {
            throw new IllegalStateException("deleteItemsButton cannot be null");
        } else {
            mActivateDeleteItemsButton = deleteItemsButton;
        }

        Button deleteButton = activeContainer.findViewById(R.id.m_toolbar_delete_items_delete_button);
        if (deleteButton == null) {
            throw new IllegalStateException("mDeleteButton cannot be null");
        } else {
            mDeleteButton = deleteButton;
        }

        Button selectButton = activeContainer.findViewById(R.id.m_toolbar_delete_items_select_all_button);
        if (selectButton == null) {
            throw new IllegalStateException("mSelectButton cannot be null");
        } else {
            mSelectButton = selectButton;
        }

        Button doneButton = activeContainer.findViewById(R.id.m_toolbar_delete_items_done_button);
        if (doneButton == null) {
            throw new IllegalStateException("doneButton cannot be null");
        }

        deleteItemsButton.setText(activateDeleteItemsString);
        deleteButton.setText(mLocaleContext.getString(R.string.ui_delete));
        selectButton.setText(mLocaleContext.getString(R.string.ui_select_all));
        doneButton.setText(mLocaleContext.getString(R.string.ui_done));

        deleteItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // disable delete button until the user selects some items
                update(false);

                // Containers are swapped after update(false), so the active bar first appears with
                // Delete disabled and the select button showing the select-all label.
                mInactiveContainer.setVisibility(View.GONE);
                mActiveContainer.setVisibility(View.VISIBLE);

                mListener.onItemDeletionModeActivated();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onDeleteButton();
                // close() runs after the listener has handled the deletion, so the toolbar leaves
                // deletion mode and onDone fires, because the active container is still visible at
                // that moment.
                close();
            }
        });
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onSelectButton();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    public void close() {
        // Any visibility other than GONE counts as active, so INVISIBLE also triggers onDone.
        // Calling close() again when already closed fires no callback.
        boolean wasActive = mActiveContainer.getVisibility() != View.GONE;

        mInactiveContainer.setVisibility(View.VISIBLE);
        mActiveContainer.setVisibility(View.GONE);

        if (wasActive) {
            mListener.onDone();
        }
    }

    /**
     * Returns the outer toolbar view's height, which is 0 until the view has been laid out.
     */
    public int getHeight() {
        return mDeleteItemsToolbar.getHeight();
    }

    public void setSelectAllEnabled(boolean enabled) {
        if (enabled) {
            mSelectButton.setVisibility(View.VISIBLE);
        } else {
            mSelectButton.setVisibility(View.GONE);
        }
    }

    /**
     * With anyItemsSelected true, the select button offers select-none; otherwise it offers
     * select-all. For example, update(true) enables Delete and relabels the button to
     * ui_select_none. The entry button is enabled only while the listener reports items in the
     * view.
     */
    public void update(boolean anyItemsSelected) {
        mDeleteButton.setEnabled(anyItemsSelected);
        mActivateDeleteItemsButton.setEnabled(mListener.viewContainsItems());
        final String buttonText;

        if (anyItemsSelected) {
            buttonText = mLocaleContext.getString(R.string.ui_select_none);
        } else {
            buttonText = mLocaleContext.getString(R.string.ui_select_all);
        }
        mSelectButton.setText(buttonText);
    }
}
