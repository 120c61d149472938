/*
 * Declares an empty Helper class with no fields or methods.
 */
package com.eldabex.app;

public class Helper {
}
