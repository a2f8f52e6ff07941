package com.pridalor.nm.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.helper.comparators.AlertItemComparator;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.AlertItem;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.Types.AlertFilterType;
import com.pridalor.nm.model.Types.AlertStatusType;
import com.pridalor.nm.model.message.AlertDeleteMessage;
import com.pridalor.nm.model.message.AlertListMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.AlertsResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.HelpViewFirstTimeUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.adapter.AlertListAdapter;
import com.pridalor.nm.view.adapter.AlertListAdapter.AlertListAdapterListener;
import com.pridalor.nm.view.adapter.AlertListAdapter.Gesture;
import com.pridalor.nm.view.adapter.SelectableListAdapter;
import com.pridalor.nm.view.custom.CustomColor;
import com.pridalor.nm.view.custom.CustomEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** Fragment class that handles the Alert list
 */
public class AlertListFragment extends ExtFragment implements AlertListAdapterListener {

	private static final int KEYBOARD_HEIGHT_PX = 500 ;

	private TextView tvTitle;
	private View btnEdit;
	private ImageView drawableClose;
	private TextView btnEditLabel;
	private TextView txtRightAction;
	private FragmentActivity activity;
	private boolean keyboardIsOpen = false;
	private boolean firstOnResume;
	private boolean editModeEnabled;

	private String searchStr;
	private String title;
	private View rightActionParentView;
	private SelectableListAdapter adapterFilter;
	private ServiceApiHelper serviceApiHelperDeleteAlert;
	private ServiceApiHelper serviceApiHelperGetAlerts;
	private ViewTreeObserver.OnGlobalLayoutListener treeObserver;

	private BroadcastReceiver onAlertDelMsg;
	private BroadcastReceiver onAlertReadMsg;
	private CustomEditText etSearch;
	private AlertListAdapter adapter;
	private ArrayList<AlertItem> alertList = new ArrayList<>();
	private ArrayList<AlertItem> filteredAlertList = new ArrayList<>();
	private Types.AlertFilterType filterByType = Types.AlertFilterType.ALL;
	private int tempFilterByState = 0;
	private int selectedFilterByState = 0;

	//////////////////////////////////////////////////////////////////////////////////////
	//Fragment Life Cycle Methods
	//////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof FragmentActivity)
			activity = (FragmentActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		parentView = inflater.inflate(R.layout.fragment_list_alert, container, false);

		onProgress(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_content));
		StartupActivity.setFontForContainer((ViewGroup) parentView);
		StartupActivity.setAlphaToImages((ViewGroup) parentView);

		rightActionParentView = inflater.inflate(R.layout.view_filter_alerts, null);
		StartupActivity.setFontForContainer((ViewGroup) rightActionParentView);
		StartupActivity.setAlphaToImages((ViewGroup) rightActionParentView);

		parentView.findViewById(R.id.ButtonTouchHelp).setTag(activity.getResources().getInteger(R.integer.HELP_ALERT_LIST));
		View viewTopToolbar = parentView.findViewById(R.id.toolbar);
		View llFilter = parentView.findViewById(R.id.ll_right_action);
		txtRightAction = parentView.findViewById(R.id.tv_right_action);
		ImageView iconRightAction = parentView.findViewById(R.id.iv_right_action);
		ImageView hamburgerImage = parentView.findViewById(R.id.hamburgerImageId);
		ImageView ButtonHelpImage = parentView.findViewById(R.id.ButtonHelp);
		btnEdit = parentView.findViewById(R.id.view_action);
		btnEditLabel = parentView.findViewById(R.id.tv_label);
		tvTitle = parentView.findViewById(R.id.tv_title);
		RecyclerView recyclerView = parentView.findViewById(R.id.rv_alerts);
		ImageView imgSearch = parentView.findViewById(R.id.img_icon_search);
		drawableClose = parentView.findViewById(R.id.img_icon_search_check);
		etSearch = parentView.findViewById(R.id.et_search_list);

		txtRightAction.setText(LocStringUtil.getString(activity, R.string.FILTER_LBL_TAG));
		llFilter.setVisibility(View.VISIBLE);

		llFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFilterView();
			}
		});

		Button btnLeft = parentView.findViewById(R.id.btn_left);
		Button btnRight = parentView.findViewById(R.id.btn_right);


		firstOnResume = true;
		searchStr = "";
		title = LocStringUtil.getString(activity, R.string.ALERTS_TAG);


		// switch to the branded color scheme
		viewTopToolbar.setBackgroundColor(Branding.appTopToolbarColor);
		btnEditLabel.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
		tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
		txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
		ImageViewCompat.setImageTintList(iconRightAction, ColorStateList.valueOf(Branding.appDefaultColorDark));
		ImageViewCompat.setImageTintList(hamburgerImage, ColorStateList.valueOf(Branding.appAccentColor));
		ImageViewCompat.setImageTintList(ButtonHelpImage, ColorStateList.valueOf(Branding.appDefaultColorDark));
		etSearch.setTextColor(Color.BLACK);
		ImageViewCompat.setImageTintList(imgSearch, ColorStateList.valueOf(Branding.appDefaultColorDark));
		ImageViewCompat.setImageTintList(drawableClose, ColorStateList.valueOf(Branding.appDefaultColorDark));

		Bundle b = getArguments();
		if (b != null) {
			if(b.containsKey("title"))
				title = b.getString("title");
		}

		if(title != null)
			title = title.replaceAll("-\n", "");

		((TextView) parentView.findViewById(R.id.emptyListTV)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

		btnLeft.setOnClickListener(new OnOneClickListener() {

			@Override
			public void onOneClick(View v) {
				keyboardToolbarSearchCloseCB();
			}
		});

		btnRight.setOnClickListener(new OnOneClickListener() {

			@Override
			public void onOneClick(View v) {
				keyboardToolbarSearchSearchCB();
			}
		});

		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
		Drawable d = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
		if(d != null) {
			dividerItemDecoration.setDrawable(d);
		}

		recyclerView.setHasFixedSize(true);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.addItemDecoration(dividerItemDecoration);
		tvTitle.setText(title);

		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch();
					return true;
				}
				return false;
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
			public void afterTextChanged(Editable s) {
				if(etSearch.length() > 0){
					drawableClose.setVisibility(View.VISIBLE);
				}else{
					drawableClose.setVisibility(View.GONE);
				}
			}
		});


		drawableClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keyboardToolbarSearchCloseCB();
			}
		});

		adapter = new AlertListAdapter(activity, this);
		recyclerView.setAdapter(adapter);

		btnEdit.setVisibility(View.VISIBLE);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try
				{
					LinearLayout llParent = parentView.findViewById(R.id.alertListEditModeToolbarLL);
					RelativeLayout.LayoutParams llParentLP = (RelativeLayout.LayoutParams) llParent.getLayoutParams();
					if (btnEditLabel.getText().toString().equals(LocStringUtil.getString(activity, R.string.EDIT_LBL_TAG))) 	{
						btnEditLabel.setText(LocStringUtil.getString(activity, R.string.CANCEL_LBL_TAG));
						editModeEnabled = true;
						etSearch.setEnabled(false);
						if (filteredAlertList != null && filteredAlertList.size() > 0) {
							llParentLP.height = Lib.converDpToPixel(activity, 84);
							shouldHideBottomToolbar(true, AlertListFragment.this);
						}
					} else {
						btnEditLabel.setText(LocStringUtil.getString(activity, R.string.EDIT_LBL_TAG));
						editModeEnabled = false;
						etSearch.setEnabled(true);
						if (filteredAlertList != null && filteredAlertList.size() > 0) {
							for (AlertItem item : filteredAlertList) {
								item.setChecked(false);
							}
						}
						llParentLP.height = 0;
						shouldHideBottomToolbar(false, AlertListFragment.this);
					}

					llParent.setLayoutParams(llParentLP);

					if (adapter != null) {
						adapter.enableEditMode(editModeEnabled);
					}
				}catch (Exception e) {
					e.printStackTrace();
					onError();
				}
			}
		});

		Button markSelectAllButton = parentView.findViewById(R.id.alertListEditModeMarkSelectAllB);
		markSelectAllButton.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				try
				{
					if (adapter != null) {
						adapter.checkAll();
					}
				}catch (Exception e) {
					e.printStackTrace();
					onError();
				}
			}
		});

		Button markReadButton = parentView.findViewById(R.id.alertListEditModeMarkReadB);
		markReadButton.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				try
				{
					AlertItem alertItem;
					ArrayList<AlertItem> alertItemsToDelete = new ArrayList<>();
					for(int i = 0; i < filteredAlertList.size(); i++) {
						alertItem = filteredAlertList.get(i);
						if(alertItem.isChecked()) {
							alertItem.setStatus(AlertStatusType.READ);
							alertItemsToDelete.add(alertItem);
						}
					}
					parentView.findViewById(R.id.view_action).performClick();
					deleteAlertWith(alertItemsToDelete);
				}catch (Exception e) {
					e.printStackTrace();
					onError();
				}
			}
		});

		Button markUnreadButton = parentView.findViewById(R.id.alertListEditModeMarkUnreadB);
		markUnreadButton.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				try
				{
					AlertItem alertItem;
					ArrayList<AlertItem> alertItemsToDelete = new ArrayList<>();
					for(int i = 0; i < filteredAlertList.size(); i++) {
						alertItem = filteredAlertList.get(i);
						if(alertItem.isChecked()) {
							alertItem.setStatus(AlertStatusType.UNREAD);
							alertItemsToDelete.add(alertItem);
						}
					}
					parentView.findViewById(R.id.view_action).performClick();
					deleteAlertWith(alertItemsToDelete);
				} catch (Exception e) {
					e.printStackTrace();
					onError();
				}
			}
		});

		Button markDeleteAllButton = parentView.findViewById(R.id.alertListEditModeDeleteAllB);
		markDeleteAllButton.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				try {
					if(filterByType == AlertFilterType.DELETED) {
						Lib.ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.CANT_DELETE_DELETED_ALERT));
						return;
					}

					AlertItem alertItem;
					final ArrayList<AlertItem> alertItemsToDelete = new ArrayList<>();
					final ArrayList<AlertItem> listToRemove = new ArrayList<>();
					boolean allChecked = true;

					for(int i = 0; i < filteredAlertList.size(); i++) {
						alertItem = filteredAlertList.get(i);
						if(alertItem.isChecked()) {
							alertItem.setStatus(AlertStatusType.DELETED);
							listToRemove.add(alertItem);
							alertItemsToDelete.add(alertItem);
						} else {
							allChecked = false;
						}
					}

					if(allChecked) {
						Lib.ShowAlertDialog(AlertListFragment.this.activity, null,
								LocStringUtil.getString(AlertListFragment.this.activity, R.string.CONFIRM_DELETE_ALL_ALERTS),
								LocStringUtil.getString(AlertListFragment.this.activity, R.string.YES_LBL_TAG),
								LocStringUtil.getString(AlertListFragment.this.activity, R.string.NO_LBL_TAG), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										filteredAlertList.removeAll(listToRemove);
										parentView.findViewById(R.id.view_action).performClick();
										deleteAlertWith(alertItemsToDelete);
										((Dialog) v.getTag()).cancel();
									}
								}, null);
					} else {
						filteredAlertList.removeAll(listToRemove);
						parentView.findViewById(R.id.view_action).performClick();
						deleteAlertWith(alertItemsToDelete);
					}

				} catch (Exception e) {
					e.printStackTrace();
					onError();
				}
			}

		});

		treeObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (parentView == null)
					return;

				Rect r = new Rect();
				parentView.getWindowVisibleDisplayFrame(r);

				int heightDiff = parentView.getRootView().getHeight() - (r.bottom - r.top);

				if (heightDiff > KEYBOARD_HEIGHT_PX) { // a large height difference means the soft keyboard is probably shown
					if (!keyboardIsOpen) {
						shouldHideBottomToolbar(true, AlertListFragment.this);
						LinearLayout llKeyboardToolbar = parentView.findViewById(R.id.rl_search_toolbar);
						llKeyboardToolbar.setVisibility(View.VISIBLE);
						btnEdit.setEnabled(false);
						keyboardIsOpen = true;
					}
				} else {
					if (keyboardIsOpen) {
						LinearLayout llKeyboardToolbar = parentView.findViewById(R.id.rl_search_toolbar);
						llKeyboardToolbar.setVisibility(View.GONE);
						btnEdit.setEnabled(true);
						shouldHideBottomToolbar(false, AlertListFragment.this);
						keyboardIsOpen = false;
					}
				}
			}
		};
		parentView.getViewTreeObserver().addOnGlobalLayoutListener(treeObserver);

		onAlertDelMsg = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					int alertId = intent.getIntExtra("MSG_ALERT_ID", 0);
					if(alertId != 0) {
						for(AlertItem item : alertList) {
							if(item.alertId == alertId) {
								doDeleteAlert(item);
								break;
							}
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

		};

		onAlertReadMsg = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					int alertId = intent.getIntExtra("MSG_ALERT_ID", 0);
					if(alertId != 0) {
						AlertItem item = getAlertFromAlertId(alertId);
						if(item != null)
							doReadAlert(item);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

		};

		//Register onAlertDelMsg receiver;
		IntentFilter delMsgFilter = new IntentFilter("MSG_ALERT_DELETE");
		LocalBroadcastManager.getInstance(activity).registerReceiver(onAlertDelMsg, delMsgFilter);

		//Register onAlertReadMsg receiver;
		IntentFilter readMsgFilter = new IntentFilter("MSG_ALERT_READ");
		LocalBroadcastManager.getInstance(activity).registerReceiver(onAlertReadMsg, readMsgFilter);

		HelpViewFirstTimeUtil.showHelpView(activity, AlertListFragment.class.getSimpleName(), null,
				parentView.findViewById(R.id.ButtonTouchHelp));

		return parentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));

		if(firstOnResume) {
			firstOnResume = false;
			getAlerts(null, false, true, null, null);
		}
	}

	@Override
	public void onDestroyView() {

		//Unregister broadcast receivers;
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(onAlertDelMsg);
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(onAlertReadMsg);

		//Stop service calls;
		if(serviceApiHelperDeleteAlert != null)
			serviceApiHelperDeleteAlert.stopCall();

		if(serviceApiHelperGetAlerts != null)
			serviceApiHelperGetAlerts.stopCall();

		parentView.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserver);
		((StartupActivity) activity).clearViewInRightMenu();

		alertList = null;
		filteredAlertList = null;
		filterByType = null;
		searchStr = null;
		drawableClose = null;
		btnEditLabel = null;
		etSearch = null;
		rightActionParentView = null;
		tvTitle = null;
		txtRightAction = null;
		btnEdit = null;
		serviceApiHelperDeleteAlert = null;
		serviceApiHelperGetAlerts = null;
		activity = null;
		adapterFilter = null;
		adapter = null;
		treeObserver = null;
		onAlertDelMsg = null;
		onAlertReadMsg = null;
		parentView = null;

		super.onDestroyView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		switch (currentNightMode) {
			case Configuration.UI_MODE_NIGHT_NO:
			case Configuration.UI_MODE_NIGHT_YES:
				handleDarkMode();
				break;
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		if(editModeEnabled) {
			btnEdit.performClick();
		} else {
			if(adapter != null)
				adapter.notifyDataSetChanged();
			FragmentUtil.remove(activity);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	//AlertListAdapterListener methods
	//////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onAlertSelected(final AlertItem alertItem, int alertPos, Gesture gesture) {
		try {
			if(gesture == Gesture.SINGLE_CLICK) {
				if(alertItem.moreAlertsItem) {
					boolean show_deleted = filterByType == AlertFilterType.DELETED;
					getAlerts(getOldestAlertItem(), show_deleted, true, filterByType, searchStr);
				} else {
					retrieveAlert(alertItem.alertId);
				}
			} else {
				String [] listOptions = new String[3];
				if(alertItem.getStatus() == AlertStatusType.UNREAD)
					listOptions[0] = LocStringUtil.getString(activity, R.string.MARK_AS_READ_LBL2_TAG);
				else
					listOptions[0] = LocStringUtil.getString(activity, R.string.MARK_AS_UNREAD_LBL2_TAG);
				listOptions[1] = LocStringUtil.getString(activity, R.string.MOVE_TO_TRASH_LBL2_TAG);
				listOptions[2] = LocStringUtil.getString(activity, R.string.CANCEL_LBL2_TAG);
				final AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);
				mBuilder.setItems(listOptions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int index) {
						try	{
							if (index == 0 && (alertItem.getStatus() == AlertStatusType.UNREAD)) {
								alertItem.setStatus(AlertStatusType.READ);
							} else if (index == 0 && (alertItem.getStatus() == AlertStatusType.READ)) {
								alertItem.setStatus(AlertStatusType.UNREAD);
							} else if(index == 1) {
								if(filterByType == AlertFilterType.DELETED) {
									Lib.ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.CANT_DELETE_DELETED_ALERT));
									return;
								}

								alertItem.setStatus(AlertStatusType.DELETED);
								filteredAlertList.remove(alertItem);
							} else {
								return;
							}
							deleteAlertWith(alertItem);
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				AlertDialog mDialog = mBuilder.create();
				mDialog.show();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	//////////////////////////////////////////////////////////////////////////////////////
	//Private methods
	//////////////////////////////////////////////////////////////////////////////////////
	private void handleDarkMode() {
		StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
		StartupActivity.setAlphaToImages((ViewGroup) parentView);
		StartupActivity.setAlphaToImages((ViewGroup) rightActionParentView);

		btnEditLabel.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
		tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
		txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
		if (null != adapterFilter) {
			adapterFilter.setEnableColorFilterDarkMode(true);
		}
	}

	private void performSearch() {
		EditText et = parentView.findViewById(R.id.et_search_list);
		Lib.hideSoftKeyboard(activity, et);
		applySearch();
	}

	private void cancelSearch() {
		EditText et = parentView.findViewById(R.id.et_search_list);
		Lib.hideSoftKeyboard(activity, et);
		et.setText("");
		applySearch();
	}

	private void applySearch() {
		parentView.findViewById(R.id.empty_view).setVisibility(View.INVISIBLE);
		EditText et = parentView.findViewById(R.id.et_search_list);
		searchStr = et.getText().toString().trim().toUpperCase();
		applyFilterServer(true);
	}

	private void initAlertList() {
		filteredAlertList.clear();
		filteredAlertList.addAll(alertList);
		adapter.setList(filteredAlertList);
		View emptyView = parentView.findViewById(R.id.empty_view);
		if(filteredAlertList.size() == 0)
			emptyView.setVisibility(View.VISIBLE);
		else
			emptyView.setVisibility(View.INVISIBLE);
	}

	public void applyFilterServer(boolean showProgress) {
		getAlerts(null, false, showProgress, filterByType, searchStr);
	}

	private void keyboardToolbarSearchSearchCB() {
		performSearch();
	}

	private void keyboardToolbarSearchCloseCB() {
		cancelSearch();
	}

	private AlertItem getOldestAlertItem() {
		AlertItem oldestAlertItem = alertList.get(0);
		for(AlertItem alertItem : alertList) {
			if(oldestAlertItem.getCreateDate().getTimeInMillis() > alertItem.getCreateDate().getTimeInMillis())
				oldestAlertItem = alertItem;
		}

		return oldestAlertItem;
	}

	private void doDeleteAlert(AlertItem item) {
		try {
			// Update Globals unread count;
			if(item.getStatus() == AlertStatusType.UNREAD) {
				Integer i = Integer.valueOf(Globals.sUnreadAlerts).intValue() - 1;
				Globals.setUnreadAlertCount(activity, String.valueOf(i));
			}

			item.setStatus(AlertStatusType.DELETED);
			alertList.remove(item);
			Collections.sort(alertList, new AlertItemComparator());

			initAlertList();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void doReadAlert(AlertItem item) {
		for(int i = 0; i < alertList.size(); i++) {
			if(alertList.get(i).alertId == item.alertId) {
				alertList.get(i).setStatus(AlertStatusType.READ);
				break;
			}
		}
		Collections.sort(alertList, new AlertItemComparator());
		initAlertList();
	}

	private AlertItem getAlertFromAlertId(int alertId) {
		for(AlertItem item : alertList) {
			if(item.alertId == alertId)
				return item;
		}

		return null;
	}

	private void deleteAlertWith(AlertItem alertItem) {
		Lib.ShowProgress(activity);

		final ArrayList<AlertItem> alertsToDelete = new ArrayList<>();
		alertsToDelete.add(alertItem);
		JSONObject jData = AlertDeleteMessage.create(alertsToDelete);
		deleteAlert(jData, alertsToDelete);
	}

	private void deleteAlertWith(ArrayList<AlertItem> alertItemsToDelete) {
		Lib.ShowProgress(activity);
		final ArrayList<AlertItem> alertsToDelete = alertItemsToDelete;
		JSONObject jData = AlertDeleteMessage.create(alertsToDelete);
		deleteAlert(jData, alertsToDelete);
	}

	private void deleteAlert(JSONObject jData, final ArrayList<AlertItem> alertsToDelete) {
		RequestObject ro = new RequestObject(jData, 20);
		serviceApiHelperDeleteAlert = ServiceApiHelper.getInstance(activity);
		serviceApiHelperDeleteAlert.enqueue(ro, false, new ServiceApiHelper.CallBack<AlertsResponse>() {
			@Override
			public void onMsgReceive(AlertsResponse obj) {
				onDeleteAlerts(obj, alertsToDelete);
			}

			@Override
			public void onMsgFailure(String errorMsg) {
				onFailure();
			}

			@Override
			public void onHttpFailure() {
				onFailure();
			}
		});
	}

	private void getAlerts(AlertItem alertItem, boolean show_deleted, boolean showProgress, AlertFilterType alertFilterType, String criteria) {
		JSONObject jData = AlertListMessage.create(alertItem, show_deleted, alertFilterType, criteria);
		RequestObject ro = new RequestObject(jData, 19);
		serviceApiHelperGetAlerts = ServiceApiHelper.getInstance(activity);
		serviceApiHelperGetAlerts.enqueue(ro, showProgress, new ServiceApiHelper.CallBack<AlertsResponse>() {
			@Override
			public void onMsgReceive(AlertsResponse obj) {
				onShowAlerts(obj);
			}

			@Override
			public void onMsgFailure(String errorMsg) {
				onFailure();
			}

			@Override
			public void onHttpFailure() {
				onFailure();
			}
		});
	}

	private void retrieveAlert(int alertId) {
		if(activity instanceof StartupActivity) {
			((StartupActivity) activity).getAlert(alertId, true, true);
		}
	}

	private void onFailure() {
		try {
			if (NmApplication.isActivityVisible()) {
				onReady(new View[]{parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_content)});
				Lib.RemoveProgress();
				Lib.ShowErrorAlertDialog(activity, null, false);
			} else {
				pendingPop = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void onDeleteAlerts(AlertsResponse obj, ArrayList<AlertItem> alertsToDelete) {
		try {
			if(alertsToDelete != null && alertsToDelete.size() > 0) {
				for(final AlertItem item : alertsToDelete) {
					if(item.getStatus() == AlertStatusType.DELETED) {
						item.setStatus(AlertStatusType.DELETED);
						alertList.remove(item);
					} else {
						for(int i = 0; i < alertList.size(); i++) {
							if(item.alertId == alertList.get(i).alertId) {
								alertList.get(i).setStatus(item.getStatus());
								break;
							}
						}
					}
				}

				Collections.sort(alertList, new AlertItemComparator());
				initAlertList();
			}

			applyFilterServer(false);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void onShowAlerts(AlertsResponse obj) {
		tvTitle.setText(title);
		boolean isAppend = obj.getAppend() > 0;
		int unreadAlertCount = obj.getUnreadAlertCount();

		// Update Globals unread count;
		Globals.setUnreadAlertCount(activity, String.valueOf(unreadAlertCount));

		try {
			if(!isAppend) {
				//Clear current alert list;
				alertList.clear();
			}
			// An appended page brings its own "more" row when older alerts remain.
			for(int i = alertList.size() - 1; i >= 0; i--) {
				if(alertList.get(i).moreAlertsItem)
					alertList.remove(i);
			}

			List<AlertItem> alertItems = obj.getAlerts();
			if(alertItems != null)
				alertList.addAll(alertItems);

			Collections.sort(alertList, new AlertItemComparator());
			initAlertList();

		} catch(Exception e) {
			e.printStackTrace();
		}

		onReady(new View[]{parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_content)});
		Lib.RemoveProgress();
	}

	private void onError() {
		Lib.ShowAlertDialog(activity, null, LocStringUtil.getString(activity, R.string.ERROR_MSG), LocStringUtil.getString(activity, R.string.OK_LBL_TAG), new OnOneClickListener() {

			@Override
			public void onOneClick(View v) {
				((Dialog) v.getTag()).cancel();
				backBtnCB();
			}
		}, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				backBtnCB();
			}
		});
	}

	private void setFilter() {
		if(adapterFilter == null) {
			ArrayList<SelectableListAdapter.ListItemIcons> listItemIcons = new ArrayList<>();
			String[] filters = getResources().getStringArray(R.array.alert_list_filter_items);
			ArrayList<String> listFilters = new ArrayList<String>(Arrays.asList(filters));

			listItemIcons.add(new SelectableListAdapter.ListItemIcons(R.drawable.ic_x, Color.BLACK));
			listItemIcons.add(new SelectableListAdapter.ListItemIcons(R.drawable.ic_mark_ad_unread, ContextCompat.getColor(activity, R.color.color_state_2)));
			listItemIcons.add(new SelectableListAdapter.ListItemIcons(R.drawable.ic_mark_as_read, ContextCompat.getColor(activity, R.color.color_state_1)));
			listItemIcons.add(new SelectableListAdapter.ListItemIcons(R.drawable.ic_deleted_new, ContextCompat.getColor(activity, R.color.color_state_3), false));

			RecyclerView recyclerViewFilter = rightActionParentView.findViewById(R.id.rv_filter);
			DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
			Drawable d = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider_transparent);
			if(d != null) {
				dividerItemDecoration.setDrawable(d);
			}

			recyclerViewFilter.setHasFixedSize(true);
			RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activity);
			recyclerViewFilter.setLayoutManager(mLayoutManager);

			adapterFilter = new SelectableListAdapter(listFilters, null, listItemIcons, 0);
			adapterFilter.setListener(new SelectableListAdapter.OnItemClickListener() {
				@Override
				public void onItemClicked(int id, int position) {
					adapterFilter.setSelectedPos(position);
					tempFilterByState = id;
				}
			});

			recyclerViewFilter.addItemDecoration(dividerItemDecoration);
			recyclerViewFilter.setAdapter(adapterFilter);
		} else {
			if(tempFilterByState != selectedFilterByState) {
				adapterFilter.setSelectedPos(selectedFilterByState);
			}
		}
		adapterFilter.setEnableColorFilterDarkMode(true);
	}

	private void openFilterView() {
		setFilter();
		View.OnClickListener applyFilterBtnListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyFilters();
			}
		};
		View.OnClickListener clearFilterBtnListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearFilters();
			}
		};
		StartupActivity startupActivity = (StartupActivity) activity;
		startupActivity.setViewInRightMenu(rightActionParentView, applyFilterBtnListener, clearFilterBtnListener);
		startupActivity.openRightMenu();
		EditText et = parentView.findViewById(R.id.et_search_list);
		Lib.hideSoftKeyboard(activity, et);
	}

	private void clearFilters() {
		selectedFilterByState = 0;
		filterByType = AlertFilterType.ALL;
		applyFilterServer(true);
		closeFilterView();
	}

	private void applyFilters() {
		selectedFilterByState = tempFilterByState;
		if (selectedFilterByState == 0) {
			filterByType = AlertFilterType.ALL;
		} else if (selectedFilterByState == 2) {
			filterByType = AlertFilterType.READ;
		} else if (selectedFilterByState == 1) {
			filterByType = AlertFilterType.UNREAD;
		} else if (selectedFilterByState == 3) {
			filterByType = AlertFilterType.DELETED;
		}
		applyFilterServer(true);
		closeFilterView();
	}

	private void closeFilterView() {
		FragmentActivity localActivity = activity;
		StartupActivity startupActivity = (StartupActivity) localActivity;
		if(keyboardIsOpen) {
			Lib.hideSoftKeyboard(localActivity, parentView);
			new Handler().postDelayed(() -> startupActivity.closeRightMenu(null), 120);
		} else {
			startupActivity.closeRightMenu(null);
		}
	}
}
