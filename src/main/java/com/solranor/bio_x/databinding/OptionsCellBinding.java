/*
 * Inflates or attaches the options_cell layout and holds its root together with an ImageView mark
 * and a TextView title. Both inflate overloads pass the new root to bind, which resolves the
 * children one after another. The first child it cannot find stops the lookup, and its resource
 * name goes into a NullPointerException.
 */
package com.solranor.bio_x.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solranor.bio_x.R;

public final class OptionsCellBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView optionsMark;

  @NonNull
  public final TextView optionsTitle;

  private OptionsCellBinding(@NonNull LinearLayout rootView, @NonNull ImageView optionsMark,
      @NonNull TextView optionsTitle) {
    this.rootView = rootView;
    this.optionsMark = optionsMark;
    this.optionsTitle = optionsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OptionsCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OptionsCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so the cell root comes back. When attachToParent is true,
    // parent must be non-null for addView.
    View root = inflater.inflate(R.layout.options_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OptionsCellBinding bind(@NonNull View rootView) {
    // A missing child view leaves the block with its id, which is reported below.
    int id;
    missingId: {
      // The mark is looked up first: if both children are missing, the error names options_mark
      // and never reaches options_title.
      id = R.id.options_mark;
      ImageView optionsMark = ViewBindings.findChildViewById(rootView, id);
      if (optionsMark == null) {
        break missingId;
      }

      id = R.id.options_title;
      TextView optionsTitle = ViewBindings.findChildViewById(rootView, id);
      if (optionsTitle == null) {
        break missingId;
      }

      // This cast requires the layout root to be a LinearLayout and throws ClassCastException
      // otherwise.
      return new OptionsCellBinding((LinearLayout) rootView, optionsMark, optionsTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
