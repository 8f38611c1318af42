/*
 * Binds the skeleton-state layout, whose only bound view is its root LinearLayout. inflate builds
 * R.layout.view_state_skeleton and passes it to bind, which does no child lookups, so binding
 * fails only on a null root or one that is not a LinearLayout.
 */
package com.cysavik.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cysavik.app.R;

public final class ViewStateSkeletonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout stateSkeletonRoot;

  private ViewStateSkeletonBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout stateSkeletonRoot) {
    this.rootView = rootView;
    this.stateSkeletonRoot = stateSkeletonRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewStateSkeletonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewStateSkeletonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in the other bindings, the parent only supplies layout params here; attaching happens
    // next, and needs a non-null parent.
    View root = inflater.inflate(R.layout.view_state_skeleton, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewStateSkeletonBinding bind(@NonNull View rootView) {
    // Checks explicitly despite the annotation and reports the parameter name as the message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // getRoot() and stateSkeletonRoot end up referring to this same view object.
    LinearLayout stateSkeletonRoot = (LinearLayout) rootView;

    return new ViewStateSkeletonBinding((LinearLayout) rootView, stateSkeletonRoot);
  }
}
