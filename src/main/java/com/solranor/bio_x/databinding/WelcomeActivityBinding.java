/*
 * Binds welcome_activity, whose root is a FrameLayout holding a WebView. bind looks up only
 * web_view and throws a NullPointerException naming its ID when it is absent.
 */
package com.solranor.bio_x.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solranor.bio_x.R;

/**
 * Holds the root (full_screen) and the WebView of R.layout.welcome_activity.
 */
public final class WelcomeActivityBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WebView webView;

  /**
   * The same object as rootView, because bind passes the root for both.
   */
  @NonNull
  public final FrameLayout fullScreen;

  private WelcomeActivityBinding(@NonNull FrameLayout rootView,
      @NonNull WebView webView,
      @NonNull FrameLayout fullScreen) {
    this.rootView = rootView;
    this.webView = webView;
    this.fullScreen = fullScreen;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WelcomeActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WelcomeActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind gets the layout's root; addView follows only on request, and
    // then parent must be non-null.
    View root = inflater.inflate(R.layout.welcome_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WelcomeActivityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.web_view;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // findChildViewById searches below the root, not the root itself, so the root is reused for
      // fullScreen instead of being looked up. A root that is not a FrameLayout fails the casts
      // with ClassCastException.
      return new WelcomeActivityBinding((FrameLayout) rootView, webView, (FrameLayout) rootView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
