/*
 * Shows member rows with a name, a state icon, history texts and a follow-up reminder, and reports
 * taps to one MemberListAdapterListener, tagged with a MemberActions value. In normal mode,
 * tapping a row toggles selectedPos, which greys that row and opens its extra panel. In normal
 * mode the icons and follow-up text ask the listener to change state, share, show details or set a
 * follow-up, and a long press asks for deletion. In edit mode each of these taps instead toggles
 * the item's checked flag through setCheck, and the check icon is shown. enableEditMode, checkAll,
 * setSelectedPos and setMemberList change this shared state and redraw the whole list.
 */
package com.pridalor.nm.view.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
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
import com.pridalor.nm.helper.ProspectStateHelper;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.ProspectState;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.StartupActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.ViewHolderMember> {

    /**
     * Filled only by setMemberList. The items in it are changed in place when their checked flags
     * are set.
     */
    private ArrayList<MemberItem> memberList = new ArrayList<>();
    /**
     * The index of the one expanded row, or -1 when no row is expanded.
     */
    private int selectedPos = -1;
    private FragmentActivity activity;
    private MemberListAdapterListener listener;
    /**
     * When true, the row controls toggle the check flags instead of sending their normal actions.
     */
    private boolean editModeEnabled;

    public MemberListAdapter(FragmentActivity activity, MemberListAdapterListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public ViewHolderMember onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(com.pridalor.nm.R.layout.row_item_member, parent, false);
        ViewGroup v = (ViewGroup) view;
        StartupActivity.setFontForContainer(v);
        StartupActivity.setAlphaToImages(v);

        return new ViewHolderMember(view);
    }

    @Override
    public void onBindViewHolder(ViewHolderMember holder, int position) {
        // Any exception while binding is printed and swallowed, so a failing row is left partly
        // bound instead of stopping the list.
        try {

            final MemberItem memberItem = memberList.get(position);

            StartupActivity.setAlphaToImages((ViewGroup) holder.mainView);

            ImageViewCompat.setImageTintList(holder.ivMore, ColorStateList.valueOf(Branding.appDefaultColorDark));
            StartupActivity.setColorToImage(holder.ivMore);

            ImageViewCompat.setImageTintList(holder.ivDetails, ColorStateList.valueOf(Branding.appDefaultColorDark));
            StartupActivity.setColorToImage(holder.ivDetails);

            try {
                // Cancels any Picasso load still pending for this recycled view, so a previous
                // member's image cannot arrive late and replace this one. The default icon is then
                // shown until the new load finishes.
                Picasso.get().cancelRequest(holder.ivState);
                holder.ivState.setImageResource(R.drawable.ic_person_icon);
                ProspectState prospectState = ProspectStateHelper.getInstance().getProspectStateByValue(memberItem.getState());

                // A remote image takes precedence over a drawable resource, and -1 means no
                // drawable. If neither is set, the default person icon stays.
                if (prospectState.getImage() != null) {
                    Picasso.get().load(prospectState.getImage()).into(holder.ivState);
                }
                else if (prospectState.getImageDrawable() != -1) {
                    Picasso.get().load(prospectState.getImageDrawable()).into(holder.ivState);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            holder.tvName.setText(String.format("%s %s", memberItem.getFirstName(), memberItem.getLastName()));

            // Each field is set in both branches so a recycled row never keeps the previous
            // member's text. Status text is cleared when it is null or empty; the other two texts
            // are cleared only when null.
            if (!(memberItem.getMemberHistoryStatusText() != null && memberItem.getMemberHistoryStatusText().length() > 0)) {
                holder.tvHistoryStatus.setText("");
            }
            else {
                holder.tvHistoryStatus.setText(memberItem.getMemberHistoryStatusText());
            }

            if (!(memberItem.getMemberHistoryText() != null)) {
                holder.historyTV.setText("");
            }
            else {
                holder.historyTV.setText(memberItem.getMemberHistoryText());
            }

            if (!(memberItem.getMemberHistoryDateText() != null)) {
                holder.tvHistoryStatusDate.setText("");
            }
            else {
                holder.tvHistoryStatusDate.setText(memberItem.getMemberHistoryDateText());
            }

            // With no reminder, the row shows the label plus "none set" in black and allows
            // force-dark to recolour it on API 29 and up. With a reminder, it shows the reminder
            // time in dark red, which is lightened when the app's dark mode is on. Force-dark is
            // turned off for that case so the system does not recolour the red again.
            if (memberItem.getReminderScheduleDateTimeStr() == null ) {
                holder.tvFollowUp.setText(String.format("%s %s", LocStringUtil.getString(activity, R.string.PROSPECT_FOLLOW_UP), LocStringUtil.getString(activity,R.string.PROSPECT_FOLLOW_UP_NONE_SET)));
                holder.tvFollowUp.setTextColor(Color.BLACK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    holder.tvFollowUp.setForceDarkAllowed(true);
                }
            }
            else {
                holder.tvFollowUp.setText(String.format("%s %s", LocStringUtil.getString(activity, R.string.PROSPECT_FOLLOW_UP), memberItem.getReminderScheduleDateTimeStr()));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    holder.tvFollowUp.setForceDarkAllowed(false);
                }

                if (Globals.isDarkModeEnabled) {
                    holder.tvFollowUp.setTextColor(Lib.makeLightColor(ContextCompat.getColor(activity, R.color.darkRed)));
                } else {
                    holder.tvFollowUp.setTextColor(ContextCompat.getColor(activity, R.color.darkRed));
                }
            }

            // The expanded row gets a grey background and a wrap-content panel. Every other row
            // gets a zero-height panel, which hides it while keeping it in the layout. Both
            // branches are needed because holders are recycled between positions.
            if (selectedPos == position) {
                holder.mainView.setBackgroundColor(activity.getResources().getColor(R.color.selectGray));

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.parentViewMore.getLayoutParams();
                lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                holder.parentViewMore.setLayoutParams(lp);
            } else {
                holder.mainView.setBackgroundColor(Color.WHITE);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.parentViewMore.getLayoutParams();
                lp.height = 0;
                holder.parentViewMore.setLayoutParams(lp);
            }

            // In edit mode the check icon shows the item's checked flag. Outside edit mode the
            // icon is removed from the layout.
            if (editModeEnabled) {
                holder.ivEditCheck.setVisibility(View.VISIBLE);
                ImageViewCompat.setImageTintList(holder.ivEditCheck, ColorStateList.valueOf(Branding.appDefaultColorDark));
                StartupActivity.setColorToImage(holder.ivEditCheck);

                if (memberItem.isChecked()) {
                    holder.ivEditCheck.setImageResource(R.drawable.ic_active_checkmark);
                }
                else {
                    holder.ivEditCheck.setImageResource(R.drawable.ic_non_selected);
                }
            }
            else {
                holder.ivEditCheck.setVisibility(View.GONE);
            }

            // Each listener captures the position and item from this bind. They stay correct
            // because every change to selectedPos, the edit mode or the list redraws the rows and
            // rebinds new listeners.
            holder.ivState.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    if (editModeEnabled) {
                        setCheck(memberItem, position);
                    }
                    else {
                        if (listener != null) {
                            listener.onMember(memberItem, position, MemberActions.CHANGE_STATE);
                        }
                    }
                }
            });

            holder.mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editModeEnabled) {
                        setCheck(memberItem, position);
                    }
                    else {
                        // Tapping the expanded row collapses it, and tapping any other row moves
                        // the expansion there. A full redraw is needed so both the old row and the
                        // new row update. The listener is told after the redraw is requested.
                        if (position == selectedPos ) {
                            selectedPos = -1;
                        }
                        else {
                            selectedPos = position;
                        }
                        notifyDataSetChanged();

                        if(listener != null) {
                            listener.onMember(memberItem, position, MemberActions.CHANGED_SELECTED_POS);
                        }

                    }
                }
            });

            holder.mainView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long press asks for deletion only outside edit mode, where the press is
                    // reported as consumed. In edit mode it returns false.
                    if (!editModeEnabled) {
                        if (listener != null) {
                            listener.onMember(memberItem, position, MemberActions.DELETE_MEMBER);
                        }
                        return true;
                    }
                    return false;
                }
            });

            holder.ivMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editModeEnabled) {
                        setCheck(memberItem, position);
                    }
                    else {
                        if (listener != null) {
                                listener.onMember(memberItem, position, MemberActions.SHOW_SHARE);
                        }
                    }
                }
            });

            holder.ivDetails.setOnClickListener(new View.OnClickListener()          {
                @Override
                public void onClick(View v) {

                    if (editModeEnabled) {
                        setCheck(memberItem, position);
                    }
                    else {
                        if (listener != null) {
                            listener.onMember(memberItem, position, MemberActions.SHOW_DETAILS);
                        }
                    }
                }
            });

            holder.tvFollowUp.setOnClickListener(new OnOneClickListener()          {
                @Override
                public void onOneClick(View v) {

                    if (editModeEnabled) {
                        setCheck(memberItem, position);
                    }
                    else {
                        if (listener != null) {
                            listener.onMember(memberItem, position, MemberActions.SET_FOLLOW_UP);
                        }
                    }
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return memberList !=null ? memberList.size(): 0;
    }

    /**
     * Flips the flag on the shared item and redraws only this row, so its check icon updates. The
     * listener then receives CHECK with the item, whose flag now holds the new state.
     */
    private void setCheck(MemberItem memberItem, int position) {
        if (memberItem.isChecked()) {
            memberItem.setChecked(false);
        }
        else {
            memberItem.setChecked(true);
        }

        memberList.set(position, memberItem);
        notifyItemChanged(position);

        if(listener != null) {
            listener.onMember(memberItem, position, MemberActions.CHECK);
        }
    }

    /**
     * Leaving edit mode clears every check. Entering edit mode collapses the expanded row, so the
     * extra panel and the check icons are never shown together.
     */
    public void enableEditMode(boolean isEnabled) {
        editModeEnabled = isEnabled;

        if (!editModeEnabled) {
            for (MemberItem memberItem: memberList) {
                memberItem.setChecked(false);
            }
        }
        else {
            selectedPos = -1;
        }
        notifyDataSetChanged();
    }

    /**
     * Items are checked only in edit mode, but the list is redrawn in either case.
     */
    public void checkAll() {
        if (editModeEnabled) {
            for (MemberItem memberItem: memberList) {
                memberItem.setChecked(true);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * No range check is made. Any value that matches no bound position, such as -1, leaves every
     * row collapsed.
     */
    public void setSelectedPos(int pos) {
        selectedPos = pos;
        notifyDataSetChanged();
    }

    /**
     * Copies the elements into the adapter's own list. selectedPos is not reset here, so the same
     * index stays expanded after the list is replaced.
     */
    public void setMemberList(ArrayList<MemberItem> arrayList) {
        memberList.clear();
        memberList.addAll(arrayList);
        notifyDataSetChanged();
    }

    /**
     * Tells the listener which control produced a report. CHECK comes only from setCheck, and
     * CHANGED_SELECTED_POS comes only from a tap on the row in normal mode.
     */
    public enum MemberActions {
        CHANGE_STATE,
        DELETE_MEMBER,
        SHOW_DETAILS,
        SHOW_SHARE,
        CHECK,
        SET_FOLLOW_UP,
        CHANGED_SELECTED_POS
    }

    public interface MemberListAdapterListener {
        void onMember(MemberItem memberItem, int pos, MemberActions action);
    }

    /**
     * Looks up the row's views once per inflated row, so binding does not search the layout again.
     */
    static class ViewHolderMember extends RecyclerView.ViewHolder {

        ImageView ivState;
        TextView tvName;
        TextView tvFollowUp;
        TextView tvHistoryStatus;
        TextView tvHistoryStatusDate;
        TextView tvHistoryTitleLabel;
        TextView historyTV;
        ImageView ivDetails;
        RelativeLayout parentViewMore;
        ImageView ivMore;
        ImageView ivEditCheck;
        RelativeLayout nonEditParentView;
        View mainView;

        ViewHolderMember(View itemView) {
            super(itemView);
            this.ivState = itemView.findViewById(R.id.memberListPhotoIV);
            this.tvName = itemView.findViewById(R.id.memberListNameTV);

            this.tvHistoryStatus = itemView.findViewById(R.id.memberListHistoryStatusTV);
            this.tvHistoryStatusDate = itemView.findViewById(R.id.memberListHistoryStatusDateTV);
            this.tvFollowUp = itemView.findViewById(R.id.memberListFollowUpTV);
            this.tvHistoryTitleLabel = itemView.findViewById(R.id.memberListHistoryTitleTV);
            this.historyTV = itemView.findViewById(R.id.memberListHistoryHistoryTV);

            this.parentViewMore = itemView.findViewById(R.id.memberListSelectRL);
            this.ivMore = itemView.findViewById(R.id.memberListMoreIV);
            this.ivDetails = itemView.findViewById(R.id.memberListEditModeIV);
            this.ivEditCheck = itemView.findViewById(R.id.memberListRowEditModeIV);

            this.nonEditParentView = itemView.findViewById(R.id.memberListRowNonEditModeRL);
            // The root row view, used for the background colour and for the row's click and
            // long-press handlers.
            this.mainView = itemView;
        }
    }
}
