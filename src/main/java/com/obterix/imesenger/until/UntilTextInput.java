package com.obterix.imesenger.until;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.text.SimpleDateFormat;

public class UntilTextInput {
    public static boolean checkTextEntry(EditText edt,String message){
        String text = edt.getText().toString();
        if (text.isEmpty()) {
            edt.setError(message);
            // Returns true when the field is empty, after showing the error on it.
            return true;
        } else return false;
    }
    public static void hideKey(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    public static String timeAgo(long date) {
        String dateSms;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        dateSms = simpleDateFormat.format(date);
        String dateNow = simpleDateFormat.format(System.currentTimeMillis());
        // Comparing from index 2 matches the "/MM/yyyy" part, so only days within the same month
        // become Today or Yesterday; the 1st after the 31st keeps its date.
        if (dateNow.substring(2).equals(dateSms.substring(2))) {
            // A negative or larger day difference leaves the formatted date unchanged.
            int timer = Integer.parseInt(dateNow.substring(0, 2)) - Integer.parseInt(dateSms.substring(0, 2));
            switch (timer) {
                case 0:
                    dateSms = "Today";
                    break;
                case 1:
                    dateSms = "Yesterday";
                    break;
            }
        }
        return dateSms;
    }
    public static String longToHour(long time){
        String hour;
        // "hh" is the 12-hour clock without an am/pm marker, so 14:05 shows as 02:05.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm");
        hour = simpleDateFormat.format(time);
        return hour;
    }
    /**
     * Returns true when the two times fall on different calendar days in the default time zone.
     */
    public static boolean longToDate(long date1,long date2){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        return !simpleDateFormat.format(date1).equals(simpleDateFormat.format(date2));
    }
}
