/*
 * Shows the media of one content type as a vertical list of category groups, loaded from a server
 * request that can be answered from cache and narrowed by a country and a language. On the first
 * onResume the saved or cached country and language pair is read, then sendMessage asks for the
 * medias; the response goes through parseMedias for settings and lookup tables and through
 * populateMedias to build filteredMediaList, which the MediaGridAdapter displays. A country and
 * language picker is placed in the activity's right menu; picks stay pending in the temp fields
 * and are applied, saved per type and re-requested when that menu is closed. Searching filters the
 * loaded list in place, or is sent to the server when any category carries a more id. The class
 * also launches YouTube, Vimeo and Youku players for items.
 */
package com.pridalor.nm.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.CacheHelper;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.MediaCategoryItem;
import com.pridalor.nm.model.MediaItem;
import com.pridalor.nm.model.MediasItem;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.MediasMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.HelpViewFirstTimeUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.adapter.MediaGridAdapter;
import com.pridalor.nm.view.adapter.SelectableListAdapter;
import com.pridalor.nm.view.custom.CustomColor;
import com.pridalor.nm.view.custom.CustomEditText;
import com.vimeo.networking.VimeoClient;
import com.vimeo.networking.callbacks.ModelCallback;
import com.vimeo.networking.model.Video;
import com.vimeo.networking.model.error.VimeoError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaGridFragment extends ExtFragment implements MediaGridAdapter.MediaGridAdapterListener {
	/**
	 * Held for callers through getListener and setListener and cleared in onDestroyView.
	 */
	private MediaGridViewListener listener;
	private RecyclerView recyclerView;
	private MediaGridAdapter adapter;
	private TextView tvTitle;
	private TextView txtRightAction;
	/**
	 * Array of language objects, each with a "language" key and one or more of the display names
	 * "Local", "text" and "English"; used to map language keys to names and back.
	 */
	private JSONArray mediasLanguages;
	/**
	 * Nested object read from the response's Medias.Medias: country key, then language key, then
	 * category key, then a category entry with its own "Medias" object.
	 */
	private JSONObject medias;
	/**
	 * Maps a country key to its display name; a missing entry makes the name lookups return an
	 * empty string.
	 */
	private JSONObject mediasCountries;
	public JSONObject dripCampaignJO;
	/**
	 * Maps each country key to the array of language keys that have media; it is the source of
	 * both picker lists and of the checks that pick a default pair.
	 */
	private JSONObject availableMediasCountries;
	/**
	 * Key of the country that is currently requested and shown. It is null until a stored, cached
	 * or best default is chosen, and initVars sets it back to null.
	 */
	public String mediasDefaultCountry;
	public String mediasDefaultLanguage;
	/**
	 * Default pair suggested by the server response, tried second by
	 * getBestDefaultCountryAndLanguage after the device's own country and language.
	 */
	private String mediasDefaultCountryServer;
	private String mediasDefaultLanguageServer;
	/**
	 * This field and the post and credit purchase texts below are filled by parseMedias only when
	 * the response has the matching key; an absent key leaves the previous value.
	 */
	public ArrayList<String> dontPostApps = new ArrayList<>();
	public String postWarning;
	public String creditPurchaseText;
	public String creditPurchaseGotoButtonText;
	public String creditPurchaseCloseButtonText;
	public String creditPurchaseOfficeMenuValue;
	public String creditPurchaseOfficeMenuSubActionValue;
	/**
	 * The list the grid shows, which search narrows; mediaList keeps the full result of the last
	 * populateMedias so that clearing a search can restore it.
	 */
	public ArrayList<MediasItem> filteredMediaList;
	private ArrayList<MediasItem> mediaList;
	/**
	 * Makes onResume start the first load only once for each created view.
	 */
	private boolean firstOnResume;
	private ServiceApiHelper serviceApiHelperMediasMessage;
	private FragmentActivity activity;
	private SelectableListAdapter adapterCountry;
	private SelectableListAdapter adapterLanguage;
	private ArrayList<String> countriesList = new ArrayList<>();
	private ArrayList<String> languagesList = new ArrayList<>();
	/**
	 * Display names of the confirmed country and language; the temp pair below holds picks made in
	 * the right menu until applySelectedCountryAndLanguage confirms them.
	 */
	private String selectedLanguage = "";
	private String selectedCountry = "";
	private String tempSelectedLanguage = "";
	private String tempSelectedCountry = "";
	/**
	 * keyboardIsOpen mirrors what the layout listener measures, while keyboardWasOpen is also
	 * cleared by the search actions so that onBackPressed can use the first back press only to
	 * clear it.
	 */
	private boolean keyboardIsOpen = false;
	private boolean shouldCloseWhenDone = false;
	private boolean isSelectedCountryListExpanded = false;
	private boolean isSelectedLanguageListExpanded = false;
	private boolean isSearching = false;
	/**
	 * Stays true while no category object parses in populateMedias; it then flattens a single
	 * group into one group per item and makes getCellDimension use the full screen width.
	 */
	private boolean oneColumnGrid = false;
	/**
	 * Set once by checkForMoreButton; while hasMoreButtons is true, applyFilter sends the search
	 * text to the server instead of filtering locally.
	 */
	private boolean hasMoreButtons;
	private boolean hasMoreButtonIsSet;
	public String titleForSendView = "";
	/**
	 * Stays -1 until getCellDimension runs at the end of populateMedias.
	 */
	public int cellWidth = -1;
	public int subCategoryLeftOffset = 0;
	public boolean showPreview;
	public boolean showProspectConsent = false;
	public boolean keyboardWasOpen = false;
	private CustomEditText etSearch;
	private ImageView drawableClose;
	private View countryAndLanguageView;
	private LinearLayoutManager layoutManager;
	/**
	 * Scroll state saved by collapseMedias and restored by expandMedias, so expanding returns to
	 * where the collapsed list was.
	 */
	private Parcelable adapterState;
	private View buttonExpandCollapse;
	public boolean areMediasExpanded = true;
	private TextView tvExpandCollapse;
	private ImageView ivExpandCollapse;
	private boolean enableExpandCollapse = false;
	private ViewTreeObserver.OnGlobalLayoutListener treeObserver;
	/**
	 * Guards the refetch in onGetMedias; it is only ever set to true in this class.
	 */
	private boolean requestedWithDefaultCountryAndLanguage = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// If it's a soft reset, initialize the class variables, otherwise use previous values.
		if (savedInstanceState != null) {
			// A recreated fragment gets its arguments back but not these fields, so they are reset
			// the same way init resets them.
			initVars();
		}

		parentView = inflater.inflate(R.layout.fragment_list_media_grid, container, false);
		// Inflated without a parent because openCountryLanguageMenu hands this view to the
		// activity's right menu instead of adding it here.
		countryAndLanguageView = inflater.inflate(R.layout.view_country_and_language, null);

		// Paired with the onReady calls in onGetMedias and onFailedGetMediaList, which receive the
		// same toolbar and content views.
		onProgress(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_content));

		if (getArguments() != null && getArguments().containsKey("shouldCloseWhenDone")) {
			shouldCloseWhenDone = getArguments().getBoolean("shouldCloseWhenDone", false);
		}

		if (getArguments() != null && getArguments().containsKey("titleForSendView")) {
			titleForSendView = getArguments().getString("titleForSendView", "");
		} else {
			// activity is set in onAttach, which the fragment lifecycle runs before onCreateView.
			titleForSendView = LocStringUtil.getString(activity, R.string.NEW_MEMBER_LBL_TAG);

		}

		StartupActivity.setFontForContainer((ViewGroup) parentView);
		StartupActivity.setFontForContainer((ViewGroup) countryAndLanguageView);
		StartupActivity.setAlphaToImages((ViewGroup) parentView);
		StartupActivity.setAlphaToImages((ViewGroup) countryAndLanguageView);

		View header = parentView.findViewById(R.id.header);
		txtRightAction = parentView.findViewById(R.id.tv_right_action);
		buttonExpandCollapse = parentView.findViewById(R.id.rl_expand_collapse);
		tvExpandCollapse = parentView.findViewById(R.id.tv_expand_collapse);
		ivExpandCollapse = parentView.findViewById(R.id.iv_expand_collapse);

		ImageView rightAction = parentView.findViewById(R.id.iv_right_action);
		ImageView hamburgerImage = parentView.findViewById(R.id.hamburgerImageId);
		ImageView buttonHelp = parentView.findViewById(R.id.ButtonHelp);
		tvTitle = parentView.findViewById(R.id.tv_media_title);
		View clSubToolbar = parentView.findViewById(R.id.cl_sub_toolbar);
		etSearch = parentView.findViewById(R.id.et_search_list);
		ImageView drawable = parentView.findViewById(R.id.img_icon_search);
		drawableClose = parentView.findViewById(R.id.img_icon_search_check);

		header.setBackgroundColor(Branding.appTopToolbarColor);
		tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
		txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
		tvExpandCollapse.setTextColor(CustomColor.make(Branding.appDefaultColorDark).getLightColor());
		tvExpandCollapse.setTypeface(Typeface.createFromAsset(activity.getAssets(), Branding.appNavigationFont));
		tvExpandCollapse.setTextSize(Branding.appNavigationFontSize);
		ImageViewCompat.setImageTintList(rightAction, ColorStateList.valueOf(Branding.appDefaultColorDark));
		ImageViewCompat.setImageTintList(hamburgerImage, ColorStateList.valueOf(Branding.appAccentColor));
		ImageViewCompat.setImageTintList(buttonHelp, ColorStateList.valueOf(Branding.appDefaultColorDark));
		ImageViewCompat.setImageTintList(ivExpandCollapse, ColorStateList.valueOf(Branding.appAccentColor));
		clSubToolbar.setBackgroundColor(Branding.appTopToolbarColor);

		etSearch.setTextColor(Color.BLACK);
		ImageViewCompat.setImageTintList(drawable, ColorStateList.valueOf(Branding.appDefaultColorDark));
		ImageViewCompat.setImageTintList(drawableClose, ColorStateList.valueOf(Branding.appDefaultColorDark));

		recyclerView = parentView.findViewById(R.id.rv_media_grid);
		final Button leftButton = parentView.findViewById(R.id.btn_left);
		final Button rightButton = parentView.findViewById(R.id.btn_right);

		firstOnResume = true;
		filteredMediaList = null;
		final View touchButtonHelp = parentView.findViewById(R.id.ButtonTouchHelp);

		// The help tag is the grid's base page number plus the type times a page offset; for a
		// base of 10, an offset of 100 and type "2" the tag is 210. getTypeAsInt throws
		// NumberFormatException when the type argument is not numeric.
		touchButtonHelp.setTag(activity.getResources().getInteger(R.integer.HELP_MEDIA_GRID));
		touchButtonHelp.setTag((int) touchButtonHelp.getTag() + (getTypeAsInt() * getResources().getInteger(R.integer.HELP_PAGE_INDEX_OFFSET)));
		setHelpButton(parentView);

		((TextView) parentView.findViewById(R.id.emptyListTV)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);

		tvTitle.setText(getTitle());
		tvExpandCollapse.setText(LocStringUtil.getString(activity, R.string.COLLAPSE_LBL_TAG));

		// The search toolbar's left button cancels the search and its right button runs it, each
		// clearing keyboardWasOpen first.
		leftButton.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				keyboardToolbarSearchCloseCB();
			}
		});
		rightButton.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				keyboardToolbarSearchSearchCB();
			}
		});
		// The keyboard's search action runs the same search as the toolbar's right button; other
		// editor actions are left to the default handling by returning false.
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					keyboardWasOpen = false;
					performSearch();
					handled = true;
				}
				return handled;
			}
		});
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// The clear icon is shown only while the field holds text.
				if (etSearch.length() > 0) {
					drawableClose.setVisibility(View.VISIBLE);
				} else {
					drawableClose.setVisibility(View.GONE);
				}
			}
		});
		drawableClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				keyboardToolbarSearchCloseCB();
			}
		});
		buttonExpandCollapse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (areMediasExpanded) {
					collapseMedias();
				} else {
					expandMedias();
				}
			}
		});

		// On a fresh view enableExpandCollapse is still false, so the toggle starts hidden;
		// onGetMedias sets its visibility again from the response.
		if (enableExpandCollapse) {
			buttonExpandCollapse.setVisibility(View.VISIBLE);
		} else {
			buttonExpandCollapse.setVisibility(View.GONE);
		}

		// Keyboard detection: the height difference is the root view's height minus the visible
		// window frame; a root of 2000 px with a visible frame of 1200 px gives 800, so the
		// keyboard counts as open. keyboardIsOpen makes each branch act only when the state
		// changes, not on every layout pass.
		treeObserver = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (parentView != null) {
					Rect r = new Rect();
					parentView.getWindowVisibleDisplayFrame(r);
					int screenHeight = parentView.getRootView().getHeight();

					int heightDiff = screenHeight - (r.bottom - r.top);

					if (heightDiff > 500) { // if more than 500 pixels, its probably a keyboard...
						if (!keyboardIsOpen) {
							// While the keyboard is open the bottom toolbar is hidden and the
							// search toolbar shown; the else branch reverses both when it closes.
							shouldHideBottomToolbar(true, MediaGridFragment.this);

							LinearLayout rlSearchToolbar = parentView.findViewById(R.id.rl_search_toolbar);
							if (rlSearchToolbar != null) {
								rlSearchToolbar.setVisibility(View.VISIBLE);
							}

							keyboardIsOpen = true;
							keyboardWasOpen = true;
						}
					} else {
						if (keyboardIsOpen) {
							LinearLayout rlSearchToolbar = parentView.findViewById(R.id.rl_search_toolbar);
							if (rlSearchToolbar != null) {
								rlSearchToolbar.setVisibility(View.GONE);
							}

							shouldHideBottomToolbar(false, MediaGridFragment.this);

							keyboardIsOpen = false;
							keyboardWasOpen = false;
						}
					}
				}
			}
		};

		// Removed again in onDestroyView, before parentView is cleared.
		parentView.getViewTreeObserver().addOnGlobalLayoutListener(treeObserver);
		HelpViewFirstTimeUtil.showHelpView(
				activity,
				MediaGridFragment.class.getSimpleName(),
				getType(),
				parentView.findViewById(R.id.ButtonTouchHelp)
		);

		return parentView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves title, presentation flag and each viewer id as VideoListViewers0,
		// VideoListViewers1 and so on into the "Preferences" store, then clears outState so none
		// of the fragment's state goes into the bundle.
		try {
			SharedPreferences prefs = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putString("VideoListType", getTitle());
			editor.putBoolean("IsPresentation", getIsPresentation());
			if (getViewers() != null) {
				int idx = 0;
				for (String id : getViewers()) {
					editor.putString("VideoListViewers" + idx, id);
					idx++;
				}
			}

			editor.apply();
			outState.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Uses parentView before the field is cleared at the end of this method.
		parentView.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserver);
		((StartupActivity) activity).clearViewInRightMenu();

		// Stops the pending medias request, whose callbacks use the views and fields cleared
		// below.
		if (serviceApiHelperMediasMessage != null) {
			serviceApiHelperMediasMessage.stopCall();
		}

		countriesList = null;
		languagesList = null;
		dontPostApps = null;
		medias = null;
		mediasCountries = null;
		mediasLanguages = null;
		dripCampaignJO = null;
		availableMediasCountries = null;
		mediasDefaultCountry = null;
		mediasDefaultLanguage = null;
		postWarning = null;
		creditPurchaseText = null;
		creditPurchaseGotoButtonText = null;
		creditPurchaseCloseButtonText = null;
		creditPurchaseOfficeMenuValue = null;
		creditPurchaseOfficeMenuSubActionValue = null;
		titleForSendView = null;
		mediasDefaultCountryServer = null;
		mediasDefaultLanguageServer = null;
		selectedLanguage = null;
		selectedCountry = null;
		tempSelectedLanguage = null;
		tempSelectedCountry = null;
		serviceApiHelperMediasMessage = null;
		activity = null;

		adapterCountry = null;
		adapterLanguage = null;
		listener = null;
		drawableClose = null;
		etSearch = null;
		countryAndLanguageView = null;
		recyclerView = null;
		adapter = null;
		tvTitle = null;
		txtRightAction = null;
		tvExpandCollapse = null;
		treeObserver = null;
		adapterState = null;
		buttonExpandCollapse = null;
		parentView = null;
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
		// The stored media language is first set to the device language when empty, so on a first
		// run the check below finds them equal and the cache stays in use.
		if (Globals.storedLanMedias == null || Globals.storedLanMedias.isEmpty()) {
			Globals.setStoredLanMedias(activity, Lib.getLanguage());
		}

		boolean useCache = true;
		// When the device language differs from the stored one, the stored value is updated and
		// useCache false is passed on to the request.
		if (Globals.storedLanMedias != null &&
				!Globals.storedLanMedias.equals(Lib.getLanguage())) {
			Globals.setStoredLanMedias(activity, Lib.getLanguage());
			useCache = false;
		}

		// Only the first resume after onCreateView loads data; later resumes keep the shown grid.
		if (firstOnResume) {
			firstOnResume = false;
			Lib.ShowProgress(activity);
			// sendMessage uses whatever defaults exist when it runs; if both are still null, the
			// getMedias callback picks the best pair from the response.
			getDefaultCountryAndLanguage();
			sendMessage(getType(), "", mediasDefaultCountry, mediasDefaultLanguage, false, useCache);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof FragmentActivity) {
			activity = (FragmentActivity) context;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one startInYouTubeAPI uses. When the player reports "onError", the
		// video is started again with the method it named in YOUTUBE_ERROR_METHOD, used as both
		// the chosen and the fallback type; without a video id key the YouTube API player is used.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			if (bundle != null && bundle.containsKey("onError")) {
				Types.YouTubePlayerType fallbackError = Types.YouTubePlayerType.YOUTUBE_PLAYER_API;
				String videoUrl = bundle.getString("YOUTUBE_VIDEO_ID", "");
				boolean isContinuousLoop = bundle.getBoolean("YOUTUBE_CONTINUOUS_LOOP", false);

				if (bundle.containsKey("YOUTUBE_VIDEO_ID")) {
					fallbackError = Types.YouTubePlayerType.of(
							bundle.getString("YOUTUBE_ERROR_METHOD", ""));
				}

				startVideo(videoUrl, isContinuousLoop, fallbackError, fallbackError);
				bundle.clear();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Both the day and the night mode refresh the themed colors; an undefined night mode does
		// nothing.
		int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		switch (uiMode) {
			case Configuration.UI_MODE_NIGHT_NO:
			case Configuration.UI_MODE_NIGHT_YES:
				handleDarkMode();

				break;
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// Back is handled in steps: a back press right after the keyboard only clears
		// keyboardWasOpen, an active search is cancelled next, and only then is this fragment
		// removed if it is the top one.
		if (keyboardWasOpen) {
			keyboardWasOpen = false;
		} else if (isSearching) {
			cancelSearch();
		} else {
			if (FragmentUtil.amITop(activity, this)) {
				FragmentUtil.remove(activity);
			}
		}
	}

	/**
	 * Same as the fuller overload with no send-view title and shouldCloseWhenDone false.
	 */
	public static MediaGridFragment newInstance(String type, ArrayList<String> viewId, String title, MemberItem memberItem) {
		MediaGridFragment mediaGridFragment = new MediaGridFragment();
		mediaGridFragment.init(type, viewId, title, null, memberItem, false);
		return mediaGridFragment;
	}

	public static MediaGridFragment newInstance(String type, ArrayList<String> viewId, String title,
	                                            String titleForSendView, MemberItem memberItem, boolean shouldCloseWhenDone) {
		MediaGridFragment mediaGridFragment = new MediaGridFragment();
		mediaGridFragment.init(type, viewId, title, titleForSendView, memberItem, shouldCloseWhenDone);
		return mediaGridFragment;
	}

	/**
	 * The adapter is switched back to the full list before the scroll state saved by
	 * collapseMedias is restored, so the position applies to the expanded rows.
	 */
	private void expandMedias() {
		areMediasExpanded = true;
		tvExpandCollapse.setText(LocStringUtil.getString(activity, R.string.COLLAPSE_LBL_TAG));
		animateCollapse(ivExpandCollapse);
		handleExpandCollapse();
		try {
			if (adapterState != null && layoutManager != null) {
				layoutManager.onRestoreInstanceState(adapterState);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The scroll state is saved before the adapter collapses, while it still describes the
	 * expanded rows.
	 */
	private void collapseMedias() {
		areMediasExpanded = false;
		tvExpandCollapse.setText(LocStringUtil.getString(activity, R.string.EXPAND_LBL_TAG));
		animateExpand(ivExpandCollapse);
		try {
			if (layoutManager != null && layoutManager.onSaveInstanceState() != null) {
				adapterState = layoutManager.onSaveInstanceState();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		handleExpandCollapse();
	}

	private void handleExpandCollapse() {
		if (adapter != null) {
			adapter.expandCollapse();
		}
	}

	/**
	 * The fallback type travels to the player as a string and comes back in onActivityResult under
	 * the same key when the player fails.
	 */
	private void startInYouTubeAPI(String videoUrl, boolean isContinuousLoop,
	                               Types.YouTubePlayerType fallbackError) {
		Intent intent = new Intent(activity, VideoViewActivity.class);
		intent.putExtra("YOUTUBE_VIDEO_ID", videoUrl);
		intent.putExtra("YOUTUBE_CONTINUOUS_LOOP", isContinuousLoop);
		intent.putExtra("YOUTUBE_ERROR_METHOD", fallbackError.getString());

		activity.startActivityForResult(intent, 1);
	}

	/**
	 * Opens the video through a vnd.youtube URI. If no activity can handle it, an install message
	 * is shown; otherwise, until the first-time alert has been confirmed once, an update notice is
	 * shown and the video starts only from its OK button.
	 */
	private void startInExtHtml(final Activity activity, String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + url));
		intent.putExtra("VIDEO_ID", Globals.quickVideoId);
		if (isCallable(activity, intent)) {
			if (Globals.firstTimeYouTubeUpdateAlert) {
				Lib.ShowAlertDialog(activity, null,
						LocStringUtil.getString(activity, R.string.YOUTUBE_NEED_UPDATE_MESSAGE),
						LocStringUtil.getString(activity, R.string.OK_LBL_TAG),
						new OnOneClickListener() {
							@Override
							public void onOneClick(View v) {
								// The confirmation is saved to preferences and to Globals so the
								// notice is not shown again; the dialog comes from the clicked
								// view's tag.
								SharedPreferences prefs = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("SharedPreferenceFirstTimeYouTubeUpdateAlert", false);

								Globals.firstTimeYouTubeUpdateAlert = false;
								editor.apply();

								((Dialog) v.getTag()).cancel();
								try {
									activity.startActivity(intent);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
				);
			} else {
				activity.startActivity(intent);
			}
		} else {
			Lib.ShowSimpleAlertDialog(activity,
					LocStringUtil.getString(activity, R.string.YOUTUBE_NEED_INSTALL_MESSAGE_ANDROID)
			);
		}
	}

	/**
	 * Asks the package manager for activities matching the intent with MATCH_DEFAULT_ONLY; an
	 * empty result means startActivity would find no handler.
	 */
	private boolean isCallable(Activity activity, Intent intent) {
		List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(
				intent,
				PackageManager.MATCH_DEFAULT_ONLY
		);

		return list.size() > 0;
	}

	/**
	 * Reapplies the branding colors after a day or night switch and rebinds the grid so its rows
	 * pick up the new theme.
	 */
	private void handleDarkMode() {
		StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
		tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
		txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		if (adapterCountry != null) {
			adapterCountry.setEnableColorFilterDarkMode(true);
		}
		if (adapterLanguage != null) {
			adapterLanguage.setEnableColorFilterDarkMode(true);
		}
	}

	/**
	 * Builds the argument bundle that the getters read. The member is stored only when given, and
	 * the send-view title only when non-empty, so onCreateView otherwise falls back to the
	 * localized label.
	 */
	public void init(String type, ArrayList<String> viewId, String title, String titleForSendView, MemberItem memberItem, boolean shouldCloseWhenDone) {
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putStringArrayList("viewers", viewId);
		bundle.putString("title", title);
		bundle.putBoolean("isPresentation", false);
		if (memberItem != null) {
			bundle.putParcelable("member", memberItem);
		}
		bundle.putBoolean("shouldCloseWhenDone", shouldCloseWhenDone);
		if (titleForSendView != null && !titleForSendView.isEmpty()) {
			bundle.putString("titleForSendView", titleForSendView);
		}

		setArguments(bundle);

		initVars();
	}

	private void initVars() {
		mediaList = null;
		filteredMediaList = null;
		mediasCountries = null;
		mediasLanguages = null;
		mediasDefaultCountry = null;
		mediasDefaultLanguage = null;
		oneColumnGrid = true;
		hasMoreButtons = false;
		hasMoreButtonIsSet = false;
		showPreview = true;
	}

	public String getType() {
		return getArguments() != null ? getArguments().getString("type", "") : "";
	}

	/**
	 * The type must be numeric, as Integer.parseInt throws otherwise; without arguments the result
	 * is 0.
	 */
	private int getTypeAsInt() {
		return getArguments() != null ? Integer.parseInt(getArguments().getString("type", "0")) : 0;
	}

	private Boolean getIsPresentation() {
		return getArguments() != null ? getArguments().getBoolean("isPresentation", false) : false;
	}

	/**
	 * Removes every "-\n" pair, so a hyphen-wrapped title such as "Pro-\nducts" becomes
	 * "Products".
	 */
	public String getTitle() {
		return (getArguments() != null ? getArguments().getString("title", "") : "").replaceAll("-\n", "");
	}

	public MemberItem getMember() {
		return getArguments() != null ? getArguments().getParcelable("member") : null;
	}

	public boolean shouldCloseWhenDone() {
		return shouldCloseWhenDone;
	}

	private List<String> getViewers() {
		return getArguments() != null ? getArguments().getStringArrayList("viewers") : null;
	}

	public MediaGridViewListener getListener() {
		return listener;
	}

	public void setListener(MediaGridViewListener listener) {
		this.listener = listener;
	}

	public interface MediaGridViewListener {
		void onClosedView();
	}

	public void sendMessage(String type, String search, String country, String language, boolean refresh,
	                        boolean useCacheKey) {
		getMedias(type, search, country, language, refresh, useCacheKey);
	}

	private void getMedias(String type, String search, String country, String language, boolean refresh,
	                       boolean useCacheKey) {
		// A null or empty type is sent as -1; any other type must parse as an integer.
		int currType = type != null && !type.isEmpty() ? Integer.parseInt(type) : -1;
		RequestObject requestObject = new RequestObject(
				MediasMessage.create(type, search, country, language),
				72,
				currType);

		serviceApiHelperMediasMessage = ServiceApiHelper.getInstance(activity);
		serviceApiHelperMediasMessage.shouldUseCacheKey(useCacheKey);
		serviceApiHelperMediasMessage.enqueue(requestObject, refresh, new ServiceApiHelper.CallBack<JSONObject>() {
			@Override
			public void onMsgReceive(JSONObject jsonObject) {
				// When no default pair exists yet, this response chooses one before onGetMedias
				// checks it against the medias.
				if (mediasDefaultCountry == null &&
						mediasDefaultLanguage == null) {
					parseMedias(jsonObject);
					getBestDefaultCountryAndLanguage();
				}
				onGetMedias(jsonObject);
				// A request without search text ends any search mode. isSearching is cleared first
				// so cancelSearch only clears the field and does not run applyFilter, which could
				// send another request.
				if (search == null || search.isEmpty()) {
					isSearching = false;
					keyboardToolbarSearchCloseCB();
				}
			}

			@Override
			public void onMsgFailure(String msg) {
				onFailure();
			}

			@Override
			public void onHttpFailure() {
				onFailure();
			}
		}, true);
	}

	/**
	 * If the app is not visible, no dialog is shown and pendingPop is set instead.
	 */
	public void onFailure() {
		try {
			if (NmApplication.isActivityVisible()) {
				Lib.ShowErrorAlertDialog(activity, null, false);
			} else {
				pendingPop = true;
			}
		} catch (Exception ignored) {
		}
	}

	public void startVideo(final String videoId, final boolean isContinuousLoop,
	                       Types.YouTubePlayerType chosenPlayerType,
	                       Types.YouTubePlayerType fallbackError) {
		String videoUrl;

		// The default label sits before YOUTUBE_PLAYER_API and has no break, so any other player
		// type falls through to the API player.
		switch (chosenPlayerType) {
			default:
			case YOUTUBE_PLAYER_API:
				startInYouTubeAPI(videoId, isContinuousLoop, fallbackError);
				break;
			case YOUTUBE_PLAYER_INT_HTML:
				// nothing is started for this player type
				break;
			case YOUTUBE_PLAYER_EXT_APP:
				// The external app case opens the standard watch URL through ACTION_VIEW and logs
				// any failure to start it.
				videoUrl = "http://www.youtube.com/watch?v=" + videoId;

				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case YOUTUBE_PLAYER_EXT_HTML:
				startInExtHtml(activity, videoId);
				break;
		}
	}

	/**
	 * Fetches the video by id and plays its embed HTML in the Vimeo player; a missing video,
	 * missing embed or request failure shows the content-not-available message, and every path
	 * removes the progress dialog.
	 */
	public void startVimeoVideo(final String videoId) {
		Lib.ShowProgress(activity);

		String endpoint = "/videos/" + videoId;

		VimeoClient client = VimeoClient.getInstance();
		client.fetchNetworkContent(endpoint, new ModelCallback<Video>(Video.class) {
			@Override
			public void success(Video video) {
				Lib.RemoveProgress();
				if (video != null) {
					String html = video.embed != null ? video.embed.html : null;
					if (html != null) {
						Intent intent = new Intent(activity, VimeoVideoPlayerActivity.class);
						intent.putExtra("HTML", html);
						startActivity(intent);
					} else {
						Lib.ShowSimpleAlertDialog(activity,
								LocStringUtil.getString(activity, R.string.CONTENT_NOT_AVAILABLE_LBL_TAG));
					}
				} else {
					Lib.ShowSimpleAlertDialog(activity,
							LocStringUtil.getString(activity, R.string.CONTENT_NOT_AVAILABLE_LBL_TAG));
				}
			}

			@Override
			public void failure(VimeoError error) {
				Lib.RemoveProgress();
				Lib.ShowSimpleAlertDialog(activity,
						LocStringUtil.getString(activity, R.string.CONTENT_NOT_AVAILABLE_LBL_TAG));
			}
		});
	}

	/**
	 * A null HTML string shows the content-not-available message instead of opening the player.
	 */
	public void startYoukuVideo(final String html) {
		if (html != null) {
			Intent intent = new Intent(activity, YoukuVideoPlayerActivity.class);
			intent.putExtra("HTML", html);
			startActivity(intent);
		} else {
			Lib.ShowSimpleAlertDialog(activity,
					LocStringUtil.getString(activity, R.string.CONTENT_NOT_AVAILABLE_LBL_TAG));
		}
	}

	private void keyboardToolbarSearchSearchCB() {
		keyboardWasOpen = false;
		performSearch();
	}

	private void keyboardToolbarSearchCloseCB() {
		keyboardWasOpen = false;
		cancelSearch();
	}

	/**
	 * Sets isSearching before filtering, so a later cancel knows to restore the full list.
	 */
	private void performSearch() {
		isSearching = true;
		EditText entry = parentView.findViewById(R.id.et_search_list);
		Lib.hideSoftKeyboard(activity, entry);
		applyFilter();
	}

	/**
	 * The filter is run again only when a search was active; with the field now empty applyFilter
	 * restores the full list.
	 */
	private void cancelSearch() {
		EditText entry = parentView.findViewById(R.id.et_search_list);
		Lib.hideSoftKeyboard(activity, entry);
		entry.setText("");
		parentView.requestFocus();
		if (isSearching) {
			applyFilter();
		}
		isSearching = false;
	}

	private void applyFilter() {
		try {
			EditText entry = parentView.findViewById(R.id.et_search_list);
			// The text is trimmed and upper-cased and, for local search, split on whitespace; an
			// item matches when its upper-cased title contains any one word. With "red car" the
			// words are RED and CAR, so a title "Car wash" matches.
			String entryText = entry.getText().toString().trim().toUpperCase();
			View emptyView = parentView.findViewById(R.id.empty_view);
			emptyView.setVisibility(View.GONE);

			if (hasMoreButtons) {
				// With more buttons the server searches: refresh is on and the cache key is off.
				sendMessage(getType(), entryText, mediasDefaultCountry, mediasDefaultLanguage, true, false);
			} else {
				final String[] entryTextArray = entryText.split("\\s+");

				if (entryText.length() > 0) {
					// filteredMediaList is rebuilt with new MediasItem objects made from each
					// mediaList entry before their items are narrowed.
					filteredMediaList = new ArrayList<>();

					if (mediaList != null) {
						for (MediasItem item : mediaList) {
							filteredMediaList.add(new MediasItem(item));
						}
					}

					for (MediasItem group : filteredMediaList) {
						if (group.mediasArray != null) {
							ArrayList<MediaItem> itemGroup = new ArrayList<>();
							for (MediaItem item : group.mediasArray) {
								for (String entryTextArrayItem : entryTextArray) {
									if (item.title.toUpperCase().contains(entryTextArrayItem)) {
										itemGroup.add(new MediaItem(item));
										break;
									}
								}
							}
							// A group's items are replaced only when some were dropped; a group
							// where every item matched keeps its list.
							if (itemGroup.size() != group.mediasArray.size()) {
								group.mediasArray.clear();
								for (MediaItem item : itemGroup) {
									group.mediasArray.add(new MediaItem(item));
								}
							}
						}
					}

					// Groups left with no items also lose their categories, so the next loop can
					// drop every group that ends up with neither.
					for (MediasItem group : filteredMediaList) {
						if (group.mediasArray == null) {
							group.mediasArray = new ArrayList<>();
						}

						if (group.mediasArray.size() == 0) {
							if (group.mediaCategories == null) {
								group.mediaCategories = new ArrayList<>();
							}

							group.mediaCategories.clear();
						}
					}

					ArrayList<MediasItem> toRemove = new ArrayList<>();
					for (MediasItem group : filteredMediaList) {
						if (group.mediaCategories.size() == 0 &&
								group.mediasArray.size() == 0) {
							toRemove.add(group);
						}
					}

					filteredMediaList.removeAll(toRemove);
				} else {
					// Empty text restores every group from mediaList.
					filteredMediaList.clear();
					filteredMediaList.addAll(mediaList);
				}

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				// The empty view was hidden at the start, so it shows only when this filter leaves
				// nothing.
				if (filteredMediaList.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			onError();
		}
	}

	/**
	 * Both the OK button and dismissing the dialog lead to backBtnCB, leaving the screen after the
	 * error.
	 */
	public void onError() {
		Lib.ShowAlertDialog(activity, LocStringUtil.getString(activity, R.string.ERROR_LBL_TAG),
				LocStringUtil.getString(activity, R.string.ERROR_MSG),
				LocStringUtil.getString(activity, R.string.OK_LBL_TAG), new OnOneClickListener() {
					@Override
					public void onOneClick(View v) {
						((Dialog) v.getTag()).cancel();
						backBtnCB();
					}
				}, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						backBtnCB();
					}
				});
	}

	/**
	 * If a pair is stored for this type and none is set yet, the stored pair is used and the
	 * cached response for this type is shown. Otherwise the cached response is parsed and a best
	 * pair picked from it; with no cached response the pair becomes US and en.
	 */
	private void getDefaultCountryAndLanguage() {
		String defaultCountry = Globals.getSelectedCountryByType(activity, getType());
		String defaultLanguage = Globals.getSelectedLanguageByType(activity, getType());

		if (defaultCountry != null && defaultLanguage != null &&
				mediasDefaultCountry == null && mediasDefaultLanguage == null) {
			mediasDefaultCountry = defaultCountry;
			mediasDefaultLanguage = defaultLanguage;
			// The cache lookup uses the same 72 value that getMedias puts into its request, with
			// the type as second key.
			CacheHelper.getInstance(activity).getJsonFromCache(Integer.toString(72), getType(),
					jsonObject -> {
						if (jsonObject != null) {
							onGetMedias(jsonObject);
						}
					});
		} else {
			CacheHelper.getInstance(activity).getJsonFromCache(Integer.toString(72), getType(),
					jsonObject -> {
						if (jsonObject != null) {
							parseMedias(jsonObject);
							getBestDefaultCountryAndLanguage();
							onGetMedias(jsonObject);
						} else {
							mediasDefaultCountry = "US";
							mediasDefaultLanguage = "en";
						}
					});
		}
	}

	/**
	 * Picks the pair in order: the device country and language when that country is available and
	 * lists that language, then the server's default pair under the same check, then US and en. A
	 * device of DE and de with DE available in de gives DE/de; if DE is missing and the server
	 * suggests FR and fr, the result is FR/fr. The pair is saved per type; an exception leaves the
	 * previous values.
	 */
	private void getBestDefaultCountryAndLanguage() {
		try {
			String country = null;
			String language = null;

			if (availableMediasCountries != null) {
				if (!Lib.getCountry().isEmpty() &&
						!Lib.getLanguage().isEmpty() &&
						isKeyInCountryList(Lib.getCountry(), availableMediasCountries) &&
						isKeyInLanguageListFromCountryList(Lib.getLanguage(),
								availableMediasCountries.getJSONArray(Lib.getCountry()))) {
					country = Lib.getCountry();
					language = Lib.getLanguage();
				}

				if (country == null &&
						mediasDefaultCountryServer != null && !mediasDefaultCountryServer.isEmpty() &&
						mediasDefaultLanguageServer != null && !mediasDefaultLanguageServer.isEmpty() &&
						isKeyInCountryList(mediasDefaultCountryServer, availableMediasCountries) &&
						isKeyInLanguageListFromCountryList(mediasDefaultLanguageServer,
								availableMediasCountries.getJSONArray(mediasDefaultCountryServer))) {
					country = mediasDefaultCountryServer;
					language = mediasDefaultLanguageServer;
				}
			}

			// Also reached when availableMediasCountries is null, since neither check above then
			// runs.
			if (country == null && language == null) {
				country = "US";
				language = "en";
			}

			mediasDefaultCountry = country;
			mediasDefaultLanguage = language;

			saveDefaultCountryAndLanguage();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void saveDefaultCountryAndLanguage() {
		Globals.setSelectedCountryByType(activity, getType(), mediasDefaultCountry);
		Globals.setSelectedLanguageByType(activity, getType(), mediasDefaultLanguage);
	}

	private void parseMedias(JSONObject jsonObject) {
		try {
			// Both lists are reset here; populateMedias fills them later. Any exception in this
			// method sets filteredMediaList to null.
			filteredMediaList = new ArrayList<>();
			mediaList = new ArrayList<>();
			if (jsonObject.has("SHARED_METHOD_SEQUENCE")) {
				Globals.setMethodsSequence(jsonObject.getJSONArray("SHARED_METHOD_SEQUENCE"));
			}

			// "Medias" is required: without it getJSONObject throws and the catch below runs.
			JSONObject Medias = jsonObject.getJSONObject("Medias");

			if (jsonObject.has("SHOW_PROSPECT_CONSENT")) {
				showProspectConsent = jsonObject.getInt("SHOW_PROSPECT_CONSENT") == 1;
			} else {
				showProspectConsent = false;
			}

			try {
				// Only the value 1 turns the expand and collapse toggle on; an absent or other
				// value turns it off.
				enableExpandCollapse = jsonObject.has("ShowExpandCollapse") && jsonObject.getInt("ShowExpandCollapse") == 1;
			} catch (Exception e) {
				e.printStackTrace();
				enableExpandCollapse = false;
			}

			try {
				if (jsonObject.has("SubCategoryLeftOffset")) {
					subCategoryLeftOffset = jsonObject.getInt("SubCategoryLeftOffset");
				}
			} catch (Exception e) {
				e.printStackTrace();
				subCategoryLeftOffset = 0;
			}

			if (jsonObject.has("DripCampaign")) {
				dripCampaignJO = jsonObject.getJSONObject("DripCampaign");
			}

			Globals.continuousLoop = jsonObject.has("VideoContinuousLoop") && jsonObject.getString("VideoContinuousLoop").equals("1");

			try {
				// A missing inner Medias object sets medias to null, which makes onGetMedias take
				// the refetch or failure path.
				medias = Medias.getJSONObject("Medias");
			} catch (JSONException e) {
				medias = null;
			}

			if (Medias.has("MediasCountries")) {
				availableMediasCountries = Medias.getJSONObject("MediasCountries");
			}

			if (Medias.has("Countries")) {
				mediasCountries = Medias.getJSONObject("Countries");
			}

			if (Medias.has("Languages")) {
				mediasLanguages = Medias.getJSONArray("Languages");
			}

			if (Medias.has("DefaultCountry")) {
				mediasDefaultCountryServer = Medias.getString("DefaultCountry");
			}

			if (Medias.has("DefaultLanguage")) {
				mediasDefaultLanguageServer = Medias.getString("DefaultLanguage");
			}

			if (Medias.has("DontPostToApps")) {
				JSONArray dPTA = Medias.getJSONArray("DontPostToApps");
				// The list is replaced, not appended to, so each response sets it anew.
				dontPostApps = new ArrayList<>();
				for (int i = 0; i < dPTA.length(); i++) {
					String tempString = dPTA.getString(i);
					dontPostApps.add(tempString);
				}
			}

			if (Medias.has("PostWarning")) {
				postWarning = Medias.getString("PostWarning");
			}

			if (Medias.has("CreditPurchaseText")) {
				creditPurchaseText = Medias.getString("CreditPurchaseText");
			}

			if (Medias.has("CreditPurchaseGotoButtonText")) {
				creditPurchaseGotoButtonText = Medias.getString("CreditPurchaseGotoButtonText");
			}

			if (Medias.has("CreditPurchaseCloseButtonText")) {
				creditPurchaseCloseButtonText = Medias.getString("CreditPurchaseCloseButtonText");
			}

			if (Medias.has("CreditPurchaseOfficeMenuValue")) {
				creditPurchaseOfficeMenuValue = Medias.getString("CreditPurchaseOfficeMenuValue");
			}

			if (Medias.has("CreditPurchaseOfficeMenuSubactionValue")) {
				creditPurchaseOfficeMenuSubActionValue = Medias.getString("CreditPurchaseOfficeMenuSubactionValue");
			}

			// "0" turns previews off; any other number leaves showPreview as it was; a non-numeric
			// value or an absent key turns previews on.
			if (Medias.has("ShareShowPreview")) {
				try {
					if (Integer.parseInt(Medias.getString("ShareShowPreview")) == 0) {
						showPreview = false;
					}
				} catch (Exception ex) {
					showPreview = true;
				}
			} else {
				showPreview = true;
			}

			try {
				// A missing or non-integer CellCache is logged and the stored cache size is left
				// alone.
				int cellCache = Medias.getInt("CellCache");
				Globals.setMediaGridCellCacheSize(activity, cellCache);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception ex) {
			filteredMediaList = null;
			ex.printStackTrace();
		}
	}

	private void onGetMedias(JSONObject jsonObject) {
		try {
			// parseMedias runs here for every response, so the fields always match the response
			// being shown.
			parseMedias(jsonObject);

			try {
				countriesList = getCountryNameList();
				// Removes one blank and one single-space entry so they never appear as country
				// choices.
				countriesList.remove("");
				countriesList.remove(" ");

				// The display names of the current pair become both the confirmed and the pending
				// selection, and the language list follows the current country.
				if (mediasDefaultCountry != null) {
					selectedCountry = messageTemplateKeyToValue(mediasCountries, mediasDefaultCountry);
					tempSelectedCountry = selectedCountry;
					languagesList = getLanguageNameList(mediasDefaultCountry);
				}
				if (mediasDefaultLanguage != null) {
					selectedLanguage = languageTemplateKeyToValue(mediasLanguages, mediasDefaultLanguage);
					tempSelectedLanguage = selectedLanguage;
				}
				if (enableExpandCollapse) {
					buttonExpandCollapse.setVisibility(View.VISIBLE);
				} else {
					buttonExpandCollapse.setVisibility(View.GONE);
				}
				// The country picker is created once, and only when there are at least two
				// countries; later responses only swap its items or empty them.
				if (adapterCountry == null && countriesList != null && countriesList.size() > 1) {
					RecyclerView rCountry = countryAndLanguageView.findViewById(R.id.rv_country);
					DividerItemDecoration itemDecor = new DividerItemDecoration(activity,
							LinearLayout.VERTICAL);

					Drawable draw = ContextCompat.getDrawable(activity, R.drawable.
							background_recycler_divider_transparent);
					if (draw != null) {
						itemDecor.setDrawable(draw);
					}
					rCountry.setHasFixedSize(true);
					rCountry.setLayoutManager(new LinearLayoutManager(activity));
					// indexOf gives -1 when the confirmed country is not in the list, and that
					// value is passed on as the selected position.
					int ndx = countriesList.indexOf(selectedCountry);
					adapterCountry = new SelectableListAdapter(countriesList, null, null, ndx);
					// Indents each picker row by 70 dp converted to pixels.
					int itemPadLeft = Lib.converDpToPixel(activity, 70);
					adapterCountry.setLeftMargin(itemPadLeft);
					adapterCountry.setListener(new SelectableListAdapter.OnItemClickListener() {
						@Override
						public void onItemClicked(int position, int tag) {
							try {
								// A tapped country becomes the pending choice. Its key is looked
								// up from the display name, or the name itself is used when no key
								// matches, and the language list is rebuilt for it.
								tempSelectedCountry = countriesList.get(position);
								TextView tvSelectedCountry = countryAndLanguageView.findViewById(R.id.tv_selected_country);
								TextView tvSelectedLanguage = countryAndLanguageView.findViewById(R.id.tv_selected_language);
								String countryKey = null;

								if (mediasCountries != null) {
									countryKey = messageTemplateValueToKey(mediasCountries, tempSelectedCountry);
								}
								if ((countryKey == null || countryKey.isEmpty()) &&
										!tempSelectedCountry.isEmpty()) {
									countryKey = tempSelectedCountry;
								}
								if (countryKey != null && !countryKey.isEmpty()) {
									languagesList = getLanguageNameList(countryKey);
									if (languagesList.size() > 0) {
										String newLanguage;
										// The pending language is kept when the new country offers
										// it; otherwise its key is mapped to a name, and if that
										// is not offered either the first language in the sorted
										// list is taken.
										if (languagesList.contains(tempSelectedLanguage)) {
											newLanguage = tempSelectedLanguage;
										} else {
											newLanguage = languageTemplateKeyToValue(mediasLanguages, tempSelectedLanguage);
											if (!languagesList.contains(newLanguage)) {
												newLanguage = languagesList.size() > 0 ? languagesList.get(0) : "";
											}
										}
										tempSelectedLanguage = newLanguage;
										int ndxLang = languagesList.indexOf(tempSelectedLanguage);
										if (adapterLanguage != null) {
											adapterLanguage.setItems(languagesList, null, null);
											adapterLanguage.setSelectedPos(ndxLang);
											LinearLayout spinnerLanguage = countryAndLanguageView.findViewById(R.id.ll_language);
											if (languagesList.size() > 1) {
												spinnerLanguage.setVisibility(View.VISIBLE);
											} else {
												spinnerLanguage.setVisibility(View.GONE);
											}
										} else {
											createLanguageAdapter();
										}
										if (tempSelectedCountry != null) {
											tvSelectedCountry.setText(tempSelectedCountry);
										}
										if (tempSelectedLanguage != null) {
											tvSelectedLanguage.setText(tempSelectedLanguage);
										}

										adapterCountry.setSelectedPos(position);
										LinearLayout spinnerLanguage = countryAndLanguageView.findViewById(R.id.ll_language);
										if (languagesList.size() > 1) {
											spinnerLanguage.setVisibility(View.VISIBLE);
										} else {
											spinnerLanguage.setVisibility(View.GONE);
										}
									} else {
										LinearLayout spinnerLanguage = countryAndLanguageView.findViewById(R.id.ll_language);
										spinnerLanguage.setVisibility(View.GONE);
									}
								}
								final RelativeLayout rlSelectedCountry = countryAndLanguageView.findViewById(R.id.rl_selected_country);
								// Clicking the header toggles the country list closed after a
								// pick.
								rlSelectedCountry.performClick();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
					rCountry.addItemDecoration(itemDecor);
					rCountry.setAdapter(adapterCountry);
				} else if (countriesList != null && countriesList.size() > 1) {
					adapterCountry.setItems(countriesList, null, null);
					int ndx = countriesList.indexOf(selectedCountry);
					adapterCountry.setSelectedPos(ndx);
				} else {
					if (adapterCountry != null) {
						ArrayList<String> emptyCountry = new ArrayList<>();
						adapterCountry.setItems(emptyCountry, null, null);
					}
				}

				// Runs after the country work so the language picker uses the languagesList just
				// built.
				createLanguageAdapter();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			showOrHideSpinner(parentView);

			// The grid is built only when the response holds media for the current country and
			// language. Otherwise a best default is picked and the medias are requested again. The
			// requestedWithDefaultCountryAndLanguage flag stops this from looping forever: once
			// the fallback pair is US/en or repeats the pair just requested and still has no
			// media, the next miss shows the failure message instead of requesting again.
			if (medias != null && availableMediasCountries != null) {
				// The grid is built only when the medias hold an entry for the current country
				// and, inside it, the current language.
				if (medias.has(mediasDefaultCountry) && medias.getJSONObject(mediasDefaultCountry).has(mediasDefaultLanguage)) {
					populateMedias(medias);
					// A new adapter and layout manager are created on every successful load.
					initMediaGridAdapter();
					checkForMoreButton();
					onReady(parentView.findViewById(R.id.toolbar),
							parentView.findViewById(R.id.rl_content));
					Lib.RemoveProgress();
				} else {
					if (requestedWithDefaultCountryAndLanguage) {
						onFailedGetMediaList(null);
					} else {
						String requestedCountry = mediasDefaultCountry;
						String requestedLanguage = mediasDefaultLanguage;
						getBestDefaultCountryAndLanguage();
						// The flag is set when the fallback lands on US/en or on the pair just
						// requested, so that pair gets one more request before the failure
						// message is shown.
						if ((mediasDefaultCountry.equals("US") && mediasDefaultLanguage.equals("en")) ||
								(mediasDefaultCountry.equals(requestedCountry) && mediasDefaultLanguage.equals(requestedLanguage))) {
							requestedWithDefaultCountryAndLanguage = true;
						}
						sendMessage(getType(), "", mediasDefaultCountry, mediasDefaultLanguage, true, false);
					}
				}
			} else {
				// Here only the fallback landing on US and en sets the flag; a repeat of the
				// requested pair does not.
				if (requestedWithDefaultCountryAndLanguage) {
					onFailedGetMediaList(null);
				} else {
					getBestDefaultCountryAndLanguage();
					if (mediasDefaultCountry.equals("US") && mediasDefaultLanguage.equals("en")) {
						requestedWithDefaultCountryAndLanguage = true;
					}
					sendMessage(getType(), "", mediasDefaultCountry, mediasDefaultLanguage, true, false);

				}
			}
		} catch (Exception ex) {
			// Any exception while handling the response shows the content-not-available message.
			ex.printStackTrace();
			filteredMediaList = null;
			onFailedGetMediaList(null);
		}
	}

	public void onFailedGetMediaList(String serverMessage) {
		try {
			// Ends the loading state like the success path does, then shows the empty view and
			// hides the expand toggle.
			onReady(parentView.findViewById(R.id.toolbar),
					parentView.findViewById(R.id.rl_content));
			parentView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
			buttonExpandCollapse.setVisibility(View.GONE);

			// A non-empty server message is shown as is; otherwise the generic
			// content-not-available text is used.
			if (serverMessage != null && !serverMessage.isEmpty()) {
				Lib.ShowSimpleAlertDialog(activity,
						LocStringUtil.getString(activity, R.string.ERROR_LBL_TAG),
						serverMessage,
						LocStringUtil.getString(activity, R.string.OK_LBL_TAG));
			} else {
				Lib.ShowSimpleAlertDialog(activity,
						LocStringUtil.getString(activity, R.string.ERROR_LBL_TAG),
						LocStringUtil.getString(activity, R.string.CONTENT_NOT_AVAILABLE_LBL_TAG),
						LocStringUtil.getString(activity, R.string.OK_LBL_TAG));
			}
		} catch (Exception ex) {
			// don't do anything
		}
	}

	private void createLanguageAdapter() {
		try {
			// Three cases: with no picker yet and at least two languages the picker is created;
			// with a picker and at least one language its items are replaced; otherwise the
			// language row is hidden.
			if (adapterLanguage == null && languagesList != null && languagesList.size() > 1) {
				RecyclerView rLanguage = countryAndLanguageView.findViewById(R.id.rv_language);
				DividerItemDecoration itemDecor = new DividerItemDecoration(activity,
						LinearLayout.VERTICAL);

				Drawable draw = ContextCompat.getDrawable(activity, R.drawable.
						background_recycler_divider_transparent);
				if (draw != null) {
					itemDecor.setDrawable(draw);
				}
				rLanguage.setHasFixedSize(true);
				rLanguage.setLayoutManager(new LinearLayoutManager(activity));
				// A new picker selects the confirmed language, while the update branch below
				// selects the pending one.
				int ndx = languagesList.indexOf(selectedLanguage);
				adapterLanguage = new SelectableListAdapter(languagesList, null, null, ndx);
				int itemPadLeft = Lib.converDpToPixel(activity, 70);
				adapterLanguage.setLeftMargin(itemPadLeft);
				adapterLanguage.setListener(new SelectableListAdapter.OnItemClickListener() {
					@Override
					public void onItemClicked(int position, int tag) {
						try {
							// A tapped language becomes the pending choice and its header is
							// clicked to close the list; nothing is requested until the menu is
							// closed.
							adapterLanguage.setSelectedPos(position);
							tempSelectedLanguage = languagesList.get(position);
							TextView tvSelectedCountry = countryAndLanguageView.findViewById(R.id.tv_selected_country);
							TextView tvSelectedLanguage = countryAndLanguageView.findViewById(R.id.tv_selected_language);
							if (tempSelectedCountry != null) {
								tvSelectedCountry.setText(tempSelectedCountry);
							}
							if (tempSelectedLanguage != null) {
								tvSelectedLanguage.setText(tempSelectedLanguage);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						final RelativeLayout rlSelectedLanguage = countryAndLanguageView.findViewById(R.id.rl_selected_language);
						rlSelectedLanguage.performClick();
					}
				});
				rLanguage.addItemDecoration(itemDecor);
				rLanguage.setAdapter(adapterLanguage);

				LinearLayout spinnerLanguage = countryAndLanguageView.findViewById(R.id.ll_language);
				spinnerLanguage.setVisibility(View.VISIBLE);
				return;
			}
			if (adapterLanguage != null && languagesList != null && languagesList.size() > 0) {
				adapterLanguage.setItems(languagesList, null, null);
				int ndx = languagesList.indexOf(tempSelectedLanguage);
				adapterLanguage.setSelectedPos(ndx);
				LinearLayout spinnerLanguage = countryAndLanguageView.findViewById(R.id.ll_language);
				spinnerLanguage.setVisibility(View.VISIBLE);
				return;
			}
			LinearLayout spinnerLanguage = countryAndLanguageView.findViewById(R.id.ll_language);
			spinnerLanguage.setVisibility(View.GONE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void initMediaGridAdapter() {
		// The adapter receives this fragment and also reports item clicks to it through onClick.
		adapter = new MediaGridAdapter(activity, this);
		recyclerView.setHasFixedSize(false);
		adapter.setListener(this);
		layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
		// The layout manager's measurement cache is turned off.
		layoutManager.setMeasurementCacheEnabled(false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onClick(int position) {
		// A tap on a collapsed list expands it and scrolls the tapped position to the top. The
		// list fades out first, and 100 ms later it fades back in over 400 ms and the scroll state
		// is saved.
		if (!areMediasExpanded && enableExpandCollapse) {
			Lib.fadeOut(recyclerView);
			expandMedias();
			final int mPosition = position;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Lib.fadeIn(400, recyclerView);
					layoutManager.scrollToPositionWithOffset(mPosition, 0);
					if (layoutManager.onSaveInstanceState() != null) {
						adapterState = layoutManager.onSaveInstanceState();
					}
				}
			}, 100);
		}
	}

	/**
	 * Builds one MediasItem group per category entry from medias. The current country falls back
	 * to the "" key and the language to "" inside it; if neither exists the exception is logged
	 * and the groups built so far are kept.
	 */
	private void populateMedias(JSONObject m) {
		if (m != null) {
			Gson gson = new Gson();
			filteredMediaList.clear();
			oneColumnGrid = true;

			try {
				JSONObject country;
				if (m.has(mediasDefaultCountry)) {
					country = m.getJSONObject(mediasDefaultCountry);
				} else {
					country = m.getJSONObject("");
				}
				JSONObject language = country.has(mediasDefaultLanguage) ? country.getJSONObject(mediasDefaultLanguage) : country.getJSONObject("");

				Iterator<?> categoryList = language.keys();

				while (categoryList.hasNext()) {
					String categoryKey = (String) categoryList.next();
					JSONObject categoryItem = language.getJSONObject(categoryKey);

					MediaCategoryItem mediaCategoryItem;
					String plusImageUrl = null;
					String editImageUrl = null;
					String deleteImageUrl = null;
					String selfieVideoEditPreUrl = null;
					String selfieVideoEditArgsUrl = null;
					String selfieVideoNewUrl = null;
					int thumbnailVideoLengthInSec = 0;

					// A category without a parsable "Category" object gets no header. Only a
					// parsed one sets oneColumnGrid to false, and only selfie-video categories
					// supply the plus, edit and delete image URLs and selfie URLs used below.
					try {
						mediaCategoryItem = gson.fromJson(categoryItem.getJSONObject("Category").toString(), MediaCategoryItem.class);
						oneColumnGrid = false;
					} catch (Exception e) {
						mediaCategoryItem = null;
						e.printStackTrace();
					}

					if (mediaCategoryItem != null && mediaCategoryItem.isSelfieVideo == 1) {
						plusImageUrl = mediaCategoryItem.plusImageUrl;
						editImageUrl = mediaCategoryItem.editImageUrl;
						deleteImageUrl = mediaCategoryItem.deleteImageUrl;
						selfieVideoEditPreUrl = mediaCategoryItem.selfieVideoEditPreUrl;
						selfieVideoEditArgsUrl = mediaCategoryItem.selfieVideoEditArgsUrl;
						thumbnailVideoLengthInSec = mediaCategoryItem.thumbnailVideoLengthInSec;
						selfieVideoNewUrl = mediaCategoryItem.selfieVideoNewUrl;
					}

					boolean showPlus = false;
					MediasItem mediasItem = null;

					JSONObject categoryItems = categoryItem.getJSONObject("Medias");
					Iterator<?> video = categoryItems.keys();
					int index = 0;

					while (video.hasNext()) {
						String videoKey = (String) video.next();
						JSONObject videoData = categoryItems.getJSONObject(videoKey);
						// An entry with its own "Medias" array is a subcategory and gets its own
						// group. The parent category is added only to the first such group, since
						// mediaCategoryItem is cleared afterwards, followed by the subcategory.
						if (videoData.has("Medias")) {
							mediasItem = new MediasItem();
							filteredMediaList.add(mediasItem);

							try {
								MediaCategoryItem subCategory = gson.fromJson(
										videoData.getJSONObject("Category").toString(),
										MediaCategoryItem.class);
								if (subCategory != null && subCategory.plusButton != null &&
										subCategory.plusButton.equals("1")) {
									// A subcategory whose plusButton is "1" gets a leading
									// placeholder item of media type "S", with sharing and posting
									// disabled and the selfie URLs set, ahead of its real items.
									showPlus = true;
								} else {
									showPlus = false;
								}

								if (mediasItem.mediaCategories == null) {
									mediasItem.mediaCategories = new ArrayList<>();
									if (mediaCategoryItem != null) {
										mediasItem.mediaCategories.add(mediaCategoryItem);
									}
									mediaCategoryItem = null;
								}

								mediasItem.mediaCategories.add(subCategory);

								oneColumnGrid = false;
							} catch (JSONException ex) {
								if (mediasItem.mediaCategories == null) {
									mediasItem.mediaCategories = new ArrayList<>();
									if (mediaCategoryItem != null) {
										mediasItem.mediaCategories.add(mediaCategoryItem);
									}
									mediaCategoryItem = null;
								}
							}

							if (showPlus) {
								if (mediasItem.mediasArray == null) {
									mediasItem.mediasArray = new ArrayList<>();
								}

								MediaItem mediaItem = new MediaItem();
								mediaItem.setShareDisabled(1);
								mediaItem.setPostDisabled(1);
								mediaItem.selfieMediaId = null;
								mediaItem.mediaType = "S";
								mediaItem.title = "";
								mediaItem.isContent = false;
								mediaItem.plusImageUrl = plusImageUrl;
								mediaItem.editImageUrl = editImageUrl;
								mediaItem.deleteImageUrl = deleteImageUrl;
								mediaItem.thumbnailVideoLengthInSec = thumbnailVideoLengthInSec;
								mediaItem.selfieVideoNewUrl = selfieVideoNewUrl;
								mediaItem.setSelfieVideoPreUrl(selfieVideoEditPreUrl);
								mediaItem.setSelfieVideoUrlArgs(selfieVideoEditArgsUrl);

								mediasItem.mediasArray.add(mediaItem);
								showPlus = false;
							}

							JSONArray medias = videoData.getJSONArray("Medias");
							for (int j = 0; j < medias.length(); j++) {
								MediaItem mediaItem = gson.fromJson(
										medias.getJSONObject(j).toString(),
										MediaItem.class);
								// Every subcategory item takes the parent's delete image and
								// selfie URLs, replacing what the item's own JSON held for them.
								mediaItem.deleteImageUrl = deleteImageUrl;
								mediaItem.setSelfieVideoPreUrl(selfieVideoEditPreUrl);
								mediaItem.setSelfieVideoUrlArgs(selfieVideoEditArgsUrl);
								if (mediasItem.mediasArray == null) {
									mediasItem.mediasArray = new ArrayList<>();
								}
								mediasItem.mediasArray.add(mediaItem);
							}
						} else {
							// Plain media entries start a group with the parent category only when
							// they come first; later plain entries join whichever group was made
							// last, including a subcategory group.
							if (index == 0) {
								mediasItem = new MediasItem();
								filteredMediaList.add(mediasItem);
								if (mediaCategoryItem != null) {
									mediasItem.mediaCategories = new ArrayList<>();
									mediasItem.mediaCategories.add(mediaCategoryItem);
								}
							}

							MediaItem mediaItem = gson.fromJson(
									videoData.toString(),
									MediaItem.class);
							if (mediasItem.mediasArray == null) {
								mediasItem.mediasArray = new ArrayList<>();
							}
							mediasItem.mediasArray.add(mediaItem);
						}
						index++;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// With no category data and one group, each item becomes its own group with no
			// categories; a group of 3 items becomes 3 groups of 1.
			if (oneColumnGrid && filteredMediaList != null && filteredMediaList.size() == 1) {
				ArrayList<MediasItem> list = new ArrayList<>();
				MediasItem mediasItem = filteredMediaList.get(0);
				if (mediasItem.mediasArray != null && mediasItem.mediasArray.size() > 0) {
					for (MediaItem item : mediasItem.mediasArray) {
						mediasItem = new MediasItem();
						mediasItem.mediasArray = new ArrayList<>();
						mediasItem.mediasArray.add(item);
						mediasItem.mediaCategories = new ArrayList<>();
						list.add(mediasItem);
					}
				}
				filteredMediaList = list;
			}

			// Sorting happens before mediaList is copied, so restoring from a search keeps the
			// sorted order.
			sortMediaList();
			mediaList = new ArrayList<>();
			mediaList.addAll(filteredMediaList);
			// Cell width is computed after oneColumnGrid has its final value for this response.
			getCellDimension(activity);
		}
	}

	private void sortMediaList() {
		// Sorts the items inside each group by MediaItem's natural ordering; the order of groups
		// is left as built.
		for (MediasItem group : filteredMediaList) {
			if (group.mediasArray != null) {
				Collections.sort(group.mediasArray);
			}
		}
	}

	private void showOrHideSpinner(View rootView) {
		boolean showCountries = (countriesList != null && countriesList.size() > 1);
		boolean showLanguages = (languagesList != null && languagesList.size() > 1);
		LinearLayout llRightAction = rootView.findViewById(R.id.ll_right_action);
		final LinearLayout countrySpinner = countryAndLanguageView.findViewById(R.id.ll_country);
		final LinearLayout languageSpinner = countryAndLanguageView.findViewById(R.id.ll_language);
		final RelativeLayout rlSelectedCountry = countryAndLanguageView.findViewById(R.id.rl_selected_country);
		final RelativeLayout rlSelectedLanguage = countryAndLanguageView.findViewById(R.id.rl_selected_language);
		final View ivSelectedCountry = countryAndLanguageView.findViewById(R.id.iv_selected_country);
		final View ivSelectedLanguage = countryAndLanguageView.findViewById(R.id.iv_selected_language);
		final RecyclerView rCountry = countryAndLanguageView.findViewById(R.id.rv_country);
		final RecyclerView rLanguage = countryAndLanguageView.findViewById(R.id.rv_language);

		// Both picker lists start closed each time this runs.
		rCountry.setVisibility(View.GONE);
		rLanguage.setVisibility(View.GONE);

		TextView tvSelectedCountry = countryAndLanguageView.findViewById(R.id.tv_selected_country);
		TextView tvSelectedLanguage = countryAndLanguageView.findViewById(R.id.tv_selected_language);
		TextView tv = parentView.findViewById(R.id.tv_right_action);
		// The toolbar label reads "country | language", for example "United States | English"; an
		// unknown country key shows as an empty name.
		String region = "";
		if (mediasDefaultCountry != null) {
			selectedCountry = messageTemplateKeyToValue(mediasCountries, mediasDefaultCountry);
			region = selectedCountry;
			tvSelectedCountry.setText(selectedCountry);
		}

		if (mediasDefaultLanguage != null) {
			selectedLanguage = languageTemplateKeyToValue(mediasLanguages, mediasDefaultLanguage);
			region += " | " + selectedLanguage;
			tvSelectedLanguage.setText(selectedLanguage);
		}
		tv.setText(region);
		llRightAction.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				openCountryLanguageMenu();
			}
		});
		rlSelectedCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adapterCountry != null) {
					// Each header click toggles its list and flips the arrow; nothing happens when
					// that picker was never created.
					isSelectedCountryListExpanded = !isSelectedCountryListExpanded;

					if (isSelectedCountryListExpanded) {
						animateExpand(ivSelectedCountry);
					} else {
						animateCollapse(ivSelectedCountry);
					}
					rCountry.setVisibility(isSelectedCountryListExpanded ? View.VISIBLE : View.GONE);
					rCountry.scheduleLayoutAnimation();
					rCountry.invalidate();
				}
			}
		});

		rlSelectedLanguage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adapterLanguage != null) {
					isSelectedLanguageListExpanded = !isSelectedLanguageListExpanded;

					if (isSelectedLanguageListExpanded) {
						animateExpand(ivSelectedLanguage);
					} else {
						animateCollapse(ivSelectedLanguage);
					}
					rLanguage.setVisibility(isSelectedLanguageListExpanded ? View.VISIBLE : View.GONE);
					rLanguage.scheduleLayoutAnimation();
					rLanguage.invalidate();
				}
			}
		});

		// With neither list having two or more entries the region button is hidden. With only
		// countries, the language row is hidden. With only languages, the country row is hidden
		// and the language row keeps its current visibility.
		if (!showCountries && !showLanguages) {
			llRightAction.setVisibility(View.GONE);
		} else if (!showLanguages) {
			llRightAction.setVisibility(View.VISIBLE);
			countrySpinner.setVisibility(View.VISIBLE);
			languageSpinner.setVisibility(View.GONE);
		} else if (!showCountries) {
			llRightAction.setVisibility(View.VISIBLE);
			countrySpinner.setVisibility(View.GONE);
		} else {
			llRightAction.setVisibility(View.VISIBLE);
			countrySpinner.setVisibility(View.VISIBLE);
			languageSpinner.setVisibility(View.VISIBLE);
		}
	}

	private void openCountryLanguageMenu() {
		if (adapterCountry != null) {
			try {
				// Opening the menu drops any pending picks that differ from the confirmed pair and
				// resets the labels, the selected rows and the language list to the confirmed
				// values.
				if (!tempSelectedCountry.equals(selectedCountry) ||
						!tempSelectedLanguage.equals(selectedLanguage)) {
					tempSelectedCountry = selectedCountry;
					tempSelectedLanguage = selectedLanguage;
					TextView tv = parentView.findViewById(R.id.tv_right_action);
					TextView tvSelectedCountry = countryAndLanguageView.findViewById(R.id.tv_selected_country);
					TextView tvSelectedLanguage = countryAndLanguageView.findViewById(R.id.tv_selected_language);
					String region = "";
					if (selectedCountry != null) {
						tvSelectedCountry.setText(selectedCountry);
						region = selectedCountry;
					}

					if (selectedLanguage != null) {
						tvSelectedLanguage.setText(selectedLanguage);
						region += " | " + selectedLanguage;
					}
					tv.setText(region);

					int ndx = countriesList.indexOf(selectedCountry);
					adapterCountry.setSelectedPos(ndx);

					String countryKey = messageTemplateValueToKey(mediasCountries, selectedCountry);
					// With no key for the confirmed name, the name itself is used as the country
					// key when not empty.
					if ((countryKey == null || countryKey.isEmpty()) &&
							!selectedCountry.isEmpty()) {
						countryKey = selectedCountry;
					}

					if (countryKey != null) {
						languagesList = getLanguageNameList(countryKey);
						if (languagesList.size() > 0) {
							if (adapterLanguage != null) {
								int ndxLang = languagesList.indexOf(selectedLanguage);
								adapterLanguage.setItems(languagesList, null, null);
								adapterLanguage.setSelectedPos(ndxLang);
								LinearLayout spinnerLanguage = countryAndLanguageView.findViewById(R.id.ll_language);
								if (languagesList.size() > 1) {
									spinnerLanguage.setVisibility(View.VISIBLE);
								} else {
									spinnerLanguage.setVisibility(View.GONE);
								}
							}
						} else {
							LinearLayout spinnerLanguage = countryAndLanguageView.findViewById(R.id.ll_language);
							spinnerLanguage.setVisibility(View.GONE);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Closing the menu through its back control also applies the pending picks, which makes
		// closing the confirm action.
		final View.OnClickListener onBackListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeCountryLanguageMenu();

				applySelectedCountryAndLanguage();
			}
		};

		StartupActivity startupActivity = (StartupActivity) activity;
		startupActivity.setViewInRightMenu(countryAndLanguageView, onBackListener, null);
		startupActivity.hideClearButton(true);
		startupActivity.openRightMenu();
		// Hides the keyboard and clears keyboardWasOpen so the next back press is not spent on it.
		EditText entry = parentView.findViewById(R.id.et_search_list);
		Lib.hideSoftKeyboard(activity, entry);
		keyboardWasOpen = false;
	}

	private void closeCountryLanguageMenu() {
		((StartupActivity) activity).closeRightMenu(new StartupActivity.OnAnimationListener() {
			@Override
			public void onAnimationEnded() {
				// Once the close animation ends, both lists are closed and both arrows turned
				// back.
				RecyclerView rCountry = countryAndLanguageView.findViewById(R.id.rv_country);
				RecyclerView rLanguage = countryAndLanguageView.findViewById(R.id.rv_language);
				View ivSelectedCountry = countryAndLanguageView.findViewById(R.id.iv_selected_country);
				View ivSelectedLanguage = countryAndLanguageView.findViewById(R.id.iv_selected_language);

				rCountry.setVisibility(View.GONE);
				rLanguage.setVisibility(View.GONE);
				isSelectedCountryListExpanded = false;
				isSelectedLanguageListExpanded = false;

				animateCollapse(ivSelectedLanguage);
				animateCollapse(ivSelectedCountry);
			}
		});
	}

	private void applySelectedCountryAndLanguage() {
		// Does nothing when the pending pair equals the confirmed pair, so reopening and closing
		// the menu does not reload.
		if (!tempSelectedCountry.equals(selectedCountry) ||
				!tempSelectedLanguage.equals(selectedLanguage)) {
			TextView tvRightAction = parentView.findViewById(R.id.tv_right_action);
			TextView tvSelectedCountry = countryAndLanguageView.findViewById(R.id.tv_selected_country);
			TextView tvSelectedLanguage = countryAndLanguageView.findViewById(R.id.tv_selected_language);
			String region = "";
			selectedCountry = tempSelectedCountry;
			selectedLanguage = tempSelectedLanguage;

			if (mediasCountries != null) {
				// Display names are mapped back to keys; a country with no key match keeps its
				// name as key, and a language with no match keeps its name, since
				// languageTemplateValueToKey returns the value itself.
				mediasDefaultCountry = messageTemplateValueToKey(mediasCountries,
						selectedCountry);

				if ((mediasDefaultCountry == null || mediasDefaultCountry.isEmpty()) &&
						!selectedCountry.isEmpty()) {
					mediasDefaultCountry = selectedCountry;
				}
			}

			if (mediasLanguages != null) {
				mediasDefaultLanguage =
						languageTemplateValueToKey(mediasLanguages, selectedLanguage);
			}

			saveDefaultCountryAndLanguage();

			if (selectedCountry != null) {
				tvSelectedCountry.setText(selectedCountry);
				region = selectedCountry;
			}

			if (selectedLanguage != null) {
				tvSelectedLanguage.setText(selectedLanguage);
				region += " | " + selectedLanguage;
			}
			tvRightAction.setText(region);
			// The new pair is requested with refresh on and without the cache key.
			sendMessage(getType(), "", mediasDefaultCountry, mediasDefaultLanguage, true, false);
		}
	}

	public void getCellDimension(Activity activity) {
		int width = Lib.getWidth(activity.getWindowManager().getDefaultDisplay());
		// Category layouts use 65% of the display width; a 1080 px display gives (int)(1080 ×
		// 0.65) = 702 px.
		if (!oneColumnGrid) {
			width = (int) (width * 0.65);
		}
		cellWidth = width;
	}

	/**
	 * Returns the first present field of "Local", "text" or "English" for the entry whose
	 * "language" equals the key. A key with no entry is returned unchanged, so
	 * {"language":"de","Local":"Deutsch"} maps de to Deutsch while an unknown xx stays xx.
	 */
	private String languageTemplateKeyToValue(JSONArray languages, String key) {
		if (languages != null) {
			for (int i = 0; i < languages.length(); i++) {
				try {
					JSONObject language = languages.getJSONObject(i);
					if (language.has("language") && language.getString("language").equals(key)) {
						if (language.has("Local")) {
							return language.getString("Local");
						} else if (language.has("text")) {
							return language.getString("text");
						} else {
							return language.getString("English");
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return key;
	}

	private String messageTemplateKeyToValue(JSONObject templates, String key) {
		if (templates != null) {
			try {
				// A null map or a missing key yields an empty string, because getString throws on
				// a missing key.
				return templates.getString(key);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return "";
	}

	private String languageTemplateValueToKey(JSONArray languages, String value) {
		if (languages != null) {
			for (int i = 0; i < languages.length(); i++) {
				try {
					JSONObject language = languages.getJSONObject(i);
					// Only the first present field of Local, text and English is compared, so an
					// entry with Local never matches on its English name. A name with no match is
					// returned unchanged.
					if (language.has("Local")) {
						if (language.getString("Local").equals(value)) {
							return language.getString("language");
						}
					} else if (language.has("text")) {
						if (language.getString("text").equals(value)) {
							return language.getString("language");
						}
					} else if (language.has("English")) {
						if (language.getString("English").equals(value)) {
							return language.getString("language");
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return value;
	}

	private String messageTemplateValueToKey(JSONObject templates, String value) {
		if (templates != null) {
			// Linear search over the keys; a name with no key, or a null map, gives an empty
			// string.
			for (final Iterator<?> iterator = templates.keys(); iterator.hasNext(); ) {
				String key = (String) iterator.next();
				String valueFromValue;
				try {
					valueFromValue = (String) templates.get(key);
					if (valueFromValue.equals(value)) {
						return key;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return "";
	}

	private ArrayList<String> getCountryNameList() {
		ArrayList<String> names = new ArrayList<>();
		try {
			// Collects a sorted display name for each country key, skipping the "" key and using
			// the key itself when it has no name. A null availableMediasCountries is caught and
			// yields an empty list.
			for (Iterator<?> i = availableMediasCountries.keys(); i.hasNext(); ) {
				String key = (String) i.next();
				if (key.equals("")) continue;
				String country = messageTemplateKeyToValue(mediasCountries, key);
				if (!country.isEmpty()) {
					key = country;
				}
				names.add(key);
			}
			Collections.sort(names);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return names;
	}

	private ArrayList<String> getLanguageNameList(String forKey) {
		ArrayList<String> names = new ArrayList<>();
		try {
			JSONArray languages = null;
			// Returns the sorted display names of the languages available for a country key,
			// skipping empty keys and empty names; an unknown key gives an empty list.
			if (availableMediasCountries.has(forKey)) {
				languages = availableMediasCountries.getJSONArray(forKey);
			}
			if (languages != null) {
				for (int i = 0; i < languages.length(); i++) {
					String key = languages.getString(i);
					if (key.equals("")) continue;
					String language = languageTemplateKeyToValue(mediasLanguages, key);
					if (!language.equals("")) {
						names.add(language);
					}
				}
				Collections.sort(names);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return names;
	}

	private boolean isKeyInCountryList(String checkedValue, JSONObject availableCountries) {
		if (checkedValue != null && availableCountries != null) {
			return availableCountries.has(checkedValue);
		}

		return false;
	}

	private boolean isKeyInLanguageListFromCountryList(String checkedValue, JSONArray availableLanguages) {
		if (checkedValue != null && availableLanguages != null) {
			for (int i = 0; i < availableLanguages.length(); i++) {
				try {
					String language = availableLanguages.getString(i);
					if (language.equals(checkedValue)) {
						return true;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return false;
	}

	private void checkForMoreButton() {
		// The result is latched: the first run that finds a category with a positive moreId sets
		// both flags, and until initVars resets them later runs keep that answer.
		if (!hasMoreButtonIsSet) {
			hasMoreButtons = false;
		}

		if (filteredMediaList != null) {
			for (MediasItem item : filteredMediaList) {
				if (item.mediaCategories != null) {
					for (MediaCategoryItem categoryItem : item.mediaCategories) {
						if (categoryItem.moreId > 0) {
							if (!hasMoreButtonIsSet) {
								hasMoreButtons = true;
								hasMoreButtonIsSet = true;
							}
							return;
						}
					}
				}
			}
		}
	}

	private void animateExpand(View image) {
		// Turns the arrow from 360 to 180 degrees about its center over 200 ms; fillAfter keeps
		// the final angle, and animateCollapse turns it back from 180 to 360.
		RotateAnimation rotate = new RotateAnimation(360, 180,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f
		);
		rotate.setDuration(200);
		rotate.setFillAfter(true);
		image.startAnimation(rotate);
	}

	private void animateCollapse(View image) {
		RotateAnimation rotate = new RotateAnimation(180, 360,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f
		);
		rotate.setDuration(200);
		rotate.setFillAfter(true);
		image.startAnimation(rotate);
	}
}
