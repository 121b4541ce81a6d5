/*
 * Drives the app's OAuth sign-in and account calls through one shared instance. init stores the
 * client id and secret and builds the OAuthHttpService that every network method uses, so init has
 * to run first. processAccessToken takes the authorization code from a redirect URL and exchanges
 * it for tokens on an io thread. It then fetches the user profile and the encrypted limitations,
 * and hands a flat string map to the registered listener and the per-call listener on the main
 * thread. The limitations reply and the subscription upload use AES-CBC, with the key and IV
 * derived from the client secret, client id and a fresh nonce.
 */
package com.obtazo.oauth;

import android.text.TextUtils;
import android.util.Base64;

import com.obtazo.common.utils.AppUtil;
import com.obtazo.common.utils.CommonUtil;
import com.obtazo.common.utils.JsonConvert;
import com.obtazo.oauth.services.model.AppStoreSubscriptionInfo;
import com.obtazo.oauth.services.model.LimitationsInfo;
import com.obtazo.oauth.services.model.ResponseInfo;
import com.obtazo.oauth.services.model.SubscriptionInfo;
import com.obtazo.oauth.services.model.SubscriptionResult;
import com.obtazo.oauth.services.model.TokenInfo;
import com.obtazo.oauth.services.model.UserInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OAuthManager {
    /**
     * With no padding mode, every input to the cipher must be a whole number of 16-byte blocks, so
     * encrypt zero-pads the plaintext and decrypt trims the zeros off again.
     */
    public final static String TRANSFORMATION = "AES/CBC/NoPadding";
    public final static String ALGORITHM = "AES";
    private static Logger log4j = Logger.getLogger(OAuthManager.class);
    /**
     * Eagerly created singleton; the constructor is private, so getInstance is the only way to
     * reach it, and all state lives in the fields below.
     */
    private static final OAuthManager sInstance = new OAuthManager();
    private String mClientId;
    private String mClientSecret;
    private OAuthHttpService mOAuthHttpService = null;
    /**
     * App-wide listener set through setOAuthListener; processAccessToken calls it without a null
     * check and before the per-call listener, so it has to be set before a sign-in starts.
     */
    private OAuthListener mListener = null;
    // hex chars
    private static final String[] consult = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};

    private OAuthManager() {

    }

    public static OAuthManager getInstance() {
        return sInstance;
    }

    /**
     * init the data.
     *
     * @param clientId     the client id
     * @param clientSecret the client secret
     */
    public void init(String clientId, String clientSecret) {

        mClientId = clientId;
        mClientSecret = clientSecret;

        // Every network method goes through this service, so calling any of them before init
        // dereferences null.
        mOAuthHttpService = new OAuthHttpService(mClientId, mClientSecret);
    }

    /**
     * @param url          get the url.
     * @param codeVerifier the code verifier sent with the token request.
     * @param listner      listener.
     */
    public void processAccessToken(String url, String codeVerifier, OAuthListener listner) {
        // The shared listener learns of the start synchronously on the caller's thread, before any
        // work is scheduled.
        mListener.onStart();
        Observable.create(new ObservableOnSubscribe<HashMap<String, String>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String, String>> emitter) throws Exception {
                HashMap<String, String> params = getUrlParameters(url);
                // A URL without a code query parameter fails the stream with action 0, and no
                // token request is made.
                if (params == null || !params.containsKey("code")) {
                    emitter.onError(new OAuthException(0, "no code error"));
                    return;
                }

                TokenInfo tokenInfo = null;
                UserInfo userInfo = null;
                LimitationsInfo limitationsInfo = null;
                try {
                    String code = params.get("code");
                    // These calls block and run in sequence on the io thread. User info and
                    // limitations need the new access token, so they are skipped when no token
                    // comes back, and the map then lacks their keys.
                    tokenInfo = mOAuthHttpService.getAccessToken(code, codeVerifier);
                    if (tokenInfo != null) {
                        userInfo = mOAuthHttpService.getUserInfo(tokenInfo.getAccessToken());
                        limitationsInfo = getLimitations(tokenInfo.getAccessToken());
                    }
                } catch (OAuthException e) {
                    // the failure is passed on to the listeners
                    emitter.onError(e);
                    return;
                }
                // Reached only when no OAuthException occurred; RxJava routes any other exception
                // thrown inside subscribe to onError, where it gets action 0.
                emitter.onNext(storeToMap(tokenInfo, userInfo, limitationsInfo));
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<HashMap<String, String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(HashMap<String, String> o) {
                        // Action 2 marks a successful exchange; the same map goes to both
                        // listeners, the shared one first.
                        mListener.onComplete(2, o);
                        listner.onComplete(2, o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An OAuthException carries its own action code; every other failure is
                        // reported with action 0.
                        if (e instanceof OAuthException) {
                            mListener.onError(((OAuthException) e).getAction(), e);
                            listner.onError(((OAuthException) e).getAction(), e);
                        } else {
                            mListener.onError(0, e);
                            listner.onError(0, e);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public void checkLoginStatus() {

        // Without a stored token there is nothing to check, so no request is made.
        String accessToken = AccountApplication.getInstance().getAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            return;
        }

        Callback<ResponseInfo<UserInfo>> callback = new Callback<ResponseInfo<UserInfo>>() {
            @Override
            public void onResponse(Call<ResponseInfo<UserInfo>> call, Response<ResponseInfo<UserInfo>> response) {

            }

            @Override
            public void onFailure(Call<ResponseInfo<UserInfo>> call, Throwable t) {

            }
        };
        mOAuthHttpService.getUserInfo(AccountApplication.getInstance().getAccessToken(), callback);
    }

    /**
     * @param tokenInfo        tokenInfo.
     * @param userInfo         userInfo.
     * @param limitationsInfo  limitationsInfo.
     * @return the collected values.
     */
    private static HashMap<String, String> storeToMap(TokenInfo tokenInfo,
                                                     UserInfo userInfo, LimitationsInfo limitationsInfo) {
        // Keys are added only for the non-null parts, so a missing token or profile leaves its
        // keys out; the values read from the models may themselves be null.
        HashMap<String, String> result = new HashMap<>();

        if (tokenInfo != null) {
            // String concatenation turns the numeric expiry into text, so 3600 becomes "3600".
            result.put("expires_in", tokenInfo.getExpiresTime() + "");
            result.put("access_token", tokenInfo.getAccessToken());
            result.put("refresh_token", tokenInfo.getRefreshToken());

        }

        if (userInfo != null) {
            result.put("user_id", userInfo.getUserId());
            result.put("user_name", userInfo.getUserName());
            result.put("language", userInfo.getLanguage());
            result.put("account", userInfo.getAccount());
            result.put("email", userInfo.getEmail());
            result.put("nickname", userInfo.getNickname());

        }
        // remove_ads appears only when the whole chain exists and the flag is true; a false or
        // missing flag leaves the key absent rather than storing "false".
        if (limitationsInfo != null && limitationsInfo.getFuncValues() != null
                && limitationsInfo.getFuncValues().getRemoveAdsInfo() != null
                && limitationsInfo.getFuncValues().getRemoveAdsInfo().isValue()) {
            result.put("remove_ads", "true");
        }
        return result;
    }

    /**
     * @param url the url.
     * @return the query parameters of the url.
     */
    private HashMap<String, String> getUrlParameters(String url) {
        // Always returns a map, possibly empty, never null.
        HashMap<String, String> result = new HashMap<String, String>();
        if (!TextUtils.isEmpty(url)) {
            String[] urls = url.split("\\?");
            // The URL must contain exactly one '?'; none, or more than one, gives an empty map.
            if (urls != null && urls.length == 2) {
                String[] params = urls[1].split("\\&");
                if (params != null) {
                    for (String param : params) {
                        String[] paramLine = param.split("=");
                        if (paramLine != null && paramLine.length == 2) {
                            result.put(paramLine[0], paramLine[1]);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * @param listener listener.
     */
    public void setOAuthListener(OAuthListener listener) {
        mListener = listener;
    }

    /**
     * log out.
     *
     * @param accessToken the user's access token.
     * @param callback    the callback.
     */
    public void logout(String accessToken, Callback<Void> callback) {
        mOAuthHttpService.logout(accessToken, callback);
    }

    /**
     * delete account//删除用户.
     *
     * @param accessToken the user's access Token.
     * @param captcha     capcha value.
     * @param callback    the result callback.
     */
    public void deleteAccount(String accessToken, String captcha, Callback<ResponseInfo> callback) {
        mOAuthHttpService.deleteAccount(accessToken, captcha, callback);
    }

    public void sendAppStoreSubscription() throws OAuthException {

        String accessToken = AccountApplication.getInstance().getAccessToken();
        // Nothing is sent when no access token is stored.
        if (TextUtils.isEmpty(accessToken)) {
            return;
        }

        String subscriptionInfo = AppStoreSubscriptionInfo.getInstanceWithJson();
        // A fresh 16-character nonce on each call seeds the key and IV and goes out with the
        // request, so each upload is encrypted under a different key.
        String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String base64key = CommonUtil.string2MD5(mClientSecret + mClientId + nonce);
        // The IV string is cut to 16 characters to match the 16-byte AES block size.
        String base64iv = CommonUtil.string2MD5(base64key).substring(0, 16);
        String subscription = encrypt(subscriptionInfo, base64key.getBytes(), base64iv);
        SubscriptionInfo info = new SubscriptionInfo();
        info.setInfo(subscription);

        // The server's reply is only logged; nothing about success or failure reaches the caller.
        mOAuthHttpService.sendSubscriptionInfo("Bearer " + accessToken, mClientId, AppUtil.getVersionName(AccountApplication.getInstance().getContext()),
                nonce, info, new Callback<ResponseInfo<SubscriptionResult>>() {
                    @Override
                    public void onResponse(Call<ResponseInfo<SubscriptionResult>> call, Response<ResponseInfo<SubscriptionResult>> response) {
                        log4j.info("sendSubscriptionInfo onResponse" + response.message());
                    }

                    @Override
                    public void onFailure(Call<ResponseInfo<SubscriptionResult>> call, Throwable t) {
                        log4j.info("sendSubscriptionInfo onFailure ");
                    }
                });
    }

    /**
     * @param accessToken the access token.
     * @return the decrypted limitations.
     * @throws OAuthException
     */
    public LimitationsInfo getLimitations(String accessToken) throws OAuthException {


        // Same derivation as sendAppStoreSubscription: the nonce goes out as a request parameter,
        // and the key and IV derived from it decrypt the Base64 reply.
        String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String base64key = CommonUtil.string2MD5(mClientSecret + mClientId + nonce);
        String base64iv = CommonUtil.string2MD5(base64key).substring(0, 16);

        // The body is returned directly, so this call blocks; processAccessToken calls it from the
        // io thread.
        String response = mOAuthHttpService.getLimitations("Bearer " + accessToken, mClientId, AppUtil.getVersionName(AccountApplication.getInstance().getContext()), nonce);
        // decrypt returns null on any failure, and that null is what JsonConvert then receives.
        return JsonConvert.fromJson(decrypt(response, base64key.getBytes(), base64iv), LimitationsInfo.class);

    }

    public static String encrypt(String message, byte[] key, String iv) {

        try {
            Charset charset = Charset.forName("UTF-8");
            final byte[] ivBytes = iv.getBytes(charset);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);

            final int blockSize = cipher.getBlockSize();
            byte[] messageByteArr = message.getBytes();
            final int plaintextLength = messageByteArr.length;

            // zero-pad the message to a whole number of blocks
            int fillLength = 0;
            // For example, a 37-byte message with block size 16 gives 37 % 16 = 5, so 11 zero
            // bytes are added for 48 in total; an exact multiple gets no fill.
            if (plaintextLength % blockSize != 0) {
                fillLength = blockSize - plaintextLength % blockSize;
            }
            final byte[] content = new byte[plaintextLength + fillLength];
            System.arraycopy(messageByteArr, 0, content, 0, messageByteArr.length);

            final IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
            ivParameterSpec.getIV();

            // The key goes through getSecretKey, which zero-pads it to a multiple of 16 bytes.
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(key), ivParameterSpec);
            byte[] result = cipher.doFinal(content);

            // Any failure, such as an IV that is not 16 bytes, is printed and becomes a null
            // return.
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static String decrypt(String message, byte[] key, String iv) {
        try {

            // Reverses encrypt: Base64 without line wraps, then AES-CBC in which the cipher
            // removes no padding.
            byte[] cipherData = Base64.decode(message, Base64.NO_WRAP);

            Cipher aesCipher = null;
            aesCipher = Cipher.getInstance(TRANSFORMATION); //"AES/CBC/NoPadding"
            SecretKeySpec securekey;
            // Unlike encrypt, this uses the key bytes as given, so they must already be 16, 24 or
            // 32 bytes long.
            securekey = new SecretKeySpec(key, "AES");
            aesCipher.init(Cipher.DECRYPT_MODE, securekey, new IvParameterSpec(iv.getBytes()));

            byte[] plainTextBytes = aesCipher.doFinal(cipherData);
            // Decoded with the platform default charset. trim removes the trailing zero bytes
            // along with any edge whitespace, since all of these are at or below U+0020.
            String plainText = new String(plainTextBytes);
            // strip the zero padding
            return plainText.trim();
        } catch (Exception ex) {
            // Any decoding, key or cipher error yields null rather than an exception.
            return null;
        }
    }

    /**
     * @param keyBytes keyBytes.
     * @return the key, zero-padded to a multiple of 16 bytes.
     */
    private static SecretKeySpec getSecretKey(byte[] keyBytes) {
        int blockSize = 16;
        int valueLength = keyBytes.length;
        int fillLength = 0;
        // For a 20-byte key, 20 % 16 = 4, so 12 zero bytes are added to make a 32-byte AES key;
        // keys of 16 or 32 bytes pass unchanged.
        if (valueLength % blockSize != 0) {
            fillLength = blockSize - valueLength % blockSize;
        }
        final byte[] padByte = new byte[valueLength + fillLength];
        System.arraycopy(keyBytes, 0, padByte, 0, keyBytes.length);
        return new SecretKeySpec(padByte, ALGORITHM);

    }

    public OAuthListener getOAuthListener() {
        return mListener;
    }
}
