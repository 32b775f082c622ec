/*
 * Declares an empty class with no fields or methods.
 */
package com.quarera.android.tools;

public class CollageCreator {
}
