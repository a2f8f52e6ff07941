/*
 * Drives a vertical RecyclerView where each row is one entry of the fragment's filteredMediaList,
 * showing optional category and subcategory headers above a nested horizontal list of that row's
 * media items. onBindViewHolder builds a new MediaGridRowAdapter for each row, keeps it in a map
 * by row position, and registers this adapter as its listener. Selfie add, edit, delete and
 * reorder actions come back from those row adapters and are sent through ServiceApiHelper. On
 * success, the handlers change the fragment's filteredMediaList in place and refresh either the
 * stored row adapter or the whole grid. Expand or collapse state is read from
 * mediaGridFragment.areMediasExpanded, so the fragment must set that flag before it calls
 * expandCollapse.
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

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.MediaCategoryItem;
import com.pridalor.nm.model.MediaItem;
import com.pridalor.nm.model.MediasItem;
import com.pridalor.nm.model.message.SelfieVideoDeleteMessage;
import com.pridalor.nm.model.message.SelfieVideoEditMessage;
import com.pridalor.nm.model.message.SelfieVideoNewMessage;
import com.pridalor.nm.model.message.SelfieVideoOrderMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.MediaGridFragment;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.custom.CustomColor;
import com.pridalor.nm.view.custom.MarginItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

/**
 * Holds no media data of its own: getItemCount, binding and every success handler read and change
 * mediaGridFragment.filteredMediaList directly.
 */
public class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.CustomViewHolder> implements MediaGridRowAdapter.MediaGridRowAdapterListener {
	private FragmentActivity activity;
	private MediaGridFragment mediaGridFragment;
	private Typeface categoryFont;
	private Typeface subCategoryFont;
	/**
	 * Row adapters keyed by row position. Each bind puts a new entry, replacing any earlier
	 * adapter for that position. The edit, delete and reorder handlers look the row up here to
	 * refresh one row; when no entry exists they fall back to refreshing the whole grid.
	 */
	private HashMap<Integer, MediaGridRowAdapter> mediaGridRowAdapterM;

	/**
	 * Every holder passed to onBindViewHolder is appended here so expandCollapse can restyle rows
	 * that are already bound. Nothing in this class removes entries.
	 */
	private ArrayList<CustomViewHolder> views;
	/**
	 * Optional. While it is null, taps on a row header are ignored.
	 */
	private MediaGridAdapterListener listener;

	// UI Related Variables
	private int plusButtonWidth;

	/**
	 * Both typefaces are created once from the Branding asset paths, so binds reuse them instead
	 * of reading assets again. plusButtonWidth is 12 dp in pixels: the subcategory collapse icon
	 * gets this width while rows are collapsed and 0 while they are expanded.
	 */
	public MediaGridAdapter(FragmentActivity activity, MediaGridFragment mediaGridFragment) {
		this.activity = activity;
		this.mediaGridFragment = mediaGridFragment;

		this.mediaGridRowAdapterM = new HashMap<>();
		this.views = new ArrayList<>();

		categoryFont = Typeface.createFromAsset(this.activity.getAssets(), Branding.mediaGridCategoryFont);
		subCategoryFont = Typeface.createFromAsset(this.activity.getAssets(), Branding.mediaGridSubCategoryFont);

		plusButtonWidth = Lib.converDpToPixel(this.activity, 12);
	}

	@Override
	public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView attaches the row itself. The
		// StartupActivity font and alpha passes run once per created holder, not on every bind.
		View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_media_grid, parent, false);

		StartupActivity.setFontForContainer((ViewGroup) convertView);
		StartupActivity.setAlphaToImages((ViewGroup) convertView);

		CustomViewHolder holder = new CustomViewHolder(convertView);

		// Each holder needs its own layout manager because a LinearLayoutManager cannot be shared
		// between RecyclerViews. It is final so the scroll listener below can use it.
		final LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);

		// With the measurement cache off, items are measured again on each layout. Together with
		// the requestLayout on scroll and setHasFixedSize(false), this lets the row's WRAP_CONTENT
		// height follow items of different sizes as they scroll in.
		layoutManager.setMeasurementCacheEnabled(false);

		holder.recyclerView.setLayoutManager(layoutManager);
		holder.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// Re-measure the row items while scrolling
				layoutManager.requestLayout();
			}
		});

		holder.recyclerView.setHasFixedSize(false);

		// The decoration and snap helper are added here, once per holder, because adding them in
		// onBindViewHolder would stack one more on every bind.
		// LinearSnapHelper.attachToRecyclerView throws if the RecyclerView already has a fling
		// listener, so it must not run twice on the same list.
		holder.recyclerView.addItemDecoration(new MarginItemDecoration(activity));

		final LinearSnapHelper snapHelper = new LinearSnapHelper();
		snapHelper.attachToRecyclerView(holder.recyclerView);

		return holder;
	}

	@Override
	public int getItemCount() {
		// Returns 0 while the fragment or its list is null, so the adapter can be attached before
		// data arrives.
		if(mediaGridFragment == null || mediaGridFragment.filteredMediaList == null) {
			return 0;
		}

		return mediaGridFragment.filteredMediaList.size();
	}

	@Override
	public void onBindViewHolder(CustomViewHolder holder, final int position) {
		// Holders are recycled, so every bind resets colors, fonts, header visibility and the
		// nested adapter before applying this row's data.
		MediasItem filteredMedia = mediaGridFragment.filteredMediaList.get(position);

		// Hide the "Share" and "Post" buttons for the whole row if every media item has both disabled
		if(filteredMedia.mediasArray != null) {
			// Starts true and is cleared by the first item with either flag not equal to 1. For
			// example, items (share 1, post 1) and (share 1, post 0) stop the loop at the second
			// item, so both get false. An empty mediasArray leaves the flag true, but there are no
			// items to mark.
			boolean hideShareAndPostForAllItems = true;

			for(MediaItem mediaItem : filteredMedia.mediasArray) {
				if(mediaItem.getShareDisabled() != 1 || mediaItem.getPostDisabled() != 1) {
					hideShareAndPostForAllItems = false;
					break;
				}
			}

			for(MediaItem mediaItem : filteredMedia.mediasArray) {
				mediaItem.hideShareAndPost = hideShareAndPostForAllItems;
			}
		}

		this.mediaGridFragment.getCellDimension(this.activity);

		holder.masterCategoryNameRL.setBackgroundColor(Branding.mediaGridCategoryBackgroundColor);
		holder.subCategoryNameRL.setBackgroundColor(Branding.mediaGridSubCategoryBackgroundColor);

		holder.masterCategoryNameTV.setTypeface(this.categoryFont);
		// TextView.setTextSize(float) takes sp, so a Branding category size of 18 gives 15 sp and
		// a subcategory size of 16 gives 14 sp.
		holder.masterCategoryNameTV.setTextSize(Branding.mediaGridCategoryFontSize.intValue() - 3);
		holder.masterCategoryNameTV.setTextColor(Branding.mediaGridCategoryLblColor);

		holder.masterCategoryNameBelowV.setBackgroundColor(Branding.mediaSectionHeaderBgColor);

		holder.subCategoryNameTV.setTextSize(Branding.mediaGridSubCategoryFontSize.intValue() - 2);
		holder.subCategoryNameTV.setTypeface(subCategoryFont);
		holder.subCategoryNameTV.setBackgroundColor(Branding.mediaGridSubCategoryBackgroundColor);

		holder.masterCategoryNameTV.setBackgroundColor(Branding.mediaGridCategoryBackgroundColor);
		holder.subCategoryNameTV.setTextColor(Branding.mediaGridSubCategoryLblColor);

		holder.rl.setBackgroundColor(Branding.mediaSectionHeaderBgColor);

		// Both collapse icons are tinted with the dark variant of the accent color.
		ImageViewCompat.setImageTintList(holder.ivCollapseCategory, ColorStateList.valueOf(CustomColor.make(Branding.appAccentColor).getDarkColor()));
		ImageViewCompat.setImageTintList(holder.ivCollapseSubcategory, ColorStateList.valueOf(CustomColor.make(Branding.appAccentColor).getDarkColor()));

		Lib.setLayoutHeight(holder.recyclerView, ViewGroup.LayoutParams.WRAP_CONTENT);

		// All header parts start hidden so a recycled holder does not keep the previous row's
		// headers. The loop below shows only the parts this row has, and the separator under the
		// master header appears only together with a subcategory.
		holder.subCategoryNameRL.setVisibility(View.GONE);
		holder.masterCategoryNameBelowV.setVisibility(View.GONE);
		holder.masterCategoryNameRL.setVisibility(View.GONE);
		holder.recyclerView.setBackgroundColor(Branding.mediaSectionHeaderBgColor);

		// The lambda captures the position from this bind and passes it to the listener when the
		// header is tapped.
		holder.headersView.setOnClickListener(view -> {
			if(listener != null) {
				listener.onClick(position);
			}
		});

		// mediaCategories must be non-null. Blank or whitespace titles are skipped. categoryId !=
		// 0 with masterCategoryId == 0 fills the master header, categoryId != 0 with any other
		// masterCategoryId fills the subcategory, and categoryId == 0 is ignored. For example, {5,
		// 0, "Sports"} and {9, 5, "Football"} show both headers. With two categories of the same
		// kind, the later one's text wins.
		for(MediaCategoryItem cat : filteredMedia.mediaCategories) {
			if(cat.title == null || cat.title.trim().equals("")) {
				continue;
			}

			if(cat.categoryId != 0 && cat.masterCategoryId == 0) {
				holder.masterCategoryNameTV.setText(cat.title);
				holder.masterCategoryNameRL.setVisibility(View.VISIBLE);
			} else if(cat.categoryId != 0) {
				holder.subCategoryNameTV.setText(cat.title);
				holder.subCategoryNameRL.setVisibility(View.VISIBLE);
				holder.masterCategoryNameBelowV.setVisibility(View.VISIBLE);

				// Indent the subcategory collapse icon by the configured offset
				if(mediaGridFragment.subCategoryLeftOffset != 0 && Branding.pixelsInSubCategory != 0) {
					ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)holder.ivCollapseSubcategory.getLayoutParams();

					// Only the left margin changes, to offset times pixels per level; for example,
					// 2 × 15 = 30 px. The top, right and bottom margins are kept.
					marginParams.setMargins(mediaGridFragment.subCategoryLeftOffset * Branding.pixelsInSubCategory, marginParams.topMargin, marginParams.rightMargin, marginParams.bottomMargin);
				}
			}
		}

		// The row position tells the row adapter which filteredMediaList entry to show. Selfie
		// actions from that row come back to this adapter's onSelfie* methods carrying that same
		// rowPos.
		final MediaGridRowAdapter mediaGridRowAdapter = new MediaGridRowAdapter(this.activity, this.mediaGridFragment, position);
		mediaGridRowAdapter.setListener(this);
		holder.recyclerView.setAdapter(mediaGridRowAdapter);

		// Unselected dots are light gray and the selected dot uses the accent color.
		int pageIndicatorNonSelectedColor = ContextCompat.getColor(activity, R.color.ltGray7);
		int pageIndicatorSelectedColor = Branding.appAccentColor;

		holder.indicator.setDotColor(pageIndicatorNonSelectedColor);
		holder.indicator.setSelectedDotColor(pageIndicatorSelectedColor);

		// This runs after setAdapter, so the indicator attaches to the row adapter just set.
		holder.indicator.attachToRecyclerView(holder.recyclerView);

		mediaGridRowAdapterM.put(position, mediaGridRowAdapter);
		views.add(holder);

		mediaGridRowAdapter.notifyDataSetChanged();

		// Uses the same visibility rules as expandCollapse; keep the two in step. When expanded,
		// the media list and dots show, the category icon is gone and the subcategory icon has
		// width 0. When collapsed, it is the reverse, with the subcategory icon at
		// plusButtonWidth.
		if(mediaGridFragment.areMediasExpanded) {
			holder.indicator.setVisibility(View.VISIBLE);
			holder.recyclerView.setVisibility(View.VISIBLE);
			holder.ivCollapseCategory.setVisibility(View.GONE);
			Lib.setLayoutWidth(holder.ivCollapseSubcategory, 0);
		} else {
			holder.indicator.setVisibility(View.GONE);
			holder.recyclerView.setVisibility(View.GONE);
			holder.ivCollapseCategory.setVisibility(View.VISIBLE);
			Lib.setLayoutWidth(holder.ivCollapseSubcategory, this.plusButtonWidth);
		}
	}

	@Override
	public void onSelfieAdded(String addSelfieRequest, int rowPos, int mediaPos) {
		// Wraps the request string in a new-selfie message. A success goes to onSelfieAddedSuccess
		// with the same positions. A message failure and an HTTP failure both go to onSelfieError.
		RequestObject reqObj = new RequestObject(SelfieVideoNewMessage.create(addSelfieRequest), 100);

		ServiceApiHelper.getInstance(this.activity).enqueue(reqObj, true, new ServiceApiHelper.CallBack<JSONObject>() {
			@Override
			public void onMsgReceive(JSONObject jsonObject) {
				onSelfieAddedSuccess(jsonObject, addSelfieRequest, rowPos, mediaPos);
			}

			@Override
			public void onMsgFailure(String error) {
				onSelfieError();
			}

			@Override
			public void onHttpFailure() {
				onSelfieError();
			}
		});
	}

	@Override
	public void onSelfieEdited(String selfieMediaId, int rowPos, int mediaPos) {
		// Sends only selfieMediaId. On success, the existing item at rowPos and mediaPos is
		// updated from the response.
		RequestObject reqObj = new RequestObject(SelfieVideoEditMessage.create(selfieMediaId), 102);

		ServiceApiHelper.getInstance(this.activity).enqueue(reqObj, true, new ServiceApiHelper.CallBack<JSONObject>() {
			@Override
			public void onMsgReceive(JSONObject jsonObject) {
				onSelfieEditedSuccess(jsonObject, rowPos, mediaPos);
			}

			@Override
			public void onMsgFailure(String error) {
				onSelfieError();
			}

			@Override
			public void onHttpFailure() {
				onSelfieError();
			}
		});
	}

	@Override
	public void onSelfieDeleted(String deleteSelfieRequest, int rowPos, int mediaPos) {
		// On success, onSelfieDeletedSuccess removes the item at mediaPos from the row.
		RequestObject reqObj = new RequestObject(SelfieVideoDeleteMessage.create(deleteSelfieRequest), 101);

		ServiceApiHelper.getInstance(this.activity).enqueue(reqObj, true, new ServiceApiHelper.CallBack<JSONObject>() {
			@Override
			public void onMsgReceive(JSONObject jsonObject) {
				onSelfieDeletedSuccess(jsonObject, rowPos, mediaPos);
			}

			@Override
			public void onMsgFailure(String error) {
				onSelfieError();
			}

			@Override
			public void onHttpFailure() {
				onSelfieError();
			}
		});
	}

	@Override
	public void onSelfieReSorted(ArrayList<MediaItem> mediaItemList, int rowPos) {
		// Sends the whole reordered list. On success, that same list object becomes the row's
		// mediasArray, so the local order is shown rather than an order read back from the
		// response.
		RequestObject reqObj = new RequestObject(SelfieVideoOrderMessage.create(mediaItemList), 103);

		ServiceApiHelper.getInstance(this.activity).enqueue(reqObj, true, new ServiceApiHelper.CallBack<JSONObject>() {
			@Override
			public void onMsgReceive(JSONObject jsonObject) {
				onSelfieReSortedSuccess(jsonObject, mediaItemList, rowPos);
			}

			@Override
			public void onMsgFailure(String error) {
				onSelfieError();
			}

			@Override
			public void onHttpFailure() {
				onSelfieError();
			}
		});
	}

	/**
	 * Applies the fragment's current areMediasExpanded value to every holder in views; it does not
	 * flip the flag itself. It does nothing when the fragment is null.
	 */
	public void expandCollapse() {
		if(this.mediaGridFragment == null) {
			return;
		}

		if(this.mediaGridFragment.areMediasExpanded) {
			for(CustomViewHolder viewHolder : views) {
				viewHolder.indicator.setVisibility(View.VISIBLE);
				viewHolder.recyclerView.setVisibility(View.VISIBLE);
				viewHolder.ivCollapseCategory.setVisibility(View.GONE);
				Lib.setLayoutWidth(viewHolder.ivCollapseSubcategory, 0);
			}
		} else {
			for(CustomViewHolder viewHolder : views) {
				viewHolder.indicator.setVisibility(View.GONE);
				viewHolder.recyclerView.setVisibility(View.GONE);
				viewHolder.ivCollapseCategory.setVisibility(View.VISIBLE);
				Lib.setLayoutWidth(viewHolder.ivCollapseSubcategory, plusButtonWidth);
			}
		}
	}

	/**
	 * Finds the row's child views once per holder. Note that subCategoryNameTV is bound to
	 * R.id.categoryNameTV.
	 */
	public static class CustomViewHolder extends RecyclerView.ViewHolder {
		TextView masterCategoryNameTV;
		TextView subCategoryNameTV;
		RelativeLayout rl;
		RecyclerView recyclerView;
		RelativeLayout masterCategoryNameRL;
		RelativeLayout subCategoryNameRL;
		ScrollingPagerIndicator indicator;
		View masterCategoryNameBelowV;
		View headersView;
		ImageView ivCollapseCategory;
		ImageView ivCollapseSubcategory;

		CustomViewHolder(View view){
			super(view);

			masterCategoryNameTV = view.findViewById(R.id.masterCategoryNameTV);
			masterCategoryNameBelowV = view.findViewById(R.id.masterCategoryNameBelowV);
			subCategoryNameTV = view.findViewById(R.id.categoryNameTV);
			rl = view.findViewById(R.id.mediaListRowRL);
			recyclerView = view.findViewById(R.id.mediaRowRV);
			masterCategoryNameRL = view.findViewById(R.id.masterCategoryNameRL);
			subCategoryNameRL = view.findViewById(R.id.subCategoryNameRL);
			indicator = view.findViewById(R.id.indicator);
			headersView = view.findViewById(R.id.mediaListHeaderRowRL);
			ivCollapseCategory = view.findViewById(R.id.iv_collapse_category);
			ivCollapseSubcategory = view.findViewById(R.id.iv_collapse_subcategory);
		}
	}

	/**
	 * Header click lambdas read this field at click time, so a later call also applies to rows
	 * that are already bound.
	 */
	public void setListener(MediaGridAdapterListener listener) {
		this.listener = listener;
	}

	/**
	 * Removes the progress indicator, then shows a generic localized error alert. Any exception
	 * from these calls is printed and swallowed.
	 */
	private void onSelfieError() {
		try {
			Lib.RemoveProgress();

			Lib.ShowAlertDialog(activity, LocStringUtil.getString(activity, R.string.ERROR_LBL_TAG), LocStringUtil.getString(activity,	R.string.ERROR_MSG), LocStringUtil.getString(activity, R.string.OK_LBL_TAG), null);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A position of -1 means there is nothing to update. The new item starts empty and takes only
	 * the fields present in the response.
	 */
	private void onSelfieAddedSuccess(JSONObject jsonObject, String addSelfieRequest, int rowPos, int mediaPos) {
		if(rowPos == -1 || mediaPos == -1) {
			return;
		}

		try {
			MediasItem mediasItem = mediaGridFragment.filteredMediaList.get(rowPos);

			// Process block
			MediaItem mediaItem = new MediaItem();
			mediaItem.isContent = true;

			try {
				if(jsonObject.has("MediaType")) { mediaItem.mediaType = jsonObject.getString("MediaType"); }
				if(jsonObject.has("PostText")) { mediaItem.postText = jsonObject.getString("PostText"); }
				if(jsonObject.has("PostUrl")) { mediaItem.postUrl = jsonObject.getString("PostUrl"); }
				if(jsonObject.has("PostDisabled")) { mediaItem.setPostDisabled(jsonObject.getInt("PostDisabled")); }
				if(jsonObject.has("ShareDisabled")) { mediaItem.setShareDisabled(jsonObject.getInt("ShareDisabled")); }

				if(jsonObject.has("Title")) { mediaItem.title = jsonObject.getString("Title"); }
				if(jsonObject.has("LengthInSec")) { mediaItem.lengthInSec = jsonObject.getString("LengthInSec"); }
				if(jsonObject.has("Id")) { mediaItem.id = jsonObject.getString("Id"); }

				if(jsonObject.has("SelfieMediaId")) {
					mediaItem.selfieMediaId = jsonObject.getString("SelfieMediaId");
				} else {
					// When the response has no SelfieMediaId, the request string that was sent is
					// stored in its place.
					mediaItem.selfieMediaId = addSelfieRequest;
				}

				if(jsonObject.has("ThumbnailUrl")) { mediaItem.thumbnailUrl = jsonObject.getString("ThumbnailUrl"); }
				if(jsonObject.has("Sequence")) { mediaItem.sequence = jsonObject.getInt("Sequence"); }
				if(jsonObject.has("PreviewUrl")) { mediaItem.previewUrl = jsonObject.getString("PreviewUrl"); }

				// These fields are copied from the row's first item. If that throws, for example
				// on an empty row, the exception is printed and the partly filled item is still
				// inserted below.
				mediaItem.deleteImageUrl = mediasItem.mediasArray.get(0).deleteImageUrl;
				mediaItem.setSelfieVideoPreUrl(mediasItem.mediasArray.get(0).getSelfieVideoPreUrl());
				mediaItem.setSelfieVideoUrlArgs(mediasItem.mediasArray.get(0).getSelfieVideoUrlArgs());
			} catch(Exception e) {
				e.printStackTrace();
			}

			// Action block
			if(mediasItem.mediasArray == null) {
				mediasItem.mediasArray = new ArrayList<>();
			}

			// With no item or exactly one item the new media is appended. Otherwise it goes in at
			// index 1, after the first item.
			if(mediasItem.mediasArray.size() <= 1) {
				// At most one item so far: the new media goes to the end
				mediasItem.mediasArray.add(mediaItem);
			} else {
				// Otherwise the new media goes right after the first item
				mediasItem.mediasArray.add(1, mediaItem);
			}

			// Rebinds every row, which creates new row adapters. FragmentUtil.remove is then
			// called unconditionally, unlike the delete and reorder handlers, which call it only
			// when the grid is not on top.
			notifyDataSetChanged();
			FragmentUtil.remove(activity);

			// Message block
			if(jsonObject.has("Text") && !jsonObject.getString("Text").isEmpty()) {
				// Shows the server's Text in a simple alert only when it is present and non-empty;
				// the other success handlers follow the same rule.
				Lib.ShowSimpleAlertDialog(activity, jsonObject.getString("Text"));
			}
		} catch(Exception e) {
			// Errors here, such as a rowPos out of range, are only printed; onSelfieError is not
			// called, so no alert appears.
			e.printStackTrace();
		}
	}

	/**
	 * Updates the existing item in place. Fields missing from the response keep their old values,
	 * unlike the add handler, which starts from a new item.
	 */
	private void onSelfieEditedSuccess(JSONObject jsonObject, int rowPos, int mediaPos) {
		if(rowPos == -1 || mediaPos == -1) {
			return;
		}

		try {
			MediasItem mediasItem = mediaGridFragment.filteredMediaList.get(rowPos);
			MediaItem mediaItem = mediasItem.mediasArray.get(mediaPos);

			mediaItem.isContent = true;

			try {
				if(jsonObject.has("MediaType")) { mediaItem.mediaType = jsonObject.getString("MediaType"); }
				if(jsonObject.has("PostText")) { mediaItem.postText = jsonObject.getString("PostText"); }
				if(jsonObject.has("PostUrl")) { mediaItem.postUrl = jsonObject.getString("PostUrl"); }
				if(jsonObject.has("PostDisabled")) { mediaItem.setPostDisabled(jsonObject.getInt("PostDisabled")); }
				if(jsonObject.has("ShareDisabled")) { mediaItem.setShareDisabled(jsonObject.getInt("ShareDisabled")); }

				if(jsonObject.has("Title")) { mediaItem.title = jsonObject.getString("Title"); }
				if(jsonObject.has("LengthInSec")) { mediaItem.lengthInSec = jsonObject.getString("LengthInSec"); }
				if(jsonObject.has("Id")) { mediaItem.id = jsonObject.getString("Id"); }
				if(jsonObject.has("SelfieMediaId")) { mediaItem.selfieMediaId = jsonObject.getString("SelfieMediaId"); }
				if(jsonObject.has("ThumbnailUrl")) { mediaItem.thumbnailUrl = jsonObject.getString("ThumbnailUrl"); }
				if(jsonObject.has("Sequence")) { mediaItem.sequence = jsonObject.getInt("Sequence"); }
				if(jsonObject.has("PreviewUrl")) { mediaItem.previewUrl = jsonObject.getString("PreviewUrl"); }

				// The URL is copied from the row's first item; when mediaPos is 0, the item copies
				// its own value.
				mediaItem.deleteImageUrl = mediasItem.mediasArray.get(0).deleteImageUrl;
			} catch(Exception e) {
				e.printStackTrace();
			}

			// Stores the same object back at mediaPos; the object was already changed in place
			// above.
			mediasItem.mediasArray.set(mediaPos, mediaItem);

			// When the row adapter is known, only the one changed cell is redrawn. Otherwise the
			// whole grid is rebound.
			final MediaGridRowAdapter mediaGridRowAdapter = this.mediaGridRowAdapterM.get(rowPos);

			if(mediaGridRowAdapter != null) {
				mediaGridRowAdapter.notifyItemChanged(mediaPos);
			} else {
				notifyDataSetChanged();
			}

			FragmentUtil.remove(activity);

			if(jsonObject.has("Text") && !jsonObject.getString("Text").isEmpty()) {
				Lib.ShowSimpleAlertDialog(activity, jsonObject.getString("Text"));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the item only when the row is not empty. A mediaPos past the end throws and is
	 * caught by the outer catch. The whole row adapter is refreshed because the later items shift
	 * down one index.
	 */
	private void onSelfieDeletedSuccess(JSONObject jsonObject, int rowPos, int mediaPos) {
		if(rowPos == -1 || mediaPos == -1) {
			return;
		}

		try {
			MediasItem mediasItem = mediaGridFragment.filteredMediaList.get(rowPos);

			if(mediasItem.mediasArray.size() > 0) {
				mediasItem.mediasArray.remove(mediaPos);
				MediaGridRowAdapter mediaGridRowAdapter = mediaGridRowAdapterM.get(rowPos);
				if(mediaGridRowAdapter != null) {
					mediaGridRowAdapter.notifyDataSetChanged();
				} else {
					notifyDataSetChanged();
				}
			}

			// The delete icon on the grid leaves the grid; the recorder page's delete link closes that page.
			if(!FragmentUtil.amITop(activity, mediaGridFragment)) {
				FragmentUtil.remove(activity);
			}

			if(jsonObject.has("Text") && !jsonObject.getString("Text").isEmpty()) {
				Lib.ShowSimpleAlertDialog(activity, jsonObject.getString("Text"));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only rowPos is checked because a reorder affects the whole row, not a single media position.
	 */
	private void onSelfieReSortedSuccess(JSONObject jsonObject, ArrayList<MediaItem> mediaItemList, int rowPos) {
		if(rowPos == -1) {
			return;
		}

		try {
			MediasItem mediasItem = mediaGridFragment.filteredMediaList.get(rowPos);

			mediasItem.mediasArray = mediaItemList;
			MediaGridRowAdapter mediaGridRowAdapter = mediaGridRowAdapterM.get(rowPos);
			if(mediaGridRowAdapter != null) {
				mediaGridRowAdapter.notifyDataSetChanged();
			} else {
				notifyDataSetChanged();
			}

			// The sort screen has closed itself already.
			if(!FragmentUtil.amITop(activity, mediaGridFragment)) {
				FragmentUtil.remove(activity);
			}

			if(jsonObject.has("Text") && !jsonObject.getString("Text").isEmpty()) {
				Lib.ShowSimpleAlertDialog(activity, jsonObject.getString("Text"));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives the bind-time row position of a tapped header.
	 */
	public interface MediaGridAdapterListener {
		void onClick(int position);
	}
}
