/*
 * Stand-in for Firebase's com.google.firebase.database.FirebaseDatabase: the remote database is a
 * local JSON file. Its path is the system property "firebase.database.file"
 * (-Dfirebase.database.file=/path/tree.json or System.setProperty before the query). The file is
 * read again on every query; with no property or no file the tree is empty.
 */
package com.google.firebase.database;

public class FirebaseDatabase {
    static final String PROPERTY_FILE = "firebase.database.file";
    private static FirebaseDatabase instance;

    private FirebaseDatabase() {
    }

    /**
     * No FirebaseApp is needed here, unlike Firebase's getInstance.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
