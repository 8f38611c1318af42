/*
 * Binds the error-state layout to typed fields. inflate builds the view tree from
 * R.layout.view_state_error and passes it to bind, which looks up each required child by ID and
 * builds the binding only when all of them are present. The root appears twice, as getRoot() and
 * as stateErrorRoot, and both are the same LinearLayout. A missing child ends binding with a
 * NullPointerException that names that child's resource.
 */
package com.cysavik.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cysavik.app.R;

public final class ViewStateErrorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnStateAction;

  @NonNull
  public final LinearLayout stateErrorRoot;

  @NonNull
  public final TextView tvStateBody;

  @NonNull
  public final TextView tvStateIcon;

  @NonNull
  public final TextView tvStateTitle;

  private ViewStateErrorBinding(@NonNull LinearLayout rootView, @NonNull TextView btnStateAction,
      @NonNull LinearLayout stateErrorRoot, @NonNull TextView tvStateBody,
      @NonNull TextView tvStateIcon, @NonNull TextView tvStateTitle) {
    this.rootView = rootView;
    this.btnStateAction = btnStateAction;
    this.stateErrorRoot = stateErrorRoot;
    this.tvStateBody = tvStateBody;
    this.tvStateIcon = tvStateIcon;
    this.tvStateTitle = tvStateTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewStateErrorBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is inflated without parent layout params and left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewStateErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false lets the parent still supply layout params while
    // attaching is done separately; parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.view_state_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewStateErrorBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing child; id then holds the missing view's ID.
    int id;
    missingId: {
      id = R.id.btnStateAction;
      TextView btnStateAction = ViewBindings.findChildViewById(rootView, id);
      if (btnStateAction == null) {
        break missingId;
      }

      // The root itself serves as stateErrorRoot; the cast throws ClassCastException if the layout
      // root is not a LinearLayout.
      LinearLayout stateErrorRoot = (LinearLayout) rootView;

      id = R.id.tvStateBody;
      TextView tvStateBody = ViewBindings.findChildViewById(rootView, id);
      if (tvStateBody == null) {
        break missingId;
      }

      id = R.id.tvStateIcon;
      TextView tvStateIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvStateIcon == null) {
        break missingId;
      }

      id = R.id.tvStateTitle;
      TextView tvStateTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvStateTitle == null) {
        break missingId;
      }

      return new ViewStateErrorBinding((LinearLayout) rootView, btnStateAction, stateErrorRoot,
          tvStateBody, tvStateIcon, tvStateTitle);
    }
    // Reached only through a break; getResourceName turns the numeric ID into its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
