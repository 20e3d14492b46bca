package com.obvevik.changeapp.converter.TypeConverters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Converts a list of integers to and from a JSON array, so [0, 100, 250] becomes "[0,100,250]" and
 * back.
 */
public class LevelMinPointsConverter {

    /**
     * Diese Mehode wandelt die mitgegeben levelMinPoints um. Damit kann die Liste
     * aus der Datenbank entsprechend sinnvoll ausgelesen werden.
     * @param value - levelMinPoints
     * @return - liste von levelMinPoints
     */
    public static List<Integer> levelMinPoints(String value) {
        Gson gson = new Gson();
        // The anonymous TypeToken keeps the element type, so Gson returns Integer values instead
        // of its default Double.
        Type listType = new TypeToken<List<Integer>>(){}.getType();
        // A null value gives null, and text that is not an integer array throws a Gson exception.
        return gson.fromJson(value, listType);
    }

    /**
     * Diese Mehode wandelt die mitgegeben levelMinPoints in einen String. Der String
     * wird dann in der Datenbank gespeichert.
     * @param levelMinPoints - liste von levelMinPoints die in in einen String umgewandelt wird
     * @return - Gespeichert Liste wird wieder in einen String verwandelt
     */
    public static String levelMinPoints(List<Integer> levelMinPoints) {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<Integer>>() {}.getType();

        // A null list is written as the text "null".
        return gson.toJson(levelMinPoints, listType);
    }
}
