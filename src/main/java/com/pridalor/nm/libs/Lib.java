/*
 * Collects static helpers shared by the screens. The dialog helpers all go through showDialog,
 * which builds the layout in code, puts the dialog in each button's tag and falls back to a Toast
 * when the context leads to no live Activity; static fields keep the single progress dialog and
 * the latest error dialog, while Globals keeps the notification dialog. API dates are UTC text,
 * parsed into the default time zone and formatted back in an order chosen by the app language. The
 * rest covers the send-flow screens, PDF download with a local broadcast, intents, reading a
 * picked contact, locale codes, JSON and list conversions, layout sizes and branding colours.
 */
package com.pridalor.nm.libs;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.CacheHelper;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.model.ActionButton;
import com.pridalor.nm.model.Address;
import com.pridalor.nm.model.Email;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.Person;
import com.pridalor.nm.model.SendViews;
import com.pridalor.nm.model.Telephone;
import com.pridalor.nm.util.ColorUtil;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.util.PDFUtil;
import com.pridalor.nm.util.PermissionUtil;
import com.pridalor.nm.view.ActivationFragment;
import com.pridalor.nm.view.SendFragment;
import com.pridalor.nm.view.StartupActivity;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens: dialogs, progress, dates, locale, intents and layout.
 */
public class Lib {

    /** Text colour of dialog texts and list-dialog rows; set from Branding by init. */
    public static int DIALOG_TEXT_COLOR = Color.DKGRAY;

    /**
     * Both parse methods read this pattern in UTC with Locale.US digits; text that starts with
     * API_NO_DATE counts as no date and is never parsed.
     */
    private static final String API_DATE_FORMAT = "yyyy-MM-dd HH:mm";
    private static final String API_NO_DATE = "0000-00-00 00:00";
    /**
     * Subfolder for downloaded PDFs, under the external cache dir when there is one, else under
     * the internal cache dir.
     */
    private static final String PDF_FOLDER = "mkPDFs";

    /**
     * Tracks the one progress dialog, so ShowProgress can skip a repeat and RemoveProgress can
     * close it from any caller.
     */
    private static AppCompatDialog progressDialog;
    /**
     * The last dialog shown by ShowErrorAlertDialog; it is not cleared on dismiss, which is why
     * the check there also asks isShowing.
     */
    private static AppCompatDialog errorDialog;

    public interface SelectedDateListener {
        void onSelectedDate(Calendar date);
        void onNothingSelected();
    }

    // Start-up and session

    /**
     * Re-reads the branding-dependent state; called after Branding changes.
     */
    public static void init(Context context) {
        // Only this colour is copied; dialogs built earlier keep their colour, since dialogText
        // and the checkbox and radio helpers read the field when they build.
        DIALOG_TEXT_COLOR = Branding.appDefaultTextColor;
    }

    /**
     * Drops the VM policy that makes sharing a file:// Uri throw on API 24+.
     */
    public static void disableDeathOnFileUriExposure() {
        // The whole VM policy is replaced by an empty one, so any other VM checks set before are
        // dropped as well.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    /**
     * Stops the finalizer watchdog, which kills the process when a finalize() runs too long.
     */
    public static void handleFinalizerWatchdogDaemon() {
        try {
            // The class is looked up by name because it is internal to the runtime; where it is
            // missing, forName throws and the catch ends the method.
            Class<?> clazz = Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon");
            Field instance = clazz.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            // stop is declared on the watchdog's superclass, hence getSuperclass, and the static
            // INSTANCE field is read with a null receiver.
            Method stop = clazz.getSuperclass().getDeclaredMethod("stop");
            stop.setAccessible(true);
            stop.invoke(instance.get(null));
        } catch (Throwable e) {
            // Not on this runtime, or hidden from reflection: nothing to stop.
        }
    }

    /**
     * Clears the session and returns to activation, as StartupActivity does on a failed login.
     */
    public static void logout(FragmentActivity activity) {
        // The stored state is cleared first; Branding and Globals are then reloaded from what
        // remains, and the cached server responses are deleted so nothing cached in the ended
        // session is read later.
        Globals.clearAll(activity);
        // Empties Picasso's memory cache so images loaded in the ended session are not served from
        // memory.
        NmApplication.getPicassoCache().clear();
        Branding.init(activity);
        Globals.setFromSharedPreferences(activity);
        CacheHelper.getInstance(activity).deleteAll();

        // Keeps a second activation screen from being stacked when logout runs while one is
        // already on top.
        if (!(FragmentUtil.getTop(activity) instanceof ActivationFragment)) {
            FragmentUtil.replace(activity, new ActivationFragment(), true);
        }
    }

    public static void returnToMainView(FragmentActivity activity) {
        FragmentUtil.removeUntilClassName(activity, "MainViewFragment");
    }

    public static long getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Any failure here reports 0, so callers see 0 rather than an exception.
            return PackageInfoCompat.getLongVersionCode(info);
        } catch (Exception e) {
            return 0;
        }
    }

    // Progress and dialogs

    /**
     * Shows the one modal progress indicator; a second call while it shows in the same activity
     * does nothing.
     */
    public static void ShowProgress(Context context) {
        // activityOf unwraps ContextWrapper layers, so a themed or otherwise wrapped context still
        // finds its Activity; an application context finds none and nothing is shown.
        Activity activity = activityOf(context);
        if (activity == null || activity.isFinishing())
            return;
        // Example: a second call from the same screen returns here, while a call from another
        // Activity, with the first dialog still showing, dismisses it and builds a new one for the
        // new Activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            if (activityOf(progressDialog.getContext()) == activity)
                return;
            RemoveProgress();
        }

        AppCompatDialog dialog = new AppCompatDialog(activity);
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back does not close it; only RemoveProgress does.
        dialog.setCancelable(false);
        dialog.setContentView(new ProgressBar(activity));
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        progressDialog = dialog;
    }

    /**
     * Closes the progress indicator; safe from any thread and when none shows.
     */
    public static void RemoveProgress() {
        // A dialog must be dismissed on the main thread, so a call from another thread posts
        // itself to the main looper and returns, and the posted call does the work.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(Lib::RemoveProgress);
            return;
        }
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when dismiss threw, so the next ShowProgress builds a new dialog.
            progressDialog = null;
        }
    }

    public static void ShowSimpleAlertDialog(Context context, String message) {
        // No title and one OK button whose null listener only closes the dialog.
        ShowSimpleAlertDialog(context, null, message, LocStringUtil.getString(context, R.string.OK_LBL_TAG));
    }

    public static void ShowSimpleAlertDialog(Context context, String title, String message, String buttonLabel) {
        ShowAlertDialog(context, title, message, buttonLabel, null);
    }

    /**
     * One button. A null listener closes the dialog; otherwise the listener gets the button,
     * whose tag holds the dialog.
     */
    public static void ShowAlertDialog(Context context, String title, String message, String okLabel,
                                       View.OnClickListener okListener) {
        ShowAlertDialog(context, title, message, okLabel, okListener, null);
    }

    public static void ShowAlertDialog(Context context, String title, String message, String okLabel,
                                       View.OnClickListener okListener, DialogInterface.OnDismissListener onDismiss) {
        // With no primary flags, the single button is filled and sits in a horizontal row.
        showDialog(context, title, message, null,
                new String[]{okLabel}, new View.OnClickListener[]{okListener}, null, onDismiss);
    }

    public static void ShowAlertDialog(Context context, String title, String message, String yesLabel, String noLabel,
                                       View.OnClickListener yesListener, View.OnClickListener noListener) {
        // The no button comes first and the yes button second, both aligned to the end of the row.
        showDialog(context, title, message, null,
                new String[]{noLabel, yesLabel}, new View.OnClickListener[]{noListener, yesListener}, null, null);
    }

    /**
     * The transport-failure dialog; a null message shows the generic error text, unless an error
     * (such as the server's own text) is already shown.
     */
    public static void ShowErrorAlertDialog(Context context, String message, boolean cancelable) {
        // Only a generic error with a null message is suppressed; an explicit message always opens
        // a new dialog, even over one already open.
        if (message == null && errorDialog != null && errorDialog.isShowing())
            return;
        AppCompatDialog dialog = showDialog(context,
                LocStringUtil.getString(context, R.string.ERROR_LBL_TAG),
                message != null ? message : LocStringUtil.getString(context, R.string.ERROR_MSG),
                null, new String[]{LocStringUtil.getString(context, R.string.OK_LBL_TAG)}, new View.OnClickListener[]{null}, null, null);
        // showDialog returns null when it fell back to a Toast, and errorDialog then becomes null,
        // so the next generic error is not suppressed.
        if (dialog != null)
            dialog.setCancelable(cancelable);
        errorDialog = dialog;
    }

    /**
     * Like ShowAlertDialog, with a CheckBox (id generalDialogMsgCB) the listeners read through
     * the dialog in the button's tag.
     */
    public static void ShowAlertDialogWithCheckbox(String title, Context context, String message, String checkboxLabel,
                                                   String okLabel, String cancelLabel, Boolean checked,
                                                   View.OnClickListener okListener, View.OnClickListener cancelListener,
                                                   DialogInterface.OnDismissListener onDismiss) {
        // The fixed id lets a listener find the box with findViewById on the dialog it reads from
        // the clicked button's tag.
        CheckBox checkBox = new CheckBox(context);
        checkBox.setId(R.id.generalDialogMsgCB);
        checkBox.setText(checkboxLabel);
        checkBox.setTextColor(DIALOG_TEXT_COLOR);
        // A null checked value counts as unchecked.
        checkBox.setChecked(checked != null && checked);
        showDialog(context, title, message, checkBox,
                new String[]{cancelLabel, okLabel}, new View.OnClickListener[]{cancelListener, okListener}, null, onDismiss);
    }

    /**
     * Push-notification dialog with one button per action (null ones left out), stacked. It becomes
     * Globals.notificationDialog, replacing one still open.
     */
    public static void ShowNotificationAlertDialog(Activity activity, String title, String message, String unreadAlertText,
                                                   ArrayList<ActionButton> buttons, DialogInterface.OnDismissListener onDismiss) {
        // This removes the nulls from the caller's own list, so the caller sees it shortened; the
        // three arrays below then line up index by index with the remaining buttons.
        buttons.removeAll(Collections.singleton(null));
        String[] labels = new String[buttons.size()];
        View.OnClickListener[] listeners = new View.OnClickListener[buttons.size()];
        boolean[] primary = new boolean[buttons.size()];
        for (int i = 0; i < buttons.size(); i++) {
            labels[i] = buttons.get(i).getLabel();
            listeners[i] = buttons.get(i).getListener();
            primary[i] = buttons.get(i).isPrimary();
        }
        // Example: message "New lead" and unread text "3 unread" give the message, a blank line,
        // then "3 unread"; a null or empty unread text leaves the message as it is.
        String text = unreadAlertText == null || unreadAlertText.isEmpty() ? message : message + "\n\n" + unreadAlertText;
        showNotificationDialog(activity, title, text, labels, listeners, primary, onDismiss);
    }

    public static void ShowNotificationAlertDialog(Activity activity, String title, String message, String viewLabel,
                                                   String closeLabel, View.OnClickListener viewListener,
                                                   View.OnClickListener closeListener) {
        // The view button is the filled primary one and the close button the outlined one, stacked
        // in that order.
        showNotificationDialog(activity, title, message, new String[]{viewLabel, closeLabel},
                new View.OnClickListener[]{viewListener, closeListener}, new boolean[]{true, false}, null);
    }

    private static void showNotificationDialog(Activity activity, String title, String message, String[] labels,
                                               View.OnClickListener[] listeners, boolean[] primary,
                                               DialogInterface.OnDismissListener onDismiss) {
        // The previous dialog is closed first; the identity check in the wrapped dismiss listener
        // below means its dismissal, whenever it is delivered, cannot clear the new dialog stored
        // afterwards.
        if (Globals.notificationDialog != null) {
            try {
                Globals.notificationDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AppCompatDialog dialog = showDialog(activity, title, message, null, labels, listeners, primary, d -> {
            if (Globals.notificationDialog == d)
                Globals.notificationDialog = null;
            // The caller's own dismiss listener still runs after the shared field is handled.
            if (onDismiss != null)
                onDismiss.onDismiss(d);
        });
        // Null when showDialog fell back to a Toast.
        Globals.notificationDialog = dialog;
    }

    /**
     * A list of rows (ListDialogArrayAdapter); the ListView's tag holds the dialog. Rows flagged
     * true in checkedItems show as checked.
     */
    public static AppCompatDialog ShowListDialog(Activity activity, String title, List<String> items,
                                                 AdapterView.OnItemClickListener listener, List<Boolean> checkedItems) {
        ListView listView = new ListView(activity);
        listView.setAdapter(new ListDialogArrayAdapter(activity, R.layout.dialog_list_grow, items));
        listView.setOnItemClickListener(listener);
        if (checkedItems != null) {
            // In single-choice mode each true setItemChecked replaces the previous one, so with
            // several true flags the last true row is the one shown checked; the loop stops at the
            // shorter of the two lists.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            for (int i = 0; i < checkedItems.size() && i < items.size(); i++)
                listView.setItemChecked(i, Boolean.TRUE.equals(checkedItems.get(i)));
        }
        // With no buttons, the dialog closes through the listener, using the dialog in the
        // ListView's tag, or by being cancelled.
        AppCompatDialog dialog = showDialog(activity, title, null, listView, new String[0],
                new View.OnClickListener[0], null, null);
        // The tag can only be set once the dialog exists, and it is null when showDialog fell back
        // to a Toast.
        listView.setTag(dialog);
        return dialog;
    }

    /**
     * One radio button per item, tagged with its Integer index. The change listener is attached
     * after the initial checks, so it only hears the user's choice.
     */
    public static void ShowRadioListDialog(Activity activity, String title, String okLabel, String cancelLabel,
                                           String message, List<String> items, List<Boolean> checked,
                                           RadioGroup.OnCheckedChangeListener listener,
                                           View.OnClickListener okListener, View.OnClickListener cancelListener) {
        RadioGroup group = new RadioGroup(activity);
        for (int i = 0; i < items.size(); i++) {
            RadioButton rb = new RadioButton(activity);
            // RadioGroup.check works by view id, so each button needs a generated one; a checkedId
            // from the listener maps back to its item through the button's Integer tag.
            rb.setId(View.generateViewId());
            rb.setTag(i);
            rb.setText(items.get(i));
            rb.setTextColor(DIALOG_TEXT_COLOR);
            group.addView(rb);
            // Each check moves the selection, so with several true flags the last true item ends
            // up checked.
            if (checked != null && i < checked.size() && Boolean.TRUE.equals(checked.get(i)))
                group.check(rb.getId());
        }
        group.setOnCheckedChangeListener(listener);
        showDialog(activity, title, message, group,
                new String[]{cancelLabel, okLabel}, new View.OnClickListener[]{cancelListener, okListener}, null, null);
    }

    /**
     * Date picker, then time picker, starting from a copy of initial. Cancelling either calls
     * onNothingSelected.
     */
    public static void showDateTimePicker(final Context context, Calendar initial, final SelectedDateListener listener) {
        // The clone means the caller's Calendar is never changed, and that same clone carries the
        // chosen date into the time picker and on to onSelectedDate.
        final Calendar date = (Calendar) (initial != null ? initial : Calendar.getInstance()).clone();
        DatePickerDialog datePicker = new DatePickerDialog(context, (dateView, year, month, day) -> {
            date.set(year, month, day);
            // The time picker is only built once a date is set; it starts at the clone's hour and
            // minute, in 12- or 24-hour form as the device setting says.
            TimePickerDialog timePicker = new TimePickerDialog(context, (timeView, hour, minute) -> {
                date.set(Calendar.HOUR_OF_DAY, hour);
                date.set(Calendar.MINUTE, minute);
                // Seconds and milliseconds are zeroed, so the result carries only minutes, as the
                // API format does.
                date.set(Calendar.SECOND, 0);
                date.set(Calendar.MILLISECOND, 0);
                listener.onSelectedDate(date);
            }, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), DateFormat.is24HourFormat(context));
            timePicker.setOnCancelListener(d -> listener.onNothingSelected());
            timePicker.show();
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        datePicker.setOnCancelListener(d -> listener.onNothingSelected());
        datePicker.show();
    }

    /**
     * Builds and shows the app's dialog: title, message, an optional view, then the buttons:
     * side by side, or stacked when primary flags are given (false = outlined). Each button's
     * tag is the dialog; a null listener closes it.
     * Without an Activity to show it in, the message goes to a Toast and null is returned.
     */
    private static AppCompatDialog showDialog(Context context, String title, String message, View extra,
                                              String[] labels, View.OnClickListener[] listeners, boolean[] primary,
                                              DialogInterface.OnDismissListener onDismiss) {
        // Example: with an application context, activityOf finds no Activity, so a non-empty
        // message appears as a long Toast and the title, extra view and buttons are lost.
        Activity activity = activityOf(context);
        if (activity == null || activity.isFinishing()) {
            if (context != null && message != null && !message.isEmpty())
                Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            return null;
        }

        final AppCompatDialog dialog = new AppCompatDialog(activity);
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // The padding is 20 dp, and buttons take a quarter of it as left margin and half as top
        // margin; at density 2, 40 px of padding gives margins of 10 px and 20 px.
        int pad = convertDpToPixel(activity, 20);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);
        // A null or empty title or message is skipped, so a list dialog can show just its title
        // above the rows.
        if (title != null && !title.isEmpty())
            root.addView(dialogText(activity, title, 18, Typeface.BOLD));
        if (message != null && !message.isEmpty())
            root.addView(dialogText(activity, message, 16, Typeface.NORMAL));
        if (extra != null)
            root.addView(extra);

        // Passing primary flags is what switches to stacked, full-width buttons; primary and
        // listeners must then have an entry at every index of labels.
        boolean stacked = primary != null;
        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.END);
        for (int i = 0; i < labels.length; i++) {
            // A null label skips that index, together with its listener and flag, so a caller can
            // leave a button out by position.
            if (labels[i] == null)
                continue;
            Button button = new Button(activity);
            button.setText(labels[i]);
            button.setAllCaps(false);
            // Without flags every button is filled, with white text on the brand colour; an
            // outlined button gets a white fill, brand-coloured text and a 1 dp brand-coloured
            // stroke.
            boolean filled = primary == null || primary[i];
            button.setTextColor(filled ? Color.WHITE : Branding.appDefaultColor);
            setGradientDrawableColor(button, filled ? Branding.appDefaultColor : Color.WHITE);
            if (!filled)
                ((GradientDrawable) button.getBackground()).setStroke(convertDpToPixel(activity, 1), Branding.appDefaultColor);
            button.setTag(dialog);
            final View.OnClickListener listener = listeners[i];
            // A given listener does not close the dialog itself; to close it, the listener
            // dismisses the dialog it reads from the button's tag.
            button.setOnClickListener(listener != null ? listener : v -> dialog.dismiss());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    stacked ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(pad / 4, pad / 2, 0, 0);
            buttonRow.addView(button, lp);
        }
        root.addView(buttonRow);

        // Fonts are applied after every view is added, so all the texts, the buttons included, get
        // the app font.
        StartupActivity.setFontForContainer(root);
        dialog.setContentView(root);
        if (onDismiss != null)
            dialog.setOnDismissListener(onDismiss);
        dialog.show();
        // The layout is set after show, so the dialog spans the full width instead of wrapping its
        // content.
        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    private static TextView dialogText(Context context, String text, int sizeDp, int style) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        // Keeps the current typeface family and changes only the bold or normal style.
        tv.setTypeface(tv.getTypeface(), style);
        tv.setTextColor(DIALOG_TEXT_COLOR);
        tv.setPadding(0, 0, 0, convertDpToPixel(context, 10));
        return tv;
    }

    private static Activity activityOf(Context context) {
        // Walks down the chain of wrapped base contexts and stops at the first Activity; a chain
        // that ends without one gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    // App screens and PDFs

    public static void showSendView(FragmentActivity activity, String title, ArrayList<SendViews> views,
                                    boolean isVisibleBackNavInFirstView, boolean showAskForAddress,
                                    SendFragment.SendViewListener listener) {
        // Opens the flow at page 0.
        showSendView(activity, title, views, isVisibleBackNavInFirstView, showAskForAddress, 0, listener);
    }

    /**
     * Opens SendFragment with the pages to show; the argument keys are the ones it reads.
     */
    public static void showSendView(FragmentActivity activity, String title, ArrayList<SendViews> views,
                                    boolean isVisibleBackNavInFirstView, boolean showAskForAddress, int startingPage,
                                    SendFragment.SendViewListener listener) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("views", views);
        args.putString("title", title);
        args.putBoolean("isVisibleBackNavInFirstView", isVisibleBackNavInFirstView);
        args.putBoolean("showAskForAddress", showAskForAddress);
        args.putInt("startingPage", startingPage);

        SendFragment sendFragment = new SendFragment();
        sendFragment.setArguments(args);
        sendFragment.setListener(listener);
        FragmentUtil.add(activity, sendFragment, true);
    }

    /**
     * The share-media flow: recipient (pre-set when a member is given), consent, send method,
     * optional preview, then the reminder with its drip campaign.
     */
    public static void showSendViewToShareMedia(FragmentActivity activity, String title, String templateId,
                                                String selfieMediaId, MemberItem member, boolean showPreview,
                                                JSONObject dripCampaign, boolean showProspectConsent,
                                                SendFragment.SendViewListener listener) {
        // The pages go in this fixed order: prospect_entry_view, prospect_confirmation_view,
        // send_method_view, preview_view only when showPreview is set, then reminder_view.
        ArrayList<SendViews> views = new ArrayList<>();
        try {
            JSONObject entry = new JSONObject();
            entry.put("memberTemplateTemplateId", templateId);
            entry.put("memberSelfieMediaId", selfieMediaId);
            if (member != null)
                entry.put("memberSendMembers", new JSONObject(new Gson().toJson(member)));
            views.add(new SendViews("prospect_entry_view", entry));

            views.add(new SendViews("prospect_confirmation_view",
                    new JSONObject().put("showProspectConsent", showProspectConsent)));
            views.add(new SendViews("send_method_view", null));

            if (showPreview) {
                views.add(new SendViews("preview_view", new JSONObject()
                        .put("memberTemplateTemplateId", templateId)
                        .put("memberSelfieMediaId", selfieMediaId)));
            }
            views.add(new SendViews("reminder_view", new JSONObject().put("DRIP_CAMPAIGN", dripCampaign)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Back navigation shows on the first page and the ask-for-address option is off.
        showSendView(activity, title, views, true, false, listener);
    }

    /**
     * Local path a downloaded PDF is saved under, in the same cache folder PDFUtil uses.
     */
    public static String getPdfFilenameFromUrl(Context context, String url) {
        File root = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        String name = url != null ? Uri.parse(url).getLastPathSegment() : null;
        // Example: a path ending in Brochure.PDF keeps that name, a path ending in download gives
        // download.pdf, and a null url or one without a path gives document.pdf; the folder itself
        // is not created here.
        if (name == null || name.isEmpty())
            name = "document.pdf";
        else if (!name.toLowerCase(Locale.US).endsWith(".pdf"))
            name += ".pdf";
        return new File(new File(root, PDF_FOLDER), name).getAbsolutePath();
    }

    /**
     * Downloads in the background, then broadcasts action locally with the file path in
     * MSG_PDF_READY_FILENAME_ARG (left out when the download failed).
     */
    public static void DownloadPdfFromUrl(Context context, final String url, final String fileName, final String action) {
        // The broadcast uses the application context, so the thread does not need the calling
        // screen to stay alive.
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            Intent intent = new Intent(action);
            HttpURLConnection connection = null;
            try {
                File file = new File(fileName);
                // The parent folder is created first; a fileName with no parent folder makes
                // getParentFile null, which ends in the catch and a broadcast without the path.
                file.getParentFile().mkdirs();
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Any final status other than 200 counts as a failure and goes to the catch.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode());
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                }
                // The extra is added only after the copy has finished, so a receiver that finds it
                // has the whole file; the cast picks the CharSequence overload of putExtra, while
                // the stored value is still the String itself.
                intent.putExtra("MSG_PDF_READY_FILENAME_ARG", (CharSequence) fileName);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            // Sent on success and failure alike; after a failure the intent carries only the
            // action, and a partly written file may remain on disk.
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }).start();
    }

    public static void showPdfViaIntent(FragmentActivity activity, String fileName) {
        try {
            // The file is shared through the app's FileProvider authority, which must cover the
            // folder it is in; otherwise getUriForFile throws and nothing opens.
            Uri uri = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority),
                    new File(fileName));
            PDFUtil.showPdfViaIntent(activity, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Intents and device

    /**
     * Calls the number, asking for CALL_PHONE first; the screens' permission receivers call
     * again once granted, with Globals.callPhoneIntentPhoneStr as the fallback number.
     */
    public static void callPhoneIntent(FragmentActivity activity, String phone) {
        if (activity == null || phone == null || phone.isEmpty())
            return;
        // The number is stored before the permission check, so the permission result handling can
        // dial it once the user grants.
        Globals.callPhoneIntentPhoneStr = phone;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Returns without calling; nothing in this method places the call after the grant.
            PermissionUtil.get(activity, Manifest.permission.CALL_PHONE);
            return;
        }
        // Uri.encode escapes characters such as # and spaces so they stay part of the number in
        // the tel: URI.
        startActivity(activity, new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(phone))));
    }

    public static void sendTextIntent(FragmentActivity activity, String phone) {
        if (phone != null && !phone.isEmpty())
            startActivity(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(phone))));
    }

    public static void sendEmailIntent(FragmentActivity activity, String email) {
        if (email != null && !email.isEmpty())
            startActivity(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
    }

    /**
     * When no app handles the intent, startActivity throws and the user sees the generic error
     * dialog instead.
     */
    private static void startActivity(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.ERROR_MSG));
        }
    }

    /**
     * A chooser that hides apps whose package name contains one of the exclude words (null
     * hides none).
     */
    public static Intent customChooserIntent(Context context, Intent target, ArrayList<String> exclude, String chooserTitle) {
        Intent chooser = Intent.createChooser(target, chooserTitle);
        if (exclude != null && !exclude.isEmpty()) {
            List<ComponentName> hidden = new ArrayList<>();
            // Only apps that resolve the target are checked, and matching is a substring test, so
            // the word "mail" hides every package with mail anywhere in its name.
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(target, 0)) {
                for (String word : exclude) {
                    if (info.activityInfo.packageName.contains(word)) {
                        hidden.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                        break;
                    }
                }
            }
            // EXTRA_EXCLUDE_COMPONENTS takes an array of Parcelable, which ComponentName is.
            chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, hidden.toArray(new Parcelable[0]));
        }
        return chooser;
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, as an implicit
        // startActivity requires.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Prefers the given package: when it handles the intent the intent is pinned to it,
     * otherwise any handler will do.
     */
    public static boolean isIntentAvailable(Context context, Intent intent, String packageName) {
        // This changes the caller's intent: it stays pinned to the package when that package
        // handles it, and is left unpinned otherwise, even when the method returns false.
        intent.setPackage(packageName);
        if (isIntentAvailable(context, intent))
            return true;
        intent.setPackage(null);
        return isIntentAvailable(context, intent);
    }

    /**
     * The first installed package of the share type (Globals.shareAppPackageNames), or null.
     */
    public static String isAppInstalled(Context context, int shareTypeId) {
        // The map is keyed by the share type as text, such as "3"; a missing map or key gives
        // null.
        ArrayList<String> packages = Globals.shareAppPackageNames != null
                ? Globals.shareAppPackageNames.get(String.valueOf(shareTypeId)) : null;
        if (packages == null)
            return null;
        for (String packageName : packages) {
            try {
                // getPackageInfo throws for a package that is not installed, so the first one that
                // does not throw is returned; on Android 11 and later, package visibility rules
                // also decide what this call can see.
                context.getPackageManager().getPackageInfo(packageName, 0);
                return packageName;
            } catch (PackageManager.NameNotFoundException e) {
                // try the next one
            }
        }
        return null;
    }

    public static boolean isSDCardPresent() {
        // True only when external storage is mounted read-write; MEDIA_MOUNTED_READ_ONLY does not
        // count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reads the contact picked from the address book: name, telephones, e-mails and addresses.
     */
    public static Person getPersonFromIntent(Intent data, Context context) {
        if (data == null || data.getData() == null)
            return null;
        ContentResolver resolver = context.getContentResolver();
        String contactId;
        // The picked Uri points at a contact, so its _ID column names the contact whose Data rows
        // are read next.
        try (Cursor c = resolver.query(data.getData(), new String[]{ContactsContract.Contacts._ID}, null, null, null)) {
            if (c == null || !c.moveToFirst())
                return null;
            contactId = c.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        Person person = new Person();
        // Each Data row holds one piece of the contact, told apart by its MIMETYPE; rows of any
        // other kind are ignored.
        try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + "=?", new String[]{contactId}, null)) {
            while (c != null && c.moveToNext()) {
                String mime = column(c, ContactsContract.Data.MIMETYPE);
                CharSequence type;
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                    // When there are several name rows, the last one read wins.
                    person.firstName = column(c, StructuredName.GIVEN_NAME);
                    person.lastName = column(c, StructuredName.FAMILY_NAME);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    Telephone telephone = new Telephone();
                    telephone.number = column(c, Phone.NUMBER);
                    // getTypeLabel gives the localised name of a standard type, or the row's LABEL
                    // when the type is custom.
                    type = Phone.getTypeLabel(context.getResources(),
                            typeOf(c), column(c, Phone.LABEL));
                    telephone.description = String.valueOf(type);
                    person.telephones.add(telephone);
                } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime)) {
                    Email email = new Email();
                    email.address = column(c, ContactsContract.CommonDataKinds.Email.ADDRESS);
                    type = ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(),
                            typeOf(c), column(c, ContactsContract.CommonDataKinds.Email.LABEL));
                    email.type = String.valueOf(type);
                    person.emails.add(email);
                } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
                    Address address = new Address();
                    String street = column(c, StructuredPostal.STREET);
                    if (street != null) {
                        // A multi-line street keeps its first line; the rest is street 2.
                        String[] lines = street.split("\n", 2);
                        address.street = lines[0].trim();
                        // Example: "12 Main St\nApt 4\nBack" gives street "12 Main St" and street2
                        // "Apt 4 Back".
                        address.street2 = lines.length > 1 ? lines[1].replace('\n', ' ').trim() : null;
                    }
                    address.city = column(c, StructuredPostal.CITY);
                    address.state = column(c, StructuredPostal.REGION);
                    address.zipCode = column(c, StructuredPostal.POSTCODE);
                    address.country = column(c, StructuredPostal.COUNTRY);
                    type = StructuredPostal.getTypeLabel(context.getResources(),
                            typeOf(c), column(c, StructuredPostal.LABEL));
                    address.type = String.valueOf(type);
                    person.addresses.add(address);
                }
            }
        } catch (Exception e) {
            // A failure while reading rows keeps what was gathered so far, and the Person is still
            // returned.
            e.printStackTrace();
        }
        return person;
    }

    private static String column(Cursor c, String name) {
        int index = c.getColumnIndex(name);
        // A column the cursor lacks gives null instead of an exception.
        return index >= 0 ? c.getString(index) : null;
    }

    private static int typeOf(Cursor c) {
        // Phone.TYPE is the shared data2 column, so the same lookup serves e-mail and postal rows;
        // a missing or null type gives 0, the custom type, whose label then comes from LABEL.
        int index = c.getColumnIndex(Phone.TYPE);
        return index >= 0 && !c.isNull(index) ? c.getInt(index) : 0;
    }

    // Locale

    /**
     * The app language code: the device language, with Chinese as "zh-rCN" or "zh-rTW" (the
     * codes LocStringUtil maps).
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        // Example: zh-Hant-HK and zh_TW both give "zh-rTW", while zh_CN, zh_SG and plain zh give
        // "zh-rCN"; any other language returns its bare code, such as "en".
        if ("zh".equals(locale.getLanguage())) {
            String country = locale.getCountry();
            boolean traditional = "Hant".equals(locale.getScript()) || "TW".equals(country)
                    || "HK".equals(country) || "MO".equals(country);
            return traditional ? "zh-rTW" : "zh-rCN";
        }
        return locale.getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    public static boolean isLanguageEN() {
        // True for English in any country.
        return "en".equals(getLanguage());
    }

    // Dates (API: UTC "yyyy-MM-dd HH:mm")

    /**
     * The API's UTC text as a local Calendar; null for no text, "0000-00-00 00:00" or text
     * that does not parse.
     */
    public static Calendar ApiStringToDate(String apiDate) {
        return parseApiDate(apiDate, true);
    }

    /**
     * Like ApiStringToDate, but strict: a date that is not a real one (such as month 13) gives null.
     */
    public static Calendar apiStringToDateIfValid(String apiDate) {
        return parseApiDate(apiDate, false);
    }

    private static Calendar parseApiDate(String apiDate, boolean lenient) {
        // Blank text and the no-date value give null before any parsing; parse reads only the
        // leading part of the text, so trailing seconds such as ":45" are ignored.
        if (apiDate == null || apiDate.trim().isEmpty() || apiDate.startsWith(API_NO_DATE))
            return null;
        // A new format is built on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(API_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Lenient parsing rolls impossible fields over, so month 13 becomes January of the next
        // year; strict parsing throws, which gives null.
        format.setLenient(lenient);
        try {
            Calendar calendar = Calendar.getInstance();
            // The Calendar is in the device's default zone, so the UTC instant reads as local
            // time: 12:00 UTC shows as 14:00 in a zone two hours ahead.
            calendar.setTime(format.parse(apiDate.trim()));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    /** Local date part of an API date: M/d/yyyy in English, d/M/yyyy otherwise. */
    public static String DateTimeStringToLocalPrintable3(String apiDate) {
        // An API date that does not parse gives an empty string, through formatLocal's null check.
        return DateTimeCalendarToLocalPrintable3(ApiStringToDate(apiDate));
    }

    /** Local time part of an API date, e.g. "3:05 PM". */
    public static String DateTimeStringToLocalTime(String apiDate) {
        return DateTimeCalendarToLocalTime2(ApiStringToDate(apiDate));
    }

    public static String DateTimeCalendarToLocalPrintable3(Calendar date) {
        // The language, not the country, picks the order, so every English locale gets the month
        // first.
        return formatLocal(date, isLanguageEN() ? "M/d/yyyy" : "d/M/yyyy");
    }

    public static String DateTimeCalendarToLocalTime2(Calendar date) {
        return formatLocal(date, "h:mm a");
    }

    private static String formatLocal(Calendar date, String pattern) {
        if (date == null)
            return "";
        // The formatter uses the Calendar's own time zone, so the output shows the time as that
        // Calendar holds it.
        SimpleDateFormat format = new SimpleDateFormat(pattern, getLocale());
        format.setTimeZone(date.getTimeZone());
        return format.format(date.getTime());
    }

    /** A new Calendar on the same day at 00:00:00.000. */
    public static Calendar cloneOnlyDate(Calendar date) {
        // A null date gives null rather than a new Calendar.
        if (date == null)
            return null;
        Calendar day = (Calendar) date.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /** A new Calendar at the start of the hour after date: 14:37 gives 15:00. */
    public static Calendar addHour(Calendar date) {
        // Unlike cloneOnlyDate, this needs a non-null date.
        Calendar next = (Calendar) date.clone();
        // The hour is added before the minutes are cleared, so exactly 14:00 also gives 15:00, and
        // 23:30 rolls into the next day at 00:00.
        next.add(Calendar.HOUR_OF_DAY, 1);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        return next;
    }

    // Strings, JSON, collections

    public static boolean IsEmailValid(String email) {
        // Patterns.EMAIL_ADDRESS checks only the shape of the address.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** An http(s) URL, as opposed to a page name or HTML text. */
    public static boolean isStringUrl(String text) {
        return text != null && URLUtil.isNetworkUrl(text.trim());
    }

    public static String capitalizeFirstLetter(String text) {
        if (text == null || text.isEmpty())
            return text;
        // Only the first character changes, upper-cased with the device locale, so under Turkish
        // an initial i becomes a dotted capital I.
        return text.substring(0, 1).toUpperCase(getLocale()) + text.substring(1);
    }

    /** A literal "\n" sent in JSON text becomes a line break. */
    public static String jsonNewLineToNewLine(String text) {
        // The two characters backslash and n become one newline character; text without them comes
        // back unchanged.
        return text == null ? null : text.replace("\\n", "\n");
    }

    public static ArrayList<JSONObject> copyToJsonArrayList(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // Entries that are not objects are dropped, so positions in the result may not match
            // those in the JSON array.
            JSONObject item = array.optJSONObject(i);
            if (item != null)
                list.add(item);
        }
        return list;
    }

    public static List<String> convertJsonArrayToListString(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
            list.add(array.optString(i));
        return list;
    }

    /** [key, value] pairs, as WebPageFragment reads its "options". */
    public static ArrayList<ArrayList<String>> jsonObjectToStringArray(JSONObject object) {
        ArrayList<ArrayList<String>> pairs = new ArrayList<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            ArrayList<String> pair = new ArrayList<>();
            pair.add(key);
            // Each value is stored as text, so a nested object or array becomes its JSON text.
            pair.add(object.optString(key));
            pairs.add(pair);
        }
        return pairs;
    }

    /** Index of value in list, or 0 when it is not there. */
    public static int getIndexFromArray(List<String> list, String value) {
        // Example: in ["a","b"], "b" gives 1, while "z" gives -1 from indexOf, which max turns
        // into 0, so a missing value looks the same as the first item.
        return list == null ? 0 : Math.max(0, list.indexOf(value));
    }

    public static List<Boolean> convertbooleanArraytoBooleanArray(boolean[] array) {
        List<Boolean> list = new ArrayList<>();
        if (array != null)
            for (boolean b : array)
                list.add(b);
        return list;
    }

    public static boolean[] convertBooleanArraytobooleanArray(List<Boolean> list) {
        if (list == null)
            return new boolean[0];
        boolean[] array = new boolean[list.size()];
        for (int i = 0; i < array.length; i++)
            array[i] = Boolean.TRUE.equals(list.get(i));
        return array;
    }

    // Layout, metrics, keyboard

    public static int converDpToPixel(Context context, float dp) {
        return convertDpToPixel(context, dp);
    }

    public static int convertDpToPixel(Context context, float dp) {
        // Example: 20 dp at density 2.0 gives 40 px, and fractional results round to the nearest
        // pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int getWidth(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getHeight(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The system dimension is looked up by name; 0 when the platform has none.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getTextWidth(String text, int textSizePx, Typeface typeface) {
        Paint paint = new Paint();
        paint.setTextSize(textSizePx);
        paint.setTypeface(typeface);
        // Rounded up to whole pixels, so the width covers the last partial pixel of the text.
        return (int) Math.ceil(paint.measureText(text));
    }

    /** Height of text wrapped at widthPx. */
    public static int getTextHeight(String text, int widthPx, float textSizePx, Typeface typeface) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(textSizePx);
        paint.setTypeface(typeface);
        // A width below 1 is raised to 1 because StaticLayout needs a positive width; a spacing
        // multiplier of 1 with no extra spacing and no font padding gives the bare line heights.
        StaticLayout layout = new StaticLayout(text, paint, Math.max(1, widthPx), Layout.Alignment.ALIGN_NORMAL,
                1.0f, 0.0f, false);
        return layout.getHeight();
    }

    /** Height of the label's laid-out text. */
    public static int getTextHeightTv(TextView textView) {
        // Before layout getLayout is null, so the measured height, which may still be 0, is used
        // instead.
        return textView.getLayout() != null ? textView.getLayout().getHeight() : textView.getMeasuredHeight();
    }

    public static void setLayoutWidth(View view, int width) {
        applyLayoutSize(view, width, null);
    }

    public static void setLayoutHeight(View view, int height) {
        applyLayoutSize(view, null, height);
    }

    public static void setLayoutSize(View view, int width, int height) {
        applyLayoutSize(view, width, height);
    }

    private static void applyLayoutSize(View view, Integer width, Integer height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null)
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (width != null)
            lp.width = width;
        if (height != null)
            lp.height = height;
        view.setLayoutParams(lp);
    }

    public static void hideSoftKeyboard(Context context, View view) {
        hideSoftKeyboard(context, view, 0);
    }

    public static void hideSoftKeyboard(Context context, View view, int flags) {
        // Without a window token the view is not attached to a window, so there is nothing to
        // hide.
        if (context == null || view == null || view.getWindowToken() == null)
            return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), flags);
    }

    // Styling, colours, images

    /**
     * The bottom navigation buttons (back/next) in the Branding navigation font, size and colour.
     */
    public static void setNavigationStyles(FragmentActivity activity, View root) {
        Typeface typeface = null;
        try {
            // Branding.appNavigationFont is an asset path; a missing asset throws, and the labels
            // keep their font.
            typeface = Typeface.createFromAsset(activity.getAssets(), Branding.appNavigationFont);
        } catch (Exception e) {
            // keep the view's font
        }
        for (int id : new int[]{R.id.tv_back_label, R.id.tv_next_label}) {
            TextView label = root.findViewById(id);
            if (label == null)
                continue;
            if (typeface != null)
                label.setTypeface(typeface);
            // A size of 0 or less leaves the labels at their layout size.
            if (Branding.appNavigationFontSize > 0)
                label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Branding.appNavigationFontSize);
        }
        for (int id : new int[]{R.id.iv_back_icon, R.id.iv_next_icon}) {
            View icon = root.findViewById(id);
            // Only icons that are ImageViews are tinted; any other view with one of these ids is
            // skipped.
            if (icon instanceof ImageView)
                ((ImageView) icon).setImageTintList(ColorStateList.valueOf(Branding.appNavigationFontColor));
        }
    }

    /** In dark mode, the views get the darkened white background. */
    public static void setDarkModeBackgroundColor(Context context, View... views) {
        if (!Globals.isDarkModeEnabled)
            return;
        // Example: with darkModePercentage 80, white goes to ColorUtil.darken with a fraction of
        // 0.8.
        int color = makeDarkColor(Color.WHITE);
        for (View view : views) {
            if (view == null)
                continue;
            // A view with a drawable background keeps its shape and gets the colour as a tint,
            // while a view without one gets a plain colour fill.
            if (view.getBackground() != null)
                ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
            else
                view.setBackgroundColor(color);
        }
    }

    /** In dark mode, the texts turn white. */
    public static void setDarkModeTextColor(Context context, TextView... views) {
        if (!Globals.isDarkModeEnabled)
            return;
        for (TextView view : views) {
            if (view != null)
                view.setTextColor(Color.WHITE);
        }
    }

    /**
     * Recolours the view's GradientDrawable background; a view without one gets a rounded one.
     */
    public static void setGradientDrawableColor(View view, int color) {
        Drawable background = view.getBackground();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background.mutate()).setColor(color);
        } else {
            GradientDrawable drawable = new GradientDrawable();
            // A view without a GradientDrawable gets a new one with 5 dp corners, replacing
            // whatever background it had.
            drawable.setCornerRadius(convertDpToPixel(view.getContext(), 5));
            drawable.setColor(color);
            view.setBackground(drawable);
        }
    }

    /** Dark-mode colour: darkened by Branding.darkModePercentage (ColorUtil). */
    public static int makeDarkColor(int color) {
        // darkModePercentage is read as a percent, so 30 becomes a fraction of 0.3.
        return ColorUtil.darken(color, Branding.darkModePercentage / 100.0);
    }

    /** Dark-mode colour: lightened by Branding.darkModePercentage (ColorUtil). */
    public static int makeLightColor(int color) {
        return ColorUtil.lighten(color, Branding.darkModePercentage / 100.0);
    }

    /** Each RGB channel multiplied by factor (capped at 255); alpha kept. */
    public static int darkerColor(int color, float factor) {
        // Example: factor 0.8 on red 200, green 100, blue 50 gives 160, 80 and 40, while factor
        // 1.5 on 200 gives 300, which is capped at 255.
        return Color.argb(Color.alpha(color),
                Math.min(255, Math.round(Color.red(color) * factor)),
                Math.min(255, Math.round(Color.green(color) * factor)),
                Math.min(255, Math.round(Color.blue(color) * factor)));
    }

    public static void fadeIn(View... views) {
        // The default fade takes 400 ms.
        fadeIn(400, views);
    }

    public static void fadeIn(int durationMs, View... views) {
        for (View view : views) {
            if (view != null)
                view.animate().alpha(1f).setDuration(durationMs).start();
        }
    }

    /** Hidden at once (alpha 0), until fadeIn. */
    public static void fadeOut(View... views) {
        for (View view : views) {
            if (view != null) {
                // Cancelling first stops a running fadeIn from raising the alpha again after this.
                view.animate().cancel();
                view.setAlpha(0f);
            }
        }
    }

    public static void loadImage(ImageView imageView, String url) {
        if (url == null || url.trim().isEmpty()) {
            // Cancelling drops any earlier load still pending for this view, so it cannot fill in
            // an image after the view is emptied.
            Picasso.get().cancelRequest(imageView);
            imageView.setImageDrawable(null);
            return;
        }
        // Picasso.get returns the singleton, which NmApplication sets up with its clearable
        // LruCache.
        Picasso.get().load(url).into(imageView);
    }
}
