/*
 * Lets the user reorder a list of media items by dragging and report the new order. The first item
 * of the list passed in is held aside, and the rest are shown in a RecyclerView whose
 * ItemTouchHelper moves rows. The adapter reports the whole reordered list back through
 * onNewSortedSelfies, which keeps the latest copy in newSelfies. Save puts the held item back at
 * the front, hands the list to the listener and removes the fragment. Back removes the fragment
 * without reporting anything.
 */
package com.pridalor.nm.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.ItemMoveCallback;
import com.pridalor.nm.listeners.StartDragListener;
import com.pridalor.nm.model.MediaItem;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.adapter.MediaItemDragAdapter;
import com.pridalor.nm.view.custom.CustomColor;

import java.util.ArrayList;

/**
 * Acts as the drag starter for rows (StartDragListener) and as the adapter's listener for
 * reordered lists.
 */
public class SelfieVideoChangeReSortFragment extends ExtFragment implements
    StartDragListener, MediaItemDragAdapter.MediaItemDragAdapterListener
{
  /**
   * Bundle key under which newInstance stores the list and onCreateView reads it back.
   */
  private static final String SELFIES = "SELFIES";

  /**
   * Filled from the arguments in onCreateView; after setSelfiesList it no longer holds the first
   * item and is the list the adapter shows.
   */
  private ArrayList<MediaItem> selfies = new ArrayList<>();
  /**
   * Latest order reported by the adapter; it stays empty until the first move, and Save does
   * nothing while it is empty.
   */
  private ArrayList<MediaItem> newSelfies = new ArrayList<>();
  private SelfieVideoChangeReSortFragmentListener listener;
  private ItemTouchHelper touchHelper;

  private MediaItemDragAdapter adapter;
  private FragmentActivity activity;
  private TextView tvTitle;
  private RecyclerView rvSelfies;
  /**
   * First item of the incoming list, removed before display so it cannot be dragged and put back
   * at index 0 on save.
   */
  private MediaItem plusItem;

  /**
   * Notified when the re-sorted list is saved.
   */
  public interface SelfieVideoChangeReSortFragmentListener {
    void onNewSortedSelfies (ArrayList<MediaItem> selfies);
  }

  /**
   * The list goes into the fragment arguments rather than a field, so the framework can hand it
   * back when it recreates the fragment.
   */
  public static SelfieVideoChangeReSortFragment newInstance (ArrayList<MediaItem> selfies) {
    SelfieVideoChangeReSortFragment fragment = new SelfieVideoChangeReSortFragment();
    Bundle arguments = new Bundle();
    arguments.putParcelableArrayList(SELFIES, selfies);
    fragment.setArguments(arguments);
    return fragment;
  }

  public SelfieVideoChangeReSortFragment ()
  {
    // Required empty public constructor
  }

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_selfie_video_change_re_sort, container, false);
    // Applies the app font and image alpha to the whole inflated tree before the branding colours
    // below override single views.
    StartupActivity.setFontForContainer((ViewGroup) view);
    StartupActivity.setAlphaToImages((ViewGroup) view);

    Bundle arguments = getArguments();
    if ( arguments != null ) {
      // Items are added to the fragment's own list, so removing the first one later acts on that
      // list and not on the object taken from the arguments.
      ArrayList<MediaItem> items = arguments.getParcelableArrayList(SELFIES);
      if ( items != null ) {
        selfies.addAll(items);
      }
    }

    rvSelfies = view.findViewById(R.id.rv_selfies);
    tvTitle = view.findViewById(R.id.tv_title);

    View header = view.findViewById(R.id.header);

    // Top toolbar
    View toolbar = view.findViewById(R.id.fl_navigation_toolbar);
    ImageView hamburgerImage = view.findViewById(R.id.hamburgerImageId);
    ImageView buttonHelp = view.findViewById(R.id.ButtonHelp);

    // Bottom toolbar
    TextView tvLabel = view.findViewById(R.id.tv_label);
    TextView tvBackLabel = view.findViewById(R.id.tv_back_label);
    ImageView ivBackIcon = view.findViewById(R.id.iv_back_icon);

    // Set top toolbar colors from Branding
    header.setBackgroundColor(Branding.appTopToolbarColor);
    toolbar.setBackgroundColor(Branding.appTopToolbarColor);
    ImageViewCompat.setImageTintList(hamburgerImage, ColorStateList.valueOf(Branding.appAccentColor));
    ImageViewCompat.setImageTintList(buttonHelp, ColorStateList.valueOf(Branding.appDefaultColorDark));

    // Set main content color from Branding
    ImageViewCompat.setImageTintList(ivBackIcon, ColorStateList.valueOf(Branding.appDefaultColorDark));
    tvTitle.setTextColor(Branding.appAccentColor);

    // Bottom toolbar
    tvLabel.setText(LocStringUtil.getString(activity, R.string.SAVE_LBL_TAG));
    tvLabel.setTextColor(ContextCompat.getColor(activity, R.color.ltGray6));
    tvBackLabel.setTextColor(ContextCompat.getColor(activity, R.color.ltGray6));

    // Set navigation bar
    Lib.setNavigationStyles(activity, view);

    View backView = view.findViewById(R.id.view_back);
    backView.setVisibility(View.VISIBLE);
    // Leaves without calling the listener, so any order the user has not saved is dropped.
    backView.setOnClickListener((View v) -> {
      this.onBackPressed();
    });

    View action = view.findViewById(R.id.view_action);
    action.setOnClickListener((View v) -> {
      onSaveChanges();
    });

    // Must run after rvSelfies has been looked up, because it sets up that view.
    setSelfiesList();

    return view;
  }

  @Override
  public void onAttach (Context context) {
    super.onAttach(context);

    // When the context is not a FragmentActivity, the fragment falls back to its host activity.
    if ( context instanceof FragmentActivity ) {
      this.activity = (FragmentActivity) context;
    } else {
      this.activity = getActivity();
    }
  }

  @Override
  public void onDestroy () {
    selfies = null;
    newSelfies = null;
    listener = null;
    touchHelper = null;
    activity = null;
    adapter = null;
    plusItem = null;
    rvSelfies = null;
    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged (Configuration newConfig) {
    // The masked value holds the night-mode bits of uiMode; only the explicit NO and YES values
    // refresh the colours, and an undefined mode is skipped.
    int orientation = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    switch ( orientation ) {
      case Configuration.UI_MODE_NIGHT_NO:
      case Configuration.UI_MODE_NIGHT_YES:
        handleDarkMode();
        break;
    }
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onBackPressed () {
    FragmentUtil.remove(activity);
  }

  @Override
  public void requestDrag (RecyclerView.ViewHolder viewHolder){
    // touchHelper exists only once setSelfiesList has built a non-empty list, and rows can request
    // a drag only after that.
    touchHelper.startDrag(viewHolder);
  }

  @Override
  public void onNewSortedSelfies (ArrayList<MediaItem> selfies)
  {
    // Each move reports the whole list; the latest one is what onSaveChanges sends.
    newSelfies.clear();
    // The entries are copied into newSelfies, so later changes to the adapter's list do not change
    // what Save sends.
    newSelfies.addAll(selfies);
  }

  private void handleDarkMode () {
    if ( adapter != null ) {
      // Rebinds every row so the rows pick up colours for the new theme.
      adapter.notifyDataSetChanged();
    }
    StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
    StartupActivity.setAlphaToImages((ViewGroup) parentView);
    // The title switches to the light variant of the accent colour instead of the plain accent set
    // in onCreateView.
    tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
  }

  public void setListener (SelfieVideoChangeReSortFragmentListener listener) {
    this.listener = listener;
  }

  private void onSaveChanges ()
  {
    // With no move reported, a tap on Save leaves the fragment open and calls nothing.
    if ( newSelfies != null && newSelfies.size() > 0 ) {
      selfies = newSelfies;
      // Example: arguments [P, A, B, C] are shown as [A, B, C]; dragging C to the top gives
      // newSelfies [C, A, B], and Save sends [P, C, A, B].
      selfies.add(0, plusItem);
      if ( listener != null ) {
        listener.onNewSortedSelfies(selfies);
      }
      // The fragment is removed only after the listener has received the list.
      onBackPressed();
    }
  }

  /**
   * The first item is kept aside while the remaining selfies are shown for sorting.
   */
  private void setSelfiesList ()
  {
    // An empty or null list builds no adapter or touch helper and skips onReady.
    if ( selfies == null || selfies.size() <= 0 ) return;

    plusItem = selfies.get(0);
    // The first entry is removed here, so the adapter never receives it.
    selfies.remove(0);

    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
    Drawable divider = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
    if ( divider != null ) {
      dividerItemDecoration.setDrawable(divider);
    }

    rvSelfies.setHasFixedSize(true);
    rvSelfies.setLayoutManager(new LinearLayoutManager(activity));

    // This fragment is passed twice: once as the drag starter and once as the receiver of
    // reordered lists.
    adapter = new MediaItemDragAdapter(selfies, this, this);
    ItemTouchHelper.Callback callback =
        new ItemMoveCallback(adapter);
    touchHelper = new ItemTouchHelper(callback);
    touchHelper.attachToRecyclerView(rvSelfies);
    rvSelfies.addItemDecoration(dividerItemDecoration);

    rvSelfies.setAdapter(adapter);

    // onReady runs only after a non-empty list has been set up.
    onReady();
  }

  /**
   * Shows a generic error dialog.
   */
  public void onError ()
  {
    // Shows title, message and OK label from localized strings, with no click handler.
    Lib.ShowAlertDialog(activity, LocStringUtil.getString(activity, R.string.ERROR_LBL_TAG),
        LocStringUtil.getString(activity, R.string.ERROR_MSG),
        LocStringUtil.getString(activity, R.string.OK_LBL_TAG), null);
  }
}
