/*
 * Stand-in for Firebase's com.google.firebase.database.DatabaseError: passed to onCancelled when
 * the JSON file of FirebaseDatabase cannot be read or parsed.
 */
package com.google.firebase.database;

public class DatabaseError {
    /**
     * No code or message here, unlike Firebase's getCode and getMessage.
     */
    DatabaseError() {
    }
}
