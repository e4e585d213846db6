/*
 * Binds test_cell, a LinearLayout row holding an action Button, a TestsFragmentIconView and two
 * TextViews. inflate creates the row and optionally attaches it. bind can also wrap a row inflated
 * elsewhere, as long as its root is a LinearLayout. All four child views must be present, or bind
 * throws naming the first one missing.
 */
package com.solranor.bio_x.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solranor.bio_x.Extras.TestsFragmentIconView;
import com.solranor.bio_x.R;

public final class TestCellBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button action;

  /**
   * iconView uses the custom TestsFragmentIconView type. The cast at its lookup fails with
   * ClassCastException if the layout declares a different view class under this ID.
   */
  @NonNull
  public final TestsFragmentIconView iconView;

  @NonNull
  public final TextView testSubtitle;

  @NonNull
  public final TextView testTitle;

  private TestCellBinding(@NonNull LinearLayout rootView, @NonNull Button action,
      @NonNull TestsFragmentIconView iconView, @NonNull TextView testSubtitle,
      @NonNull TextView testTitle) {
    this.rootView = rootView;
    this.action = action;
    this.iconView = iconView;
    this.testSubtitle = testSubtitle;
    this.testTitle = testTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TestCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TestCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here on purpose: an attaching inflate would return the parent rather
    // than the row. Attaching through addView afterwards keeps bind working on the row root.
    View root = inflater.inflate(R.layout.test_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TestCellBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; its ID is reported below.
    int id;
    missingId: {
      id = R.id.action;
      Button action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

      id = R.id.icon_view;
      // Like the other lookups, this searches only under rootView, so an icon_view elsewhere in
      // the screen is never picked up.
      TestsFragmentIconView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = R.id.test_subtitle;
      TextView testSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (testSubtitle == null) {
        break missingId;
      }

      id = R.id.test_title;
      TextView testTitle = ViewBindings.findChildViewById(rootView, id);
      if (testTitle == null) {
        break missingId;
      }

      // By this point the four lookups succeeded, so the constructor receives no nulls; the cast
      // still needs a LinearLayout root.
      return new TestCellBinding((LinearLayout) rootView, action, iconView, testSubtitle,
          testTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
