package com.alibaba.sdk.android.push.noonesdk;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

/**
 * Stand-in (stubs/) for the push SDK's factory, which no registry here serves. Its service gives
 * this device an id once per process and binds one account to it; no push server is reached.
 */
public class PushServiceFactory {

    private static CloudPushService service;

    public static synchronized CloudPushService getCloudPushService() {
        if (service == null) {
            service = new CloudPushService() {
                private final String deviceId = UUID.randomUUID().toString().replace("-", "");
                private String account;

                @Override
                public String getDeviceId() {
                    return deviceId;
                }

                @Override
                public synchronized void bindAccount(String account, CommonCallback callback) {
                    if (account == null || account.isEmpty()) {
                        callback.onFailed("INVALID_ACCOUNT", "The account is empty.");
                        return;
                    }
                    this.account = account;
                    callback.onSuccess(deviceId);
                }

                @Override
                public synchronized void unbindAccount(CommonCallback callback) {
                    if (account == null) {
                        callback.onFailed("NO_ACCOUNT", "No account is bound to this device.");
                        return;
                    }
                    account = null;
                    callback.onSuccess(deviceId);
                }
            };
        }
        return service;
    }
}
