/*
 * Empty checked exception type with no fields or message of its own.
 */
package com.soltevo.android.ui;

public class OkyException extends Exception {
}
