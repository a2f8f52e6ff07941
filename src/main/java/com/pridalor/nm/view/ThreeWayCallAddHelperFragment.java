/*
 * Adds a helper by distributor id in two server calls. Send checks that the id is not empty, then
 * an id-to-name request looks up the person. The reply is turned into helperToSend and shown in a
 * Yes/No confirmation, and Yes sends the add request. A successful add is passed to the listener
 * and the fragment is removed. A failure in either call goes through onFailure. onDestroyView
 * stops both calls and clears the shared fields.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.ThreeWayCallItem;
import com.pridalor.nm.model.message.HelperAddMessage;
import com.pridalor.nm.model.message.IdToNameMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.HelperAddResponse;
import com.pridalor.nm.model.rest.response.HelperIdToNameResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.custom.CustomColor;

public class ThreeWayCallAddHelperFragment extends ExtFragment {
  private FragmentActivity activity;
  private ThreeWayCallAddHelperFragmentListener listener;
  /**
   * Label used in the message placeholder, beside the id field and in the required-field error;
   * onDestroyView sets it to null.
   */
  private String distributorLbl = "";
  /**
   * Built from the lookup reply and read by the Yes handler of the confirmation dialog.
   */
  private ThreeWayCallItem helperToSend;
  /**
   * Whenever possible use the Helper to make the REST API calls
   */
  private ServiceApiHelper serviceApiAddHelper;
  /**
   * Each call has its own field, so onDestroyView can stop the lookup and the add separately.
   */
  private ServiceApiHelper serviceApiIdToNameHelper;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    parentView = inflater.inflate(R.layout.view_add_three_way_call, container, false);
    // onReady receives the toolbar and the scroll view that holds the form.
    onReady(new View[] { parentView.findViewById(R.id.toolbar), parentView.findViewById(
        R.id.threewaycallitemsubmainSV) });

    StartupActivity.setFontForContainer((ViewGroup)parentView);
    StartupActivity.setAlphaToImages((ViewGroup)parentView);
    // Cleared so that no person from an earlier lookup can be sent.
    helperToSend = null;

    // The help resource integer is placed in the touch-help button's tag before setHelpButton runs
    // on the same tree.
    parentView.findViewById(R.id.ButtonTouchHelp).setTag(activity.getResources().getInteger(R.integer.HELP_HELPER_ADD));
    setHelpButton(parentView);

    View toolbar = parentView.findViewById(R.id.toolbar);
    ImageView hamburgerImage = parentView.findViewById(R.id.hamburgerImageId);
    ImageView buttonHelp = parentView.findViewById(R.id.ButtonHelp);
    TextView tvBackLabel = parentView.findViewById(R.id.tv_back_label);
    ImageView ivBackIcon = parentView.findViewById(R.id.iv_back_icon);
    Button btnSaveChanges = parentView.findViewById(R.id.sendThreeWayButtonAdd);

    // Set top toolbar colors from Branding
    toolbar.setBackgroundColor(Branding.appTopToolbarColor);
    ImageViewCompat.setImageTintList(hamburgerImage, ColorStateList.valueOf(Branding.appAccentColor));
    ImageViewCompat.setImageTintList(buttonHelp, ColorStateList.valueOf(Branding.appDefaultColorDark));

    // Set main content color from Branding
    ImageViewCompat.setImageTintList(ivBackIcon, ColorStateList.valueOf(Branding.appDefaultColorDark));

    // Bottom toolbar
    tvBackLabel.setTextColor(ContextCompat.getColor(activity, R.color.ltGray6));

    // Send button
    btnSaveChanges.setTextColor(Color.WHITE);
    CustomColor customColor = CustomColor.make(Branding.appAccentColor);
    // The Send button background uses the dark variant of the accent colour, with white text set
    // just above.
    ViewCompat.setBackgroundTintList(btnSaveChanges, ColorStateList.valueOf(customColor.getDarkColor()));

    // Set navigation bar
    Lib.setNavigationStyles(activity, parentView);

    btnSaveChanges.setOnClickListener(v -> {
      try {
        // The id is read when Send is tapped, not when the view is created.
        String id = ((EditText)parentView.findViewById(R.id.distributorIdTEId)).getText().toString();
        // The keyboard is hidden only for valid input; on an empty id it stays up for editing.
        if ( !errorsExist(id) ) {
          getIdToName(id);
          Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    });

    View backView = parentView.findViewById(R.id.view_back);
    backView.setOnClickListener(v -> {
      try {
        Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
        this.onBackPressed();
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    backView.setVisibility(View.VISIBLE);

    // Hide Right side of top toolbar
    View action = parentView.findViewById(R.id.view_action);
    // INVISIBLE hides the right action but keeps its space in the layout, unlike GONE.
    action.setVisibility(View.INVISIBLE);

    String addHelperMsg = LocStringUtil.getString(activity, R.string.THREEWAYCALL_ADD_HELPER_MSG_TAG);
    // Replaces the @DISTRIBUTOR placeholder in the localized message with the label.
    addHelperMsg = addHelperMsg.replace("@DISTRIBUTOR", distributorLbl);
    TextView addHelper = parentView.findViewById(R.id.sendThreeWayTVId);
    Typeface typeface = Typeface.createFromAsset(activity.getAssets(), Branding.appFont);
    // Style 0 is Typeface.NORMAL.
    addHelper.setTypeface(typeface, 0);
    addHelper.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
    addHelper.setText(addHelperMsg);

    TextView distId = parentView.findViewById(R.id.distIdTRTV);
    distId.setText(distributorLbl);
    distId.setTypeface(Typeface.createFromAsset(activity.getAssets(), Branding.appFont), 0);
    return parentView;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Any other context type leaves activity null.
    if ( context instanceof FragmentActivity ) {
      this.activity = (FragmentActivity) context;
    }
  }

  @Override
  public void onResume ()
  {
    super.onResume();
    // Image colours in the toolbar are applied again on every resume.
    StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
  }

  @Override
  public void onDestroyView() {
    // Pending calls are stopped so their callbacks do not run after the view is gone.
    if ( serviceApiAddHelper != null ) {
      serviceApiAddHelper.stopCall();
    }

    if ( serviceApiIdToNameHelper != null ) {
      serviceApiIdToNameHelper.stopCall();
    }

    distributorLbl = null;
    serviceApiAddHelper = null;
    serviceApiIdToNameHelper = null;
    activity = null;
    helperToSend = null;
    parentView = null;

    super.onDestroyView();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // As in onCreateView's sibling screens, only explicit night-mode values NO and YES recolour
    // the views.
    int orientation = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    switch ( orientation ) {
      case Configuration.UI_MODE_NIGHT_NO:
      case Configuration.UI_MODE_NIGHT_YES:
        handleDarkMode();
        break;
    }
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onBackPressed() {
    FragmentUtil.remove(activity);
  }

  /**
   * Notified when a new helper has been added.
   */
  public interface ThreeWayCallAddHelperFragmentListener
  {
    void onNewHelperAdded(HelperAddResponse responseBody);
  }

  public void setListener (ThreeWayCallAddHelperFragmentListener listener) {
    this.listener = listener;
  }

  private void handleDarkMode () {
    StartupActivity.setColorToImages((ViewGroup)parentView.findViewById(R.id.toolbar));
    StartupActivity.setAlphaToImages((ViewGroup)parentView);
    StartupActivity.setColorToImages((ViewGroup)parentView);
  }

  /**
   * Checks the entered id and shows an alert if it is missing.
   *
   * @return boolean true if any errors exist else false
   */
  private boolean errorsExist (String id)
  {
    String errors = "";
    boolean result = false;

    // Only an exactly empty string counts as missing; spaces pass the check.
    if ( id.equals("")) {
      // The error is the label followed by the localized "is required" text.
      errors = distributorLbl + " " + LocStringUtil.getString(activity, R.string.SEND_INVIATION_IS_REQUIRED_TAG) + " ";
      result = true;
    }

    if ( result ) {
      Lib.ShowSimpleAlertDialog(activity, null, errors, LocStringUtil.getString(activity, R.string.OK_LBL_TAG));
    }

    return result;
  }

  private void addHelper (ThreeWayCallItem twItem)
  {
    HelperAddMessage requestBody = HelperAddMessage.create(twItem);
    // The request body is wrapped together with a fixed integer that the helper class uses.
    RequestObject request = new RequestObject(requestBody, 14);
    // Kept in a field so onDestroyView can stop the call.
    serviceApiAddHelper = ServiceApiHelper.getInstance(activity);
    serviceApiAddHelper.enqueue(request, true, new ServiceApiHelper.CallBack<HelperAddResponse>()
    {
      @Override public void onMsgReceive(HelperAddResponse response) {
        ThreeWayCallAddHelperFragment.this.onAddHelper(response);
      }

      // A message-level failure and an HTTP failure both go to onFailure.
      @Override public void onMsgFailure(String response) {
        ThreeWayCallAddHelperFragment.this.onFailure();
      }

      @Override public void onHttpFailure() {
        ThreeWayCallAddHelperFragment.this.onFailure();
      }
    });
  }

  private void getIdToName (String id)
  {
    IdToNameMessage requestBody = IdToNameMessage.create(id);
    // Same pattern as addHelper, with the id-to-name body and a different fixed integer.
    RequestObject request = new RequestObject(requestBody, 36);
    serviceApiIdToNameHelper = ServiceApiHelper.getInstance(activity);
    serviceApiIdToNameHelper.enqueue(request, true, new ServiceApiHelper.CallBack<HelperIdToNameResponse>()
    {
      @Override public void onMsgReceive(HelperIdToNameResponse response) {
        ThreeWayCallAddHelperFragment.this.onIdToName(response);
      }

      @Override public void onMsgFailure(String response) {
        ThreeWayCallAddHelperFragment.this.onFailure();
      }

      @Override public void onHttpFailure() {
        ThreeWayCallAddHelperFragment.this.onFailure();
      }
    });
  }

  /**
   * Callback Methods
   */
  private void onAddHelper (HelperAddResponse response)
  {
    // With no listener set, the add succeeds but the fragment stays open.
    if ( listener != null ) {
      listener.onNewHelperAdded(response);
      onBackPressed();
    }
  }

  private void onIdToName (HelperIdToNameResponse response)
  {
    try {
      // A new item is built on each lookup, replacing the previous one.
      helperToSend = new ThreeWayCallItem();

      helperToSend.firstName = response.getFirstName();
      helperToSend.lastName = response.getLastName();
      helperToSend.distributorId = response.getId();

      // Example: prefix "Add", first name and last name give "Add Ann Lee?" with a space between
      // the parts.
      String msg = LocStringUtil.getString(activity, R.string.MSG_HELPER_REQUEST_ID_CONFIRM_PREFIX_TAG) + " " +
          helperToSend.firstName + " " + helperToSend.lastName + "?";

      Lib.ShowAlertDialog(activity,
          "",
          msg,
          LocStringUtil.getString(activity, R.string.YES_LBL_TAG), LocStringUtil.getString(activity, R.string.NO_LBL_TAG),
          new OnOneClickListener()
          {
            // The dialog is stored in the clicked view's tag; it is cancelled before the add
            // request is sent.
            @Override public void onOneClick(View v) {
              ((Dialog) v.getTag()).cancel();
              addHelper(helperToSend);
            }
          },
          new OnOneClickListener()
          {
            @Override public void onOneClick(View v) {
              ((Dialog) v.getTag()).cancel();
            }
          });
    } catch (Exception e) {
      // If building the item or the dialog fails, the exception is printed and no dialog is shown.
      e.printStackTrace();
    }
  }

  private void onFailure ()
  {
    try {
      // Only show the error while the app is visible; otherwise pop later
      if ( NmApplication.isActivityVisible() ) {
        // onReady here receives the toolbar and the submain layout.
        onReady(new View[]{
          parentView.findViewById(R.id.toolbar),
          parentView.findViewById(R.id.threeWayCallsubmainRL) });
        // Clears the progress indicator before the error dialog appears.
        Lib.RemoveProgress();
        Lib.ShowErrorAlertDialog(activity, null, false);
      } else {
        // pendingPop is a field inherited from ExtFragment; it is set instead of showing the
        // dialog.
        pendingPop = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
