package com.obtazo.commonandroid.Freshdesk;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the help desk's paging header: "link: <…/api/v2/tickets?page=2&per_page=30>; rel="next"".
 */
public class FreshdeskHelper {
    private static final FreshdeskHelper instance = new FreshdeskHelper();

    public static FreshdeskHelper getInstance() {
        return instance;
    }

    /**
     * The query of the link marked rel="next" (the first link when none is marked) as a map, to
     * ask the same endpoint for the next page.
     */
    public Map<String, Object> getNextLinkQueryMap(String links) {
        String target = null;
        for (String link : links.split(",")) {
            int start = link.indexOf('<');
            int end = link.indexOf('>', start + 1);
            if (start < 0 || end < 0) {
                continue;
            }
            String url = link.substring(start + 1, end);
            if (target == null || link.substring(end).contains("rel=\"next\"")) {
                target = url;
            }
        }
        if (target == null) {
            throw new IllegalArgumentException("no link in " + links);
        }
        Uri uri = Uri.parse(target);
        Map<String, Object> map = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            map.put(name, uri.getQueryParameter(name));
        }
        return map;
    }
}
