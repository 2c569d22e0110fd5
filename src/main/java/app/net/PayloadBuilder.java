/*
 * Reads and writes call state through HttpCallStore using the application context from
 * BaseApp.appContext, and returns the strings and org.json objects that the handlers send back.
 * Methods that put or parse JSON declare JSONException.
 */
package app.net;

import app.callpopup.HttpCallStore;
import app.util2.PhoneUtils;

import com.jalnevio.se.BaseApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the payloads returned by the handlers of the local HTTP service registered in
 * {@link ApiRouter}.
 */
public class PayloadBuilder {

    public JSONObject buildCallInfo() throws JSONException {
        JSONObject resultBody = new JSONObject();
        // Both values are whatever HttpCallStore last saved, for example by startCall below.
        resultBody.put("call_number", HttpCallStore.getCallNumber(BaseApp.appContext));
        resultBody.put("call_status", HttpCallStore.getCallStatus(BaseApp.appContext));
        return resultBody;
    }

    public JSONObject buildIdKeyPayload(String id, String key) throws JSONException {
        JSONObject resultBody = new JSONObject();
        resultBody.put("id", id);
        resultBody.put("key", key);
        resultBody.put("year", 2022);
        return resultBody;
    }

    public String recordHeartbeat() {
        // Stores the current time in milliseconds as the last heartbeat; the returned text never
        // changes.
        HttpCallStore.setLastHeart(BaseApp.appContext, System.currentTimeMillis());
        return "OK";
    }

    public JSONObject parseJson(String text) throws JSONException {
        // Throws JSONException when text is not a JSON object, for example "[1]" or "abc".
        return new JSONObject(text);
    }

    public String serverStatus() {
        return "SERVER OK";
    }

    public JSONObject buildNamePayload(String name, String id) throws JSONException {
        JSONObject resultBody = new JSONObject();
        resultBody.put("name", name);
        resultBody.put("id", id);
        return resultBody;
    }

    public JSONObject startCall(String textRequest) throws JSONException {
        // getString throws JSONException when "number" is absent, and it does so before anything
        // is stored.
        String number = new JSONObject(textRequest).getString("number");

        // The number and the status "N" are saved before the number is checked, so even a number
        // rejected below replaces the stored call.
        HttpCallStore.setCallNumber(BaseApp.appContext, number);
        HttpCallStore.setCallStatus(BaseApp.appContext, "N");

        JSONObject resultBody = new JSONObject();
        resultBody.put("call_number", number);
        // The reply status is "0" when the number passes either the landline or the mobile check
        // and "3" otherwise, while the stored status stays "N" in both cases.
        if (PhoneUtils.isLandlineNumber(number) || PhoneUtils.isMobileNumber(number)) {
            resultBody.put("call_status", "0");
        } else {
            resultBody.put("call_status", "3");
        }
        return resultBody;
    }

    public JSONObject buildBaiduTokenPayload() throws JSONException {
        JSONObject resultBody = new JSONObject();
        // Returns the stored token as it is; no request is made here.
        String baiduToken = HttpCallStore.getBaiduToken(BaseApp.appContext);
        resultBody.put("baidu_token", baiduToken);
        return resultBody;
    }
}
