/*
 * Shows one sent sample's details (date, status, product, prospect contact, shipping address and
 * tracking) and offers actions to cancel it, edit its shipping address or view its prospect. The
 * sample and a states string come in through newInstance arguments, are read in onCreate and
 * written back in onSaveInstanceState so a recreated fragment gets them again. onCreateView binds
 * every view and then calls setDataToViews, which runs again after a cancel response or an address
 * edit to refresh the screen. Outcomes go to the SamplesSentDetailFragmentListener with a
 * SentSampleAction. A cancel goes through a confirmation dialog and then a ServiceApiHelper
 * request, which onDestroyView stops.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.message.SampleHistoryCancelMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.SentSample;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.custom.CustomColor;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class SamplesSentDetailFragment extends ExtFragment {

    /**
     * The sample being shown. An address edit replaces it, and a cancel response changes its
     * status fields in place. onDestroyView sets it to null.
     */
    private SentSample sentSample;
    /**
     * Not parsed here; it is only handed on unchanged to the edit fragment.
     */
    private String statesStr;
    private LinearLayout toolbar;
    private ScrollView svContent;
    private LinearLayout llOrderId;
    private TextView btnActionCancelSample;
    private TextView tvSampleDate;
    private TextView tvSampleStatus;
    private TextView tvSampleName;
    private TextView tvSampleSKU;
    private TextView tvSampleOrderId;
    private TextView tvSampleProspectName;
    private TextView tvSampleProspectEmail;
    private TextView tvSampleProspectTelephone;
    private TextView tvSampleStreet1;
    private TextView tvSampleStreet2;
    private TextView tvSampleCity;
    private TextView tvSampleState;
    private TextView tvSampleZipCode;
    private TextView tvSampleCountry;
    /**
     * Set in onAttach only when the context is a FragmentActivity. It is used for localized
     * strings, dialogs and fragment transactions.
     */
    private FragmentActivity activity;

    private TextView btnActionViewProspectDetails;
    private TextView btnActionEditShippingAddress;

    private RelativeLayout rlCancelSample;
    private RelativeLayout rlViewProspectDetails;
    private RelativeLayout rlEditShippingAddress;

    private TextView tvTrackingEstDate, tvTrackingNumber;
    private LinearLayout llTrackingInfo, llTrackingDate;

    private SamplesSentDetailFragmentListener listener;
    /**
     * Kept in a field so onDestroyView can stop a cancel request that is still running.
     */
    private ServiceApiHelper serviceApiHelperCancelSample;

    /**
     * The keys "SENT_SAMPLE" and "STATES" must match the ones read in onCreate and written in
     * onSaveInstanceState.
     */
    public static SamplesSentDetailFragment newInstance(SentSample sentSample, String states) {
        SamplesSentDetailFragment f = new SamplesSentDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("SENT_SAMPLE", sentSample);
        args.putString("STATES", states);

        f.setArguments(args);
        return f;
    }

    /**
     * Called to do initial creation of a fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Saved state takes priority over the arguments. It is copied into a new Bundle, so the
        // clear() below empties the copy and leaves the saved state untouched.
        if (savedInstanceState != null) {
            args = new Bundle(savedInstanceState);
        }
        if (args != null) {
            sentSample = args.getParcelable("SENT_SAMPLE");
            statesStr = args.getString("STATES");
            // The arguments are cleared after reading. A recreated fragment reads the values kept
            // in its saved state instead.
            args.clear();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("SENT_SAMPLE", sentSample);
        outState.putString("STATES", statesStr);
    }

    /**
     * If the context is not a FragmentActivity, the activity field keeps its previous value.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        parentView = inflater.inflate(R.layout.fragment_samples_sent_detail, null);

        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);

        toolbar = parentView.findViewById(R.id.toolbar);
        svContent = parentView.findViewById(R.id.sv_content);

        rlCancelSample = (RelativeLayout) parentView.findViewById(R.id.rl_cancel_sample);
        rlViewProspectDetails = (RelativeLayout) parentView.findViewById(R.id.rl_view_prospect_details);
        rlEditShippingAddress = (RelativeLayout) parentView.findViewById(R.id.rl_edit_shipping_address);

        llTrackingInfo = parentView.findViewById(R.id.ll_tracking_info);
        llTrackingDate = parentView.findViewById(R.id.ll_tracking_date);

        btnActionEditShippingAddress = (TextView) parentView.findViewById(R.id.btn_action_edit_shipping_address);
        btnActionCancelSample = (TextView) parentView.findViewById(R.id.btn_action_cancel_sample);
        btnActionViewProspectDetails = (TextView) parentView.findViewById(R.id.btn_action_view_prospect_details);

        tvSampleDate = (TextView) parentView.findViewById(R.id.tv_sample_date);
        tvSampleStatus = (TextView) parentView.findViewById(R.id.tv_sample_status);
        tvSampleName = (TextView) parentView.findViewById(R.id.tv_sample_name);
        tvSampleSKU = (TextView) parentView.findViewById(R.id.tv_sample_SKU);
        tvSampleOrderId = (TextView) parentView.findViewById(R.id.tv_sample_order_id);
        tvSampleProspectName = (TextView) parentView.findViewById(R.id.tv_sample_prospect_name);
        tvSampleProspectEmail = (TextView) parentView.findViewById(R.id.tv_sample_prospect_email);
        tvSampleProspectTelephone = (TextView) parentView.findViewById(R.id.tv_sample_prospect_phone);
        tvSampleStreet1 = (TextView) parentView.findViewById(R.id.tv_sample_street_1);
        tvSampleStreet2 = (TextView) parentView.findViewById(R.id.tv_sample_street_2);
        tvSampleCity = (TextView) parentView.findViewById(R.id.tv_sample_city);
        tvSampleState = (TextView) parentView.findViewById(R.id.tv_sample_state);
        tvSampleZipCode = (TextView) parentView.findViewById(R.id.tv_sample_zip_code);
        tvSampleCountry = (TextView) parentView.findViewById(R.id.tv_sample_country);

        tvTrackingEstDate = parentView.findViewById(R.id.tv_tracking_date);
        tvTrackingNumber = parentView.findViewById(R.id.tv_tracking_number);

        llOrderId = parentView.findViewById(R.id.ll_order_id);

        ImageView hamburgerImage = parentView.findViewById(R.id.hamburgerImageId);
        TextView tvSamplesTitle = parentView.findViewById(R.id.tv_title_sample);

        // Title is the label in lower case with the first letter capitalized
        String sample = LocStringUtil.getString(activity, R.string.SAMPLE_LBL_TAG);
        // Lower-cases the label and then capitalizes its first character, so "SAMPLE" becomes
        // "Sample". The label must not be empty, because setCharAt(0) needs at least one
        // character.
        sample = sample.toLowerCase();
        StringBuilder titleBuilder = new StringBuilder(sample);
        titleBuilder.setCharAt(0, Character.toUpperCase(titleBuilder.charAt(0)));
        tvSamplesTitle.setText(titleBuilder.toString());

        toolbar.setBackgroundColor(Branding.appTopToolbarColor);
        ImageViewCompat.setImageTintList(hamburgerImage, ColorStateList.valueOf(Branding.appAccentColor));

        // Must run after every view above is bound, because setDataToViews writes to all of them.
        setDataToViews();
        return parentView;
    }

    /**
     * This method will be called when the fragment view is destroyed
     */
    @Override
    public void onDestroyView() {
        // Stops the cancel request, if one was started, before the views and listener it reports
        // to are set to null.
        if (serviceApiHelperCancelSample != null) {
            serviceApiHelperCancelSample.stopCall();
        }
        toolbar = (null);
        svContent = (null);
        btnActionCancelSample = (null);
        tvSampleDate = (null);
        tvSampleStatus = (null);
        tvSampleName = (null);
        tvSampleSKU = (null);
        tvSampleOrderId = (null);
        tvSampleProspectName = (null);
        tvSampleProspectEmail = (null);
        tvSampleProspectTelephone = (null);
        tvSampleStreet1 = (null);
        tvSampleStreet2 = (null);
        tvSampleCity = (null);
        tvSampleState = (null);
        tvSampleZipCode = (null);
        tvSampleCountry = (null);
        btnActionViewProspectDetails = (null);
        btnActionEditShippingAddress = (null);
        rlCancelSample = (null);
        rlViewProspectDetails = (null);
        rlEditShippingAddress = (null);

        sentSample = (null);
        statesStr = (null);
        activity = (null);
        listener = (null);

        serviceApiHelperCancelSample = (null);

        super.onDestroyView();
    }

    @Override
    public void onBackPressed() {
        FragmentUtil.remove(activity);
    }

    /**
     * Refreshes the whole screen from sentSample and can run many times. It first hides the
     * optional rows and then shows only the ones the current data calls for, so a changed status
     * or tracking value is reflected on each call.
     */
    private void setDataToViews() {
        if (sentSample != null) {
            SimpleDateFormat dateFormat;
            // English uses month-first dates and other languages use day-first dates. Both use a
            // 12-hour clock with an AM/PM marker, and both the sample date and the tracking date
            // use this format.
            if (Lib.isLanguageEN()) {
                dateFormat = new SimpleDateFormat("M/d/yyyy hh:mm a", Lib.getLocale());
            } else {
                dateFormat = new SimpleDateFormat("d/M/yyyy hh:mm a", Lib.getLocale());
            }

            // These rows are hidden on every call, so a refresh after a cancel that moves the
            // status away from "S" hides the cancel and edit actions again.
            rlCancelSample.setVisibility(View.GONE);
            rlEditShippingAddress.setVisibility(View.GONE);
            llTrackingInfo.setVisibility(View.GONE);

            // The order id row is shown only when the id is non-null, non-empty and not the
            // literal "0".
            if (sentSample.getOrderId() != null && !sentSample.getOrderId().isEmpty() && !sentSample.getOrderId().equals("0")) {
                llOrderId.setVisibility(View.VISIBLE);
            } else {
                llOrderId.setVisibility(View.GONE);
            }

            // Only status code "S" offers cancel and edit. The status code must be non-null here
            // because equals is called on it directly.
            if (sentSample.getStatusCode().equals("S")) {
                rlCancelSample.setVisibility(View.VISIBLE);
                rlEditShippingAddress.setVisibility(View.VISIBLE);
            }

            // The tracking block appears only when the tracking number has text other than spaces.
            // llTrackingDate's visibility is set only inside this branch.
            if (sentSample.getTrackingNumber() != null && !sentSample.getTrackingNumber().trim().isEmpty()) {
                llTrackingInfo.setVisibility(View.VISIBLE);
                tvTrackingNumber.setText(sentSample.getTrackingNumber());

                // Blank values and the literal "not available" count as having no date. A value
                // that apiStringToDateIfValid cannot parse also hides the date row.
                if (sentSample.getTrackingExpectedDeliveryDate() != null && !sentSample.getTrackingExpectedDeliveryDate().trim().isEmpty() && !sentSample.getTrackingExpectedDeliveryDate().equals("not available")) {
                    Calendar estDate = Lib.apiStringToDateIfValid(sentSample.getTrackingExpectedDeliveryDate());
                    if (estDate != null) {
                        llTrackingDate.setVisibility(View.VISIBLE);
                        tvTrackingEstDate.setText(dateFormat.format(estDate.getTime()));
                    } else {
                        llTrackingDate.setVisibility(View.GONE);
                    }
                } else {
                    llTrackingDate.setVisibility(View.GONE);
                }

                // When a tracking URL exists, the tracking number becomes a tappable link. The URL
                // and the number are both HTML-escaped before the anchor is built, so characters
                // such as a quote or an ampersand cannot break the markup.
                if (sentSample.getTrackingUrl() != null && !sentSample.getTrackingUrl().isEmpty()) {
                    try {
                        tvTrackingNumber.setLinkTextColor(CustomColor.make(Branding.appAccentColor).getDarkColor());
                        String link = "<a href='" + TextUtils.htmlEncode(sentSample.getTrackingUrl()) + "'>" + TextUtils.htmlEncode(sentSample.getTrackingNumber().trim()) + "</a>";
                        tvTrackingNumber.setText(link);
                        // The text parsed by fromHtml replaces the raw markup set on the line
                        // above. LinkMovementMethod is what makes a tap on the link open it.
                        tvTrackingNumber.setText(HtmlCompat.fromHtml(link, HtmlCompat.FROM_HTML_MODE_LEGACY));
                        tvTrackingNumber.setMovementMethod(LinkMovementMethod.getInstance());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Listeners are assigned again on every refresh, replacing the ones set before.
            rlViewProspectDetails.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    if (listener != null) {
                        // -1 is passed as the credits value because viewing a prospect brings no
                        // credit information.
                        listener.onActionSelected(sentSample, -1, SentSampleAction.VIEW_SAMPLE_PROSPECT);
                    }
                }
            });

            rlCancelSample.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    cancelSample();
                }
            });

            rlEditShippingAddress.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    editSampleAddress();
                }
            });

            // The three action buttons always get white text on a black gradient, whatever the
            // branding colors are.
            btnActionCancelSample.setTextColor(Color.WHITE);
            btnActionViewProspectDetails.setTextColor(Color.WHITE);
            btnActionEditShippingAddress.setTextColor(Color.WHITE);

            Lib.setGradientDrawableColor(btnActionCancelSample, Color.BLACK);
            Lib.setGradientDrawableColor(btnActionEditShippingAddress, Color.BLACK);
            Lib.setGradientDrawableColor(btnActionViewProspectDetails, Color.BLACK);

            // The sample date is parsed with ApiStringToDate and shown in the same format chosen
            // above.
            Calendar date = Lib.ApiStringToDate(sentSample.getDate());

            String fDate = dateFormat.format(date.getTime());

            tvSampleDate.setText(fDate);
            tvSampleStatus.setText(sentSample.getStatus());
            tvSampleName.setText(sentSample.getTitle());
            tvSampleSKU.setText(sentSample.getSKU());
            tvSampleOrderId.setText(sentSample.getOrderId());
            tvSampleProspectName.setText(sentSample.getProspectName());
            tvSampleProspectEmail.setText(sentSample.getEmail());
            tvSampleProspectTelephone.setText(sentSample.getTelephone());
            tvSampleStreet1.setText(sentSample.getStreet());
            tvSampleStreet2.setText(sentSample.getStreet2());
            tvSampleCity.setText(sentSample.getCity());
            tvSampleState.setText(sentSample.getStateAbbr());
            tvSampleZipCode.setText(sentSample.getPostalCode());
            tvSampleCountry.setText(sentSample.getCountryAbbr());
        }

        // Runs whether or not a sample is present, and passes the toolbar and the scrolling
        // content.
        onReady(new View[]{toolbar, svContent});
    }

    /**
     * Asks for confirmation first. Only the "Yes" choice has a handler, and "No" passes null.
     */
    private void cancelSample() {
        Lib.ShowAlertDialog(activity, null, LocStringUtil.getString(activity, R.string.SURE_TO_CANCEL_LBL_TAG), LocStringUtil.getString(activity, R.string.YES_LBL_TAG), LocStringUtil.getString(activity, R.string.NO_LBL_TAG), new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The handler reads the dialog from the clicked view's tag and cancels it before
                // sending the request.
                Dialog dialog = (Dialog) v.getTag();
                dialog.cancel();
                cancelSampleServerSide();
            }
        }, null);
    }

    private void cancelSampleServerSide() {
        // The message carries the sample's history id. The request is built from that message and
        // the code 108.
        RequestObject request = new RequestObject(SampleHistoryCancelMessage.create(sentSample.getSampleHistoryId()), 108);

        serviceApiHelperCancelSample = ServiceApiHelper.getInstance(activity);
        // A success reply goes to onCancelSample. A server error message goes to onFailure with
        // that message, and an HTTP failure goes to onFailure with null.
        serviceApiHelperCancelSample.enqueue(request, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject object) {
                onCancelSample(object);
            }

            @Override
            public void onMsgFailure(String errorMsg) {
                onFailure(errorMsg);
            }

            @Override
            public void onHttpFailure() {
                onFailure(null);
            }
        });
    }

    /**
     * Each response key is optional. "Text" is shown in an alert, and the status label, status
     * code and button label update sentSample in place before the screen refreshes. Any exception
     * is logged and skips the remaining steps, so the refresh and the listener call may not
     * happen.
     */
    private void onCancelSample(JSONObject jsonObject) {
        try {
            if (jsonObject.has("Text"))
                Lib.ShowSimpleAlertDialog(activity, jsonObject.getString("Text"));

            // Stays -1 when the response has no "CreditsRemaining", which tells the listener no
            // credit value came back.
            double creditRemaining = -1;
            if (jsonObject.has("CreditsRemaining"))
                creditRemaining = jsonObject.getDouble("CreditsRemaining");

            if (jsonObject.has("StatusLbl"))
                sentSample.setStatus(jsonObject.getString("StatusLbl"));

            if (jsonObject.has("StatusCode"))
                sentSample.setStatusCode(jsonObject.getString("StatusCode"));

            if (jsonObject.has("ButtonLbl"))
                sentSample.setButtonLbl(jsonObject.getString("ButtonLbl"));

            // Refreshes after the status fields are updated, so a new status code other than "S"
            // hides the cancel and edit rows.
            setDataToViews();

            if (listener != null) {
                listener.onActionSelected(sentSample, creditRemaining, SentSampleAction.CANCELLED_SAMPLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the progress indicator first. It then shows the error dialog only while the app
     * reports its activity as visible, and otherwise sets pendingPop. errorMsg is null when the
     * failure came from the HTTP layer.
     */
    private void onFailure(String errorMsg) {
        try {
            Lib.RemoveProgress();

            if (NmApplication.isActivityVisible())
                Lib.ShowErrorAlertDialog(activity, errorMsg, false);
            else
                pendingPop = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the edit fragment with the current sample and the states string. When that fragment
     * reports a result, the returned sample replaces sentSample, the screen refreshes and the
     * listener receives UPDATED_SAMPLE with -1 credits.
     */
    private void editSampleAddress() {
        SamplesSentDetailEditFragment fragment = SamplesSentDetailEditFragment.newInstance(sentSample, statesStr);
        fragment.setListener(sample -> {
            sentSample = sample;
            setDataToViews();

            if (listener != null) {
                listener.onActionSelected(sentSample, -1, SentSampleAction.UPDATED_SAMPLE);
            }
        });
        FragmentUtil.add(activity, fragment, true);
    }

    /**
     * onDestroyView clears this listener, so after the view is destroyed no actions are reported
     * until it is set again.
     */
    public void setListener(SamplesSentDetailFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Tells the listener which outcome happened: the address was edited, the sample was cancelled,
     * or the prospect was asked for.
     */
    public enum SentSampleAction {
        UPDATED_SAMPLE, CANCELLED_SAMPLE, VIEW_SAMPLE_PROSPECT
    }

    public interface SamplesSentDetailFragmentListener {
        /**
         * creditsRemaining is -1 unless the action is CANCELLED_SAMPLE and the cancel response
         * included "CreditsRemaining".
         */
        void onActionSelected(SentSample sample, double creditsRemaining, SentSampleAction action);
    }
}
