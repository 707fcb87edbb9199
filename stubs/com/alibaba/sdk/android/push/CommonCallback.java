package com.alibaba.sdk.android.push;

/**
 * Stand-in (stubs/) for the push SDK's callback: the outcome of a call to CloudPushService.
 */
public interface CommonCallback {

    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
