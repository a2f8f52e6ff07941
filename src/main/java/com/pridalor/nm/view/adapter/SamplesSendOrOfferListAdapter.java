/*
 * Shows a list of send or offer options, each row an icon and a bold title from one JSON object,
 * and turns a tap into either a send callback or an offer callback. The offer callback carries the
 * row's media grid id, action and title. onBindViewHolder builds a click listener for each row
 * that captures the row object and its display title. clickSendOrOfferView maps the row's
 * "ButtonAction" string to the matching listener method.
 */
package com.pridalor.nm.view.adapter;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.view.StartupActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

//==========================================================================
public class SamplesSendOrOfferListAdapter extends RecyclerView.Adapter<SamplesSendOrOfferListAdapter.ViewHolderSendOrOfferSample> {

    public interface OnSamplesSendOrOfferListener {
        void onSendSampleSelected();
        /**
         * The offer callback receives the "MediaGridId" value, the action string as sampleType,
         * and the title after newline conversion.
         */
        void onOfferSampleSelected(String sampleId, String sampleType, String sampleTitle);
    }

    private OnSamplesSendOrOfferListener   listener;
    private Typeface                    font;
    /**
     * Title size in sp, applied on every bind.
     */
    private int                         fontSize;
    private ArrayList<JSONObject>       data;

    //----------------------------------------------------------------------
    public SamplesSendOrOfferListAdapter(ArrayList<JSONObject> data, Typeface font, int fontSize, OnSamplesSendOrOfferListener listener) {
        this.data               = data;
        this.listener           = listener;
        this.font               = font;
        this.fontSize           = fontSize;
    }

    //----------------------------------------------------------------------
    @Override
    public ViewHolderSendOrOfferSample onCreateViewHolder(ViewGroup parent, int viewType) {
        View v                  = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_samples_send_or_offer, parent, false);
        StartupActivity.setFontForContainer((ViewGroup) v);
        StartupActivity.setAlphaToImages((ViewGroup) v);
        StartupActivity.setColorToImages((ViewGroup) v);

        return new ViewHolderSendOrOfferSample(v);
    }

    //----------------------------------------------------------------------
    @Override
    public void onBindViewHolder(ViewHolderSendOrOfferSample holder, int i) {
        try {
            JSONObject item = data.get(i);
            StartupActivity.setAlphaToImages((ViewGroup) holder.itemView);
            StartupActivity.setColorToImages((ViewGroup) holder.itemView);
            // Tint and image are reapplied on each bind because a recycled holder may still show
            // another row's icon.
            ImageViewCompat.setImageTintList(holder.ivIcon, ColorStateList.valueOf(Branding.appDefaultColorDark));

            String          imageURL    = item.getString("Image");
            Lib.loadImage(holder.ivIcon, imageURL);

            holder.tvTitle.setTypeface(font, Typeface.BOLD);
            holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            // A literal backslash-n pair in the title becomes a line break; the converted text is
            // also what the offer callback receives.
            String strTitle = item.getString("Title").replaceAll("\\\\n", System.getProperty("line.separator"));

            holder.tvTitle.setText(strTitle);

            // The tag holds the row position; the click listener below works from the captured
            // item rather than from this tag.
            holder.rlMainView.setTag(i);
            holder.rlMainView.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    try {
                        // The action is read when tapped, not at bind; a missing key throws, and
                        // the tap is logged and ignored.
                        String action = item.getString("ButtonAction");
                        // A row without "MediaGridId" passes an empty string instead of failing.
                        String mediaGridId = (item.has("MediaGridId")) ? item.getString("MediaGridId") : "";
                        clickSendOrOfferView(action, mediaGridId, strTitle);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------------------
    @Override
    public int getItemCount() {
        return (data != null) ? data.size() : 0;
    }

    //----------------------------------------------------------------------
    private void clickSendOrOfferView(String action, String mediaGridId, String title) {
        if (listener != null) {
            // SEND calls the no-argument callback. The three OFFER variants share one callback and
            // are told apart by the action passed as sampleType. Other strings, or a null
            // listener, do nothing.
            switch (action) {
                case "SEND":
                    listener.onSendSampleSelected();
                    break;
                case "OFFER":
                case "OFFER_PAID_BY_DISTRIBUTOR":
                case "OFFER_PAID_BY_PROSPECT":
                    listener.onOfferSampleSelected(mediaGridId, action, title);
                    break;
            }
        }
    }

    //----------------------------------------------------------------------
    class ViewHolderSendOrOfferSample extends RecyclerView.ViewHolder {

        /**
         * Icon, title and tappable container of one row, found once when the holder is created.
         */
        ImageView           ivIcon;
        TextView            tvTitle;
        RelativeLayout      rlMainView;

        //----------------------------------------------------------------------
        ViewHolderSendOrOfferSample(View iv) {
            super(iv);
            ivIcon              = iv.findViewById(R.id.sendOrOfferRowIV);
            tvTitle             = iv.findViewById(R.id.sendOrOfferRowTV);
            rlMainView          = iv.findViewById(R.id.sendOrOfferRowRL);
        }

    }

}
