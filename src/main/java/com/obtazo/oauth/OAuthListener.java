package com.obtazo.oauth;

import java.util.HashMap;

/**
 * Told how a sign-in (action 2) or sign-out (action 3) went.
 */
public interface OAuthListener {
    void onStart();

    void onComplete(int action, HashMap<String, String> result);

    void onError(int action, Throwable error);

    void onCancel(int action);
}
