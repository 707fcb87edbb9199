package com.alibaba.sdk.android.push;

/**
 * Stand-in (stubs/) for the push SDK's service, which no registry here serves: only the members
 * that the plugin calls. PushServiceFactory hands out the one that binds accounts in this process.
 */
public interface CloudPushService {

    String getDeviceId();

    void bindAccount(String account, CommonCallback callback);

    void unbindAccount(CommonCallback callback);
}
