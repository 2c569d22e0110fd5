/*
 * Maps each backend operation to an HTTP method, a command path and a message code, then hands the
 * request to a RequestSender that later posts the reply to the caller's Handler. A single instance
 * is reached through getInstance, and it owns one OkHttpRequester, so every call made through it
 * shares one HTTP client. Receivers tell replies apart by the Message's what code, so the code
 * passed in each method is the contract with the Handler that handles it.
 */
package app.net;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import okhttp3.RequestBody;

public class ServerApi {


    /**
     * Created eagerly when the class is loaded.
     */
    private static final ServerApi INSTANCE = new ServerApi();
    /**
     * Every method below goes through this one requester and therefore through one OkHttp client
     * with the same timeouts.
     */
    private final RequestSender requester = new OkHttpRequester();

    private String prefixPath(String path) {
        // Prefixes every command with mobile_se/. For example, "login" becomes "mobile_se/login",
        // which the requester then appends to its base URL.
        return "mobile_se".concat("/").concat(path);
    }

    public static ServerApi getInstance() {
        return INSTANCE;
    }

    // 使用手机号注册
    public void registerWithPhone(String jsonBody, Handler handler, Context context) {
        requester.sendPostJson(handler, 104, prefixPath("register_with_phone"), jsonBody, context);
    }

    // 上报通话信息
    public void reportCallStatistics(String jsonBody, Handler handler, Context context) {
        requester.sendPostJson(handler, 122, prefixPath("call_statistics"), jsonBody, context);
    }

    // 用户提交反馈
    public void submitFeedback(String jsonBody, Handler handler, Context context) {
        requester.sendPostJson(handler, 114, prefixPath("feedback"), jsonBody, context);
    }

    // 更新应用版本
    public void updateAppVersion(Handler handler, Context context) {
        // Uses code 101, the same code modifyPassword uses, so a Handler that issues both calls
        // cannot tell their replies apart by code alone.
        requester.sendGet(handler, 101, prefixPath("update_app_version"), context);
    }

    // 修改密码
    public void modifyPassword(String jsonBody, Handler handler, Context context) {
        requester.sendPatch(handler, 101, prefixPath("modify_password"), jsonBody, context);
    }

    // 上传数据库文件
    public void uploadDbFile(RequestBody bodyBytes, Handler handler, Context context) {
        // The caller builds the body, including its media type, and it is POSTed to the db_file
        // path that downloadDbFile reads with GET.
        requester.sendPostBody(handler, 133, prefixPath("db_file"), bodyBytes, context);
    }

    // 上报移动设备
    public void bindMobileDevice(String jsonBody, Handler handler, Context context) {
        requester.sendPostJson(handler, 115, prefixPath("mobile_device"), jsonBody, context);
    }

    // 查看用户协议
    public void getUserAgreement(String jsonBody, Handler handler, Context context) {
        requester.sendPostJson(handler, 111, prefixPath("user_agreement"), jsonBody, context);
    }

    // 用户注销
    public void cancelAccount(Handler handler, Context context) {
        // Replies arrive under 996, which sits next to the requester's own 997, 998 and 999, so a
        // Handler must treat each of the four separately.
        requester.sendDelete(handler, 996, prefixPath("cancel_account"), context);
    }

    // 用户填写邀请码
    public void submitInviteCode(String jsonBody, Handler handler, Context context) {
        requester.sendPostJson(handler, 112, prefixPath("invite_code"), jsonBody, context);
    }

    // 校验验证码
    public void checkValidCode(String jsonBody, Handler handler, Context context) {
        requester.sendPostJson(handler, 105, prefixPath("check_valid_code"), jsonBody, context);
    }

    // 查看用户邀请记录
    public void getInviteRecords(Handler handler, Context context) {
        requester.sendGet(handler, 113, prefixPath("invite_records"), context);
    }

    // 忘记密码
    public void forgetPassword(String jsonBody, Handler handler, Context context) {
        requester.sendPostJson(handler, 106, prefixPath("forget_password"), jsonBody, context);
    }

    // 获取数据库文件
    public void downloadDbFile(Handler handler, Context context) {
        // Uses the same path as uploadDbFile, here read with GET.
        requester.sendGet(handler, 132, prefixPath("db_file"), context);
    }

    // 获取百度TOKEN
    public void getBaiduToken(Handler handler, Context context) {
        requester.sendGet(handler, 126, prefixPath("baidu_token"), context);
    }

    // 验证企业是否有效
    public void checkOrganizationValid(String jsonBody, Handler handler, Context context) {
        requester.sendPostJson(handler, 107, prefixPath("organization_valid"), jsonBody, context);
    }

    // 查询手机运营商
    public void queryPhoneOperator(Map<String, Object> params, Handler handler, Context context) {
        // Entries in params become query parameters, and null values are sent as empty ones.
        requester.sendGetWithParams(handler, 123, prefixPath("phone_operator"), params, context);
    }

    // 未读反馈列表
    public void listUnreadFeedback(Map<String, Object> params, Handler handler, Context context) {
        requester.sendGetWithParams(handler, 131, prefixPath("list_unread_feedback"), params, context);
    }

    // 获取用户积分
    public void getUserIntegral(Handler handler, Context context) {
        requester.sendGet(handler, 121, prefixPath("user_integral"), context);
    }

    // 验证码
    public void verifyCode(String jsonBody, Handler handler, Context context) {
        requester.sendPostJson(handler, 103, prefixPath("valid_code"), jsonBody, context);
    }

    // 发送心跳包
    public void sendHeartbeat(Handler handler, Context context) {
        // Reports the heartbeat to the backend; this is separate from the local /heart route,
        // which only records a timestamp on the device.
        requester.sendGet(handler, 116, prefixPath("heart"), context);
    }

    // 积分兑换
    public void exchangeIntegral(String jsonBody, Handler handler, Context context) {
        requester.sendPostJson(handler, 119, prefixPath("integral_exchange"), jsonBody, context);
    }

    // 获取竞品应用信息
    public void getCompetingApps(Handler handler, Context context) {
        requester.sendGet(handler, 125, prefixPath("competing_app"), context);
    }

    // 查询反馈
    public void queryFeedback(Map<String, Object> params, Handler handler, Context context) {
        // The feedback path is read with GET and parameters here, POSTed by submitFeedback and
        // PATCHed by updateFeedback, each with its own code.
        requester.sendGetWithParams(handler, 124, prefixPath("feedback"), params, context);
    }

    // 查询兑换商品列表
    public void listGoods(Handler handler, Context context) {
        requester.sendGet(handler, 110, prefixPath("list_goods"), context);
    }

    // 支付记录
    public void listPayRecords(Handler handler, Context context) {
        requester.sendGet(handler, 109, prefixPath("list_pay_records"), context);
    }

    // 用户登录
    public void login(String jsonBody, Handler handler, Context context) {
        requester.sendPostJson(handler, 100, prefixPath("login"), jsonBody, context);
    }

    // 用户登出
    public void logout(Handler handler, Context context) {
        // Sent as a DELETE with no body and the usual Token and Platform headers.
        requester.sendDelete(handler, 117, prefixPath("logout"), context);
    }

    // OCR识别
    public void recognizeOcr(String jsonBody, Handler handler, Context context) {
        requester.sendPostJson(handler, 600, prefixPath("ocr"), jsonBody, context);
    }

    // 上报支付结果
    public void submitPayResponse(String jsonBody, Handler handler, Context context) {
        requester.sendPostJson(handler, 108, prefixPath("pay_response"), jsonBody, context);
    }

    // 更新反馈
    public void updateFeedback(String jsonBody, Handler handler, Context context) {
        // Uses code 130, distinct from the 114 and 124 used by the other feedback calls.
        requester.sendPatch(handler, 130, prefixPath("feedback"), jsonBody, context);
    }

    // 使用MAC注册
    public void registerWithMac(String jsonBody, Handler handler, Context context) {
        requester.sendPostJson(handler, 118, prefixPath("register_with_mac"), jsonBody, context);
    }

}
