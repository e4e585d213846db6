/*
 * Binds the login_activity layout. inflate creates the tree and optionally attaches it, then bind
 * looks up eight child views by ID. The views are stored, together with the RelativeLayout root,
 * in public final fields. Lookups run in a fixed order and stop at the first absent view. Adding
 * or removing a bound view therefore means changing bind, the fields and the private constructor
 * together.
 */
package com.solranor.bio_x.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solranor.bio_x.R;

public final class LoginActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView eMailSent;

  @NonNull
  public final FrameLayout fullScreen;

  @NonNull
  public final LinearLayout fullscreenContentControls;

  @NonNull
  public final Button loginContinue;

  @NonNull
  public final ImageView splashBackground;

  @NonNull
  public final EditText userEmail;

  @NonNull
  public final EditText userPin;

  @NonNull
  public final LinearLayout userPinSection;

  /**
   * Only bind calls this constructor, and only after all eight lookups succeeded, so none of the
   * fields is null.
   */
  private LoginActivityBinding(@NonNull RelativeLayout rootView, @NonNull TextView eMailSent,
      @NonNull FrameLayout fullScreen, @NonNull LinearLayout fullscreenContentControls,
      @NonNull Button loginContinue, @NonNull ImageView splashBackground,
      @NonNull EditText userEmail, @NonNull EditText userPin, @NonNull LinearLayout userPinSection) {
    this.rootView = rootView;
    this.eMailSent = eMailSent;
    this.fullScreen = fullScreen;
    this.fullscreenContentControls = fullscreenContentControls;
    this.loginContinue = loginContinue;
    this.splashBackground = splashBackground;
    this.userEmail = userEmail;
    this.userPin = userPin;
    this.userPinSection = userPinSection;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false in this call, so the parent only supplies layout parameters. When
    // attachToParent is true, the root is attached by addView in the next step, which throws if
    // the parent is null.
    View root = inflater.inflate(R.layout.login_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginActivityBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; its ID is reported below.
    int id;
    // Lookup order decides what is reported. If both user_email and user_pin are missing, the
    // user_email check runs first and its ID is the one named in the exception.
    missingId: {
      id = R.id.e_mail_sent;
      TextView eMailSent = ViewBindings.findChildViewById(rootView, id);
      if (eMailSent == null) {
        break missingId;
      }

      id = R.id.full_screen;
      FrameLayout fullScreen = ViewBindings.findChildViewById(rootView, id);
      if (fullScreen == null) {
        break missingId;
      }

      // R.id.fullscreen_content_controls is the same constant TestDetailActivityBinding looks up.
      // The search covers only views under rootView, so the two layouts do not clash. If two views
      // in this tree shared the ID, the search would return the first one it reaches.
      id = R.id.fullscreen_content_controls;
      LinearLayout fullscreenContentControls = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenContentControls == null) {
        break missingId;
      }

      id = R.id.login_continue;
      Button loginContinue = ViewBindings.findChildViewById(rootView, id);
      if (loginContinue == null) {
        break missingId;
      }

      id = R.id.splash_background;
      ImageView splashBackground = ViewBindings.findChildViewById(rootView, id);
      if (splashBackground == null) {
        break missingId;
      }

      id = R.id.user_email;
      EditText userEmail = ViewBindings.findChildViewById(rootView, id);
      if (userEmail == null) {
        break missingId;
      }

      id = R.id.user_pin;
      EditText userPin = ViewBindings.findChildViewById(rootView, id);
      if (userPin == null) {
        break missingId;
      }

      id = R.id.user_pin_section;
      LinearLayout userPinSection = ViewBindings.findChildViewById(rootView, id);
      if (userPinSection == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout; any other root type throws
      // ClassCastException.
      return new LoginActivityBinding((RelativeLayout) rootView, eMailSent, fullScreen,
          fullscreenContentControls, loginContinue, splashBackground, userEmail, userPin,
          userPinSection);
    }
    // getResourceName turns the int ID into a name such as <package>:id/user_pin, so the message
    // names the absent view instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
