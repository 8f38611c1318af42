/*
 * Binds the activity_biometric_lock layout, exposing its two text-based controls alongside the
 * LinearLayout root. The inflate overloads build the view tree and pass it to bind. bind looks up
 * both children and throws if either is missing, so a returned binding always has every field set.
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

public final class ActivityBiometricLockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnUnlock;

  @NonNull
  public final TextView btnUseLogin;

  private ActivityBiometricLockBinding(@NonNull LinearLayout rootView, @NonNull TextView btnUnlock,
      @NonNull TextView btnUseLogin) {
    this.rootView = rootView;
    this.btnUnlock = btnUnlock;
    this.btnUseLogin = btnUseLogin;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBiometricLockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBiometricLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_biometric_lock, parent, false);
    // addView runs only when the flag asks for it and needs a non-null parent. The no-argument
    // inflate passes false, so its null parent is never touched.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBiometricLockBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up. With only two lookups, a missing btnUnlock is
    // reported before btnUseLogin is even checked.
    int id;
    missingId: {
      id = R.id.btnUnlock;
      TextView btnUnlock = ViewBindings.findChildViewById(rootView, id);
      if (btnUnlock == null) {
        break missingId;
      }

      id = R.id.btnUseLogin;
      TextView btnUseLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnUseLogin == null) {
        break missingId;
      }

      return new ActivityBiometricLockBinding((LinearLayout) rootView, btnUnlock, btnUseLogin);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
