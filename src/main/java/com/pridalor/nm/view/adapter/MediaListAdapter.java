/*
 * Shows category rows, each with its text in the branding font and size and an image loaded from a
 * URL, tinted with a dark shade of the accent colour. The list starts empty and is filled by
 * setMediasList. The font is loaded once from the app's assets in the constructor. Tapping a row
 * sends the row's text, and an id taken from its action string, to the listener set by
 * setListener.
 */
package com.pridalor.nm.view.adapter;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.MediaList;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.custom.CustomColor;

import java.util.ArrayList;

public class MediaListAdapter extends RecyclerView.Adapter<MediaListAdapter.CustomViewHolder> {

    public interface MediaListAdapterListener {
        void onClick(String title, String viewType);
    }
    private MediaListAdapterListener listener;
    private final Typeface categoryFont;
    private final ArrayList<MediaList> mediasList = new ArrayList<>();

    public MediaListAdapter(FragmentActivity activity) {
        // Loaded once here and reused for every bound row, instead of being read from the assets
        // on each bind.
        categoryFont =  Typeface.createFromAsset(activity.getAssets(), Branding.mainViewFont);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_media_list, parent, false);

        ViewGroup v = (ViewGroup)view;
        StartupActivity.setFontForContainer(v);
        StartupActivity.setAlphaToImages(v);

        return new CustomViewHolder(view);
    }



    @Override
    public int getItemCount() {
        return mediasList != null ? mediasList.size() : 0;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        MediaList mediaList = mediasList.get(position);
        holder.tvCategoryList.setTypeface(categoryFont);
        holder.tvCategoryList.setTextSize(Branding.mainViewFontSize);
        holder.tvCategoryList.setText(mediaList.getText());


        // Uses the dark variant of the accent colour that CustomColor derives, and applies it as
        // the tint of the category image.
        ImageViewCompat.setImageTintList(holder.ivCategoryList, ColorStateList.valueOf(CustomColor.make(Branding.appAccentColor).getDarkColor()));

        Lib.loadImage(holder.ivCategoryList, mediaList.getImageURL());

        // The lambda captures this bind's MediaList. When the holder is rebound, the click handler
        // is replaced, so a tap always reports the item currently shown in the row.
        holder.itemView.setOnClickListener(v -> {
            sendViewType(mediaList);
        });
    }

    /**
     * A null argument leaves the list empty. In either case the whole list is redrawn.
     */
    public void  setMediasList(ArrayList<MediaList> medias) {
        mediasList.clear();
        if (medias != null) {
            mediasList.addAll(medias);
        }
        notifyDataSetChanged();
    }

    private void sendViewType(MediaList mediaList) {
        // Without a listener a tap does nothing.
        if (listener != null) {
            String action = mediaList.getAction();
            // An action of exactly "media" maps to id "1". For any other action every non-digit
            // character is stripped, so "category_42" becomes "42" and "a1b2" becomes "12".
            String showId = action.equals("media") ? "1" : action.replaceAll("[^0-9]", "");
            listener.onClick(mediaList.getText(), showId);
        }
    }

    public void setListener(MediaListAdapterListener listener) {
        this.listener = listener;
    }

    public static class CustomViewHolder extends  RecyclerView.ViewHolder{

        ImageView ivCategoryList;
        TextView tvCategoryList;

        CustomViewHolder(View itemView) {
            super(itemView);
            this.tvCategoryList = itemView.findViewById(R.id.tv_category_list);
            this.ivCategoryList = itemView.findViewById(R.id.iv_category_list);
        }
    }

}
