/*
 * Binds the paywall meter strip layout to typed fields: inflate creates the view tree and hands
 * its root to bind, which looks up the separator, button and text by id and stops at the first
 * missing one with an exception naming it. The strip field is not looked up but is the root view
 * itself, so it and getRoot() return the same LinearLayout.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MPaywallMeterStripBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View mPaywallMeterSeparator;

  @NonNull
  public final LinearLayout mPaywallMeterStrip;

  @NonNull
  public final Button mPaywallMeterStripButton;

  @NonNull
  public final TextView mPaywallMeterStripText;

  private MPaywallMeterStripBinding(@NonNull LinearLayout rootView,
      @NonNull View mPaywallMeterSeparator, @NonNull LinearLayout mPaywallMeterStrip,
      @NonNull Button mPaywallMeterStripButton, @NonNull TextView mPaywallMeterStripText) {
    this.rootView = rootView;
    this.mPaywallMeterSeparator = mPaywallMeterSeparator;
    this.mPaywallMeterStrip = mPaywallMeterStrip;
    this.mPaywallMeterStripButton = mPaywallMeterStripButton;
    this.mPaywallMeterStripText = mPaywallMeterStripText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MPaywallMeterStripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MPaywallMeterStripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the root's layout params be built for it, while false keeps inflate
    // returning the root; attaching, when asked for, happens next and needs a non-null parent.
    View root = inflater.inflate(R.layout.m_paywall_meter_strip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MPaywallMeterStripBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block to the throw, with id still set to the view that
    // was not found.
    missingId: {
      id = R.id.m_paywall_meter_separator;
      View mPaywallMeterSeparator = ViewBindings.findChildViewById(rootView, id);
      if (mPaywallMeterSeparator == null) {
        break missingId;
      }

      // The strip is the layout's root, so it is cast from rootView instead of searched for; it
      // can never be missing and leaves id unchanged, so a later failure still reports the right
      // id.
      LinearLayout mPaywallMeterStrip = (LinearLayout) rootView;

      id = R.id.m_paywall_meter_strip_button;
      Button mPaywallMeterStripButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mPaywallMeterStripButton == null) {
        break missingId;
      }

      id = R.id.m_paywall_meter_strip_text;
      TextView mPaywallMeterStripText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mPaywallMeterStripText == null) {
        break missingId;
      }

      return new MPaywallMeterStripBinding((LinearLayout) rootView, mPaywallMeterSeparator,
          mPaywallMeterStrip, mPaywallMeterStripButton, mPaywallMeterStripText);
    }
    // If the separator was found but the button was not, id holds the button's id here and the
    // message names the button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
