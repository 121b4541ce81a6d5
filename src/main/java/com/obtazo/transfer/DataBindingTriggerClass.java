/*
 * An empty public class with no fields or methods.
 */
package com.obtazo.transfer;

public class DataBindingTriggerClass {
}
