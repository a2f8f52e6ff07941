/*
 * Binds one row of a media grid, where each cell shows a media item (video, image, selfie video,
 * text template or PDF), a trailing "more" cell, or an add-selfie cell for items whose isContent
 * flag is false. All data, the cell width and the behaviour flags come from the owning
 * MediaGridFragment at index rowNum of its filteredMediaList, so that list must hold the row
 * before binding or counting. A tap on a cell opens a viewer, a player, a web page or a PDF
 * download. The Share button opens the send screen and enqueues an invite request, whose response
 * handleInviteMessage turns into a chat-app sheet, an SMS, an email or an alert; the Post button
 * opens a filtered system share chooser. Selfie add, edit, delete and reorder events go to a
 * listener set with setListener, and one static timestamp debounces cell taps across all
 * instances.
 */
package com.pridalor.nm.view.adapter;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.CustomMsg;
import com.pridalor.nm.model.InvitationItem;
import com.pridalor.nm.model.MediaCategoryItem;
import com.pridalor.nm.model.MediaItem;
import com.pridalor.nm.model.MediasItem;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.InviteMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.EmailUtil;
import com.pridalor.nm.util.FacebookMessengerUtil;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.GoogleVoiceUtil;
import com.pridalor.nm.util.KakaoTalkUtil;
import com.pridalor.nm.util.LineChatUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.util.PDFUtil;
import com.pridalor.nm.util.PermissionUtil;
import com.pridalor.nm.util.SmsUtil;
import com.pridalor.nm.util.TelegramAppUtil;
import com.pridalor.nm.util.WeChatUtil;
import com.pridalor.nm.util.WhatsAppUtil;
import com.pridalor.nm.view.HTMLDialog;
import com.pridalor.nm.view.MediaGridFragment;
import com.pridalor.nm.view.SelfieVideoChangeReSortFragment;
import com.pridalor.nm.view.SendFragment;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.UrlImageActivity;
import com.pridalor.nm.view.WebPageFragment;
import com.pridalor.nm.view.custom.CustomBottomSheetGenericView;
import com.pridalor.nm.view.custom.CustomColor;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaGridRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Host activity used for inflation, dialogs, intents and as the context for every helper call;
     * handleInviteMessage casts it to StartupActivity when the server returns a follow-up action.
     */
    private FragmentActivity activity;
    /**
     * Owning fragment and sole data source: rows come from its filteredMediaList and the cell size
     * from its cellWidth. The Share and Post handlers read its flags (credit purchase texts,
     * postWarning, dontPostApps) and call back into it to play videos, load more items or close.
     */
    private MediaGridFragment mediaGridFragment;
    /**
     * The chat-share bottom sheet opened by handleInviteMessage. Its Start and Cancel buttons
     * dismiss whatever sheet this field holds and reset it to null, so only the latest sheet is
     * tracked.
     */
    private CustomBottomSheetGenericView bottomSheetDialog;
    /**
     * Index of this adapter's row within mediaGridFragment.filteredMediaList. Every lookup of
     * media items and categories goes through it, and it is passed on with each selfie listener
     * callback.
     */
    private int rowNum;

    /**
     * Receives selfie add, edit, delete and reorder events; while it is null those events are
     * dropped.
     */
    private MediaGridRowAdapterListener listener;
    /**
     * View type for content cells and for the trailing "more" cells; see getItemViewType.
     */
    private static final int MEDIA_REGULAR = 0;
    /**
     * View type for the add-selfie cell, chosen for media items whose isContent flag is false.
     */
    private static final int MEDIA_ADD_SEFLIE = 1;

    /**
     * rowNum is fixed at construction, so showing a different row needs a new adapter.
     */
    MediaGridRowAdapter(FragmentActivity activity, MediaGridFragment mediaGridFragment, int rowNum) {
        this.activity = activity;
        this.mediaGridFragment = mediaGridFragment;
        this.rowNum = rowNum;
    }

    /**
     * Holder for a content or "more" cell. Besides the views, it carries the bound item's data
     * (ids, URLs, post fields, PDF file name). Click listeners created in onBindViewHolder read
     * these values, so they always use the item that was bound last. It also keeps its own
     * download state.
     */
    static class MediasViewHolder extends RecyclerView.ViewHolder {
        View parent;
        RelativeLayout rlParent;

        RelativeLayout rlThumbParent;
        ImageView ivThumb;
        TextView tvTitle;
        RelativeLayout rlPlayParent;
        ImageView ivSelfieDelete;
        RelativeLayout rlTitle;
        /**
         * Media id. For "I" items it is passed as the "ImageUrl" extra, for "V" items it goes to
         * the player, and for "F" and "V" items it can also become the thumbnail URL.
         */
        String idStr;
        String videoURL;
        /**
         * One-letter media type copied from the item ("P", "F", "V", "S", "T", "I"), or "M" for
         * the trailing "more" cell; the cell-tap switch dispatches on it.
         */
        String mediaTypeStr;
        /**
         * Category id sent with mediaGridFragment.sendMessage when the "more" cell is tapped.
         */
        int moreId;
        String templateId;
        String postUrl;
        String postText;
        String postInstagramGraphicFile;
        String postInstagramVideoFile;
        String postInstagramNotAllowedMsg;
        // S3 file name of the PDF to download
        String postAwsS3FileName;
        String previewUrl;
        /**
         * Reset to null on each bind and set only for selfie items that have a non-empty id; the
         * Share button passes it to the send view.
         */
        String selfieMediaId;
        int thumbnailVideoLengthInSec;
        LinearLayout llPostShareParent;
        RelativeLayout rlPost;
        LinearLayout llPostChild;
        TextView tvPost;
        ImageView ivPost;
        RelativeLayout rlShare;
        LinearLayout llShareChild;
        TextView tvShare;
        ImageView ivShare;
        ImageView ivProgressPDF;
        LinearLayout llProgressPDFParent;
        TextView tvProgressPDF;
        /**
         * True while a PDF download started from this holder is running, so repeated taps do not
         * start a second download; it is cleared on completion or error.
         */
        boolean isDownloading = false;
        /**
         * Spinner rotation for the PDF download overlay; it is non-null only between
         * startDownloadAnim and stopDownloadAnim.
         */
        ObjectAnimator audioPdfLoadingA;

        /**
         * Looks up every child view once, so binding never repeats findViewById.
         */
        MediasViewHolder(View v) {
            super(v);
            parent = v;
            rlParent = v.findViewById(R.id.rl_media_parent);

            llPostShareParent = v.findViewById(R.id.ll_post_share_parent);
            rlPost = v.findViewById(R.id.rl_post);
            llPostChild = v.findViewById(R.id.ll_post_child);
            tvPost = v.findViewById(R.id.tv_post);
            ivPost = v.findViewById(R.id.iv_post);
            rlShare = v.findViewById(R.id.rl_share);
            llShareChild = v.findViewById(R.id.ll_share_child);
            tvShare = v.findViewById(R.id.tv_share);
            ivShare = v.findViewById(R.id.iv_share);

            rlThumbParent = v.findViewById(R.id.rl_media_thumbnail_parent);
            ivThumb = v.findViewById(R.id.iv_media_thumbnail);
            rlPlayParent = v.findViewById(R.id.rl_media_play_parent);
            ivSelfieDelete = v.findViewById(R.id.iv_delete);
            llProgressPDFParent = v.findViewById(R.id.ll_progress_pdf_parent);
            tvTitle = v.findViewById(R.id.tv_media_title);
            ivProgressPDF = v.findViewById(R.id.iv_progress_pdf);
            tvProgressPDF = v.findViewById(R.id.tv_progress_pdf);
            rlTitle = v.findViewById(R.id.rl_title);
        }
    }

    /**
     * Holder for the add-selfie cell: an add icon and an edit icon inside a bordered frame.
     */
    static class MediasSelfieAddViewHolder extends RecyclerView.ViewHolder {
        View parent;
        RelativeLayout rlParent;

        ImageView ivSelfieAdd;
        ImageView ivSelfieEdit;
        RelativeLayout rlSelfieParent;

        String addNewSelfieURL;

        MediasSelfieAddViewHolder(View v) {
            super(v);
            parent = v;
            rlParent = v.findViewById(R.id.rl_media_parent);

            ivSelfieAdd = v.findViewById(R.id.iv_add);
            ivSelfieEdit = v.findViewById(R.id.iv_edit);
            rlSelfieParent = v.findViewById(R.id.rl_selfie);
        }
    }

    /**
     * Inflates the add-selfie layout for MEDIA_ADD_SEFLIE and the media grid cell layout for any
     * other type. It applies the app font and image alpha to the new view tree before wrapping it
     * in the matching holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == MEDIA_ADD_SEFLIE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_media_selfie_add_grid_item, parent, false);

            ViewGroup vg = (ViewGroup) v;
            StartupActivity.setFontForContainer(vg);
            StartupActivity.setAlphaToImages(vg);

            return new MediasSelfieAddViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_media_grid_item, parent, false);

            ViewGroup vg = (ViewGroup) v;
            StartupActivity.setFontForContainer(vg);
            StartupActivity.setAlphaToImages(vg);

            return new MediasViewHolder(v);
        }
    }

    /**
     * Binds either a content or "more" cell, or an add-selfie cell, at this position of row
     * rowNum. Holders are recycled, so content cells are first reset to a blank state and then
     * filled from the MediaItem. Positions past the end of mediasArray become "more" cells. Every
     * click listener is recreated here and captures holder and position, so each listener acts on
     * the item bound last.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MediasViewHolder) {
            // Hides the thumbnail area at once with a zero-duration fade, so a recycled cell does
            // not flash the previous item's picture. Each thumbnail path below ends with fadeIn to
            // show the area again.
            fadeOut(((MediasViewHolder) holder).rlThumbParent);
            StartupActivity.setAlphaToImages((ViewGroup) ((MediasViewHolder) holder).parent);

            // The width follows the fragment's computed cellWidth and the height wraps the
            // content.
            Lib.setLayoutSize(((MediasViewHolder) holder).parent, mediaGridFragment.cellWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

            // White cell background with a 1dp grey border, built anew on each bind.
            GradientDrawable gdMediaParent = new GradientDrawable();
            gdMediaParent.setColor(Color.WHITE);
            gdMediaParent.setStroke(Lib.converDpToPixel(activity, 1), Color.parseColor("#BBBBBB"));
            ((MediasViewHolder) holder).rlParent.setBackground(gdMediaParent);

            // The placeholder thumbnail height is half the cell width; for example, cellWidth 300
            // px gives 150 px. It stays as a minimum until an image loads and is restored when
            // loading fails or there is no image.
            final int thumbHeight = mediaGridFragment.cellWidth / 2;
            Lib.setLayoutHeight(((MediasViewHolder) holder).rlThumbParent, thumbHeight);
            ((MediasViewHolder) holder).rlThumbParent.setMinimumHeight(thumbHeight);
            ((MediasViewHolder) holder).rlThumbParent.setBackgroundColor(Color.WHITE);
            ((MediasViewHolder) holder).ivThumb.setImageResource(0);
            ((MediasViewHolder) holder).tvTitle.setText("");

            ((MediasViewHolder) holder).idStr = null;
            ((MediasViewHolder) holder).selfieMediaId = null;

            ((MediasViewHolder) holder).rlPlayParent.setVisibility(View.GONE);
            ((MediasViewHolder) holder).llProgressPDFParent.setVisibility(View.GONE);

            ((MediasViewHolder) holder).ivSelfieDelete.setVisibility(View.GONE);

            ((MediasViewHolder) holder).rlPost.setVisibility(View.GONE);
            ((MediasViewHolder) holder).rlShare.setVisibility(View.GONE);
            ((MediasViewHolder) holder).tvShare.setText(LocStringUtil.getString(activity, R.string.MEDIA_GRID_SHARE_LBL_TAG));
            ((MediasViewHolder) holder).tvPost.setText(LocStringUtil.getString(activity, R.string.MEDIA_GRID_POST_LBL_TAG));
            ((MediasViewHolder) holder).tvShare.setTextColor(Branding.mediaGridPostShareLblColor);
            ((MediasViewHolder) holder).tvPost.setTextColor(Branding.mediaGridPostShareLblColor);
            // Both the Share and Post icons are tinted with the dark variant of the branding's
            // default dark colour.
            ImageViewCompat.setImageTintList(((MediasViewHolder) holder).ivShare, ColorStateList.valueOf(CustomColor.make(Branding.appDefaultColorDark).getDarkColor()));
            ImageViewCompat.setImageTintList(((MediasViewHolder) holder).ivPost, ColorStateList.valueOf(CustomColor.make(Branding.appDefaultColorDark).getDarkColor()));

            ((MediasViewHolder) holder).tvTitle.setTextColor(Branding.mediaGridMediaTitleColor);

            ((MediasViewHolder) holder).rlShare.setOnClickListener(new OnOneClickListener() {
                // Share opens the send screen for this cell's templateId and selfieMediaId, using
                // the fragment's current member, title, preview, drip campaign and consent
                // settings. When the user confirms, onSendReady builds an invite request and sends
                // it through ServiceApiHelper.
                @Override
                public void onOneClick(View v) {
                    MemberItem member = mediaGridFragment.getMember();
                    // Each tap handler in this adapter clears this fragment flag before acting.
                    mediaGridFragment.keyboardWasOpen = false;
                    Lib.showSendViewToShareMedia(activity, mediaGridFragment.titleForSendView, ((MediasViewHolder) holder).templateId, ((MediasViewHolder) holder).selfieMediaId, member, mediaGridFragment.showPreview, mediaGridFragment.dripCampaignJO, mediaGridFragment.showProspectConsent, new SendFragment.SendViewListener() {
                        @Override
                        public void onSendReady(HashMap<String, Object> callbackObject, Fragment fragment) {
                            // The send fragment is removed only when it is reported as the top
                            // fragment, so a fragment pushed above it is left in place.
                            if (FragmentUtil.amITop(activity, fragment)) {
                                FragmentUtil.remove(activity);
                            }
                            // Defaults used when the callback map is null or lacks a key: -1 for
                            // method, methodApp and memberId, "-1" for templateId, an empty drip
                            // choice, and null for the schedule, invitation and custom message.
                            Calendar reminderScheduleDateTime = null;
                            int method = -1;
                            int methodApp = -1;
                            InvitationItem invitationItem = null;
                            int memberId = -1;
                            String templateId = "-1";
                            String reminderDripChoiceStr = "";

                            CustomMsg mCustomMsg = null;


                            // Values are read by fixed string keys and cast to the expected types;
                            // a value of another type would throw ClassCastException here.
                            if (callbackObject != null) {
                                if (callbackObject.containsKey("reminderScheduleDateTime")) {
                                    reminderScheduleDateTime = (Calendar) callbackObject.get("reminderScheduleDateTime");
                                }
                                if (callbackObject.containsKey("method")) {
                                    method = (int) callbackObject.get("method");
                                }
                                if (callbackObject.containsKey("methodApp")) {
                                    methodApp = (int) callbackObject.get("methodApp");
                                }
                                if (callbackObject.containsKey("invitationItem")) {
                                    invitationItem = (InvitationItem) callbackObject.get("invitationItem");
                                }
                                if (callbackObject.containsKey("memberId")) {
                                    memberId = (int) callbackObject.get("memberId");
                                }
                                if (callbackObject.containsKey("templateId")) {
                                    templateId = (String) callbackObject.get("templateId");
                                }
                                if (callbackObject.containsKey("reminderDripChoiceStr")) {
                                    reminderDripChoiceStr = (String) callbackObject.get("reminderDripChoiceStr");
                                }
                                if (callbackObject.containsKey("mCustomMsg")) {
                                    mCustomMsg = (CustomMsg) callbackObject.get("mCustomMsg");
                                }
                            }
                            // 5 is the invite message type
                            RequestObject requestObject = new RequestObject(InviteMessage.create(invitationItem, memberId, reminderScheduleDateTime, method, methodApp, templateId, mCustomMsg, reminderDripChoiceStr), 5);

                            // The response JSON goes to handleInviteMessage. A server error
                            // message and an HTTP failure both go to onFailure.
                            ServiceApiHelper.getInstance(activity).enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
                                @Override
                                public void onMsgReceive(JSONObject data) {
                                    handleInviteMessage(activity, data);
                                }

                                @Override
                                public void onMsgFailure(String error) {
                                    onFailure(activity);
                                }

                                @Override
                                public void onHttpFailure() {
                                    onFailure(activity);
                                }
                            });
                        }
                    });
                }
            });

            ((MediasViewHolder) holder).rlPost.setOnClickListener(new OnOneClickListener() {
                // Post first checks the credit-purchase settings. An office menu value shows the
                // dialog with a go-to button; otherwise a bare creditPurchaseText shows a
                // close-only dialog. In both cases nothing is posted. Without credit text,
                // postWarning is shown first when it is set; otherwise onPostContinue posts at
                // once.
                @Override
                public void onOneClick(View v) {
                    mediaGridFragment.keyboardWasOpen = false;
                    if (mediaGridFragment.creditPurchaseOfficeMenuValue != null) {
                        onShowCreditPurchaseDialog(mediaGridFragment.creditPurchaseText, mediaGridFragment.creditPurchaseGotoButtonText, mediaGridFragment.creditPurchaseCloseButtonText, mediaGridFragment.creditPurchaseOfficeMenuValue, mediaGridFragment.creditPurchaseOfficeMenuSubActionValue, activity);
                    } else if (mediaGridFragment.creditPurchaseText != null) {
                        onShowCreditPurchaseDialog(mediaGridFragment.creditPurchaseText, mediaGridFragment.creditPurchaseCloseButtonText, activity);
                    } else {
                        if (mediaGridFragment.postWarning != null) {
                            onShowWarningDialog(((MediasViewHolder) holder), mediaGridFragment.postWarning, activity);
                        } else {
                            onPostContinue(((MediasViewHolder) holder));
                        }
                    }
                }
            });

            // Positions at or past mediasArray.size() are the extra "more" cells counted by
            // getItemCount. They show a fixed image from the branding base URL and load more of
            // the category when tapped.
            if (position >= mediaGridFragment.filteredMediaList.get(rowNum).mediasArray.size()) {
                ((MediasViewHolder) holder).ivThumb.setVisibility(View.VISIBLE);
                Lib.loadImage(((MediasViewHolder) holder).ivThumb, Branding.backgroundImgBaseUrl + "/mediagrid_more.png");
                fadeIn(((MediasViewHolder) holder).rlThumbParent);
                ((MediasViewHolder) holder).mediaTypeStr = "M";
                ((MediasViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    // Shares mLastClickTime with the other cell taps, so a tap within 2000 ms of
                    // the last accepted one is ignored. For example, taps at 10.0 s and 11.5 s act
                    // once, and a third tap at 12.1 s acts again.
                    @Override
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();

                        mediaGridFragment.keyboardWasOpen = false;
                        // Requests the category named by moreId, using the fragment's default
                        // country and language.
                        mediaGridFragment.sendMessage(String.valueOf(((MediasViewHolder) holder).moreId), "", mediaGridFragment.mediasDefaultCountry, mediaGridFragment.mediasDefaultLanguage, true, true);
                    }
                });
                // moreId comes from the row's second category when at least two exist. Otherwise
                // the fragment type is parsed as the id, and 0 is used when it is not numeric:
                // type "12" gives 12 and "abc" gives 0. The listener above reads the holder field
                // at tap time, so setting moreId after creating it still works.
                ArrayList<MediaCategoryItem> mediaCategories = mediaGridFragment.filteredMediaList.get(rowNum).mediaCategories;
                if (mediaCategories != null && mediaCategories.size() >= 2) {
                    ((MediasViewHolder) holder).moreId = mediaCategories.get(1).moreId;
                } else {
                    try {
                        ((MediasViewHolder) holder).moreId = Integer.parseInt(mediaGridFragment.getType());
                    } catch (NumberFormatException e) {
                        ((MediasViewHolder) holder).moreId = 0;
                    }
                }
            } else {
                // Regular cell: the item at this position supplies the type, ids and post data,
                // which are copied into the holder for the click handlers.
                final MediaItem mediaItem = mediaGridFragment.filteredMediaList.get(rowNum).mediasArray.get(position);
                String thumbnailUrl = null;
                String title = null;

                ((MediasViewHolder) holder).llPostShareParent.setVisibility(View.INVISIBLE);
                // The post/share bar starts invisible but keeps its space, and hideShareAndPost
                // collapses it. The post/share block further down sets its final visibility.
                if (mediaItem.hideShareAndPost) {
                    ((MediasViewHolder) holder).llPostShareParent.setVisibility(View.GONE);
                }

                ((MediasViewHolder) holder).mediaTypeStr = mediaItem.mediaType;
                ((MediasViewHolder) holder).idStr = mediaItem.id;
                ((MediasViewHolder) holder).templateId = mediaItem.templateId;
                ((MediasViewHolder) holder).previewUrl = mediaItem.previewUrl;

                // map the media type to an index used for the thumbnail handling below
                int columnIndexUrl = -1;
                // Maps the media type letter to a handler index for the switch below. An unknown
                // type keeps -1 and matches no case, so the cell ends with the dark placeholder
                // and no title.
                switch (mediaItem.mediaType) {
                    case "P": {
                        columnIndexUrl = 2;
                        break;
                    }
                    case "F": {
                        columnIndexUrl = 0;
                        break;
                    }
                    case "V": {
                        columnIndexUrl = 5;
                        break;
                    }
                    case "S": {
                        columnIndexUrl = 3;
                        break;
                    }
                    case "T": {
                        columnIndexUrl = 4;
                        break;
                    }
                    case "I": {
                        columnIndexUrl = 1;
                        break;
                    }
                }

                // Resource id of a built-in icon, used when a text or PDF item has no thumbnail
                // URL; -1 means none.
                int iconResId = -1;
                switch (columnIndexUrl) {
                    case 5: // V
                    case 0: { // F
                        if (mediaItem.thumbnailUrl != null && mediaItem.thumbnailUrl.length() > 0) {
                            thumbnailUrl = mediaItem.thumbnailUrl;
                        } else {
                            if (mediaItem.id != null && !mediaItem.id.isEmpty() && (mediaItem.id.contains(".jpg") || mediaItem.id.contains(".png"))) {
                                thumbnailUrl = mediaItem.id;
                            } else {
                                thumbnailUrl = "http://img.youtube.com/vi/" + mediaItem.id + "/maxresdefault.jpg";
                            }
                        }
                        (((MediasViewHolder) holder)).rlPlayParent.setVisibility(View.VISIBLE);

                        // Splits lengthInSec into h:m:ss. For example, "95" gives 0 h, 1 min
                        // (95/60 = 1.58, truncated) and 95 - 60 = 35 s, shown as "1:35". "3725"
                        // gives 1 h, 2 min and 5 s, shown as "1:2:05", since only the seconds are
                        // zero-padded. lengthInSec must parse as a number, or parseDouble throws.
                        int hrs = (int) (Double.parseDouble(mediaItem.lengthInSec) / 3600);
                        int mins = (int) ((Double.parseDouble(mediaItem.lengthInSec) / 60) - (((double) hrs) * 60));
                        int secs = (int) ((Double.parseDouble(mediaItem.lengthInSec) - (mins * 60)) - (((double) hrs) * 60 * 60));
                        String lengthStr;
                        if (hrs > 0) {
                            lengthStr = hrs + ":" + mins + ":" + String.format(Locale.US, "%02d", secs);
                        } else {
                            lengthStr = mins + ":" + String.format(Locale.US, "%02d", secs);
                        }
                        // The duration is put in front of the title, for example "1:35 Intro".
                        title = lengthStr + " " + mediaItem.title;
                        break;
                    }
                    case 1: { // I
                        // Image items show their thumbnail when one is given; without one they get
                        // the dark placeholder.
                        if (mediaItem.thumbnailUrl != null && mediaItem.thumbnailUrl.length() > 0) {
                            thumbnailUrl = mediaItem.thumbnailUrl;
                        }
                        title = mediaItem.title;
                        break;
                    }
                    // Selfie video items keep the id as videoURL, show the play overlay, and build
                    // a duration-prefixed title the same way as videos.
                    case 3: { // S
                        ((MediasViewHolder) holder).thumbnailVideoLengthInSec = mediaItem.thumbnailVideoLengthInSec;
                        if (mediaItem.thumbnailUrl != null && mediaItem.thumbnailUrl.length() > 0) {
                            thumbnailUrl = mediaItem.thumbnailUrl;
                        }
                        ((MediasViewHolder) holder).videoURL = mediaItem.id;
                        (((MediasViewHolder) holder)).rlPlayParent.setVisibility(View.VISIBLE);

                        // The delete icon appears only when a delete-image URL is given and
                        // corporate is not 1. Deleting asks for confirmation, then reports the
                        // item's selfieMediaId with this row and position to the listener.
                        if (mediaItem.deleteImageUrl != null && mediaItem.corporate != 1) {
                            ((MediasViewHolder) holder).ivSelfieDelete.setVisibility(View.VISIBLE);
                            Lib.loadImage(((MediasViewHolder) holder).ivSelfieDelete, mediaItem.deleteImageUrl);
                            ((MediasViewHolder) holder).ivSelfieDelete.setOnClickListener(new OnOneClickListener() {
                                @Override
                                public void onOneClick(View v) {
                                    Lib.ShowAlertDialog(activity, "", LocStringUtil.getString(activity, R.string.SURE_DELETE_SELFIE_LBL_TAG), LocStringUtil.getString(activity, R.string.YES_LBL_TAG), LocStringUtil.getString(activity, R.string.NO_LBL_TAG), new OnOneClickListener() {
                                        @Override
                                        public void onOneClick(View v) {
                                            ((Dialog) v.getTag()).cancel();
                                            onSelfieDeleted(mediaItem.selfieMediaId, rowNum, position);
                                        }
                                    }, new OnOneClickListener() {
                                        @Override
                                        public void onOneClick(View v) {
                                            ((Dialog) v.getTag()).cancel();
                                        }
                                    });
                                }
                            });
                        }
                        // only update selfieMediaId when available
                        if (mediaItem.selfieMediaId != null && !mediaItem.selfieMediaId.isEmpty()) {
                            ((MediasViewHolder) holder).selfieMediaId = mediaItem.selfieMediaId;
                        }

                        // Same h:m:ss split as for videos; for example, 125 seconds gives 2 min
                        // and 125 - 120 = 5 s, shown as "2:05".
                        int hrs = (int) (Double.parseDouble(mediaItem.lengthInSec) / 3600);
                        int mins = (int) ((Double.parseDouble(mediaItem.lengthInSec) / 60) - (((double) hrs) * 60));
                        int secs = (int) ((Double.parseDouble(mediaItem.lengthInSec) - (mins * 60)) - (((double) hrs) * 60 * 60));
                        String lengthStr;
                        if (hrs > 0) {
                            lengthStr = hrs + ":" + mins + ":" + String.format(Locale.US, "%02d", secs);
                        } else {
                            lengthStr = mins + ":" + String.format(Locale.US, "%02d", secs);
                        }
                        title = lengthStr + " " + mediaItem.title;
                        break;
                    }
                    // Text templates without a thumbnail URL fall back to the bundled email icon.
                    case 4: { // T
                        if (mediaItem.thumbnailUrl != null && mediaItem.thumbnailUrl.length() > 0) {
                            thumbnailUrl = mediaItem.thumbnailUrl;
                        } else {
                            iconResId = R.drawable.text_email_icon;
                        }
                        title = mediaItem.title;
                        break;
                    }
                    // PDF items without a thumbnail URL fall back to the bundled PDF icon.
                    case 2: { // P
                        if (mediaItem.thumbnailUrl != null && mediaItem.thumbnailUrl.length() > 0) {
                            thumbnailUrl = mediaItem.thumbnailUrl;
                        } else {
                            iconResId = R.drawable.pdf_icon;
                        }
                        title = mediaItem.title;
                        break;
                    }
                }

                // Releases the fixed placeholder height so a loaded image can size the thumbnail
                // area; the error paths set thumbHeight back.
                Lib.setLayoutHeight(((MediasViewHolder) holder).rlThumbParent, LinearLayout.LayoutParams.WRAP_CONTENT);

                // There are three outcomes: a remote thumbnail loaded by Picasso, a bundled icon
                // loaded by Picasso, or no image, which shows a dark background at placeholder
                // height. Each path ends with fadeIn, so the area hidden at the start of the bind
                // becomes visible again.
                if (thumbnailUrl != null) {
                    ((MediasViewHolder) holder).rlThumbParent.setVisibility(View.VISIBLE);
                    ((MediasViewHolder) holder).ivThumb.setVisibility(View.VISIBLE);
                    Picasso.get()
                            .load(thumbnailUrl)
                            .into(((MediasViewHolder) holder).ivThumb, new com.squareup.picasso.Callback() {
                                // Dropping the minimum height lets the area shrink to the loaded
                                // image's own height.
                                @Override
                                public void onSuccess() {
                                    ((MediasViewHolder) holder).rlThumbParent.setMinimumHeight(0);
                                    fadeIn(((MediasViewHolder) holder).rlThumbParent);
                                }

                                // On failure the area returns to thumbHeight with a dark
                                // background and the image view is hidden. Exceptions here are
                                // logged, and the fade-in still runs.
                                @Override
                                public void onError(Exception e) {
                                    try {
                                        Lib.setLayoutHeight(((MediasViewHolder) holder).rlThumbParent, thumbHeight);
                                        ((MediasViewHolder) holder).rlThumbParent.setBackgroundColor(CustomColor.make(ContextCompat.getColor(activity, R.color.blackNight)).getDarkColor());
                                        ((MediasViewHolder) holder).ivThumb.setVisibility(View.GONE);
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                    fadeIn(((MediasViewHolder) holder).rlThumbParent);
                                }
                            });
                } else {
                    // iconResId is set only for text and PDF items that have no thumbnail URL.
                    if (iconResId != -1) {
                        ((MediasViewHolder) holder).rlThumbParent.setVisibility(View.VISIBLE);
                        ((MediasViewHolder) holder).ivThumb.setVisibility(View.VISIBLE);
                        Picasso.get()
                                .load(iconResId)
                                .into(((MediasViewHolder) holder).ivThumb, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        fadeIn(((MediasViewHolder) holder).rlThumbParent);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        try {
                                            Lib.setLayoutHeight(((MediasViewHolder) holder).rlThumbParent, thumbHeight);
                                            ((MediasViewHolder) holder).rlThumbParent.setBackgroundColor(CustomColor.make(ContextCompat.getColor(activity, R.color.blackNight)).getDarkColor());
                                            ((MediasViewHolder) holder).ivThumb.setVisibility(View.GONE);
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                        fadeIn(((MediasViewHolder) holder).rlThumbParent);
                                    }
                                });
                    } else {
                        ((MediasViewHolder) holder).rlThumbParent.setVisibility(View.VISIBLE);
                        ((MediasViewHolder) holder).ivThumb.setVisibility(View.GONE);
                        // There is nothing to load, so the dark placeholder is shown at once.
                        try {
                            Lib.setLayoutHeight(((MediasViewHolder) holder).rlThumbParent, thumbHeight);
                            ((MediasViewHolder) holder).rlThumbParent.setBackgroundColor(CustomColor.make(ContextCompat.getColor(activity, R.color.blackNight)).getDarkColor());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        fadeIn(((MediasViewHolder) holder).rlThumbParent);
                    }
                }

                // A title that is null or only whitespace hides the title bar instead of leaving
                // an empty strip.
                if (title != null && !title.trim().isEmpty()) {
                    ((MediasViewHolder) holder).tvTitle.setText(title);
                    ((MediasViewHolder) holder).rlTitle.setVisibility(View.VISIBLE);
                } else {
                    ((MediasViewHolder) holder).rlTitle.setVisibility(View.GONE);
                }

                // The post and share flags decide which buttons show and how wide they are. With
                // both disabled, the buttons are hidden and the post fields are cleared.
                // postAwsS3FileName is still copied, so tapping a PDF cell can download it.
                if (mediaItem.getPostDisabled() == 1 && mediaItem.getShareDisabled() == 1) {
                    ((MediasViewHolder) holder).rlPost.setVisibility(View.GONE);
                    ((MediasViewHolder) holder).rlShare.setVisibility(View.GONE);
                    ((MediasViewHolder) holder).llPostShareParent.setVisibility(View.INVISIBLE); // if not possible to show Post nor Share, make it invisible, but keep the space
                    // hideShareAndPost also removes the space the bar would otherwise reserve.
                    if (mediaItem.hideShareAndPost) {
                        ((MediasViewHolder) holder).llPostShareParent.setVisibility(View.GONE);
                    }
                    ((MediasViewHolder) holder).postUrl = null;
                    ((MediasViewHolder) holder).postText = null;
                    ((MediasViewHolder) holder).postInstagramGraphicFile = null;
                    ((MediasViewHolder) holder).postInstagramVideoFile = null;
                    ((MediasViewHolder) holder).postInstagramNotAllowedMsg = null;
                    ((MediasViewHolder) holder).postAwsS3FileName = mediaItem.postAwsS3FileName;
                } else {
                    ((MediasViewHolder) holder).llPostShareParent.setVisibility(View.VISIBLE);
                    // With both enabled, each button gets layout weight 1, so they split the bar
                    // evenly.
                    if (mediaItem.getPostDisabled() != 1 && mediaItem.getShareDisabled() != 1) {
                        ((MediasViewHolder) holder).rlShare.setVisibility(View.VISIBLE);
                        ((MediasViewHolder) holder).rlPost.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams layoutParamsShareAndPostRegular = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                1);
                        ((MediasViewHolder) holder).rlShare.setLayoutParams(layoutParamsShareAndPostRegular);
                        ((MediasViewHolder) holder).rlPost.setLayoutParams(layoutParamsShareAndPostRegular);
                        ((MediasViewHolder) holder).postUrl = mediaItem.postUrl;
                        ((MediasViewHolder) holder).postText = mediaItem.postText;
                        ((MediasViewHolder) holder).postInstagramGraphicFile = mediaItem.postInstagramGraphicFile;
                        ((MediasViewHolder) holder).postInstagramVideoFile = mediaItem.postInstagramVideoFile;
                        ((MediasViewHolder) holder).postInstagramNotAllowedMsg = mediaItem.postInstagramNotAllowedMsg;
                        ((MediasViewHolder) holder).postAwsS3FileName = mediaItem.postAwsS3FileName;
                    } else {
                        // With only one enabled, that button gets weight 2 and the other is GONE,
                        // so the visible button spans the whole bar.
                        if (mediaItem.getPostDisabled() == 1) {
                            LinearLayout.LayoutParams layoutParamsShare = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    2);
                            ((MediasViewHolder) holder).rlShare.setLayoutParams(layoutParamsShare);
                            ((MediasViewHolder) holder).rlShare.setVisibility(View.VISIBLE);
                            ((MediasViewHolder) holder).rlPost.setVisibility(View.GONE);

                            ((MediasViewHolder) holder).postUrl = mediaItem.postUrl;
                            ((MediasViewHolder) holder).postText = mediaItem.postText;
                            ((MediasViewHolder) holder).postInstagramGraphicFile = mediaItem.postInstagramGraphicFile;
                            ((MediasViewHolder) holder).postInstagramVideoFile = mediaItem.postInstagramVideoFile;
                            ((MediasViewHolder) holder).postInstagramNotAllowedMsg = mediaItem.postInstagramNotAllowedMsg;
                            ((MediasViewHolder) holder).postAwsS3FileName = mediaItem.postAwsS3FileName;
                        } else if (mediaItem.getShareDisabled() == 1) {
                            LinearLayout.LayoutParams layoutParamsPost = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    2);
                            ((MediasViewHolder) holder).rlPost.setLayoutParams(layoutParamsPost);

                            ((MediasViewHolder) holder).rlPost.setVisibility(View.VISIBLE);
                            ((MediasViewHolder) holder).rlShare.setVisibility(View.GONE);

                            ((MediasViewHolder) holder).postUrl = mediaItem.postUrl;
                            ((MediasViewHolder) holder).postText = mediaItem.postText;
                            ((MediasViewHolder) holder).postInstagramGraphicFile = mediaItem.postInstagramGraphicFile;
                            ((MediasViewHolder) holder).postInstagramVideoFile = mediaItem.postInstagramVideoFile;
                            ((MediasViewHolder) holder).postInstagramNotAllowedMsg = mediaItem.postInstagramNotAllowedMsg;
                            ((MediasViewHolder) holder).postAwsS3FileName = mediaItem.postAwsS3FileName;
                        }
                    }
                }

                ((MediasViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    // Cell tap, debounced through the shared mLastClickTime. A non-empty
                    // previewUrl takes priority over the media type and is opened with
                    // ACTION_VIEW; only without it does the type choose the action. Any exception
                    // in the handler is caught and logged.
                    @Override
                    public void onClick(View v) {
                        try {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();

                            mediaGridFragment.keyboardWasOpen = false;
                            if (((MediasViewHolder) holder).previewUrl != null && !((MediasViewHolder) holder).previewUrl.isEmpty()) { // check preview URL first
                                // If no app can handle the preview URL, startActivity throws and a
                                // no-browser alert is shown instead.
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((MediasViewHolder) holder).previewUrl));
                                    activity.startActivity(intent);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Lib.ShowAlertDialog(activity, "", LocStringUtil.getString(activity, R.string.NO_BROWSER_LBL), LocStringUtil.getString(activity, R.string.OK_LBL_TAG), null);
                                }
                            } else {
                                // Dispatches on mediaTypeStr; a type without a case here does
                                // nothing on tap.
                                switch (((MediasViewHolder) holder).mediaTypeStr) {
                                    case "M": {
                                        mediaGridFragment.sendMessage(String.valueOf(((MediasViewHolder) holder).moreId), "", mediaGridFragment.mediasDefaultCountry, mediaGridFragment.mediasDefaultLanguage, true, true);
                                        break;
                                    }
                                    // Image items open UrlImageActivity, with the id passed as the
                                    // "ImageUrl" extra.
                                    case "I": {
                                        Intent intent = new Intent(activity, UrlImageActivity.class);
                                        intent.putExtra("ImageUrl", ((MediasViewHolder) holder).idStr);
                                        activity.startActivity(intent);
                                        break;
                                    }
                                    // A selfie item with a selfie video URL opens that URL in a
                                    // WebPageFragment with a bottom toolbar and back navigation
                                    // turned off. The page's add, edit and delete events are
                                    // forwarded with this row and position.
                                    case "S": {
                                        if (mediaItem.getSelfieVideoUrl() != null) {
                                            Bundle arguments = new Bundle();
                                            arguments.putString("webScreenLoadUrl", mediaItem.getSelfieVideoUrl());
                                            arguments.putBoolean("webViewBottomToolbar", true);
                                            arguments.putBoolean("webViewCanGoBack", false);

                                            WebPageFragment webFragment = new WebPageFragment();
                                            webFragment.setArguments(arguments);
                                            webFragment.setSelfieMediaListener(new WebPageFragment.SelfieMediaListener() {
                                                @Override
                                                public void onAddSelfie(String selfieMediaId) {
                                                    onSelfieAdded(selfieMediaId, rowNum, position);
                                                }

                                                @Override
                                                public void onEditSelfie(String selfieMediaId) {
                                                    onSelfieEdited(selfieMediaId, rowNum, position);
                                                }

                                                @Override
                                                public void onDeleteSelfie(String selfieMediaId) {
                                                    onSelfieDeleted(selfieMediaId, rowNum, position);
                                                }
                                            });
                                            FragmentUtil.add(activity, webFragment, true);
                                        }
                                        break;
                                    }
                                    // Text templates open an HTML preview dialog for the template
                                    // id.
                                    case "T": {
                                        showHTMLPreview(((MediasViewHolder) holder).templateId);
                                        break;
                                    }
                                    // videoType picks the player: "Y" uses startVideo with the
                                    // YouTube player types, "V" uses startVimeoVideo and "K" uses
                                    // startYoukuVideo. A null videoType falls back to startVideo,
                                    // and any other letter does nothing.
                                    case "V": {
                                        if (mediaItem.videoType != null) {
                                            switch (mediaItem.videoType) {
                                                case "Y": {
                                                    mediaGridFragment.startVideo(((MediasViewHolder) holder).idStr, Globals.continuousLoop, Types.YouTubePlayerType.YOUTUBE_PLAYER_API, Types.YouTubePlayerType.YOUTUBE_PLAYER_INT_HTML);
                                                    break;
                                                }
                                                case "V": {
                                                    mediaGridFragment.startVimeoVideo(((MediasViewHolder) holder).idStr);
                                                    break;
                                                }
                                                case "K": {
                                                    mediaGridFragment.startYoukuVideo(((MediasViewHolder) holder).idStr);
                                                    break;
                                                }
                                            }
                                        } else {
                                            mediaGridFragment.startVideo(((MediasViewHolder) holder).idStr, Globals.continuousLoop, Types.YouTubePlayerType.YOUTUBE_PLAYER_API, Types.YouTubePlayerType.YOUTUBE_PLAYER_INT_HTML);
                                        }
                                        break;
                                    }
                                    // PDF items need external storage and write permission before
                                    // they can download. When no card is present, an alert is
                                    // shown and the handler returns.
                                    case "P": {
                                        if (!Lib.isSDCardPresent()) {
                                            onShowDialogForMissingExternalStorage();
                                            return; // make sure to return here after the alert
                                        }

                                        // Without write permission, the permission is requested.
                                        // The download continues only if WRITE_EXTERNAL_STORAGE is
                                        // among the granted permissions; a denial does nothing.
                                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                            PermissionUtil.get(activity, new PermissionUtil.PermissionUtilListener() {
                                                @Override
                                                public void onPermissionsGranted(String[] permissions) {
                                                    if (permissions != null) {
                                                        for (String perm : permissions) {
                                                            if (perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                                                if (activity != null) {
                                                                    onClickPDFContinue(((MediasViewHolder) holder));
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onPermissionsDenied(String[] permissions) { }
                                            }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                        } else {
                                            onClickPDFContinue(((MediasViewHolder) holder));
                                        }
                                        break;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } else if (holder instanceof MediasSelfieAddViewHolder) {
            // The add-selfie item supplies the add and edit icon URLs and the URL of the page for
            // recording a new selfie.
            final MediaItem mediaItem = mediaGridFragment.filteredMediaList.get(rowNum).mediasArray.get(position);

            // The cell is a cellWidth square, and its bordered inner frame is two thirds as wide;
            // for example, cellWidth 300 gives a 200 px frame.
            Lib.setLayoutSize(((MediasSelfieAddViewHolder) holder).parent, mediaGridFragment.cellWidth, mediaGridFragment.cellWidth);

            Lib.setLayoutSize(((MediasSelfieAddViewHolder) holder).rlSelfieParent, (int)((double) mediaGridFragment.cellWidth / (double)1.5), (int)((double) mediaGridFragment.cellWidth / (double)1.5));

            GradientDrawable gdSelfieParent = new GradientDrawable();
            gdSelfieParent.setColor(Color.WHITE);
            gdSelfieParent.setStroke(Lib.converDpToPixel(activity, 1), Color.parseColor("#BBBBBB"));
            ((MediasSelfieAddViewHolder) holder).rlSelfieParent.setBackground(gdSelfieParent);

            ((MediasSelfieAddViewHolder) holder).ivSelfieEdit.setVisibility(View.GONE);

            if (mediaItem.plusImageUrl != null) {
                Lib.loadImage(((MediasSelfieAddViewHolder) holder).ivSelfieAdd, mediaItem.plusImageUrl);
            }
            if (mediaItem.editImageUrl != null) {
                Lib.loadImage(((MediasSelfieAddViewHolder) holder).ivSelfieEdit, mediaItem.editImageUrl);
            }

            // The edit icon shows only when the row's media list is non-empty. Tapping it opens
            // the re-sort screen with the row's list and passes the reordered list to
            // onSelfieReSorted.
            final ArrayList<MediaItem> selfieMediasItem = mediaGridFragment.filteredMediaList.get(rowNum).mediasArray;
            if (selfieMediasItem != null && selfieMediasItem.size() > 0) {
                ((MediasSelfieAddViewHolder) holder).ivSelfieEdit.setVisibility(View.VISIBLE);
            }
            ((MediasSelfieAddViewHolder) holder).ivSelfieEdit.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    if (selfieMediasItem != null && selfieMediasItem.size() > 0) {
                        SelfieVideoChangeReSortFragment fragment = SelfieVideoChangeReSortFragment.newInstance(mediaGridFragment.filteredMediaList.get(rowNum).mediasArray);
                        fragment.setListener(reSelfieMediasItemArray -> onSelfieReSorted(reSelfieMediasItemArray, rowNum));
                        FragmentUtil.add(activity, fragment, true);
                    }
                }
            });

            ((MediasSelfieAddViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same 2000 ms debounce as the content cells, through the shared
                    // static timestamp.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    mediaGridFragment.keyboardWasOpen = false;

                    // The new-selfie page URL comes from selfieVideoNewUrl. As for selfie content
                    // cells, the page's add, edit and delete events are forwarded with this row
                    // and position.
                    Bundle arguments = new Bundle();
                    arguments.putString("webScreenLoadUrl", mediaItem.selfieVideoNewUrl);
                    arguments.putBoolean("webViewBottomToolbar", true);
                    arguments.putBoolean("webViewCanGoBack", false);

                    WebPageFragment fragment = new WebPageFragment();
                    fragment.setArguments(arguments);
                    fragment.setSelfieMediaListener(new WebPageFragment.SelfieMediaListener() {
                        @Override
                        public void onAddSelfie(String selfieMediaId) {
                            onSelfieAdded(selfieMediaId,rowNum, position);
                        }

                        @Override
                        public void onEditSelfie(String selfieMediaId) {
                            onSelfieEdited(selfieMediaId, rowNum, position);
                        }

                        @Override
                        public void onDeleteSelfie(String selfieMediaId) {
                            onSelfieDeleted(selfieMediaId, rowNum, position);
                        }
                    });
                    FragmentUtil.add(activity, fragment, true);
                }
            });
        }
    }

    /**
     * Counts the row's media items plus one "more" cell for each category whose moreId is
     * positive. For example, 4 items and categories with moreIds 0 and 12 give 5 cells, with
     * position 4 as the "more" cell. The row's mediaCategories list must be non-null here.
     */
    @Override
    public int getItemCount() {
        int totalCount = 0;

        MediasItem mediasRow = mediaGridFragment.filteredMediaList.get(rowNum);
        totalCount += mediaGridFragment.filteredMediaList.get(rowNum).mediasArray != null ? mediaGridFragment.filteredMediaList.get(rowNum).mediasArray.size() : 0;

        for (MediaCategoryItem mediaCategoryItem : mediasRow.mediaCategories) {
            if (mediaCategoryItem.moreId > 0) {
                totalCount++;
            }
        }

        return totalCount;
    }

    /**
     * An item whose isContent is false gets the add-selfie layout; a null item or a content item
     * gets the regular layout.
     */
    @Override
    public int getItemViewType(int position) {
        ArrayList<MediaItem> mediasArray = mediaGridFragment.filteredMediaList.get(rowNum).mediasArray;
        // positions past the media list are "more" items
        if (mediasArray == null || position >= mediasArray.size()) {
            return MEDIA_REGULAR;
        }
        MediaItem mediaItem = mediasArray.get(position);
        if (mediaItem != null && !mediaItem.isContent) {
            return MEDIA_ADD_SEFLIE;
        } else {
            return MEDIA_REGULAR;
        }
    }

    /**
     * These forwarders pass selfie events to the listener and do nothing when no listener is set.
     */
    private void onSelfieAdded(String selfieMediaId, int rowNum, int position) {
        if (listener != null) {
            listener.onSelfieAdded(selfieMediaId, rowNum, position);
        }
    }

    private void onSelfieEdited(String selfieMediaId, int rowNum, int position) {
        if (listener != null) {
            listener.onSelfieEdited(selfieMediaId, rowNum, position);
        }
    }

    private void onSelfieDeleted(String selfieMediaId, int rowNum, int position) {
        if (listener != null) {
            listener.onSelfieDeleted(selfieMediaId, rowNum, position);
        }
    }

    /**
     * Public, unlike the other forwarders; the re-sort fragment callback set up in
     * onBindViewHolder calls it with the reordered list.
     */
    public void onSelfieReSorted(ArrayList<MediaItem> reSelfieMediasItemArray, int rowNum) {
        if (listener != null) {
            listener.onSelfieReSorted(reSelfieMediasItemArray, rowNum);
        }
    }

    /**
     * Callbacks through which the adapter's owner applies selfie changes. Each carries the row
     * index and, except for reorder, the position of the cell that triggered it.
     */
    public interface MediaGridRowAdapterListener {
        void onSelfieAdded(String selfieMediaId, int rowNum, int position);
        void onSelfieEdited(String selfieMediaId, int rowNum, int position);
        void onSelfieDeleted(String selfieMediaId, int rowNum, int position);
        void onSelfieReSorted(ArrayList<MediaItem> reSelfieMediasItemArray, int rowNum);
    }

    /**
     * Replaces any earlier listener; passing null turns the selfie events off.
     */
    public void setListener(MediaGridRowAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Static, so one timestamp debounces taps across every adapter instance and both cell kinds:
     * an accepted tap in any row blocks taps in all rows for 2000 ms.
     */
    private static long mLastClickTime = 0;
    /**
     * Turns the invite response into the user's next step. It broadcasts the raw response, reads
     * OnFinishedAction and Text, then handles the first one present of Sms, Email or a plain
     * alert. Afterwards it runs a follow-up action through StartupActivity's menu; without one, it
     * tells the fragment's listener the view closed and may go back. An exception ends the
     * processing and is only logged.
     */
    private void handleInviteMessage(FragmentActivity activity, JSONObject jsonObj) {
        JSONObject subJsonObj;
        String onFinishedAction = null;
        String alertBoxText = null;

        // Broadcast event when msg is received, for other classes to get msg if they want
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("messageReceiveIntent").putExtra("msgType", 5).putExtra("msgMsg", jsonObj.toString()));

        try {
            // An empty OnFinishedAction is treated as absent, and if reading either key throws,
            // the follow-up action is dropped.
            if (jsonObj.has("OnFinishedAction")) {
                if (jsonObj.getString("OnFinishedAction").length() > 0) {
                    onFinishedAction = jsonObj.getString("OnFinishedAction");
                }
            }
            if (jsonObj.has("Text")) {
                alertBoxText = jsonObj.getString("Text");
            }
        } catch (JSONException e) {
            onFinishedAction = null;
        }

        // Only the first matching branch runs, checked in the order Sms, Email, then the Text
        // alert. The Text alert is skipped when a follow-up action exists.
        try {
            if (jsonObj.has("Sms")) {
                try {
                    // With MethodApp present, the message goes through the chat app that number
                    // selects; without it, the older path sends a plain SMS.
                    if (jsonObj.has("MethodApp")) {
                        JSONArray customSMSJA = jsonObj.getJSONArray("Sms");
                        // Only the first entry of the Sms array is used, and an empty array shows
                        // nothing in this path.
                        if (customSMSJA.length() > 0) {
                            JSONObject invitesJO = customSMSJA.getJSONObject(0);
                            String smsText = invitesJO.getString("SmsText");
                            // A single trailing '#' is stripped from the text, so "Join us#"
                            // becomes "Join us".
                            if (smsText.charAt(smsText.length()-1) == '#') {
                                smsText = smsText.substring(0, smsText.length()-1);
                            }
                            String phoneNumber = invitesJO.getString("SmsPhoneNumbers");

                            // The label for methodApp fills the sheet title, the Start button text
                            // and the explanation, each from a localized format string.
                            final int methodApp = jsonObj.getInt("MethodApp");
                            String methodAppStr = SendFragment.getStringFromSendToMethodTag(activity, methodApp);
                            String titleStr = String.format(LocStringUtil.getString(activity, R.string.SHARE_TO_LBL_MSG), methodAppStr);
                            String startLblStr = LocStringUtil.getString(activity, R.string.START_LBL_TAG) + " " + methodAppStr;
                            String textStr = String.format(LocStringUtil.getString(activity, R.string.SEND_TO_CHAT_DIALOG_MSG), methodAppStr);

                            final String toPhoneNumber = phoneNumber;
                            final String toSMSText = smsText;

                            // Copy text to clipboard
                            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("text", toSMSText);
                            if (clipboard != null) {
                                clipboard.setPrimaryClip(clip);
                            }

                            // The sheet's layout is inflated without a parent and gets the app
                            // font, image alpha and dark-mode button colours before it is shown.
                            View view = activity.getLayoutInflater().inflate(R.layout.view_send_to_chat, null);
                            StartupActivity.setFontForContainer((ViewGroup) view);
                            StartupActivity.setAlphaToImages((ViewGroup) view);

                            TextView viewSendToChatMsgText = view.findViewById(R.id.send_to_chat_msg_text);
                            viewSendToChatMsgText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                            viewSendToChatMsgText.setText(textStr);

                            TextView viewSendToChatSMSText = view.findViewById(R.id.send_to_chat_sms_text);
                            viewSendToChatSMSText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                            viewSendToChatSMSText.setText(smsText);

                            Button viewSendToChatStartBtn = view.findViewById(R.id.send_to_chat_start_btn);
                            Lib.setDarkModeBackgroundColor(activity, viewSendToChatStartBtn);
                            Lib.setDarkModeTextColor(activity, viewSendToChatStartBtn);
                            viewSendToChatStartBtn.setText(startLblStr);
                            // Start sends through the chosen app's helper only when that app is
                            // installed, and a methodApp with no case sends nothing. The sheet is
                            // then dismissed. An exception while sending runs the shared failure
                            // handling instead.
                            viewSendToChatStartBtn.setOnClickListener(new OnOneClickListener() {
                                @Override
                                public void onOneClick(View v) {
                                    try {
                                        switch (methodApp) {
                                            case 3: { // WhatsApp
                                                if (WhatsAppUtil.exists(activity)) {
                                                    WhatsAppUtil.sendMessage(activity, toSMSText, toPhoneNumber);
                                                }
                                                break;
                                            }
                                            case 4: { // Facebook Messenger
                                                if (FacebookMessengerUtil.exists(activity)) {
                                                    FacebookMessengerUtil.sendMessage(activity, toSMSText);
                                                }
                                                break;
                                            }
                                            case 5: { // LINE
                                                if (LineChatUtil.exists(activity)) {
                                                    LineChatUtil.sendMessage(activity, toSMSText);
                                                }
                                                break;
                                            }
                                            case 6: { // WeChat
                                                if (WeChatUtil.exists(activity)) {
                                                    WeChatUtil.sendMessage(activity, toSMSText);
                                                }
                                                break;
                                            }
                                            case 8: { // KakaoTalk
                                                if (KakaoTalkUtil.exists(activity)) {
                                                    KakaoTalkUtil.sendMessage(activity, toSMSText);
                                                }
                                                break;
                                            }
                                            case 9: { // Google Voice
                                                if (GoogleVoiceUtil.exists(activity)) {
                                                    GoogleVoiceUtil.sendMessage(activity, toSMSText);
                                                }
                                                break;
                                            }
                                            case 10: { // Telegram
                                                if (TelegramAppUtil.exists(activity)) {
                                                    TelegramAppUtil.sendMessage(activity, toSMSText);
                                                }
                                                break;
                                            }
                                        }

                                        bottomSheetDialog.dismiss();
                                        bottomSheetDialog = null;
                                    } catch (Exception ex) {
                                        onFailure(activity);
                                    }
                                }
                            });

                            Button viewSendToChatCancelBtn = view.findViewById(R.id.send_to_chat_cancel_btn);
                            Lib.setDarkModeBackgroundColor(activity, viewSendToChatCancelBtn);
                            Lib.setDarkModeTextColor(activity, viewSendToChatCancelBtn);
                            // Cancel only dismisses the sheet without sending.
                            viewSendToChatCancelBtn.setOnClickListener(new OnOneClickListener() {
                                @Override
                                public void onOneClick(View v) {
                                    try {
                                        bottomSheetDialog.dismiss();
                                        bottomSheetDialog = null;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                            // The sheet is created after both buttons are wired and is kept in
                            // bottomSheetDialog, which the buttons use to dismiss it.
                            bottomSheetDialog = new CustomBottomSheetGenericView(activity, titleStr, view);
                            bottomSheetDialog.show();
                        }
                    } else { // old style
                        // Old path: reads the first SMS entry's text and phone numbers, plus the
                        // first-time prompt text, from the response.
                        JSONArray customSMSJA = jsonObj.getJSONArray("Sms");
                        String firstTimeSMSMsgStr = jsonObj.getString("SmsFirstTimeMsg");
                        final String smsText = customSMSJA.getJSONObject(0).getString("SmsText");
                        final String phoneNumber = customSMSJA.getJSONObject(0).getString("SmsPhoneNumbers");
                        // Until the user confirms once, a yes/no prompt comes before sending. Yes
                        // stores false under "SharedPreferencesFirstTimeSendSmsStr" and clears
                        // Globals.firstTimeSendSms, so later sends skip the prompt. No closes the
                        // prompt without sending.
                        if (Globals.firstTimeSendSms) {
                            Lib.ShowAlertDialog(activity, "", firstTimeSMSMsgStr, LocStringUtil.getString(activity, R.string.YES_LBL_TAG), LocStringUtil.getString(activity, R.string.NO_LBL_TAG), new OnOneClickListener() {
                                @Override
                                public void onOneClick(View v) {
                                    SharedPreferences.Editor settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                                    settings.putBoolean("SharedPreferencesFirstTimeSendSmsStr", false);
                                    Globals.firstTimeSendSms = false; // double safe
                                    settings.apply();

                                    SmsUtil.sendSmsMsg(activity, phoneNumber, smsText);
                                    ((Dialog) v.getTag()).cancel();
                                }
                            }, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View v) {
                                    ((Dialog) v.getTag()).cancel();
                                }
                            });
                        } else {
                            SmsUtil.sendSmsMsg(activity, phoneNumber, smsText);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (jsonObj.has("Email")) {
                // A missing EmailSubject, EmailAddress or EmailText becomes an empty string before
                // the email is handed to EmailUtil.
                try {
                    subJsonObj = jsonObj.getJSONObject("Email");
                    String subject = "";
                    if (subJsonObj.has("EmailSubject")){
                        subject = subJsonObj.getString("EmailSubject");
                    }
                    String emailAddress = "";
                    if (subJsonObj.has("EmailAddress")) {
                        emailAddress = subJsonObj.getString("EmailAddress");
                    }
                    String emailText = "";
                    if (subJsonObj.has("EmailText")) {
                        emailText = subJsonObj.getString("EmailText");
                    }
                    EmailUtil.sendMessageOther(activity, emailAddress, subject, emailText);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (alertBoxText != null && alertBoxText.length() > 0 && onFinishedAction == null) {
                // Informational text is shown in an OK alert, reached only when there is no
                // follow-up action.
                Lib.ShowAlertDialog(activity, "", alertBoxText, LocStringUtil.getString(activity, R.string.OK_LBL_TAG), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((Dialog) view.getTag()).cancel();
                    }
                });
            }

            // A follow-up action requires the host activity to be a StartupActivity: it first
            // returns to home, then opens the named menu entry.
            if (onFinishedAction != null) {
                StartupActivity mainActivity = (StartupActivity) activity;
                mainActivity.homeBtnCB();
                mainActivity.menuCB(onFinishedAction, null, null, null, null);
            } else {
                // Without a follow-up action, the fragment's listener, if any, is told the view
                // closed, and the fragment goes back when it is set to close when done.
                if (mediaGridFragment.getListener() != null) {
                    mediaGridFragment.getListener().onClosedView();
                }
                if (mediaGridFragment.shouldCloseWhenDone()) {
                    mediaGridFragment.onBackPressed();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared failure path for the invite request and for chat sending. It shows the generic error
     * alert and then closes the view the same way as a successful send without a follow-up;
     * exceptions are swallowed.
     */
    private void onFailure(FragmentActivity activity) {
        try {
            if (NmApplication.isActivityVisible()) { // don't show this if the screen is already closed
                Lib.ShowErrorAlertDialog(activity, null, false);
                if (mediaGridFragment.getListener() != null) {
                    mediaGridFragment.getListener().onClosedView();
                }
                if (mediaGridFragment.shouldCloseWhenDone()) {
                    mediaGridFragment.onBackPressed();
                }
            }
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * Shows the post warning with a "do not show again" checkbox, unless that choice was saved
     * earlier through Globals, in which case it posts at once. Continue saves a ticked box and
     * then posts; Cancel just closes.
     */
    private void onShowWarningDialog(final MediaGridRowAdapter.MediasViewHolder mediasViewHolder, String warning, final Context context) {
        if (!Globals.creditPurchaseTextDoNotShowDialogB) {
            Lib.ShowAlertDialogWithCheckbox(null, context, warning, LocStringUtil.getString(context, R.string.DIALOG_DO_NOT_SHOW_AGAIN), LocStringUtil.getString(context, R.string.CONTINUE_LBL_TAG), LocStringUtil.getString(context, R.string.CANCEL_LBL2_TAG), null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Dialog dialog = ((Dialog) view.getTag());
                    CheckBox cb = dialog.findViewById(R.id.generalDialogMsgCB);
                    // The checkbox is found in the dialog that the button carries as its tag.
                    if (cb.isChecked()) {
                        Globals.setCreditPurchaseTextDoNotShowDialog(context, true);
                    }
                    onPostContinue(mediasViewHolder);
                    dialog.cancel();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Dialog) view.getTag()).cancel();
                }
            }, null);
        } else {
            onPostContinue(mediasViewHolder);
        }
    }

    /**
     * Credit dialog with a go-to button. The go-to action opens
     * creditPurchaseOfficeMenuSubActionValue as a URL when it is set, otherwise a WebPageFragment
     * for the page named by creditPurchaseOfficeMenuValue, and then calls FragmentUtil.remove. The
     * close button only dismisses.
     */
    private void onShowCreditPurchaseDialog(String creditPurchaseText, String creditPurchaseGotoButtonText, String creditPurchaseCloseButtonText, final String creditPurchaseOfficeMenuValue, final String creditPurchaseOfficeMenuSubActionValue, final Context context) {
        Lib.ShowAlertDialog(context, null, creditPurchaseText, creditPurchaseGotoButtonText, creditPurchaseCloseButtonText, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Dialog) view.getTag()).cancel();

                // The URL is started through the fragment; a failure to open it is only logged.
                if (creditPurchaseOfficeMenuSubActionValue != null) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(creditPurchaseOfficeMenuSubActionValue));
                        mediaGridFragment.startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Bundle arguments = new Bundle();
                    arguments.putString("webViewPageName", creditPurchaseOfficeMenuValue);
                    WebPageFragment fragment = new WebPageFragment();
                    fragment.setArguments(arguments);
                    FragmentUtil.add(activity, fragment, true);
                }
                FragmentUtil.remove(activity);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Dialog) view.getTag()).cancel();
            }
        });
    }

    /**
     * Close-only credit dialog; closing it also calls FragmentUtil.remove.
     */
    private void onShowCreditPurchaseDialog(String creditPurchaseText, String creditPurchaseCloseButtonText, final Context context) {
        Lib.ShowAlertDialog(context, null, creditPurchaseText, creditPurchaseCloseButtonText, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Dialog) view.getTag()).cancel();
                FragmentUtil.remove(activity);
            }
        });
    }

    /**
     * Posts through the system share sheet: postUrl goes in EXTRA_TEXT and postText in both the
     * subject and title, each empty when absent. Nothing happens when both are null. Apps whose
     * package names match mediaGridFragment.dontPostApps are left out of the chooser.
     */
    private void onPostContinue(final MediasViewHolder mediasViewHolder) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            if (mediasViewHolder.postText != null || mediasViewHolder.postUrl != null) { // if postText or postUrl exists, post the msg
                String text = "";
                if (mediasViewHolder.postText != null) { // postText handling
                    text = mediasViewHolder.postText;
                }

                String postUrl = ""; // postUrl handling
                if (mediasViewHolder.postUrl != null) {
                    postUrl = mediasViewHolder.postUrl;
                }

                if (mediasViewHolder.postInstagramGraphicFile != null) {
                    String instagramGraphic = mediasViewHolder.postInstagramGraphicFile;
                }

                if (mediasViewHolder.postInstagramVideoFile != null) {
                    String instagramVideo = mediasViewHolder.postInstagramVideoFile;
                }

                if (mediasViewHolder.postInstagramNotAllowedMsg != null) {
                    String notAllowedForInstagramMsg = mediasViewHolder.postInstagramNotAllowedMsg;
                }

                shareIntent.putExtra(Intent.EXTRA_TEXT, postUrl);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, text);
                shareIntent.putExtra(Intent.EXTRA_TITLE, text);

                Intent chooserIntent = customChooserIntent(activity, shareIntent, mediaGridFragment.dontPostApps, LocStringUtil.getString(activity, R.string.CHOOSE_APP_TO_SHARE_MSG));
                activity.startActivity(chooserIntent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a PDF download for this holder's S3 file name, or shows "PDF not available" when the
     * name is null or empty. The spinner and percentage run until the download ends, and the PDF
     * is opened only if the fragment is still added.
     */
    private void onClickPDFContinue(final MediasViewHolder mediasViewHolder) {
        if (mediasViewHolder.postAwsS3FileName != null && !mediasViewHolder.postAwsS3FileName.isEmpty()) {
            // if already downloading, do nothing
            if (!mediasViewHolder.isDownloading) {
                // The flag is set before the asynchronous call, so a second tap during the
                // download is ignored.
                mediasViewHolder.isDownloading = true;
                startDownloadAnim(mediasViewHolder);

                PDFUtil.downloadWithTransferUtility(activity, mediasViewHolder.postAwsS3FileName, new PDFUtil.PDFUtilListener() {
                    @Override
                    public void onPDFDownloaded(Uri uri) {
                        try {
                            stopDownloadAnim(mediasViewHolder);
                            mediasViewHolder.isDownloading = false;

                            // The download may finish after the user has left. Opening is skipped
                            // in that case, though the spinner is already stopped and the flag
                            // cleared.
                            if (activity != null && mediaGridFragment != null && mediaGridFragment.isAdded()) {
                                PDFUtil.showPdfViaIntent(activity, uri);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onProgress(int percent) {
                        try {
                            mediasViewHolder.tvProgressPDF.setVisibility(View.VISIBLE);
                            // The percentage is shown as, for example, "42%", where "%%" writes
                            // the literal percent sign.
                            String percentStr = String.format(Locale.US, "%s%%", percent);
                            mediasViewHolder.tvProgressPDF.setText(percentStr);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // On failure the spinner stops, the not-available alert is shown, and the
                    // holder can start a new download.
                    @Override
                    public void onError(String errorMsg) {
                        try {
                            stopDownloadAnim(mediasViewHolder);
                            Lib.ShowSimpleAlertDialog(activity, "", LocStringUtil.getString(activity, R.string.PDF_NOT_AVAILABLE), LocStringUtil.getString(activity, R.string.OK_LBL_TAG));
                            mediasViewHolder.isDownloading = false;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } else {
            onShowDialogForPDFNotAvailable();
        }
    }

    /**
     * Loads the spinner image and shows the progress overlay starting at "0%" with a text shadow.
     * It then spins the image one full turn every 4000 ms at constant speed, repeating until
     * stopDownloadAnim cancels it.
     */
    private void startDownloadAnim(MediasViewHolder mediasViewHolder) {
        try {
            Picasso.get().load(R.drawable.audio_pdf_loading).into(mediasViewHolder.ivProgressPDF);
            mediasViewHolder.llProgressPDFParent.setVisibility(View.VISIBLE);
            mediasViewHolder.tvProgressPDF.setText("0%");
            mediasViewHolder.tvProgressPDF.setShadowLayer(1.0f, 1.5f, 1.3f, Color.BLACK);

            mediasViewHolder.audioPdfLoadingA = ObjectAnimator.ofFloat(mediasViewHolder.ivProgressPDF, "rotation", 0.0f, 360.0f);
            mediasViewHolder.audioPdfLoadingA.setInterpolator(new LinearInterpolator());
            mediasViewHolder.audioPdfLoadingA.setDuration(4000);
            mediasViewHolder.audioPdfLoadingA.setRepeatCount(ObjectAnimator.INFINITE);
            mediasViewHolder.audioPdfLoadingA.setRepeatMode(ObjectAnimator.RESTART);

            mediasViewHolder.audioPdfLoadingA.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels and forgets the spinner when one exists, and always hides the progress overlay.
     */
    private void stopDownloadAnim(MediasViewHolder mediasViewHolder) {
        try {
            if (mediasViewHolder.audioPdfLoadingA != null) {
                mediasViewHolder.audioPdfLoadingA.cancel();
                mediasViewHolder.audioPdfLoadingA = null;
            }
            mediasViewHolder.llProgressPDFParent.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both alert helpers take their context and strings from the fragment rather than the stored
     * activity.
     */
    private void onShowDialogForPDFNotAvailable() {
        Lib.ShowAlertDialog(mediaGridFragment.getContext(), "", LocStringUtil.getString(mediaGridFragment.getContext(), R.string.PDF_NOT_AVAILABLE), LocStringUtil.getString(mediaGridFragment.getContext(), R.string.OK_LBL_TAG), null);
    }

    private void onShowDialogForMissingExternalStorage() {
        Lib.ShowAlertDialog(mediaGridFragment.getContext(), "", LocStringUtil.getString(mediaGridFragment.getContext(), R.string.PDF_NO_EXTERNAL_STORAGE), LocStringUtil.getString(mediaGridFragment.getContext(), R.string.OK_LBL_TAG), null);
    }

    /**
     * Simplify the way to pick an app from the system chooser (Share via Dialog) based on their package
     * name. This is very usefull if you intend to share an intent and you want to exclude some apps
     * outside so as to keep only your apps inside.
     *
     * @param context      A context, activity or fragment context.
     * @param intent       A basic intent with the desired action and type to be shared
     * @param exclude      ArrayList<String> list with some words which will be filtered out from the
     *                     major list. For example, if you write the word "facebook" then any package
     *                     containing this term (i.e: com.facebook.katana, com.facebook.work, etc)
     *                     will be filtered out.
     * @param chooserTitle A string to display the Chooser Title
     * @return The built chooser intent.
     */
    private Intent customChooserIntent(Context context, Intent intent, ArrayList<String> exclude, String chooserTitle) {
        // On Android N and later, the standard chooser is kept and unwanted apps are hidden
        // through EXTRA_EXCLUDE_COMPONENTS. Older versions build an explicit list of targets
        // instead.
        Intent chooser;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            chooser = Intent.createChooser(intent, chooserTitle);

            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
            if (!resInfo.isEmpty()) {
                List<ComponentName> customIntents = new ArrayList<>();
                for (ResolveInfo info : resInfo) {
                    // An activity is excluded when its package name contains any of the exclude
                    // words as a substring. The inner loop stops at the first match, so each
                    // activity is added at most once.
                    for (String excludedApp : exclude) {
                        if (info.activityInfo.packageName.contains(excludedApp)) {
                            customIntents.add(new ComponentName(info.activityInfo.packageName,
                                    info.activityInfo.name));
                            break;
                        }
                    }
                }
                // When no app matches, the array is empty and nothing is hidden.
                chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, customIntents.toArray(new Parcelable[]{}));
            }
        } else {
            chooser = customChooserIntentLegacy(context, intent, exclude, chooserTitle);
        }
        return chooser;
    }

    /**
     * Chooser for versions before N. It resolves activities for the intent's action and type,
     * skips those whose package name is exactly in exclude, sorts the rest by label, and targets
     * each one explicitly. If nothing remains, a plain chooser for the original intent is
     * returned.
     */
    private Intent customChooserIntentLegacy(Context context, Intent intent, List<String> exclude, String chooserTitle){
        // Set up variables.
        String targetedShareIntentType;
        List<Intent> targetedShareIntents = new ArrayList<>();
        List<HashMap<String, String>> intentMetaInfo = new ArrayList<>();
        Intent chooserIntent;

        // The query uses a fresh intent carrying only the action and type, so only those two
        // decide which apps match.
        Intent dummyIntent = new Intent(intent.getAction());
        targetedShareIntentType = intent.getType();
        dummyIntent.setType(targetedShareIntentType);
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(dummyIntent, 0);
        if (!resInfo.isEmpty()) {
            // first add a share for the apps we want
            for (ResolveInfo resolveInfo : resInfo) {
                // Here exclusion is an exact package-name match rather than the substring test
                // used on newer versions.
                if (resolveInfo.activityInfo == null || exclude.contains(resolveInfo.activityInfo.packageName)) {
                    continue;
                }
                // Keep the package, class and label of the app
                HashMap<String, String> info = new HashMap<>();
                info.put("packageName", resolveInfo.activityInfo.packageName);
                info.put("className", resolveInfo.activityInfo.name);
                info.put("simpleName", String.valueOf(resolveInfo.activityInfo.loadLabel(context.getPackageManager())));
                intentMetaInfo.add(info);
            }

            // Sorting by label puts "Notes", "Chat", "Mail" in the order Chat, Mail, Notes.
            // compareTo is case-sensitive, so labels starting in uppercase come before lowercase
            // ones.
            if (!intentMetaInfo.isEmpty()) {
                // sort by app label
                Collections.sort(intentMetaInfo, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> map, HashMap<String, String> map2) {
                        return map.get("simpleName").compareTo(map2.get("simpleName"));
                    }
                });

                // create the custom intent list
                for (HashMap<String, String> metaInfo : intentMetaInfo) {
                    // Each target is a copy of the full intent, extras included, pinned to one
                    // package and activity.
                    Intent targetedShareIntent = (Intent) intent.clone();
                    targetedShareIntent.setPackage(metaInfo.get("packageName"));
                    targetedShareIntent.setClassName(metaInfo.get("packageName"), metaInfo.get("className"));
                    targetedShareIntents.add(targetedShareIntent);
                }

                // The chooser takes the last target as its main intent and the rest as
                // EXTRA_INITIAL_INTENTS, so each remaining app appears once. For example, targets
                // Chat, Mail, Notes give Notes as the main intent and Chat and Mail as initial
                // intents.
                chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), chooserTitle);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                return chooserIntent;
            }
        }

        return Intent.createChooser(intent, chooserTitle);
    }

    /**
     * Shows the HTML template preview as a dialog in the fragment's child fragment manager under
     * the tag "HTMLDialog".
     */
    private void showHTMLPreview(String templateId) {
        HTMLDialog dialog = HTMLDialog.newInstance(
                templateId
        );

        // Retaining the instance keeps the dialog fragment across configuration changes.
        dialog.setRetainInstance(true);
        dialog.show(mediaGridFragment.getChildFragmentManager(), "HTMLDialog");
    }

    /**
     * A zero duration makes the fade-out immediate, which hides recycled content before the new
     * content loads.
     */
    private void fadeOut(View view) {
        try {
            int duration = 0;
            animateTogether(duration, ObjectAnimator.ofFloat(view, View.ALPHA, 0));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fades to full opacity over 400 ms; it runs once a thumbnail, icon or placeholder is ready.
     */
    private void fadeIn(View view) {
        try {
            int duration = 400;
            animateTogether(duration, ObjectAnimator.ofFloat(view, View.ALPHA, 1));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Plays all the given animators in parallel with one duration and returns the started set, or
     * null when building or starting it fails.
     */
    private AnimatorSet animateTogether(int duration, ObjectAnimator... obj) {
        try {
            AnimatorSet animator = new AnimatorSet();
            animator.playTogether(obj);
            animator.setDuration(duration);
            animator.start();
            return animator;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
