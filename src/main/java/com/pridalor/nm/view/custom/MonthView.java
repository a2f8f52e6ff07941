/*
 * Builds a calendar month as a table: a header with previous and next buttons, the month name and
 * the year, then a row of weekday labels, then up to six week rows of day cells. DisplayMonth
 * rebuilds the whole table from the shared Calendar cal whenever the month, the events or the
 * selection changes. A day pick or a month change stores the date in selectedCal through
 * setSelectedDatePrivate and notifies the OnSelectDateListener, with true for a month change and
 * false for a day pick. Days that match an entry of events get a small dot under the number.
 */
package com.pridalor.nm.view.custom;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnSelectDateListener;
import com.pridalor.nm.view.StartupActivity;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class MonthView extends TableLayout {

    /**
     * Held weakly and read with get() at each use.
     */
    private WeakReference<FragmentActivity> context;
    /**
     * Read on every DisplayMonth call, so a change shows at the next redraw. Any value other than
     * Calendar.MONDAY lays the week out from Sunday.
     */
    public int firstDay = Calendar.SUNDAY; //Calendar.MONDAY, Calendar.SUNDAY

    private OnSelectDateListener onSelectDateListener;
    /**
     * btn is a scratch reference, reused while the header and the cells are built. tv is the
     * highlighted day cell, whose style dayClickedListener restores before it moves the highlight.
     */
    private TextView btn, tv;
    private TranslateAnimation animSet1;
    private TranslateAnimation animSet2;

    /**
     * Dates that get a dot. Only year, month and day of month are compared.
     */
    private Calendar[] events;
    /**
     * Weekday label resources in column order, for a Sunday-first and a Monday-first week. Index 0
     * is the leftmost column.
     */
    private int[] resDaysSun = { R.string.SUNDAY_LBL_TAG, R.string.MONDAY_LBL_TAG, R.string.TUESDAY_LBL_TAG, R.string.WEDNESDAY_LBL_TAG, R.string.THURSDAY_LBL_TAG, R.string.FRIDAY_LBL_TAG, R.string.SATURDAY_LBL_TAG };
    private int[] resDaysMon = { R.string.MONDAY_LBL_TAG, R.string.TUESDAY_LBL_TAG, R.string.WEDNESDAY_LBL_TAG, R.string.THURSDAY_LBL_TAG, R.string.FRIDAY_LBL_TAG, R.string.SATURDAY_LBL_TAG, R.string.SUNDAY_LBL_TAG};
    private int[] monthIds = {R.string.JANUARY_LBL_TAG, R.string.FEBRUARY_LBL_TAG, R.string.MARCH_LBL_TAG,
            R.string.APRIL_LBL_TAG, R.string.MAY_LBL_TAG, R.string.JUNE_LBL_TAG,
            R.string.JULY_LBL_TAG, R.string.AUGUST_LBL_TAG, R.string.SEPTEMBER_LBL_TAG,
            R.string.OCTOBER_LBL_TAG, R.string.NOVEMBER_LBL_TAG, R.string.DECEMBER_LBL_TAG};

    /**
     * Filled once in init and indexed by Calendar.MONTH, so 0 is January.
     */
    private String[] months = new String[12];
    private String[] days;
    /**
     * cal is the month on show and is moved day by day while the grid is drawn. today is the
     * reference for the current-day style. selectedCal is what getSelectedDate returns.
     */
    private Calendar cal;
    private Calendar today;
    private Calendar selectedCal;

    /**
     * init replaces these with 4 dp and 5 dp converted to pixels. They feed both the row padding
     * and the cell width formula.
     */
    private int paddingEachDay = 15;
    private int paddingEachWeek = 20;
    /**
     * day is the day of month last picked. selected_day is the highlighted day in the month on
     * show, and 0 means none, which lets DisplayMonth select today by itself.
     */
    private int day = 0;
    private int selected_day = 0;

    /**
     * Each drawable is shared as the background of every cell in that state.
     */
    private GradientDrawable backgroundGD, backgroundGDNotInCurrentMonth, backgroundCurrentDayGD, backgroundSelectedDayGD;

    /**
     * The activity must be a FragmentActivity, or the cast throws ClassCastException. init draws
     * the current month before the constructor returns.
     */
    public MonthView(Activity context, Calendar[] events, OnSelectDateListener onSelectDateListener) {
        super(context);

        this.onSelectDateListener = onSelectDateListener;
        this.context = new WeakReference<>((FragmentActivity) context);
        this.init(events);
    }

    private boolean animFlag = false;

    /**
     * init
     */
    private void init(Calendar[] events) {

        selectedCal = null;

        Resources resources = this.getResources();
        for(int i=0;i<12;++i) {
            months[i]=resources.getString(monthIds[i]);
        }

        this.events = events;
        days = new String[7];
        this.setStretchAllColumns(true);

        // cal is cloned from today, and later code sets only its day, month and year. So the
        // cal.equals(today) checks during drawing compare matching time fields.
        today = Calendar.getInstance();
        today.clear(Calendar.HOUR);
        today.clear(Calendar.MINUTE);
        today.clear(Calendar.SECOND);
        today.clear(Calendar.MILLISECOND);
        if (firstDay == Calendar.MONDAY) today.setFirstDayOfWeek(Calendar.MONDAY);

        cal = (Calendar)today.clone();

        int defaultColor = this.context.get().getResources().getColor(R.color.white);
        int lightGray2 = this.context.get().getResources().getColor(R.color.ltGray2);
        int lightGray7 = this.context.get().getResources().getColor(R.color.white2);

        int currentDayColor = CustomColor.make(Branding.appDefaultColor).getLightColor();

        int selectedDayColor = CustomColor.make(this.context.get().getResources().getColor(R.color.ltGray2)).getDarkColor();

        // All four cell backgrounds share a 1 px ltGray2 border and differ only in fill.
        backgroundGD = new GradientDrawable();
        backgroundGD.setColor(defaultColor);
        backgroundGD.setStroke(1, lightGray2);
        backgroundCurrentDayGD = new GradientDrawable();
        backgroundCurrentDayGD.setColor(currentDayColor);
        backgroundCurrentDayGD.setStroke(1, lightGray2);
        backgroundSelectedDayGD = new GradientDrawable();
        backgroundSelectedDayGD.setColor(selectedDayColor);
        backgroundSelectedDayGD.setStroke(1, lightGray2);

        backgroundGDNotInCurrentMonth = new GradientDrawable();
        backgroundGDNotInCurrentMonth.setColor(lightGray7);
        backgroundGDNotInCurrentMonth.setStroke(1, lightGray2);

        paddingEachWeek = Lib.converDpToPixel(this.context.get(), 5);
        paddingEachDay = Lib.converDpToPixel(this.context.get(), 4);

        DisplayMonth(false);
    }

    /**
     * Rebuilds only the current-day and selected-day drawables, so a new Branding.appDefaultColor
     * is picked up. Cells already on screen keep the old drawable objects until the next
     * DisplayMonth call.
     */
    public void updateColors() {

        int lightGray2 = this.context.get().getResources().getColor(R.color.ltGray2);

        int currentDayColor = CustomColor.make(Branding.appDefaultColor).getLightColor();

        int selectedDayColor = CustomColor.make(this.context.get().getResources().getColor(R.color.ltGray2)).getDarkColor();

        backgroundCurrentDayGD = new GradientDrawable();
        backgroundCurrentDayGD.setColor(currentDayColor);
        backgroundCurrentDayGD.setStroke(1, lightGray2);
        backgroundSelectedDayGD = new GradientDrawable();
        backgroundSelectedDayGD.setColor(selectedDayColor);
        backgroundSelectedDayGD.setStroke(1, lightGray2);
    }

    /**
     * Replaces the event dates and redraws the month that cal points at.
     */
    public void initEvents(Calendar[] events) {
        this.events = events;
        DisplayMonth(false);
    }

    /**
     * Bound to both arrows, and the tag set in DisplayMonth ("<" or ">") picks the direction.
     * Calendar.add clamps the day: a cal on Jan 31 moved forward lands on Feb 28 in a non-leap
     * year.
     */
    private View.OnClickListener changeMonthListener = new View.OnClickListener() {
        @Override
        public void onClick(View p1) {
            Button btn = (Button) p1;
            if (btn.getTag().equals("<")) {
                cal.add(Calendar.MONTH, -1);
                animFlag = false;
            } else {
                cal.add(Calendar.MONTH, 1);
                animFlag = false;
            }
            setSelectedMonth();
        }
    };

    /**
     * Clears the highlighted day, stores cal's date as the selection, redraws, and reports a month
     * change with true. If the new month contains today, DisplayMonth highlights it and overwrites
     * selectedCal with today.
     */
    private void setSelectedMonth() {

        animFlag = false;
        selected_day = 0;
        setSelectedDatePrivate(cal);
        DisplayMonth(false);
        onSelectDateListener.onSelectDate(true);
    }

    /**
     * Rebuilds every child view from scratch: the header, the weekday row, then the week rows.
     * Each in-month cell moves cal to its own day, so cal ends on the last day of the month shown.
     */
    private void DisplayMonth(boolean animated) {

        if (animated) {
            // TranslateAnimation takes fromX, toX, fromY and toY. animSet1 slides rows right by
            // the view width and animSet2 slides them left, each over 300 ms; animFlag picks which
            // one.
            animSet1 = new TranslateAnimation(0, getWidth(), 1, 1);
            animSet1.setDuration(300);
            animSet2 = new TranslateAnimation(0, -getWidth(), 1, 1);
            animSet2.setDuration(300);
        }

        //initialize abbreviated day names
        String strDay="";
        Resources resources = getResources();
        for(int i=0;i<7;++i) {
            try {
                if(firstDay == Calendar.MONDAY) {
                    strDay = resources.getString(this.resDaysMon[i]);
                }
                else {
                    strDay = resources.getString(this.resDaysSun[i]);
                }
                // A label shorter than three characters makes substring throw, and the catch keeps
                // the full label.
                days[i] = strDay.substring(0, 3);
            }catch(Exception ex) {
                days[i] = strDay;
            }
        }

        removeAllViews();

        // Starts from the 1st so that DAY_OF_WEEK gives the column of the first day.
        cal.set(Calendar.DAY_OF_MONTH, 1);

        // Sunday (1) maps to column 0 and Saturday (7) to 6. A Monday-first week shifts every
        // column left by one, and Sunday wraps to 6. For example, a month that starts on a
        // Wednesday (4) leaves 3 blank leading cells Sunday-first and 2 Monday-first.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;

        if(firstDay == Calendar.MONDAY) {
            --dayOfWeek;
            if(dayOfWeek == -1) dayOfWeek = 6;
        }

        int firstWeekdayOfMonth = cal.get(Calendar.WEEK_OF_YEAR) - 1;

        if(dayOfWeek == 0 && cal.get(Calendar.MONTH) == 0) { }

        Calendar cal2 = (Calendar)cal.clone();
        cal2.add(Calendar.MONTH, -1);

        // The header is a RelativeLayout, not a TableRow, so the cell search in setSelectedDate
        // skips it.
        RelativeLayout monthTopHeader = (RelativeLayout) LayoutInflater.from(this.context.get()).inflate(R.layout.view_month_top, null);

        Button leftBtn = (Button) monthTopHeader.findViewById(R.id.imgLeftHelperBtn);
        leftBtn.setTag("<");
        leftBtn.setOnClickListener(changeMonthListener);

        btn = monthTopHeader.findViewById(R.id.txtDay);
        btn.setText(months[cal.get(Calendar.MONTH)]);
        StartupActivity.setFontToView(btn);

        TextView btn2 = (TextView) monthTopHeader.findViewById(R.id.txtYear);
        btn2.setText(cal.get(Calendar.YEAR) + "");
        StartupActivity.setFontToView(btn2);

        Button rightBtn = (Button) monthTopHeader.findViewById(R.id.imgRightHelperBtn);
        rightBtn.setTag(">");
        rightBtn.setOnClickListener(changeMonthListener);

        addView(monthTopHeader);

        //Table Layout Days
        TableRow tr = new TableRow(context.get());
        // A weight sum of 0.7 with 0.1 per label splits the row into seven equal columns.
        tr.setWeightSum(0.7f);
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.weight=0.1f;
        params.bottomMargin = Lib.converDpToPixel(context.get(), 8);

        for(int i = 0; i<7; ++i) {

            btn = new TextView(context.get());
            this.setBackgroundColor(ContextCompat.getColor(context.get(), R.color.ltGray8));
            btn.setTextColor(Color.BLACK);
            btn.setTypeface(btn.getTypeface(), Typeface.BOLD);
            btn.setText(days[i]);
            btn.setTextSize(2, 12);
            btn.setGravity(Gravity.CENTER);
            btn.setLayoutParams(params);

            StartupActivity.setFontToView(btn);

            Display display = this.context.get().getWindowManager().getDefaultDisplay();
            int width = Lib.getWidth(display);
            // Screen width, minus the row's side padding and each cell's padding on both sides,
            // split over seven columns. With 1080 px, paddingEachWeek 15 and paddingEachDay 12:
            // (1080 − (30 + 168)) / 7 = 126.
            int CalculatedWidth = ((width - ((paddingEachWeek * 2)+((paddingEachDay * 2) * 7))) / 7);
            Lib.setLayoutWidth(btn, CalculatedWidth);

            tr.addView(btn);
        }

        tr.setPadding(paddingEachWeek, 0, paddingEachWeek, 0);

        if (animated) {
            if (animFlag)
                tr.startAnimation(animSet2);
            else
                tr.startAnimation(animSet1);
        }
        addView(tr);

        TableRow.LayoutParams tlp = new TableRow.LayoutParams();
        tlp.weight=0.1F;

        tr.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));

        // Stops after six rows or once every day is placed. A 28-day month starting in the first
        // column fills exactly 4 rows, while a 31-day month whose 1st falls in the last column
        // needs all 6.
        for(int row = 0, dayNumber = 1; row < 6 && dayNumber <= cal.getActualMaximum(Calendar.DAY_OF_MONTH); ++row) {

            tr = new TableRow(context.get());

            if(row == 0) {
                tr.setPadding(paddingEachWeek + 3, paddingEachWeek, paddingEachWeek + 3, 0);
            } else {
                tr.setPadding(paddingEachWeek + 3, 0, paddingEachWeek + 3, 0);
            }
            tr.setBackgroundColor(Color.WHITE);
            tr.setWeightSum(0.7f);

            for(int weekInMonthNumber=0; weekInMonthNumber<7; weekInMonthNumber++) {

                RelativeLayout dayRL = new RelativeLayout(context.get());

                btn = new TextView(context.get());
                // Ids are 10 * row + column + 1, which gives distinct values 1–57 across the grid. The
                // indicator below is anchored to this id.
                btn.setId(10 * row + weekInMonthNumber + 1);
                btn.setLayoutParams(tlp);
                btn.setBackground(backgroundGDNotInCurrentMonth);
                btn.setGravity(Gravity.CENTER);
                btn.setTextSize(2, 18);
                btn.setTextColor(Color.BLACK);
                StartupActivity.setFontToView(btn);
                ImageView img;
                RelativeLayout indicatorRL = null;

                // Cells before the 1st can only occur in the first row, while dayNumber is still
                // 1. Their TextView gets no text and no tag, and their click handler does nothing.
                if(weekInMonthNumber < dayOfWeek && dayNumber == 1) {
                    btn.setTextColor(Color.GRAY);
                    dayRL.setOnClickListener(notDayClickedListener);
                } else if(dayNumber <= cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {

                    dayRL.setOnClickListener(dayClickedListener);

                    // Moves cal onto this cell's day. The clone stored as the tag below keeps that
                    // date for clicks and for setSelectedDate.
                    cal.set(Calendar.DAY_OF_MONTH, dayNumber);

                    // With no day chosen yet, today's cell becomes the selection, which also
                    // stores today in selectedCal.
                    if (cal.equals(today) && selected_day == 0) {
                        selected_day = dayNumber;
                        setSelectedDatePrivate(cal);
                    }

                    btn.setTag(cal.clone());

                    try {

                        // A null events array or element throws inside isEvent and lands in this
                        // catch, so the cell gets no dot.
                        if (isEvent(cal)) {
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Lib.converDpToPixel(this.context.get(), 5), Lib.converDpToPixel(this.context.get(), 5));

                            // The dot is white on today's cell when it is also the selected day,
                            // to match the white text on the current-day fill, and dark blue
                            // otherwise.
                            if (cal.equals(today) && selected_day == dayNumber) {
                                img = new ImageView(context.get());
                                img.setImageResource(R.drawable.ic_dot);
                                ImageViewCompat.setImageTintList(img, ColorStateList.valueOf(ContextCompat.getColor(context.get(), R.color.white)));
                                indicatorRL = new RelativeLayout(context.get());
                                indicatorRL.addView(img, lp);
                            } else {
                                img = new ImageView(context.get());
                                img.setImageResource(R.drawable.ic_dot);
                                ImageViewCompat.setImageTintList(img, ColorStateList.valueOf(ContextCompat.getColor(context.get(), R.color.darkBlue)));
                                indicatorRL = new RelativeLayout(context.get());
                                indicatorRL.addView(img, lp);
                            }
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Today's style takes priority over the selected style. tv ends on the last
                    // cell of the month that is either today or selected_day.
                    if (cal.equals(today)) {
                        tv = btn;
                        btn.setBackground(backgroundCurrentDayGD);
                        btn.setTextColor(Color.WHITE);
                    } else if (selected_day == dayNumber) {
                        tv = btn;
                        btn.setTextColor(Color.BLACK);
                        btn.setBackground(backgroundSelectedDayGD);
                    } else {
                        btn.setTextColor(Color.BLACK);
                        btn.setBackground(backgroundGD);
                    }

                    // dayNumber advances only here, so blank cells never use up a day number.
                    btn.setText(Html.fromHtml("<b>" + dayNumber++ + "</b>"));

                    if (weekInMonthNumber == 0) {
                        btn.setTextColor(Color.BLACK);
                    } else if (weekInMonthNumber == 6) {
                        btn.setTextColor(Color.BLACK);
                    }
                    if (dayNumber == day + 1 && cal.get(Calendar.MONTH) + 1 == 0 && cal.get(Calendar.YEAR) == 0)
                        btn.setBackgroundColor(getResources().getColor(R.color.ltGray));

                } else {
                    // Cells after the month's last day, in the final row.
                    btn.setTextColor(Color.GRAY);
                    dayRL.setOnClickListener(notDayClickedListener);
                }

                RelativeLayout innerDayRL = new RelativeLayout(context.get());
                innerDayRL.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                innerDayRL.setBackgroundColor(ContextCompat.getColor(context.get(), R.color.white2));
                innerDayRL.setPadding(paddingEachDay, paddingEachDay, paddingEachDay, paddingEachDay);

                Display display = this.context.get().getWindowManager().getDefaultDisplay();
                int width = Lib.getWidth(display);
                int size = ((width - ((paddingEachWeek * 2)+((paddingEachDay * 2) * 7))) / 7);
                Lib.setLayoutSize(btn, size, size);
                innerDayRL.addView(btn);
                // The cell's TextView is stored as the outer layout's tag, where
                // dayClickedListener and setSelectedDate read it.
                dayRL.setTag(btn);
                dayRL.addView(innerDayRL);
                if(indicatorRL != null) {
                    RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rllp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    rllp.addRule(RelativeLayout.BELOW, btn.getId());
                    // The negative top margin pulls the dot up from below the number's view, by
                    // paddingEachWeek plus 2 dp.
                    rllp.setMargins(0, -(this.paddingEachWeek + Lib.convertDpToPixel(this.context.get(), 2.0F)), 0, 0);

                    innerDayRL.addView(indicatorRL, rllp);
                }
                tr.addView(dayRL, tlp);
            }

            if (animated) {
                if (animFlag)
                    tr.startAnimation(animSet2);
                else
                    tr.startAnimation(animSet1);
            }
            addView(tr);
        }
    }

    private OnClickListener dayClickedListener = new View.OnClickListener() {

        @Override
        public void onClick(View p1) {

            // Restores the cell that was highlighted before moving the highlight. tv only ever
            // refers to an in-month cell, whose tag is a Calendar, so the cast holds.
            if (tv != null) {
                Calendar calendar = (Calendar)tv.getTag();
                if (calendar.equals(today)) {
                    tv.setBackground(backgroundCurrentDayGD);
                } else {
                    tv.setBackground(backgroundGD);
                }
            }

            // the day cell carries its TextView as tag
            tv = (TextView) p1.getTag();

            setSelectedDateOnClick(tv);
        }
    };

    private OnClickListener notDayClickedListener = new OnClickListener() {

        @Override
        public void onClick(View p1) {
        }
    };

    /**
     * The parameter shadows the field tv, and this method never changes the field. It stores the
     * picked day in day and selected_day, moves cal and selectedCal to that date, then reports
     * false to the listener.
     */
    private void setSelectedDateOnClick(TextView tv) {

        tv.setBackground(backgroundSelectedDayGD);
        Calendar pickedDate = (Calendar)tv.getTag();

        day = pickedDate.get(Calendar.DAY_OF_MONTH);
        selected_day = day;

        setSelectedDatePrivate(pickedDate);
        onSelectDateListener.onSelectDate(false);
    }

    /**
     * selectedCal starts from the current moment and takes only day, month and year from
     * pickedDate. cal gets the same three fields and keeps its own time fields.
     */
    private void setSelectedDatePrivate(Calendar pickedDate) {

        selectedCal = Calendar.getInstance();
        selectedCal.set(Calendar.DAY_OF_MONTH, pickedDate.get(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.DAY_OF_MONTH, pickedDate.get(Calendar.DAY_OF_MONTH));
        selectedCal.set(Calendar.MONTH, pickedDate.get(Calendar.MONTH));
        cal.set(Calendar.MONTH, pickedDate.get(Calendar.MONTH));
        selectedCal.set(Calendar.YEAR, pickedDate.get(Calendar.YEAR));
        cal.set(Calendar.YEAR, pickedDate.get(Calendar.YEAR));

        selectedCal = Lib.cloneOnlyDate(selectedCal);
    }

    /**
     * Shows the month of IncomingDate, highlights its cell, and then reports it like a click. The
     * caller's Calendar is changed in place: its time fields are set to zero.
     */
    public void setSelectedDate(Calendar IncomingDate) {

        Calendar todayDate = Calendar.getInstance();
        todayDate.clear(Calendar.HOUR);
        todayDate.clear(Calendar.MINUTE);
        todayDate.clear(Calendar.SECOND);
        todayDate.clear(Calendar.MILLISECOND);

        IncomingDate.set(Calendar.HOUR_OF_DAY, 0);
        IncomingDate.set(Calendar.MINUTE, 0);
        IncomingDate.set(Calendar.SECOND, 0);
        IncomingDate.set(Calendar.MILLISECOND, 0);

        Calendar calendar = (Calendar)cal.clone();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Setting selected_day before the redraw stops DisplayMonth from selecting today on its
        // own.
        selected_day = IncomingDate.get(Calendar.DAY_OF_MONTH);
        setSelectedDatePrivate(IncomingDate);

        DisplayMonth(false);

        // The search walks the table rows. The header and the weekday row, whose children are
        // plain TextViews, fail the type checks. Each cell's outer RelativeLayout holds one child,
        // so the k loop runs once per cell, and the TextView comes from the cell's tag.
        TextView suspectedTextView = null;

        tableLoop:
        for(int i = 0, count = this.getChildCount(); i < count; ++i) {
            View viewChild = this.getChildAt(i);
            if ((viewChild != null) && (viewChild instanceof TableRow)){
                for(int j=0, count2 = ((TableRow)viewChild).getChildCount(); j < count2; ++j)
                {
                    View viewChild2 = ((TableRow)viewChild).getChildAt(j);
                    if ((viewChild2 != null) && (viewChild2 instanceof RelativeLayout)){
                        for(int k=0, count3 = ((RelativeLayout)viewChild2).getChildCount(); k < count3; ++k)
                        {
                            View viewChild3 = (viewChild2.getTag() instanceof View) ? (View) viewChild2.getTag() : null;
                            if ((viewChild3 != null) && (viewChild3 instanceof TextView)){
                                Object tag = viewChild3.getTag();
                                if((tag != null) && (tag instanceof Calendar)) {
                                    Calendar pickedDate = (Calendar)tag;

                                    // Zeroes the time on the cell's stored tag itself, so it can
                                    // equal IncomingDate, whose time was zeroed above.
                                    pickedDate.set(Calendar.HOUR_OF_DAY, 0);
                                    pickedDate.set(Calendar.MINUTE, 0);
                                    pickedDate.set(Calendar.SECOND, 0);
                                    pickedDate.set(Calendar.MILLISECOND, 0);

                                    if(pickedDate != null){
                                        // Cells before the match go back to the today or plain
                                        // style, which clears any selected style DisplayMonth
                                        // drew. The break leaves later cells as drawn.
                                        if (IncomingDate.equals(pickedDate)){
                                            suspectedTextView = (TextView)viewChild3;
                                            break tableLoop;
                                        } else if ((pickedDate.get(Calendar.YEAR) == todayDate.get(Calendar.YEAR)) &&
                                                (pickedDate.get(Calendar.MONTH) == todayDate.get(Calendar.MONTH)) &&
                                                (pickedDate.get(Calendar.DAY_OF_MONTH) == todayDate.get(Calendar.DAY_OF_MONTH))){
                                            viewChild3.setBackground(backgroundCurrentDayGD);
                                            ((TextView)viewChild3).setTextColor(Color.WHITE);
                                        } else {
                                            viewChild3.setBackground(backgroundGD);
                                            ((TextView)viewChild3).setTextColor(Color.BLACK);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (suspectedTextView != null){
            setSelectedDateOnClick(suspectedTextView);
        }
    }

    /**
     * Returns the stored selectedCal instance itself, so changes made by the caller reach the
     * view's selection. When it is null, the method falls back to Lib.cloneOnlyDate of the current
     * moment.
     */
    public Calendar getSelectedDate() {
        return selectedCal != null ? selectedCal : Lib.cloneOnlyDate(Calendar.getInstance());
    }

    /**
     * Linear scan that compares only year, month and day of month, so the entries' time of day is
     * ignored. An empty array gives false.
     */
    private Boolean isEvent(Calendar pDate){

        for(Calendar element : events) {
            if  ((element.get(Calendar.YEAR) == pDate.get(Calendar.YEAR)) &&
                    (element.get(Calendar.MONTH) == pDate.get(Calendar.MONTH)) &&
                    (element.get(Calendar.DAY_OF_MONTH) == pDate.get(Calendar.DAY_OF_MONTH))){
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // After this, DisplayMonth, the click listeners, updateColors, initEvents and
        // setSelectedDate would all dereference fields nulled here, so they would throw if called
        // on this instance.
        super.onDetachedFromWindow();

        onSelectDateListener = null;

        context = null;
        btn = null;
        tv = null;

        animSet1 = null;
        animSet2 = null;

        events = null;
        resDaysSun = null;
        resDaysMon = null;
        monthIds = null;
        months = null;
        days = null;
        cal = null;
        today = null;
        selectedCal = null;

        backgroundGD = null;
        backgroundGDNotInCurrentMonth = null;
        backgroundCurrentDayGD = null;
        backgroundSelectedDayGD = null;
    }
}
