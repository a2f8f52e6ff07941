/*
 * Shows a list of sent samples in a RecyclerView, one row per SentSample, with a thumbnail, a
 * formatted date, title, prospect name and address, status, an optional action button and an
 * optional error line. The constructor copies the given list and picks a month-first or day-first
 * date pattern once. setData replaces the contents and redraws every row. Rows are inflated and
 * styled in onCreateViewHolder, then restyled and filled on every bind. A tap on a row's action
 * area goes to the listener from setListener, and nothing happens if no listener is set.
 */
package com.pridalor.nm.view.adapter;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.rest.response.SentSample;
import com.pridalor.nm.view.StartupActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SamplesSendRecentListAdapter extends RecyclerView.Adapter<SamplesSendRecentListAdapter.ViewHolderRecentSamplesSent>{

    /**
     * The list object belongs to the adapter, and its elements are shared with the caller. The
     * constructor and setData copy into it, so later changes to the caller's list don't show until
     * setData is called again.
     */
    private ArrayList<SentSample> data = new ArrayList<>();
    private SamplesSendRecentListAdapterListener listener;
    /**
     * Chosen once in the constructor, so a later language change isn't picked up. For example,
     * month 3 day 5 prints as "3/5/…" when Lib reports English and as "5/3/…" otherwise.
     */
    private SimpleDateFormat mdyFormat;

    /**
     * Called with the row's own SentSample when that row's action area is tapped.
     */
    public interface SamplesSendRecentListAdapterListener{
        void onSentSampleViewEdit(SentSample sentSample);
    }

    /**
     * newData must not be null, because ArrayList.addAll throws on a null collection.
     */
    public SamplesSendRecentListAdapter(ArrayList<SentSample> newData){
        this.data.clear();
        this.data.addAll(newData);

        if(Lib.isLanguageEN()){
            this.mdyFormat = new SimpleDateFormat("M/d/yyyy", Lib.getLocale());
        }else{
            this.mdyFormat = new SimpleDateFormat("d/M/yyyy", Lib.getLocale());
        }
    }

    public void setListener(SamplesSendRecentListAdapterListener listener){
        this.listener = listener;
    }

    /**
     * Redraws every row through notifyDataSetChanged, with no per-item change events.
     */
    public void setData(ArrayList<SentSample> newData){
        this.data.clear();
        this.data.addAll(newData);

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SamplesSendRecentListAdapter.ViewHolderRecentSamplesSent onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row the parent's layout params and
        // leaves attaching to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_samples_recent_sent, parent, false);
        // The cast requires the layout's root view to be a ViewGroup, because the StartupActivity
        // helpers below walk its children.
        ViewGroup viewGroup = (ViewGroup) view;

        StartupActivity.setFontForContainer(viewGroup);
        StartupActivity.setAlphaToImages(viewGroup);
        StartupActivity.setColorToImages(viewGroup);

        return new SamplesSendRecentListAdapter.ViewHolderRecentSamplesSent(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderRecentSamplesSent holder, @SuppressLint("RecyclerView") int position) {
        try{
            // Alpha and image color are applied again on every bind, while the font is set only
            // when the row is created.
            StartupActivity.setAlphaToImages((ViewGroup)holder.itemView);
            StartupActivity.setColorToImages((ViewGroup)holder.itemView);

            SentSample rowObj = data.get(position);

            // Hidden first, so a recycled row never keeps a button from an earlier sample; it is
            // shown again below only when both the label and the history id are present.
            holder.viewAction.setVisibility(View.GONE);
            // Cancels any Picasso load still pending for this ImageView, so an image requested for
            // an earlier row can't land in this one.
            Picasso.get().cancelRequest(holder.ivItem);
            String tempURL = rowObj.getThumbnail();
            if(tempURL.length() > 0){
                // This exact path is replaced by the local send icon, tinted with the brand's dark
                // color, with no network load.
                if(tempURL.equals("/SmallSend@3x.png")){
                    holder.ivItem.setImageResource(R.drawable.ic_small_send);
                    ImageViewCompat.setImageTintList(holder.ivItem, ColorStateList.valueOf(Branding.appDefaultColorDark));
                }else{
                    // Any other URL is loaded by Picasso. On error, a URL that contains the same
                    // path, such as a full URL ending in it, falls back to the local tinted icon.
                    // Other failures are left to Picasso.
                    Picasso.get().load(tempURL).into(holder.ivItem, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            if(tempURL.contains("/SmallSend@3x.png")){
                                holder.ivItem.setImageResource(R.drawable.ic_small_send);
                                ImageViewCompat.setImageTintList(holder.ivItem, ColorStateList.valueOf(Branding.appDefaultColorDark));
                            }
                        }
                    });
                }
            }else{
                // Resource id 0 clears the image, so an empty thumbnail leaves no picture from a
                // recycled row.
                holder.ivItem.setImageResource(0);
            }

            Calendar mDate = Lib.apiStringToDateIfValid(rowObj.getDate());
            // When the date does not parse, the date text view is cleared.
            if(null != mDate){
                // Lib.apiStringToDateIfValid gives a Calendar, and its Date is printed with the
                // pattern chosen in the constructor.
                holder.tvRecentDate.setText(mdyFormat.format(mDate.getTime()));
            }else{
                holder.tvRecentDate.setText("");
            }

            holder.tvRecentName.setText(rowObj.getTitle());

            holder.tvRecentPurchaser.setText(rowObj.getProspectName());

            holder.tvRecentAddress.setText(rowObj.getProspectAddress());

            holder.tvRecentStatus.setText(rowObj.getStatus());

            // The button appears only when both the label and the sample history id are non-empty.
            // Either one empty hides the action area.
            if(!rowObj.getButtonLbl().isEmpty() && !rowObj.getSampleHistoryId().isEmpty()){
                holder.btnAction.setTextColor(Color.WHITE);
                holder.btnAction.setText(rowObj.getButtonLbl());
                Lib.setGradientDrawableColor(holder.btnAction, Color.BLACK);
                holder.viewAction.setVisibility(View.VISIBLE);

                // A new listener replaces the old one on each bind. The adapter's listener is read
                // at click time, so one set after binding still gets the call. rowObj is captured,
                // so the click reports this row's sample.
                holder.viewAction.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        if(listener != null) listener.onSentSampleViewEdit(rowObj);
                    }
                });
            }else{
                holder.viewAction.setVisibility(View.GONE);
            }

            // A null, empty or whitespace-only error text hides the error line.
            if(rowObj.getErrorText() != null && !rowObj.getErrorText().trim().isEmpty()){
                holder.tvError.setText(rowObj.getErrorText());
                // An error color of -2 skips setting the color, so the view keeps whatever text
                // color it already has.
                if(rowObj.getErrorColor() != -2) holder.tvError.setTextColor(rowObj.getErrorColor());

                holder.tvError.setVisibility(View.VISIBLE);
            }else{
                holder.tvError.setVisibility(View.GONE);
            }

        }catch (Exception e){
            // Any exception while binding is printed here, and the fields after the failing step
            // are not set for this row.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // data is created with the field and never reassigned, so this returns its size.
        return data != null ? data.size() : 0;
    }


    /**
     * Looks up the row's views once when the holder is created, so binding only sets their
     * contents.
     */
    static class ViewHolderRecentSamplesSent extends RecyclerView.ViewHolder{

        ImageView ivItem;
        TextView tvRecentDate;
        TextView tvRecentName;
        TextView tvRecentPurchaser;
        TextView tvRecentAddress;
        TextView tvRecentStatus;
        TextView tvError;
        View viewAction;
        TextView btnAction;

        ViewHolderRecentSamplesSent(@NonNull View itemView) {
            super(itemView);
            ivItem = itemView.findViewById(R.id.sendSampleRecentItemIV);
            tvRecentDate = itemView.findViewById(R.id.sendSampleRecentDateTV);
            tvRecentName = itemView.findViewById(R.id.sendSampleRecentNameTV);
            tvRecentPurchaser = itemView.findViewById(R.id.sendSampleRecentPurchaserTV);
            tvRecentAddress = itemView.findViewById(R.id.sendSampleRecentAddressTV);
            tvRecentStatus = itemView.findViewById(R.id.sendSampleRecentStatusTV);
            tvError = itemView.findViewById(R.id.sendSampleRecentErrorTV);
            // btnAction sits inside the viewAction container. Visibility and clicks are handled on
            // the container, and only the text and color go to btnAction.
            btnAction = itemView.findViewById(R.id.btn_action);
            viewAction = itemView.findViewById(R.id.rl_action);
        }
    }

}
