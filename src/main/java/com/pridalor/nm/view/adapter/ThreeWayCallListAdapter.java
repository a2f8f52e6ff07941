/*
 * Shows the fragment's filteredThreeWayCallList as RecyclerView rows. The adapter reads that list
 * from the fragment on every call and keeps no copy, so changes reach the screen only once the
 * adapter is notified. Each row shows a name, a status and an "added" date, with the day and month
 * in an order picked by language. A button toggles the item's waitingForCallResponse and
 * requestStatus flags and asks the fragment to request or cancel a call; the next bind turns those
 * flags into message text, a progress bar and a button label. A long press hands the row's item to
 * the listener.
 */
package com.pridalor.nm.view.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.ThreeWayCallItem;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.ThreeWayCallListFragment;
import com.pridalor.nm.view.custom.CustomColor;

import java.text.SimpleDateFormat;

public class ThreeWayCallListAdapter extends RecyclerView.Adapter<ThreeWayCallListAdapter.ViewHolderThreeWayCall> {

    private FragmentActivity activity;
    private ThreeWayCallListFragment threeWayCallListFragment;
    private ThreeWayCallListAdapterListener listener;
    /**
     * Set once in the constructor, so a later language change does not reorder it: day 4 of month
     * 7 prints as 07/04/yyyy in English and as 04/07/yyyy otherwise.
     */
    private SimpleDateFormat mdyFormat;

    /**
     * Called from a row's long press with the item at that row's current adapter position.
     */
    public interface ThreeWayCallListAdapterListener {
        void onThreeWayCallItemSelected(ThreeWayCallItem threeWayCallItem);
    }

    public ThreeWayCallListAdapter(FragmentActivity activity, ThreeWayCallListFragment threeWayCallListFragment, ThreeWayCallListAdapterListener listener) {
        this.activity = activity;
        this.threeWayCallListFragment = threeWayCallListFragment;
        this.listener = listener;
        if (Lib.isLanguageEN()) {
            mdyFormat = new SimpleDateFormat("MM/dd/yyyy", Lib.getLocale());
        } else {
            mdyFormat = new SimpleDateFormat("dd/MM/yyyy", Lib.getLocale());
        }
    }

    @NonNull
    @Override
    public ViewHolderThreeWayCall onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches rows itself; the parent is passed
        // only so the layout params resolve.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_three_way_call, parent, false);
        // Font and image alpha are applied once per created holder, not on each bind, so recycled
        // rows keep them.
        StartupActivity.setFontForContainer((ViewGroup) itemView);
        StartupActivity.setAlphaToImages((ViewGroup) itemView);

        return new ViewHolderThreeWayCall(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderThreeWayCall holder, final int position) {
        // Any exception while binding is printed and swallowed; the row then keeps whatever its
        // views held before the failure.
        try {
            // The item is read from the fragment at bind time, so the position must be valid for
            // the list as it is now.
            final ThreeWayCallItem threeWayCallItem = threeWayCallListFragment.filteredThreeWayCallList.get(position);

            if (threeWayCallItem.waitingForCallResponse) {
                holder.tv1.setVisibility(View.VISIBLE);
                holder.tv2.setVisibility(View.VISIBLE);
                // A nonzero requestStatus means a result has come back: requestStatusStr is shown
                // as the second line and the spinner is hidden.
                if (threeWayCallItem.requestStatus == 0) {//request attempt
                    holder.tv1.setText(String.format("%s %s %s", LocStringUtil.getString(threeWayCallListFragment.getActivity(), R.string.HELPER_CALL_ATTEMPT_PART1_TAG), threeWayCallItem.firstName, threeWayCallItem.lastName));
                    holder.tv2.setText(LocStringUtil.getString(threeWayCallListFragment.getActivity(), R.string.PLEASE_WAIT_MSG_TAG));

                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {//request success
                    holder.tv1.setText(String.format("%s %s %s", LocStringUtil.getString(threeWayCallListFragment.getActivity(), R.string.HELPER_CALL_SUCCESS_MSG_TAG), threeWayCallItem.firstName, threeWayCallItem.lastName));
                    holder.tv2.setText(threeWayCallItem.requestStatusStr);

                    holder.progressBar.setVisibility(View.GONE);
                }
            } else {
                // Every view's visibility is set in both branches because a recycled holder may
                // still show the message area from another item.
                holder.tv1.setVisibility(View.GONE);
                holder.tv2.setVisibility(View.GONE);

                holder.progressBar.setVisibility(View.GONE);
            }

            holder.statusTV.setText(threeWayCallItem.getStatus().toString(activity));
            holder.nameTV.setText(threeWayCallItem.firstName + " " + threeWayCallItem.lastName);
            // The date uses the pattern chosen in the constructor, prefixed by the localized
            // "added" label.
            holder.dateTV.setText(LocStringUtil.getString(threeWayCallListFragment.getActivity(), R.string.ADDED_LBL_TAG) + " " + mdyFormat.format(threeWayCallItem.getStatusDateTime().getTime()));
            holder.dateTV.setVisibility(View.VISIBLE);
            // The tint is the dark variant that CustomColor derives from darkRed, recomputed on
            // every bind.
            ViewCompat.setBackgroundTintList(holder.btnVisible, ColorStateList.valueOf(CustomColor.make(ContextCompat.getColor(activity, R.color.darkRed)).getDarkColor()));

            if (threeWayCallItem.getStatus() != Types.HelperStatusType.PENDING) {
                // Recycled holders may have hidden these for a pending item
                holder.btnVisible.setVisibility(View.VISIBLE);
                holder.bottomLayout.setVisibility(View.VISIBLE);
                // A fresh listener is set on every bind so that a recycled holder acts on the item
                // bound now, not on an earlier one.
                holder.btnVisible.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        // The first click marks the item as waiting with status 0 and asks the
                        // fragment to place the call. Any later click, whether labelled cancel or
                        // clear, resets the flags and calls callCancelRequest. Only the flags
                        // change here; the row's text changes when it is bound again.
                        if (!threeWayCallItem.waitingForCallResponse) {
                            threeWayCallItem.waitingForCallResponse = true;
                            threeWayCallItem.requestStatus = 0;
                            threeWayCallListFragment.callRequest(threeWayCallItem);
                        } else {
                            threeWayCallItem.waitingForCallResponse = false;
                            threeWayCallItem.requestStatus = 0;
                            threeWayCallListFragment.callCancelRequest();
                        }
                    }
                });
                // Waiting with status 0 gives the cancel label, waiting with any other status
                // gives clear, and not waiting gives request.
                if (threeWayCallItem.waitingForCallResponse) {
                    if (threeWayCallItem.requestStatus == 0)
                        holder.btnVisible.setText(LocStringUtil.getString(activity, R.string.HELPER_CANCEL_CALL_LBL_TAG));
                    else
                        holder.btnVisible.setText(LocStringUtil.getString(activity, R.string.CLEAR_LBL_TAG));
                } else {
                    holder.btnVisible.setText(LocStringUtil.getString(activity, R.string.HELPER_REQUEST_CALL_LBL_TAG));
                }
            } else {
                holder.btnVisible.setVisibility(View.GONE);
                holder.bottomLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        return threeWayCallListFragment.filteredThreeWayCallList != null ? threeWayCallListFragment.filteredThreeWayCallList.size() : 0;
    }

    /**
     * Non-static so that the long-click handler can reach the adapter's listener and fragment.
     */
    class ViewHolderThreeWayCall extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        TextView tv1, tv2;
        TextView nameTV, statusTV, dateTV;
        Button btnVisible;
        View bottomLayout;
        ProgressBar progressBar;

        ViewHolderThreeWayCall(View view) {
            super(view);

            tv1 = (TextView) view.findViewById(R.id.threeWayCallListMsg1TV);
            tv2 = view.findViewById(R.id.threeWayCallListMsg2TV);
            nameTV = view.findViewById(R.id.threeWayCallListNameTV);
            statusTV = view.findViewById(R.id.threeWayCallListStatusTV);
            dateTV = view.findViewById(R.id.threeWayCallListDateTV);
            btnVisible = (Button) view.findViewById(R.id.requestBtn);
            bottomLayout = (View) view.findViewById(R.id.threeWayCallListBottomRL);
            progressBar = (ProgressBar) view.findViewById(R.id.threeWayCallListMsgPB);

            itemView.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View view) {
            // getAdapterPosition returns NO_POSITION while the holder is unbound or pending a
            // layout after data changes; such presses are ignored.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onThreeWayCallItemSelected(threeWayCallListFragment.filteredThreeWayCallList.get(position));
            }
            // Returns true even without a listener, which consumes the long press.
            return true;
        }
    }
}
