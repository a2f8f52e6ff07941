/*
 * Builds the home screen: a branded header, an auto-sliding banner pager sized to the vertical
 * space left over, and up to two rows of menu buttons read from the app's menu JSON. setViews
 * finds the views, applies branding and builds the menu, then global layout listeners wait for
 * real heights. onMeasuredViews computes the leftover space, initBanner picks a banner size, the
 * menu rows get padding from the free space, and the view fades in. Local broadcasts refresh the
 * alert badge, clear cached logos, open a finished PDF, or flag an update that onResume answers by
 * rebuilding. onDestroyView nulls the view references, so layout callbacks check them first.
 */
package com.pridalor.nm.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnSwipeTouchListener;
import com.pridalor.nm.model.Banner;
import com.pridalor.nm.model.Files;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.adapter.ImageViewPagerAdapter;
import com.pridalor.nm.view.custom.CustomColor;
import com.pridalor.nm.view.custom.CustomDrawable;
import com.pridalor.nm.view.custom.CustomViewPager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

/**
 * Hosted by a FragmentActivity. Swipes, menu clicks and host-side branding calls act only when
 * that host is a StartupActivity. A MainViewFragmentListener set through setListener is told once,
 * when the first measured layout has finished and the view is fading in.
 */
public class MainViewFragment extends ExtFragment {
    private OnSwipeTouchListener onSwipeTouchListener;
    private TextView mAlertBadge;

    private MainViewFragmentListener listener;

    /**
     * Kept in fields so onDestroyView can detach them. Each listener also removes itself once it
     * has done its work.
     */
    private ViewTreeObserver.OnGlobalLayoutListener treeObserverFullMainView,
            treeObserverHeaderLogo,
            treeObservermRlBanners,
            treeObserverhomeMenuViewParent;

    private FragmentActivity activity;
    private CustomViewPager mBannerViewPager;
    private RelativeLayout mRlBanners;
    private ScrollingPagerIndicator mIndicator;
    private LinearLayout llIndicatorParent;
    private CoordinatorLayout fullMainView;
    private RelativeLayout headerForGesture;
    private RelativeLayout homeMenuViewParent;
    private RelativeLayout topView;
    private LinearLayout homeMenuViewWrapper;
    private View header, headerContent,
            col1LineV = null,
            mBannerTop = null,
            mBannerBottom = null;
    private ImageView bkgHeaderIV;
    private TextView txtUserName;
    private Runnable runnable;

    private Handler handler;
    /**
     * Pause between automatic banner slides, in milliseconds. Per-banner values given in seconds
     * overwrite it. A banner value of 0 leaves it unchanged, so the last delay carries over from
     * slide to slide.
     */
    private int delayTimeBanner = 10000;

    /**
     * isBannerTransitionsSetUp stops the slide runnable from being posted twice.
     * isBannerTransitionsStopped records that onPause removed it, so onResume posts it again.
     * hasAppUpdated is set by the update receiver and consumed by handleUpgrade. forceShow comes
     * from the FORCE_SHOW argument and skips the initial fade-out.
     */
    private boolean isBannerTransitionsStopped = false,
            isBannerTransitionsSetUp = false,
            hasAppUpdated = false,
            forceShow = false;

    /**
     * Pixel heights captured by the layout listeners; each is 0 until measured, and
     * onMeasuredViews proceeds only when the main ones are positive. mainViewLblFontSize is kept 3
     * below the size actually applied to menu labels. mainViewLblMinFontSize bounds how far the
     * shrink step can go.
     */
    private int mainViewLblFontSize = 18,
            mainViewLblMinFontSize = 10,
            fullWindowHeight = 0,
            headerHeight = 0,
            brandLogoHeight = 0,
            brandLogoTopHeight = 0,
            brandLogoBottomHeight = 0,
            homeMenuParentHeight = 0,
            homeMenuWrapperHeight = 0,
            pageIndicatorHeight = 0,
            remainingSpaceHeight = 0;

    /**
     * Filled from Banner.getBannerList. Only the first banner's files, border flags and delay
     * decide the banner size, the border lines and the first wait. Every banner's own delay is
     * used as the pager moves onto it.
     */
    private ArrayList<Banner> mBannersList;
    private LinearLayout mainViewMenuItemsRow1,
            mainViewMenuItemsRow2;
    /**
     * mainViewLblTVs and mainViewButtons are indexed by menu row, 0 for the first row and 1 for
     * the second. mainViewMenuLabels holds every label in one flat list so that dark-mode
     * recoloring can walk them.
     */
    private List<List<TextView>> mainViewLblTVs;
    private ArrayList<ArrayList<LinearLayout>> mainViewButtons;
    private ArrayList<TextView> mainViewMenuLabels;
    private ImageViewPagerAdapter mBannerAdapter;
    private BroadcastReceiver onMsgAlertBadgeChange,
    onAppUpdated,
    onMsgImageClearCache,
    onMsgPdfReady;

    /**
     * The arguments bundle is set even when empty, so onCreate finds no FORCE_SHOW key and
     * forceShow stays false.
     */
    public static MainViewFragment newInstance() {
        Bundle b = new Bundle();
        MainViewFragment mainViewFragment = new MainViewFragment();
        mainViewFragment.setArguments(b);
        return mainViewFragment;
    }

    /**
     * Passing true makes setViews skip the fade-out, so the view stays visible while it is
     * measured and filled.
     */
    public static MainViewFragment newInstance(boolean forceShow) {
        Bundle b = new Bundle();
        MainViewFragment mainViewFragment = new MainViewFragment();
        b.putBoolean("FORCE_SHOW", forceShow);
        mainViewFragment.setArguments(b);
        return mainViewFragment;
    }

    /**
     * The lists and the handler exist before any view is built. onDestroyView nulls them, but
     * onCreateView recreates only the handler; the lists are replaced when branding and menus are
     * rebuilt. The no-argument Handler binds to the looper of the thread that constructs the
     * fragment.
     */
    public MainViewFragment() {
        mainViewButtons = new ArrayList<>();
        mainViewMenuLabels = new ArrayList<>();
        mBannersList = new ArrayList<>();
        mainViewLblTVs = new ArrayList<>();
        handler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getBoolean falls back to false when the key is missing.
        Bundle b = getArguments();
        if ( b != null ) {
            forceShow = b.getBoolean("FORCE_SHOW", false);
        }

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // parentView is assigned before setViews runs, because every child view is found through
        // it.
        parentView = inflater.inflate(R.layout.fragment_main_view, container, false);
        StartupActivity.setFontForContainer((ViewGroup) parentView);

        super.onCreateView(inflater, container, savedInstanceState);

        // activity was set in onAttach, which runs before onCreateView. When the view is recreated
        // after onDestroyView cleared it, it is taken from the host again.
        if (activity == null) {
            activity = getActivity();
        }
        if (handler == null) {
            handler = new Handler();
        }
        Lib.init(activity);

        // setViews registers layout listeners that later use onSwipeTouchListener and runnable.
        // Both are created below; the listeners fire on a later layout pass, after this method has
        // returned.
        setViews();

        // A right swipe opens the host's left menu and a left swipe closes it. Nothing happens
        // unless the host is a StartupActivity. The layout listeners attach this to
        // headerForGesture once heights are measured.
        onSwipeTouchListener = new OnSwipeTouchListener(activity){
            @Override
            public void onSwipeRight() {
                if(activity instanceof StartupActivity) {
                    ((StartupActivity) activity).openLeftMenu();
                }
            }
            @Override
            public void onSwipeLeft() {
                if(activity instanceof StartupActivity) {
                    ((StartupActivity) activity).closeLeftMenu();
                }
            }
        };

        // Moves the banner pager back and forth instead of wrapping around. With 3 banners it goes
        // 0, 1, 2, 1, 0, 1 and so on, flipping goingRight at each end. position and goingRight
        // live in this instance, so they restart whenever the view is recreated.
        runnable = new Runnable() {
            int position = 0;
            int goingRight = 1;

            public void run() {
                try {
                    // When any of these checks fails, the runnable does not post itself again.
                    // Sliding then stays stopped until setUpBannerTransitions posts it after a
                    // pause and resume, or after a new setup.
                    if(((Globals.bannerHeight > 0)) && (mBannerViewPager != null) && (mBannerViewPager.getAdapter() != null)
                            && (mBannersList.size() > 1)) {
                        // Starts from the page now shown, so a manual swipe changes the point the
                        // next automatic move starts from.
                        int pagePosition = mBannerViewPager.getCurrentItem();
                        if (goingRight == 1) {
                            if (pagePosition < mBannersList.size()-1) {
                                position = pagePosition+1;
                            }else{
                                position = pagePosition-1;
                                goingRight = 0;
                            }
                        }else{
                            if (pagePosition == 0) {
                                position = pagePosition+1;
                                goingRight = 1;
                            }else{
                                position = pagePosition-1;
                            }
                        }
                        mBannerViewPager.setCurrentItem(position, true);

                        // The next delay comes from the banner just moved to, given in seconds: a
                        // value of 8 waits 8000 ms. A value of 0 keeps the previous delay.
                        if (mBannersList.get(position).mAutoSlideDelaySec > 0) {
                            delayTimeBanner = mBannersList.get(position).mAutoSlideDelaySec * 1000;
                        }
                        // Re-posting itself chains the slides together; onPause removes the
                        // pending post.
                        handler.postDelayed(this, delayTimeBanner);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Fired by MSG_ALERT_BADGE_CHANGE; it copies Globals.sUnreadAlerts into the badge.
        onMsgAlertBadgeChange = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showAlertBadgeCount();
            }
        };

        // Drops Picasso's in-memory copies of the two logo URLs, so the next load of those URLs
        // fetches them again.
        onMsgImageClearCache = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Picasso.get().invalidate(Branding.backgroundImgBaseUrl + Branding.appLogoMain);
                Picasso.get().invalidate(Branding.backgroundImgBaseUrl + Branding.appLogoLowerBackground);
            }
        };

        // A missing or empty file name skips the PDF viewer. The progress indicator is removed in
        // every case.
        onMsgPdfReady = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CharSequence args = intent.getCharSequenceExtra("MSG_PDF_READY_FILENAME_ARG");
                String fileName = null;

                if(( args != null) && ( args.length() > 0)) {
                    fileName = String.valueOf(args);
                }

                if (fileName != null) {
                    Lib.showPdfViaIntent(activity, fileName);
                }

                Lib.RemoveProgress();
            }
        };

        // Only records that an update happened; onResume acts on it through handleUpgrade.
        onAppUpdated = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hasAppUpdated = true;
            }
        };

        // All four receivers use LocalBroadcastManager, so they get only intents broadcast through
        // it inside this process, the package-replaced action included. Each one is registered per
        // view here and unregistered in onDestroyView.
        IntentFilter msgPdfReadyIF = new IntentFilter("msgPdfFileReady");
        LocalBroadcastManager.getInstance(activity).registerReceiver(onMsgPdfReady, msgPdfReadyIF);

        IntentFilter iFilter = new IntentFilter("MSG_ALERT_BADGE_CHANGE");
        LocalBroadcastManager.getInstance(activity).registerReceiver(onMsgAlertBadgeChange, iFilter);

        IntentFilter imageCacheClearIF = new IntentFilter("IMAGE_CACHE_CLEAR");
        LocalBroadcastManager.getInstance(activity).registerReceiver(onMsgImageClearCache, imageCacheClearIF);

        IntentFilter packageReplaced = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
        LocalBroadcastManager.getInstance(activity).registerReceiver(onAppUpdated, packageReplaced);

        return parentView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // A context that is not a FragmentActivity leaves activity unset; onCreateView then falls
        // back to getActivity().
        if (context instanceof FragmentActivity) {
            this.activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDestroyView(){
        // Receivers are unregistered first, while activity is still non-null for
        // LocalBroadcastManager.getInstance.
        LocalBroadcastManager.getInstance( activity).unregisterReceiver(onMsgAlertBadgeChange);
        LocalBroadcastManager.getInstance( activity).unregisterReceiver(onMsgPdfReady);
        LocalBroadcastManager.getInstance( activity).unregisterReceiver(onMsgImageClearCache);
        LocalBroadcastManager.getInstance( activity).unregisterReceiver(onAppUpdated);

        // Detaches any layout listeners still pending, in case the view goes away before measuring
        // has finished.
        bkgHeaderIV.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserverHeaderLogo);
        fullMainView.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserverFullMainView);
        mRlBanners.getViewTreeObserver().removeOnGlobalLayoutListener(treeObservermRlBanners);
        homeMenuViewParent.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserverhomeMenuViewParent);

        // Every view, listener and list reference is dropped so the fragment no longer holds the
        // old view tree. Layout callbacks that still arrive check some of these fields for null.
        header = null;
        headerContent = null;
        headerForGesture = null;
        mBannerViewPager = null;
        mRlBanners = null;
        mIndicator = null;
        llIndicatorParent = null;
        mainViewMenuItemsRow1 = null;
        mainViewMenuItemsRow2 = null;
        mAlertBadge = null;
        txtUserName = null;
        fullMainView = null;
        bkgHeaderIV = null;
        homeMenuViewParent = null;
        homeMenuViewWrapper = null;
        col1LineV = null;
        mBannerTop = null;
        mBannerBottom = null;
        mBannersList = null;
        mainViewLblTVs = null;
        mainViewButtons = null;
        mainViewMenuLabels = null;
        mBannerAdapter = null;
        // onCreateView recreates handler. onPause runs before this method and has already removed
        // the pending slide.
        handler = null;
        onSwipeTouchListener = null;
        runnable = null;
        treeObserverFullMainView = null;
        treeObserverHeaderLogo = null;
        treeObservermRlBanners = null;
        treeObserverhomeMenuViewParent = null;
        onMsgAlertBadgeChange = null;
        onMsgImageClearCache = null;
        onMsgPdfReady = null;
        onAppUpdated = null;
        parentView = null;
        activity = null;
        topView = null;

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // After an app update, handleUpgrade rebuilds the views and returns true. The normal
        // restart below is then skipped, because that rebuild sets up the banners and the badge
        // itself.
        if (!handleUpgrade()) {
            // Restarts only the sliding that onPause stopped. The first slide after creation is
            // posted by initBanner instead.
            if (isBannerTransitionsStopped) {
                setUpBannerTransitions();
                isBannerTransitionsStopped = false;
            }
            showAlertBadgeCount();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // handler is null after onDestroyView. Clearing isBannerTransitionsSetUp lets
        // setUpBannerTransitions post the runnable again on resume.
        if (handler != null) {
            handler.removeCallbacks(runnable);
            isBannerTransitionsStopped = true;
            isBannerTransitionsSetUp = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the night-mode bits are compared. An undefined mode leaves the colors as they are.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        switch (nightModeFlags)
        {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                handleDarkMode();
                break;
        }
    }

    /**
     * Reapplies, through CustomColor, the background colors that setBrandingImagesAndColors set,
     * together with image tints and alpha. It runs on night-mode changes and after each fade-in.
     * The outer catch prints any exception, and every step after the failing one is skipped.
     */
    private void handleDarkMode() {
        try {
            StartupActivity.setColorToImages(homeMenuViewParent);

            StartupActivity.setColorToImage(parentView.findViewById(R.id.img_user));

            StartupActivity.setColorToImage( parentView.findViewById(R.id.hamburgerImageId) );

            StartupActivity.setAlphaToImages((ViewGroup) parentView.findViewById(R.id.toolbar));

            StartupActivity.setAlphaToImages((ViewGroup) parentView.findViewById(R.id.rl_banners));

            StartupActivity.setAlphaToImage(bkgHeaderIV);

            fullMainView.setBackgroundColor( CustomColor.make(Branding.mainViewBottomBackgroundColor).getLightColor());
            topView.setBackgroundColor( CustomColor.make(Branding.mainViewTopBackgroundColor).getLightColor());
            header.setBackgroundColor( CustomColor.make(Branding.mainViewTopBackgroundColor).getLightColor());

            // The badge exists only when a menu action starts with alert. The user name color is
            // refreshed only in that case as well.
            if(mAlertBadge != null) {
                CustomDrawable bgLabel = null;
                // The badge background is replaced only if building the drawable succeeded;
                // otherwise the previous background stays.
                try {
                    bgLabel = new CustomDrawable( CustomColor.make(ContextCompat.getColor(activity, R.color.darkRed)).getLightColor(), Lib.converDpToPixel(activity, 25), Lib.converDpToPixel(activity, 25), Lib.converDpToPixel(activity, 25));
                } catch (Exception e){
                    e.printStackTrace();
                }

                if( bgLabel != null) {
                    mAlertBadge.setBackground(bgLabel);
                }
                mAlertBadge.setTextColor(CustomColor.make(Color.WHITE).getWhiteColor());
                txtUserName.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
            }

            if( mainViewMenuLabels != null && mainViewMenuLabels.size() > 0) {
                for( TextView tv : mainViewMenuLabels) {
                    if( tv != null) {
                        // A text color of 0 means no branded label color, so labels fall back to
                        // the accent color, the same rule createMainIconItem uses.
                        if (Branding.appMainViewTextColor != 0) {
                            tv.setTextColor(CustomColor.make(Branding.appMainViewTextColor).getDarkColor());
                        } else {
                            tv.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumes the update flag once. It is cleared before rebuilding, so a later resume takes the
     * normal path.
     */
    private boolean handleUpgrade() {
        if (hasAppUpdated) {
            hasAppUpdated = false;
            Lib.init(activity);
            setViews();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The order matters. View lookups come first because branding and menu building write into
     * those views. The layout listeners are added last so that they measure the branded, filled
     * layout.
     */
    private void setViews() {
        header = parentView.findViewById(R.id.toolbar);
        headerContent = parentView.findViewById(R.id.toolbar_content);
        headerForGesture = parentView.findViewById(R.id.rl_header_remaining);
        mBannerViewPager = (CustomViewPager) parentView.findViewById(R.id.view_pager);
        mRlBanners = parentView.findViewById(R.id.bannerRL);
        mIndicator = (ScrollingPagerIndicator) parentView.findViewById(R.id.indicator);
        llIndicatorParent = parentView.findViewById(R.id.ll_indicator_parent);
        mainViewMenuItemsRow1 = parentView.findViewById(R.id.row1LL);
        mainViewMenuItemsRow2 = parentView.findViewById(R.id.row2LL);
        fullMainView = parentView.findViewById(R.id.cl_full_main_view);
        bkgHeaderIV = parentView.findViewById(R.id.bkg_header);
        homeMenuViewParent = parentView.findViewById(R.id.rl_main_menu_parent);
        homeMenuViewWrapper = parentView.findViewById(R.id.ll_main_view_wrapper);
        txtUserName = (TextView) parentView.findViewById(R.id.txt_user_name);
        topView = parentView.findViewById(R.id.rl_top);

        // Hides the whole view at once (0 ms), so it can be measured and sized before fadeIn
        // brings it back.
        if (!forceShow) {
            startFadeAnimation();
        }

        setBrandingImagesAndColors();

        // Resetting these makes the listeners measure afresh and lets initBanner post the slide
        // runnable again after a rebuild.
        brandLogoHeight = 0;
        isBannerTransitionsSetUp = false;

        // Waits for a layout pass in which the window, header, menu parent and wrapper heights are
        // all positive, then removes itself. The logo height may still be 0 at that point. If so,
        // onMeasuredViews does nothing and the logo listener below completes the measurement.
        treeObserverFullMainView = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Still registered after onDestroyView when the view was already detached.
                if (headerForGesture == null) return;
                headerForGesture.setOnTouchListener(onSwipeTouchListener);
                fullWindowHeight = fullMainView.getHeight();
                headerHeight = header.getHeight();
                brandLogoHeight = bkgHeaderIV.getHeight();
                homeMenuParentHeight = homeMenuViewParent.getHeight();
                homeMenuWrapperHeight = homeMenuViewWrapper.getHeight();
                brandLogoTopHeight = parentView.findViewById(R.id.view_brand_top).getHeight();
                brandLogoBottomHeight = parentView.findViewById(R.id.view_brand_bottom).getHeight();
                pageIndicatorHeight = llIndicatorParent.getHeight();
                if((fullWindowHeight > 0) && (headerHeight > 0) && (homeMenuWrapperHeight > 0) && (homeMenuParentHeight > 0)){
                    onMeasuredViews();
                    if( fullMainView != null) {
                        fullMainView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        };
        fullMainView.getViewTreeObserver().addOnGlobalLayoutListener(treeObserverFullMainView);

        // Re-reads every height, skipping views already nulled. It calls onMeasuredViews once the
        // logo has a height, then removes itself. When both listeners see all heights positive,
        // onMeasuredViews runs from each of them.
        treeObserverHeaderLogo = new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                try{
                    if( bkgHeaderIV != null) {
                        brandLogoHeight = bkgHeaderIV.getHeight();
                    }
                    if( fullMainView != null) {
                        fullWindowHeight = fullMainView.getHeight();
                    }
                    if( header != null) {
                        headerHeight = header.getHeight();
                    }
                    if( homeMenuViewParent != null) {
                        homeMenuParentHeight = homeMenuViewParent.getHeight();
                    }
                    if( homeMenuViewWrapper != null) {
                        homeMenuWrapperHeight = homeMenuViewWrapper.getHeight();
                    }
                    brandLogoTopHeight = parentView.findViewById(R.id.view_brand_top).getHeight();
                    brandLogoBottomHeight = parentView.findViewById(R.id.view_brand_bottom).getHeight();
                    pageIndicatorHeight = llIndicatorParent.getHeight();
                }catch (Exception e) {
                    e.printStackTrace();
                }

                if (brandLogoHeight > 0) {
                    onMeasuredViews();
                    if( bkgHeaderIV != null) {
                        bkgHeaderIV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        };
        bkgHeaderIV.getViewTreeObserver().addOnGlobalLayoutListener(treeObserverHeaderLogo);
    }

    /**
     * Works out the vertical room left for banners. Example: window 2000, header 150, logo 400,
     * spacers 40 and 40, and menu wrapper 600 leave 2000 - 1230 = 770 px. The page indicator
     * height is not subtracted here.
     */
    private void onMeasuredViews() {
        if ((fullWindowHeight > 0) && (headerHeight > 0) && (homeMenuWrapperHeight > 0) &&
                (homeMenuParentHeight > 0) && (brandLogoHeight > 0)) {
            // Attached here as well because this path can run from the logo listener, which does
            // not attach it itself.
            headerForGesture.setOnTouchListener(onSwipeTouchListener);
            int spaceHeight = headerHeight + brandLogoHeight + brandLogoTopHeight + brandLogoBottomHeight + homeMenuWrapperHeight;
            remainingSpaceHeight = fullWindowHeight - spaceHeight;
            initBanner( 1);
        }
    }

    /**
     * Everything runs in one try block, so a failure at any step stops all later steps, menu
     * building included.
     */
    private void setBrandingImagesAndColors(){
        try {
            //logo and branding
            String logoUrl = Branding.backgroundImgBaseUrl + Branding.appLogoMain;
            Lib.loadImage(bkgHeaderIV, logoUrl);
            Lib.loadImage((ImageView) parentView.findViewById(R.id.bkg_lower), Branding.backgroundImgBaseUrl + Branding.appLogoLowerBackground);

            ImageView iv_user = (ImageView) parentView.findViewById(R.id.img_user);

            ImageView iv_hamburger = (ImageView) parentView.findViewById(R.id.hamburgerImageId);

            // Host-side status bar, menus, fonts, dark-mode check and crash info run only when the
            // host is a StartupActivity.
            if( getActivity() != null && getActivity() instanceof StartupActivity) {
                StartupActivity activity = (StartupActivity) getActivity();

                activity.changeStatusBarColor();

                activity.setUpBottomAndLeftMenu();

                StartupActivity.setFontForContainer((ViewGroup) parentView);

                activity.checkForDefaultDarkMode();

                activity.addCustomInfoToCrashlytics();
            }

            headerContent.setBackgroundColor(Branding.appTopToolbarColor);

            ImageViewCompat.setImageTintList(iv_hamburger, ColorStateList.valueOf(Branding.appAccentColor));
            ImageViewCompat.setImageTintList(iv_user, ColorStateList.valueOf(Branding.appDefaultColorDark));

            txtUserName.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());

            fullMainView.setBackgroundColor( CustomColor.make(Branding.mainViewBottomBackgroundColor).getLightColor());
            topView.setBackgroundColor( CustomColor.make(Branding.mainViewTopBackgroundColor).getLightColor());
            header.setBackgroundColor( CustomColor.make(Branding.mainViewTopBackgroundColor).getLightColor());

            txtUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // A null or blank user name keeps whatever text the layout already had.
            if (Globals.userName != null && Globals.userName.trim().length() > 0) {
                txtUserName.setText(Globals.userName);
            }

            // Stored 3 below the branded size because labels are set to mainViewLblFontSize + 3,
            // so they start at Branding.mainViewFontSize.
            mainViewLblFontSize = Branding.mainViewFontSize - 3;

            // With zero or one banner, the indicator row is collapsed to height 0.
            // setUpBannerTransitions restores wrap_content when there are more banners.
            mBannersList = Banner.getBannerList();
            if (mBannersList == null || mBannersList.size() <= 1) {
                Lib.setLayoutHeight(llIndicatorParent, 0);
            }

            // Old buttons are removed only when Branding.appMenus is non-null, before the new
            // items are added.
            processServerMenus();

            setMainViewMenuItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses which of the first banner's files to show and at what size. The result goes to
     * Globals.bannerWidth, bannerHeight and bannerPosition for the adapter, and a bannerHeight of
     * 0 at the end means no banner is shown.
     */
    private void initBanner( int s) {
        try {
            Globals.bannerWidth = Lib.getWidth(activity.getWindowManager().getDefaultDisplay());
            Globals.bannerHeight = 0;
            Globals.bannerPosition = 0;
            int margin = Lib.converDpToPixel(activity, 24);

            //Find banner with max height
            if( mBannersList != null && mBannersList.size() > 0) {
                if( mBannersList.get(0).mFiles != null) {
                    int savedHeightDiff = 0;
                    ArrayList<Files> files = mBannersList.get(0).mFiles;
                    for( int x = 0; x < files.size(); x++) {
                        Files f = files.get(x);
                        // Scales each file to the display width. Width 1080 and a 1200x560 file
                        // give ratio 0.9 and h 504. If the 24 dp margin is 72 px and 770 px
                        // remain, 504 + 72 < 770, so the difference 266 is a candidate. The
                        // fitting file with the smallest difference wins, and ties go to the later
                        // file.
                        double ratio = 1.0 / ((double) f.mBannerWidth / (double) Globals.bannerWidth);
                        int h = (int) ((double) f.mBannerHeight * ratio);
                        if( (h + margin) < remainingSpaceHeight) {
                            int heightDiff = remainingSpaceHeight - h;
                            if((heightDiff <= savedHeightDiff) || (savedHeightDiff == 0)) {
                                savedHeightDiff = heightDiff;
                                Globals.bannerHeight = h;
                                Globals.bannerPosition = x;
                            }
                        }
                    }
                }else{
                    // Without files, a fixed proportion of the width is used: width 1080 gives h
                    // 504. It is kept only if it fits together with the margin.
                    int h = (int) ((double) Globals.bannerWidth * 0.4666666666666667);
                    if( (h + margin) < remainingSpaceHeight) {
                        Globals.bannerHeight = h;
                    }
                }
            }

            // A second pass runs when nothing fit by width and more than 200 dp remain; each file
            // is then scaled to height remaining minus margin. Example: 770 remaining and a 72
            // margin give a target of 698. A 1000x600 file grows to w 1163, too wide for 1080,
            // while a 1000x800 file gives w 872 and is chosen with a difference of 208.
            if( Globals.bannerHeight == 0 && remainingSpaceHeight > Lib.converDpToPixel(activity, 200)) {
                if( mBannersList != null && mBannersList.size() > 0) {
                    if( mBannersList.get(0).mFiles != null) {
                        int savedWidthDiff = 0;
                        int screenWidth = Globals.bannerWidth;
                        ArrayList<Files> files = mBannersList.get(0).mFiles;
                        for( int x = 0; x < files.size(); x++) {
                            Files f = files.get(x);
                            double ratio = 1.0 / ((double) f.mBannerHeight / (double) (remainingSpaceHeight - margin));
                            int w = (int) ((double) f.mBannerWidth * ratio);
                            if( (w < screenWidth )) {
                                int widthDiff = screenWidth - w;
                                if((widthDiff <= savedWidthDiff) || (savedWidthDiff == 0)) {
                                    savedWidthDiff = widthDiff;
                                    // Globals.bannerWidth is overwritten inside this loop, so each
                                    // later file is compared with the screen width kept in
                                    // screenWidth.
                                    Globals.bannerWidth = w;
                                    Globals.bannerPosition = x;
                                    Globals.bannerHeight = remainingSpaceHeight - margin;
                                }
                            }
                        }
                    }
                }
            }

            // A positive height means some banner fits. The adapter then gets the list and the
            // chosen size, sliding starts, and the menu paddings wait for the banner area's next
            // layout. Otherwise the paddings are set right away from the stored heights.
            if (Globals.bannerHeight > 0) {
                mBannerAdapter = new ImageViewPagerAdapter(getChildFragmentManager(), mRlBanners);
                mBannerViewPager.setAdapter(mBannerAdapter);

                mBannerAdapter.setBannersList(mBannersList, Globals.bannerHeight, Globals.bannerWidth, Globals.bannerPosition);

                setUpBannerTransitions();
                setNewMeasurementsToMainMenu();
            } else {
                setNewMeasurementsToMainMenuNoBanner();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Spreads the menu parent's free height as padding: a third above and a sixth below row 0,
     * mirrored for row 1. Example: parent 900, wrapper 600 and a visible 30 px indicator leave
     * 270, so vUp is 90 and vDown is 45. The listener then removes itself.
     */
    private void setNewMeasurementsToMainMenu() {
        //create a viewtree observer and wait for the menu rows to render, so we can set paddings
        treeObservermRlBanners = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    if (bkgHeaderIV != null) {
                        brandLogoHeight = bkgHeaderIV.getHeight();
                    }
                    if (header != null) {
                        headerHeight = header.getHeight();
                    }
                    if (homeMenuViewParent != null) {
                        homeMenuParentHeight = homeMenuViewParent.getHeight();
                    }
                    if (homeMenuViewWrapper != null) {
                        homeMenuWrapperHeight = homeMenuViewWrapper.getHeight();
                    }

                    // This local shadows the field, so the field keeps its earlier value.
                    int pageIndicatorHeight = 0;
                    if (llIndicatorParent != null) {
                        pageIndicatorHeight = llIndicatorParent.getHeight();
                    }

                    int occupiedSpace = homeMenuWrapperHeight;
                    if ((llIndicatorParent != null) && (llIndicatorParent.getVisibility() == View.VISIBLE)) {
                        occupiedSpace = homeMenuWrapperHeight + pageIndicatorHeight;
                    }

                    int mainMenuFreeVerticalSpace = homeMenuParentHeight - occupiedSpace;

                    int vUp = (mainMenuFreeVerticalSpace / 3);
                    int vDown = ((mainMenuFreeVerticalSpace / 3) / 2);

                    //set paddings to main menu buttons
                    if ((mainViewButtons != null) && (mainViewButtons.size() > 0)) {
                        for (int x = 0; x < mainViewButtons.size(); x++) {
                            ArrayList<LinearLayout> rows = mainViewButtons.get(x);
                            if ((rows != null) && (rows.size() > 0)) {
                                for (LinearLayout v : rows) {
                                    if (x == 0) {
                                        v.setPadding(0, vUp, 0, vDown);
                                    } else if (x == 1) {
                                        v.setPadding(0, vDown, 0, vUp);
                                    }
                                }
                            }
                        }
                    }

                    if (mRlBanners != null) {
                        mRlBanners.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sits outside the try, so the view fades in and onReady is delivered even when a
                // measurement throws.
                finishFadeAnimation();
            }
        };
        mRlBanners.getViewTreeObserver().addOnGlobalLayoutListener(treeObservermRlBanners);
    }

    /**
     * Uses the same padding split as the banner path, but with the heights the measuring listeners
     * stored, since no further layout pass is awaited.
     */
    private void setNewMeasurementsToMainMenuNoBanner() {
        int occupiedSpace = homeMenuWrapperHeight;
        if (llIndicatorParent.getVisibility() == View.VISIBLE) {
            occupiedSpace = homeMenuWrapperHeight + pageIndicatorHeight;
        }

        int mainMenuFreeVerticalSpace = homeMenuParentHeight - occupiedSpace;

        int vUp = (mainMenuFreeVerticalSpace / 3);
        int vDown = ((mainMenuFreeVerticalSpace / 3) / 2);

        //set paddings to main menu buttons
        if ((mainViewButtons != null) && (mainViewButtons.size() > 0)) {
            for( int x = 0; x < mainViewButtons.size(); x++) {
                ArrayList<LinearLayout> rows = mainViewButtons.get(x);
                if ((rows != null) && (rows.size() > 0)) {
                    for (LinearLayout v : rows) {
                        if( x == 0) {
                            v.setPadding(0, vUp, 0, vDown);
                        } else if( x == 1) {
                            v.setPadding(0, vDown, 0, vUp);
                        }
                    }
                }
            }
        }

        finishFadeAnimation();
    }

    private void setUpBannerTransitions() {
        try {
            // Posts the runnable only once per setup, so repeated calls do not stack timers. The
            // first delay comes from the first banner in seconds; if there are no banners or its
            // value is 0, the last delay is used, 10000 ms at first.
            if (!isBannerTransitionsSetUp) {
                if (mBannersList != null && mBannersList.size() != 0 && mBannersList.get(0).mAutoSlideDelaySec > 0) {
                    delayTimeBanner = mBannersList.get(0).mAutoSlideDelaySec * 1000;
                }
                handler.postDelayed(runnable, delayTimeBanner);
                isBannerTransitionsSetUp = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //create border line top
        try {
            // Border lines are 5 dp strips added to the banner container at the pager's top or
            // bottom edge, at most once per view, when the first banner's flag equals 1. Their
            // color is formatted as hex from the first three entries of mBorderLineBottomColor:
            // 255, 128, 0 give #ff8000.
            if (mBannerTop == null) {
                if (mBannersList != null && mBannersList.size() > 0 && mBannersList.get(0).mBorderLineTop == 1) {
                    mBannerTop = new View(activity);
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            Lib.convertDpToPixel(activity, 5.0F));

                    p.addRule(RelativeLayout.ALIGN_TOP, mBannerViewPager.getId());
                    String hexColor = String.format("#%02x%02x%02x", mBannersList.get(0).mBorderLineBottomColor.get(0), mBannersList.get(0).mBorderLineBottomColor.get(1), mBannersList.get(0).mBorderLineBottomColor.get(2));
                    mBannerTop.setBackgroundColor(Color.parseColor(hexColor));
                    mBannerTop.setLayoutParams(p);
                    mRlBanners.addView(mBannerTop);
                }
            }
            // The bottom line follows the same rules as the top line, aligned with ALIGN_BOTTOM.
            if (mBannerBottom == null) {
                if (mBannersList != null && mBannersList.size() > 0 && mBannersList.get(0).mBorderLineBottom == 1) {
                    mBannerBottom = new View(activity);
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            Lib.convertDpToPixel(activity, 5.0F));

                    p.addRule(RelativeLayout.ALIGN_BOTTOM, mBannerViewPager.getId());
                    String hexColor = String.format("#%02x%02x%02x", mBannersList.get(0).mBorderLineBottomColor.get(0), mBannersList.get(0).mBorderLineBottomColor.get(1), mBannersList.get(0).mBorderLineBottomColor.get(2));
                    mBannerBottom.setBackgroundColor(Color.parseColor(hexColor));
                    mBannerBottom.setLayoutParams(p);
                    mRlBanners.addView(mBannerBottom);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //show indicator
        try {
            // The indicator is attached only when there are at least two banners and the pager has
            // an adapter, which initBanner sets before calling this.
            if (mBannersList != null && mBannersList.size() > 1 && mBannerViewPager != null && mBannerAdapter != null && mBannerViewPager.getAdapter() != null) {
                Lib.setLayoutHeight(llIndicatorParent, ViewGroup.LayoutParams.WRAP_CONTENT);
                mIndicator.setSelectedDotColor(Branding.appAccentColor);
                mIndicator.attachToPager(mBannerViewPager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processServerMenus() {
        if (Branding.appMenus != null) {
            if (mainViewMenuItemsRow1 != null) {
                mainViewMenuItemsRow1.removeAllViews();
            }

            if (mainViewMenuItemsRow2 != null) {
                mainViewMenuItemsRow2.removeAllViews();
            }
        }
    }

    /**
     * Reads the home menu as an array of rows: element 0 fills the first row and element 1 the
     * second, and any further rows are ignored. The menu comes from the main key, or else from the
     * subapp main array inside the bottomButton menu.
     */
    private void setMainViewMenuItems() {
        try {
            JSONArray items, items2 = null, items3 = null;

            if (Globals.hasAppMenusObjectForKey("main")) {
                items = Globals.getAppMenusArrayForKey("main");
            } else {
                JSONObject bottomBtnMenu = Globals.getAppMenusObjectForKey("bottomButton");
                if ((bottomBtnMenu != null) && bottomBtnMenu.has("subapp")) {
                    items = bottomBtnMenu.getJSONObject("subapp").getJSONArray("main");
                } else {
                    items = null;
                }
            }

            if ((items != null) && (items.length() > 0)) {
                boolean twoLineLabels = false;

                // A missing or non-array row leaves items2 or items3 null, and the exception is
                // discarded.
                try {
                    items2 = items.getJSONArray(0);
                } catch (Exception e) {
                }

                try {
                    items3 = items.getJSONArray(1);
                } catch (Exception e) {
                }

                boolean hasSecondRow = false;

                if ((items3 != null) && (items3.length() > 0)) {
                    hasSecondRow = true;
                }

                boolean showGrid = Branding.ShowMainViewLines;

                // If any label in either row holds a line break, every label is laid out on two
                // lines so the rows stay aligned.
                if (items2 != null) {
                    twoLineLabels = verifyIfLabels2Lines(items2);
                }
                if (items3 != null) {
                    twoLineLabels = twoLineLabels || verifyIfLabels2Lines(items3);
                }

                // New lists replace the old ones. Each row's button list is added before
                // createMenuItems because createMainIconItem reads it by row index.
                mainViewLblTVs = new ArrayList<>();
                mainViewButtons = new ArrayList<>();
                mainViewMenuLabels = new ArrayList<>();

                if (items2 != null) {
                    ArrayList<LinearLayout> btnArray = new ArrayList<>();
                    mainViewButtons.add(btnArray);
                    createMenuItems( items2, 0, twoLineLabels, showGrid, hasSecondRow);
                }

                if (items3 != null) {
                    ArrayList<LinearLayout> btnArray = new ArrayList<>();
                    mainViewButtons.add(btnArray);
                    createMenuItems( items3, 1, twoLineLabels, showGrid, hasSecondRow);
                }

                if (!twoLineLabels) {
                    //Force labels to 1 line.
                    //Once laid out, shrink the label font while the measured label heights differ.

                    treeObserverhomeMenuViewParent = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (mainViewLblTVs != null) {
                                int minWidth = Integer.MAX_VALUE, maxWidth = 0;

                                for (int r = 0; r < mainViewLblTVs.size(); r++) {
                                    for (int x = 0; x < mainViewLblTVs.get(r).size(); x++) {
                                        int measuredWidth = Lib.getTextHeightTv(mainViewLblTVs.get(r).get(x));

                                        if (measuredWidth > maxWidth) {
                                            maxWidth = measuredWidth;
                                        }

                                        if (measuredWidth < minWidth) {
                                            minWidth = measuredWidth;
                                        }

                                        if (maxWidth > minWidth) { //reduce 1 font pixel until height between max and min is 0.
                                            // The floor check: labels at 11 sp can step down to
                                            // 10, and labels already at 10 sp stay as they are.
                                            if ((mainViewLblFontSize + 3) > mainViewLblMinFontSize) { //do not set font size less then mainViewLblMinFontSize
                                                // Labels are created at mainViewLblFontSize + 3, and
                                                // the step keeps that offset. With a branding font
                                                // size of 18, labels start at 18 sp and this step
                                                // sets them to 17 sp.
                                                mainViewLblFontSize--;

                                                for (int a = 0; a < mainViewLblTVs.size(); a++) {
                                                    for (int b = 0; b < mainViewLblTVs.get(a).size(); b++) {
                                                        mainViewLblTVs.get(a).get(b).setTextSize(TypedValue.COMPLEX_UNIT_SP, mainViewLblFontSize + 3);
                                                    }
                                                }

                                                homeMenuViewParent.requestLayout();

                                                if (homeMenuViewParent != null) {
                                                    homeMenuViewParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                }
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                            if (homeMenuViewParent != null) {
                                homeMenuViewParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    };
                    homeMenuViewParent.getViewTreeObserver().addOnGlobalLayoutListener(treeObserverhomeMenuViewParent);
                }

                // The badge text and visibility are refreshed, since a new badge view may have
                // just been created.
                showAlertBadgeCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true as soon as one label in the row contains a newline. A malformed item ends the
     * scan, and the row then counts as single-line unless an earlier item matched.
     */
    private boolean verifyIfLabels2Lines( JSONArray items) {
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject obj = items.getJSONObject(i);

                if (getLabel( obj).contains("\n")) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Precedence: the English text comes first, replaced by an entry for the current language or
     * else by a string resolved from KEY. Example: {en: Home, KEY: menu_home} on another language
     * drops Home and resolves menu_home, and an empty result shows the key itself. Without a label
     * object, the result is an empty string.
     */
    private String getLabel( JSONObject obj) {
        String label = "";
        String defaultLabel = "";
        try {
            JSONObject labels = obj.getJSONObject("label");
            if (labels.has("en")) {
                defaultLabel = labels.getString("en");
                label = defaultLabel;
            }

            String lang = Lib.getLanguage();
            if (labels.has(lang)) {
                label = labels.getString(lang);
            } else if (labels.has("KEY")) {
                String key = labels.getString("KEY");

                int resId = -1;
                try {
                    // getIdentifier returns 0 when no string resource has this name, and the check
                    // below treats that as missing.
                    resId = getResources().getIdentifier(key, "string", activity.getPackageName());
                } catch (Exception exp) {
                    exp.printStackTrace();
                }

                if (resId < 1) {
                    //string not exists in locale xml files
                    label = LocStringUtil.getString(key);
                } else {
                    //prefer the localized string for the key, fall back to the string resource
                    String labelTmp = LocStringUtil.getString(key, true);
                    if (!labelTmp.equals("")) {
                        label = labelTmp;
                    } else {
                        label = getString(resId);
                    }
                }

                if (label.isEmpty()) {
                    label = labels.getString("KEY");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return label;
    }

    /**
     * Appends one label list per call. setMainViewMenuItems calls it for row 0 before row 1, so
     * after both calls index 0 holds the first row's labels and index 1 the second's.
     */
    private void createMenuItems( JSONArray items, int currentLine, boolean twoLineLabels, boolean showGrid, boolean hasSecondRow) {
        try {
            TextView itemTV;
            mainViewLblTVs.add(new ArrayList<TextView>());

            int itemsCount = items.length();
            for (int i = 0; i < items.length(); i++) {
                JSONObject obj = items.getJSONObject(i);
                itemTV = createMainIconItem( currentLine, i, obj, twoLineLabels, showGrid, hasSecondRow, itemsCount);

                mainViewLblTVs.get(currentLine).add(itemTV);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one button: an icon sized to the screen, an optional alert badge, a label and grid
     * separators. It adds the button to the row for currentLine, records it, wires its click and
     * returns the label. One try covers the fields in order, so a missing icon also leaves action,
     * subaction, options and argument at their defaults.
     */
    private TextView createMainIconItem( int currentLine, int currentCol, JSONObject obj, boolean twoLineLabels, boolean showGrid, boolean hasSecondRow, int itemsCount) {
        String label = "";
        String argument = "";
        String action = "";
        String subaction = "";
        String iconUrl = "";
        JSONObject options = null;

        LinearLayout.LayoutParams menuItemLP, labelLP;
        RelativeLayout.LayoutParams mainViewIconRbIL;
        RelativeLayout icon_wrapper;

        // The branded font asset is loaded again for every item.
        Typeface tf = Typeface.createFromAsset(activity.getAssets(), Branding.mainViewFont);

        int w = Lib.getWidth(activity.getWindowManager().getDefaultDisplay());

        try {
            label = getLabel( obj);

            // Labels without a line break get a trailing one, so every label takes two lines when
            // any of them does.
            if (twoLineLabels && !label.contains("\n")) {
                label = label + "\n";
            }

            iconUrl = Branding.backgroundImgBaseUrl + obj.getString("icon");

            action = obj.getString("action");

            subaction = obj.getString("subaction");

            options = obj.getJSONObject("options");

            if (obj.has("argument")) {
                argument = obj.getString("argument");
            }
        } catch (Exception exp) {
        }

        LinearLayout row = null;
        if (currentLine == 0) {
            row = mainViewMenuItemsRow1;
        } else if (currentLine == 1) {
            row = mainViewMenuItemsRow2;
        }

        //null for any row beyond the second
        if (row != null) {
            row.setVisibility(View.VISIBLE);

            ArrayList<LinearLayout> btnArray = mainViewButtons.get(currentLine);
            LinearLayout icon = new LinearLayout(getContext());
            menuItemLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            icon.setLayoutParams(menuItemLP);
            icon.setGravity(Gravity.CENTER);
            icon.setOrientation(LinearLayout.VERTICAL);

            ImageView iv = new ImageView(activity);

            //avoid dark mode. Keep usual background
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                iv.setForceDarkAllowed(false);
            }

            iv.setId(R.id.iv_icon_main_view);
            // mAlertBadge is overwritten for each action starting with alert, so only the last
            // badge created is updated later.
            if (action.startsWith("alert")) {
                mAlertBadge = new TextView(activity);
                mAlertBadge.setId(R.id.alert_bubble);
                mAlertBadge.setText("0");
                mAlertBadge.setTextColor(Color.WHITE);
                mAlertBadge.setTypeface(tf, Typeface.BOLD);
                mAlertBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                //avoid dark mode. Keep usual background
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mAlertBadge.setForceDarkAllowed(false);
                }

                mAlertBadge.setGravity(Gravity.CENTER);
                mAlertBadge.setVisibility(View.INVISIBLE);

                mainViewIconRbIL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The negative left margin pulls the badge 25 dp back over the icon's right edge.
                // The top margin is twice Branding.alertIconTopMargin plus 2 dp.
                mainViewIconRbIL.setMargins(-Lib.converDpToPixel(activity, 25), Branding.alertIconTopMargin + Branding.alertIconTopMargin + Lib.converDpToPixel(activity, 2), 0, 0);
                mainViewIconRbIL.addRule(RelativeLayout.RIGHT_OF, iv.getId());

                icon_wrapper = new RelativeLayout(activity);
                icon_wrapper.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));

                RelativeLayout.LayoutParams iv_imgLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                iv_imgLP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                iv.setLayoutParams(iv_imgLP);

                icon.addView(icon_wrapper);

                icon_wrapper.addView(iv);
                icon_wrapper.addView(mAlertBadge, mainViewIconRbIL);
            } else {
                icon.addView(iv);
            }

            // Icons take 80% of the screen width split in three: width 1080 gives square icons of
            // 288 px, however many items the row has.
            double iconWidth = w;
            iconWidth = (iconWidth * 0.8) / 3;
            int iconWidthPixels = (int) iconWidth;
            Lib.setLayoutSize(iv, iconWidthPixels, iconWidthPixels);

            Lib.loadImage( iv, iconUrl);

            TextView menuLabel = new TextView(activity);
            labelLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            menuLabel.setTypeface(tf, Typeface.BOLD);

            if (Branding.appMainViewTextColor != 0) {
                menuLabel.setTextColor( CustomColor.make(Branding.appMainViewTextColor).getDarkColor());
            } else {
                menuLabel.setTextColor( CustomColor.make(Branding.appAccentColor).getLightColor());
            }

            menuLabel.setGravity(Gravity.CENTER);
            menuLabel.setText(label);
            menuLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainViewLblFontSize + 3);
            menuLabel.setPadding( 0, Lib.converDpToPixel(activity, 5), 0, 0);

            // Second-row labels also get 5 dp below them when two rows exist.
            if ((hasSecondRow) && (currentLine == 1)) {
                menuLabel.setPadding( 0, Lib.converDpToPixel(activity, 5), 0, Lib.converDpToPixel(activity, 5));
            }

            // Single-line mode caps each label at one line; the shrink listener then evens out the
            // label heights.
            if (!twoLineLabels) {
                menuLabel.setMaxLines(1);
            }

            menuLabel.setLayoutParams(labelLP);

            icon.addView(menuLabel);

            mainViewMenuLabels.add(menuLabel);

            //line separator between buttons
            RelativeLayout.LayoutParams lineLP = new RelativeLayout.LayoutParams(
                    Lib.convertDpToPixel(activity, 1.0F),
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            View v = new View(activity);
            v.setLayoutParams(lineLP);
            v.setBackgroundColor(Branding.mainViewGridColor);

            // With the grid on, a separator follows the first item when the row has more than one
            // item, and the second when it has more than two. Three items lay out as icon, line,
            // icon, line, icon, and a fourth item gets no line before it.
            if (showGrid) {
                //show the row separator line when there is a second row
                if (hasSecondRow) {
                    col1LineV = (View) parentView.findViewById(R.id.rowLineV);
                    col1LineV.setBackgroundColor(Branding.mainViewGridColor);
                    col1LineV.setVisibility(View.VISIBLE);
                }

                if( itemsCount == 1) {
                    View v1 = new View(activity);
                    // v1, v2 and the icon share the same weight-1, zero-width parameters, so a
                    // lone icon takes the middle third between two 1 dp lines.
                    v1.setLayoutParams(menuItemLP);

                    View v2 = new View(activity);
                    v2.setLayoutParams(menuItemLP);

                    View v3 = new View(activity);
                    v3.setLayoutParams(lineLP);
                    v3.setBackgroundColor(Branding.mainViewGridColor);

                    row.addView(v1);
                    row.addView(v);
                    row.addView(icon);
                    row.addView(v3);
                    row.addView(v2);
                }else{
                    if ((currentCol == 0 && itemsCount > 1) || (currentCol == 1 && itemsCount > 2)) {
                        row.addView(icon);
                        row.addView(v);
                    } else {
                        row.addView(icon);
                    }
                }
            } else {
                // Without the grid, a row separator shown earlier is hidden again.
                if (col1LineV != null) {
                    col1LineV.setVisibility(View.GONE);
                }
                row.addView(icon);
            }

            iv.requestLayout();

            // action and subaction travel to the click handler through the view tag; the other
            // values are captured directly.
            setIconCharacteristicForView( icon, action, subaction, options, label, argument);

            if( btnArray != null) {
                btnArray.add(icon);
            }

            return menuLabel;
        }

        return null;
    }

    private void setIconCharacteristicForView( final View groupbtn, final String action, final String subaction, final JSONObject options, final String label, final String argument) {
        if( groupbtn == null) {
            return;
        }

        //keep action and subaction separated by |||
        String tag = action + "|||" + subaction;
        groupbtn.setTag(tag);
        groupbtn.setOnClickListener(v -> {
            // Only RelativeLayout views flash the pressed color, which is cleared back to
            // transparent 100 ms later.
            if (v instanceof RelativeLayout) {
                v.setBackgroundColor(Branding.appWhiteColorPressed);
                Handler handler = new Handler();
                handler.postDelayed(() -> v.setBackgroundColor(Color.TRANSPARENT), 100);
            }

            // The pattern is a character class, so any run of | characters splits: alert|||inbox
            // gives alert and inbox. An empty subaction leaves one element, because trailing empty
            // strings are dropped, and mSubAction stays null.
            String[] tag1 = ((String)v.getTag()).split("[|||]+");
            String mAction = tag1[0];
            String mSubAction = null;
            if( tag1.length > 1) {
                mSubAction = tag1[1];
            }

            String mActionVerified = mAction;
            String mSubActionVerified = mSubAction;

            if(activity instanceof StartupActivity) {
                ((StartupActivity)activity).menuCB( mActionVerified, mSubActionVerified, options, label, argument);
            }
        });
    }

    /**
     * The badge is hidden for 0 and shown otherwise. Counts above 99 show 99+ in a smaller 10 sp
     * font, so 150 displays as 99+ and 42 as 42. An empty count leaves the badge visible with no
     * text.
     */
    private void showAlertBadgeCount() {
        if (mAlertBadge != null) {
            if( Globals.sUnreadAlerts.equals("0")) {
                mAlertBadge.setVisibility(View.INVISIBLE);
            } else {
                mAlertBadge.setVisibility(View.VISIBLE);
            }

            mAlertBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            if (!Globals.sUnreadAlerts.isEmpty() && Integer.parseInt(Globals.sUnreadAlerts) > 99) {
                mAlertBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                mAlertBadge.setText("99+");
            } else {
                mAlertBadge.setText(Globals.sUnreadAlerts);
            }
        }
    }

    private void startFadeAnimation() {
        try {
            animateTogether(0, ObjectAnimator.ofFloat(fullMainView, View.ALPHA, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order: fade in, notify the listener, then apply the current-mode colors to the views created
     * during setup.
     */
    private void finishFadeAnimation() {
        fadeIn();
        stopLoading();
        handleDarkMode();
    }

    private void fadeIn() {
        try {
            animateTogether(1000, ObjectAnimator.ofFloat(fullMainView, View.ALPHA, 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopLoading() {
        try {
            // The listener is cleared after one call, so onReady fires once per setListener even
            // if later layout passes finish again.
            if (listener != null) {
                listener.onReady();
                listener = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A duration of 0 applies the end value at once; fadeIn uses 1000 ms.
     */
    private void animateTogether(int duration, ObjectAnimator... animators) {
        try {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animators);
            animatorSet.setDuration(duration);
            animatorSet.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(MainViewFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host to learn when the home screen has been measured and starts fading
     * in.
     */
    public interface MainViewFragmentListener {
        void onReady();
    }
}
