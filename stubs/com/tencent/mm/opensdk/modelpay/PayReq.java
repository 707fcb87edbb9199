package com.tencent.mm.opensdk.modelpay;

/**
 * Stand-in (stubs/) for WeChat's payment request: the fields that the plugin sets.
 */
public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
