// Stand-in for Firebase Realtime Database's DataSnapshot: holds one plain Java value
// (LinkedHashMap / ArrayList / String / Number / Boolean, or null for a missing node).
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    public DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
