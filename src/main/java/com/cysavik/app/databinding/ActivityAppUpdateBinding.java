/*
 * Wraps the activity_app_update layout in an object holding typed references to its back button,
 * two action buttons, two card containers and four text views. Both inflate paths inflate the
 * layout and hand its root to bind. bind resolves every child in a fixed order and fails fast on
 * the first one it cannot find. The root must be a LinearLayout, since bind casts it without
 * checking. Every field is final and set only by the private constructor, so a binding never
 * changes after it is built.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.cysavik.app.R;

public final class ActivityAppUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnCheckAgain;

  @NonNull
  public final MaterialButton btnDownloadUpdateNow;

  @NonNull
  public final LinearLayout cardUpToDate;

  @NonNull
  public final LinearLayout cardUpdateAvailable;

  @NonNull
  public final TextView tvCurrentVersion;

  @NonNull
  public final TextView tvNewVersionTag;

  @NonNull
  public final TextView tvNewVersionTitle;

  @NonNull
  public final TextView tvReleaseNotes;

  private ActivityAppUpdateBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnCheckAgain, @NonNull MaterialButton btnDownloadUpdateNow,
      @NonNull LinearLayout cardUpToDate, @NonNull LinearLayout cardUpdateAvailable,
      @NonNull TextView tvCurrentVersion, @NonNull TextView tvNewVersionTag,
      @NonNull TextView tvNewVersionTitle, @NonNull TextView tvReleaseNotes) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCheckAgain = btnCheckAgain;
    this.btnDownloadUpdateNow = btnDownloadUpdateNow;
    this.cardUpToDate = cardUpToDate;
    this.cardUpdateAvailable = cardUpdateAvailable;
    this.tvCurrentVersion = tvCurrentVersion;
    this.tvNewVersionTag = tvNewVersionTag;
    this.tvNewVersionTitle = tvNewVersionTitle;
    this.tvReleaseNotes = tvReleaseNotes;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAppUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent no container supplies layout params, and the view is left detached; the
    // caller decides where it goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAppUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_app_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAppUpdateBinding bind(@NonNull View rootView) {
    int id;
    // The id variable is reassigned before each lookup, so when a break leaves this block it still
    // holds the id that failed. For example, if cardUpToDate is absent, the three button lookups
    // succeed, id equals R.id.cardUpToDate, and the exception message names that resource.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCheckAgain;
      MaterialButton btnCheckAgain = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckAgain == null) {
        break missingId;
      }

      id = R.id.btnDownloadUpdateNow;
      MaterialButton btnDownloadUpdateNow = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadUpdateNow == null) {
        break missingId;
      }

      id = R.id.cardUpToDate;
      LinearLayout cardUpToDate = ViewBindings.findChildViewById(rootView, id);
      if (cardUpToDate == null) {
        break missingId;
      }

      id = R.id.cardUpdateAvailable;
      LinearLayout cardUpdateAvailable = ViewBindings.findChildViewById(rootView, id);
      if (cardUpdateAvailable == null) {
        break missingId;
      }

      id = R.id.tvCurrentVersion;
      TextView tvCurrentVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentVersion == null) {
        break missingId;
      }

      id = R.id.tvNewVersionTag;
      TextView tvNewVersionTag = ViewBindings.findChildViewById(rootView, id);
      if (tvNewVersionTag == null) {
        break missingId;
      }

      id = R.id.tvNewVersionTitle;
      TextView tvNewVersionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNewVersionTitle == null) {
        break missingId;
      }

      id = R.id.tvReleaseNotes;
      TextView tvReleaseNotes = ViewBindings.findChildViewById(rootView, id);
      if (tvReleaseNotes == null) {
        break missingId;
      }

      // Reaching this point means all nine lookups found a view, so every @NonNull field receives
      // a real reference.
      return new ActivityAppUpdateBinding((LinearLayout) rootView, btnBack, btnCheckAgain,
          btnDownloadUpdateNow, cardUpToDate, cardUpdateAvailable, tvCurrentVersion, tvNewVersionTag,
          tvNewVersionTitle, tvReleaseNotes);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message shows a
    // readable resource name rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
