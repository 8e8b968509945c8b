package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ login SDK's user-info call: it answers with the nickname and picture
 * (figureurl_qq_2, "" when none) that the QQ client's login result gave, and with an error when
 * it gave none. No network.
 */
public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (token == null || token.getNickname() == null) {
            listener.onError(new UiError(-1, "no user info", null));
            return;
        }
        try {
            JSONObject response = new JSONObject();
            response.put("nickname", token.getNickname());
            response.put("figureurl_qq_2", token.getFigureUrl() == null ? "" : token.getFigureUrl());
            listener.onComplete(response);
        } catch (JSONException e) {
            listener.onError(new UiError(-2, e.getMessage(), null));
        }
    }
}
