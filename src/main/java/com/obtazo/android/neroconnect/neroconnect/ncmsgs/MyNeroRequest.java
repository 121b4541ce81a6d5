/*
 * An empty base type shared by every request body; it has no fields of its own.
 */
package com.obtazo.android.neroconnect.neroconnect.ncmsgs;

public class MyNeroRequest {
}
