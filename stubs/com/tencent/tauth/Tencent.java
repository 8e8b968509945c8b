package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ login SDK (a sign-in service, not rebuilt): login starts no QQ client, and
 * onActivityResultData reads what a QQ client sent back in its result Intent (extras openid,
 * access_token, expires_in, nickname, figureurl_qq_2) and hands it to the listener.
 */
public class Tencent {
    private static Tencent instance;
    private final QQToken token = new QQToken();

    public static synchronized Tencent createInstance(String appId, Context context) {
        if (instance == null)
            instance = new Tencent();
        return instance;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
                                               IUiListener listener) {
        if (listener == null)
            return false;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        Bundle extras = data == null ? null : data.getExtras();
        if (resultCode != Activity.RESULT_OK || extras == null || !extras.containsKey("openid")
                || !extras.containsKey("access_token") || !extras.containsKey("expires_in")) {
            listener.onError(new UiError(resultCode == Activity.RESULT_OK ? -1 : resultCode,
                    "login failed", null));
            return true;
        }
        try {
            JSONObject response = new JSONObject();
            response.put("openid", extras.getString("openid"));
            response.put("access_token", extras.getString("access_token"));
            response.put("expires_in", String.valueOf(extras.get("expires_in")));
            // The nickname and picture are kept on the shared token only once createInstance has
            // run, so that UserInfo can answer from them later with no network call; the real
            // SDK's UserInfo asks the QQ server for them instead.
            if (instance != null)
                instance.token.setUser(extras.getString("nickname"), extras.getString("figureurl_qq_2"));
            listener.onComplete(response);
        } catch (JSONException e) {
            listener.onError(new UiError(-2, e.getMessage(), null));
        }
        return true;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public QQToken getQQToken() {
        return token;
    }

    public void logout(Context context) {
        token.clear();
    }
}
