/*
 * Binds test_detail_activity, a FrameLayout holding sixteen views looked up by ID: buttons,
 * EditText fields with matching label TextViews, grouping LinearLayouts and a tracking-number
 * TextView. inflate builds the tree, and bind resolves all sixteen IDs in sequence before calling
 * the private constructor. A binding therefore exists only when every view is present. The first
 * absent ID, in the order bind checks them, ends the sequence and is named in the thrown
 * NullPointerException.
 */
package com.solranor.bio_x.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solranor.bio_x.R;

public final class TestDetailActivityBinding implements ViewBinding {
  /**
   * rootView is private and reached only through getRoot, which narrows the ViewBinding return
   * type to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button actionButton;

  @NonNull
  public final LinearLayout fullscreenContentControls;

  @NonNull
  public final Button onBackendOnlineButton;

  @NonNull
  public final EditText testDetailComment;

  /**
   * testDetailMatrix and its two buttons are looked up separately from rootView. The buttons are
   * therefore found wherever they sit in the tree, not only inside this layout.
   */
  @NonNull
  public final LinearLayout testDetailMatrix;

  @NonNull
  public final Button testDetailMatrix0;

  @NonNull
  public final Button testDetailMatrix1;

  /**
   * Both section layouts are mandatory like the fields they contain; removing either from the
   * layout makes bind throw.
   */
  @NonNull
  public final LinearLayout testDetailSectionTargetOwnerId;

  @NonNull
  public final LinearLayout testDetailSectionTargetOwnersSName;

  /**
   * The four EditText fields (comment, target ID, owner ID and the one whose ID ends in
   * owners_s_name) each have a TextView label bound beside them, except the comment.
   */
  @NonNull
  public final EditText testDetailTargetId;

  @NonNull
  public final TextView testDetailTargetIdLabel;

  @NonNull
  public final EditText testDetailTargetOwnerId;

  @NonNull
  public final TextView testDetailTargetOwnerIdLabel;

  @NonNull
  public final EditText testDetailTargetOwnersSName;

  @NonNull
  public final TextView testDetailTargetOwnersSNameLabel;

  @NonNull
  public final TextView testTrackingNumber;

  /**
   * The seventeen parameters must arrive in the order bind passes them. There are four Buttons,
   * four LinearLayouts, four EditTexts and four TextViews, so swapping two arguments of the same
   * type would still compile but bind the wrong view to a field.
   */
  private TestDetailActivityBinding(@NonNull FrameLayout rootView, @NonNull Button actionButton,
      @NonNull LinearLayout fullscreenContentControls, @NonNull Button onBackendOnlineButton,
      @NonNull EditText testDetailComment, @NonNull LinearLayout testDetailMatrix,
      @NonNull Button testDetailMatrix0, @NonNull Button testDetailMatrix1,
      @NonNull LinearLayout testDetailSectionTargetOwnerId,
      @NonNull LinearLayout testDetailSectionTargetOwnersSName, @NonNull EditText testDetailTargetId,
      @NonNull TextView testDetailTargetIdLabel, @NonNull EditText testDetailTargetOwnerId,
      @NonNull TextView testDetailTargetOwnerIdLabel,
      @NonNull EditText testDetailTargetOwnersSName,
      @NonNull TextView testDetailTargetOwnersSNameLabel, @NonNull TextView testTrackingNumber) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.fullscreenContentControls = fullscreenContentControls;
    this.onBackendOnlineButton = onBackendOnlineButton;
    this.testDetailComment = testDetailComment;
    this.testDetailMatrix = testDetailMatrix;
    this.testDetailMatrix0 = testDetailMatrix0;
    this.testDetailMatrix1 = testDetailMatrix1;
    this.testDetailSectionTargetOwnerId = testDetailSectionTargetOwnerId;
    this.testDetailSectionTargetOwnersSName = testDetailSectionTargetOwnersSName;
    this.testDetailTargetId = testDetailTargetId;
    this.testDetailTargetIdLabel = testDetailTargetIdLabel;
    this.testDetailTargetOwnerId = testDetailTargetOwnerId;
    this.testDetailTargetOwnerIdLabel = testDetailTargetOwnerIdLabel;
    this.testDetailTargetOwnersSName = testDetailTargetOwnersSName;
    this.testDetailTargetOwnersSNameLabel = testDetailTargetOwnersSNameLabel;
    this.testTrackingNumber = testTrackingNumber;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TestDetailActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TestDetailActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Nothing is attached during inflation. When attachToParent is true the root is added
    // afterwards with addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.test_detail_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TestDetailActivityBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; its ID is reported below.
    int id;
    missingId: {
      // Checks run top to bottom. For example, if test_detail_comment and test_tracking_number are
      // both absent, the comment's ID is reported and the later check is never reached.
      id = R.id.action_button;
      Button actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      // LoginActivityBinding looks up the same ID constant. Each binding searches only its own
      // root, so the two layouts can both use it.
      id = R.id.fullscreen_content_controls;
      LinearLayout fullscreenContentControls = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenContentControls == null) {
        break missingId;
      }

      id = R.id.on_backend_online_button;
      Button onBackendOnlineButton = ViewBindings.findChildViewById(rootView, id);
      if (onBackendOnlineButton == null) {
        break missingId;
      }

      id = R.id.test_detail_comment;
      EditText testDetailComment = ViewBindings.findChildViewById(rootView, id);
      if (testDetailComment == null) {
        break missingId;
      }

      id = R.id.test_detail_matrix;
      LinearLayout testDetailMatrix = ViewBindings.findChildViewById(rootView, id);
      if (testDetailMatrix == null) {
        break missingId;
      }

      // test_detail_matrix_0 and test_detail_matrix_1 become the fields testDetailMatrix0 and
      // testDetailMatrix1.
      id = R.id.test_detail_matrix_0;
      Button testDetailMatrix0 = ViewBindings.findChildViewById(rootView, id);
      if (testDetailMatrix0 == null) {
        break missingId;
      }

      id = R.id.test_detail_matrix_1;
      Button testDetailMatrix1 = ViewBindings.findChildViewById(rootView, id);
      if (testDetailMatrix1 == null) {
        break missingId;
      }

      id = R.id.test_detail_section_target_owner_id;
      LinearLayout testDetailSectionTargetOwnerId = ViewBindings.findChildViewById(rootView, id);
      if (testDetailSectionTargetOwnerId == null) {
        break missingId;
      }

      id = R.id.test_detail_section_target_owners_s_name;
      LinearLayout testDetailSectionTargetOwnersSName = ViewBindings.findChildViewById(rootView, id);
      if (testDetailSectionTargetOwnersSName == null) {
        break missingId;
      }

      id = R.id.test_detail_target_id;
      EditText testDetailTargetId = ViewBindings.findChildViewById(rootView, id);
      if (testDetailTargetId == null) {
        break missingId;
      }

      // Labels are typed as TextView. Because EditText extends TextView, an EditText under a label
      // ID would still bind, but a plain TextView under a field ID such as test_detail_target_id
      // throws ClassCastException.
      id = R.id.test_detail_target_id_label;
      TextView testDetailTargetIdLabel = ViewBindings.findChildViewById(rootView, id);
      if (testDetailTargetIdLabel == null) {
        break missingId;
      }

      id = R.id.test_detail_target_owner_id;
      EditText testDetailTargetOwnerId = ViewBindings.findChildViewById(rootView, id);
      if (testDetailTargetOwnerId == null) {
        break missingId;
      }

      id = R.id.test_detail_target_owner_id_label;
      TextView testDetailTargetOwnerIdLabel = ViewBindings.findChildViewById(rootView, id);
      if (testDetailTargetOwnerIdLabel == null) {
        break missingId;
      }

      id = R.id.test_detail_target_owners_s_name;
      EditText testDetailTargetOwnersSName = ViewBindings.findChildViewById(rootView, id);
      if (testDetailTargetOwnersSName == null) {
        break missingId;
      }

      id = R.id.test_detail_target_owners_s_name_label;
      TextView testDetailTargetOwnersSNameLabel = ViewBindings.findChildViewById(rootView, id);
      if (testDetailTargetOwnersSNameLabel == null) {
        break missingId;
      }

      // This is the last lookup, so a missing tracking number is reported only when all fifteen
      // earlier views were found.
      id = R.id.test_tracking_number;
      TextView testTrackingNumber = ViewBindings.findChildViewById(rootView, id);
      if (testTrackingNumber == null) {
        break missingId;
      }

      // Reached only after all sixteen checks passed; the cast to FrameLayout is the last
      // requirement placed on the layout.
      return new TestDetailActivityBinding((FrameLayout) rootView, actionButton,
          fullscreenContentControls, onBackendOnlineButton, testDetailComment, testDetailMatrix,
          testDetailMatrix0, testDetailMatrix1, testDetailSectionTargetOwnerId,
          testDetailSectionTargetOwnersSName, testDetailTargetId, testDetailTargetIdLabel,
          testDetailTargetOwnerId, testDetailTargetOwnerIdLabel, testDetailTargetOwnersSName,
          testDetailTargetOwnersSNameLabel, testTrackingNumber);
    }
    // getResourceName yields the full entry name, for example <package>:id/test_detail_target_id,
    // so the message points at the layout entry that is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
