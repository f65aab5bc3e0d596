/*
 * Shows a modal dialog with a date picker and a time picker that share one slot, switched by two
 * buttons, and reports the chosen moment to a listener. The whole view tree is built once in the
 * constructor; show() seeds both pickers from the stored calendar, or from the current time, and
 * opens on the date picker. Time edits are copied into the hour and minute fields as they happen,
 * and accept merges them with the picker's date into the calendar before handing every derived
 * value to the listener. Dismissing the dialog clears the calendar and the 24-hour flag, so both
 * must be set again before each show.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Serves as the one click handler for all four buttons, dispatching on the view id each button got
 * in buildView.
 */
public class DateTimePickerDialog implements View.OnClickListener {

    /**
     * Accept reports through onDateTimeSet and cancel through onCancel; closing the dialog any
     * other way calls neither.
     */
    public interface DateTimeListener {
        /**
         * On date and/or time has been set.
         *
         * @param dateTimePicker dialog
         * @param calendarDate   date/time as Calendar
         * @param date           the date
         * @param year           the year
         * @param monthStringFull  the month
         * @param monthStringShort abbreviated month
         * @param monthInt       the month int (starts at 0)
         * @param day            the day of month
         * @param dayStringFull  the weekday
         * @param dayStringShort abbreviated weekday
         * @param hour24hr       the 24 hour format
         * @param hour12hr       the 12 hour format
         * @param min            the minutes
         * @param sec            the seconds
         * @param amPm           AM or PM
         */
        void onDateTimeSet(Dialog dateTimePicker, Calendar calendarDate,
                           Date date, int year, String monthStringFull,
                           String monthStringShort, int monthInt, int day,
                           String dayStringFull, String dayStringShort,
                           int hour24hr, int hour12hr, int min, int sec, String amPm);

		/**
		 * Called by the cancel button before the dialog is dismissed.
		 */
		public void onCancel();
    }


    public final Activity activity;

    public final DateTimeListener listener;

    public Button setTimeButton, setDateButton;

    public DatePicker datePicker;

    public TimePicker timePicker;

    public final Dialog dialog;

    /**
     * View ids of the four buttons; being final and set from constants, they can serve as switch
     * labels in onClick.
     */
    public final int ID_SET_DATE = 100, ID_SET_TIME = 101, ID_ACCEPT = 102,
            ID_CANCEL = 103;

    /**
     * Holds the time picker as its first child and the date picker as its second, so showNext and
     * showPrevious decide which one is visible.
     */
    public ViewSwitcher viewSwitcher;

    /**
     * Last hour (0 to 23) and minute reported by the time picker; seeded in show() and read on
     * accept instead of asking the picker.
     */
    public int hour, minute;

    /**
     * Starting value for show() and the very object that accept changes and passes to the
     * listener; null means the current time is used. Set back to null on dismiss.
     */
    public Calendar calendar = null;

    /**
     * Applied to the time picker only inside show(); reset to true on dismiss.
     */
    public boolean is24Hour = true;
    
    /**
     * When false, accept still reports the value but leaves the dialog open.
     */
    public boolean closeOnAccept = true;


    /**
     * Builds the full view at once, so the picker, switcher and button fields are set as soon as
     * construction returns.
     */
    public DateTimePickerDialog(Activity activity, DateTimeListener listener) {
        this.activity = activity;
        this.listener = listener;

        this.dialog = new Dialog(activity);
        // Runs resetState on every dismissal, whichever button or action closed the dialog.
        dialog.setOnDismissListener(this::onDialogDismissed);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(buildView());
    }

    /**
     * Reads Calendar.AM_PM; an hour of day of 14, for example, gives "PM".
     */
    public final String getAmPm(Calendar calendar) {
        return calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";
    }

    /**
     * Nests scrollview, mainLayout and pickerLayout, which stacks the date/time button row, the
     * view switcher and the cancel/accept row. The pickers, the switcher and the date/time buttons
     * are kept in fields for onClick and show().
     */
    public final View buildView() {
        LinearLayout mainLayout, dateTimeButtonLayout, acceptCancelLayout;
        ScrollView scrollview;
        LinearLayout.LayoutParams match = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Zero width with weight 1 gives every button in a row an equal share of the width; one
        // instance is reused for all four buttons.
        LinearLayout.LayoutParams weightedWrap = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        // outermost layout for dialog
        scrollview = new ScrollView(activity);
        AppSettings rt = Aplicacion.instance.settings ;
        scrollview.setBackgroundResource(rt.lightTheme?R.drawable.shape_dialoglight:R.drawable.shape_dialogdark);
        // Four density-scaled units of padding, e.g. 8 pixels at density 2.0, keep the content
        // inside the edge of the background drawable.
        int shadow_margin = (int) (4*rt.density);
        scrollview.setPadding(shadow_margin,shadow_margin,shadow_margin,shadow_margin);

        mainLayout = new LinearLayout(activity);
        mainLayout.setLayoutParams(match);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER);
        // add this main layout to the scrollview
        scrollview.addView(mainLayout);
        // another container inside the main layout
        LinearLayout pickerLayout = new LinearLayout(activity);
        pickerLayout.setLayoutParams(wrap);
        pickerLayout.setOrientation(LinearLayout.VERTICAL);

        // layout for 2 buttons
        dateTimeButtonLayout = new LinearLayout(activity);
        dateTimeButtonLayout.setLayoutParams(match);

        // provide the two buttons for date/time
        setDateButton = new Button(activity);
        setDateButton.setLayoutParams(weightedWrap);
        setDateButton.setText(activity.getString(R.string.set_date));
        setDateButton.setId(ID_SET_DATE);
        setDateButton.setOnClickListener(this);

        setTimeButton = new Button(activity);
        setTimeButton.setLayoutParams(weightedWrap);
        setTimeButton.setText(activity.getString(R.string.set_time));
        setTimeButton.setId(ID_SET_TIME);
        setTimeButton.setOnClickListener(this);

        // add the two buttons
        dateTimeButtonLayout.addView(setDateButton);
        dateTimeButtonLayout.addView(setTimeButton);

        //  ViewSwitcher (child contains the DatePicker and the TimePicker)
        viewSwitcher = new ViewSwitcher(activity);
        viewSwitcher.setLayoutParams(frameLp);

        // the two child views
        datePicker = new DatePicker(activity);

        timePicker = new TimePicker(activity);
        timePicker.setOnTimeChangedListener(this::onTimeChanged);

        // Added first, the time picker is what the switcher shows at first; show() then switches
        // to the date picker.
        viewSwitcher.addView(timePicker);
        viewSwitcher.addView(datePicker);

        //  accept, cancel button row layout
        acceptCancelLayout = new LinearLayout(activity);
        match.topMargin = 8;
        acceptCancelLayout.setLayoutParams(match);

        // provide the accept and cancel buttons
        Button acceptButton = new Button(activity);
        acceptButton.setLayoutParams(weightedWrap);
        acceptButton.setText(activity.getString(R.string.aceptar));
        acceptButton.setId(ID_ACCEPT);
        acceptButton.setOnClickListener(this);
        Button cancelButton = new Button(activity);
        cancelButton.setLayoutParams(weightedWrap);
        cancelButton.setText(activity.getString(R.string.cancel));
        cancelButton.setId(ID_CANCEL);
        cancelButton.setOnClickListener(this);
        // add the two buttons to this layout
        acceptCancelLayout.addView(cancelButton);
        acceptCancelLayout.addView(acceptButton);

        // add the widgets to their parent layout.
        pickerLayout.addView(dateTimeButtonLayout);
        pickerLayout.addView(viewSwitcher);
        pickerLayout.addView(acceptCancelLayout);

        // add the pickerLayout to the mainLayout
        mainLayout.addView(pickerLayout);
        return scrollview;
    }

    /**
     * Maps 0 to 23 onto 1 to 12: 0 becomes 12, 13 becomes 1, and 1 through 12 stay unchanged.
     */
    public final int to12Hour(int hourOfDay) {
        if (hourOfDay == 0) {
            hourOfDay = 12;
        } else {
            if (hourOfDay > 12) {
                hourOfDay -= 12;
            }
        }
        return hourOfDay;
    }


    /**
     * Formats a 0-based month as its full name in the default locale, so 0 gives January's name.
     */
    public final String getFullMonthName(int month) {
        Calendar c=Calendar.getInstance();
        // Going to day 1 first avoids lenient rollover: on the 31st, setting month 1 would
        // otherwise land in March.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, month);
        DateFormat month_date = new SimpleDateFormat("MMMM");
        month_date.setCalendar(c);
        return month_date.format(c.getTime());
    }
    /**
     * Same steps as getFullMonthName with the abbreviated pattern.
     */
    public final String getShortMonthName(int month) {
        Calendar c=Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, month);
        DateFormat month_date = new SimpleDateFormat("MMM");
        month_date.setCalendar(c);
        return month_date.format(c.getTime());
    }
    /**
     * Moves a calendar within the current week to the given Calendar.DAY_OF_WEEK value and formats
     * the full weekday name.
     */
    public final String getFullDayName(int dayOfWeek) {
        Calendar c=Calendar.getInstance();
        c.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        DateFormat df = new SimpleDateFormat("EEEE");
        df.setCalendar(c);
        return df.format(c.getTime());
    }
    /**
     * Abbreviated counterpart of getFullDayName.
     */
    public final String getShortDayName(int dayOfWeek) {
        Calendar c=Calendar.getInstance();
        c.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        DateFormat df = new SimpleDateFormat("EE");
        df.setCalendar(c);
        return df.format(c.getTime());
    }

    /**
     * Keeps hour and minute in step with every change of the time picker, including those made by
     * show().
     */
    public final void onTimeChanged(TimePicker tp, int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public final void onDialogDismissed(DialogInterface dlg) {
        resetState();
    }

    /**
     * make sure the calendar and flag are reset
     */
    public final void resetState() {
        // The next show() then falls back to the current time and a 24-hour view unless the caller
        // sets them again.
        calendar = null;
        is24Hour = true;
    }

    /**
     * Set if this is 24 hour mode
     *
     * @param is24Hour true or false
     */
    public void setIs24Hour(boolean is24Hour) {
        this.is24Hour = is24Hour;
    }


    /**
     * Set the date and time
     *
     * @param initialValue java.util.Calendar
     */
    public void setCalendar(Calendar initialValue) {
        // Null leaves the current calendar as it is; otherwise the object itself is stored, so
        // accept changes the caller's instance.
        if (initialValue != null) {
            this.calendar = initialValue;
        }
    }

    /**
     * Clients of this dialog call this method to set the initial date/time to be displayed.
     * @param date the date to set
     */

    public void setDate(Date date) {
        // Null is ignored; otherwise a fresh calendar in the default zone takes the date's time,
        // and the Date object is not kept.
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            this.calendar = calendar;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ID_SET_DATE:
                setTimeButton.setEnabled(true);
                setDateButton.setEnabled(false);
                final View currentView = viewSwitcher.getCurrentView();
                // With two children, showPrevious from the time picker wraps round to the date
                // picker; the check stops a second press from flipping back.
                if (currentView != datePicker) {
                   viewSwitcher.showPrevious();
                }
                break;

            case ID_SET_TIME:
                setTimeButton.setEnabled(false);
                setDateButton.setEnabled(true);
                // showNext from the date picker, the last child, wraps round to the time picker.
                if (viewSwitcher.getCurrentView() == datePicker) {
                    viewSwitcher.showNext();
                }
                break;

            case ID_ACCEPT:
                if (listener != null) {
                    // DatePicker months start at 0, the same as Calendar.MONTH, so no conversion
                    // is needed.
                    int month = datePicker.getMonth();
                    int year = datePicker.getYear();
                    int day = datePicker.getDayOfMonth();
                    // Seconds and milliseconds are left alone and keep what the stored calendar
                    // held; starting from 10:15:42 and accepting 18:30 reports sec 42.
                    calendar.set(year, month, day, hour, minute);
                    listener.onDateTimeSet(dialog, calendar,
                            calendar.getTime(),
                            calendar.get(Calendar.YEAR),
                            getFullMonthName(calendar.get(Calendar.MONTH)),
                            getShortMonthName(calendar.get(Calendar.MONTH)),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH),
                            getFullDayName(calendar.get(Calendar.DAY_OF_WEEK)),
                            getShortDayName(calendar.get(Calendar.DAY_OF_WEEK)),
                            calendar.get(Calendar.HOUR_OF_DAY),
                            to12Hour(calendar.get(Calendar.HOUR_OF_DAY)),
                            calendar.get(Calendar.MINUTE),
                            calendar.get(Calendar.SECOND),
                            getAmPm(calendar));
                }
                // Dismissing here also runs resetState, which clears the calendar field after the
                // listener has already received the object.
                if (dialog.isShowing() && closeOnAccept) {
                    dialog.dismiss();
                }
                break;

            case ID_CANCEL:
                if (listener != null) {
					listener.onCancel();
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
        }
    }

    /**
     * Display the dialog.
     */
    public void show() {
        // A call while the dialog is open does nothing, so the pickers are not seeded again.
        if (!dialog.isShowing()) {
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }
            // Seeding these fields means accepting without touching the time picker returns the
            // stored time.
            this.hour = calendar.get(Calendar.HOUR_OF_DAY);
            this.minute = calendar.get(Calendar.MINUTE);
            timePicker.setIs24HourView(is24Hour);
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
            datePicker.updateDate(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            // Once the dialog is visible, the date button is clicked, which shows the date picker
            // and disables that button.
            dialog.show();
            // start with the date picker shown
            setDateButton.performClick();
        }
    }
}
