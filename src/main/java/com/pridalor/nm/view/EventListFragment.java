/*
 * Shows the user's events from a remote service as either a searchable list or a month calendar.
 * The lists for the other modes are all derived from eventList. On the first onResume, getEvents
 * runs, and onShowEvents loads the events, categories and languages. It then sorts them and calls
 * initEventList, which filters and groups by day, and after that initView, which picks the adapter
 * for the current Globals.eventListViewType. Creating, attending, deleting and inviting each
 * change eventList through the same refresh pair. The side filter menu stages a category in
 * tempSelectedFilterByCategory, and applyFilters commits it and may refetch by postal code and
 * distance. initMonthView runs first in onCreateView, because later steps dereference monthView
 * and eventListByDay.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.helper.comparators.EventItemComparator;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.listeners.OnSelectDateListener;
import com.pridalor.nm.model.EventItem;
import com.pridalor.nm.model.InvitationItem;
import com.pridalor.nm.model.MemberSendItem;
import com.pridalor.nm.model.SendViews;
import com.pridalor.nm.model.StringSerializable;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.EventAttendMessage;
import com.pridalor.nm.model.message.EventDeleteMessage;
import com.pridalor.nm.model.message.EventInviteMessage;
import com.pridalor.nm.model.message.EventsMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.Category;
import com.pridalor.nm.model.rest.response.EventCreateAttendResponse;
import com.pridalor.nm.model.rest.response.EventDeleteResponse;
import com.pridalor.nm.model.rest.response.EventsListResponse;
import com.pridalor.nm.model.rest.response.Language;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.EmailUtil;
import com.pridalor.nm.util.FacebookMessengerUtil;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.GoogleVoiceUtil;
import com.pridalor.nm.util.HelpViewFirstTimeUtil;
import com.pridalor.nm.util.KakaoTalkUtil;
import com.pridalor.nm.util.LineChatUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.util.SmsUtil;
import com.pridalor.nm.util.TelegramAppUtil;
import com.pridalor.nm.util.WeChatUtil;
import com.pridalor.nm.util.WhatsAppUtil;
import com.pridalor.nm.view.adapter.EventListAdapter;
import com.pridalor.nm.view.adapter.SelectableListAdapter;
import com.pridalor.nm.view.custom.CustomBottomSheetGenericView;
import com.pridalor.nm.view.custom.CustomColor;
import com.pridalor.nm.view.custom.CustomEditText;
import com.pridalor.nm.view.custom.MonthView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter listener so that taps and long presses on event rows come back through
 * onEventSelected.
 */
public class EventListFragment extends ExtFragment implements EventListAdapter.EventListAdapterListener {

	/**
	 * Set in onAttach and cleared in onDestroyView; onCreateView and every callback below read it,
	 * so it is only valid between those two calls.
	 */
	private FragmentActivity activity;

	/*****************************************************************/
	/********************** Fields ***********************************/
	/*****************************************************************/
	// These fields are for storing data from the service
	private List<String> eventCategories = new ArrayList<>();
	/**
	 * Starts with an empty placeholder entry and then holds every category whose restricted flag
	 * is not "1".
	 */
	private List<String> eventCategoriesNonRestricted = new ArrayList<>();
	/**
	 * Category names whose restricted flag is "1"; the filter menu leaves these out. Unlike the
	 * other category lists, this one gets no placeholder entry.
	 */
	private List<String> eventCategoriesRestricted = new ArrayList<>();
	/**
	 * Kept index-aligned with eventCategories: both get a placeholder at index 0 and one entry per
	 * non-null category name.
	 */
	private List<Boolean> eventCategoriesHideRows = new ArrayList<>();
	/**
	 * The full event list as last fetched, replaced as a new copy in onShowEvents and kept sorted
	 * with EventItemComparator after each change.
	 */
	private ArrayList<EventItem> eventList = new ArrayList<>();
	/**
	 * Rebuilt from eventList by applyFilter on every refresh; in list mode the adapter is given
	 * this list directly.
	 */
	private ArrayList<EventItem> filteredEventList = new ArrayList<>();
	/**
	 * Each map holds the keys "name" and "abbr". The field is null when the response's languages
	 * cannot be read, and then child fragments receive no language arguments.
	 */
	private ArrayList<HashMap<StringSerializable, StringSerializable>> languages;
	/**
	 * Keys are date-only Calendars from Lib.cloneOnlyDate, so every lookup must use a key
	 * normalized the same way or it will not match.
	 */
	private HashMap<Calendar,ArrayList<EventItem>> eventListByDay;
	private HashMap<StringSerializable, StringSerializable> defaultLanguage;
	/**
	 * The category picked in the filter menu but not yet applied; an empty string stands for
	 * "All".
	 */
	private  String tempSelectedFilterByCategory = "";
	/**
	 * The category applyFilter actually uses; it takes its value from the pending pick only in
	 * applyFilters.
	 */
	private  String selectedFilterByCategory = "";
	/**
	 * Postal code last entered in the filter menu; setFilterByLocationView writes it back into the
	 * field when the menu reopens.
	 */
	private  String zipCodeSearchStr = "";
	private  String distanceSearchStr = "";
	/**
	 * Kept as fields so onDestroyView can stop their outstanding calls.
	 */
	private ServiceApiHelper serviceApiHelperAttendEvent, serviceApiHelperGetEvents, serviceApiHelperDeleteEvent;

	// These fields are for maintaining the pointers to layouts/views
	private View rightActionParentView;
	/**
	 * Changed only by the global layout listener, on transitions; closeFilterView reads it to
	 * decide whether to delay closing the menu.
	 */
	private boolean keyboardIsOpen = false;

	// This field signals whether or not to show the prospect consent view on adding
 	// a prospect.
 	private boolean showProspectConsent = false;
 	/**
 	 * Ensures only the first onResume after the view is created triggers a fetch.
 	 */
 	private boolean firstOnResume;
 	/**
 	 * Taken from the events response and passed on to the create and details fragments.
 	 */
 	private boolean remindersEnabled;

 	/**
 	 * Event to open right after loading, taken from the arguments; -1 means none. It resets to -1
 	 * once that event is shown, so the event opens only once.
 	 */
 	private int eventId = -1;
 	/**
 	 * Created lazily on the first opening of the filter menu and reused on later openings.
 	 */
 	private SelectableListAdapter adapterCategory = null;
 	/**
 	 * Day picked in the month view; it also sets the default date for new events and for details.
 	 */
 	private Calendar selectedDate = null;

 	private RecyclerView recyclerView;
	/**
	 * btnEdit and the new-event button below look up the same view id, so both names point to one
	 * button.
	 */
	private Button footerCenterLeftBtn, footerCenterRightBtn, btnEdit;
	private TextView tvTitle, txtRightAction;
	private ImageView drawableClose;
	private CustomEditText etSearch;

	private EventListAdapter eventListAdapter;
	/**
	 * Replaced each time initMonthView runs; the old instance is removed from its container first.
	 */
	private MonthView monthView = null;

	/**
	 * Holds the chat-share sheet so the button handlers inside it can dismiss it.
	 */
	private CustomBottomSheetGenericView bottomSheetDialog;

	/**
	 * Kept so the exact same listener instance can be removed in onDestroyView.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener treeObserver;

	/*****************************************************************/
	/*****************************************************************/
	/*****************************************************************/
	/*****************************************************************/
	/********************** Constructors *****************************/
	/*****************************************************************/
	// These are required empty constructor
	public EventListFragment() { }

	/**
	 * Stores the id under "EVENT_ID"; onCreate reads it back and uses -1 when it is absent.
	 * Passing -1 means no event opens automatically.
	 */
	public static EventListFragment newInstance(int eventId) {
		EventListFragment frag = new EventListFragment();
		Bundle args = new Bundle();
		args.putInt("EVENT_ID", eventId);
		frag.setArguments(args);
		return frag;
	}
	/*****************************************************************/
	/*****************************************************************/
	/*****************************************************************/
	/*****************************************************************/
	/**************** Life Cycle Methods *****************************/
	/*****************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Arguments may be missing when the fragment comes from the empty constructor; eventId
			// then stays -1.
			eventId = args.getInt("EVENT_ID", -1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout and perform initialization operations.
		// **********************************************
		// ******* INFLATE THE FRAGMENT'S LAYOUT ********
		// **********************************************
		parentView = inflater.inflate(R.layout.fragment_list_event, container, false);
		// Inflated without a parent because openFilterView hands it to the host activity's
		// right-hand menu instead of this layout.
		rightActionParentView = inflater.inflate(R.layout.view_filter_events, null);

		// Puts the header and main container into the loading state; onReady in onShowEvents or
		// onFailure restores them once the fetch ends.
		onProgress(parentView.findViewById(R.id.header_toolbar), parentView.findViewById(R.id.eventsubmainRL));

		StartupActivity.setFontForContainer((ViewGroup) parentView);
		StartupActivity.setFontForContainer((ViewGroup) rightActionParentView);
		StartupActivity.setAlphaToImages((ViewGroup) parentView);
		StartupActivity.setAlphaToImages((ViewGroup) rightActionParentView);

		// Tags the touch-help button with this screen's help integer resource; the same button is
		// passed to HelpViewFirstTimeUtil at the end of this method.
		parentView.findViewById(R.id.ButtonTouchHelp).setTag(activity.getResources().getInteger(R.integer.HELP_EVENT_LIST));
		View header = parentView.findViewById(R.id.header);
		View filterBtn = parentView.findViewById(R.id.ll_right_action);
		tvTitle = parentView.findViewById(R.id.eventnameSubMainList2TV);
		recyclerView = parentView.findViewById(R.id.rv_events);
		txtRightAction = parentView.findViewById(R.id.tv_right_action);
		ImageView imgRightAction = parentView.findViewById(R.id.iv_right_action);
		ImageView hambIMV = parentView.findViewById(R.id.hamburgerImageId);
		ImageView helpBtn = parentView.findViewById(R.id.ButtonHelp);
		btnEdit = parentView.findViewById(R.id.eventButtonFooterRight);
		View searchBox = parentView.findViewById(R.id.cl_sub_toolbar);
		etSearch = parentView.findViewById(R.id.et_search_list);
		ImageView searchIcon = parentView.findViewById(R.id.img_icon_search);
		drawableClose = parentView.findViewById(R.id.img_icon_search_check);
		footerCenterLeftBtn = parentView.findViewById(R.id.btn_list);
		footerCenterRightBtn = parentView.findViewById(R.id.btn_month);

		// Branding colours are applied in code; handleDarkMode reapplies the text colours after a
		// night-mode change.
		header.setBackgroundColor(Branding.appTopToolbarColor);
		ImageViewCompat.setImageTintList(imgRightAction, ColorStateList.valueOf(Branding.appDefaultColorDark));
		ImageViewCompat.setImageTintList(hambIMV, ColorStateList.valueOf(Branding.appAccentColor));
		ImageViewCompat.setImageTintList(helpBtn, ColorStateList.valueOf(Branding.appDefaultColorDark));
		btnEdit.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
		tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
		txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
		searchBox.setBackgroundColor(Branding.appTopToolbarColor);
		etSearch.setTextColor(Color.BLACK);
		ImageViewCompat.setImageTintList(searchIcon, ColorStateList.valueOf(Branding.appDefaultColorDark));
		ImageViewCompat.setImageTintList(drawableClose, ColorStateList.valueOf(Branding.appDefaultColorDark));

		// Initialize the filter option
		txtRightAction.setText(LocStringUtil.getString(activity, R.string.FILTER_LBL_TAG));
		// The filter button is forced visible here and opens the side menu with the category and
		// location filters.
		filterBtn.setVisibility(View.VISIBLE);
		filterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openFilterView();
			}
		});

		// Setting this option increases perf by preventing RecyclerView from
		// recomputing whole layout when data changes
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));

		// Add the divider decoration to the recycler view
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
		Drawable itemDecoration = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
		if (itemDecoration != null) {
			dividerItemDecoration.setDrawable(itemDecoration);
		}
		recyclerView.addItemDecoration(dividerItemDecoration);

		// Initialize the toolbar option
		tvTitle.setText(LocStringUtil.getString(activity, R.string.EVENTS2_TAG));
		// The branding font, loaded from the assets path in Branding.appFont, is used here only
		// for the empty-list message.
		Typeface font = Typeface.createFromAsset(activity.getAssets(), Branding.appFont);

		// Initialize the private/protected class members
		firstOnResume = true;
		// Reminders stay off until the first response reports otherwise.
		remindersEnabled = false;
		languages = null;
		defaultLanguage = null;

		// Initialize the empty list view
		TextView emptyListTV = parentView.findViewById(R.id.emptyListTV);
		emptyListTV.setTypeface(font, Typeface.NORMAL);
		emptyListTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

		LinearLayout rlSubToolbar = parentView.findViewById(R.id.rl_sub_toolbar);

		// Initialize footer buttons
		if (Globals.eventListViewType == Types.ViewType.VIEW_MONTH) {
			// Month mode hides the search sub-toolbar. In both modes the button of the active mode
			// gets the grey background and bold text, and initView repeats the same styling when
			// the mode changes.
			rlSubToolbar.setVisibility(View.GONE);
			footerCenterLeftBtn.setBackgroundColor(0);
			footerCenterRightBtn.setBackgroundColor(ContextCompat.getColor(activity, R.color.ltGray8));
			footerCenterLeftBtn.setTypeface(null, Typeface.NORMAL);
			footerCenterRightBtn.setTypeface(null, Typeface.BOLD);
		} else {
			rlSubToolbar.setVisibility(View.VISIBLE);
			footerCenterLeftBtn.setBackgroundColor(ContextCompat.getColor(activity, R.color.ltGray8));
			footerCenterRightBtn.setBackgroundColor(0);
			footerCenterLeftBtn.setTypeface(null, Typeface.BOLD);
			footerCenterRightBtn.setTypeface(null, Typeface.NORMAL);
		}

		Button btnLeft = parentView.findViewById(R.id.btn_left);
		Button btnRight = parentView.findViewById(R.id.btn_right);

		// These two buttons belong to the search toolbar that the layout listener shows while the
		// keyboard is open: the right one runs the search and the left one cancels it.
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				keyboardToolbarSearchSearchCB();
			}
		});

		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				keyboardToolbarSearchCloseCB();
			}
		});

		// Returning true consumes the IME search action so the keyboard does not handle it again;
		// every other action is left to the default behaviour.
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch();
					return true;
				}
				return false;
			}
		});

		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon shows only while the search field holds text; tapping it does the
				// same as the cancel button.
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

		// Track the keyboard state to show or hide the search toolbar
		treeObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
			// The keyboard is inferred from the layout: its height is the root view height minus
			// the visible frame height. Example: with a 2000 px root and a 1200 px visible frame
			// the gap is 800 px, which is over 500, so the keyboard counts as open.
			public void onGlobalLayout() {
				if (parentView != null) {
					Rect r = new Rect();
					parentView.getWindowVisibleDisplayFrame(r);
					int screenHeight = parentView.getRootView().getHeight();
					// keypadHeight is measured in raw pixels, so the fixed 500 threshold does not
					// scale with screen density.
					int keypadHeight = screenHeight - (r.bottom - r.top);
					EditText etZipcode = rightActionParentView.findViewById(R.id.et_zip_code);
					EditText etMiles = rightActionParentView.findViewById(R.id.et_miles);
					// keyboardIsOpen turns repeated layout passes into a single open or close
					// transition, so toolbar visibility is changed only once each way.
					if (keypadHeight > 500) {
						// Keyboard is opened
						if (!keyboardIsOpen) {
							shouldHideBottomToolbar(true, EventListFragment.this);
							// For showing keyboard for search toolbar
							if (!etZipcode.hasFocus() && !etMiles.hasFocus()) {
								LinearLayout searchToolbar = parentView.findViewById(R.id.rl_search_toolbar);
								if (searchToolbar != null) {
									searchToolbar.setVisibility(View.VISIBLE);
								}
								footerCenterLeftBtn.setVisibility(View.INVISIBLE);
								footerCenterRightBtn.setVisibility(View.INVISIBLE);
							}
							keyboardIsOpen = true;
						}
					} else {
						// Keyboard is closed
						if (keyboardIsOpen) {
							// Closing reverses the open branch: it hides the search toolbar,
							// restores the footer buttons and shows the bottom toolbar again.
							LinearLayout searchToolbar = parentView.findViewById(R.id.rl_search_toolbar);
							if (searchToolbar != null) {
								searchToolbar.setVisibility(View.GONE);
							}
							footerCenterLeftBtn.setVisibility(View.VISIBLE);
							footerCenterRightBtn.setVisibility(View.VISIBLE);
							shouldHideBottomToolbar(false, EventListFragment.this);
							keyboardIsOpen = false;
						}
					}
				}
			}
		};
		// Registered on parentView's observer; onDestroyView removes it through the treeObserver
		// reference before that field is nulled.
		parentView.getViewTreeObserver().addOnGlobalLayoutListener(treeObserver);

		// Same view as btnEdit; it is repurposed here as the new-event button.
		Button newEventButton = parentView.findViewById(R.id.eventButtonFooterRight);
		newEventButton.setVisibility(View.VISIBLE);
		newEventButton.setText(LocStringUtil.getString(activity, R.string.NEW_EVENT_LBL_TAG));
		newEventButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				createNewEventView();
			}
		});

		footerCenterLeftBtn.setText(LocStringUtil.getString(activity, R.string.LIST_LBL_TAG));
		footerCenterLeftBtn.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View view) {
				changeToListView();
			}
		});

		footerCenterRightBtn.setText(LocStringUtil.getString(activity, R.string.MONTH_LBL_TAG));
		footerCenterRightBtn.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View view) {
				changeToMonthView();
			}
		});

		// Runs while eventList is still empty, so the month view starts with no marked days; this
		// call also creates eventListByDay, which initEventList later fills.
		initMonthView();

		// Show the help view if it is the first time the user visits this view.
		HelpViewFirstTimeUtil.showHelpView(activity, EventListFragment.class.getSimpleName(), null, parentView.findViewById(R.id.ButtonTouchHelp));

		// Return the inflated layout for this fragment.
		return parentView;
	}

	// Keep a reference to the host activity once the fragment is attached.
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only a FragmentActivity context is stored; other contexts leave activity unset.
		if (context instanceof FragmentActivity) {
			this.activity = (FragmentActivity) context;
		}
	}

	/**
	 * For resuming the event list view
	 */
	@Override
	public void onResume() {
		super.onResume();
		StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.header_toolbar));
		// The fetch happens only once per created view. Returning from a child fragment does not
		// reload, because those children report changes through listeners instead.
		if (firstOnResume) {
			// This is the first resume
			firstOnResume = false;
			boolean enabledProgress = true;
			// With an event to open, a progress indicator is shown here and getEvents is told not
			// to show its own; displayEventDetails removes it once the list arrives.
			if (eventId != -1) {
				Lib.ShowProgress(activity);
				enabledProgress = false;
			}
			getEvents(null, 0, enabledProgress);
		}
	}

	/**
	 * Clean up any fragment-specific resources.
	 */
	@Override
	public void onDestroyView() {
		// Stops outstanding requests before the fields their callbacks use are set to null below.
		if (serviceApiHelperDeleteEvent != null) {
			serviceApiHelperDeleteEvent.stopCall();
		}

		if (serviceApiHelperGetEvents != null) {
			serviceApiHelperGetEvents.stopCall();
		}

		if (serviceApiHelperAttendEvent != null) {
			serviceApiHelperAttendEvent.stopCall();
		}

		// Detaches the layout listener and clears the filter view from the activity's right-hand
		// menu, since that view belongs to this fragment.
		parentView.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserver);
		((StartupActivity) activity).clearViewInRightMenu();

		// Clean up the global references to any data i.e. anything that was created
		// in onCreate, or event variables that were created in the
		// onCreateView method - these are variables not associated with a widget.
		eventCategories = null;
		eventCategoriesNonRestricted = null;
		eventCategoriesRestricted = null;
		eventCategoriesHideRows = null;
		eventList = null;
		filteredEventList = null;
		languages = null;
		eventListByDay = null;
		defaultLanguage = null;
		tempSelectedFilterByCategory = null;
		selectedFilterByCategory = null;
		zipCodeSearchStr = null;
		distanceSearchStr = null;
		serviceApiHelperDeleteEvent = null;
		serviceApiHelperGetEvents = null;
		serviceApiHelperAttendEvent = null;
		footerCenterLeftBtn = null;
		footerCenterRightBtn = null;
		drawableClose = null;
		etSearch = null;
		rightActionParentView = null;
		recyclerView = null;
		tvTitle = null;
		txtRightAction = null;
		btnEdit = null;
		eventListAdapter = null;
		adapterCategory = null;
		selectedDate = null;
		monthView = null;
		activity = null;
		bottomSheetDialog = null;
		parentView = null;
		treeObserver = null;
		super.onDestroyView();
	}

	/**
	 * For handling dark mode changes
	 *
	 * @param newConfig the new configuration
	 */
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		// Reads the night-mode bits of the current resources configuration rather than newConfig.
		int nightModeFlags =
				getResources().getConfiguration().uiMode &
						Configuration.UI_MODE_NIGHT_MASK;
		// Both explicit night-mode values re-apply colours; UI_MODE_NIGHT_UNDEFINED falls through
		// and does nothing.
		switch (nightModeFlags) {
			case Configuration.UI_MODE_NIGHT_YES:
			case Configuration.UI_MODE_NIGHT_NO:
				handleDarkMode();
				break;

		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Handle the back button event
	 */
	@Override
	public void onBackPressed() {
		// Back removes this fragment via FragmentUtil instead of using the default back handling.
		FragmentUtil.remove(activity);
	}

	@Override
	public void onEventSelected(final EventItem event, EventListAdapter.Gesture gesture) {
		// A single tap opens the details view. A long press only asks for deletion, and only when
		// the current user owns the event.
		if (gesture == EventListAdapter.Gesture.SINGLE_CLICK) {
			viewEventDetails(event);
		} else if (gesture == EventListAdapter.Gesture.LONG_CLICK) {
			// Confirming runs deleteEvent and closes the dialog, which Lib.ShowAlertDialog stores
			// as the button's tag; choosing no passes null as its handler.
			if (event != null && event.isOwner()) {
				String question = String.format(LocStringUtil.getString(this.activity, R.string.DELETE_CONFIRM_FORMAT_MSG_TAG), event.title);
				Lib.ShowAlertDialog(this.activity, LocStringUtil.getString(this.activity, R.string.DELETE_LBL_TAG), question, LocStringUtil.getString(this.activity, R.string.YES_LBL_TAG),
						LocStringUtil.getString(this.activity, R.string.NO_LBL_TAG), new OnOneClickListener() {
							@Override
							public void onOneClick(View view) {
                                deleteEvent(event.eventId);
								((Dialog)view.getTag()).cancel();
							}
						}, null);
			}
		}
	}

	/**
	 * Adjust layout components when changing between dark and light mode
	 */
	private void handleDarkMode() {
		// Re-tints images and text for the new mode. setSelectedDate is called again after
		// updateColors, and the adapters are refreshed so their rows redraw in the new colours.
		StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.header_toolbar));
		StartupActivity.setAlphaToImages((ViewGroup) parentView);
		StartupActivity.setAlphaToImages((ViewGroup) rightActionParentView);
		btnEdit.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
		tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
		txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
		// Each view is null-checked because a configuration change can arrive before these views
		// exist.
		if (monthView != null) {
			monthView.updateColors();
			monthView.setSelectedDate(selectedDate);
		}
		if (eventListAdapter != null) {
			eventListAdapter.notifyDataSetChanged();
		}
		if (adapterCategory != null) {
			adapterCategory.setEnableColorFilterDarkMode(true);
		}
	}

	private void initMonthView() {
		RelativeLayout monthContainer = parentView.findViewById(R.id.month_view);
		// Removes an earlier month view before adding the new one, so the container never holds
		// two.
		if (monthView != null) {
			StartupActivity.setFontForContainer(monthView);
			monthContainer.removeView(monthView);
		}
		eventListByDay = new HashMap<>();
		int i = 0;
		// Collects the event dates to mark on the calendar; on the first call eventList is empty
		// and the array has length 0.
		Calendar[] events = new Calendar[eventList.size()];
		for (EventItem item : eventList) {
			events[i] = item.getDate();
			i++;
		}

		// The month view reports every date selection here. Inside the callback, monthView is
		// still null if the constructor reports a date before the assignment completes, and
		// selectedDate then falls back to today.
		monthView = new MonthView(activity, events, new OnSelectDateListener() {
			@Override
			public void onSelectDate(boolean isLongPress) {
				// When monthView is null the fallback is today's date with the time cut off, which
				// is the same key form eventListByDay uses.
				if (monthView == null) {
					selectedDate = Lib.cloneOnlyDate(Calendar.getInstance());
				}
				else {
					selectedDate = monthView.getSelectedDate();
				}
				// MonthView.setSelectedDate reports here too; the list view keeps all events.
				if (Globals.eventListViewType != Types.ViewType.VIEW_MONTH) {
					return;
				}
				// A long press shows an empty list. A normal tap shows the selected day's events,
				// looked up with the date-only Calendar the month view reports.
				ArrayList<EventItem> eventItems = new ArrayList<>();
				if (!isLongPress) {
					eventItems = eventListByDay.get(selectedDate);
				}
				eventListAdapter = new EventListAdapter(activity, eventItems, EventListFragment.this);
				recyclerView.setAdapter(eventListAdapter);
			}
		});
		StartupActivity.setFontForContainer(monthView);
		// Gives the view, which is created in code, a fixed id near the top of the int range.
		monthView.setId(Integer.MAX_VALUE - 6);
		if (Globals.eventListViewType == Types.ViewType.VIEW_MONTH) {
			monthView.setVisibility(View.VISIBLE);
		} else {
			monthView.setVisibility(View.GONE);
		}
		monthContainer.addView(monthView);

		// With no earlier selection the current moment is used; setSelectedDate then reports it
		// through the listener above.
		if (selectedDate == null) {
			selectedDate = Calendar.getInstance();
		}
		monthView.setSelectedDate(selectedDate);
	}

	private void initEventList() {
		// applyFilter must run first, because the grouping below reads filteredEventList, not
		// eventList.
		applyFilter();
		eventListByDay.clear();
		for (EventItem item : filteredEventList) {
			// Events are grouped by calendar day. Example: events at 10:00 and 18:00 on the 3rd
			// both map to the key for the 3rd at midnight, so they share one list of two items.
			Calendar day = Lib.cloneOnlyDate(item.getDate());
			ArrayList<EventItem> items;
			if (eventListByDay.containsKey(day)) {
				items = eventListByDay.get(day);
				// Covers a key that is present but mapped to null; the new list is not put back
				// into the map, so such items are not stored.
				if (items == null) {
					items = new ArrayList<>();
				}
			} else {
				items = new ArrayList<>();
				eventListByDay.put(day, items);
			}
			items.add(item);
		}

		ArrayList<EventItem> mapList;
		// Shows today's events for the moment; each caller then runs initView, which replaces this
		// adapter with the one for the active mode.
		mapList = eventListByDay.get(Lib.cloneOnlyDate(Calendar.getInstance()));
		if (mapList == null) {
			mapList = new ArrayList<>();
		}
		eventListAdapter = new EventListAdapter(activity, mapList, this);
		recyclerView.setAdapter(eventListAdapter);

		// Calendar marks come from the full eventList, so days still show as having events while a
		// search or category filter hides them from the list.
		Calendar[] eventDates = new Calendar[eventList.size()];
		int i = 0;
		for (EventItem item : eventList) {
			eventDates[i] = item.getDate();
			i++;
		}
		monthView.initEvents(eventDates);
	}

	private void changeToMonthView() {
		// Saves the new mode through Globals.setEventListView and rebuilds the screen; pressing
		// the already-active mode does nothing.
		if (Globals.eventListViewType == Types.ViewType.VIEW_LIST) {
			Globals.setEventListView(activity, Types.ViewType.VIEW_MONTH);
			initView();
		}
	}

	private void changeToListView() {
		// The reverse switch, saving list mode and rebuilding; pressing it while already in list
		// mode does nothing.
		if (Globals.eventListViewType == Types.ViewType.VIEW_MONTH) {
			Globals.setEventListView(activity, Types.ViewType.VIEW_LIST);
			initView();
		}
	}

	private void initView() {
		View emptyView = parentView.findViewById(R.id.empty_view);
		View viewLastDivider = parentView.findViewById(R.id.view_last_divider);
		View rlSubToolbar = parentView.findViewById(R.id.rl_sub_toolbar);
		// Month mode first strips every item with headerRow set from each day's list, then shows
		// the list for the day currently selected in the month view.
		if (Globals.eventListViewType == Types.ViewType.VIEW_MONTH) {
			footerCenterLeftBtn.setBackgroundColor(0);
			footerCenterRightBtn.setBackgroundColor(ContextCompat.getColor(activity, R.color.ltGray8));
			footerCenterLeftBtn.setTypeface(null, Typeface.NORMAL);
			footerCenterRightBtn.setTypeface(null, Typeface.BOLD);
			// The strip works with the iterators' own remove calls, so lists can shrink while they
			// are being walked without a ConcurrentModificationException.
			Iterator<ArrayList<EventItem>> iterator = eventListByDay.values().iterator();
			while (iterator.hasNext()) {
				ArrayList<EventItem> items = iterator.next();
				Iterator<EventItem> i = items.iterator();
				while (i.hasNext()) {
					EventItem item = i.next();
					if (item.headerRow) {
						i.remove();
					}
				}
			}

			ArrayList<EventItem> list;
			// Falls back to an empty list when the selected day has no events.
			list = eventListByDay.get(monthView.getSelectedDate());
			if (list == null) {
				list = new ArrayList<>();
			}
			eventListAdapter = new EventListAdapter(activity, list, this);
			recyclerView.setAdapter(eventListAdapter);

			monthView.setVisibility(View.VISIBLE);
			rlSubToolbar.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			viewLastDivider.setVisibility(View.GONE);
		} else {
			footerCenterLeftBtn.setBackgroundColor(ContextCompat.getColor(activity, R.color.ltGray8));
			footerCenterRightBtn.setBackgroundColor(0);
			footerCenterLeftBtn.setTypeface(null, Typeface.BOLD);
			footerCenterRightBtn.setTypeface(null, Typeface.NORMAL);

			eventListAdapter = new EventListAdapter(activity, filteredEventList, this);
			recyclerView.setAdapter(eventListAdapter);

			monthView.setVisibility(View.GONE);
			rlSubToolbar.setVisibility(View.VISIBLE);

			// In list mode the empty-state view replaces the last divider when no event passes the
			// filters.
			if (filteredEventList.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
				viewLastDivider.setVisibility(View.GONE);
			}
			else {
				emptyView.setVisibility(View.GONE);
				viewLastDivider.setVisibility(View.VISIBLE);
			}
		}
		eventListAdapter.notifyDataSetChanged();
		// Every refresh retries the pending event to open, so the event opens on the first refresh
		// after loading in which it is found.
		displayEventDetails(eventId);
	}

	void displayEventDetails(int id) {
		// Runs only for a pending id and after eventList exists.
		if (id != -1) {
			if (eventList != null) {
				EventItem item = matchEventBy(id);
				// The progress from onResume is removed whether or not the event is found; if it
				// is not found, eventId stays set and the next refresh tries again.
				Lib.RemoveProgress();
				if (item != null) {
					// Reset before opening so the same event is not reopened by the refresh that
					// later changes trigger.
					eventId = -1;
					viewEventDetails(item);
				}
			}
		}
	}

	private EventItem matchEventBy(int id) {
		// Linear scan of eventList that returns the first event with the given id, or null if none
		// has it.
		for (EventItem event : eventList) {
			if (event.eventId == id) {
				return event;
			}
		}
		return null;
	}

	private void performSearch() {
		// The search field is looked up again from parentView; hiding the keyboard also brings the
		// footer back through the layout listener.
		EditText etSearch = parentView.findViewById(R.id.et_search_list);
		Lib.hideSoftKeyboard(activity, etSearch);
		initEventList();
		initView();
	}

	private void cancelSearch() {
		EditText etSearch = parentView.findViewById(R.id.et_search_list);
		Lib.hideSoftKeyboard(activity, etSearch);
		// The text is cleared before the rebuild, so applyFilter sees an empty search and keeps
		// every event.
		etSearch.setText("");
		initEventList();
		initView();
	}

	private void keyboardToolbarSearchSearchCB() {
		performSearch();
	}

	private void keyboardToolbarSearchCloseCB() {
		cancelSearch();
	}

	/**
	 * Set up the filter by type view
	 */
	private void setFilterByTypeView() {
		// Builds the menu rows: a localized "All" at index 0, lowercased and then given a capital
		// first letter, followed by every non-restricted, non-empty category. Example: categories
		// "", "Sports" and a restricted "Music" give the rows "All" and "Sports".
		final ArrayList<String> eventCategoriesArray = new ArrayList<>();
		String str = LocStringUtil.getString(this.activity, R.string.ALL_LBL_TAG);
		// Position 0 is always "All", and the click handler below turns it into an empty pending
		// category.
		eventCategoriesArray.add(Lib.capitalizeFirstLetter(str.toLowerCase()));
		for (String item : eventCategories) {
			if (!eventCategoriesRestricted.contains(item)) {
				if (!item.equals("")) {
					eventCategoriesArray.add(item);
				}
			}
		}

		// The adapter and its click handler keep the row list from the first call; on later
		// openings the list built above is used only for the index lookup below.
		if (adapterCategory == null) {
			DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this.activity, DividerItemDecoration.VERTICAL);
			Drawable itemDecoration = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider_transparent);
			if (itemDecoration != null) {
				dividerItemDecoration.setDrawable(itemDecoration);
			}

			RecyclerView recyclerView = rightActionParentView.findViewById(R.id.rv_filter_category);
			// Rows show the category names only; nothing is passed for the other adapter inputs.
			adapterCategory = new SelectableListAdapter(eventCategoriesArray, null, null, 0);
			adapterCategory.setLeftMargin(Lib.converDpToPixel(this.activity, 50));
			adapterCategory.setListener(new SelectableListAdapter.OnItemClickListener() {
				@Override
				public void onItemClicked(int position, int checkboxClicked) {
					// Clicking only highlights the row and stores a pending pick; nothing is
					// filtered until apply is pressed.
					adapterCategory.setSelectedPos(position);
					// Example: clicking "Sports" at position 1 sets the pending category to
					// "Sports", and clicking position 0 sets it to empty.
					if (position == 0) {
						tempSelectedFilterByCategory = "";
					} else {
						tempSelectedFilterByCategory = eventCategoriesArray.get(position);
					}
				}
			});

			// Setting this option increases perf by preventing RecyclerView from
			// recomputing whole layout when data changes
			recyclerView.setHasFixedSize(true);
			recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
			recyclerView.addItemDecoration(dividerItemDecoration);
			recyclerView.setAdapter(adapterCategory);
		} else {
			// When the menu is reopened after a category was picked but not applied, the highlight
			// and the pending pick move back to the applied category. An empty applied category
			// selects "All". indexOf returns -1 when that category is not in the list.
			if (!tempSelectedFilterByCategory.equals(selectedFilterByCategory)) {
				tempSelectedFilterByCategory = selectedFilterByCategory;
				// Maps the applied category back to a row; an empty category selects row 0.
				int index = selectedFilterByCategory.isEmpty() ? 0 : eventCategoriesArray.indexOf(selectedFilterByCategory);
				adapterCategory.setSelectedPos(index);
			}
		}
	}

	/**
	 * Set up the filter by location view
	 */
	private void setFilterByLocationView() {
		EditText query = rightActionParentView.findViewById(R.id.et_zip_code);
		EditText distance = rightActionParentView.findViewById(R.id.et_miles);

		// Outside English the labels switch to postal code and kilometres; applyFilters converts
		// kilometres to miles before sending.
		if (!Lib.isLanguageEN()) {
			TextView title = rightActionParentView.findViewById(R.id.tv_zip_code);
			title.setText(LocStringUtil.getString(activity, R.string.EVENT_POSTALCODE_LBL_TAG));

			TextView measuringUnit = rightActionParentView.findViewById(R.id.tv_miles);
			measuringUnit.setText(LocStringUtil.getString(activity, R.string.EVENT_SEARCH_KM_LBL_TAG));
		}

		// Fields are refilled from the stored strings, so values from the last apply reappear, and
		// a null or empty string gives an empty field.
		if (this.zipCodeSearchStr != null && !this.zipCodeSearchStr.isEmpty()) {
			query.setText(this.zipCodeSearchStr);
		} else {
			query.setText("");
		}

		if (this.distanceSearchStr != null && !this.distanceSearchStr.isEmpty()) {
			distance.setText(this.distanceSearchStr);
		} else {
			distance.setText("");
		}
	}

	/**
	 * Apply the filters from the interface
	 */
	private void applyFilters() {
		// Only here does the picked category become the applied one.
		this.selectedFilterByCategory = this.tempSelectedFilterByCategory;
		// Both location fields are read below; the keyboard is hidden for each before the list is
		// rebuilt.
		EditText query = rightActionParentView.findViewById(R.id.et_zip_code);
		EditText distance = rightActionParentView.findViewById(R.id.et_miles);
		// HIDE_NOT_ALWAYS asks the input method to hide unless the user opened it explicitly.
		Lib.hideSoftKeyboard(this.activity, query, InputMethodManager.HIDE_NOT_ALWAYS);
		Lib.hideSoftKeyboard(this.activity, distance, InputMethodManager.HIDE_NOT_ALWAYS);
		// The category takes effect at once from the local list, before any refetch by location.
		initEventList();
		initView();

		// -1 marks that no distance was entered.
		int convertedDistance = -1;
		if (!query.getText().toString().isEmpty()) {
			this.zipCodeSearchStr = query.getText().toString();
		}
		if (!distance.getText().toString().isEmpty()) {
			this.distanceSearchStr = distance.getText().toString();
			// The field's text goes straight to Integer.parseInt, so it must hold a whole number.
			convertedDistance = Integer.parseInt(this.distanceSearchStr);
			if (!Lib.isLanguageEN()) {
				// Non-English input is treated as kilometres and converted to whole miles.
				// Example: 10 km × 0.621371 = 6.21, which truncates to 6.
				convertedDistance = (int)(convertedDistance * .621371f);
			}
		}

		// Empty fields leave the stored strings as they were; the request sends the stored postal
		// code and the converted distance, and onShowEvents replaces eventList with the result.
		if (this.zipCodeSearchStr != null || convertedDistance != -1) {
			getEvents(this.zipCodeSearchStr, convertedDistance, true);
		}
		closeFilterView();
	}

	/**
	 * Clear the filters from the interface
	 */
	private void clearFilters() {
		// Clearing resets every filter and re-filters the current list locally; no new fetch is
		// made, so the events stay as last fetched.
		selectedFilterByCategory = "";
		tempSelectedFilterByCategory = "";
		zipCodeSearchStr = "";
		distanceSearchStr = "";
		EditText query = rightActionParentView.findViewById(R.id.et_zip_code);
		Lib.hideSoftKeyboard(this.activity, query, InputMethodManager.HIDE_NOT_ALWAYS);
		query.setText("");
		EditText distance = rightActionParentView.findViewById(R.id.et_miles);
		Lib.hideSoftKeyboard(this.activity, distance, InputMethodManager.HIDE_NOT_ALWAYS);
		distance.setText("");
		initEventList();
		initView();
		closeFilterView();
	}

	/**
	 * Filter the displayed events by the search text and the selected category
	 */
	private void applyFilter() {
		// A new list object is created on every call, so an adapter still holding the previous
		// filteredEventList keeps the old contents.
		filteredEventList = new ArrayList<>();
		final View emptyView = parentView.findViewById(R.id.empty_view);
		View view_last_divider = parentView.findViewById(R.id.view_last_divider);
		emptyView.setVisibility(View.INVISIBLE);
		EditText etSearch = (EditText) parentView.findViewById(R.id.et_search_list);
		// Matching ignores case and surrounding spaces. Example: "  yoga " becomes "YOGA", which
		// matches a title or description such as "Morning Yoga".
		String filter = etSearch.getText().toString().trim().toUpperCase();
		if (filter.length() > 0) {
			for (EventItem item : eventList) {
				// An event is added once even when both title and description match, because the
				// description is checked only in the else branch.
				if (item.title != null && item.title.toUpperCase().contains(filter)) {
					filteredEventList.add(item);
				} else if (item.description != null && item.description.toUpperCase().contains(filter)) {
					filteredEventList.add(item);
				}
			}
		} else {
			filteredEventList.addAll(eventList);
		}

		// Only events whose category equals the applied one exactly are kept; the others are
		// gathered first and then removed in one removeAll.
		if (!selectedFilterByCategory.isEmpty()) {
			ArrayList<EventItem> eventItems = new ArrayList<>();
			for (EventItem obj : filteredEventList) {
				// Every event must have a non-null category here.
				if (!obj.category.equals(selectedFilterByCategory)) {
					eventItems.add(obj);
				}
				Log.e("Error", "Category: " + obj.category);
			}
			filteredEventList.removeAll(eventItems);
		}

		// The empty state is shown here only in list mode; in month mode emptyView stays
		// invisible.
		if (filteredEventList.size() == 0 && monthView.getVisibility() == View.GONE) {
			emptyView.setVisibility(View.VISIBLE);
			view_last_divider.setVisibility(View.GONE);
		}
	}

	/**
	 * Open filter view to let the user select filter types
	 */
	private void openFilterView() {
		// Set up the filter view
		this.setFilterByTypeView();
		this.setFilterByLocationView();

		// Set up the events for each filter button
		View.OnClickListener applyFilterListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				applyFilters();
			}
		};

		View.OnClickListener clearFilterListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearFilters();
			}
		};

		// The host activity must be a StartupActivity, since this cast is unchecked.
		StartupActivity startupActivity = (StartupActivity) activity;
		startupActivity.setViewInRightMenu(rightActionParentView, applyFilterListener, clearFilterListener);
		startupActivity.openRightMenu();

		// Hides keyboard
		EditText edit = parentView.findViewById(R.id.et_search_list);
		Lib.hideSoftKeyboard(activity, edit);
	}

	/**
	 * Close filter view
	 */
	private void closeFilterView() {
		final StartupActivity startupActivity = (StartupActivity) activity;
		// When the keyboard is open, the menu closes 120 ms after the keyboard is asked to hide;
		// without it, both close at once.
		if (keyboardIsOpen) {
			Lib.hideSoftKeyboard(activity, this.parentView);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Slightly delay closing it so it gives time for the keyboard to close
					startupActivity.closeRightMenu(null);
				}
			}, 120);
		} else {
			startupActivity.closeRightMenu(null);
		}
	}

	/**
	 * Method for getting list of events from service
	 */
	private void getEvents(String postalCode, int distance, boolean enableProgress) {
		// The first load sends a null postal code and distance 0; applyFilters sends its stored
		// values instead. Each request type in this class passes its own fixed numeric argument to
		// RequestObject.
		RequestObject requestObj = new RequestObject(EventsMessage.create(postalCode, distance), 11);
		serviceApiHelperGetEvents = ServiceApiHelper.getInstance(activity);
		// A response goes to onShowEvents, and both failure kinds go to onFailure, which ends the
		// loading state and reports the error.
		serviceApiHelperGetEvents.enqueue(requestObj, enableProgress, new ServiceApiHelper.CallBack<EventsListResponse>() {
			@Override
			public void onMsgReceive(EventsListResponse eventsListResponse) {
				onShowEvents(eventsListResponse);
			}

			@Override
			public void onMsgFailure(String errorString) {
				EventListFragment.this.onFailure();
			}

			@Override
			public void onHttpFailure() {
				EventListFragment.this.onFailure();
			}
		});
	}

	/**
	 * Create a call back for pressing an attend button for selected event
	 * @param eventId: the ID for that specific event
	 * @param onOff: true if user is planning to attend to the event
	 */
	void attendToEvent(int eventId, boolean onOff) {
		// The id is captured so that the response's attendance state can be merged into the local
		// event with the same id.
		RequestObject requestObj = new RequestObject(EventAttendMessage.create(eventId, onOff), 22);
		this.serviceApiHelperAttendEvent = ServiceApiHelper.getInstance(activity);
		this.serviceApiHelperAttendEvent.enqueue(requestObj, true, new ServiceApiHelper.CallBack<EventCreateAttendResponse>() {
			@Override
			public void onMsgReceive(EventCreateAttendResponse eventCreateAttendResponse) {
				onAttendToEvent(eventCreateAttendResponse, eventId);
			}

			@Override
			public void onMsgFailure(String errorString) {
				EventListFragment.this.onFailure();
			}

			@Override
			public void onHttpFailure() {
				EventListFragment.this.onFailure();
			}
		});
	}

	/**
	 * Identify the event within the given id number then call invite to event
	 * @param id: event id number
	 */
	void inviteToEvent(int id) {
		// Ids not found in eventList are ignored.
		EventItem event = matchEventBy(id);
		if (event != null) {
			openSendView(event);
		}
	}

	/**
	 * Used to invite people to event.
	 *
	 * @param justCreatedEvent: the current Event item to invite invitees to.
	 * @param invitationItem    an InvitationItem object
	 * @param membersPtr        a list of invitee who were invited
	 * @param reminderDateTime  reminder date time
	 * @param method            the invitation send option i.e email, sms etc
	 * @param methodApp         the client app to use to send the invitation
	 */
	private void inviteToEvent(final EventItem justCreatedEvent, InvitationItem invitationItem, List<MemberSendItem> membersPtr, Calendar reminderDateTime, int method, int methodApp) {
		// Shows its own progress and passes false to the helper; onInviteToEvent or onFailure
		// removes it. This helper instance is not stored, so onDestroyView does not stop it.
		Lib.ShowProgress(activity);
		RequestObject requestObj = new RequestObject(EventInviteMessage.create(justCreatedEvent.eventId, invitationItem, membersPtr, reminderDateTime, method, methodApp), 32);
		// The reply arrives as raw JSON, which onInviteToEvent parses key by key.
		ServiceApiHelper.getInstance(activity).enqueue(requestObj, false, new ServiceApiHelper.CallBack<JSONObject>() {
			@Override
			public void onMsgReceive(JSONObject msgData) {
				onInviteToEvent(justCreatedEvent, msgData);
			}

			@Override
			public void onMsgFailure(String errorString) {
				EventListFragment.this.onFailure();
			}

			@Override
			public void onHttpFailure() {
				EventListFragment.this.onFailure();
			}
		});
	}

	/**
	 * This method creates a http request to delete the selected event
	 * @param xid: the id for the selected event
	 */
	private void deleteEvent(int xid) {
		// The response lists the deleted events; onDeleteEvent removes their ids locally.
		RequestObject requestObj = new RequestObject(EventDeleteMessage.create(xid), 31);
		serviceApiHelperDeleteEvent = ServiceApiHelper.getInstance(activity);
		serviceApiHelperDeleteEvent.enqueue(requestObj, true, new ServiceApiHelper.CallBack<EventDeleteResponse>() {
			@Override
			public void onMsgReceive(EventDeleteResponse eventDeleteResponse) {
				onDeleteEvent(eventDeleteResponse);
			}

			@Override
			public void onMsgFailure(String errorString) {
				EventListFragment.this.onFailure();
			}

			@Override
			public void onHttpFailure() {
				EventListFragment.this.onFailure();
			}
		});
	}

	/**
	 * Open the interface for creating new events
	 */
	public void createNewEventView() {
		// The new event's date is now, unless the selected day lies after today. Example: at 14:30
		// on the 5th with the 9th selected, the date becomes the 9th at 14:30; selecting today or
		// a past day keeps the current date and time.
		Calendar currentDate = Lib.cloneOnlyDate(Calendar.getInstance());
		Calendar newDate = Lib.cloneOnlyDate(this.selectedDate);

		Calendar newEventDate = (Calendar) Calendar.getInstance().clone();
		// The comparison uses date-only copies, so an earlier time on the same day does not count
		// as later.
		if (newDate.after(currentDate) && this.selectedDate != null) {
			newEventDate.set(Calendar.DAY_OF_MONTH, this.selectedDate.get(Calendar.DAY_OF_MONTH));
			newEventDate.set(Calendar.MONTH, this.selectedDate.get(Calendar.MONTH));
			newEventDate.set(Calendar.YEAR, this.selectedDate.get(Calendar.YEAR));
		}

		Log.d("EVENT DATE", "EVENT DATE SELECTED: " + DateFormat.getDateTimeInstance().format(newEventDate.getTime()));

		// Create an 'EventEditCreateFragment' for creating a new event without an
		// existing EventItem object.
		EventEditCreateFragment frag = new EventEditCreateFragment();
		// The child receives the category lists as arrays and the hide-row flags as a primitive
		// boolean array; a null EventItem together with EventItemReadOnly set to false tells it to
		// create a new event.
		final Bundle args = new Bundle();
		args.putSerializable("SelectedDate", newEventDate);
		args.putBoolean("memberTemplateViewRemindersEnabled", remindersEnabled);
		args.putSerializable("EventItem", null);
		args.putBoolean("EventItemReadOnly", false);
		args.putStringArray("EventCategories", eventCategories.toArray(new String[eventCategories.size()]));
		args.putStringArray("EventCategoriesNonRestricted", eventCategoriesNonRestricted.toArray(new String[eventCategoriesNonRestricted.size()]));
		args.putStringArray("EventCategoriesRestricted", eventCategoriesRestricted.toArray(new String[eventCategoriesRestricted.size()]));
		args.putBooleanArray("EventCategoriesHideRows", Lib.convertBooleanArraytobooleanArray(eventCategoriesHideRows));
		// The language arguments are added only when languages loaded; the default language is
		// added with them, even if it is null.
		if (this.languages != null) {
			args.putSerializable("Languages", this.languages);
			args.putSerializable("DefaultLanguage", this.defaultLanguage);
		}
		args.putBoolean("showProspectConsent", showProspectConsent);
		frag.setArguments(args);
		// Every result from the create screen, whatever its type, goes to onCreateEvent.
		frag.setListener(new EventEditCreateFragment.EventEditCreateFragmentListener() {
			@Override
			public void onEvent(EventCreateAttendResponse createAttendResponse, EventEditCreateFragment.EventEditCreateFragmentType type) {
				onCreateEvent(createAttendResponse);
			}
		});

		FragmentUtil.add(activity, frag, true);
	}

	/**
	 * View details for the given event item
	 * @param event: the event item
	 */
	private void viewEventDetails(EventItem event) {
		// Applies the same rule as createNewEventView: the selected day is used only when it is
		// later than today, otherwise the current moment.
		Calendar currentDate = Lib.cloneOnlyDate(Calendar.getInstance());
		Calendar selected = Lib.cloneOnlyDate(this.selectedDate);

		Calendar date = (Calendar) Calendar.getInstance().clone();
		// The date-only copies keep a same-day selection from counting as later.
		if (selected.after(currentDate) && this.selectedDate != null) {
			date.set(Calendar.DAY_OF_MONTH, this.selectedDate.get(Calendar.DAY_OF_MONTH));
			date.set(Calendar.MONTH, this.selectedDate.get(Calendar.MONTH));
			date.set(Calendar.YEAR, this.selectedDate.get(Calendar.YEAR));
		}

		Log.d("EVENT DATE", "EVENT DATE SELECTED: " + DateFormat.getDateTimeInstance().format(date.getTime()));

		// Create a 'EventDetailsFragment' for viewing details of an existing event
		EventDetailsFragment frag = new EventDetailsFragment();
		final Bundle args = new Bundle();
		args.putSerializable("SelectedDate", date);
		args.putBoolean("memberTemplateViewRemindersEnabled", remindersEnabled);
		// The existing event travels in the arguments; edits come back through the listener below.
		args.putSerializable("EventItem", event);
		args.putStringArray("EventCategories", eventCategories.toArray(new String[eventCategories.size()]));
		args.putStringArray("EventCategoriesNonRestricted", eventCategoriesNonRestricted.toArray(new String[eventCategoriesNonRestricted.size()]));
		args.putStringArray("EventCategoriesRestricted", eventCategoriesRestricted.toArray(new String[eventCategoriesRestricted.size()]));
		args.putBooleanArray("EventCategoriesHideRows", Lib.convertBooleanArraytobooleanArray(eventCategoriesHideRows));
		if (this.languages != null) {
			args.putSerializable("Languages", this.languages);
			args.putSerializable("DefaultLanguage", this.defaultLanguage);
		}
		args.putBoolean("showProspectConsent", this.showProspectConsent);
		frag.setArguments(args);
		// The details screen reports updates through onEventChanged, which replaces the event by
		// id and refreshes both views.
		frag.setListener(new EventDetailsFragment.EventDetailsListener() {
			@Override
			public void onEventUpdated(EventItem item) {
				onEventChanged(item);
			}
		});

		FragmentUtil.add(activity, frag, true);
	}

	/**
	 * Open the send view to invite people to the given event.
	 *
	 * @param justCreatedEvent: current created event
	 */
	private void openSendView(EventItem justCreatedEvent) {
		// If building the JSON throws, the exception is printed and the views are sent with
		// whatever data was built so far, possibly null.
		JSONObject entryData = null;
		JSONObject confirmViewData = null;

		try {
			entryData = new JSONObject();
			entryData.put("memberTemplateEventId", justCreatedEvent.eventId);
			entryData.put("memberTemplateViewType", Types.SendType.EVENT.getValue());

			confirmViewData = new JSONObject();
			confirmViewData.put("showProspectConsent", showProspectConsent);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The send flow shows three views in this order: prospect entry, which carries the event
		// id and send type; confirmation, which carries the consent flag; and send method.
		ArrayList<SendViews> viewTypes = new ArrayList<>();
		viewTypes.add(new SendViews("prospect_entry_view", entryData));
		viewTypes.add(new SendViews("prospect_confirmation_view", confirmViewData));
		viewTypes.add(new SendViews("send_method_view", null));
		final EventItem finalEvent = justCreatedEvent;
		Lib.showSendView(activity, LocStringUtil.getString(activity, R.string.NEW_MEMBER_LBL_TAG), viewTypes, true, false, new SendFragment.SendViewListener() {
			@Override
			public void onSendReady(HashMap<String, Object> map, Fragment fragment) {
				// The send fragment is removed only if it is still the top fragment.
				if (FragmentUtil.amITop(activity, fragment)) {
					FragmentUtil.remove(activity);
				}

				InvitationItem invitationItem = null;
				List<MemberSendItem> membersPtr = null;
				int methodApp = -1;
				int method = -1;
				Calendar reminderDateTime = null;

				// Each value is taken only when its key is present; missing keys leave method and
				// methodApp at -1 and the others null, and they go to the invite request as they
				// are.
				if (map != null) {
					if (map.containsKey("eventId")) {
						String eventId = (String) map.get("eventId");
						Integer.parseInt(eventId);
					}
					if (map.containsKey("reminderScheduleDateTime")) {
						Calendar dateTime = (Calendar) map.get("reminderScheduleDateTime");
						reminderDateTime = dateTime;
					}
					if (map.containsKey("method")) {
						int i = (Integer) map.get("method");
						method = i;
					}
					if (map.containsKey("methodApp")) {
						int j = (Integer) map.get("methodApp");
						methodApp = j;
					}
					if (map.containsKey("invitationItem")) {
						InvitationItem item = (InvitationItem) map.get("invitationItem");
						invitationItem = item;
					}
					if (map.containsKey("membersPtr")) {
						ArrayList<MemberSendItem> list = (ArrayList<MemberSendItem>) map.get("membersPtr");
						membersPtr = list;
					}
				}

				// Uses the event captured when the send view opened.
				inviteToEvent(finalEvent, invitationItem, membersPtr, reminderDateTime, method, methodApp);
			}
		});
	}

	/**
	 * Handle the response of inviting people to the given event
	 *
	 * @param justCreatedEvent: current created event
	 * @param response         the HTTP response object in JSONObject format.
	 */
	private void onInviteToEvent(final EventItem justCreatedEvent, final JSONObject response) {
		// The reply is applied in stages: first the event counts and a list refresh, then at most
		// one send action (chat app, SMS, email or a text dialog), and finally an optional
		// follow-up action.
		try {
			String text = null;
			if (response.has("Text")) {
				text = response.getString("Text");
			}
			String onFinishedAction = null;
			// An empty OnFinishedAction string is treated the same as a missing one.
			if (response.has("OnFinishedAction")) {
				String jsonstr = response.getString("OnFinishedAction");
				if (jsonstr.length() > 0) {
					onFinishedAction = jsonstr;
				}
			}

			if (response.has("Event")) {
				JSONObject tempObject = response.getJSONObject("Event");
				// A count missing from the reply is stored as -1 instead of keeping the old value.
				justCreatedEvent.numberOfInvitees = -1;
				if (tempObject.has("NumberOfInvitees")) {
					justCreatedEvent.numberOfInvitees = tempObject.getInt("NumberOfInvitees");
				}
				justCreatedEvent.numberOfAttendees = -1;
				if (tempObject.has("NumberOfAttendees")) {
					justCreatedEvent.numberOfAttendees = tempObject.getInt("NumberOfAttendees");
				}
			}
			// The updated counts are put back into eventList and both views are rebuilt before
			// anything is sent.
			onEventChanged(justCreatedEvent);

			// Ends the progress shown by inviteToEvent.
			Lib.RemoveProgress();

			if (response.has("Sms")) {
				try {
					// If MethodApp is present the message is shared through a chat app; otherwise
					// it is sent as a normal SMS.
					if (response.has("MethodApp")) {
						JSONArray sms = response.getJSONArray("Sms");
						if (sms.length() > 0) {
							// Only the first Sms entry is used for the text and phone numbers.
							JSONObject object = sms.getJSONObject(0);
							String smsText = object.getString("SmsText");
							// A single trailing '#' is dropped. Example: "Join us#" becomes "Join
							// us".
							if (smsText.charAt(smsText.length()-1) == '#') {
								smsText = smsText.substring(0, smsText.length() - 1);
							}
							final String smsText1 = smsText;
							final String smsPhoneNumbers = object.getString("SmsPhoneNumbers");
							final int methodApp = response.getInt("MethodApp");
							String appName = SendFragment.getStringFromSendToMethodTag(activity, methodApp);
							String title = String.format(LocStringUtil.getString(activity, R.string.SHARE_TO_LBL_MSG), appName);
							String startBtnText = LocStringUtil.getString(activity, R.string.START_LBL_TAG) + " " + appName;
							String text1 = String.format(LocStringUtil.getString(activity, R.string.SEND_TO_CHAT_DIALOG_MSG), appName);
							// The message is also copied to the clipboard so it can be pasted in
							// the chat app.
							ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("text", smsText);
							if (clipboard != null) {
								clipboard.setPrimaryClip(clip);
							}

							LayoutInflater layoutInflater = activity.getLayoutInflater();
							View view = layoutInflater.inflate(R.layout.view_send_to_chat, null);
							StartupActivity.setFontForContainer((ViewGroup)view);
							StartupActivity.setAlphaToImages((ViewGroup)view);
							TextView tv1 = view.findViewById(R.id.send_to_chat_msg_text);
							tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
							tv1.setText(text1);
							TextView tv2 = view.findViewById(R.id.send_to_chat_sms_text);
							tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
							tv2.setText(smsText);

							Button btnUse = view.findViewById(R.id.send_to_chat_start_btn);
							Lib.setDarkModeBackgroundColor(activity, btnUse);
							Lib.setDarkModeTextColor(activity, btnUse);
							btnUse.setText(startBtnText);
							btnUse.setOnClickListener(new OnOneClickListener() {
								@Override
								public void onOneClick(View view) {
									try {
										// Each listed methodApp value opens one chat utility, and
										// only when its exists check passes; values without a
										// case, and failed checks, send nothing but still close
										// the sheet.
										switch (methodApp) {
											case 3:
												if (WhatsAppUtil.exists(getActivity())) {
													WhatsAppUtil.sendMessage(activity, smsText1, smsPhoneNumbers);
												}
												break;
											case 4:
												if (FacebookMessengerUtil.exists(getActivity())) {
													FacebookMessengerUtil.sendMessage(activity, smsText1);
												}
												break;
											case 5:
												if (LineChatUtil.exists(getActivity())) {
													LineChatUtil.sendMessage(activity, smsText1);
												}
												break;
											case 6:
												if (WeChatUtil.exists(getActivity())) {
													WeChatUtil.sendMessage(activity, smsText1);
												}
												break;
											case 8:
												if (KakaoTalkUtil.exists(getActivity())) {
													KakaoTalkUtil.sendMessage(activity, smsText1);
												}
												break;
											case 9:
												if (GoogleVoiceUtil.exists(getActivity())) {
													GoogleVoiceUtil.sendMessage(activity, smsText1);
												}
												break;
											case 10:
												if (TelegramAppUtil.exists(getActivity())) {
													TelegramAppUtil.sendMessage(activity, smsText1);
												}
												break;
										}

										// The sheet is assigned below before it is shown, so this
										// field is set by the time any button can be tapped.
										bottomSheetDialog.dismiss();
									} catch (Exception e) {
										EventListFragment.this.onFailure();
									}
								}
							});
							Button btnCancel = view.findViewById(R.id.send_to_chat_cancel_btn);
							Lib.setDarkModeBackgroundColor(activity, btnCancel);
							Lib.setDarkModeTextColor(activity, btnCancel);
							btnCancel.setOnClickListener(new OnOneClickListener() {
								@Override
								public void onOneClick(View view) {
									try {
										bottomSheetDialog.dismiss();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});

							// A new sheet replaces the field's earlier value each time this branch
							// runs.
							bottomSheetDialog = new CustomBottomSheetGenericView(activity, title, view);
							bottomSheetDialog.show();
						}
					} else {
						// The first SMS entry supplies the text and phone numbers; SmsFirstTimeMsg
						// is read as well because the first-time prompt may need it.
						JSONArray sms = response.getJSONArray("Sms");
						String smsFirstTimeMsg = response.getString("SmsFirstTimeMsg");
						String smsText = sms.getJSONObject(0).getString("SmsText");
						final String phoneNumbers = sms.getJSONObject(0).getString("SmsPhoneNumbers");
						// The first time, the user must confirm before any SMS is sent; no closes
						// the prompt without changing the flag, so the question is asked again
						// next time.
						if (Globals.firstTimeSendSms) {
							Lib.ShowAlertDialog(activity, "", smsFirstTimeMsg, LocStringUtil.getString(this.activity, R.string.YES_LBL_TAG), LocStringUtil.getString(activity, R.string.NO_LBL_TAG), new OnOneClickListener() {
										@Override
										public void onOneClick(View view) {
											// Writes the flag to the private "Preferences" store
											// and updates Globals too, so the prompt is skipped
											// both now and after a restart.
											SharedPreferences prefs = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
											SharedPreferences.Editor editor = prefs.edit();
											editor.putBoolean("SharedPreferencesFirstTimeSendSmsStr", false);
											Globals.firstTimeSendSms = false;
											editor.apply();

											SmsUtil.sendSmsMsg(activity, phoneNumbers, smsText);
											((Dialog)view.getTag()).cancel();
										}
									},
									new OnOneClickListener() {
										@Override
										public void onOneClick(View view) {
											((Dialog)view.getTag()).cancel();
										}
									});
						} else {
							// After the first confirmation, the SMS is handed over directly
							// without a prompt.
							SmsUtil.sendSmsMsg(activity, phoneNumbers, smsText);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (!response.isNull("Email")) {
				// isNull is true for both a missing key and a JSON null, so either one skips
				// email; missing fields inside the object become empty strings.
				try {
					JSONObject object = response.getJSONObject("Email");
					// Subject, address and body are each optional; the email is handed to
					// EmailUtil with whatever values are present.
					String subject = object.has("EmailSubject") ? object.getString("EmailSubject") : "";
					String toAddress = object.has("EmailAddress") ? object.getString("EmailAddress") : "";
					String body = object.has("EmailText") ? object.getString("EmailText") : "";
					EmailUtil.sendMessageOther(activity, toAddress, subject, body);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (text != null && text.length() > 0 && onFinishedAction == null) {
				// The plain text dialog appears only when no other send action ran and no
				// follow-up action is pending.
				Lib.ShowAlertDialog(activity, "", text, LocStringUtil.getString(activity, R.string.OK_LBL_TAG), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						((Dialog)view.getTag()).cancel();
					}
				});
			}

			// The follow-up action string goes unchanged to the activity's menu callback, after
			// the activity returns to its home screen.
			if (onFinishedAction != null) {

				final String finalJsonDataStr = onFinishedAction;
				StartupActivity startupActivity = (StartupActivity) activity;
				// homeBtnCB runs before menuCB, so the action starts from the home screen.
				startupActivity.homeBtnCB();
				startupActivity.menuCB(finalJsonDataStr, null, null, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update the local event with the response of attending to an event
	 * @param response: the response containing eventCreateAttend data
	 * @param eventId: the id for an event
	 */
	private void onAttendToEvent(EventCreateAttendResponse response, int eventId) {
		try {
			// The response's event supplies the new attendance and reminder state.
			String responseText = response.getText();
			EventItem event = response.getEvent();
			EventItem oldEvent = matchEventBy(eventId);
			// Only the attendance and reminder fields are copied; the local event's other fields
			// stay as they were.
			if (oldEvent != null) {
				oldEvent.setAttending(event.isAttending());
				oldEvent.setReminder(event.isReminder());
				oldEvent.setReminderInt(event.getReminderInt());
				oldEvent.setAttendingInt(event.getAttendingInt());
			}

			// The server's message, if any, is shown before the list refreshes.
			if (responseText != null) {
				Lib.ShowSimpleAlertDialog(activity, null, responseText, LocStringUtil.getString(activity, R.string.OK_LBL_TAG));
			}
			// Sends the same local object back through onEventChanged, which re-sorts and rebuilds
			// both views.
			onEventChanged(oldEvent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Add the newly created event to the list
	 *
	 * @param response: the response containing eventCreateAttend data
	 */
	private void onCreateEvent(EventCreateAttendResponse response) {
		try {
			// The create screen's result may hold a message, a created event, or both.
			String text = response.getText();
			final EventItem justCreatedEvent = response.getEvent();
			// Without an event only the message is shown, and the list stays unchanged.
			if (justCreatedEvent == null) {
				if (text != null) {
					Lib.ShowSimpleAlertDialog(activity, "", text, LocStringUtil.getString(activity, R.string.OK_LBL_TAG));
				}
				return;
			}

			// The new event is appended and then sorted into place, so both views pick it up on
			// the refresh.
			eventList.add(justCreatedEvent);

			// The list is sorted before the rebuild, so grouping and the list adapter see the
			// sorted order.
			Collections.sort(eventList, new EventItemComparator());
			initEventList();
			initView();

			// If response text isn't null then, if there are members to invite,
			// prompt for the sharing of the event invitation; otherwise show the
			// text to the user.
			if (text != null) {
				// When the response names members, the user is asked whether to send invitations,
				// and a yes opens the send view; otherwise the message is simply shown. With no
				// message, no prompt appears at all.
				if (response.getMembers() != null && response.getMembers().size() > 0) {
					Lib.ShowAlertDialog(activity, null, LocStringUtil.getString(activity, R.string.NEW_EVENT_SEND_INVITATIONS_MSG_TAG), LocStringUtil.getString(activity, R.string.YES_LBL_TAG), LocStringUtil.getString(activity, R.string.NO_LBL_TAG), new OnOneClickListener() {
								@Override
								public void onOneClick(View view) {
									((Dialog)view.getTag()).cancel();
									openSendView(justCreatedEvent);
								}
							},
							null);
				} else {
					Lib.ShowSimpleAlertDialog(activity, null, text, LocStringUtil.getString(activity, R.string.OK_LBL_TAG));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replace the changed event in the list and refresh the views
	 * @param changedEvent: the changed event
	 */
	private void onEventChanged(EventItem changedEvent) {
		try {
			// Replaces the first event with the same id in place, so the new object takes the old
			// one's slot; if no id matches, the list is only re-sorted and redrawn.
			for (int i = 0; i < eventList.size(); i++) {
				if (eventList.get(i).eventId == changedEvent.eventId) {
					eventList.set(i, changedEvent);
					break;
				}
			}
			// Re-sorting is needed because an edit may change the fields EventItemComparator
			// orders by.
			Collections.sort(eventList, new EventItemComparator());
			initEventList();
			initView();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * This method receives the response from a HTTP request to delete selected events
	 * @param response: the http response for EventDeleteMessage
	 */
	private void onDeleteEvent(EventDeleteResponse response) {
		try {
			// The response lists the deleted events; they are matched to local events by id, not
			// by object.
			List<EventItem> events = response.getEvents();
			ArrayList<EventItem> toRemove = new ArrayList<>();
			for (EventItem item : events) {
				int id = item.eventId;
				// The scan stops at the first local match for each deleted id.
				for (EventItem event : eventList) {
					if (id == event.eventId) {
						toRemove.add(event);
						break;
					}
				}
			}
			// The refresh after removal also clears the deleted event from the month view's day
			// grouping and marks.
			eventList.removeAll(toRemove);
			Collections.sort(eventList, new EventItemComparator());
			initEventList();
			initView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method that gets called after receipt of the response message
	 * from a service.
	 *
	 * @param response the events list response.
	 */
	private void onShowEvents(EventsListResponse response) {
		try {
			// In English, the distance from the server replaces the stored distance string,
			// including with whatever the response holds when no distance was sent. Other
			// languages keep the kilometre value the user entered.
			distanceSearchStr = Lib.isLanguageEN() ? response.getDistanceInMile() : distanceSearchStr;
			// Only the value 1 turns reminders on.
			remindersEnabled = (response.getRemindersEnabled() == 1);
			// Copying into a new ArrayList lets the later add, remove and sort calls change this
			// list without touching the response's own list.
			eventList = new ArrayList<>(response.getEvents());

			// The category lists are cleared and refilled in place, not replaced, on every
			// response.
			List<Category> categories = response.getCategories();
			if (categories != null) {
				eventCategories.clear();
				eventCategoriesRestricted.clear();
				eventCategoriesNonRestricted.clear();
				eventCategoriesHideRows.clear();

				// The placeholder "" goes into three lists but not into the restricted one, so
				// eventCategoriesHideRows stays index-aligned with eventCategories.
				eventCategories.add("");
				eventCategoriesNonRestricted.add("");
				eventCategoriesHideRows.add(false);

				for (int i = 0; i < categories.size(); i++) {
					Category category = categories.get(i);
					String key = category.getCategoryName();
					// A null category name is skipped completely, so it adds no hide-row or
					// restriction entry that could shift the alignment.
					if (key != null) {
						eventCategories.add(key);
					}

					if (key != null) {
						// The hide-row value must parse as an int; any nonzero value counts as
						// true.
						int intVal = Integer.parseInt(category.getCategoryHideRows());
						eventCategoriesHideRows.add(intVal == 0 ? false : true);

						String restrictionStr  = category.getRestricted();
						// Example: a category "Sports" with restricted "1" and hide-rows "0" gives
						// eventCategories ["", "Sports"], hide rows [false, false], restricted
						// ["Sports"] and non-restricted [""].
						if (restrictionStr != null && restrictionStr.equals("1")) {
							eventCategoriesRestricted.add(key);
						} else {
							eventCategoriesNonRestricted.add(key);
						}
					}
				}
			} else {
				// Without categories all four lists are left empty, with no placeholder.
				eventCategories.clear();
				eventCategoriesRestricted.clear();
				eventCategoriesNonRestricted.clear();
				eventCategoriesHideRows.clear();
			}

			// Collect the available languages
			try {
				// Each language becomes a map with the keys "name" and "abbr", wrapped in
				// StringSerializable so it can be put into a Bundle.
				List<Language> obj = response.getLanguages();
				this.languages = new ArrayList<>();
				for (Language item : obj) {
					HashMap<StringSerializable, StringSerializable> datum = new HashMap<>();
					datum.put(new StringSerializable("name"), new StringSerializable(item.getName()));
					datum.put(new StringSerializable("abbr"), new StringSerializable(item.getAbbr()));
					this.languages.add(datum);
				}
			} catch (Exception exception) {
				// Any failure, such as a null language list, leaves languages null, and child
				// fragments then receive no language arguments.
				this.languages = null;
			}

			try {
				Language obj = response.getDefaultLanguage();
				// The default language is built the same way; on failure it is null.
				this.defaultLanguage = new HashMap<>();
				this.defaultLanguage.put(new StringSerializable("name"), new StringSerializable(obj.getName()));
				this.defaultLanguage.put(new StringSerializable("abbr"), new StringSerializable(obj.getAbbr()));
			} catch (Exception exception) {
				this.defaultLanguage = null;
			}

			// Only the value 1 enables the consent view that is passed to the send, create and
			// details screens.
			this.showProspectConsent = response.getShowProspectConsent() == 1;

			// Sorting happens before the rebuild, so list order and day groupings follow
			// EventItemComparator.
			Collections.sort(eventList, new EventItemComparator());
			initEventList();
			initView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Placed after the try, so the loading state ends even when parsing the response throws.
		onReady(parentView.findViewById(R.id.header_toolbar), parentView.findViewById(R.id.eventsubmainRL));
	}

	private void onFailure() {
		try {
			// Clears both the screen's loading state and any global progress, since either one may
			// be showing.
			onReady(parentView.findViewById(R.id.header_toolbar), parentView.findViewById(R.id.eventsubmainRL));
			Lib.RemoveProgress();
			// The error dialog is shown only while the activity is visible; otherwise the
			// inherited pendingPop flag is set instead.
			if (NmApplication.isActivityVisible()) {
				Lib.ShowErrorAlertDialog(activity, null, false);
			} else {
				pendingPop = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
