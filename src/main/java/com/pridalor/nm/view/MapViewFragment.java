/*
 * Shows a single event location on a Google map, offers a normal/satellite type picker, and hands
 * directions off to the Google Maps app. newInstance stores the coordinates in the fragment
 * arguments, and onCreateView reads them back, wires the toolbar buttons and asks the child
 * SupportMapFragment for the map. onMapReady then configures gestures and places the marker once
 * the map arrives. isSets tracks which map type is active so the type dialog can preselect it, and
 * onDestroyView drops the map, activity and view references.
 */
package com.pridalor.nm.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapViewFragment extends ExtFragment implements OnMapReadyCallback {
    private FragmentActivity activity;
    private GoogleMap mMap;
    /**
     * Zero means no location: onMapReady places a marker only when both are non-zero, so a
     * coordinate of exactly 0 on either axis leaves the map without a marker.
     */
    private double eventLat = 0, eventLon = 0;
    /**
     * Row picked in the type dialog: 0 for the normal map and 1 for satellite, following the order
     * of typeList.
     */
    private int mapTypesIndex;
    /**
     * Two flags in the same order as typeList, exactly one of them true, marking the active map
     * type; passed to the dialog to preselect its row.
     */
    private List<Boolean> isSets;

    /**
     * The coordinates travel in the argument Bundle under "lat" and "lon", so they are still there
     * when the framework recreates the fragment.
     */
    public static MapViewFragment newInstance(double lat, double lon) {
        MapViewFragment newInstance = new MapViewFragment();
        Bundle args = new Bundle();
        args.putDouble("lat", lat);
        args.putDouble("lon", lon);
        newInstance.setArguments(args);
        return newInstance;
    }

    @SuppressLint("ResourceType")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        parentView = inflater.inflate(R.layout.fragment_map_view, container, false);
        onReady(new View[]{parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.map)});
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        // Also assigned here, not only in onAttach, so activity is set again after onDestroyView
        // has nulled it.
        activity = getActivity();
        Lib.setNavigationStyles(activity, parentView);
        StartupActivity.setColorToImages((ViewGroup) parentView);

        View toolbar = parentView.findViewById(R.id.toolbar);
        View view_action_1 = parentView.findViewById(R.id.view_action_1);
        View view_action_2 = parentView.findViewById(R.id.view_action_2);
        TextView tv_label_1 = (TextView) parentView.findViewById(R.id.tv_label_1);
        TextView tv_label_2 = (TextView) parentView.findViewById(R.id.tv_label_2);
        View fl_navigation_toolbar = parentView.findViewById(R.id.fl_navigation_toolbar);
        ImageView hamburgerImageId = (ImageView) parentView.findViewById(R.id.hamburgerImageId);
        View backBtn = parentView.findViewById(R.id.view_back);

        // The map is a child fragment from the layout; getMapAsync calls onMapReady later, so mMap
        // stays null until then.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if(mapFragment!=null) {
            mapFragment.getMapAsync(this);
        }

        Bundle bundle = this.getArguments();
        // Without arguments both coordinates stay 0 and no marker is placed.
        if(bundle!=null) {
            eventLat = bundle.getDouble("lat");
            eventLon = bundle.getDouble("lon");
        }

        // The normal map is the starting type, matching the map's default.
        isSets = new ArrayList<>(Arrays.asList(true, false));

        toolbar.setBackgroundColor(Branding.appTopToolbarColor);
        fl_navigation_toolbar.setBackgroundColor(Branding.appTopToolbarColor);
        tv_label_1.setTextColor(Branding.appAccentColor);
        tv_label_2.setTextColor(Branding.appAccentColor);
        ImageViewCompat.setImageTintList(hamburgerImageId, ColorStateList.valueOf(Branding.appAccentColor));

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapViewFragment.this.onBackPressed();
            }
        });

        view_action_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypeDialog();
            }
        });

        view_action_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGetDirections();
            }
        });

        return parentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        // Zooms to level 17 at once; gotoLocation then animates to the marker at the same zoom.
        mMap.animateCamera(CameraUpdateFactory.zoomTo( 17.0f ));
        if(eventLat != 0 && eventLon != 0) {
            gotoLocation();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // DARK MODE
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Only a definite night or day mode re-tints the images; an undefined night mode leaves
        // them as they are.
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES || nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
            handleDarkMode();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // The fragment is removed only when it is on top, so a back press that reaches a covered
        // map does nothing.
        if(FragmentUtil.amITop(activity, this)){
            FragmentUtil.remove(getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        mMap = null;
        activity = null;
        isSets = null;
        parentView = null;

        super.onDestroyView();
    }

    private void handleDarkMode() {
        StartupActivity.setColorToImages((ViewGroup) parentView);
    }

    private void gotoLocation() {
        LatLng latLng = new LatLng(eventLat, eventLon);
        MarkerOptions markerOptions = new MarkerOptions().position(latLng).title("");
        // The marker drawable is cast to BitmapDrawable and its bitmap is scaled to 150 x 150 px
        // without filtering before it becomes the marker icon.
        Drawable dr = getResources().getDrawable(R.drawable.ic_marker);
        int w = 150;
        int h = 150;
        Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
        Bitmap smallMarker = Bitmap.createScaledBitmap(bitmap, w, h, false);
        BitmapDescriptor smallMarkerIcon = BitmapDescriptorFactory.fromBitmap(smallMarker);
        markerOptions.icon(smallMarkerIcon);

        mMap.addMarker(markerOptions);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0f));

        smallMarker.recycle();
    }

    /**
     * mapTypesIndex starts at the preselected row each time the dialog opens, so pressing OK without
     * touching a row keeps the type now shown.
     */
    private void showTypeDialog() {
        ArrayList<String> typeList = new ArrayList<>(Arrays.asList(LocStringUtil.getString(activity, R.string.MAP_LBL_TAG), LocStringUtil.getString(activity, R.string.MAP_SATELLITE_TYPE_LBL_TAG)));
        // indexOf(true) gives 0 for [true, false] and 1 for [false, true].
        mapTypesIndex = isSets.indexOf(true);

        RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View radioButton = group.findViewById(checkedId);
                // Each radio button's tag holds its row index, so the tag is read back as the
                // chosen map type.
                mapTypesIndex = (int) radioButton.getTag();
            }
        };
        OnOneClickListener onPressListener = new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The type changes only when it differs from the current one, and isSets is
                // rebuilt to match so the next dialog preselects the new row; pressing OK on the
                // row already shown just closes the dialog.
                if(mMap==null) {
                    // The map has not loaded yet, so there is no type to change.
                } else if(mapTypesIndex==0) {
                    if(mMap.getMapType()==GoogleMap.MAP_TYPE_SATELLITE) {
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        isSets = new ArrayList<>(Arrays.asList(true, false));
                    }
                } else {
                    if(mMap.getMapType()!=GoogleMap.MAP_TYPE_SATELLITE) {
                        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        isSets = new ArrayList<>(Arrays.asList(false, true));
                    }
                }
                // The dialog is reached through the pressed view's tag.
                Dialog dialog = (Dialog)v.getTag();
                dialog.dismiss();
            }
        };
        Lib.ShowRadioListDialog(activity, LocStringUtil.getString(activity, R.string.MAP_TYPE_LBL_TAG), LocStringUtil.getString(activity, R.string.OK_LBL_TAG), LocStringUtil.getString(activity, R.string.CANCEL_LBL_TAG), null, typeList, isSets, listener, onPressListener, null);
    }

    private void showGetDirections() {
        openGoogleMapsWithDirections(eventLat, eventLon);
    }
    private void openGoogleMapsWithDirections(Double lat, Double lng) {
        Bundle b = new Bundle();
        // Example: 48.1 and 11.5 give "48.1,11.5" and the URI google.navigation:q=48.1,11.5.
        String coords = lat + "," + lng;

        PackageManager pm = activity.getPackageManager();
        try {
            // The intent is started only when the Google Maps package is installed;
            // NameNotFoundException means it is absent, and then nothing happens.
            PackageInfo info = pm.getPackageInfo("com.google.android.apps.maps", PackageManager.GET_ACTIVITIES);
            if(info!=null) {
                b.putString("app_name", "maps");
                String url = "google.navigation:q="+coords;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }
}
