package com.tencent.connect.auth;

/**
 * Stand-in for the QQ login SDK's session token: the openid, the access token with its expiry,
 * and the nickname and picture that the QQ client's login result carried. No network.
 */
public class QQToken {
    private String openId;
    private String accessToken;
    private long expiresAt;
    private String nickname;
    private String figureUrl;

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /** expiresIn is the token's lifetime in seconds, as the login result gives it. */
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public boolean isSessionValid() {
        return openId != null && accessToken != null && System.currentTimeMillis() < expiresAt;
    }

    public void setUser(String nickname, String figureUrl) {
        this.nickname = nickname;
        this.figureUrl = figureUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public String getFigureUrl() {
        return figureUrl;
    }

    public void clear() {
        openId = accessToken = nickname = figureUrl = null;
        expiresAt = 0;
    }
}
