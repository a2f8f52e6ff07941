/*
 * Shows an about dialog with a localized title, the branded app name, a version line, an optional
 * extended version string, a privacy-policy link button and a close button. onCreateDialog
 * inflates the layout, applies the shared font and image-alpha helpers, looks up the views and
 * then calls setupUI. setupUI fills in the text and wires the two click handlers. The view fields
 * live from onCreateDialog until onDestroyView, and setupUI depends on all lookups having run
 * first.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.util.LocStringUtil;

import java.net.URLEncoder;

public class AboutDialog extends DialogFragment
{
	/**
	 * Set in onAttach, which the fragment lifecycle runs before onCreateDialog, so setupUI can
	 * pass it to Lib.getVersionCode; cleared in onDestroyView.
	 */
	private Context mContext;
	private TextView mTvTitle1;
	private TextView mTvTitle2;
	private TextView mTvVersion;
	private TextView mTvExtendedVersion;
	private Button	 mBtnLink;
	private ImageButton mIbClose;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// A failure to drop the title bar is only logged, and the dialog is still built with its
		// content.
		try {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A tap outside the dialog does not dismiss it; the close button and the link call dismiss
		// themselves.
		dialog.setCanceledOnTouchOutside(false);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View dialogView = inflater.inflate(R.layout.dialog_about, null);

		StartupActivity.setFontForContainer((ViewGroup)dialogView);
		StartupActivity.setAlphaToImages((ViewGroup)dialogView);

		// setupUI dereferences every looked-up field without a null check, so it must run only
		// after all six lookups below.
		dialog.setContentView(dialogView);

		mTvTitle1 = dialogView.findViewById(R.id.tv_title1);
		mTvTitle1.setTextColor(Color.BLACK);
		mTvTitle2 = dialogView.findViewById(R.id.tv_title2);
		mTvTitle2.setTextColor(Color.BLACK);
		mTvVersion = dialogView.findViewById(R.id.tv_version);
		mTvVersion.setTextColor(Color.BLACK);
		mTvExtendedVersion = dialogView.findViewById(R.id.tv_extended_version);
		mTvExtendedVersion.setTextColor(Color.BLACK);
		mBtnLink = dialogView.findViewById(R.id.btn_link);
		mIbClose = dialogView.findViewById(R.id.ib_close);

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
			// Both the dialog and its window are checked, because the background can be replaced
			// only once the dialog's window exists.
			if (getDialog() != null && getDialog().getWindow() != null) {
				getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		// Dropping the view and context references keeps the fragment from holding the destroyed
		// view hierarchy or the host context.
		mTvTitle1 = null;
		mTvTitle2 = null;
		mTvVersion = null;
		mTvExtendedVersion = null;
		mBtnLink = null;
		mIbClose = null;
		mContext = null;
		super.onDestroyView();
	}

	private void setupUI() {
		mTvTitle1.setText(LocStringUtil.getString(getActivity(), R.string.ABOUT_TAG));
		mTvTitle2.setText(Branding.aboutAppName);

		// The server tag is appended straight after the version with no separator, so label
		// Version, version 2.4.1, tag t and version code 57 give "Version: 2.4.1t (57)".
		mTvVersion.setText(String.format("%s: %s%s (%s)",
				LocStringUtil.getString(getActivity(), R.string.VERSION_TAG),
				Globals.appVersion,
				getServerType(),
				Lib.getVersionCode(mContext)));

		// The extended line is made visible only for a non-empty string; otherwise it keeps the
		// visibility the layout gives it.
		if (!Globals.VERSION_STRING_EXTENDED.isEmpty()) {
			mTvExtendedVersion.setVisibility(View.VISIBLE);
			mTvExtendedVersion.setText(Globals.VERSION_STRING_EXTENDED);
		}

		mBtnLink.setPaintFlags(mBtnLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		mBtnLink.setText(LocStringUtil.getString(getActivity(), R.string.VIEW_PRIVACY_POLICY_STR_TAG));
		mBtnLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url;

				try {
					// Slashes are stripped from the distribution name before it is URL-encoded as
					// the client query value, so "a/b" is sent as "ab".
					url = String.format("http://support.appvendor.example/privacy.php?client=%s",
							URLEncoder.encode(Branding.apiDistro.replace("/", ""), "utf-8"));
				} catch (Exception e) {
					// If encoding fails, the click does nothing and the dialog stays open.
					return;
				}

				// A failure to start a viewer, such as having no browser, is only logged; the
				// dialog is dismissed either way.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}

				dismiss();
			}
		});

		mIbClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}

	private String getServerType() {
		// Returns a one-letter tag for the backend host: "p" or "t" when the host string contains
		// one of two fixed hosts, checked in that order, and "r" for any other host.
		String ret = "r";

		if (Branding.hostStr.contains("https://prod-clone.appvendor.example")) {
			ret = "p";
		} else if (Branding.hostStr.contains("https://staging.appvendor.example")) {
			ret = "t";
		}

		return ret;
	}
}
