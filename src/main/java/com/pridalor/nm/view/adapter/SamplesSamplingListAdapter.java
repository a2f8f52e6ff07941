/*
 * Fills a RecyclerView with rows of one or two tappable tiles, each tile built from an entry of
 * the row's "Views" JSON array, and turns a tile tap into one of three listener callbacks.
 * getItemViewType picks the layout from the array length. onCreateViewHolder inflates the matching
 * row and applies the StartupActivity font, alpha and colour helpers, and onBindViewHolder fills
 * in the icon and label and tags each tile with its position. The shared click listener decodes
 * that tag back into a row and a tile, reads the tile's "ButtonAction" from the same data list and
 * hands it to clickSamplingView. The data list is read by position both at bind time and at tap
 * time, so it must still match the adapter's positions when a tap arrives.
 */
package com.pridalor.nm.view.adapter;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//==========================================================================
public class SamplesSamplingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Values of a tile's "ButtonAction" that clickSamplingView maps to listener callbacks; any
     * other string is ignored.
     */
    private static final String ACTION_SEND_OFFER           = "SENDOROFFER";
    private static final String ACTION_PURCHASE_CREDITS     = "PURCHASECREDITS";
    private static final String ACTION_TRANSFER_CREDITS     = "TRANSFERCREDITS";

    /**
     * Callbacks for the three recognised actions; none takes arguments, so the receiver learns
     * only which action was tapped, not which row or tile.
     */
    public interface OnSamplesSamplingListener {
        void onSendOrOffer();
        void onPurchaseCredits();
        void onTransferCredits();
    }

    /**
     * View types returned by getItemViewType: one "Views" entry gives VIEW_SINGLE and two give
     * VIEW_DOUBLE. Any other length, or a failure reading the row, gives VIEW_NONE, which inflates
     * the 0col layout.
     */
    private static final int    VIEW_NONE                   = -1;
    private static final int    VIEW_SINGLE                 = 0;
    private static final int    VIEW_DOUBLE                 = 1;

    private OnSamplesSamplingListener   listener;
    private Typeface                    font;
    /**
     * Row objects, each expected to carry a "Views" array; the constructor stores the caller's
     * list reference, and it is read again by position on every bind and every tap.
     */
    private ArrayList<JSONObject>       data;

    //----------------------------------------------------------------------
    public SamplesSamplingListAdapter(ArrayList<JSONObject> data, Typeface font, OnSamplesSamplingListener listener) {
        this.data               = data;
        this.listener           = listener;
        this.font               = font;
    }

    //----------------------------------------------------------------------
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch inflates a different row layout but runs the same three StartupActivity
        // helpers on the new view tree, so rows of all three types get the font, image alpha and
        // image colour before binding.
        if (viewType == VIEW_SINGLE) {
            View v                  = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_samples_sampling_1col, parent, false);
            StartupActivity.setFontForContainer((ViewGroup) v);
            StartupActivity.setAlphaToImages((ViewGroup) v);
            StartupActivity.setColorToImages((ViewGroup) v);

            return new ViewHolderSamplesSamplingSingle(v);
        }
        else if (viewType == VIEW_DOUBLE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_samples_sampling_2col, parent, false);
            StartupActivity.setFontForContainer((ViewGroup) v);
            StartupActivity.setAlphaToImages((ViewGroup) v);
            StartupActivity.setColorToImages((ViewGroup) v);

            return new ViewHolderSamplesSamplingDouble(v);
        }
        else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_samples_sampling_0col, parent, false);
            StartupActivity.setFontForContainer((ViewGroup) v);
            StartupActivity.setAlphaToImages((ViewGroup) v);
            StartupActivity.setColorToImages((ViewGroup) v);

            return new ViewHolderSamplesSamplingNone(v);
        }
    }

    //----------------------------------------------------------------------
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        try {
            // Read once per bind; an exception here or in any later step is caught at the end, so
            // a malformed row is logged and keeps whatever its recycled views last showed.
            JSONArray jsonData      = data.get(index).getJSONArray("Views");
            // One listener instance serves every tagged tile of this row; it holds no row data
            // itself and relies only on the tag of the tapped view.
            OnOneClickListener listenerOneClick = new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    // Unboxes the Integer stored by setTag during bind.
                    int tagValue = (int) v.getTag();

                    // A tag is the row position times 10 plus the item within that row. For
                    // example, tag 30 gives row 3, item 0, while tags 10 and 11 give items 0 and 1
                    // of row 1.
                    int index = tagValue % 10;
                    // The local index here shadows the bind position. The encoding holds while a
                    // row has fewer than ten tiles, which the one- and two-tile layouts keep.
                    int parentIndex = tagValue / 10;

                    try {
                        // The row is looked up at tap time, not captured at bind, so the tag
                        // resolves against the list's current contents.
                        JSONObject parentRowData = data.get(parentIndex);
                        JSONArray rowItems = parentRowData.getJSONArray("Views");
                        JSONObject rowData = (JSONObject) rowItems.get(index);

                        // A missing "ButtonAction" key throws JSONException, which is logged, and
                        // the tap then does nothing.
                        String action = rowData.getString("ButtonAction");
                        clickSamplingView(action);
                    }
                    catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
            };

            // Any holder that is not the single type is bound through the two-tile branch.
            if (holder instanceof ViewHolderSamplesSamplingSingle) {
                ViewHolderSamplesSamplingSingle holderSingle    = (ViewHolderSamplesSamplingSingle) holder;
                StartupActivity.setAlphaToImages((ViewGroup) holderSingle.itemView);
                StartupActivity.setColorToImages((ViewGroup) holderSingle.itemView);

                // A single row shows only entry 0 of "Views".
                JSONObject      rowData     = (JSONObject) jsonData.get(0);

                // The tint and the image are reapplied on every bind because the holder may have
                // shown another row before.
                ImageViewCompat.setImageTintList(holderSingle.ivIcon, ColorStateList.valueOf(Branding.appDefaultColorDark));

                // 1
                String          imageURL    = rowData.getString("Image");
                Lib.loadImage(holderSingle.ivIcon, imageURL);

                holderSingle.tvLabel.setTypeface(font, Typeface.NORMAL);
                // The regex matches a literal backslash followed by n, so a title holding those
                // two characters between two words is shown on two lines, split with the system
                // line separator.
                String          strTitle    = rowData.getString("Title").replaceAll("\\\\n", System.getProperty("line.separator"));
                holderSingle.tvLabel.setText(strTitle);

                //1
                holderSingle.rlView.setTag(index * 10);
                // The tag is the row position times ten, for tile 0; for row 4 it is 40.
                holderSingle.rlView.setOnClickListener(listenerOneClick);
            }
            else {
                ViewHolderSamplesSamplingDouble holderDouble   = (ViewHolderSamplesSamplingDouble) holder;
                StartupActivity.setAlphaToImages((ViewGroup) holderDouble.itemView);
                StartupActivity.setColorToImages((ViewGroup) holderDouble.itemView);

                JSONObject      rowData     = (JSONObject) jsonData.get(0);

                ImageViewCompat.setImageTintList(holderDouble.ivIcon1, ColorStateList.valueOf(Branding.appDefaultColorDark));

                // 1
                String          imageURL    = rowData.getString("Image");
                Lib.loadImage(holderDouble.ivIcon1, imageURL);

                holderDouble.tvLabel1.setTypeface(font, Typeface.NORMAL);
                String          strTitle    = rowData.getString("Title").replaceAll("\\\\n", System.getProperty("line.separator"));
                holderDouble.tvLabel1.setText(strTitle);

                // 2
                JSONObject      rowData2     = (JSONObject) jsonData.get(1);

                // The second tile repeats the first tile's steps using entry 1 of "Views".
                ImageViewCompat.setImageTintList(holderDouble.ivIcon2, ColorStateList.valueOf(Branding.appDefaultColorDark));

                String          imageURL2   = rowData2.getString("Image");
                Lib.loadImage(holderDouble.ivIcon2, imageURL2);

                holderDouble.tvLabel2.setTypeface(font, Typeface.NORMAL);
                String          strTitle2   = rowData2.getString("Title").replaceAll("\\\\n", System.getProperty("line.separator"));
                holderDouble.tvLabel2.setText(strTitle2);

                //1
                holderDouble.rlView1.setTag(index * 10);
                // The left tile gets position times ten and the right tile one more, so row 2 tags
                // its tiles 20 and 21.
                holderDouble.rlView1.setOnClickListener(listenerOneClick);

                // 2
                holderDouble.rlView2.setTag(index * 10 + 1);
                holderDouble.rlView2.setOnClickListener(listenerOneClick);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------------------
    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter shows no rows instead of failing.
        return (data != null) ? data.size() : 0;
    }

    //----------------------------------------------------------------------
    @Override
    public int getItemViewType(int position) {
        try {
            // A missing or non-array "Views" throws here, and the catch maps that row to
            // VIEW_NONE.
            JSONArray       jsonData    = data.get(position).getJSONArray("Views");

            // Example: a row with three entries fails both checks and returns VIEW_NONE.
            if (jsonData.length() == 1)
                return VIEW_SINGLE;
            else if (jsonData.length() == 2)
                return VIEW_DOUBLE;

            return VIEW_NONE;
        }
        catch (Exception e) {
            e.printStackTrace();
            return VIEW_NONE;
        }
    }

    //----------------------------------------------------------------------
    private void clickSamplingView(String action) {
        // With no listener the tap is dropped; an action that matches none of the three constants
        // falls through the switch without a call.
        if (listener != null) {
            switch (action) {
                case ACTION_SEND_OFFER:         listener.onSendOrOffer(); break;
                case ACTION_PURCHASE_CREDITS:   listener.onPurchaseCredits(); break;
                case ACTION_TRANSFER_CREDITS:   listener.onTransferCredits(); break;
            }
        }
    }

    //----------------------------------------------------------------------
    class ViewHolderSamplesSamplingSingle extends RecyclerView.ViewHolder {

        /**
         * Views of the single-tile layout, looked up once when the holder is created; rlView is
         * the tappable container that receives the tag.
         */
        ImageView           ivIcon;
        TextView            tvLabel;
        RelativeLayout      rlView;

        //----------------------------------------------------------------------
        ViewHolderSamplesSamplingSingle(View iv) {
            super(iv);
            ivIcon              = iv.findViewById(R.id.samplingRowIV);
            tvLabel             = iv.findViewById(R.id.samplingRowTV);
            rlView              = iv.findViewById(R.id.samplingRowRL);
        }

    }

    //----------------------------------------------------------------------
    class ViewHolderSamplesSamplingDouble extends RecyclerView.ViewHolder {

        /**
         * Icon and label for each of the two tiles plus their tappable containers; rlView1 is the
         * left container and rlView2 the right, carrying tags position×10 and position×10+1.
         */
        ImageView           ivIcon1;
        TextView            tvLabel1;
        ImageView           ivIcon2;
        TextView            tvLabel2;
        RelativeLayout      rlView1;
        RelativeLayout      rlView2;

        //----------------------------------------------------------------------
        ViewHolderSamplesSamplingDouble(View iv) {
            super(iv);
            ivIcon1             = iv.findViewById(R.id.samplingRowCol1IV);
            tvLabel1            = iv.findViewById(R.id.samplingRowCol1TV);
            ivIcon2             = iv.findViewById(R.id.samplingRowCol2IV);
            tvLabel2            = iv.findViewById(R.id.samplingRowCol2TV);
            rlView1             = iv.findViewById(R.id.samplingRowCol2LeftRL);
            rlView2             = iv.findViewById(R.id.samplingRowCol2RightRL);
        }

    }

    //----------------------------------------------------------------------
    class ViewHolderSamplesSamplingNone extends RecyclerView.ViewHolder {

        //----------------------------------------------------------------------
        ViewHolderSamplesSamplingNone(View iv) {
            // Has no view fields, so rows of this type show only what the 0col layout inflates.
            super(iv);
        }

    }

}
