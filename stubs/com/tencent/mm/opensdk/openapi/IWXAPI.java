package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelpay.PayReq;

/**
 * Stand-in (stubs/) for WeChat's API, a billing service whose served SDK fails the JVM's verifier
 * here: only the members that the plugin calls.
 */
public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(PayReq request);
}
