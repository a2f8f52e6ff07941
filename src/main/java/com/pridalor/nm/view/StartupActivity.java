/*
 * Hosts the app's main screen. On each resume it decides whether to show activation, log in again
 * or show the main view, and it stacks feature screens through FragmentUtil. It also routes
 * notification taps and custom web-page links to the matching feature. Startup runs in onCreate,
 * which loads branding, stored globals, fonts, menu data and dark mode. onResume then calls
 * checkSession, which picks a path and removes the progress overlay through stopLoading once
 * MainViewFragment reports ready. The left slide-in menu and the bottom bar are built from server
 * menu JSON held in Globals, and both send taps to menuCB, the central action dispatcher. Network
 * calls use one ServiceApiHelper field per purpose, which onStop cancels and clears, while local
 * broadcast receivers live from onStart to onStop.
 */
package com.pridalor.nm.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.CacheHelper;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.ActionButton;
import com.pridalor.nm.model.EventItem;
import com.pridalor.nm.model.InvitationItem;
import com.pridalor.nm.model.Person;
import com.pridalor.nm.model.SendViews;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.AlertDeleteMessage;
import com.pridalor.nm.model.message.EventAttendMessage;
import com.pridalor.nm.model.message.EventInviteMessage;
import com.pridalor.nm.model.message.EventsMessage;
import com.pridalor.nm.model.message.HeartBeatMessage;
import com.pridalor.nm.model.message.LoginMessage;
import com.pridalor.nm.model.message.MemberSetReminderMessage;
import com.pridalor.nm.model.message.ServerLogMessage;
import com.pridalor.nm.model.message.WebPageMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.AlertsResponse;
import com.pridalor.nm.model.rest.response.EventCreateAttendResponse;
import com.pridalor.nm.model.rest.response.EventsListResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.EmailUtil;
import com.pridalor.nm.util.FacebookMessengerUtil;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.GoogleVoiceUtil;
import com.pridalor.nm.util.HelpViewFirstTimeUtil;
import com.pridalor.nm.util.InstagramUtil;
import com.pridalor.nm.util.KakaoTalkUtil;
import com.pridalor.nm.util.LineChatUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.util.PDFUtil;
import com.pridalor.nm.util.ShareUtil;
import com.pridalor.nm.util.SmsUtil;
import com.pridalor.nm.util.SuccessTipsUtil;
import com.pridalor.nm.util.TelegramAppUtil;
import com.pridalor.nm.util.WeChatUtil;
import com.pridalor.nm.util.WhatsAppUtil;
import com.pridalor.nm.view.custom.CustomBottomSheetGenericView;
import com.pridalor.nm.view.custom.CustomColor;
import com.pridalor.nm.view.custom.CustomDrawable;
import com.pridalor.nm.view.custom.VideoEnabledWebChromeClient;
import com.pridalor.nm.view.custom.VideoEnabledWebView;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings ("deprecation")

public class StartupActivity extends AppCompatActivity {

	// Local-broadcast receivers built in onCreate. Each is registered in onStart and unregistered
	// in onStop, so they only fire while the activity is started; a broadcast sent while it is
	// stopped is not seen here.
	private BroadcastReceiver onFCMReceived;
	private BroadcastReceiver onPermissionDenied;
	private BroadcastReceiver onPermissionGranted;
	private BroadcastReceiver onFullScreenHTMLReceived;
	private BroadcastReceiver onDeleteDataReceive;
	private BroadcastReceiver onMsgAlertBadgeChange;
	private BroadcastReceiver onMsgNewBranding;

	// Badge taken from the bottom bar item whose action starts with "alert". It stays null when
	// the bottom menu has no such item, and every method that touches it checks for null first.
	private TextView mAlertBadge;

	// Duration in milliseconds of every menu slide and fade run through animateTogether.
	public static final int DURATION_MENU_ANIM = 400;
	// Left menu width as a percentage of screen width, applied in openLeftMenu: a 1080 px screen
	// gives 1080 * 70 / 100 = 756 px.
	public static final int PERCENTAGE_LEFT_MENU_WIDTH = 70;
	// Alpha out of 255 given to the black cover behind an open menu, so the cover is about 78
	// percent opaque (200 / 255).
	public static final int DARKNESS_ALPHA = 200;

	// Views looked up once in onCreate from activity_startup; the menu, badge and dark-mode code
	// below uses them without looking them up again.
	private View bottomMenu;
	private View bottomMenuContent;
	private View mMenuCover;
	private RelativeLayout mainView;
	private ConstraintLayout leftMenu;
	private View rightMenu;
	private View actionButtonsView;
	private Button btnApply, btnClear;
	private CustomBottomSheetGenericView bottomSheetDialog;

	// Pixel widths. screenWidth is set once in onCreate; leftMenuWidth is recomputed on each
	// openLeftMenu and rightMenuWidth in setViewInRightMenu, so the right width is zero until a
	// view has been placed there.
	private int leftMenuWidth = 0, rightMenuWidth = 0, screenWidth = 0;
	// Measured heights of the left menu's item list and of its scroll container. Zero means not
	// yet measured, and onMeasureLeftMenu does nothing until both are non-zero.
	private int leftMenuItemsTopHeight = 0;
	private int scrollLeftTopMenuHeight = 0;
	// Menu open state. onBackPressed closes the right menu first, then the left one, before the
	// press reaches any fragment.
	private boolean isLeftMenuClosed = true;
	private boolean isRightMenuClosed = true;
	private LinearLayout leftMenuItemsTop, leftMenuItemsBottom;
	private CoordinatorLayout fullMainView;

	// True from onCreate until the end of the first onResume, so checkSession runs its
	// first-launch steps (status bar, fonts, Crashlytics id, main view, update check) once per
	// activity instance.
	private boolean firstLaunch = false;
	// Set by checkForPreloadedView when a top menu entry carries the "preload" argument; nothing
	// resets it during this instance.
	private boolean preloadView = false;
	// Guards startLoading so the progress overlay is shown once however many times loading starts,
	// until stopLoading clears the flag.
	public boolean isLoading = false;
	// Set when handleNewBranding has rebuilt the main view; the success path of callAutoLogin then
	// skips its own redirect so the main view is not built twice.
	private boolean isBrandingChangeHanlded = false;

	// Callback for closeRightMenu, run only after the slide-out animation has ended.
	public interface OnAnimationListener {
		void onAnimationEnded();
	}

	// Left menu entries read from the server menu JSON. setLeftMenuItems moves about and contact
	// entries, plus a logout entry, into menusBottom.
	private JSONArray menusTop = new JSONArray();
	private JSONArray menusBottom = new JSONArray();

	// Which list of the left menu a row goes into: top rows show an icon, a chat badge when needed
	// and a separator, bottom rows only text.
	private enum LeftMenuSection {
		TOP,BOTTOM;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The dark theme has to be set before super.onCreate and setContentView so inflated views
		// use it; an error in the check leaves the default theme.
		try {
			if (Branding.isDarkModeEnabled) {
				setTheme(R.style.CommonThemeDarkModeEnabled);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_startup);

		this.bottomMenu = findViewById(R.id.bottom_menu);
		this.bottomMenuContent = findViewById(R.id.bottom_menu_content);
		this.mainView = findViewById(R.id.rl_main_view);
		this.mMenuCover = findViewById(R.id.dark_hover);
		this.fullMainView = findViewById(R.id.cl_full_main_view);
		this.leftMenuItemsTop = findViewById(R.id.leftMenuLLTop);
		this.leftMenuItemsBottom = findViewById(R.id.leftMenuLLBottom);
		this.leftMenu = findViewById(R.id.cl_menu);
		this.rightMenu = findViewById(R.id.cv_action_parent);
		this.actionButtonsView = findViewById(R.id.ll_apply);
		this.btnApply = findViewById(R.id.btn_apply);
		this.btnClear = findViewById(R.id.btn_clear);

		// Screen width in pixels from the display metrics, falling back to the older
		// Display.getWidth when that method is missing; both menus and the right-menu position are
		// sized from it.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics;

		try {
			displayMetrics = getResources().getDisplayMetrics();
			screenWidth = displayMetrics.widthPixels;
		} catch (NoSuchMethodError e) {
			screenWidth = display.getWidth();
		}

		firstLaunch = true;
		isBrandingChangeHanlded = false;

		Lib.disableDeathOnFileUriExposure();
		Lib.handleFinalizerWatchdogDaemon();

		// Resets the launcher badge to zero, then sets it to the stored unread count. A count that
		// is not a number throws, is only logged, and leaves the badge at zero.
		try {
			int officialCount = 0;
			ShortcutBadger.applyCount(this, officialCount);
			ShortcutBadger.applyCount(this, Integer.valueOf(Globals.sUnreadAlerts));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Push messages rebroadcast locally with action MSG_FCM_RECEIVE are shown as an in-app
		// alert dialog by onNotificationReceived, while the activity is started.
		onFCMReceived = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				onNotificationReceived(intent);

			}
		};

		onPermissionDenied = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.hasExtra("MSG_PERMISSION_NAME")) {
					intent.getStringArrayExtra("MSG_PERMISSION_NAME");
				}
			}
		};

		onPermissionGranted = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent.hasExtra("MSG_PERMISSION_NAME")) {
					intent.getStringArrayExtra("MSG_PERMISSION_NAME");
				}
			}
		};

		// Shows success tips or first-time help HTML full screen. Each source is marked as seen
		// when its HTML arrives, and an intent carrying neither extra does nothing.
		onFullScreenHTMLReceived = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String fullScreenHtml = null;

				if (intent.hasExtra("MSG_SUCCESS_TIPS_HTML")) {
					fullScreenHtml = intent.getStringExtra("MSG_SUCCESS_TIPS_HTML");
					// Once the success tip view is full screen, it would be marked as displayed
					SuccessTipsUtil.tipHasBeenDisplayed(StartupActivity.this);
				} else if (intent.hasExtra("MSG_FIRST_TIME_HELP_HTML")) {
					fullScreenHtml = intent.getStringExtra("MSG_FIRST_TIME_HELP_HTML");
					// Once the first time help view is full screen, it would be marked as displayed
					HelpViewFirstTimeUtil.setViewAsSeen(StartupActivity.this);
				}

				if (fullScreenHtml != null) {
					try {
						Bundle bundle = new Bundle();
						bundle.putString("webPageViewHtmlStr", fullScreenHtml);

						// Options travel as a list of [name, value] string pairs; here the only
						// pair is FullScreen = 1.
						ArrayList<ArrayList<String>> optionsList = new ArrayList<ArrayList<String>>();
						ArrayList<String> option = new ArrayList<String>();
						option.add("FullScreen");
						option.add("1");
						optionsList.add(option);

						bundle.putSerializable("options", optionsList);

						Fragment fullScreenWebPage = new WebPageFragment();
						fullScreenWebPage.setArguments(bundle);

						FragmentUtil.add(StartupActivity.this, fullScreenWebPage, true);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};

		// A delete-data broadcast finishes the activity and sends the task to the background.
		onDeleteDataReceive = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				StartupActivity.this.finish();
				StartupActivity.this.moveTaskToBack(true);
			}
		};

		// Redraws the unread badge whenever another part of the app announces a new count.
		onMsgAlertBadgeChange = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				showAlertBadgeCount();
			}
		};

		// New branding announced elsewhere rebuilds fonts, menus and the main view through
		// handleNewBranding.
		onMsgNewBranding = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				handleNewBranding();
			}
		};

		// Runs before any setup, so the getTop checks in checkSession start from the stack
		// FragmentUtil leaves after removing everything.
		FragmentUtil.removeAll(this);

		// Order matters: branding and stored globals load first because the notification channel
		// uses the app name, fonts and menu data are read from branding and Globals, and dark mode
		// colors the left menu view; startLoading then shows the overlay that a checkSession path
		// later removes.
		Branding.init(getApplicationContext());
		Globals.setFromSharedPreferences(this);
		createNotificationChannel();
		Lib.init(this);
		StartupActivity.setFonts(this);
		setLeftMenuData();
		checkForDefaultDarkMode();
		startLoading();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Every receiver is registered for the started period only; onStop removes each one.
		IntentFilter filterFullScreenHTML = new IntentFilter("FULL_SCREEN_HTML");
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onFullScreenHTMLReceived,
																				 filterFullScreenHTML);

		IntentFilter filterPermission1 = new IntentFilter("MSG_PERMISSION_GRANTED");
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onPermissionGranted,
																			filterPermission1);

		IntentFilter filterPermission2 = new IntentFilter("MSG_PERMISSION_DENIED");
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onPermissionDenied,
																			 filterPermission2);

		IntentFilter filterDeleteData1 = new IntentFilter("MSG_DELETE_DATA_INTENT");
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onDeleteDataReceive,
																			 filterDeleteData1);

		IntentFilter filterDeleteData2 = new IntentFilter("MSG_DELETE_DATA_INTENT");
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onDeleteDataReceive,
																			 filterDeleteData2);

		IntentFilter filterFCMReceive = new IntentFilter("MSG_FCM_RECEIVE");
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onFCMReceived,
																				 filterFCMReceive);

		IntentFilter filterAlertBadgeChange = new IntentFilter("MSG_ALERT_BADGE_CHANGE");
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onMsgAlertBadgeChange,
																				 filterAlertBadgeChange);

		IntentFilter filterBranding = new IntentFilter("MSG_NEW_BRANDING");
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onMsgNewBranding,
																				 filterBranding);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Tells the application this screen is in the foreground; onPause reverses it.
		NmApplication.activityResumed();

		// checkSession must run before firstLaunch is cleared, because it reads the flag to decide
		// on first-launch steps.
		checkSession();

		firstLaunch = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		NmApplication.activityPaused();
	}

	@Override
	protected void onStop() {
		super.onStop();

		LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onFullScreenHTMLReceived);
		LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onPermissionGranted);
		LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onPermissionDenied);
		LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onDeleteDataReceive);
		LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onFCMReceived);
		LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onMsgAlertBadgeChange);
		LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onMsgNewBranding);

		// Cancels requests still in flight and clears every helper; each request method fetches a
		// new helper from ServiceApiHelper.getInstance before use, so nothing depends on these
		// fields surviving a stop.
		if (serviceApiHelperLogin != null) {
			serviceApiHelperLogin.stopCall();
		}

		if (serviceApiHelperHeartBeat != null) {
			serviceApiHelperHeartBeat.stopCall();
		}

		if (serviceApiHelperGetWebPage != null) {
			serviceApiHelperGetWebPage.stopCall();
		}

		if (serviceApiHelperDeleteAlert != null) {
			serviceApiHelperDeleteAlert.stopCall();
		}

		if (serviceApiHelperModifyMembers != null) {
			serviceApiHelperModifyMembers.stopCall();
		}

		if (serviceApiHelperServerLog != null) {
			serviceApiHelperServerLog.stopCall();
		}

		if (serviceApiHelperAttendEvent != null) {
			serviceApiHelperAttendEvent.stopCall();
		}

		if (serviceApiHelperInviteToEvent != null) {
			serviceApiHelperInviteToEvent.stopCall();
		}

		serviceApiHelperLogin = null;
		serviceApiHelperHeartBeat = null;
		serviceApiHelperGetWebPage = null;
		serviceApiHelperDeleteAlert = null;
		serviceApiHelperModifyMembers = null;
		serviceApiHelperServerLog = null;
		serviceApiHelperAttendEvent = null;
		serviceApiHelperInviteToEvent = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Release the preloaded web view created by this activity, as its clients reference it
		if (webView != null && webView == preloadedWebView) {
			webView.destroy();
			webView = null;
		}
		// The instance reference is dropped in every case, even when the static webView now points
		// at another view.
		preloadedWebView = null;
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// Keep the latest intent so it is handled when the session is checked
		setIntent(newIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 12345 returns a picked contact: it is turned into a Person and rebroadcast
		// locally under action "12345" for whichever screen listens. A failed pick or a null
		// Person sends nothing, and other request codes go to the default handling.
		if (requestCode == 12345) {
			if (resultCode == Activity.RESULT_OK) {
				Person person = Lib.getPersonFromIntent(data, StartupActivity.this);
				if (person != null) {
					Intent intentContact = new Intent("12345");
					intentContact.putExtra("Person", person);
					LocalBroadcastManager.getInstance(StartupActivity.this).sendBroadcast(intentContact);
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open right menu first, then an open left menu. Only with both closed does
		// the top fragment see the press, through ExtFragment.onBackPressed; a plain fragment or
		// an empty stack gets the activity default.
		if (!isRightMenuClosed) {
			closeRightMenu(null);
		} else if (!isLeftMenuClosed) {
			 closeLeftMenu();
		} else {
			Fragment current = FragmentUtil.getTop(this);
			if (current != null) {
				if (current instanceof ExtFragment) {
					((ExtFragment) current).onBackPressed();
				} else {
					super.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only the night bits of uiMode are compared; an undefined night value leaves the colors
		// as they are before the default handling runs.
		int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		switch (currentNightMode) {
			case Configuration.UI_MODE_NIGHT_NO:
				// Night mode is not active, we're using the light theme
				setLightMode();
				break;
			case Configuration.UI_MODE_NIGHT_YES:
				// Night mode is active, we're using dark theme
				setDarkMode();
				break;

			default:

				break;
		}
		super.onConfigurationChanged(newConfig);
	}

	// Chooses what the screen shows on each resume. An EXIT extra finishes the activity at once.
	// An activated install with a session, or whose mode is neither DISTRIBUTOR nor NONE, goes
	// through the auto-login rules below; anything else gets the activation screen.
	private void checkSession() {
		if (getIntent() != null && getIntent().getBooleanExtra("EXIT", false)) {
			this.finish();
			return;
		}
		// When no locale is stored yet, the device language and country are saved as
		// language-country, for example en-US, so a later change can be detected further down.
		if (Globals.storedLan == null || Globals.storedLan.isEmpty()) {
			Globals.setStoredLan(this, Lib.getLanguage() + "-" + Lib.getCountry());
		}
		// Status bar color and branding fonts are applied to the whole content view only on the
		// first resume of this instance.
		if (firstLaunch) {
			changeStatusBarColor();
			try {
				ViewGroup vg = ((ViewGroup) this.getWindow().getDecorView().findViewById(android.R.id.content));
				setFontForContainer(vg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Activated, and either we have a session or the app mode does not need one
		if (Globals.activationComplete && (Globals.sessionId.length() != 0 || ((Globals.appMode != Types.RoleType.DISTRIBUTOR) && (Globals.appMode != Types.RoleType.NONE)))) {
			// Crashlytics receives the user id once per instance.
			if (firstLaunch) {
				addCustomInfoToCrashlytics();
			}

			// With a login-required window (autoLoginUntilDate), a fresh login runs at most once
			// per calendar day while the window is open, and the end of the window logs the user
			// out.
			Calendar currentDate = Calendar.getInstance();
			if (Globals.autoLoginUntilDate != null) {
				if (currentDate.before(Globals.autoLoginUntilDate)) {
					// Truncates now to today's midnight; if the last auto-login was before it,
					// today has not had one. Example: last login yesterday 23:00, now today 08:00,
					// midnight today is later, so the login runs and the stored date becomes today
					// 00:00.
					currentDate.set(Calendar.HOUR_OF_DAY, 0);
					currentDate.set(Calendar.MINUTE, 0);
					currentDate.set(Calendar.SECOND, 0);
					currentDate.set(Calendar.MILLISECOND, 0);
					if (Globals.autoLoggedDate.before(currentDate)) {
						callAutoLogin();
						Globals.setAutoLoggedDate(this, currentDate);
					} else {
						// Already logged in today: build the main view when the stack is empty,
						// otherwise only handle a pending intent, check for a tip and hide the
						// overlay.
						startLoading();

						if (FragmentUtil.getTop(this) == null) {
							// Once the main view is created
							redirectToMainView(new MainViewFragment.MainViewFragmentListener() {
								@Override
								public void onReady() {
									handleIntent(getIntent());
									shouldDisplayATip();

									// Once the fragment was created we can present the action view
									// If available
									if (Globals.initialAction != null && !Globals.alreadyShowedInitialAction && Globals.initialAction.startsWith("html")) {
										try {
											Globals.setAlreadyShowedInitialAction(StartupActivity.this, true);
											JSONObject options = new JSONObject();
											options.put("FullScreen", 1);
											menuCB(Globals.initialAction, null, options, null, null);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									// Finish the startup only when the main view is created
									// when the startup is finished it would check if an update is needed
									Globals.checkForUpdate(StartupActivity.this);
									stopLoading();
								}
							});
						} else {
							handleIntent(getIntent());
							shouldDisplayATip();
							stopLoading();
						}

					}
				} else {
					// Window expired: the window is cleared and the user logged out.
					Globals.setAutoLoginUntilDate(this, null);
					Lib.logout(this);
				}
			} else if (Globals.autoLoginDate.before(currentDate)) {
				callAutoLogin();
				Calendar tomorrow = Calendar.getInstance();
				tomorrow.add(Calendar.DATE, 1);
				Globals.setAutoLoginDate(this, tomorrow);
				Globals.setAutoLoggedDate(this, currentDate);
			} else if (Globals.storedLan != null && Lib.getLanguage() != null && Lib.getCountry() != null && !Globals.storedLan.equals(Lib.getLanguage() + "-" + Lib.getCountry())) {
				Globals.setStoredLan(this, Lib.getLanguage() + "-" + Lib.getCountry());
				callAutoLogin();
			} else if (firstLaunch == true) {
				startLoading();
				checkForPreloadedView();

				if (FragmentUtil.getTop(this) == null) {
					// Once the main view is created
					redirectToMainView(new MainViewFragment.MainViewFragmentListener() {
						@Override
						public void onReady() {
							handleIntent(getIntent());
							shouldDisplayATip();

							// Once the fragment was created we can present the action view
							// If available
							if (Globals.initialAction != null
								&& !Globals.alreadyShowedInitialAction
								&& Globals.initialAction.startsWith("html")) {
								try {
									Globals.setAlreadyShowedInitialAction(StartupActivity.this, true);
									JSONObject options = new JSONObject();
									options.put("FullScreen", 1);
									menuCB(Globals.initialAction, null, options, null, null);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							// Finish the startup only when the main view is created
							// when the startup is finished it would check if an update is needed
							Globals.checkForUpdate(StartupActivity.this);
							stopLoading();
						}
					});
				}
			} else {
				// Later resumes only handle a pending intent and send the hourly server log when
				// one is due, then hide the overlay.
				handleIntent(getIntent());
				try {
					if (Globals.hourlyServerLogTime == null) {
						sendHourlyServerLog();
					} else {
						//Get difference in hours from current time to last send time.
						//If >= 1, send server log.
						Calendar now = Calendar.getInstance();
						// Whole hours since the last log, by integer division: 5,400,000 ms / 1000
						// / 60 / 60 = 1, so the log is sent, while 3,000,000 ms gives 0 and
						// nothing is sent.
						long mills = now.getTimeInMillis() - Globals.hourlyServerLogTime.getTimeInMillis();
						long hours = ((mills / 1000) / 60) / 60;
						if (hours >= 1) {
							sendHourlyServerLog();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				stopLoading();
			}
		} else {
			// Not activated, or no session for a DISTRIBUTOR or NONE mode: the activation screen
			// replaces the stack unless it is already on top, and the first resume also checks for
			// an update.
			if (!(FragmentUtil.getTop(this) instanceof ActivationFragment)) {
				ActivationFragment activationFragment = new ActivationFragment();
				FragmentUtil.replace(this, activationFragment, true);
			}
			if (firstLaunch == true) {
				Globals.checkForUpdate(this);
			}
		}
	}



	// Re-authenticates with the stored session, without the helper's own progress. On success the
	// main view is built unless a fragment is already stacked, new branding already rebuilt it, or
	// an EULA must be accepted (onLogin then shows the login screen); otherwise only the pending
	// intent and tip check run.
	private void callAutoLogin() {
		startLoading();
		this.login(null, null, Globals.sessionId, null, false, new LoginListener() {
			@Override
			public void onSuccess() {
				if (FragmentUtil.getTop(StartupActivity.this) == null && !isBrandingChangeHanlded && Globals.eulaDict == null) {
					// Once the main view is created
					redirectToMainView(new MainViewFragment.MainViewFragmentListener() {
						@Override
						public void onReady() {
							handleIntent(getIntent());
							shouldDisplayATip();

							// Once the fragment was created we can present the action view
							// If available
							if (Globals.initialAction != null && !Globals.alreadyShowedInitialAction && Globals.initialAction.startsWith("html")) {
								try {
									Globals.setAlreadyShowedInitialAction(StartupActivity.this, true);
									JSONObject options = new JSONObject();
									options.put("FullScreen", 1);
									menuCB(Globals.initialAction, null, options, null, null);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							// Finish the startup only when the main view is created
							// when the startup is finished it would check if an update is needed
							Globals.checkForUpdate(StartupActivity.this);
							stopLoading();
						}
					});
				} else {
					handleIntent(getIntent());
					shouldDisplayATip();
					stopLoading();
				}
			}
		});
	}

	// Replaces the stack with a new MainViewFragment. The listener is attached only when branding
	// exists; without branding the fragment is created with its flag set to true, the listener is
	// never called, and the overlay is removed right away instead.
	public void redirectToMainView(MainViewFragment.MainViewFragmentListener listener) {
		Fragment fragment;
		boolean isBrandingExists = Branding.brandingExists();
		fragment = MainViewFragment.newInstance(!isBrandingExists);
		if (listener != null && isBrandingExists) {
			((MainViewFragment) fragment).setListener(listener);
		}
		FragmentUtil.replace(this, fragment, true);
		if (!isBrandingExists) {
			stopLoading();
		}
	}

	// Default redirect. When the main view is ready it handles the pending intent, checks for a
	// tip, shows the initial html action once, checks for an update and hides the overlay.
	public void redirectToMainView() {
		redirectToMainView(new MainViewFragment.MainViewFragmentListener() {
			@Override
			public void onReady() {
				handleIntent(getIntent());
				shouldDisplayATip();

				// Once the fragment was created we can present the action view
				// If available
				if (Globals.initialAction != null && !Globals.alreadyShowedInitialAction && Globals.initialAction.startsWith("html")) {
					try {
						Globals.setAlreadyShowedInitialAction(StartupActivity.this, true);
						JSONObject options = new JSONObject();
						options.put("FullScreen", 1);
						menuCB(Globals.initialAction, null, options, null, null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Finish the startup only when the main view is created
				// when the startup is finished it would check if an update is needed
				Globals.checkForUpdate(StartupActivity.this);
				stopLoading();
			}
		});
	}

	// The overlay is shown on the first call only; later calls just keep isLoading true until
	// stopLoading.
	public void startLoading() {
		if (!isLoading) {
			Lib.ShowProgress(this);
		}
		isLoading = true;
	}

	// Always removes the overlay, even when startLoading was never called.
	public void stopLoading() {
		isLoading = false;
		Lib.RemoveProgress();
	}

	// Rebuilds fonts, menu data and the main view for new branding, except while the activation
	// screen is on top. If the stack was empty, the full startup follow-up runs when the main view
	// is ready; otherwise only the pending intent is handled.
	private void handleNewBranding() {
		Fragment topFragment = FragmentUtil.getTop(this);
		if (topFragment == null ||
				(topFragment != null && !(topFragment instanceof ActivationFragment))) {
			Log.e("BRANDING", "new branding detected in StartupAcivity");
			// Marks the change as handled so an auto-login success arriving later does not
			// redirect again.
			isBrandingChangeHanlded = true;
			Lib.init(this);
			StartupActivity.setFonts(this);
			setLeftMenuData();
			checkForDefaultDarkMode();
			// Once the main view is created
			redirectToMainView(new MainViewFragment.MainViewFragmentListener() {
				@Override
				public void onReady() {
					if (topFragment == null) {
						handleIntent(getIntent());
						shouldDisplayATip();

						// Once the fragment was created we can present the action view
						// If available
						if (Globals.initialAction != null && !Globals.alreadyShowedInitialAction && Globals.initialAction.startsWith("html")) {
							try {
								Globals.setAlreadyShowedInitialAction(StartupActivity.this, true);
								JSONObject options = new JSONObject();
								options.put("FullScreen", 1);
								menuCB(Globals.initialAction, null, options, null, null);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// Finish the startup only when the main view is created
						// when the startup is finished it would check if an update is needed
						Globals.checkForUpdate(StartupActivity.this);
					} else {
						handleIntent(getIntent());
					}

					stopLoading();
				}
			});
		}
	}

	// Shows a push that arrived in the foreground as an alert dialog. With ACTIONS and ACTION_INFO
	// extras, buttons come from the action list; without them a plain View and Close dialog is
	// shown.
	private void onNotificationReceived(Intent intent) {
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {

				String message = bundle.getString("MESSAGE", "");
				// ALERT_ID arrives as a string; a missing id becomes -1. UNREAD_COUNT is read as
				// an int and defaults to 0.
				final int alertId = Integer.valueOf(bundle.getString("ALERT_ID", "-1")).intValue();
				final int unreadCount = bundle.getInt("UNREAD_COUNT", 0);

				// The count includes this alert, so the text names the others: 2 gives PART1 1
				// PART2 (singular), 3 gives PART1 2 PART2_PLURAL, and 0 or 1 leaves the text
				// empty.
				String unreadAlertText = "";
				if (unreadCount > 1) {
					if (unreadCount == 2) {
						unreadAlertText = LocStringUtil.getString(StartupActivity.this, R.string.YOU_HAVE_UNREAD_ALERTS_PART1_LBL_TAG) + " " + (unreadCount - 1) + " " + LocStringUtil.getString(StartupActivity.this, R.string.YOU_HAVE_UNREAD_ALERTS_PART2_LBL_TAG);
					} else {
						unreadAlertText = LocStringUtil.getString(StartupActivity.this, R.string.YOU_HAVE_UNREAD_ALERTS_PART1_LBL_TAG) + " " + (unreadCount - 1) + " " + LocStringUtil.getString(StartupActivity.this, R.string.YOU_HAVE_UNREAD_ALERTS_PART2_PLURAL_LBL_TAG);
					}
				}

				// An alert list already on top reloads itself two seconds later.
				updateAlertListWhenNotificationArrives();

				JSONArray actions = null;
				JSONObject actionInfo = null;
				if (bundle.containsKey("ACTIONS") && bundle.containsKey("ACTION_INFO")) {

					try {
						String actionStr = bundle.getString("ACTIONS", "");
						if (actionStr != null && !actionStr.isEmpty()) {
							actions = new JSONArray(actionStr);
						}
						String actionInfoStr = bundle.getString("ACTION_INFO", "");
						if (actionInfoStr != null && !actionInfoStr.isEmpty()) {
							actionInfo = new JSONObject(actionInfoStr);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					ArrayList<ActionButton> actionButtons = new ArrayList<>();
					ActionButton floatingButton = null;
					ActionButton memberButton = null;
					ActionButton calendarButton = null;
					ActionButton eventDetail = null;
					ActionButton attendEvent = null;
					ActionButton inviteEvent = null;
					ActionButton sendSample = null;

					// Each button listener reads its dialog from the clicked view's tag and
					// cancels it; a missing or wrong tag is only logged.
					OnOneClickListener screenButtonOnPressListener = new OnOneClickListener() {
						@Override
						public void onOneClick(final View v) {

							getAlert(alertId, true, true);

							// Dismiss the alert dialog
							Object dialogTag = v.getTag();
							try {
								((Dialog) dialogTag).cancel();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};

					OnOneClickListener closeOnPressListener = new OnOneClickListener() {

						@Override
						public void onOneClick(final View v) {
							// Dismiss the alert dialog
							Object dialogTag = v.getTag();
							try {
								((Dialog) dialogTag).cancel();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};


					// View and Close buttons are always built; the action loop below adds feature
					// buttons in front of them.
					String buttonLabel = LocStringUtil.getString(this, R.string.VIEW_LBL);
					ActionButton viewButton = new ActionButton(buttonLabel, true, screenButtonOnPressListener);
					buttonLabel = LocStringUtil.getString(this, R.string.CLOSE2_LBL_TAG);
					ActionButton closeButton = new ActionButton(buttonLabel, false, closeOnPressListener);

					if (actions != null && actionInfo != null) {
						for (int i = 0 ; i < actions.length() ;  i++) {
							try {
								JSONObject object = actions.getJSONObject(i);
								String type = object.getString("identifier");
								String label = object.getString("btnLblTag");

								// First we try to localize the string using the local server language
								// then we try to localize the string using the resource file
								// if both fails then we use the label without any localization change
								Resources resources = getResources();
								// Label lookup order: server strings through LocStringUtil first,
								// then an app string resource of that name, then the raw tag as
								// given.
								final int resourceId = resources.getIdentifier(label, "string",
																			   getPackageName());

								if (resourceId < 1) {
									buttonLabel = LocStringUtil.getString(label);
									if (buttonLabel.equals("")) {
										buttonLabel = label;
									}
								} else {
									buttonLabel = LocStringUtil.getString(label);
									if (buttonLabel.equals("")) {
										buttonLabel = getString(resourceId);
										if (buttonLabel.equals("")) {
											buttonLabel = label;
										}
									}
								}

								// Empty identifiers are skipped, unknown ones fall through the
								// switch, and an entry that fails to parse is logged without
								// stopping the loop.
								if (type.isEmpty() || actionInfo == null) continue;

								switch (type) {
									case "SendSample":
										// SendSample needs all four keys in ACTION_INFO; with one
										// missing no sample button is made.
										if (actionInfo.has("sku") && actionInfo.has("country") && actionInfo.has("language") && actionInfo.has("memberId")) {
											final String sku = actionInfo.getString("sku");
											final String memberId = actionInfo.getString("memberId");
											final String country = actionInfo.getString("country");
											final String language = actionInfo.getString("language");
											OnOneClickListener onPressListener = new OnOneClickListener() {
												@Override
												public void onOneClick(final View v) {

													try {
														((Dialog) v.getTag()).cancel();
													} catch (Exception e) {
														e.printStackTrace();
													}
													showSampleViewToSendSample(sku, memberId, country, language);
												}
											};
											sendSample = new ActionButton(buttonLabel, true, onPressListener);
										}
										break;
									case "ViewEventDetail":
										if (actionInfo.has("eventId")) {
											int eventId = Integer.parseInt(actionInfo.getString("eventId"));
											OnOneClickListener onPressListener = new OnOneClickListener() {
												@Override
												public void onOneClick(final View v) {
													try {
														((Dialog) v.getTag()).cancel();
													} catch (Exception e) {
														e.printStackTrace();
													}

													showEventDetail(eventId);
												}
											};
											eventDetail = new ActionButton(buttonLabel, true, onPressListener);
										}
										break;
									case "AddEventToCalendar":
										if (actionInfo.has("eventId")) {
											int eventId = Integer.parseInt(actionInfo.getString("eventId"));

											OnOneClickListener onPressListener = new OnOneClickListener() {
												@Override
												public void onOneClick(final View v) {
													try {
														((Dialog) v.getTag()).cancel();
													} catch (Exception e) {
														e.printStackTrace();
													}

													addEventToCalendar(eventId);
												}
											};
											calendarButton = new ActionButton(buttonLabel, true, onPressListener);
										}
										break;
									case "AttendEvent":
										if (actionInfo.has("eventId")) {
											int eventId = Integer.parseInt(actionInfo.getString("eventId"));

											OnOneClickListener onPressListener = new OnOneClickListener() {
												@Override
												public void onOneClick(final View v) {
													try {
														((Dialog) v.getTag()).cancel();
													} catch (Exception e) {
														e.printStackTrace();
													}

													attendToEvent(eventId);
												}
											};
											attendEvent = new ActionButton(buttonLabel, true, onPressListener);
										}
										break;
									case "InviteEvent":
										if (actionInfo.has("eventId")) {
											int eventId = Integer.parseInt(actionInfo.getString("eventId"));

											OnOneClickListener onPressListener = new OnOneClickListener() {
												@Override
												public void onOneClick(final View v) {
													try {
														((Dialog) v.getTag()).cancel();
													} catch (Exception e) {
														e.printStackTrace();
													}

													inviteToEvent(eventId);
												}
											};
											inviteEvent = new ActionButton(buttonLabel, true, onPressListener);
										}
										break;
									case "SetReminder":
										if (actionInfo.has("memberId")) {
											int memberId = Integer.parseInt(actionInfo.getString("memberId"));

											OnOneClickListener onPressListener = new OnOneClickListener() {
												@Override
												public void onOneClick(final View v) {
													try {
														((Dialog) v.getTag()).cancel();
													} catch (Exception e) {
														e.printStackTrace();
													}

													setMemberReminder(memberId);
												}
											};
											floatingButton = new ActionButton(buttonLabel, true, onPressListener);
											// Building a reminder button also tells any open
											// member screen about this member, with no date yet.
											verifyUpdateViewAfterReminderSet(memberId, null);
										}
										break;
									case "ShowMember":
										if (actionInfo.has("memberId")) {
											int memberId = Integer.parseInt(actionInfo.getString("memberId"));

											OnOneClickListener onPressListener = new OnOneClickListener() {
												@Override
												public void onOneClick(final View v) {

													try {
														((Dialog) v.getTag()).cancel();
													} catch (Exception e) {
														e.printStackTrace();
													}

													showMemberDetail(memberId, false);
												}
											};
											memberButton = new ActionButton(buttonLabel, true, onPressListener);
										}
										break;
									default:
										break;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Buttons by priority: a sample button first, else a reminder button, else
						// a member button, else any event buttons in calendar, detail, attend,
						// invite order; View and Close always end the list.
						if (sendSample != null) {
							actionButtons.add(sendSample);
							actionButtons.add(viewButton);
							actionButtons.add(memberButton);
							actionButtons.add(closeButton);
						} else if (floatingButton != null) {
							actionButtons.add(floatingButton);
							actionButtons.add(viewButton);
							actionButtons.add(memberButton);
							actionButtons.add(closeButton);

						} else if (memberButton != null) {
							actionButtons.add(memberButton);
							actionButtons.add(viewButton);
							actionButtons.add(closeButton);
						} else if (calendarButton != null
							|| eventDetail != null
							|| attendEvent != null
							|| inviteEvent != null) {
							if (calendarButton != null) actionButtons.add(calendarButton);
							if (eventDetail != null) actionButtons.add(eventDetail);
							if (attendEvent != null) actionButtons.add(attendEvent);
							if (inviteEvent != null) actionButtons.add(inviteEvent);
							actionButtons.add(viewButton);
							actionButtons.add(closeButton);
						} else {
							actionButtons.add(viewButton);
							actionButtons.add(closeButton);
						}

						Lib.ShowNotificationAlertDialog(this, Branding.aboutAppName, message,
														unreadAlertText, actionButtons, null);
					}
				} else {
					// Without action data, a two-button dialog: View opens the alert full screen,
					// Close only dismisses; both clear Globals.notificationDialog.
					Lib.ShowNotificationAlertDialog(this, Branding.aboutAppName, message,
													LocStringUtil.getString(this, R.string.VIEW_LBL),
													LocStringUtil.getString(this,
																			R.string.CLOSE2_LBL_TAG),
													new OnOneClickListener() {

														@Override
														public void onOneClick(final View v) {

															getAlert(alertId, true, true);

															// Dismiss the alert dialog
															Object dialogTag = v.getTag();

															((Dialog) dialogTag).cancel();

															Globals.notificationDialog = null;
														}
													}, new OnOneClickListener() {

														@Override
														public void onOneClick(final View v) {
															// Dismiss the alert dialog
															Object dialogTag = v.getTag();

															((Dialog) dialogTag).cancel();

															Globals.notificationDialog = null;
														}
													});
				}

				bundle.clear();
			}
		}
	}

	// Before the action runs, note that afterwards every shown notification is cancelled and the
	// intent cleared, so a later resume does not replay the same tap.
	public void handleIntent(Intent intent) {

		// Carry out the action of a tapped notification using the data it provides.
		// Without action data, the alert itself is opened.
		if (intent != null) {

			try {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {

					if (bundle.containsKey("ACTION") &&
						bundle.containsKey("ACTION_INFO") &&
						bundle.containsKey("ALERT_ID")) {

						String actionInfoStr = bundle.getString("ACTION_INFO", "");
						String action = bundle.getString("ACTION", "");
						final int alertId = Integer.parseInt(bundle.getString("ALERT_ID", "0"));

						boolean isReminderNotification = bundle.getBoolean("IS_REMINDER_NOTIFICATION", false);
						final JSONObject actionInfo = actionInfoStr.isEmpty() ? null : new JSONObject(actionInfoStr);

						// Both an action name and parsable action info are required; malformed
						// ACTION_INFO JSON throws into the catch below, which skips the
						// notification cancel.
						if (!(action.isEmpty() || (actionInfo == null))) {

							switch (action) {
								// ViewMore replays the notification as the in-app dialog with its
								// buttons.
								case "ViewMore":
									onNotificationReceived(intent);
									break;
								case "AddEventToCalendar":
									if (actionInfo.has("eventId")) {
										int eventId = Integer.parseInt(actionInfo.getString("eventId"));
										addEventToCalendar(eventId);
									}
									break;
								case "ViewEventDetail":
									if (actionInfo.has("eventId")) {
										int eventId = Integer.parseInt(actionInfo.getString("eventId"));
										showEventDetail(eventId);
									}
									break;
								case "AttendEvent":
									if (actionInfo.has("eventId")) {
										int eventId = Integer.parseInt(actionInfo.getString("eventId"));
										attendToEvent(eventId);
									}
									break;
								case "InviteEvent":
									if (actionInfo.has("eventId")) {
										int eventId = Integer.parseInt(actionInfo.getString("eventId"));
										inviteToEvent(eventId);
									}
									break;
								case "SetReminder":
									if (actionInfo.has("memberId")) {
										int memberId = Integer.parseInt(actionInfo.getString("memberId"));
										setMemberReminder(memberId);
									}
									break;
								case "SendSample":
									if (actionInfo.has("sku") && actionInfo.has("memberId")) {
										// Country and language fall back to US and en when absent;
										// sku and memberId are known present at this point.
										final String country = actionInfo.has("country") ? actionInfo.getString("country") : "US";
										final String language = actionInfo.has("language") ? actionInfo.getString("language") : "en";
										showSampleViewToSendSample(actionInfo.has("sku") ? actionInfo.getString("sku") : "",
																   actionInfo.has("memberId") ? actionInfo.getString("memberId") : "",
																   country,
																   language);
									}
									break;
								case "ShowMember":
									if (actionInfo.has("memberId")) {
										int memberId = Integer.parseInt(actionInfo.getString("memberId"));
										showMemberDetail(memberId, isReminderNotification);
									}
									break;
								default:
									break;
							}
						}

					} else if (bundle.containsKey("ALERT_ID")) {
						// No action data: the alert itself opens full screen, with progress shown
						// while it loads.
						startLoading();
						getAlert(Integer.parseInt(bundle.getString("ALERT_ID", "0")), true, false);
					}

					// Remove all the notifications from the notification bar
					// so the only notifications are those published from the
					// foreground
					NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
					notificationManager.cancelAll();
				}
			} catch (Exception e) {
				e.printStackTrace();
		    }
		}

		// Cleared even when there were no extras, so checkSession on the next resume finds nothing
		// left to handle.
		setIntent(null);
	}

	// Downloads the event's calendar file and offers a chooser of calendar apps. If the download
	// did not succeed, the same address opens in a viewer instead; a missing file or no handling
	// app shows the generic error.
	public void addEventToCalendar(int eventId) {
		closeLeftMenu();
		closeRightMenu(null);
		Lib.ShowProgress(StartupActivity.this);
		// Address built from the branding host and distro plus the event id as query parameter.
		String webPageUrl = Branding.apiHostRelease + Branding.apiDistro + "/public/generate-ics.php?Id=" + eventId;
		// Open the downloaded calendar file, or the web address when it is not available
		new WebPageFragment.GetCalendarFileIfExists(StartupActivity.this, webPageUrl,
				new WebPageFragment.GetCalendarFileIfExists.GetCalendarFileIfExistsListener() {
					@Override
					public void onFileDownloaded(boolean success, File calenderFile) {
						Intent intent = null;
						try {
							intent = new Intent(Intent.ACTION_VIEW);
							Uri data = null;
							if (success) {
								if (calenderFile != null) {
									data = Uri.fromFile(calenderFile);
									// From API 24 on, a FileProvider content URI replaces the file
									// URI, and read permission is granted to the app that opens
									// it.
									if (Build.VERSION.SDK_INT >= 24) {
										data = FileProvider.getUriForFile(
											StartupActivity.this,
											StartupActivity.this.getString(R.string.file_provider_authority),
											calenderFile);
									}
									intent.setData(data);
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									Intent chooser = Intent.createChooser(intent, LocStringUtil.getString(StartupActivity.this, R.string.SELECT_CALENDAR_APP_TAG));
									Lib.RemoveProgress();
									// If no installed app can open the file, the generic error
									// dialog is shown instead of the chooser.
									if (intent.resolveActivity(getPackageManager()) != null) {
										startActivity(chooser);
									} else {
										onFailure(); // throw generic error message
									}
								} else {
									Lib.RemoveProgress();
									onFailure(); // throw generic error message
								}
							} else {
								intent.setData(Uri.parse(webPageUrl));
								startActivity(intent);
								Lib.RemoveProgress();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							Lib.RemoveProgress();
							onFailure(); // throw generic error
						}
					}
				}).execute();
	}

	// An event list or a details screen for this same event on top performs the attend itself;
	// otherwise the request is sent from here and the server's text, when present, is shown in an
	// OK dialog.
	public void attendToEvent(int eventId) {
		closeLeftMenu();
		closeRightMenu(null);
		// Could come from an event list view
		if (FragmentUtil.getTop(this) instanceof EventListFragment) {
			((EventListFragment) FragmentUtil.getTop(this)).attendToEvent(eventId, true);

		} else if (showsEventDetails(eventId)) {

			((EventDetailsFragment) FragmentUtil.getTop(this)).attendToEvent(true);

		} else {

			RequestObject requestObject = new RequestObject(
				EventAttendMessage.create(eventId, true),
				22);
			serviceApiHelperAttendEvent = ServiceApiHelper.getInstance(this);
			serviceApiHelperAttendEvent.enqueue(requestObject, true, new ServiceApiHelper.CallBack<EventCreateAttendResponse>() {
				@Override
				public void onMsgReceive(EventCreateAttendResponse response) {
					try {
						String textMsg = response.getText();
						if (textMsg != null) {
							Lib.ShowSimpleAlertDialog(StartupActivity.this, null, textMsg, LocStringUtil.getString(StartupActivity.this, R.string.OK_LBL_TAG));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onHttpFailure() {
					onFailure();
				}

				@Override
				public void onMsgFailure(String message) {
                    onFailure();
				}
			});
		}
	}

	/** Whether the details screen on top shows this event, so that it can act on it. */
	private boolean showsEventDetails(int eventId) {
		// Reads the EventItem argument of the details screen; the id comparison decides whether
		// that screen can act on the event.
		return FragmentUtil.getTop(this) instanceof EventDetailsFragment
				&& ((EventItem) FragmentUtil.getTop(this).getArguments().getSerializable("EventItem")).eventId == eventId;
	}

	// Same delegation as attendToEvent; the fallback first checks that the event exists before
	// starting the invite flow.
	public void inviteToEvent(int eventId) {
		closeLeftMenu();
		closeRightMenu(null);
		// Could come from an event list view
		if (FragmentUtil.getTop(this) instanceof EventListFragment) {
			((EventListFragment) FragmentUtil.getTop(this)).inviteToEvent(eventId);

		} else if (showsEventDetails(eventId)) {

			((EventDetailsFragment) FragmentUtil.getTop(this)).inviteToEvent();

		} else {

			onInviteToEvent(eventId);
		}
	}

	// Fetches the event list and goes on only if eventId is in it. It then opens the send flow
	// with entry, consent and method views, and sending posts the invitation and hands the reply
	// to onInviteToEventResponse.
	private void onInviteToEvent(int eventId) {
		// see if eventid is actually in the list
		RequestObject requestObject = new RequestObject(
				EventsMessage.create(null, 0),
				11);
		serviceApiHelperInviteToEvent = ServiceApiHelper.getInstance(this);
		serviceApiHelperInviteToEvent.enqueue(requestObject, true, new ServiceApiHelper.CallBack<EventsListResponse>() {
				@Override
				public void onMsgReceive(EventsListResponse response) {
					boolean doIt = false;
					boolean isShowProspectConsent = false;
					ArrayList<EventItem> events = null;
					try {
						events = new ArrayList<EventItem>(response.getEvents());
						isShowProspectConsent = response.getShowProspectConsent() == 1;
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The labelled break leaves the search at the first matching event.
					outerloop:
					if (events != null && events.size() > 0) {
						for (EventItem eventItem : events) {
							if (eventItem.eventId == eventId) {
								doIt = true;
								break outerloop;
							}
						}
					}
					// An event not found in the list ends the flow silently, with no message.
					if (!doIt) {
						return; // can't do it
					}

					JSONObject prospectEntryJSON = null;
					JSONObject prospectConfirmationJSON = null;
					try {
						prospectEntryJSON = new JSONObject();
						prospectEntryJSON.put("memberTemplateEventId", eventId);
						prospectEntryJSON.put("memberTemplateViewType", Types.SendType.EVENT.getValue());

						prospectConfirmationJSON = new JSONObject();
						prospectConfirmationJSON.put("showProspectConsent", isShowProspectConsent);
					} catch (Exception e) {
						e.printStackTrace();
					}

					ArrayList<SendViews> sendViews = new ArrayList<>();
					sendViews.add(new SendViews("prospect_entry_view", prospectEntryJSON));
					sendViews.add(new SendViews("prospect_confirmation_view", prospectConfirmationJSON));
					sendViews.add(new SendViews("send_method_view", null));

					Lib.showSendView(StartupActivity.this, LocStringUtil.getString(StartupActivity.this, R.string.NEW_MEMBER_LBL_TAG), sendViews, true, false, new SendFragment.SendViewListener() {
						@Override
						public void onSendReady(HashMap<String, Object> params, Fragment sender) {
							Calendar scheduled_date_time = null;
							int method_Dialer = -1;
							int methodApp = -1;
							InvitationItem invitationItem = null;
							ArrayList thisGroup = null;

							// Each parameter keeps its default, -1 or null, when the send view did
							// not supply it.
							if (params != null) {
								if (params.containsKey("reminderScheduleDateTime")) {
									scheduled_date_time = (Calendar) params.get("reminderScheduleDateTime");
								}
								if (params.containsKey("method")) {
									method_Dialer = (int) params.get("method");
								}
								if (params.containsKey("methodApp")) {
									methodApp = (int) params.get("methodApp");
								}
								if (params.containsKey("invitationItem")) {
									invitationItem = (InvitationItem) params.get("invitationItem");
								}
								if (params.containsKey("membersPtr")) {
									thisGroup = (ArrayList) params.get("membersPtr");
								}
							}

							// The send view is removed only while it is still on top, so a screen
							// pushed meanwhile is not popped.
							if (FragmentUtil.amITop(StartupActivity.this, sender)) {
								FragmentUtil.remove(StartupActivity.this);
							}

							Lib.ShowProgress(StartupActivity.this);
							RequestObject requestObject = new RequestObject(
									EventInviteMessage.create(eventId, invitationItem, thisGroup, scheduled_date_time, method_Dialer, methodApp), 32);
							serviceApiHelperInviteToEvent = ServiceApiHelper.getInstance(StartupActivity.this);
							serviceApiHelperInviteToEvent.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
								@Override
								public void onMsgReceive(JSONObject response) {
									onInviteToEventResponse(response);
								}

								@Override
								public void onHttpFailure() {
									onFailure();
								}

								@Override
								public void onMsgFailure(String message) {
									onFailure();
								}
							});
						}
					});
				}

				@Override
				public void onHttpFailure() { onFailure(); }

				@Override
				public void onMsgFailure(String message) {
					onFailure();
				}
			}
		);
	}

	// Handles the invite reply. Sms data starts a chat or SMS message, an Email object starts an
	// email, and otherwise Text is shown unless OnFinishedAction is set; that action then runs
	// after returning home.
	private void onInviteToEventResponse(JSONObject response) {
		try {
			String text = null;
			String onFinishedAction = null;
			if (response.has("Text")) {
				text = response.getString("Text");
			}

			if (response.has("OnFinishedAction") && response.getString("OnFinishedAction").length() > 0) {
				onFinishedAction = response.getString("OnFinishedAction");
			}

			// Progress started before the send is removed before any dialog or sheet appears.
			Lib.RemoveProgress();

			if (response.has("Sms")) {

				String msg_text, msg_phone;
				JSONArray array = null;

				int method_app = -1;

				try {
					// MethodApp means a chat app rather than SMS: only the first Sms entry is
					// used, its text is copied to the clipboard, and a bottom sheet offers to
					// start the app.
					if (response.has("MethodApp")) {
						// It isn't SMS. It's a different dialer or social network
						array = response.getJSONArray("Sms");
						if (array.length() > 0) {
							JSONObject smsObject = array.getJSONObject(0);
							msg_text = smsObject.getString("SmsText");
							// A trailing # is stripped: "Hello#" becomes "Hello".
							if (msg_text.charAt(msg_text.length() - 1) == '#') {
								msg_text = msg_text.substring(0, msg_text.length() - 1);
							}
							msg_phone = smsObject.getString("SmsPhoneNumbers");
							method_app = response.getInt("MethodApp");

							final String app_name = SendFragment.getStringFromSendToMethodTag(this, method_app);
							String dialog_title = String.format(LocStringUtil.getString(this, R.string.SHARE_TO_LBL_MSG), app_name);
							String button_title = LocStringUtil.getString(this, R.string.START_LBL_TAG) + " " + app_name;
							String dialog_msg = String.format(LocStringUtil.getString(this, R.string.SEND_TO_CHAT_DIALOG_MSG), app_name);

							// Copy text to clipboard
							ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("text", msg_text);
							if (clipboard != null) {
								clipboard.setPrimaryClip(clip);
							}

							// Create view for bottom sheet
							View view = getLayoutInflater().inflate(R.layout.view_send_to_chat, null);
							setFontForContainer((ViewGroup) view);
							StartupActivity.setAlphaToImages((ViewGroup) view);

							TextView text_view = view.findViewById(R.id.send_to_chat_msg_text);
							text_view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
							text_view.setText(dialog_msg);

							TextView sms_text_view = view.findViewById(R.id.send_to_chat_sms_text);
							sms_text_view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
							sms_text_view.setText(msg_text);

							final String sms_msg = msg_text;
							final String phone_number = msg_phone;
							final int app_to_use = method_app;
							Button start_btn = view.findViewById(R.id.send_to_chat_start_btn);
							Lib.setDarkModeBackgroundColor(this, start_btn);
							Lib.setDarkModeTextColor(this, start_btn);
							start_btn.setText(button_title);
							start_btn.setOnClickListener(new OnOneClickListener() {
								@Override
								public void onOneClick(View view) {
									try {
										// Each case sends only when its app is installed; an
										// unknown number sends nothing, and the sheet is dismissed
										// in every case.
										switch (app_to_use) {
											case 3: // WhatsApp
												if (WhatsAppUtil.exists(StartupActivity.this)) {
													WhatsAppUtil.sendMessage(StartupActivity.this, sms_msg, phone_number);
												}
												break;

											case 4: // Facebook Messenger
												if (FacebookMessengerUtil.exists(StartupActivity.this)) {
													FacebookMessengerUtil.sendMessage(StartupActivity.this, sms_msg);
												}
												break;

											case 5: // Line
												if (LineChatUtil.exists(StartupActivity.this)) {
													LineChatUtil.sendMessage(StartupActivity.this, sms_msg);
												}
												break;

											case 6: // WeChat
												if (WeChatUtil.exists(StartupActivity.this)) {
													WeChatUtil.sendMessage(StartupActivity.this, sms_msg);
												}
												break;

											case 8: // KakaoTalk
												if (KakaoTalkUtil.exists(StartupActivity.this)) {
													KakaoTalkUtil.sendMessage(StartupActivity.this, sms_msg);
												}
												break;

											case 9: // Google Voice
												if (GoogleVoiceUtil.exists(StartupActivity.this)) {
													GoogleVoiceUtil.sendMessage(StartupActivity.this, sms_msg);
												}
												break;
											case 10: // Telegram
												if (TelegramAppUtil.exists(StartupActivity.this)) {
													TelegramAppUtil.sendMessage(StartupActivity.this, sms_msg);
												}
												break;
											default:
												break;
										}
										bottomSheetDialog.dismiss();

									} catch (Exception e) {
										onFailure();
									}
								}
							});

							Button cancel_btn = view.findViewById(R.id.send_to_chat_cancel_btn);
							Lib.setDarkModeBackgroundColor(this, cancel_btn);
							Lib.setDarkModeTextColor(this, cancel_btn);
							cancel_btn.setOnClickListener(new OnOneClickListener() {
								@Override
								public void onOneClick(View view) {
									try {
										bottomSheetDialog.dismiss();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});

							// Assigned after the button listeners are built; they read the field
							// when clicked, so they reach this sheet.
							bottomSheetDialog = new CustomBottomSheetGenericView(this, dialog_title, view);
							bottomSheetDialog.show();
						}
					} else {
						// Plain SMS uses the first Sms entry. The first send asks for confirmation
						// with SmsFirstTimeMsg; Yes stores the flag as false so later invites send
						// straight away.
						array = response.getJSONArray("Sms");
						String firstTimeMsg = response.getString("SmsFirstTimeMsg");
						msg_text = array.getJSONObject(0).getString("SmsText");
						msg_phone = array.getJSONObject(0).getString("SmsPhoneNumbers");
						if (Globals.firstTimeSendSms) {
							final String queryText = msg_text;
							final String queryPhone = msg_phone;
							Lib.ShowAlertDialog(this, "", firstTimeMsg, LocStringUtil.getString(this, R.string.YES_LBL_TAG), LocStringUtil.getString(this, R.string.NO_LBL_TAG), new OnOneClickListener() {
								@Override
								public void onOneClick(View v) {
									SharedPreferences.Editor editor = getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
									editor.putBoolean("SharedPreferencesFirstTimeSendSmsStr", false);
									Globals.firstTimeSendSms = false;
									editor.apply();
									SmsUtil.sendSmsMsg(StartupActivity.this, queryPhone, queryText);
									((Dialog) v.getTag()).cancel(); // Dismiss the alert dialog
								}
							}, new OnOneClickListener() {
								@Override
								public void onOneClick(View v) {
									((Dialog) v.getTag()).cancel(); // Dismiss the alert dialog
								}
							});
						} else {
							SmsUtil.sendSmsMsg(this, msg_phone, msg_text);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Each email field defaults to an empty string when absent.
				if (response.isNull("Email") == false) {
					try {
						JSONObject obj = response.getJSONObject("Email");

						String message = "";
						if (obj.has("EmailSubject")) {
							message = obj.getString("EmailSubject");
						}

						String emailAddress = "";
						if (obj.has("EmailAddress")) {
							emailAddress = obj.getString("EmailAddress");
						}

						String emailMessage = "";
						if (obj.has("EmailText")) {
							emailMessage = obj.getString("EmailText");
						}
						EmailUtil.sendMessageOther(this, emailAddress, message, emailMessage);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Text is shown only when no follow-up action is about to open another screen.
					if (text != null && text.length() > 0 && onFinishedAction == null) {
						Lib.ShowAlertDialog(this, "", text, LocStringUtil.getString(this, R.string.OK_LBL_TAG), new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								((Dialog) v.getTag()).cancel(); // Dismiss the alert dialog
							}
						});
					}
				}
			}
			// Returns home first so the follow-up action opens on top of the main view.
			if (onFinishedAction != null) {
				homeBtnCB();
				menuCB(onFinishedAction, null, null, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Reuses an open event list to show the details, otherwise pushes a new list for this event.
	public void showEventDetail(int eventId) {
		closeLeftMenu();
		closeRightMenu(null);
		if (FragmentUtil.getTop(this) instanceof EventListFragment) {
			((EventListFragment) FragmentUtil.getTop(this)).displayEventDetails(eventId);
		} else {
			EventListFragment fragment = EventListFragment.newInstance(eventId);
			FragmentUtil.add(StartupActivity.this, fragment, true);
		}
	}

	// Reuses an open member list. A details screen on top is removed first so the list below can
	// show the member, and a new list opens in any other case; reminder taps also refresh the
	// member's reminder.
	public void showMemberDetail(int memberId, boolean isReminderNotification) {
		closeLeftMenu();
		closeRightMenu(null);
		if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof MemberListFragment) {
			if (isReminderNotification) {
				verifyUpdateViewAfterReminderSet(memberId, null);
			}
			((MemberListFragment) FragmentUtil.getTop(this)).displayMemberDetails(memberId);
		} else if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof MemberDetailsFragment) {
			Lib.ShowProgress(this);
			FragmentUtil.remove(this);
			if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof MemberListFragment) {
				if (isReminderNotification) {
					verifyUpdateViewAfterReminderSet(memberId, null);
				}
				((MemberListFragment) FragmentUtil.getTop(this)).displayMemberDetails(memberId);
			}
		} else {
			MemberListFragment fragment = MemberListFragment.newInstance(memberId);
			FragmentUtil.add(StartupActivity.this, fragment, true);
		}
	}

	// The picker starts at the next full hour: 14:37 plus one hour is 15:37, then clearing minutes
	// and seconds gives 15:00.
	private void setMemberReminder(final int memberId) {
		closeLeftMenu();
		closeRightMenu(null);
		Calendar selectedDate = Calendar.getInstance();
		selectedDate.add(Calendar.HOUR, 1);
		selectedDate.set(Calendar.MINUTE, 0);
		selectedDate.set(Calendar.SECOND, 0);
		selectedDate.set(Calendar.MILLISECOND, 0);
		Lib.showDateTimePicker(this, selectedDate, new Lib.SelectedDateListener() {
			@Override
			public void onSelectedDate(Calendar selectedDate) {
				try {
					// Past times are rejected with a message and nothing is sent; cancelling the
					// picker refreshes the member screen with no date.
					if (selectedDate.before(Calendar.getInstance() )) {
						Lib.ShowSimpleAlertDialog(StartupActivity.this, LocStringUtil.getString(StartupActivity.this, R.string.NEW_DATE_FUTURE_FAIL_MSG_TAG));
						return;
					}
					setReminderToMember(memberId, selectedDate);

				} catch (Exception e) {
					e.printStackTrace();
					onFailure();
				}
			}

			@Override
			public void onNothingSelected() {
				verifyUpdateViewAfterReminderSet(memberId, null);
			}
		});
	}

	// An open samples screen is replaced by a new one for the given sku, member, country and
	// language.
	private void showSampleViewToSendSample(String sku, String memberId, String country, String language) {
		closeLeftMenu();
		closeRightMenu(null);

		if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof SamplesFragment) {
			Lib.ShowProgress(StartupActivity.this);
			FragmentUtil.remove(StartupActivity.this);
		}

		SamplesFragment fragment = SamplesFragment.newInstance(sku, memberId, country, language);
		FragmentUtil.add(StartupActivity.this, fragment, true);
	}

	// Opens the alert full screen, but only with a known user id (neither -1 nor 0) and a
	// non-empty session; otherwise nothing happens. A web page on top is removed first, so alert
	// pages do not stack.
	public void getAlert(int alertId, boolean isFromNotification, boolean isFromIntent) {
		if ((Globals.userId != -1 && Globals.userId != 0) && !(Globals.sessionId == null)
			&& !Globals.sessionId.equals("")) {
			closeLeftMenu();
			closeRightMenu(null);
			Bundle bundle = new Bundle();
			bundle.putInt("webViewAlertId", alertId);

			ArrayList<ArrayList<String>> optionsList = new ArrayList<ArrayList<String>>();
			ArrayList<String> option = new ArrayList<String>();
			option.add("FullScreen");
			option.add("1");
			optionsList.add(option);

			bundle.putSerializable("options", optionsList);

			Fragment alertFullScreen = new WebPageFragment();
			alertFullScreen.setArguments(bundle);
			if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof WebPageFragment) {
				Lib.ShowProgress(StartupActivity.this);
				FragmentUtil.remove(StartupActivity.this);
			}
			FragmentUtil.add(this, alertFullScreen, true);
		}
	}

	// Sends the reminder. When the reply has Text it is shown and the new date passed to any open
	// member screen; a reply without Text shows nothing.
	private void setReminderToMember(final int memberId, final Calendar selectedDate) {

		RequestObject requestObject = new RequestObject(
				MemberSetReminderMessage.create(memberId, selectedDate),
				106);
		serviceApiHelperModifyMembers = ServiceApiHelper.getInstance(this);

		serviceApiHelperModifyMembers.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
			@Override
			public void onMsgReceive(JSONObject response) {
				try {
					if (response.has("Text")) {
						String textMsg = response.getString("Text");
						Lib.ShowSimpleAlertDialog(StartupActivity.this, textMsg);
						StartupActivity.this.verifyUpdateViewAfterReminderSet(memberId, selectedDate);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onMsgFailure(String message) {
				onFailure();
			}

			@Override
			public void onHttpFailure() {
				onFailure();
			}
		});
	}

	// Only the member list, edit and details screens get the update; scheduledDate is null when no
	// date was set.
	private void verifyUpdateViewAfterReminderSet(int memberId, Calendar scheduledDate) {
		Fragment top = FragmentUtil.getTop(this);
		// Let the visible member view refresh the member's reminder
		if (top instanceof MemberListFragment
			|| top instanceof MemberEditFragment
			|| top instanceof MemberDetailsFragment) {

			if (top instanceof MemberListFragment) {
				((MemberListFragment) top).onMemberChangedReminder(memberId, scheduledDate);
			} else if (top instanceof MemberDetailsFragment) {
				((MemberDetailsFragment) top).onMemberChangedReminder(memberId, scheduledDate);
			} else if (top instanceof MemberEditFragment) {
				((MemberEditFragment) top).onMemberChangedReminder(memberId, scheduledDate);
			}
		}
	}

	private void createNotificationChannel() {

		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel sound is the raw notification resource with notification-usage audio
			// attributes; any error is only logged.
			try {
				String channelId = getString(R.string.custom_notification_channel_id);
				String name = getString(R.string.custom_notification_channel_name, Branding.aboutAppName);

				Uri soundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.notification);
				AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.build();

				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
				mChannel.enableLights(true);
				mChannel.enableVibration(true);
				mChannel.setSound(soundUri, audioAttributes);

				NotificationManager notificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(mChannel);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void addCustomInfoToCrashlytics() {
		FirebaseCrashlytics.getInstance().setUserId(String.valueOf(Globals.userId));
	}

	// Dark mode is used only when the system is in night mode and branding allows it; otherwise
	// the flag is cleared and the branding menu color restored.
	public void checkForDefaultDarkMode() {
		int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		if (currentNightMode == Configuration.UI_MODE_NIGHT_YES && Branding.isDarkModeEnabled) {
			// Night mode is active, we're using dark theme
			setDarkMode();
		} else {
			Globals.isDarkModeEnabled = false;
			this.leftMenu.setBackgroundColor(Branding.appMainViewLeftMenuColor);
		}
	}

	// Darkens the left menu by the branding percentage: 30 gives x = 1 - 0.30 = 0.7 for
	// Lib.darkerColor. It then tints menu and bottom bar images and restyles the badge.
	private void setDarkMode() {
		if (Branding.isDarkModeEnabled) {
			Globals.isDarkModeEnabled = true;

			changeRightMenuColors();
			float x = Branding.darkModePercentage / 100.0f;
			x = (float) 1 - x;
			this.leftMenu.setBackgroundColor(Lib.darkerColor(Branding.appMainViewLeftMenuColor, x));
			StartupActivity.setColorToImages(leftMenu);
			StartupActivity.setColorToImages((ViewGroup) bottomMenuContent);
			changeAlertBadgeColor();
		}
	}

	// Restores light colors; it runs even when branding has no dark mode.
	private void setLightMode() {
		Globals.isDarkModeEnabled = false;

		changeRightMenuColors();

		this.leftMenu.setBackgroundColor(Branding.appMainViewLeftMenuColor);
		StartupActivity.setColorToImages(leftMenu);
		StartupActivity.setColorToImages((ViewGroup) bottomMenuContent);
		changeAlertBadgeColor();
	}

	private void changeRightMenuColors() {
		Lib.setDarkModeTextColor(this, btnApply, btnClear);
		Lib.setDarkModeBackgroundColor(this, btnApply, btnClear);
	}

	// Rebuilds the badge background on each call from the light variant of dark red, with 25 dp
	// passed for each size value.
	private void changeAlertBadgeColor() {
		if (mAlertBadge != null) {
			CustomDrawable redDrawable = new CustomDrawable(
				CustomColor.make(ContextCompat.getColor(this, R.color.darkRed)).getLightColor(),
				Lib.converDpToPixel(this, 25),
				Lib.converDpToPixel(this, 25),
				Lib.converDpToPixel(this, 25));
			mAlertBadge.setBackgroundDrawable(redDrawable);
			mAlertBadge.setTextColor(CustomColor.make(Color.WHITE).getWhiteColor());
		}
	}

	// Finds the first top menu entry with argument preload. Its action holds page|||url: a valid
	// URL loads directly, otherwise the page name, upper-cased, is fetched from the server.
	public void checkForPreloadedView() {
		try {
			String preloadAction = null;
			if (menusTop.length() > 0) {
				for (int index = 0; index < menusTop.length(); index++) {
					JSONObject object = menusTop.getJSONObject(index);
					if (object.has("argument")
						&& object.getString("argument").equals("preload")
						&& object.has("action")) {
						preloadView = true;
						preloadAction = object.getString("action");
						break;
					}
				}
			}
			if (preloadView) {
				// The pattern splits on runs of | characters: "news|||u" gives ["news", "u"],
				// while "news" alone gives one part and url stays null.
				String[] parts = preloadAction.split("[|||]+");
				String page = parts[0];
				String url = null;
				if (parts.length > 1) {
					url = parts[1];
				}
				if (url == null || url.length() == 0 || !Lib.isStringUrl(url)) {
					getWebPageForPreload(page.toUpperCase());
				} else {
					// preload view directly from the url
					onPreload(url);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The fetched Html is preloaded; a missing or empty Html loads nothing and shows no error.
	private void getWebPageForPreload(String page) {
		getWebPage(page, false, false, new WebPageListener() {
			@Override
			public void onGetWebPage(JSONObject responseObject) {

				String response = "";
				try {
					if (responseObject.has("Html")) {
						response = responseObject.getString("Html");
					}

					if (!response.isEmpty()) {
						StartupActivity.this.onPreload(response);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// Fetches a server page by name. A listener gets the raw reply; without one the page opens in
	// an external viewer or in a WebPageFragment tagged with its page name. showAlerts controls
	// both the helper's own alerts and the onFailure calls here.
	public void getWebPage(String page, boolean showAlerts, boolean removeAfterRedirect, WebPageListener listener) {

		RequestObject requestObject = new RequestObject(
				WebPageMessage.create(page),
				41);
		serviceApiHelperGetWebPage = ServiceApiHelper.getInstance(this);
		serviceApiHelperGetWebPage.enableErrorAlerts(showAlerts);
		serviceApiHelperGetWebPage.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
			@Override
			public void onMsgReceive(JSONObject response) {

				String url = "", pageNameResponse = "";
				try {
					if (listener != null) {
						listener.onGetWebPage(response);
					} else {
						if (response.has("PageName")) {
							pageNameResponse = response.getString("PageName");
						}
						if (response.has("Url")) {
							url = response.getString("Url");
						}
						// When both keys are present, URL overrides Url.
						if (response.has("URL")) {
							url = response.getString("URL");
						}

						int firePhoneCall = response.has("ExternalWeb") ? response.getInt("ExternalWeb") : 0;
						// External when PageName starts with EXTHTML or ExternalWeb is 1, and only
						// for a valid URL; removeAfterRedirect then pops the top fragment.
						if ((pageNameResponse.startsWith("EXTHTML") || (firePhoneCall == 1)) && Lib.isStringUrl(url)) {
							Uri webpage = Uri.parse(url);
							Intent intentPage = new Intent(Intent.ACTION_VIEW, webpage);
							intentPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							StartupActivity.this.startActivity(intentPage);
							if (removeAfterRedirect) {
								FragmentUtil.remove(StartupActivity.this);
							}
						} else {
							Bundle args = new Bundle();
							args.putString("webViewResponseFromPageName", response.toString());
							args.putString("webViewPageName", pageNameResponse);

							Fragment webPageView = new WebPageFragment();
							webPageView.setArguments(args);
							FragmentUtil.add(StartupActivity.this, webPageView, pageNameResponse, true);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (showAlerts) onFailure();
				}
			}

			@Override
			public void onHttpFailure() {
				if (showAlerts) onFailure();
			}

			@Override
			public void onMsgFailure(String message) {
				if (showAlerts) onFailure();
			}
		});
	}

	// Builds the shared web view with the application context and keeps it in the static webView
	// and in preloadedWebView. It loads the string as a URL, or as HTML when it is not a URL.
	private void onPreload(String url) {
		webView = new VideoEnabledWebView(getApplicationContext());
		preloadedWebView = webView;
		if (webView != null) {
			webView.requestFocusFromTouch();
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					// Custom pridalor links and a few schemes are handled here and not loaded
					// (true); other links load in the view.
					if (url != null) {
						if (url.contains("pridalor:Vendoti")) {
							if (url.contains("Link")) {
								String link = "", title = "";
								// Splitting on : also splits the link, so the two parts after Link
								// are joined again: tokens Link, a, b give a:b. The part after
								// Title is URL-decoded.
								String[] tmp = url.split(":");
								try {
									if (tmp.length > 0) {
										for (int i = 0; i < tmp.length; i++) {
											if (tmp[i].equals("Link")) {
												link = tmp[i + 1] + ":" + tmp[i + 2];
											} else if (tmp[i].equals("Title")) {
												title = URLDecoder.decode(tmp[i + 1], StandardCharsets.UTF_8.name());
											}
										}
										openShareIntent(link, title);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							return true;
						} else if (url.startsWith("mailto:")) {
							try {
								Uri uri = Uri.parse(url);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
							//Dismiss popup window
							FragmentUtil.remove(StartupActivity.this);
							return true;
						} else if (url.startsWith("tel:")) {
							Uri uri = Uri.parse(url);
							Intent intent = new Intent(Intent.ACTION_DIAL, uri);
							startActivity(intent);
							//Dismiss popup window
							FragmentUtil.remove(StartupActivity.this);
							return true;
						} else if (url.contains("pridalor:close")) {
							FragmentUtil.remove(StartupActivity.this);
							return true;
						} else if (url.regionMatches(true, 0, "pridalor:Menu", 0, 13) ||
								url.equalsIgnoreCase("localpage://MAIN")) {

							FragmentUtil.remove(StartupActivity.this);
							return true;
						} else if (url.startsWith("pridalor:Alert:")) {

							// pridalor:Alert:Delete:42 splits into four parts with 42 at index 3.
							// Delete broadcasts the removal, hides the view and deletes on the
							// server, Close removes the top fragment, and a non-numeric id does
							// nothing.
							String[] tmp = url.split(":");
							if (tmp.length > 3) {
								int alertID = -1;
								try {
									alertID = Integer.parseInt(tmp[3]);
								} catch (Exception e) {
									e.printStackTrace();
								}

								if (alertID != -1) {
									if (tmp[2] != null && tmp[2].equals("Delete")) {
										Intent intent = new Intent("MSG_ALERT_DELETE");
										intent.putExtra("MSG_ALERT_ID", alertID);
										LocalBroadcastManager.getInstance(StartupActivity.this).sendBroadcast(intent);

										try {
											webView.setVisibility(View.INVISIBLE);
											deleteAlert(alertID);
										} catch (Exception e) {
											e.printStackTrace();
										}

									} else if (tmp[2] != null && tmp[2].equals("Close")) {
										FragmentUtil.remove(StartupActivity.this);
									}
								}
							} else {
								if (tmp[2] != null && tmp[2].equals("Close")) {
									FragmentUtil.remove(StartupActivity.this);
								}
							}

							return true;
						} else if (url.startsWith("pridalor:GotoAction:")) {

							// pridalor:GotoAction:members:x runs menuCB with action members and
							// argument x; a missing argument becomes empty.
							String[] tmp = url.split(":");

							if (tmp.length > 2) {
								String action = tmp[2];
								String argument = (tmp.length > 3) ? tmp[3] : "";

								if (action != null && action.length() > 0) {
									menuCB(action, null, null, argument, null);
								}
							}
							return true;
						} else if (url.equalsIgnoreCase("pridalor:GotoAlertList")) {

							Lib.returnToMainView(StartupActivity.this);
							AlertListFragment fragment = new AlertListFragment();
							FragmentUtil.add(StartupActivity.this, fragment, true);
							return true;

						} else if (url.toLowerCase().contains("pridalor:ExternalBrowserUrl".toLowerCase())) {

							// Drops the first 28 characters, the length of
							// pridalor:ExternalBrowserUrl plus one separator, so that marker must
							// start the link. A calendar file opens if one downloads; otherwise
							// the address opens in a viewer and the top fragment closes.
							final String urlStr = url.substring(28);

							Lib.ShowProgress(StartupActivity.this);
							WebPageFragment.GetCalendarFileIfExists.GetCalendarFileIfExistsListener listener =
									new WebPageFragment.GetCalendarFileIfExists.GetCalendarFileIfExistsListener() {
										@Override
										public void onFileDownloaded(boolean success, File calenderFile) {
											Intent intent = null;
											try {
												intent = new Intent(Intent.ACTION_VIEW);
												Uri data = null;
												if (success) {
													if (calenderFile != null) {
														data = Uri.fromFile(calenderFile);
														if (Build.VERSION.SDK_INT >= 24) {
															data = FileProvider.getUriForFile(
																	StartupActivity.this,
																	StartupActivity.this.getString(R.string.file_provider_authority),
																	calenderFile);
														}
														intent.setData(data);
														intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
														Intent chooser = Intent.createChooser(intent, LocStringUtil.getString(StartupActivity.this, R.string.SELECT_CALENDAR_APP_TAG));
														Lib.RemoveProgress();
														if (intent.resolveActivity(getPackageManager()) != null) {
															startActivity(chooser);
														} else {
															onFailure(); // throw generic error message
														}
													} else {
														Lib.RemoveProgress();
														onFailure(); // throw generic error message
													}
												} else {
													intent.setData(Uri.parse(urlStr));
													startActivity(intent);
													Lib.RemoveProgress();
													FragmentUtil.remove(StartupActivity.this);
												}
											} catch (Exception ex) {
												ex.printStackTrace();
												Lib.RemoveProgress();
												onFailure(); // throw generic error
											}
										}
									};
							new WebPageFragment.GetCalendarFileIfExists(StartupActivity.this, urlStr, listener).execute();
							return true;

						} else if (url.toLowerCase().contains("pridalor:Share:Facebook:".toLowerCase())) {

							// 24 characters is the length of the share marker with its trailing
							// colon; the rest is the message to share.
							final String msg = url.substring(24);
							ShareUtil.shareToFacebook(StartupActivity.this, msg, null);

							//Dismiss popup window and do the job
							FragmentUtil.remove(StartupActivity.this);

							return true;
						} else if (url.toLowerCase().contains("pridalor:share:video")) {
							return true;
						} else if (url.toLowerCase().endsWith(".pdf")) {

							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(url), "application/pdf");

							// The PDF opens only when Lib.isIntentAvailable accepts this intent
							// with the named package; otherwise, or if starting fails, a message
							// asks to install a reader.
							String packageName = "com.google.android.apps.docs";
							if (Lib.isIntentAvailable(StartupActivity.this, intent, packageName)) {
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								try {
									startActivity(intent);
								} catch (Exception ex) {
									Lib.ShowSimpleAlertDialog(StartupActivity.this, "",
															  LocStringUtil.getString(StartupActivity.this, R.string.INSTALL_PDF_READER_LBL),
															  LocStringUtil.getString(StartupActivity.this, R.string.OK_LBL_TAG));
								}
							} else {
								Lib.ShowSimpleAlertDialog(StartupActivity.this, "",
														  LocStringUtil.getString(StartupActivity.this, R.string.INSTALL_PDF_READER_LBL),
														  LocStringUtil.getString(StartupActivity.this, R.string.OK_LBL_TAG));
							}

							//Dismiss popup window
							FragmentUtil.remove(StartupActivity.this);
							return true;
						} else if (url.startsWith("pridalor:shareViaEmail:")) {

							return true;
						} else if (url.startsWith("pridalor:shareViaText:")) {

							// The text after the marker is URL-decoded; a decode failure keeps the
							// raw text.
							String message = url.replaceFirst("pridalor:shareViaText:", "");
							try {
								message = URLDecoder.decode(message, "UTF-8");
							} catch (Exception e) {
								e.printStackTrace();
							}

							//Launch Sharing Dialog
							Intent i = new Intent();
							i.setAction(Intent.ACTION_SEND);
							i.putExtra(Intent.EXTRA_TEXT, message);
							i.setType("text/plain");
							startActivity(Intent.createChooser(i, ""));

							//Dismiss popup window
							FragmentUtil.remove(StartupActivity.this);
							return true;
						} else if (url.startsWith("pridalor:dialogAlert:")) {

							String dialog = url.replaceFirst("pridalor:dialogAlert:", "");

							try {
								dialog = URLDecoder.decode(dialog, "UTF-8");
							} catch (Exception e) {
								e.printStackTrace();
							}

							Lib.ShowSimpleAlertDialog(StartupActivity.this, dialog);
							return true;
						} else if (url.startsWith("pridalor:youtubeplayer:")) {
							String videoId = url.replaceFirst("pridalor:youtubeplayer:", "");
							startInYouTubeAPI(videoId);
							return true;
						} else if (url.startsWith("pridalor:MediaGrid:")) {

							Fragment newFragment = MediaGridFragment.newInstance(url.replaceFirst("pridalor:MediaGrid:", ""), null, Globals.getTitleForUrlIcon(StartupActivity.this, "media"), null);
							FragmentUtil.replace(StartupActivity.this, newFragment, true);
						} else {
							return false;
						}
					}
					// Reached for a null link and after the media grid case: progress is shown
					// while the view loads the page, and onPageFinished removes it.
					Lib.ShowProgress(StartupActivity.this);
					return false;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					try {
						Lib.RemoveProgress();
						String viewTitle = view.getTitle();

						if (viewTitle != null && (viewTitle.toUpperCase().contains("CORDOVA"))) {
							Lib.RemoveProgress();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// Load errors are only logged, tagged with the WebPageFragment class name.
					String errorMessage = WebPageFragment.class.getSimpleName();
					Log.e(errorMessage, description);
				}
			});

			View videoLoadingProgressView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_loading_video, null);
			// The chrome client shows the loading view while video loads; the fullscreen toggle
			// callback does nothing.
			VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(this, null, null, videoLoadingProgressView, webView) {
			};

			webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {

				@Override
				public void toggledFullscreen(boolean fullscreen) {
				}
			});
			webView.setWebChromeClient(webChromeClient);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);

			if (Lib.isStringUrl(url)) {
				webView.loadUrl(url);
			} else {
				webView.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
			}
		}
	}

	// The chooser title is localized; the page title is added only when non-empty, and any failure
	// is only logged.
	private void openShareIntent(String link, String content) {
		try {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, link);
			if (content != null && !content.isEmpty()) {
				shareIntent.putExtra(Intent.EXTRA_TITLE, content);
			}

			Intent chooserIntent = Lib.customChooserIntent(this, shareIntent, null, LocStringUtil.getString(this, R.string.CHOOSE_APP_TO_SHARE_MSG));
			this.startActivity(chooserIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// On success the top fragment is removed; failures show the generic error.
	private void deleteAlert(int alertID) {

		RequestObject requestObject = new RequestObject(
				AlertDeleteMessage.create(alertID),
				20);
		serviceApiHelperDeleteAlert = ServiceApiHelper.getInstance(this);

		serviceApiHelperDeleteAlert.enqueue(requestObject, true, new ServiceApiHelper.CallBack<AlertsResponse>() {
			@Override
			public void onMsgReceive(AlertsResponse response) {
				FragmentUtil.remove(StartupActivity.this);
			}

			@Override
			public void onMsgFailure(String message) {
				onFailure();
			}

			@Override
			public void onHttpFailure() {
				onFailure();
			}
		});
	}

	// Starts the video player screen for the id with looping off; onActivityResult gives request
	// code 1 the default handling.
	private void startInYouTubeAPI(String videoId) {
		Intent intentYouTube = new Intent(this, VideoViewActivity.class);
		intentYouTube.putExtra("YOUTUBE_VIDEO_ID", videoId);
		intentYouTube.putExtra("YOUTUBE_CONTINUOUS_LOOP", false);
		intentYouTube.putExtra("YOUTUBE_ERROR_METHOD", Types.YouTubePlayerType.YOUTUBE_PLAYER_API.getString());
		startActivityForResult(intentYouTube, 1);
	}

	public interface LoginListener {
		public void onSuccess();
	}

	// Sends a heartbeat, with no callback, only when there is a session and SuccessTipsUtil
	// reports a tip is due.
	public void shouldDisplayATip() {
		if (Globals.sessionId != null && Globals.sessionId.length() > 0) {
			if (SuccessTipsUtil.shouldDisplayTip(this)) {
				heartBeat();
			}
		}
	}

	// Service helpers
	private ServiceApiHelper serviceApiHelperGetWebPage;
	// One helper per request kind, so onStop can cancel each one separately.
	private ServiceApiHelper serviceApiHelperHeartBeat;
	private ServiceApiHelper serviceApiHelperLogin;
	private ServiceApiHelper serviceApiHelperDeleteAlert;
	private ServiceApiHelper serviceApiHelperModifyMembers;
	private ServiceApiHelper serviceApiHelperServerLog;
	private ServiceApiHelper serviceApiHelperAttendEvent;
	private ServiceApiHelper serviceApiHelperInviteToEvent;



	// Callback for getWebPage, given the raw server reply.
	public interface WebPageListener {
		void onGetWebPage(JSONObject object);
	}

	// Heights are read after layout through post. Each runnable calls onMeasureLeftMenu, which
	// acts only once both values are set, so either may finish first.
	private void onMeasure() {

		leftMenuItemsTop.post(new Runnable() {
			public void run() {
				leftMenuItemsTopHeight = leftMenuItemsTop.getHeight();
				onMeasureLeftMenu();
			}
		});

		final View scrollLeftTopMenu = findViewById(R.id.scroll_left_top_menu);
		scrollLeftTopMenu.post(new Runnable() {
			public void run() {
				scrollLeftTopMenuHeight = scrollLeftTopMenu.getHeight();
				onMeasureLeftMenu();
			}
		});
	}

	private void onMeasureLeftMenu() {

		if ((leftMenuItemsTopHeight != 0) && (scrollLeftTopMenuHeight != 0)) { // Both views have been measured
			View scrollLeftTopMenu = findViewById(R.id.scroll_left_top_menu);
			// Items shorter than their scroll area leave empty space; touching it closes the menu,
			// and returning false still passes the touch on. Otherwise the listener is removed and
			// the area scrolls normally.
			if (leftMenuItemsTopHeight < scrollLeftTopMenuHeight) { // top menu is too small. No scrolling required
				scrollLeftTopMenu.setOnTouchListener( new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						closeLeftMenu();
						return false;
					}
				});
			} else {
				scrollLeftTopMenu.setOnTouchListener(null);
			}
		}
	}

	//This clears the menus
	private void processServerMenus() {
		//clean menu array from any left over
		if (Branding.appMenus != null) {
			// Old rows are removed before rebuilding; left rows only when branding has menus, the
			// bottom bar always.
			if (leftMenuItemsTop != null)
				leftMenuItemsTop.removeAllViews();
			if (leftMenuItemsBottom != null)
				leftMenuItemsBottom.removeAllViews();
		}

		LinearLayout bottomMenuLayout = findViewById(R.id.ll_bottom_menu);
		if (bottomMenuLayout != null) {
			bottomMenuLayout.removeAllViews();
		}
	}

	// Loads menusTop from the menu key, or else from the bottomButton subapp; with neither both
	// arrays stay empty. menusBottom is always reset, and errors are only logged.
	public void setLeftMenuData() {
		try {
			menusTop = new JSONArray();
			menusBottom = new JSONArray();

			if (Globals.hasAppMenusObjectForKey("menu")) {
				menusTop = Globals.getAppMenusArrayForKey("menu");
			} else if (Globals.hasAppMenusObjectForKey("bottomButton")) {
				menusTop = Globals.getAppMenusObjectForKey("bottomButton").getJSONObject("subapp").getJSONArray("menu");
			} else {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Builds the left menu rows. A Home row is inserted first unless a closemenu action exists,
	// about and contact entries move to the bottom, and Logout is appended unless present or
	// hidden by branding; any failure replaces the stack with a SubAppFragment.
	private void setLeftMenuItems() {
		try {
			setLeftMenuData();

			if (Globals.hasAppMenusObjectForKey("menu")) {
				menusTop = Globals.getAppMenusArrayForKey("menu");
			} else if (Globals.hasAppMenusObjectForKey("bottomButton")) {
				menusTop = Globals.getAppMenusObjectForKey("bottomButton").getJSONObject("subapp").getJSONArray("menu");
			} else {
				return;
			}

			if (menusTop != null) {
				String iconName = "icon_home";
				if (Branding.appColorIsWhite) {
					iconName = "icon_home_dark";
				}

				// The check searches the whole JSON text, so closemenu anywhere in it counts as
				// present.
				if (!menusTop.toString().contains("closemenu")) {
					JSONObject homeItem = createJsonMenuItem(LocStringUtil.getString(this, R.string.HOME_TAG), iconName, "closemenu");
					addJsonToPos(0, homeItem, menusTop);
				}

				for (int i = 0; i < menusTop.length(); i++) {

					JSONObject menuItem = menusTop.getJSONObject(i);

					String menuItemLabel = menuItem.getJSONObject("label").getString("KEY");
					// Bottom entries are chosen by their label key.
					if (menuItemLabel.equals("ABOUT_TAG") || menuItemLabel.equals("CONTACT_TAG") || menuItemLabel.equals("ABOUT2_TAG") || menuItemLabel.equals("CONTACT2_TAG")) {
						menusBottom.put(menuItem);
					} else {
						createMenuItem(menuItem, LeftMenuSection.TOP);
					}
				}
			}

			if (!menusBottom.toString().contains("logout") && !Branding.HideMenuLogout) {

				JSONObject logoutItem = createJsonMenuItem(LocStringUtil.getString(this, R.string.LOGOUT2_TAG), "icon_logout", "logout");
				menusBottom.put(logoutItem);
			}

			for (int i = 0; i < menusBottom.length(); i++) {
				createMenuItem(menusBottom.getJSONObject(i), LeftMenuSection.BOTTOM);
			}
		} catch (Exception e) {
			FragmentUtil.replace(this, new SubAppFragment(), true);
		}
	}

	// Shifts entries right from the end, then writes the new one: [A, B] with pos 0 becomes [new,
	// A, B]. Errors are ignored.
	private void addJsonToPos(int pos, JSONObject newObj, JSONArray oldArray) {
		try {
			for (int i = oldArray.length(); i > pos; i--) {
				oldArray.put(i, oldArray.get(i - 1));
			}
			oldArray.put(pos, newObj);
		} catch (Exception e) {

		}
	}

	// Makes an item shaped like a server entry, with the label under KEY so createMenuItem
	// localizes it.
	private JSONObject createJsonMenuItem(String label, String icon, String action) {
		JSONObject menuItem = new JSONObject();
		try {
			JSONObject labelObj = new JSONObject();
			labelObj.put("KEY", label);
			menuItem.put("label", labelObj);
			menuItem.put("icon", icon);
			menuItem.put("action", action);
		} catch (Exception e) {

		}
		return menuItem;
	}

	// Reads label, icon, action and optional fields, inflates a row and adds it to the top or
	// bottom list. A missing required key stops reading at that point, and the row is still added
	// with the values read so far.
	private void createMenuItem(JSONObject menuItem, LeftMenuSection menuSection) {
		String label = "";
		String icon = "";
		String action = "";
		String subaction = "";
		JSONObject options = null;
		String argument = "";

		try {
			JSONObject languageObj = menuItem.getJSONObject("label");
			// Label order: English text first, then the device language if present and non-null;
			// failing that, KEY resolved through server strings, then app resources, then as is.
			if (languageObj.has("en")) {
				label = languageObj.getString("en");
			}

			String lan = Lib.getLanguage();
			if (!languageObj.isNull(lan)) {
				if (languageObj.has(lan)) {
					label = languageObj.getString(lan);
				}
			} else if (languageObj.has("KEY")) {
				label = languageObj.getString("KEY");
				//First we try to localize the string using the local server language
				//then we try to localize the string using the resource file
				//if both fails then we use the label without any localization change
				Resources resources = getResources();
				String strLabel = LocStringUtil.getString(label);
				if (strLabel.equals("")) {
					final int resourceId = resources.getIdentifier(label, "string",
																   this.getPackageName());
					if (resourceId != 0) {
						label = this.getString(resourceId);
					}
				} else {
					label = strLabel;
				}
			}

			icon = menuItem.getString("icon");
			// Icon names without .png get it appended: home becomes home.png.
			if (!icon.contains(".png")) {
				icon += ".png";
			}
			action = menuItem.getString("action");

			if (menuItem.has("subaction")) {
				subaction = menuItem.getString("subaction");
			}
			if (menuItem.has("options")) {
				options = new JSONObject(menuItem.getString("options"));
			}
			if (menuItem.has("argument")) {
				argument = menuItem.getString("argument");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		View relativeLayout = getLayoutInflater().inflate(R.layout.row_item_left_menu, null);
		setFontForContainer((ViewGroup) relativeLayout);

		ImageView imageView = relativeLayout.findViewById(R.id.leftMenuIVId);
		TextView textView = relativeLayout.findViewById(R.id.leftMenuTVId);
		TextView chatBubble = relativeLayout.findViewById(R.id.chat_bubble);

		String url = Branding.backgroundImgBaseUrl + icon;
		// A slash is added only when the base URL does not end with one and the icon does not
		// start with one.
		if (Branding.backgroundImgBaseUrl.charAt(Branding.backgroundImgBaseUrl.length() - 1) != '/') {
			if (icon.charAt(0) != '/') {
				url = Branding.backgroundImgBaseUrl + "/" + icon;
			}
		}
		Lib.loadImage(imageView, url);

		textView.setText(label);
		// Size is the branding size plus 1, or minus 1 for all-uppercase labels: 14 gives 15 or
		// 13.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Branding.mainViewFontSize + 1);
		if (label.equals(label.toUpperCase())) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Branding.mainViewFontSize - 1);
		}
		textView.setTypeface(StartupActivity.fontBold);
		textView.setTextColor(Color.WHITE);
		// Black text on a white branding color, white text otherwise.
		if (Branding.appDefaultColor == Color.WHITE) {
			textView.setTextColor(Color.BLACK);
		}

		if (menuSection == LeftMenuSection.TOP) {
			// Chat rows show a badge starting at 0; other top rows hide it.
			if (action.equals("chat")) {
				chatBubble.setText("0");
				chatBubble.setTextColor(Color.WHITE);
				chatBubble.setTypeface(StartupActivity.font, Typeface.NORMAL);
				chatBubble.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				chatBubble.setVisibility(View.VISIBLE);
			} else {
				chatBubble.setVisibility(View.GONE);
			}
			imageView.setVisibility(View.VISIBLE);
			relativeLayout.setBackgroundColor(Color.parseColor("#00000000"));

			leftMenuItemsTop.addView(relativeLayout);
			View separatorView = new View(this);
			separatorView.setBackgroundColor(Color.parseColor("#00000000"));
			// A 1 dp transparent separator follows each top row.
			RelativeLayout.LayoutParams separatorViewRelativeLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Lib.converDpToPixel(this, 1));
			separatorViewRelativeLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, separatorView.getId());
			leftMenuItemsTop.addView(separatorView, separatorViewRelativeLayout);
		} else {//it has to be bottom
			chatBubble.setVisibility(View.GONE);
			imageView.setVisibility(View.GONE);
			textView.setTextColor(Color.WHITE);
			if (Branding.appDefaultColor == Color.WHITE) {
				textView.setTextColor(Color.BLACK);
			}
			relativeLayout.setBackgroundColor(Color.parseColor("#00000000"));
			leftMenuItemsBottom.addView(relativeLayout);
		}

		setIconCharacteristicForView(relativeLayout, action, subaction, options, label, argument, menuSection);
	}

	// Stores action|||subaction in the tag; on click it flashes a dark background for 100 ms, then
	// calls menuCB. Options, label and argument are captured from this call.
	private void setIconCharacteristicForView(View view, final String action, final String subaction, final JSONObject options, final String label, final String argument, LeftMenuSection menuSection) {
		if (view == null) {
			return;
		}

		// The tag holds "action|||subaction"
		view.setTag(action + "|||" + subaction);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (v instanceof RelativeLayout) {
					final View _this = v;
					v.setBackgroundColor(CustomColor.make(Branding.appDefaultColor).getDarkColor());
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							_this.setBackgroundColor(Color.parseColor("#00000000"));
						}
					}, 100L);
				}

				// Splitting on runs of | turns "html5|||x" into html5 and x; an empty subaction
				// leaves one part, so subaction becomes null.
				String[] tagAction = ((String) v.getTag()).split("[|||]+");
				String action = tagAction[0];
				String subaction = (tagAction.length > 1) ? tagAction[1] : null;
				menuCB(action, subaction, options, label, argument);
			}
		});
	}

	// Retained so the dialog fragment is kept across configuration changes.
	private void doAboutCB() {
		FragmentManager fm = getSupportFragmentManager();
		AboutDialog aboutDialog = new AboutDialog();
		aboutDialog.setRetainInstance(true);
		aboutDialog.show(fm, "AboutDialog");
	}

	// Asks for confirmation. Yes wipes stored globals and the image and data caches, reloads
	// branding and preferences from the cleared state, and shows activation.
	public void doLogoutCB() {
			String logoutTitle = LocStringUtil.getString(this, R.string.LOGOUT2_TAG);
			String logoutPrompt = LocStringUtil.getString(this, R.string.LOGOUT_PROMPT_TAG);
			String yesTitle = LocStringUtil.getString(this, R.string.YES_LBL_TAG);
			String noTitle = LocStringUtil.getString(this, R.string.NO_LBL_TAG);

			Lib.ShowAlertDialog(StartupActivity.this, logoutTitle, logoutPrompt, yesTitle, noTitle,
								new OnOneClickListener() {
									@Override
									public void onOneClick(View view) {

										Object dialogTag = view.getTag();
										((Dialog) dialogTag).dismiss();

										Globals.clearAll(StartupActivity.this);
										NmApplication.getPicassoCache().clear();
										Branding.init(StartupActivity.this);
										Globals.setFromSharedPreferences(StartupActivity.this);
										CacheHelper.getInstance(StartupActivity.this).deleteAll();

										if (!(FragmentUtil.getTop(StartupActivity.this) instanceof
												ActivationFragment)) {
											ActivationFragment activationFragment = new ActivationFragment();
											FragmentUtil.replace(StartupActivity.this, activationFragment, true);
										}
									}
								}, null);
	}

	// Order matters: old rows are cleared, left rows built, their heights measured, then the
	// bottom bar built.
	public void setUpBottomAndLeftMenu() {

		processServerMenus(); //this clears the menus
		setLeftMenuItems();
		onMeasure();
		setBottomMenu();
	}

	// Light status bar icons on a white bar; below API 23 nothing changes.
	public void changeStatusBarColor() {
		setLightStatusBar(Color.WHITE);
	}

	private void changeStatusBarColor(int color) {
		try {
			if (Build.VERSION.SDK_INT >= 21) {
				Window window = this.getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(color);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setLightStatusBar(int color) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int flags = getWindow().getDecorView().getSystemUiVisibility();
				flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
				getWindow().getDecorView().setSystemUiVisibility(flags);

				changeStatusBarColor(color);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void homeBtnCB() {
		onGoHomeClicked();
	}

	public void onMenuIconClicked(View view) {
		openLeftMenu();
	}

	// Hides the keyboard, deletes the temporary camera photo, then returns to the main view;
	// errors in the first two steps are only logged.
	private void onGoHomeClicked() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			try {
				if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Delete temp camera file in the case of user switching between activities
		try {
			File photoFile = new File(Globals.sWeightCurrentPhotoPath);
			photoFile.delete();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Lib.returnToMainView(this);
	}

	// The tag may be an Integer or a numeric String: tag 7 opens page VIEWHELP7, sliding in from
	// the right, and only if help exists for that view.
	public void helpBtnCB(View view) {
		Object helpTag = view.getTag();
		if (helpTag != null) {
			Integer tag = -1;

			if (helpTag instanceof Integer) {
				tag = (Integer) helpTag;
			} else {
				tag = Integer.parseInt((String) helpTag);
			}

			if (Globals.helpExistsForView(view.getContext(), tag)) {
				final String helpHTML = "VIEWHELP" + tag.toString();
				Bundle args = new Bundle();

				args.putString("webViewPageName", helpHTML);
				args.putBoolean("webPageAnimateRightToLeft", true);
				args.putBoolean("webViewIsHelpView", true);

				Fragment fragment = new WebPageFragment();
				fragment.setArguments(args);
				FragmentUtil.add(this, fragment, true);
            }
		}
	}

	// Builds the bottom bar from the main menu rows flattened into one list: [[A, B], [C]] gives
	// A, B, C. Items share the width equally with 5 dp gaps, and the alert item becomes the badge.
	private void setBottomMenu() {
		try {
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_bottom_menu);

			int height = screenWidth / 6;
			String icon = "";
			String action = "";
			String subaction = "";
			JSONObject options = null;
			String label = "";
			String argument = "";

			// Without a main key the bottomButton subapp is used; if that is missing too, the
			// exception ends the build and is only logged.
			JSONArray bottomArray = Globals.hasAppMenusObjectForKey("main") ? Globals.getAppMenusArrayForKey("main") :
					Globals.getAppMenusObjectForKey("bottomButton").getJSONObject("subapp").getJSONArray("main");

			if (bottomArray != null && bottomArray.length() > 0) {
				ArrayList<JSONObject> sortedMenus = new ArrayList<>();
				// Convert all the bottom menu disposition in a single array
				for (int i = 0; i < bottomArray.length(); i++) {
					JSONArray row = bottomArray.getJSONArray(i);
					for (int x = 0; x < row.length(); x++) {
						try {
							sortedMenus.add(row.getJSONObject(x));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				for (int index = 0; index < sortedMenus.size(); index++) {
					JSONObject menuItem = sortedMenus.get(index);
					if (menuItem != null) {
						icon = "";
						subaction = "";
						options = null;
						argument = "";
						try {
							JSONObject languageObj = menuItem.getJSONObject("label");
							if (languageObj.has("en")) {
								label = languageObj.getString("en");
							}

							String lan = Lib.getLanguage();
							if (!languageObj.isNull(lan)) {
								if (languageObj.has(lan)) {
									label = languageObj.getString(lan);
								}
							} else if (languageObj.has("KEY")) {
								label = languageObj.getString("KEY");
								//First we try to localize the string using the local server language
								//then we try to localize the string using the resource file
								//if both fails then we use the label without any localization change
								Resources resources = getResources();
								final int resourceId = resources.getIdentifier(label, "string",
																			   this.getPackageName());

								if (resourceId < 1) {
									label = LocStringUtil.getString(label);
								} else {
									label = LocStringUtil.getString(label);
									if (label == null || label.equals("")) {
										label = getString(resourceId);
									}
								}
							}
							if (menuItem.has("icon")) {
								icon = Branding.backgroundImgBaseUrl + menuItem.getString("icon");
							}
							if (menuItem.has("action")) {
								action = menuItem.getString("action");
							}
							if (menuItem.has("options")) {
								options = menuItem.getJSONObject("options");
							}
							if (menuItem.has("subaction")) {
								subaction = menuItem.getString("subaction");
							}
							if (menuItem.has("argument")) {
								argument = menuItem.getString("argument");
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						final String newLabel = label;
						final String newArgument = argument;
						final JSONObject newOptions = options;

						View view = getLayoutInflater().inflate(R.layout.row_item_main_bottom_menu, null);
						setFontForContainer((ViewGroup) view);
						ImageView imgIcon = view.findViewById(R.id.img_icon);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							imgIcon.setForceDarkAllowed(false);
						}
						LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

						// The right margin goes on every item except the last.
						if (index < sortedMenus.size() - 1) {
							int margin = Lib.converDpToPixel(this, 5);
							param.setMargins(0, 0, margin, 0); // Adds margin to right, but not to last item
						}
						view.setLayoutParams(param);

						// If several alert items exist, the badge is the last one built.
						if (action.startsWith("alert")) {
							TextView alertBadge = view.findViewById(R.id.alert_bubble_bottom); // Valid alert
							alertBadge.setId(R.id.alert_bubble_bottom);
							alertBadge.setText("0");
							alertBadge.setTypeface(StartupActivity.fontBold);

							mAlertBadge = alertBadge;
						}

						linearLayout.addView(view);
						Lib.loadImage(imgIcon, icon);

						// Same tag and click scheme as the left menu rows.
						view.setTag(action + "|||" + subaction);
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								String[] tagAction = ((String) v.getTag()).split("[|||]+");
								String action = tagAction[0];
								String subaction = (tagAction.length > 1) ? tagAction[1] : null;
								menuCB(action, subaction, newOptions, newLabel, newArgument);
							}
						});
					}
				}
			}
			// Tints the icons for dark mode and restyles the badge once every item exists.
			setColorToImages((ViewGroup) bottomMenuContent);
			changeAlertBadgeColor();
		} catch (Exception e) {
			Log.e("Error", e.getLocalizedMessage());
		}
	}

	// Central dispatcher for menu, bottom bar, link and notification actions. It closes the left
	// menu, then runs the action directly or builds a fragment pushed at the end; html, medialist
	// and media fragments use the action as tag.
	public void menuCB(String action, String subaction, JSONObject options, String label, String argument) {

		try {
			closeLeftMenu();

			// A preload argument shows the preloaded web view instead of the action, unless that
			// view is already on top.
			if (argument != null && argument.equals("preload") && webView != null) {
				if (!(FragmentUtil.getTop(this) instanceof WebPagePreloadedFragment)) {
					WebPagePreloadedFragment webPagePreloadedFragment = new WebPagePreloadedFragment();
					FragmentUtil.add(StartupActivity.this, webPagePreloadedFragment, argument, true);
				}
				return;
			}

			Fragment newFragment = null;
			// Tag for the pushed fragment; empty means it is added without a tag
			String fragmentTag = "";
			if (action.equals("events")) {
				newFragment = new EventListFragment();
			} else if (action.equals("members")) {
				newFragment = MemberListFragment.newInstance();
			} else if (action.equals("threeWayCalls")) {
				newFragment = new ThreeWayCallListFragment();
			} else if (action.startsWith("quickpdf")) {
				// quickpdf downloads the PDF whose URL is the subaction, under a file name derived
				// from that URL.
				Lib.ShowProgress(StartupActivity.this);
				String pdfUrl = subaction;
				Lib.DownloadPdfFromUrl(this, pdfUrl, Lib.getPdfFilenameFromUrl(this, pdfUrl), "msgPdfFileReady");
			} else if (action.equals("aboutApp")) {
				doAboutCB();
			} else if (action.equals("logout")) {
				doLogoutCB();
			} else if (action.equals("closemenu")) {
				onGoHomeClicked();
			} else if (action.startsWith("html")) {

				// html with a URL subaction opens it in a web page fragment, with options as
				// string pairs; otherwise the page named by the upper-cased action is fetched.
				if (subaction != null && subaction.length() != 0 && Lib.isStringUrl(subaction)) {
					Bundle args = new Bundle();

					args.putString("webScreenLoadUrl", subaction);

					if (options != null) {
						args.putSerializable("options", Lib.jsonObjectToStringArray(options));
					}

					newFragment = new WebPageFragment();
					newFragment.setArguments(args);
					fragmentTag = action;
				} else {
					getWebPage(action.toUpperCase(), true, false, null);
				}
			} else if (action.startsWith("exthtml")) {
				// exthtml opens a URL in a browser and shows a no-browser message if that fails;
				// without a URL it is fetched like html.
				if (subaction != null && subaction.length() > 0 && Lib.isStringUrl(subaction)) {
					try {
						Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(subaction));
						startActivity(launchBrowser);
					} catch (Exception e) {
						e.printStackTrace();
						Lib.ShowAlertDialog(StartupActivity.this, "", LocStringUtil.getString(StartupActivity.this, R.string.NO_BROWSER_LBL), LocStringUtil.getString(StartupActivity.this, R.string.OK_LBL_TAG), null);
					}
				} else {
					getWebPage(action.toUpperCase(), true, false, null);
				}
			} else if (action.startsWith("alerts")) {
				Bundle args = new Bundle();
				args.putString("title", label);
				newFragment = new AlertListFragment();
				newFragment.setArguments(args);
			} else if (action.startsWith("medialist")) {
				String mediaId;
				if (!action.equals("medialist")) {
					mediaId = action.replaceAll("[^0-9]", "");
				} else {
					mediaId = "1";
				}
				newFragment = MediaListFragment.newInstance(mediaId, label);
				fragmentTag = action;
			} else if (action.startsWith("media")) {
				String mediaId;
				if (!action.equals("media")) {
					mediaId = action.replaceAll("[^0-9]", "");
				} else {
					mediaId = "1";
				}
				newFragment = MediaGridFragment.newInstance(mediaId, null, label, null);
				fragmentTag = action;
			} else if (action.equals("samples")) {
				newFragment = SamplesFragment.newInstance();
			} else if (action.equals("startapp")) {
				startApp(subaction);
			}

            //If newFragment has been initialized then go to it
            if (newFragment != null) {
				if (!fragmentTag.isEmpty()) {
					FragmentUtil.add(this, newFragment, fragmentTag, true);
				} else {
					FragmentUtil.add(this, newFragment, true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Finds the package after the element containing android: a!b!android!pkg gives pkg. Null or
	// empty input does nothing.
	private void startApp(String url) {
		if (url == null || url.isEmpty())
			return;

		// The package name follows the element containing "android"
		String values[] = url.split("!");
		String packageName = "";
		for (int index = 0; index < values.length ; index++) {
			if (values[index].contains("android")) {
				packageName = values[index + 1];
				break;
			}
		}
		startAppWithPackage(packageName);
	}

	// A package with slashes carries one extra: pkg/name/bool/true launches pkg with boolean extra
	// name set to true. Without a launch intent the store page for the package opens.
	private void startAppWithPackage(String packageName) {

		String param1 = null;
		String type = null;
		String param2 = null;
		// We check if we have special keys in the package name
		if (packageName.contains("/")) {
			String values[] = packageName.split("/");
			packageName = values[0];
			param1 = values[1];
			type = values[2];
			param2 = values[3];
		}
		// Attempt to get a launch intent for the package...
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);

		if (launchIntent == null) {
			launchIntent = new Intent(Intent.ACTION_VIEW);
			launchIntent.setData(Uri.parse("market://details?id=" + packageName));
		}

		if (param1 != null && type.equals("bool")) {
			launchIntent.putExtra(param1, param2.equals("true"));
		}
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(launchIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Hides the badge at 0; counts above 99 show 99+ in smaller text, so 150 gives 99+.
	public void showAlertBadgeCount() {
		if (mAlertBadge != null) {
			if (Globals.sUnreadAlerts.equals("0")) {
				mAlertBadge.setVisibility(View.INVISIBLE);
			} else {
				mAlertBadge.setVisibility(View.VISIBLE);
			}

			mAlertBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			if (!Globals.sUnreadAlerts.isEmpty()) {
				if (Integer.parseInt(Globals.sUnreadAlerts) > 99) {
					mAlertBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
					mAlertBadge.setText("99+");
					return;
				}
			}
			mAlertBadge.setText(Globals.sUnreadAlerts);
		}
	}

	// After two seconds, an alert list that was on top reloads from the server.
	private void updateAlertListWhenNotificationArrives() {
		Fragment fragment =  FragmentUtil.getTop(this);
		if (fragment instanceof AlertListFragment) {
			final AlertListFragment _this = (AlertListFragment) fragment;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					_this.applyFilterServer(false);
				}
			}, 2000);
		}
	}

	// Main, login, activation and web page screens hide the bottom bar; any other screen shows it
	// with a fresh badge.
	public void onShowBottomMenu(Fragment fragment) {
		if (fragment != null) {
			try {
				if ((fragment instanceof MainViewFragment)
						|| (fragment instanceof LoginFragment)
						|| (fragment instanceof ActivationFragment)
						|| (fragment instanceof WebPageFragment)
						|| fragment instanceof WebPagePreloadedFragment) {
						bottomMenu.setVisibility(View.GONE);
					} else {
						bottomMenu.setVisibility(View.VISIBLE);
						showAlertBadgeCount();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public View getBottomMenu() {
		return bottomMenu;
	}

	public void onHideBottomMenu() {
		try {
			bottomMenu.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onForceShowBottomMenu() {
		try {
			//Need to always check if there is an unread to appear the alert bubble
			showAlertBadgeCount();
			bottomMenu.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Opens only when closed: width 70 percent of the screen (756 px of 1080), a black cover at
	// alpha 200 that closes the menu on tap, and main view and menu slide right together.
	public void openLeftMenu() {
		try {
			if (isLeftMenuClosed) {
				leftMenuWidth = ((screenWidth * PERCENTAGE_LEFT_MENU_WIDTH) / 100);
				Lib.setLayoutWidth(leftMenu, leftMenuWidth);
				Lib.hideSoftKeyboard(this, this.getCurrentFocus());

				mMenuCover.setBackgroundColor(Color.BLACK);
				mMenuCover.getBackground().mutate().setAlpha(DARKNESS_ALPHA);
				mMenuCover.setVisibility(View.VISIBLE);
				mMenuCover.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) {
						closeLeftMenu();
					}
				});

				animateTogether(DURATION_MENU_ANIM, null,
						ObjectAnimator.ofFloat(mainView, View.X, leftMenuWidth),
						ObjectAnimator.ofFloat(leftMenu, View.X, 0f));
				// The flag flips at once, not when the animation ends.
				isLeftMenuClosed = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Hides the cover and slides the menu back to minus its width while the main view returns to
	// 0.
	public void closeLeftMenu() {
		try {
			if (!isLeftMenuClosed) {
				mMenuCover.setVisibility(View.GONE);
				animateTogether(DURATION_MENU_ANIM, null,
						ObjectAnimator.ofFloat(mainView, View.X, 0f),
						ObjectAnimator.ofFloat(leftMenu, View.X, (float) (-leftMenuWidth)));
				isLeftMenuClosed = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Fills the right menu with a view and its apply and clear actions, at 80 percent of the
	// screen width (864 px of 1080). The cover and close icon now close this menu; it must run
	// before openRightMenu, which uses the width.
	public void setViewInRightMenu(View view, View.OnClickListener onApply, View.OnClickListener onClear) {
		NestedScrollView nestedScrollView = findViewById(R.id.ns_action_scroll);
		View iv_close = findViewById(R.id.iv_close);
		nestedScrollView.removeAllViews();
		nestedScrollView.addView(view);
		rightMenu.setBackgroundColor(Color.WHITE);
		nestedScrollView.setBackgroundColor(Color.WHITE);
		actionButtonsView.setBackgroundColor(Color.WHITE);
		mMenuCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeRightMenu(null);
            }
        });
		iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeRightMenu(null);
            }
        });
		// A null listener keeps the button's previous one.
		if (onApply != null)
			btnApply.setOnClickListener(onApply);
		if (onClear != null)
			btnClear.setOnClickListener(onClear);
		hideClearButton(false);
		rightMenuWidth = (int) ((double) screenWidth * 0.8d);
		Lib.setLayoutWidth(rightMenu, rightMenuWidth);
	}

	// Empties the panel and detaches both button listeners.
	public void clearViewInRightMenu() {
		NestedScrollView nestedScrollView = findViewById(R.id.ns_action_scroll);
		View iv_close = findViewById(R.id.iv_close);
		nestedScrollView.removeAllViews();
		btnApply.setOnClickListener(null);
		btnClear.setOnClickListener(null);
	}

	public void hideClearButton (boolean status) {
		View rl_appply = findViewById(R.id.rl_apply);
		if (status)
			rl_appply.setVisibility(View.GONE);
		else
			rl_appply.setVisibility(View.VISIBLE);
	}

	// Slides the panel to screenWidth - rightMenuWidth (1080 - 864 = 216) and fades the cover to
	// 0.8.
	public void openRightMenu() {
		try {
			mMenuCover.setBackgroundColor(Color.BLACK);
			mMenuCover.getBackground().mutate().setAlpha(DARKNESS_ALPHA);
			mMenuCover.setVisibility(View.VISIBLE);
			isRightMenuClosed = false;
			animateTogether(DURATION_MENU_ANIM, null,
					ObjectAnimator.ofFloat(rightMenu, View.X, screenWidth - rightMenuWidth),
					ObjectAnimator.ofFloat(mMenuCover, View.ALPHA, 0.8f));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Slides the panel off screen; the cover hides, the flag clears and the listener runs only
	// when the animation ends.
	public void closeRightMenu(final OnAnimationListener listener) {
		try {
			ObjectAnimator animator = ObjectAnimator.ofFloat(rightMenu, View.X, screenWidth);
			animateTogether(DURATION_MENU_ANIM, new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) { }

				@Override
				public void onAnimationEnd(Animator animator) {
					mMenuCover.setVisibility(View.GONE);
					isRightMenuClosed = true;
					if (listener != null) {
						try {
							listener.onAnimationEnded();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onAnimationCancel(Animator animator) { }

				@Override
				public void onAnimationRepeat(Animator animator) { }
			}, animator);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Plays all animators at once with one duration and a decelerating interpolator.
	private void animateTogether(int duration, Animator.AnimatorListener listener, ObjectAnimator... animators) {
		try {
			AnimatorSet animation = new AnimatorSet();
			animation.playTogether(animators);
			animation.setDuration(duration);
			animation.setInterpolator(new LinearOutSlowInInterpolator());
			if (listener != null) {
				animation.addListener(listener);
			}
			animation.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Walks the tree recursively and applies the branding typeface to each leaf view.
	public static void setFontForContainer(ViewGroup vg) {
		try {
			for (int i = 0; i < vg.getChildCount(); i++) {
				View v = vg.getChildAt(i);

				if (v instanceof ViewGroup) {
					setFontForContainer((ViewGroup) v);
				} else {
					setFontToView(v);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Keeps each view's style: bold, bold italic, italic or normal map to the matching branding
	// font, and a font not loaded leaves the view unchanged.
	public static void setFontToView(View v) {
		try {
			if (v instanceof TextView) {
				TextView view = (TextView) v;
				int style = view.getTypeface().getStyle();
				int index = style;
				if (index == Typeface.BOLD) {
					if (StartupActivity.fontBold != null) {
						view.setTypeface(StartupActivity.fontBold);
					}
				} else if (index == Typeface.BOLD_ITALIC) {
					if (StartupActivity.fontBoldI != null) {
						view.setTypeface(StartupActivity.fontBoldI);
					}
				} else if (index == Typeface.ITALIC) {
					if (StartupActivity.fontI != null) {
						view.setTypeface(StartupActivity.fontI);
					}
				} else {
					if (StartupActivity.font != null) {
						view.setTypeface(StartupActivity.font);
					}
				}
			} else if (v instanceof Button) {
				Button view = (Button) v;
				int style = view.getTypeface().getStyle();
				int index = style;
				if (index == Typeface.BOLD) {
					if (StartupActivity.fontBold != null) {
						view.setTypeface(StartupActivity.fontBold);
					}
				} else if (index == Typeface.BOLD_ITALIC) {
					if (StartupActivity.fontBoldI != null) {
						view.setTypeface(StartupActivity.fontBoldI);
					}
				} else if (index == Typeface.ITALIC) {
					if (StartupActivity.fontI != null) {
						view.setTypeface(StartupActivity.fontI);
					}
				} else {
					if (StartupActivity.font != null) {
						view.setTypeface(StartupActivity.font);
					}
				}
			} else if (v instanceof EditText) {
				EditText view = (EditText) v;
				int style = view.getTypeface().getStyle();
				int index = style;
				if (index == Typeface.BOLD) {
					if (StartupActivity.fontBold != null) {
						view.setTypeface(StartupActivity.fontBold);
					}
				} else if (index == Typeface.BOLD_ITALIC) {
					if (StartupActivity.fontBoldI != null) {
						view.setTypeface(StartupActivity.fontBoldI);
					}
				} else if (index == Typeface.ITALIC) {
					if (StartupActivity.fontI != null) {
						view.setTypeface(StartupActivity.fontI);
					}
				} else {
					if (StartupActivity.font != null) {
						view.setTypeface(StartupActivity.font);
					}
				}
			} else if (v instanceof CheckBox) {
				CheckBox view = (CheckBox) v;
				int style = view.getTypeface().getStyle();
				int index = style;
				if (index == Typeface.BOLD) {
					if (StartupActivity.fontBold != null) {
						view.setTypeface(StartupActivity.fontBold);
					}
				} else if (index == Typeface.BOLD_ITALIC) {
					if (StartupActivity.fontBoldI != null) {
						view.setTypeface(StartupActivity.fontBoldI);
					}
				} else if (index == Typeface.ITALIC) {
					if (StartupActivity.fontI != null) {
						view.setTypeface(StartupActivity.fontI);
					}
				} else {
					if (StartupActivity.font != null) {
						view.setTypeface(StartupActivity.font);
					}
				}
			} else if (v instanceof RadioButton) {
				RadioButton view = (RadioButton) v;
				int style = view.getTypeface().getStyle();
				int index = style;
				if (index == Typeface.BOLD) {
					if (StartupActivity.fontBold != null) {
						view.setTypeface(StartupActivity.fontBold);
					}
				} else if (index == Typeface.BOLD_ITALIC) {
					if (StartupActivity.fontBoldI != null) {
						view.setTypeface(StartupActivity.fontBoldI);
					}
				} else if (index == Typeface.ITALIC) {
					if (StartupActivity.fontI != null) {
						view.setTypeface(StartupActivity.fontI);
					}
				} else {
					if (StartupActivity.font != null) {
						view.setTypeface(StartupActivity.font);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Dims images to 127 of 255 in dark mode and restores 255 otherwise, over the whole window's
	// view tree.
	public static void changeDarkModeImagesAlpha(Context context) {
		if (context instanceof AppCompatActivity) {
			ViewGroup vg = (ViewGroup) ((AppCompatActivity) context).findViewById(android.R.id.content);

			if (Globals.isDarkModeEnabled) {
				setAlphaToImages((ViewGroup) vg.getRootView(), 127);
			} else {
				setAlphaToImages((ViewGroup) vg.getRootView(), 255);
			}
		}
	}

	public static void setAlphaToImages(ViewGroup vg) {
		if (Globals.isDarkModeEnabled) {
			setAlphaToImages(vg, 127);
		} else {
			setAlphaToImages(vg, 255);
		}
	}

	private static void setAlphaToImages(ViewGroup vg, int alpha) {
		try {
			for (int i = 0; i < vg.getChildCount(); i++) {
				View v = vg.getChildAt(i);
				if (v instanceof ViewGroup) {
					setAlphaToImages((ViewGroup) v, alpha);
				} else {
					setAlphaToImage(v, alpha);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setAlphaToImage(View v) {
		if  (v instanceof ImageView) {

			if (Globals.isDarkModeEnabled) {
				setAlphaToImage(v, 127);
			} else {
				setAlphaToImage(v, 255);
			}
		}
	}

	// The alpha changes only when branding enables dark mode.
	public static void setAlphaToImage(View v, int alpha) {
		if  (v instanceof ImageView) {

			if (Branding.isDarkModeEnabled) {
				((ImageView) v).setImageAlpha(alpha);
			}
		}
	}

	public static void setColorToImages(ViewGroup vg) {
		try {
			for (int i = 0; i < vg.getChildCount(); i++) {
				View v = vg.getChildAt(i);
				if (v instanceof ViewGroup) {
					setColorToImages((ViewGroup) v);
				} else {
					setColorToImage(v);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Only when branding allows dark mode: tints with white darkened by the branding percentage
	// while dark mode is on, and clears the tint otherwise.
	public static void setColorToImage(View v) {

		if  (v instanceof ImageView) {

			if (Branding.isDarkModeEnabled) {
				ImageView imageView = (ImageView) v;
				int whiteColor = Color.WHITE;
				whiteColor = Lib.darkerColor(whiteColor, 0f + Branding.darkModePercentage);

				if (Globals.isDarkModeEnabled) {
					imageView.setColorFilter(whiteColor);
				} else {
					imageView.setColorFilter(null);
				}
			}
		}
	}

	// Sends the login with the helper's own alerts off. A reply runs onLogin, then the listener; a
	// rejected login resets activation; a network failure hides progress and shows the generic
	// error.
	public void login(String user, String password, String session, String deviceId, boolean showProgress, final LoginListener listener) {
		RequestObject requestObject = new RequestObject(
				LoginMessage.create(user, password, session, deviceId),
				26);
		serviceApiHelperLogin = ServiceApiHelper.getInstance(this);
		serviceApiHelperLogin.enableErrorAlerts(false);

		ServiceApiHelper.CallBack<JSONObject> callBack = new ServiceApiHelper.CallBack<JSONObject>() {

			@Override
			public void onMsgReceive(JSONObject response) {
				StartupActivity.this.onLogin(response);
				if (listener != null) {
					listener.onSuccess();
				}
			}

			@Override
			public void onMsgFailure(String message) {
				// show error login message
				onLoginFailure();
			}

			@Override
			public void onHttpFailure() {
				// The server was not reached: the error is shown and the activation stays
				stopLoading();
				onFailure();
			}
		};

		serviceApiHelperLogin.enqueue(requestObject, showProgress, callBack);
	}

	// The send time is stored only on success, so a failed log is retried on a later resume.
	public void sendHourlyServerLog() {
		RequestObject requestObject = new RequestObject(
				ServerLogMessage.create("Hourly call"),
				95);
		serviceApiHelperServerLog = ServiceApiHelper.getInstance(this);

		ServiceApiHelper.CallBack<JSONObject> callBack = new ServiceApiHelper.CallBack<JSONObject>() {

			@Override
			public void onMsgReceive(JSONObject response) {
				Globals.setHourlyServerLog(StartupActivity.this);
			}

			@Override
			public void onMsgFailure(String message) {
				// Do nothing here
			}

			@Override
			public void onHttpFailure() {
				// Do nothing here
			}
		};

		serviceApiHelperServerLog.enqueue(requestObject, false, callBack);
	}

	// Reports an alert id that could not be found, without progress or callback.
	public void sendServerLog(int alertId) {
		String text = "FCM: cannot find AlertId " + alertId;

		RequestObject requestObject = new RequestObject(
				ServerLogMessage.create(text, true),
				95);
		ServiceApiHelper.getInstance(this).enqueue(requestObject, false, null);
	}

	private void heartBeat() {

		RequestObject requestObject = new RequestObject(
				HeartBeatMessage.create(),
				93);
		serviceApiHelperHeartBeat = ServiceApiHelper.getInstance(this);

		serviceApiHelperHeartBeat.enqueue(requestObject, false, null);
	}



	// Error dialog whose button or dismissal finishes the activity.
	private void onError() {

		String dialogTitle = LocStringUtil.getString(this, R.string.ERROR_LBL_TAG);
		String dialogMessage = LocStringUtil.getString(this, R.string.ERROR_MSG);
		String buttonTitle = LocStringUtil.getString(this, R.string.OK_LBL_TAG);

		Lib.ShowAlertDialog(this, dialogTitle, dialogMessage, buttonTitle, new OnOneClickListener() {
			@Override
			public void onOneClick(View view) {

				Object dialogTag = view.getTag();
				((Dialog) dialogTag).cancel();

				StartupActivity.this.finish();
			}
		}, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				StartupActivity.this.finish();
			}
		});
	}

	public static boolean autologinCalled = false;

	// onLogin receives the login response.
	//
	public void onLogin(JSONObject response) {
		Fragment fragment = FragmentUtil.getTop(this);

		InstagramUtil.cleanUp(this);
		PDFUtil.cleanUp(this);
		autologinCalled = false;
		try {

			if (response.has("REQUIRE_LOGIN_DAYS")) {
				// REQUIRE_LOGIN_DAYS 7 ends the window 7 days from now; 0, negative or absent
				// clears it.
				int autoLoginDays = response.getInt("REQUIRE_LOGIN_DAYS");
				if (autoLoginDays > 0) {
					Calendar autoLoginDate = Calendar.getInstance();
					autoLoginDate.add(Calendar.DATE, autoLoginDays);
					Globals.setAutoLoginUntilDate(this, autoLoginDate);
				} else {
					Globals.setAutoLoginUntilDate(this, null);
				}
			} else {
				Globals.setAutoLoginUntilDate(this, null);
			}

			if (response.has("REQUIRE_LOGIN_TEXT")) {

				Globals.setRequiredLoginText(this, response.getString("REQUIRE_LOGIN_TEXT"));
			} else {
				Globals.setRequiredLoginText(this, "");
			}

			if (response.has("GoogleAppStoreUrl")) {

				Globals.setGoogleAppStoreUrl(this, response.getString("GoogleAppStoreUrl"));
			}

			if (response.has("SessionId")) {
				Globals.setSessionId(this, response.getString("SessionId"));
			}

			if (response.has("AppMode")) {
				int appMode = response.getInt("AppMode");
				if (appMode != Globals.appMode.getValue()) {
					Globals.setAppMode(this, appMode);
				}
			}

			// New branding with a session saves it and, unless activation is on top, logs in again
			// with it and no listener.
			if (response.has("DidNewBrand")) {
				if (response.has("SessionId")) {
					Globals.sessionId = response.getString("SessionId");
					SharedPreferences.Editor editor = this.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
					editor.putString("SessionId", Globals.sessionId);
					editor.apply();

					if ((fragment instanceof ActivationFragment) == false) { // New Session
						login(null, null, Globals.sessionId, null, false, null);
					}
				}
			}

			if (response.has("UnreadAlertCount")) {
				Globals.setUnreadAlertCount(this, String.valueOf(response.getInt("UnreadAlertCount")));
			}

			// An EULA to accept is stored and shown on the login screen; a non-null
			// Globals.eulaDict also stops callAutoLogin from opening the main view. Without it the
			// stored EULA is cleared.
			if (response.has("AcceptEULA")) {

				JSONObject acceptEulaObject = response.getJSONObject("AcceptEULA");

				Globals.eulaDict = new HashMap<>();
				Globals.eulaDict.put("AcceptEULAVersion", acceptEulaObject.getInt("Version"));
				Globals.eulaDict.put("AcceptEULAText", acceptEulaObject.getString("Text"));
				Globals.eulaDict.put("AcceptEULALabel", acceptEulaObject.getString("Label"));
				Globals.eulaDict.put("AcceptEULALabelTopOffset", acceptEulaObject.getInt("LabelTopOffset"));
				Globals.eulaDict.put("AcceptEULAButtonLabel", acceptEulaObject.getString("ButtonLabel"));

				Globals.setAcceptEula(this, Globals.eulaDict);

				if (!(fragment instanceof LoginFragment)) {
					FragmentUtil.replace(this, new LoginFragment(), true);
				} else {
					LoginFragment loginFragment = ((LoginFragment) fragment);
					loginFragment.changeToEULAView();
				}
			} else {
				Globals.eulaDict = null;
				Globals.clearAcceptEula(this);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	// A rejected login wipes stored data and caches the same way logout does, then shows
	// activation.
	private void onLoginFailure() {
		String errorMessage = LocStringUtil.getString(this, R.string.ERROR_MSG);

		// Reset the activation and show the activation fragment
		Globals.clearAll(this);
		NmApplication.getPicassoCache().clear();
		Branding.init(this);
		Globals.setFromSharedPreferences(this);
		CacheHelper.getInstance(this).deleteAll();

		if (!(FragmentUtil.getTop(this) instanceof ActivationFragment)) {
			FragmentUtil.replace(this, new ActivationFragment(), true);
		}
	}

	public void onFailure() {
		Lib.ShowErrorAlertDialog(this, null, false);
	}

	// Branding typefaces used by the static font helpers; each is null until setFonts loads it.
	public static Typeface font, fontBold, fontI, fontBoldI;

	// Loads each font named by branding from assets; an empty name keeps the previous typeface.
	public static void setFonts(Context context) {

		if (Branding.appFont != null && !Branding.appFont.isEmpty()) {
			font = Typeface.createFromAsset(context.getAssets(), Branding.appFont);
		}
		if (Branding.appFontBold != null && !Branding.appFontBold.isEmpty()) {
			fontBold = Typeface.createFromAsset(context.getAssets(), Branding.appFontBold);
		}
		if (Branding.appFontItalic != null && !Branding.appFontItalic.isEmpty()) {
			fontI = Typeface.createFromAsset(context.getAssets(), Branding.appFontItalic);
		}
		if (Branding.appFontBoldItalic != null && !Branding.appFontBoldItalic.isEmpty()) {
			fontBoldI = Typeface.createFromAsset(context.getAssets(), Branding.appFontBoldItalic);
		}
	}

	// Shared preloaded web view; menuCB opens the preloaded page only while it is non-null.
	public static VideoEnabledWebView webView;
	// This activity's own preload, so onDestroy destroys the shared view only while it is still
	// this one.
	private VideoEnabledWebView preloadedWebView;

}
