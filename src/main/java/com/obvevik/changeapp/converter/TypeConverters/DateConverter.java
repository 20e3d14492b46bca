package com.obvevik.changeapp.converter.TypeConverters;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Diese Converter Klasse enthält 4 Methoden, um Datum und Zeit in verschiedenen Formaten darzustellen.
 */
public class DateConverter {

    /**
     * Diese Methode zeigt das Datum in Simple Form
     * @param value - Datum wird in Date angegeben.
     * @return - Gibt sie das Datum in Simple Form
     */
    public static String toSimpleString(Date value){

        // The quoted 'Z' is printed as a plain letter, not as an offset; the fields themselves
        // are written in GMT, as toDate reads them.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.GERMANY);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));

        return df.format(value);
    }

    /**
     * Diese Methode zeigt das Datum in einer 3. Form
     * @param value - Datum des Feeds
     * @return -Gibt sie das Datum in 3. Version an
     */
    public static String toString(Date value){
        // Weekday, day, hour and minute come from the device's default zone, while the names below
        // are always German.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
        calendar.setTime(value);

        String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.GERMANY);
        String month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.GERMANY);
        int minutes = calendar.get(Calendar.MINUTE);
        String minutesString = "";
        // Only single-digit minutes get a leading zero, so 7 becomes "07"; the hour below is never
        // padded.
        if(minutes >= 0 && minutes < 10){
            minutesString = "0" + minutes;
        } else {
            minutesString = minutes + "";
        }

        // Gives the weekday name, day, month name and year, then a time such as "9:07 Uhr " with a
        // trailing space.
        return day + " " + calendar.get(Calendar.DAY_OF_MONTH) + ". " + month + " " + calendar.get(Calendar.YEAR) + " " + calendar.get(Calendar.HOUR_OF_DAY)
                + ":" + minutesString + " Uhr ";
    }

    /**
     * Diese Methode parsed das Datum auf geeignete Länge
     * @param value - Datum in String
     * @return - Gibt sie das Direct in Date zurück
     */
    public static Date toDate(String value){
        // Parsing in GMT treats the written fields as UTC time.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.GERMANY);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date result = null;
        // Any failure, including a null or malformed value, is only logged and null is returned,
        // so callers must handle null.
        try {
                result = df.parse(value);
                result = df.parse(df.format(result));
        }catch (Exception e){
                Timber.e("Fehler beim Parsen des Datums %s", value);
        }
        return result;
    }

    /**
     * Diese Methode stellt eine Dauer als Zeit dar.
     * @param durationInMillis - Dauer der Zeit in Millisekunden
     * @return - Zeit als "HH:mm:ss" bzw. "mm:ss"
     */
    public static String getTimeString(int durationInMillis){
        // Widened to long before dividing, and hours wrap modulo 24. For example, 3,725,000 ms
        // gives "01:02:05", 65,000 ms gives "01:05", and 90,000,000 ms (25 h) gives "01:00:00".
        long millis = durationInMillis;
        String hms = "";
        long seconds = millis / 1000 % 60;
        long minutes = millis / (1000 * 60) % 60;
        long hours = millis / (1000 * 60 * 60) % 24;

        if (hours != 0){
            hms = String.format(Locale.GERMANY,"%02d:%02d:%02d", hours, minutes, seconds);
        }else {
            hms = String.format(Locale.GERMANY,"%02d:%02d", minutes, seconds);
        }

        return hms;
    }
}
