/*
 * Maps a table Uri to the position of the first registered entry that matches it. The delegating
 * row helpers keep their handlers in lists at the same positions. Entries are stored as strings in
 * registration order. An entry ending in "*" or "#" is a pattern; any other entry needs an exact
 * string match.
 */
package com.obtazo.android.backup.handler.rows;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.Vector;

public class DelegatingRowHelper {

    private final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private Vector<String> mMatches = new Vector<String>();

    /**
     * Scans in registration order and returns the first hit, so an earlier pattern wins over a
     * later exact entry. Returns -1 when nothing matches, including when no entries exist.
     */
    public int getIndex(Uri tableUri) {
        String tStr = tableUri.toString();
        int pos = 0;

        for (String uri : mMatches) {
            if (uri.endsWith("*") || uri.endsWith("#")) {
                if (isSearchMatching(tStr, uri)) {
                    return pos;
                }
            } else {
                if (uri.equals(tStr)) {
                    return pos;
                }
            }
            pos++;
        }
        return -1;
    }

    protected boolean isSearchMatching(String tableUri, String matchUri) {

        String pattern = matchUri.substring(matchUri.length() - 1, matchUri.length());
        String baseUri = matchUri.substring(0, matchUri.length() - 1);


        // The wildcard must follow a "/" so that it stands for a whole path segment.
        if (!baseUri.endsWith("/")) {
            return false;
        }
        baseUri = baseUri.substring(0, baseUri.length() - 1);

        if (tableUri.startsWith(baseUri)) {
            String tmpUri = tableUri.substring(baseUri.length());
            if (!tmpUri.startsWith("/")) {
                return false;
            }
            // With "*", any remainder after the slash matches, including "/" alone and deeper
            // paths such as "/a/b".
            if (pattern.equals("*")) {
                return true;
            } else {
                // any pattern other than "*" matches a non-negative numeric id
                tmpUri = tmpUri.substring(1);
                try {
                    // Negative ids fall through to false. Text such as "12/x" and values beyond
                    // int range throw NumberFormatException and also give false.
                    if (Integer.parseInt(tmpUri) >= 0) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }
        return false;
    }


    public void addIndex(Uri tableUri, int idx) {
        // getIndex returns positions in mMatches, not idx, so callers pass their own list size to
        // keep the two numbering schemes equal.
        sURIMatcher.addURI(tableUri.getAuthority(), tableUri.getPath(), idx);
        mMatches.add(tableUri.toString());
    }
}
