/*
 * Lists samples the user can choose from, each row showing a thumbnail, title, subtitle and select
 * button taken from one JSON object. The display width is read once in the constructor and sizes
 * every thumbnail load. onBindViewHolder fills a row and sends the button tap to the row view's
 * own click. The holder's onClick then reports that row's "Id", "Title" and "Thumbnail" to the
 * listener.
 */
package com.pridalor.nm.view.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.view.StartupActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

//==========================================================================
public class SamplesSendChooseSampleListAdapter extends RecyclerView.Adapter<SamplesSendChooseSampleListAdapter.ViewHolderSample> {
    public interface SamplesSendChooseSampleListAdapterListener {
        /**
         * Receives the chosen sample's id, title and thumbnail URL, in that order, read from the
         * row's JSON when it is tapped.
         */
        void onSampleSelected(String sampleId, String sampleName, String sampleImageURL);
    }

    private ArrayList<JSONObject>               data;
    private SamplesSendChooseSampleListAdapterListener      listener;
    private Typeface                            font;
    /**
     * Value returned by Lib.getWidth for the default display, fixed at construction, so a later
     * change of display size doesn't update it.
     */
    private int                                 displayWidth;

    //----------------------------------------------------------------------
    public SamplesSendChooseSampleListAdapter(FragmentActivity activity, ArrayList<JSONObject> data, Typeface font, SamplesSendChooseSampleListAdapterListener listener) {
        this.data               = data;
        displayWidth            = Lib.getWidth(activity.getWindowManager().getDefaultDisplay());
        this.font               = font;
        this.listener           = listener;
    }

    //----------------------------------------------------------------------
    @Override
    public ViewHolderSample onCreateViewHolder(ViewGroup parent, int viewType) {
        View v                  = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_samples_choose_sample, parent, false);
        StartupActivity.setFontForContainer((ViewGroup) v);
        StartupActivity.setAlphaToImages((ViewGroup) v);

        return new ViewHolderSample(v);
    }

    //----------------------------------------------------------------------
    @Override
    public void onBindViewHolder(final ViewHolderSample viewHolderSample, int index) {
        try {
            // Every field is read with getString, so a row missing any key throws; the catch logs
            // it and skips the remaining steps for that row.
            JSONObject          rowData     = data.get(index);
            StartupActivity.setAlphaToImages((ViewGroup) viewHolderSample.itemView);

            String              imageURL    = rowData.getString("Thumbnail");
            // Picasso throws on an empty path, which would skip the text setup below through the
            // catch; an empty Thumbnail only clears the image. Width is 55% of the display,
            // truncated to int, and a height of 0 keeps the aspect ratio. For example, 1080 px
            // gives 594 px.
            if (imageURL.length() > 0)
                Picasso.get().load(imageURL).resize((int) (displayWidth * 0.55), 0).into(viewHolderSample.ivSampleImage);
            else {
                // Cancelling stops a load still pending for the row this holder showed before,
                // which could otherwise arrive after the image is cleared.
                Picasso.get().cancelRequest(viewHolderSample.ivSampleImage);
                viewHolderSample.ivSampleImage.setImageDrawable(null);
            }

            // Colours and sizes are set on every bind and override whatever the inflated layout
            // declares: black 18 sp for title and subtitle, white 15 sp for the button label.
            viewHolderSample.tvSampleName.setTypeface(font);
            viewHolderSample.tvSampleName.setTextColor(Color.BLACK);
            viewHolderSample.tvSampleName.setText(rowData.getString("Title"));
            viewHolderSample.tvSampleName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            viewHolderSample.tvSampleDesc.setTypeface(font);
            viewHolderSample.tvSampleDesc.setText(rowData.getString("SubTitle"));
            viewHolderSample.tvSampleDesc.setTextColor(Color.BLACK);
            viewHolderSample.tvSampleDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            viewHolderSample.btnSelect.setTypeface(font);
            viewHolderSample.btnSelect.setText(rowData.getString("ButtonLabel"));
            viewHolderSample.btnSelect.setTextColor(Color.WHITE);
            viewHolderSample.btnSelect.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);


            // set background
            Lib.setGradientDrawableColor(viewHolderSample.btnSelect, Branding.appDefaultColor);

            // A new listener is attached on each bind. It forwards the button tap to the row view,
            // so button and row share one path into ViewHolderSample.onClick.
            viewHolderSample.btnSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewHolderSample.itemView.performClick();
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
        // A null list counts as empty.
        return (data != null) ? data.size() : 0;
    }

    //----------------------------------------------------------------------
    public class ViewHolderSample extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView       ivSampleImage;
        TextView        tvSampleName;
        TextView        tvSampleDesc;
        Button       btnSelect;

        //----------------------------------------------------------------------
        ViewHolderSample(View v) {
            super(v);
            ivSampleImage       = v.findViewById(R.id.sendSampleChooseSampleItemIV);
            tvSampleName        = v.findViewById(R.id.sendSampleChooseSampleNameTV);
            tvSampleDesc        = v.findViewById(R.id.sendSampleChooseSampleDescTV);
            btnSelect           = v.findViewById(R.id.btn_select);

            // The holder registers itself as the row's click listener once, when created, so
            // rebinding doesn't add listeners.
            v.setOnClickListener(this);
        }

        //----------------------------------------------------------------------
        @Override
        public void onClick(View v) {
            if (listener != null) {
                try {
                    // The position is looked up at tap time. If the holder is no longer bound,
                    // getAdapterPosition returns NO_POSITION and the get throws; the catch logs
                    // this and the listener is not called.
                    JSONObject      rowData         = data.get(getAdapterPosition());
                    String          sampleName      = rowData.getString("Title");
                    String          sampleImageURL  = rowData.getString("Thumbnail");
                    // A missing "Id" key throws before the callback, so the listener receives only
                    // rows that have all three values.
                    String          sampleId        = rowData.getString("Id");
                    listener.onSampleSelected(sampleId, sampleName, sampleImageURL);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
