/*
 * Binds the views of the activity_app_lock layout so callers reach them through typed fields
 * instead of repeated lookups. Both inflate methods end in bind, and a caller can also pass an
 * already inflated root to bind directly. bind checks each required child in turn. It either
 * builds the binding or throws an exception naming the first id it could not find. After
 * construction the object only hands back the references it was given.
 */
package com.cysavik.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cysavik.app.R;

public final class ActivityAppLockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final SwitchCompat swBio;

  @NonNull
  public final TextView tvBioSub;

  private ActivityAppLockBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull SwitchCompat swBio, @NonNull TextView tvBioSub) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.swBio = swBio;
    this.tvBioSub = tvBioSub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAppLockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAppLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToRoot false, so the parent can supply layout params while
    // the returned view stays the layout's own root, which is what bind needs.
    View root = inflater.inflate(R.layout.activity_app_lock, parent, false);
    // A true flag requires a non-null parent, because the parent is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAppLockBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.swBio;
      SwitchCompat swBio = ViewBindings.findChildViewById(rootView, id);
      if (swBio == null) {
        break missingId;
      }

      id = R.id.tvBioSub;
      TextView tvBioSub = ViewBindings.findChildViewById(rootView, id);
      if (tvBioSub == null) {
        break missingId;
      }

      return new ActivityAppLockBinding((LinearLayout) rootView, btnBack, swBio, tvBioSub);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
