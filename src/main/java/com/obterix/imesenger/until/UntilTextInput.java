/*
 * Small input and date helpers. They flag an empty EditText, hide the soft keyboard, and format
 * message timestamps in the default time zone as a day label, an hour, or a same-day test.
 */
package com.obterix.imesenger.until;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class UntilTextInput {
    /**
     * Returns true when the field is empty, after showing message as its error; false means some
     * text was entered.
     */
    public static boolean checkTextEntry(EditText edt,String message){
        String text = edt.getText().toString();
        if (text.isEmpty()) {
            edt.setError(message);
            return true;
        } else return false;
    }
    public static void hideKey(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Both dates are formatted as dd/MM/yyyy and compared as strings, so a timestamp from the day
     * before shows Yesterday, while one from two days back shows its dd/MM/yyyy text.
     */
    public static String timeAgo(long date) {
        String dateSms;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        dateSms = simpleDateFormat.format(date);
        long now = System.currentTimeMillis();
        String dateNow = simpleDateFormat.format(now);
        // Calendar days: today, and today less one day; any other date keeps its format.
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(now);
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        if (dateNow.equals(dateSms)) {
            dateSms = "Today";
        } else if (simpleDateFormat.format(yesterday.getTime()).equals(dateSms)) {
            dateSms = "Yesterday";
        }
        return dateSms;
    }
    public static String longToHour(long time){
        // The 24-hour clock: 14:05 shows as 14:05.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        return simpleDateFormat.format(time);
    }
    /**
     * Returns true when the two timestamps fall on different calendar days, even when only a
     * minute apart across midnight, e.g. 23:59 and 00:00.
     */
    public static boolean longToDate(long date1,long date2){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        return !simpleDateFormat.format(date1).equals(simpleDateFormat.format(date2));
    }
}
