/*
 * Stand-in for Firebase's com.google.firebase.database.DataSnapshot: one value of the local JSON
 * tree (see FirebaseDatabase). Children are the entries of an object (in file order) or the
 * elements of an array; getValue maps the value to a class with Gson, by field name.
 */
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Map;

public class DataSnapshot {
    private static final Gson GSON = new Gson();
    private JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value;
    }

    public Iterable<DataSnapshot> getChildren() {
        ArrayList<DataSnapshot> children = new ArrayList<>();
        if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                children.add(new DataSnapshot(entry.getValue()));
            }
        } else if (value.isJsonArray()) {
            for (JsonElement element : value.getAsJsonArray()) {
                children.add(new DataSnapshot(element));
            }
        }
        return children;
    }

    public <T> T getValue(Class<T> valueType) {
        return GSON.fromJson(value, valueType);
    }
}
