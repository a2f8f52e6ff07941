/*
 * Shows events in a recycler and, in list view, puts a header row above each calendar day. When
 * Globals.eventListViewType is VIEW_LIST, the constructor builds header items, appends them to the
 * given list and sorts it with EventItemComparator. A non-null list is kept by reference, so this
 * changes the caller's list. getItemViewType uses each item's headerRow flag to choose the header
 * or event layout and holder. Taps and long presses on event rows go to the listener through
 * ViewHolderList, which looks up the adapter position at click time.
 */
package com.pridalor.nm.view.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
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
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.helper.comparators.EventItemComparator;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.EventItem;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.custom.CustomColor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class EventListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    public interface EventListAdapterListener{
        void onEventSelected(EventItem item, Gesture gesture);
    }
    public enum  Gesture {
        SINGLE_CLICK,
        LONG_CLICK
    }
    private List<EventItem> list;
    private EventListAdapterListener listener;
    private FragmentActivity activity;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dayFormat;
    private Typeface font;
    private Typeface fontB;
    /**
     * View type values returned by getItemViewType and checked in onCreateViewHolder.
     */
    private static final int VIEW_HEADER = 0;
    private static final int VIEW_ITEM = 1;

    public EventListAdapter(FragmentActivity activity, List<EventItem> list, EventListAdapterListener listener) {
        this.activity = activity;

        this.list = list;
        this.listener = listener;
        if (list==null) this.list = new ArrayList<>();

        // The time is in 12-hour form with an AM/PM marker, e.g. "02:05 PM"; the header shows the
        // full weekday, full month name, day of month and year.
        timeFormat = new SimpleDateFormat("hh:mm a", Lib.getLocale());
        dayFormat = new SimpleDateFormat("EEEE, MMMM d yyyy", Lib.getLocale());

        if (Globals.eventListViewType == Types.ViewType.VIEW_LIST)
        {
            List<EventItem> newList = new ArrayList<>();

            if (this.list != null && this.list.size() > 0)
            {
                EventItem firstItem = this.list.get(0);

                // Insert one header row per day, unless headers were already added
                if (firstItem != null && !firstItem.headerRow)
                {
                    // Clears any leftover header flags before headers are generated.
                    for(EventItem item : this.list)
                    {
                        item.headerRow = false;
                    }

                    Calendar rowDate = null;

                    for(EventItem item : this.list)
                    {
                        // Only the previous header's day is compared, so one header per day
                        // depends on the list already being in date order. Example: events on day
                        // A at 9:00 and 15:00, then day B at 10:00, add two headers, one for A and
                        // one for B.
                        if (rowDate != null && rowDate.compareTo(Lib.cloneOnlyDate(item.getDate())) == 0)
                        {
                            item.headerRow = false;
                            continue;
                        }

                        // A header is a fresh EventItem carrying only the Lib.cloneOnlyDate value,
                        // the same value used in the comparison above.
                        EventItem headerItem = new EventItem();
                        headerItem.setDate(Lib.cloneOnlyDate(item.getDate()));
                        headerItem.headerRow = true;

                        newList.add(headerItem);

                        rowDate = (Calendar)headerItem.getDate().clone();
                    }

                    // Headers are first collected and then appended, because adding to this.list
                    // while looping over it would throw ConcurrentModificationException; the sort
                    // then places them among the events.
                    this.list.addAll(newList);

                    Collections.sort(this.list, new EventItemComparator());
                }
            }
        }

        // Both fonts are loaded from assets once per adapter and reused on every bind.
        this.font = Typeface.createFromAsset(activity.getAssets(), Branding.appFont);
        this.fontB = Typeface.createFromAsset(activity.getAssets(), Branding.appFontBold);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_HEADER){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_header_event, parent, false);

            StartupActivity.setFontForContainer((ViewGroup) view);
            StartupActivity.setAlphaToImages((ViewGroup) view);

            return new ViewHolderHeader(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_event, parent, false);

        StartupActivity.setFontForContainer((ViewGroup) view);
        StartupActivity.setAlphaToImages((ViewGroup) view);

        return new ViewHolderList(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final EventItem item = list.get(position);

        if (holder instanceof ViewHolderList)
        {
            ViewHolderList viewHolderList = (ViewHolderList) holder;
            StartupActivity.setAlphaToImages((ViewGroup) viewHolderList.parentView);

            // The title colour is reset on every bind before the owner branch can change it,
            // because holders are recycled.
            viewHolderList.eventListTitleTV.setTextColor(CustomColor.make(Branding.appDefaultColor).getLightColor());

            viewHolderList.eventListTimeTV.setTypeface(font, Typeface.NORMAL);
            if (item.getDate() != null) viewHolderList.eventListTimeTV.setText(timeFormat.format(item.getDate().getTime()));

            // A corporate event gets a bold title, but the attending branch below switches it back
            // to normal; an owned event keeps the bold.
            if (item.isCorporate()) viewHolderList.eventListTitleTV.setTypeface(fontB, Typeface.BOLD);
            else viewHolderList.eventListTitleTV.setTypeface(font, Typeface.NORMAL);

            try
            {
                // Html.fromHtml renders markup in the title; a null title clears the text so a
                // recycled row does not show stale text.
                if(item.title!=null) viewHolderList.eventListTitleTV.setText(Html.fromHtml(item.title));
                else viewHolderList.eventListTitleTV.setText("");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Ownership is checked first, so an owned event shows the red dot even if it is also
            // attended.
            if (item.isOwner())
            {
                viewHolderList.ivIcon.setVisibility(View.VISIBLE);
                viewHolderList.ivIcon.setImageResource(R.drawable.ic_dot);
                int colorFont = ContextCompat.getColor(activity, R.color.darkRed);
                ImageViewCompat.setImageTintList(viewHolderList.ivIcon, ColorStateList.valueOf(CustomColor.make(colorFont).getLightColor()));

                viewHolderList.eventListTitleTV.setTextColor(CustomColor.make(Color.RED).getLightColor());
            }
            else if (item.isAttending())
            {
                viewHolderList.ivIcon.setVisibility(View.VISIBLE);
                viewHolderList.ivIcon.setImageResource(R.drawable.ic_event_attending);
                // The tint is cleared so a red tint left by an owner row does not carry over to
                // the attending icon.
                ImageViewCompat.setImageTintList(viewHolderList.ivIcon, null);

                viewHolderList.eventListTitleTV.setTextColor(CustomColor.make(Branding.appDefaultColor).getLightColor());
                viewHolderList.eventListTitleTV.setTypeface(font, Typeface.NORMAL);
            }
            else viewHolderList.ivIcon.setVisibility(View.GONE);
        }
        else
        {
            ViewHolderHeader viewHolderHeader = (ViewHolderHeader) holder;
            StartupActivity.setAlphaToImages((ViewGroup) viewHolderHeader.parentView);

            // A header with no date shows an empty string.
            String dateString = item.getDate() != null ? dayFormat.format(item.getDate().getTime()) : "";
            viewHolderHeader.eventListTimeTV.setTypeface(fontB);
            viewHolderHeader.eventListTimeTV.setText(dateString);


            viewHolderHeader.eventListTimeTV.setTextColor(CustomColor.make(Color.WHITE).getDarkColor());
            viewHolderHeader.eventListHeaderRowRL.setBackgroundColor(CustomColor.make(Branding.appDefaultColor).getDarkColor());
        }
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The headerRow flag alone decides which layout and holder each position gets.
        return list.get(position).headerRow ? VIEW_HEADER : VIEW_ITEM;
    }

    public static class ViewHolderHeader extends RecyclerView.ViewHolder{
        RelativeLayout eventListHeaderRowRL;
        TextView eventListTimeTV;

        View parentView;

        ViewHolderHeader(View itemView) {
            super(itemView);
            parentView = itemView;

            eventListHeaderRowRL = itemView.findViewById(R.id.eventListHeaderRowRL);

            eventListTimeTV = itemView.findViewById(R.id.eventListHeaderRowDayTV);
        }
    }

    /**
     * An inner (non-static) class so the click handlers can reach the adapter's list and listener.
     */
    public class ViewHolderList extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        TextView eventListTimeTV;
        TextView eventListTitleTV;
        ImageView ivIcon;

        View parentView;

        ViewHolderList(View view) {
            super(view);
            parentView = view;

            eventListTimeTV = view.findViewById(R.id.eventListTimeTV);
            eventListTitleTV = view.findViewById(R.id.eventListTitleTV);
            ivIcon = view.findViewById(R.id.eventListIconIV);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time; NO_POSITION occurs while the item is being
            // removed or the adapter is being updated, and such clicks are ignored.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) listener.onEventSelected(list.get(position), Gesture.SINGLE_CLICK);
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) listener.onEventSelected(list.get(position), Gesture.LONG_CLICK);
            return true;
        }
    }
}
