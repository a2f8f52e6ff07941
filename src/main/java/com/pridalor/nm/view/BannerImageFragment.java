/*
 * Displays one banner image at a given width and height and opens the banner's link when it is
 * tapped. newInstance packs the file, link, link mode and size into the arguments. onCreate reads
 * them, or the saved state after recreation, into fields, and onSaveInstanceState writes those
 * fields back. onCreateView uses the fields to size the image, load it and wire the tap. A mode of
 * 1 opens the link in an external viewer, 0 opens it in the app's WebPageFragment, and any other
 * mode makes the tap do nothing.
 */
package com.pridalor.nm.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;

public class BannerImageFragment extends Fragment
{
    /**
     * Bundle keys shared by the arguments and the saved state, so onCreate reads either source the
     * same way.
     */
    private final static String BANNER_FILE = "banner_file";
    private final static String BANNER_URL = "banner_url";
    private final static String BANNER_EXT = "banner_ext";
    private final static String BANNER_WIDTH = "banner_width";
    private final static String BANNER_HEIGHT = "banner_height";

    private FragmentActivity activity;

    // Store instance variables
    private String mBannerFile;
    private String mBannerUrl;
    /**
     * Link mode: 1 opens mBannerUrl externally, 0 opens it inside the app, and -1 means no value
     * was supplied.
     */
    private int mBannerExt;
    private int mBannerWidth;
    private int mBannerHeight;

    private View parentView;

    // newInstance constructor for creating fragment with arguments
    public static BannerImageFragment newInstance(String bannerFile, String bannerUrl, int bannerExt, int bannerWidth, int bannerHeight) {
        BannerImageFragment fragmentFirst = new BannerImageFragment();
        Bundle args = new Bundle();
        args.putString(BANNER_FILE, bannerFile);
        args.putString(BANNER_URL, bannerUrl);
        args.putInt(BANNER_EXT, bannerExt);
        args.putInt(BANNER_WIDTH, bannerWidth);
        args.putInt(BANNER_HEIGHT, bannerHeight);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    // Store instance variables based on arguments passed
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Saved state takes priority over the original arguments. It is copied into a new Bundle,
        // so clearing below empties only the copy and not the framework's saved bundle.
        if (savedInstanceState != null) {
            args = new Bundle(savedInstanceState);
        }
        if (args!= null) {
            // Missing keys fall back to an empty file and link, mode -1, and a zero width and
            // height.
            mBannerFile = args.getString(BANNER_FILE, "");
            mBannerUrl = args.getString(BANNER_URL, "");
            mBannerExt = args.getInt(BANNER_EXT, -1);
            mBannerWidth = args.getInt(BANNER_WIDTH, 0);
            mBannerHeight = args.getInt(BANNER_HEIGHT, 0);
            // The arguments are cleared after reading. A recreated fragment reads the values kept
            // in its saved state instead.
            args.clear();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BANNER_FILE, mBannerFile);
        outState.putString(BANNER_URL, mBannerUrl);
        outState.putInt(BANNER_EXT, mBannerExt);
        outState.putInt(BANNER_WIDTH, mBannerWidth);
        outState.putInt(BANNER_HEIGHT, mBannerHeight);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_banner_image, container, false);

        StartupActivity.setFontForContainer((ViewGroup)parentView);
        StartupActivity.setAlphaToImages((ViewGroup)parentView);

        ImageView imageView = parentView.findViewById(R.id.iv_banner);

        // A size that was never supplied reaches this call as 0 and 0.
        Lib.setLayoutSize(imageView, mBannerWidth, mBannerHeight);
        imageView.requestLayout();

        // No load is attempted for a null or empty file name, so the view keeps whatever the
        // layout sets.
        if (mBannerFile != null && !mBannerFile.isEmpty()) {
            Lib.loadImage(imageView, mBannerFile);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null, empty or whitespace-only link disables both branches, so the tap is
                // ignored.
                if (mBannerExt == 1 && mBannerUrl != null && !mBannerUrl.trim().equals("")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(mBannerUrl));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Shown when no activity can handle the link, using the host captured in
                        // onAttach.
                        Lib.ShowAlertDialog(activity, "", LocStringUtil.getString(activity, R.string.NO_BROWSER_LBL), LocStringUtil.getString(activity, R.string.OK_LBL_TAG), null);
                    }
                } else if (mBannerExt == 0 && mBannerUrl != null && !mBannerUrl.trim().equals("")) {
                    Bundle b = new Bundle();
                    // The link and a footer flag reach WebPageFragment through its arguments, and
                    // FragmentUtil.add is called with true as its third argument.
                    b.putString("webScreenLoadUrl", mBannerUrl);
                    b.putBoolean("webViewFooter", true);

                    WebPageFragment wpageFrag = new WebPageFragment();
                    wpageFrag.setArguments(b);
                    FragmentUtil.add(activity, wpageFrag, true);
                }
            }
        });

        return parentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a FragmentActivity host is stored; it is needed both for the alert and for
        // FragmentUtil.add.
        if (context instanceof FragmentActivity) {
            this.activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDestroy() {
        // References are cleared only in onDestroy, after the view is gone; the int fields keep
        // their values.
        mBannerFile = null;
        mBannerUrl = null;
        activity = null;
        parentView = null;
        super.onDestroy();
    }
}
