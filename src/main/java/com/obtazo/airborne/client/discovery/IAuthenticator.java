package com.obtazo.airborne.client.discovery;

import com.obtazo.airborne.client.network.AuthRequest;
import com.obtazo.airborne.client.network.AuthResponse;
import com.obtazo.airborne.client.network.AuthVerify;
import com.obtazo.airborne.client.network.AuthVerifyResponse;
import com.obtazo.airborne.client.network.ServerConfig;

/**
 * The two SRP round trips with a server: AuthStart sends (I, A) and gets (R, B, s); AuthFinish
 * sends (I, M) and gets (AMK, port), or null on failure.
 */
public interface IAuthenticator {
    AuthResponse AuthStart(ServerConfig server, AuthRequest request);

    AuthVerifyResponse AuthFinish(ServerConfig server, AuthVerify request);
}
