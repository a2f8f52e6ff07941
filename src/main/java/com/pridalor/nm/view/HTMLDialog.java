/*
 * Shows a full-screen dialog that fetches a template's HTML by id from the service and renders it
 * in a WebView, with a tinted spinner while loading. newInstance stores the id in the arguments,
 * and onCreate reads it. onCreateDialog inflates the layout, hides the WebView and calls setupUI,
 * which wires the close button, tints the spinner and starts the request. The response handler
 * loads the HTML. The page-finished callback, the load-error callback and each failure path end in
 * hideProgress, which fades the WebView in and removes the spinner. onDestroyView stops the
 * request.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.message.TemplatePreviewMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;

import org.json.JSONObject;

public class HTMLDialog extends DialogFragment
{
	private Context mContext;
	private ProgressBar progressBar;
	private ImageView mIbClose;
	private WebView wv;
	/**
	 * Kept so onDestroyView can stop the call that getTemplatePreview started.
	 */
	private ServiceApiHelper serviceApiHelperGetTemplatePreview;
	private String templateId;
	private RelativeLayout rlContent;

	public static HTMLDialog newInstance(String templateId) {
		HTMLDialog f = new HTMLDialog();
		Bundle args = new Bundle();
		args.putString("TEMPLATE_ID", templateId);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// A missing id becomes an empty string, which is still sent in the request.
			templateId = args.getString("TEMPLATE_ID", "");
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// A tap outside does not dismiss the dialog; only the close button dismisses it.
		dialog.setCanceledOnTouchOutside(false);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View dialogView = inflater.inflate(R.layout.dialog_html, null);

		StartupActivity.setFontForContainer((ViewGroup)dialogView);
		StartupActivity.setAlphaToImages((ViewGroup)dialogView);

		dialog.setContentView(dialogView);

		wv = dialogView.findViewById(R.id.webView);
		mIbClose = dialogView.findViewById(R.id.ib_close);
		progressBar = dialogView.findViewById(R.id.progress);
		rlContent = dialogView.findViewById(R.id.rl_content);

		// The WebView starts faded out and is faded back in only by hideProgress, so no blank page
		// shows while the spinner runs.
		Lib.fadeOut(wv);

		setupUI();

		return dialog;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			if (getDialog() != null && getDialog().getWindow() != null) {
				Window window = getDialog().getWindow();
				window.setGravity(Gravity.CENTER);

				// The status-bar calls need API 21, hence the version guard.
				if (Build.VERSION.SDK_INT >= 21) {
					window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					window.setStatusBarColor(Color.WHITE);
					window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
				}

				WindowManager.LayoutParams layoutParams = window.getAttributes();
				// MATCH_PARENT for both width and height makes the dialog fill the screen; this is
				// reapplied each time the fragment resumes.
				layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
				window.setAttributes(layoutParams);

				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		// The pending request is stopped before its helper reference is dropped.
		if (serviceApiHelperGetTemplatePreview != null) {
			serviceApiHelperGetTemplatePreview.stopCall();
		}

		mIbClose = null;
		mContext = null;
		serviceApiHelperGetTemplatePreview = null;

		super.onDestroyView();
	}

	private void setupUI() {

		mIbClose.setOnClickListener(view -> dismiss());

		int tintColor = Branding.appDefaultColorDark;
		// A brand colour that is 0 or equals the ltGray6 resource colour is replaced by white for
		// the spinner tint.
		if (tintColor == ContextCompat.getColor(mContext, R.color.ltGray6) || tintColor == 0) {
			tintColor = Color.WHITE;
		}
		// Before Lollipop the drawable is tinted through a DrawableCompat wrapper and set back;
		// from Lollipop on, a SRC_IN colour filter is applied in place.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Drawable wrapped = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
			DrawableCompat.setTint(wrapped, tintColor);
			progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapped));
		} else {
			progressBar.getIndeterminateDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		getTemplatePreview();
	}

	private void getTemplatePreview() {
		JSONObject jsonObject = TemplatePreviewMessage.create(templateId, Globals.userId, "-1");

		RequestObject requestObject = new RequestObject(jsonObject, 45);

		// On success the response goes to onGetTemplatePreview; both kinds of failure only reveal
		// the WebView and drop the spinner.
		serviceApiHelperGetTemplatePreview = ServiceApiHelper.getInstance(mContext);
		serviceApiHelperGetTemplatePreview.enqueue(requestObject, false, new ServiceApiHelper.CallBack<JSONObject>() {
			@Override
			public void onMsgReceive(JSONObject object) {
				onGetTemplatePreview(object);
			}

			@Override
			public void onMsgFailure(String msg) {
				hideProgress();
			}

			@Override
			public void onHttpFailure() {
				hideProgress();
			}
		});
	}

	private void onGetTemplatePreview(JSONObject obj) {
		try {
			// The HTML is read from Template.Html. A response missing either level just ends the
			// loading state and leaves the WebView empty.
			if (obj.has("Template")) {
				JSONObject template = obj.getJSONObject("Template");

				if (template.has("Html")) {
					final String htmlEmail = template.getString("Html");
					wv.requestFocusFromTouch();
					// Pinch zoom stays on while the on-screen zoom buttons are hidden.
					wv.getSettings().setBuiltInZoomControls(true); // Enable built-in zoom
					wv.getSettings().setDisplayZoomControls(false);
					wv.setWebViewClient(new WebViewClient() {
						public void onPageFinished(WebView view, String url) {
							// Clearing the minimum height lets the content container shrink to the
							// rendered page once it has loaded.
							rlContent.setMinimumHeight(0);
							hideProgress();
						}

						// Returning false lets the WebView itself load any link tapped in the
						// template instead of handing it to another app.
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							return false;
						}

						@Override
						public void onReceivedError(
								WebView view,
								int errorCode,
								String description,
								String failingUrl) {
							hideProgress();
						}
					});
					wv.getSettings().setJavaScriptEnabled(true);
					// With a null base URL the page loads as about:blank, so relative links in the
					// HTML have nothing to resolve against.
					wv.loadDataWithBaseURL(null, htmlEmail, "text/html", "utf-8", null);
				} else {
					hideProgress();
				}
			} else {
				hideProgress();
			}
		} catch (Exception e) {
			e.printStackTrace();
			hideProgress();
		}
	}

	private void hideProgress() {
		// Can run more than once for one load, for example after an error and then a finished
		// page; repeating it leaves the same end state.
		Lib.fadeIn(wv);
		progressBar.setVisibility(View.GONE);
	}
}
