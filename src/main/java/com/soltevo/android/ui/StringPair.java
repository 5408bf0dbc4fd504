/*
 * Holds two strings as package-visible fields, first and second.
 */
package com.soltevo.android.ui;

public class StringPair {

    String first, second;

    public StringPair(String f, String s) {
        this.first = f;
        this.second = s;
    }
}
