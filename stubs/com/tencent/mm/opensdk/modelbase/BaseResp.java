// Stand-in for the WeChat OpenSDK's BaseResp: the WeChat app's answer (0 success, -1 error, -2 cancelled, -4 refused).
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {

    public int errCode;
}
