package com.obtazo.commonandroid.Service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

public class NeroFirebaseInstanceIDService extends FirebaseMessagingService {


    private static final String TAG = "NspFirebaseIIDService";

    /**
     * Called when the InstanceID token is updated; passes the current token on.
     */
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Firebase Messaging hands a new token to this callback; it is passed on like a refreshed one.
     */
    @Override
    public void onNewToken(String token) {
        sendRegistrationToServer(token);
    }

    /**
     * Hook for forwarding the refreshed token; currently does nothing.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }
}
