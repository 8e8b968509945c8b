package com.tencent.tauth;

/**
 * Stand-in for the QQ login SDK's callback: what the login and user-info calls answer with.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
