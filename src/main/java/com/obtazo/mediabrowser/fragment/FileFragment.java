/*
 * Declares an empty class with no fields or methods.
 */
package com.obtazo.mediabrowser.fragment;

public class FileFragment {}
