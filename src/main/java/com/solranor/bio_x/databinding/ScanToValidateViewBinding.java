/*
 * Binds scan_to_validate_view, a RelativeLayout holding two buttons, an ImageView and a WebView.
 * inflate produces the tree and hands it to bind. bind resolves cancel_button, image_view,
 * validate_button and web_view in that order. It either returns a complete binding or throws
 * naming the first ID it could not find.
 */
package com.solranor.bio_x.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solranor.bio_x.R;

public final class ScanToValidateViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final Button validateButton;

  @NonNull
  public final WebView webView;

  private ScanToValidateViewBinding(@NonNull RelativeLayout rootView,
      @NonNull Button cancelButton, @NonNull ImageView imageView, @NonNull Button validateButton,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.imageView = imageView;
    this.validateButton = validateButton;
    this.webView = webView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScanToValidateViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScanToValidateViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.scan_to_validate_view, parent, false);
    // With attachToParent true, the root is added as the parent's last child by addView; a null
    // parent in that case throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScanToValidateViewBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; its ID is reported below.
    int id;
    missingId: {
      id = R.id.cancel_button;
      // findChildViewById is generic, so the Button type is checked only at this assignment. A
      // view with this ID of another class throws ClassCastException instead of yielding null.
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.image_view;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.validate_button;
      Button validateButton = ViewBindings.findChildViewById(rootView, id);
      if (validateButton == null) {
        break missingId;
      }

      // R.id.web_view is the same constant TestMoreOnBackendOnlineActivityBinding uses; the ID
      // only has to be unique within the tree under rootView.
      id = R.id.web_view;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded; a root that is not a RelativeLayout throws
      // ClassCastException here.
      return new ScanToValidateViewBinding((RelativeLayout) rootView, cancelButton, imageView,
          validateButton, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
