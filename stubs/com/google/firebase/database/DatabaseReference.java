/*
 * Stand-in for Firebase's com.google.firebase.database.DatabaseReference: a path in the JSON tree
 * of the file named by FirebaseDatabase's system property "firebase.database.file".
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads the file on the calling thread at each query, posting only the result to the main looper;
 * Firebase loads data in the background.
 */
public class DatabaseReference {
    private String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        // Paths are not checked here; Firebase throws on '.', '#', '$', '[' or ']'.
        return new DatabaseReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /**
     * Reads the tree now and reports the value at this path once, on the main looper.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            final DataSnapshot snapshot = new DataSnapshot(valueAtPath(readTree()));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDataChange(snapshot);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCancelled(new DatabaseError());
                }
            });
        }
    }

    private JsonElement readTree() throws IOException {
        String fileName = System.getProperty(FirebaseDatabase.PROPERTY_FILE);
        if (fileName == null || !new File(fileName).isFile()) {
            return JsonNull.INSTANCE;
        }
        Reader reader = new InputStreamReader(new FileInputStream(fileName), "UTF-8");
        try {
            return JsonParser.parseReader(reader);
        } finally {
            reader.close();
        }
    }

    private JsonElement valueAtPath(JsonElement element) {
        for (String key : path.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            if (element.isJsonObject() && element.getAsJsonObject().has(key)) {
                element = element.getAsJsonObject().get(key);
            } else {
                return JsonNull.INSTANCE;
            }
        }
        return element;
    }
}
