/*
 * A pager that turns each banner into a BannerImageFragment page. setBannersList stores the shared
 * size and the file index, then replaces the contents. Because getItemPosition returns
 * POSITION_NONE, every page is recreated after notifyDataSetChanged. Each time getItem builds a
 * page, it also resizes the bannerHolder view.
 */
package com.pridalor.nm.view.adapter;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Banner;
import com.pridalor.nm.view.BannerImageFragment;

import java.util.ArrayList;
import java.util.List;

public class ImageViewPagerAdapter extends FragmentStatePagerAdapter{
    private List<Banner> mBannersList;
    private View bannerHolder;
    private int bannerHeight;
    private int bannerWidth;
    private int bannerPos;

    public ImageViewPagerAdapter(FragmentManager fm, View bannerHolder) {
        // With this behavior only the current fragment is moved to the resumed state; the others
        // stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mBannersList=new ArrayList<>();
        this.bannerHolder=bannerHolder;
    }

    @Override
    public int getCount() {
        return mBannersList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        try {
            String mUrl = mBannersList.get(position).mUrl;
            int mExternalWeb = mBannersList.get(position).mExternalWeb;

            String mFile = "";
            try
            {
                // A banner with a file list uses the entry at bannerPos; otherwise its single file
                // is used. If this lookup fails, mFile stays "".
                if (mBannersList.get(position).mFiles != null) mFile = mBannersList.get(position).mFiles.get(bannerPos).mFile;
                else mFile = mBannersList.get(position).mFile;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            Lib.setLayoutSize(bannerHolder, bannerWidth, bannerHeight);
            bannerHolder.requestLayout();

            return BannerImageFragment.newInstance(mFile, mUrl, mExternalWeb, bannerWidth, bannerHeight);
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure a page is still returned, with null file and URL and -1 for the
            // external-web flag.
            return BannerImageFragment.newInstance(null, null, -1, bannerWidth, bannerHeight);
        }
    }

    public void setBannersList(List<Banner> bannersList, int bannerHeight, int bannerWidth, int bannerPos) {
        this.bannerHeight = bannerHeight;
        this.bannerWidth = bannerWidth;
        this.bannerPos = bannerPos;

        mBannersList.clear();
        mBannersList.addAll(bannersList);

        notifyDataSetChanged();
    }
}
