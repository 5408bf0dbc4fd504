/*
 * A HashMap from String keys to values of any type, adding nothing.
 */
package com.soltevo.android.ui;

import java.util.HashMap;

public class ParamMap extends HashMap<String, Object>
{
}
