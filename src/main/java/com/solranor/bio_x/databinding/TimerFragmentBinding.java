/*
 * Binds the timer_fragment layout. inflate creates the view tree unattached and adds it to the
 * parent only on request; bind then checks five child views in a fixed order (status label, icon
 * view, description, detail button, start button). It builds the binding only when every one is
 * present, and a missing view ends the labelled block and becomes a NullPointerException naming
 * that view's resource.
 */
package com.solranor.bio_x.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solranor.bio_x.Extras.TestsFragmentIconView;
import com.solranor.bio_x.R;

/**
 * Holds the root and the views of R.layout.timer_fragment.
 */
public final class TimerFragmentBinding implements ViewBinding {
  /**
   * The layout's root, returned by getRoot; the five public fields are views inside it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView statusLabel;

  @NonNull
  public final TestsFragmentIconView testFragmentIconView;

  @NonNull
  public final TextView descriptionLabel;

  @NonNull
  public final Button detailButton;

  @NonNull
  public final Button startButton;

  private TimerFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView statusLabel,
      @NonNull TestsFragmentIconView testFragmentIconView,
      @NonNull TextView descriptionLabel,
      @NonNull Button detailButton,
      @NonNull Button startButton) {
    this.rootView = rootView;
    this.statusLabel = statusLabel;
    this.testFragmentIconView = testFragmentIconView;
    this.descriptionLabel = descriptionLabel;
    this.detailButton = detailButton;
    this.startButton = startButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TimerFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimerFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.timer_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimerFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Each break leaves the labelled block with id still set to the lookup that failed, and the
    // views after it are not looked up.
    missingId: {
      id = R.id.status_label;
      TextView statusLabel = ViewBindings.findChildViewById(rootView, id);
      if (statusLabel == null) {
        break missingId;
      }

      id = R.id.test_fragment_icon_view;
      // findChildViewById is generic, so a view with this ID that is not a TestsFragmentIconView
      // makes the typed assignment throw ClassCastException, not the missing-view exception.
      TestsFragmentIconView testFragmentIconView = ViewBindings.findChildViewById(rootView, id);
      if (testFragmentIconView == null) {
        break missingId;
      }

      id = R.id.description_label;
      TextView descriptionLabel = ViewBindings.findChildViewById(rootView, id);
      if (descriptionLabel == null) {
        break missingId;
      }

      id = R.id.detail_button;
      Button detailButton = ViewBindings.findChildViewById(rootView, id);
      if (detailButton == null) {
        break missingId;
      }

      id = R.id.start_button;
      Button startButton = ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      return new TimerFragmentBinding((ConstraintLayout) rootView, statusLabel, testFragmentIconView, descriptionLabel, detailButton, startButton);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
