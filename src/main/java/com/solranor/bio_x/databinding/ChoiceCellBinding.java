/*
 * Inflates or attaches the choice_cell layout and holds its root with an ImageView mark and a
 * TextView title. The inflate overloads route through bind, which looks up both children in a
 * fixed order before building the holder. A missing child throws NullPointerException with the
 * resource name of the first absent id.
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

public final class ChoiceCellBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView choiceMark;

  @NonNull
  public final TextView choiceTitle;

  private ChoiceCellBinding(@NonNull LinearLayout rootView, @NonNull ImageView choiceMark,
      @NonNull TextView choiceTitle) {
    this.rootView = rootView;
    this.choiceMark = choiceMark;
    this.choiceTitle = choiceTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChoiceCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChoiceCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the returned view is the cell root. With attachToParent true,
    // parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.choice_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChoiceCellBinding bind(@NonNull View rootView) {
    // A missing child view leaves the block with its id, which is reported below.
    int id;
    missingId: {
      // The mark is checked before the title, so when both are absent the message names
      // choice_mark only.
      id = R.id.choice_mark;
      ImageView choiceMark = ViewBindings.findChildViewById(rootView, id);
      if (choiceMark == null) {
        break missingId;
      }

      id = R.id.choice_title;
      TextView choiceTitle = ViewBindings.findChildViewById(rootView, id);
      if (choiceTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ChoiceCellBinding((LinearLayout) rootView, choiceMark, choiceTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
