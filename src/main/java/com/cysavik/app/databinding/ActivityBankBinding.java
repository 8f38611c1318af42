/*
 * Gives typed access to the views of the activity_bank layout: a back control, a save control, six
 * text entry fields and a status text view. An instance is created by inflate followed by bind, or
 * by bind alone when the root was inflated elsewhere. bind is the single point that validates the
 * layout. The binding keeps no state beyond these references, so reading or writing the fields'
 * contents is left to the code that holds it.
 */
package com.cysavik.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cysavik.app.R;

public final class ActivityBankBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final EditText etAccount;

  @NonNull
  public final EditText etBank;

  @NonNull
  public final EditText etBranch;

  @NonNull
  public final EditText etHolder;

  @NonNull
  public final EditText etIfsc;

  @NonNull
  public final EditText etUpi;

  @NonNull
  public final TextView tvSaved;

  private ActivityBankBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull TextView btnSave, @NonNull EditText etAccount, @NonNull EditText etBank,
      @NonNull EditText etBranch, @NonNull EditText etHolder, @NonNull EditText etIfsc,
      @NonNull EditText etUpi, @NonNull TextView tvSaved) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSave = btnSave;
    this.etAccount = etAccount;
    this.etBank = etBank;
    this.etBranch = etBranch;
    this.etHolder = etHolder;
    this.etIfsc = etIfsc;
    this.etUpi = etUpi;
    this.tvSaved = tvSaved;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBankBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBankBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params. Attaching happens in the next step, so the
    // returned root is the layout's own view and never the parent.
    View root = inflater.inflate(R.layout.activity_bank, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBankBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order and stop at the first miss. If etIfsc were absent, the five
    // earlier views would be found and discarded, id would hold R.id.etIfsc, and the thrown
    // message would name it. A layout with several missing views therefore reports only one per
    // run.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnSave;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.etAccount;
      EditText etAccount = ViewBindings.findChildViewById(rootView, id);
      if (etAccount == null) {
        break missingId;
      }

      id = R.id.etBank;
      EditText etBank = ViewBindings.findChildViewById(rootView, id);
      if (etBank == null) {
        break missingId;
      }

      id = R.id.etBranch;
      EditText etBranch = ViewBindings.findChildViewById(rootView, id);
      if (etBranch == null) {
        break missingId;
      }

      id = R.id.etHolder;
      EditText etHolder = ViewBindings.findChildViewById(rootView, id);
      if (etHolder == null) {
        break missingId;
      }

      id = R.id.etIfsc;
      EditText etIfsc = ViewBindings.findChildViewById(rootView, id);
      if (etIfsc == null) {
        break missingId;
      }

      id = R.id.etUpi;
      EditText etUpi = ViewBindings.findChildViewById(rootView, id);
      if (etUpi == null) {
        break missingId;
      }

      id = R.id.tvSaved;
      TextView tvSaved = ViewBindings.findChildViewById(rootView, id);
      if (tvSaved == null) {
        break missingId;
      }

      // The unchecked cast requires the layout root to be a LinearLayout. Any other root type
      // fails here with ClassCastException, even when all nine children exist.
      return new ActivityBankBinding((LinearLayout) rootView, btnBack, btnSave, etAccount, etBank,
          etBranch, etHolder, etIfsc, etUpi, tvSaved);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
