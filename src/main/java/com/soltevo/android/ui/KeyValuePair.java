/*
 * Mutable holder for one string key and its string value.
 */
package com.soltevo.android.ui;

public class KeyValuePair {
	public String key; 
	public String value;
}
