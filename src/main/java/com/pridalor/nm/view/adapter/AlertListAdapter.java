/*
 * Binds alert items to recycler rows and reports taps and long presses to a listener. Each item is
 * drawn either as a regular alert row or as a "more alerts" row. setList copies the caller's items
 * into the adapter's own list. enableEditMode and checkAll change the shared edit flag and the
 * items' checked state, then rebind every row. onBindViewHolder reads that flag on each bind to
 * show checkmarks and indent the content. In edit mode a tap toggles the item's check instead of
 * reaching the listener. Banner sizes depend on screen dimensions that are measured once and then
 * cached.
 */
package com.pridalor.nm.view.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.AlertItem;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.custom.CustomColor;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class AlertListAdapter extends RecyclerView.Adapter<AlertListAdapter.ViewHolderAlert> {

    public interface AlertListAdapterListener {
        void onAlertSelected(AlertItem item, int pos, Gesture gesture);
    }

    public enum Gesture {
        SINGLE_CLICK,
        LONG_CLICK
    }

    /**
     * The adapter owns this list: setList copies into it, so later changes to the caller's list
     * are not shown until setList is called again.
     */
    private ArrayList<AlertItem> list = new ArrayList<>();
    private AlertListAdapterListener listener;
    /**
     * The click listeners read this field when the click happens, not when the row is bound, so a
     * mode change affects rows that are already on screen.
     */
    private boolean isEditMode;

    private SimpleDateFormat expireFormatUSA, expireFormatNonUSA;
    /**
     * getAlertRowBannerSize fills these screen dimensions lazily; both being 0 means they have not
     * been measured yet.
     */
    private FragmentActivity activity; private int screenWidth= 0, screenHeight = 0;

    public AlertListAdapter(FragmentActivity activity, AlertListAdapterListener listener) {
        this.activity = activity;
        this.listener = listener;

        // The two formats differ only in field order: 14 March becomes "3/14" in USA order and
        // "14/3" otherwise; getExpiredString picks one through Lib.isLanguageEN().
        expireFormatUSA = new SimpleDateFormat("M/d", Lib.getLocale());
        expireFormatNonUSA = new SimpleDateFormat("d/M", Lib.getLocale());
    }

    @Override
    public ViewHolderAlert onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_alert, parent, false);

        // Font and alpha are applied once per inflated view; holders are reused afterwards, so
        // this is not repeated for each item.
        StartupActivity.setFontForContainer((ViewGroup) view);
        StartupActivity.setAlphaToImages((ViewGroup) view);
        
        return new ViewHolderAlert(view);
    }

    @Override
    public void onBindViewHolder(ViewHolderAlert holder, int position) {
        // Any exception while binding is printed and swallowed, so the row keeps whatever the
        // recycled holder had set up to that point.
        try {
            final AlertItem alertItem = list.get(position);

            StartupActivity.setAlphaToImages((ViewGroup) holder.itemView);
            // The arrow tint is set again on every bind because holders are recycled between
            // items.
            ImageViewCompat.setImageTintList(holder.ivRow, ColorStateList.valueOf(Branding.appDefaultColorDark));
            StartupActivity.setColorToImage(holder.ivRow);

            // A "more alerts" row only makes moreTV visible, and its tap loads older alerts.
            // Title, date and banner are not touched for it.
            if (!alertItem.moreAlertsItem)
            {
                holder.moreTV.setVisibility(View.GONE);
                // INVISIBLE, unlike GONE, keeps the icon's space, so read and unread rows keep the
                // same text alignment.
                if (alertItem.getStatus() == Types.AlertStatusType.UNREAD) holder.iconStatusIV.setVisibility(View.VISIBLE);
                else holder.iconStatusIV.setVisibility(View.INVISIBLE);

                StartupActivity.setColorToImage(holder.iconStatusIV);

                holder.titleTV.setText(alertItem.title);
                holder.descTV.setText(alertItem.text);

                if(alertItem.isPinToTopInApp())
                {
                    holder.dateTV.setText("");
                    holder.dateTV.setVisibility(View.INVISIBLE);
                }
                else
                {
                    // PrettyTime formats the creation time relative to the current moment, as a
                    // phrase such as "2 hours ago".
                    PrettyTime p = new PrettyTime();
                    holder.dateTV.setText(p.format(alertItem.getCreateDate()));
                    holder.dateTV.setVisibility(View.VISIBLE);
                }

                final Calendar rightNow = (Calendar) Calendar.getInstance().clone();
                rightNow.add(Calendar.HOUR, 1);

                // Without an expiry date the label is cleared, so a recycled holder does not keep
                // another alert's expiry text.
                if (alertItem.getExpireDate() != null)
                {
                    String expiredString = getExpiredString(alertItem.getExpireDate());

                    holder.expireTV.setText(expiredString);
                    int fontColor = ContextCompat.getColor(activity, R.color.darkRed);
                    holder.expireTV.setTextColor(CustomColor.make(fontColor).getLightColor());
                }
                else holder.expireTV.setText("");

                // Edit mode shifts the row content and the banner right by the same 36dp to leave
                // room for the checkbox image. The margin is set back to 0 outside edit mode
                // because recycled holders keep their old layout params.
                RelativeLayout.LayoutParams nonEditModeLayoutParams = (RelativeLayout.LayoutParams) holder.alertListRowNonEditModeRL.getLayoutParams();

                if (isEditMode)
                {
                    holder.alertListRowEditModeIV.setVisibility(View.VISIBLE);

                    ImageViewCompat.setImageTintList(holder.alertListRowEditModeIV, ColorStateList.valueOf(Branding.appDefaultColorDark));
                    StartupActivity.setColorToImage(holder.alertListRowEditModeIV);

                    if (alertItem.isChecked()) holder.alertListRowEditModeIV.setImageResource(R.drawable.ic_active_checkmark);
                    else holder.alertListRowEditModeIV.setImageResource(R.drawable.ic_non_selected);

                    nonEditModeLayoutParams.leftMargin = Lib.convertDpToPixel(activity, 36f);
                }
                else
                {
                    nonEditModeLayoutParams.leftMargin = 0;
                    holder.alertListRowEditModeIV.setVisibility(View.INVISIBLE);
                }

                holder.alertListRowNonEditModeRL.setLayoutParams(nonEditModeLayoutParams);

                RelativeLayout.LayoutParams bannerIVLayoutParams = (RelativeLayout.LayoutParams) holder.bannerIV.getLayoutParams();

                if (isEditMode) bannerIVLayoutParams.leftMargin = Lib.convertDpToPixel(activity, 36f);
                else bannerIVLayoutParams.leftMargin = 0;

                holder.bannerIV.setLayoutParams(bannerIVLayoutParams);

                if (alertItem.bannerFilename != null)
                {
                    // Each of the three colour components is printed as two hex digits, e.g. [255,
                    // 128, 0] gives "#ff8000"; the components must be in the range 0 to 255 for
                    // parseColor to accept the string.
                    String hexColor = String.format("#%02x%02x%02x", alertItem.getBannerRowColor().get(0), alertItem.getBannerRowColor().get(1), alertItem.getBannerRowColor().get(2));
                    holder.itemView.setBackgroundColor(Color.parseColor(hexColor));

                    List<Integer> bannerSize = getAlertRowBannerSize(alertItem);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.bannerIV.getLayoutParams();
                    layoutParams.width = bannerSize.get(0);
                    layoutParams.height = bannerSize.get(1);

                    holder.bannerIV.setLayoutParams(layoutParams);

                    // Picasso resizes the decoded bitmap to 67x100 px; this is separate from the
                    // view size set just above.
                    Picasso.get().load(alertItem.bannerFilename).resize(67, 100).into(holder.bannerIV);
                }
                else
                {
                    // With no banner, the background, the image and the size are all reset, so a
                    // recycled holder does not show the previous alert's banner.
                    holder.itemView.setBackgroundColor(Color.WHITE);
                    holder.bannerIV.setImageBitmap(null);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.bannerIV.getLayoutParams();
                    layoutParams.width = 0;
                    layoutParams.height = 0;

                    holder.bannerIV.setLayoutParams(layoutParams);
                }

                // The click listener keeps the bound position and looks the item up in list when
                // the click happens.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isEditMode) setCheck(alertItem, position);
                        else if (listener != null) listener.onAlertSelected(list.get(position), position, Gesture.SINGLE_CLICK);
                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!isEditMode)
                        {
                            if (listener != null) listener.onAlertSelected(list.get(position), position, Gesture.LONG_CLICK);
                        }
                        // Returning true consumes the long press, so a plain click is not also
                        // fired; in edit mode the long press does nothing.
                        return true;
                    }
                });
            }
            else {
                holder.moreTV.setVisibility(View.VISIBLE);
                holder.iconStatusIV.setVisibility(View.INVISIBLE);
                // This row passes the captured item. The long-press handler is removed so that a
                // holder recycled from a regular row does not keep that row's handler.
                holder.itemView.setOnClickListener(v -> listener.onAlertSelected(alertItem, position, Gesture.SINGLE_CLICK));
                holder.itemView.setOnLongClickListener(null);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    /**
     * Toggles the item in place and rebinds only that row, which updates its checkmark image.
     */
    private void setCheck(AlertItem item, int pos) {
        if (item.isChecked()) item.setChecked(false);
        else item.setChecked(true);

        list.set(pos, item);
        notifyItemChanged(pos);
    }

    /**
     * Leaving edit mode clears every check, so the next edit session starts with nothing selected;
     * a full rebind shows or hides the checkbox on every row.
     */
    public void enableEditMode(boolean enable) {
        isEditMode = enable;

        if (!enable)
        {
            for (AlertItem item : list) item.setChecked(false);
        }

        notifyDataSetChanged();
    }

    /**
     * Items are checked only in edit mode, but all rows are rebound either way.
     */
    public void checkAll() {
        if (isEditMode) for (AlertItem item : list) item.setChecked(true);

        notifyDataSetChanged();
    }

    public void setList(ArrayList<AlertItem> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Returns "" when the expiry is already past. Otherwise it returns the localized short label
     * plus the month/day date: an English setting with expiry on 14 March gives "<label> 3/14".
     */
    private String getExpiredString(Calendar expiredAt) {
        Calendar today = Calendar.getInstance();
        if (expiredAt.getTime().before(today.getTime())) return "";

        SimpleDateFormat formatter = Lib.isLanguageEN() ? expireFormatUSA : expireFormatNonUSA;

        String expiredString = LocStringUtil.getString(activity, R.string.EXPIRE_SHORT_LBL_TAG) + " " + formatter.format(expiredAt.getTime());

        return expiredString;
    }

    // Scales the banner to screen width, capping its height at 20% of the screen height.
    private List<Integer> getAlertRowBannerSize(AlertItem alertItem) {
        if (screenHeight == 0 && screenWidth == 0)
        {
            Display display = activity.getWindowManager().getDefaultDisplay();
            screenWidth = Lib.getWidth(display);
            screenHeight = Lib.getHeight(display);
        }

        int bannerWidth_toSet = screenWidth;
        // Example: a 600x300 banner on a 1080x1920 screen gives a height of 300*1080/600 = 540.
        // The cap is 0.2*1920 = 384, so the height becomes 384 and the width 384*600/300 = 768.
        // Integer division truncates, and a bannerWidth of 0 throws ArithmeticException, which the
        // catch in onBindViewHolder swallows.
        int bannerHeight_toSet = alertItem.bannerHeight * screenWidth / alertItem.bannerWidth;

        if (bannerHeight_toSet > screenHeight * 0.2f)
        {
            bannerHeight_toSet = (int) (screenHeight * 0.2f);
            bannerWidth_toSet = bannerHeight_toSet * alertItem.bannerWidth / alertItem.bannerHeight;
        }

        List<Integer> widthHeightList = new ArrayList<>(Arrays.asList(bannerWidth_toSet, bannerHeight_toSet));

        return widthHeightList;
    }

    /**
     * Looks up the row's child views once per inflated layout; mainView is the same view as
     * itemView.
     */
    static class ViewHolderAlert extends RecyclerView.ViewHolder {
        ImageView ivRow, iconStatusIV, alertListRowEditModeIV, bannerIV;
        TextView titleTV, descTV, dateTV, expireTV, moreTV; View mainView;

        RelativeLayout alertListRowNonEditModeRL;

        ViewHolderAlert(View view) {
            super(view);
            ivRow = view.findViewById(R.id.ic_small_arrow_iv);
            iconStatusIV = view.findViewById(R.id.alertListIconStatusIV);
            titleTV = view.findViewById(R.id.alertListTitleTV);
            descTV = view.findViewById(R.id.alertListDescTV);
            dateTV = view.findViewById(R.id.alertListDateTV);
            expireTV = view.findViewById(R.id.alertListExpireTV);
            moreTV = view.findViewById(R.id.alertListMoreTV);
            alertListRowEditModeIV = view.findViewById(R.id.alertListRowEditModeIV);
            alertListRowNonEditModeRL = view.findViewById(R.id.alertListRowNonEditModeRL);
            bannerIV = view.findViewById(R.id.alertListBannerIV);
            mainView = itemView;
        }
    }
}
