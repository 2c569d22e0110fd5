/*
 * Tests, run under Robolectric, that drive the account screens against BackendServer, a NanoHTTPD
 * server started once for the class on port 18080. The screens post to it and handle the replies
 * on the main looper. tap waits out the app's click guard before clicking, and await idles the
 * main looper until the reply's effect shows. register and post reach the server directly to set
 * up accounts and sessions as another client would. The server's state lasts across tests, so
 * newPhone gives each account its own number. Assertions then read what the screens stored through
 * LoginPrefs.
 */
package com.jalnevio.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.database.DatabaseUpgrader;
import app.util2.LoginPrefs;
import backend.BackendServer;
import fi.iki.elonen.NanoHTTPD;

/** The account screens, driven against the backend stand-in on port 18080. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Each endpoint name is appended to this prefix.
     */
    private static final String BASE = "http://127.0.0.1:18080/center_server/mobile_se/";
    private static BackendServer server;
    /**
     * Static, so numbers keep counting across all tests of the class and never repeat within a
     * run.
     */
    private static int nextPhone;
    /**
     * The time of the latest click. It is shared by every tap so that consecutive clicks are
     * spaced out.
     */
    private static long lastTap;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer(18080);
        // The true argument runs the server on daemon threads, so it does not keep the JVM alive.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        // PhoneUtils.isNotFastClick's window is shared with the test classes run before this one.
        lastTap = System.currentTimeMillis();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    // Code request, wrong and empty code refused, then registered and on the main screen.
    @Test
    public void registerByPhoneAndCode() throws Exception {
        DatabaseUpgrader.initDatabase(app);
        String phone = newPhone();
        Activity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(screen, R.id.etPhoneNumber, phone);
        // Asks the server for a code for the typed number. The toast below confirms it was sent.
        screen.findViewById(R.id.countdown).performClick();
        await(() -> "验证码已发送".equals(toast()));
        type(screen, R.id.etPassNew, "secret1");
        type(screen, R.id.etPassRepeat, "secret1");
        ((CheckBox) screen.findViewById(R.id.checkBox)).setChecked(true);

        // Without a code the screen refuses at once with its own message, before any request, so
        // no await is needed.
        tap(screen, R.id.btnOk);
        assertEquals("请输入验证码！", toast());
        // Picks a code sure to differ from the real one. If the real code is 000000 it types
        // 111111, otherwise it types 000000.
        type(screen, R.id.etCode, BackendServer.lastCode(phone).equals("000000") ? "111111" : "000000");
        tap(screen, R.id.btnOk);
        await(() -> "验证码错误".equals(toast()));
        // Advances the main looper's clock by three seconds, so work that the failed attempt
        // posted with a delay runs before the next try.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        type(screen, R.id.etCode, BackendServer.lastCode(phone));
        tap(screen, R.id.btnOk);
        // Waits on peek, which leaves the intent in place, then reads it with
        // getNextStartedActivity.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(LoginPrefs.getHasLogin(app));
        assertEquals(phone, LoginPrefs.getPhoneNumber(app));
        // A new account is stored as expired and unpaid.
        assertTrue(LoginPrefs.getHasExpire(app));
        assertFalse(LoginPrefs.getHasPay(app));
    }

    // A wrong password shows the server's message; the membership the server answers is stored.
    @Test
    public void loginStoresMembership() throws Exception {
        String phone = newPhone();
        register(phone, "secret1");
        Activity screen = login(phone, "wrong99");
        // A wrong password leaves the screen open and the user logged out.
        await(() -> "密码错误".equals(toast()));
        assertFalse(screen.isFinishing());
        assertFalse(LoginPrefs.getHasLogin(app));

        login(phone, "secret1");
        assertTrue(LoginPrefs.getHasLogin(app));
        assertTrue(LoginPrefs.getHasExpire(app));
        assertFalse(LoginPrefs.getHasPay(app));

        // Marks the account paid on the server. The next login must store paid and not expired.
        BackendServer.setPaid(phone, true);
        login(phone, "secret1");
        assertFalse(LoginPrefs.getHasExpire(app));
        assertTrue(LoginPrefs.getHasPay(app));
    }

    // The code opens the reset screen, and the new password is the one the next login takes.
    @Test
    public void forgottenPasswordIsReset() throws Exception {
        String phone = newPhone();
        register(phone, "secret1");
        Activity forget = Robolectric.buildActivity(PassForgetActivity.class).setup().get();
        type(forget, R.id.etPhoneNumber, phone);
        forget.findViewById(R.id.countdown).performClick();
        await(() -> "验证码已发送".equals(toast()));
        // The code the server last sent to this number.
        type(forget, R.id.etCode, BackendServer.lastCode(phone));
        tap(forget, R.id.btnNext);
        await(() -> shadowOf(forget).peekNextStartedActivity() != null);
        Intent next = shadowOf(forget).getNextStartedActivity();
        assertEquals(PassResetActivity.class.getName(), next.getComponent().getClassName());

        // Built from the started intent, so the reset screen gets whatever extras the forget
        // screen put in.
        Activity reset = Robolectric.buildActivity(PassResetActivity.class, next).setup().get();
        type(reset, R.id.etPassNew, "newpass2");
        type(reset, R.id.etPassRepeat, "newpass2");
        tap(reset, R.id.btnOk);
        await(reset::isFinishing);
        // Logging in with the new password succeeds, which proves the reset reached the server.
        login(phone, "newpass2");
        assertTrue(LoginPrefs.getHasLogin(app));
    }

    // A logged-in user changes the password, then deletes the account.
    @Test
    public void changePasswordThenDeleteAccount() throws Exception {
        String phone = newPhone();
        register(phone, "secret1");
        login(phone, "secret1");
        Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        tap(account, R.id.layPass);
        // The click starts the activity straight away, so no await is needed.
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals(PassChangeActivity.class.getName(), next.getComponent().getClassName());
        Activity change = Robolectric.buildActivity(PassChangeActivity.class, next).setup().get();
        type(change, R.id.etPassOld, "secret1");
        type(change, R.id.etPassNew, "changed3");
        type(change, R.id.etPassRepeat, "changed3");
        tap(change, R.id.btnOk);
        await(change::isFinishing);
        assertEquals("密码修改成功", toast());
        login(phone, "changed3");

        tap(account, R.id.layDelete);
        // Deletion asks twice. The second click goes to the newer dialog that the first
        // confirmation opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        await(account::isFinishing);
        assertEquals("您的账户已成功注销！", toast());
        assertFalse(LoginPrefs.getHasLogin(app));
        // The deleted number is now refused as unregistered.
        login(phone, "changed3");
        await(() -> "该号码尚未注册".equals(toast()));
    }

    // The own invite code is refused; another user's binds and the membership is refreshed.
    @Test
    public void bindInviteCode() throws Exception {
        // The inviter is registered directly, and only its invite code is kept.
        String inviter = register(newPhone(), "secret1").getString("invite_code");
        String phone = newPhone();
        register(phone, "secret1");
        login(phone, "secret1");
        Activity screen = Robolectric.buildActivity(BindCodeActivity.class).setup().get();
        // Entering the user's own code is refused on the screen itself, and nothing is bound.
        type(screen, R.id.etContent, LoginPrefs.getInvitationCode(app));
        tap(screen, R.id.tvOk);
        assertEquals("您不能填写自己的邀请码！", toast());
        assertFalse(LoginPrefs.getBindStatus(app));

        type(screen, R.id.etContent, inviter);
        tap(screen, R.id.tvOk);
        // Confirms the binding in the dialog that the second entry opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        await(screen::isFinishing);
        assertTrue(LoginPrefs.getBindStatus(app));
    }

    // The points ledger of an inviter of ten, then all 100 points drawn in cash.
    @Test
    public void pointsLedgerAndCashExchange() throws Exception {
        String phone = newPhone();
        String code = register(phone, "secret1").getString("invite_code");
        for (int i = 0; i < 10; i++) {
            JSONObject invitee = register(newPhone(), "secret1");
            // Each invitee binds to the code with its own session, passed in the Token header as
            // token:user_id.
            post("invite_code", "{\"invite_code\":\"" + code + "\"}",
                    invitee.getString("token") + ":" + invitee.getIntValue("user_id"));
        }
        login(phone, "secret1");
        Activity ledger = Robolectric.buildActivity(TransactionsActivity.class).setup().get();
        // Ten invitations give 100 points and ten ledger records, so each invitation earns 10
        // points.
        await(() -> text(ledger, R.id.tvScore).equals("100") && text(ledger, R.id.tvInvitation).equals("10")
                && text(ledger, R.id.tvRecordCount).equals("共有 10 条积分记录"));

        tap(ledger, R.id.tvGetPay);
        Intent next = shadowOf(ledger).getNextStartedActivity();
        // The cash button opens the exchange screen in ModeCash.
        assertEquals("ModeCash", next.getStringExtra("Mode"));
        Activity exchange = Robolectric.buildActivity(ScoreExchangeActivity.class, next).setup().get();
        type(exchange, R.id.etAccount, "me@alipay.example");
        tap(exchange, R.id.btnGetCash);
        await(exchange::isFinishing);
        assertEquals("提现申请已提交", toast());
        // Drawing all 100 points in cash leaves the stored score at 0.
        assertEquals(0, LoginPrefs.getScore(app));
    }

    // The VIP products are listed; an Alipay QR order shows its code and price, and once closed the
    // refreshed account is still unpaid.
    @Test
    public void vipQrOrderEndsUnpaid() throws Exception {
        String phone = newPhone();
        register(phone, "secret1");
        login(phone, "secret1");
        Activity pay = Robolectric.buildActivity(VipPayActivity.class).setup().get();
        assertEquals("非会员，每天限外呼 10 次", text(pay, R.id.tvLimit));
        // Prices arrive from the server after the screen opens, so the test waits for them.
        await(() -> text(pay, R.id.tvProductPrice0).equals("98 元") && text(pay, R.id.tvProductPrice2).equals("798 元"));

        tap(pay, R.id.btnOther);
        await(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent next = shadowOf(pay).getNextStartedActivity();
        // The order's payment URL contains its order number.
        assertTrue(next.getStringExtra("Url").contains(next.getStringExtra("OrderNumber")));
        Activity qr = Robolectric.buildActivity(PayQrcodeActivity.class, next).setup().get();
        // The amount shown is that of the 798 product listed on the pay screen.
        assertEquals("待支付金额：￥798.0", text(qr, R.id.tvPayTotal));
        assertEquals("请用支付宝扫码支付", text(qr, R.id.tvType));
        // The QR code is rendered into the image view.
        assertNotNull(((ImageView) qr.findViewById(R.id.ivQrcode)).getDrawable());

        tap(qr, R.id.tvClose);
        // Robolectric does not pass results between the two screens on its own, so the QR screen's
        // result is handed to the pay screen here.
        shadowOf(pay).receiveResult(next, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        // Going back from the pay screen refreshes the account. The flags below show it is still
        // unpaid and expired.
        pay.onBackPressed();
        await(pay::isFinishing);
        assertFalse(LoginPrefs.getHasPay(app));
        assertTrue(LoginPrefs.getHasExpire(app));
    }

    // Feedback is sent, then listed with the reply support gave it.
    @Test
    public void feedbackSentAndListedWithReply() throws Exception {
        String phone = newPhone();
        register(phone, "secret1");
        login(phone, "secret1");
        Activity form = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        type(form, R.id.etContent, "拨号后没有声音");
        tap(form, R.id.btnSave);
        await(form::isFinishing);
        // Sending feedback sets the new-feedback flag.
        assertTrue(LoginPrefs.getFeedBackNew(app));
        // Adds the support reply on the server, so the list opened next shows it.
        BackendServer.reply(phone, "请检查通话权限");

        tap(form, R.id.layRight);
        Intent next = shadowOf(form).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(FeedBackReplyActivity.class, next).setup().get();
        await(() -> text(list, R.id.tvRecordCount).equals("共有 1 条反馈记录"));
        assertEquals("拨号后没有声音", text(list, R.id.tvContent));
        assertEquals("请检查通话权限", text(list, R.id.tvReplayContent));
    }

    // The version shown, and the update check answered by the server.
    @Test
    public void aboutShowsVersionAndChecksForUpdate() throws Exception {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version name shown on the about screen.
        assertEquals("1.0", text(about, R.id.tvVersion));
        tap(about, R.id.layUpdate);
        await(() -> "当前已是最新版本！".equals(toast()));
    }

    // A reply with code 30000 (the session ended by a login elsewhere) logs the user out.
    @Test
    public void endedSessionLogsOut() throws Exception {
        String phone = newPhone();
        register(phone, "secret1");
        login(phone, "secret1");
        // A direct login from another client ends the session the app holds. Its next request is
        // then answered with code 30000.
        post("login", "{\"phone_number\":\"" + phone + "\",\"password\":\"secret1\"}", null);
        Activity change = Robolectric.buildActivity(PassChangeActivity.class).setup().get();
        type(change, R.id.etPassOld, "secret1");
        type(change, R.id.etPassNew, "changed3");
        type(change, R.id.etPassRepeat, "changed3");
        tap(change, R.id.btnOk);
        await(() -> shadowOf(change).peekNextStartedActivity() != null);
        // The app leaves for the login screen and clears its login state.
        assertEquals(LoginActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
        assertEquals("请重新登录！", toast());
        assertFalse(LoginPrefs.getHasLogin(app));
    }

    // With the server unreachable the login shows the connection message (998).
    @Test
    public void unreachableServerShowsConnectionMessage() throws Exception {
        // Stops the server so the login request cannot connect.
        server.stop();
        try {
            Activity screen = login(newPhone(), "secret1");
            await(() -> "连接超时！".equals(toast()));
            assertFalse(screen.isFinishing());
        } finally {
            // Restarted even when the test fails, so the tests after it still have a server.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        }
    }

    /** Drives the login screen; returns it, finished when the login and membership check went through. */
    private Activity login(String phone, String password) throws Exception {
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(screen, R.id.etPhoneNumber, phone);
        type(screen, R.id.etPassword, password);
        ((CheckBox) screen.findViewById(R.id.checkBox)).setChecked(true);
        // Clearing toasts first makes the wait below stop on a toast from this attempt, not on an
        // older one.
        ShadowToast.reset();
        tap(screen, R.id.btnLogin);
        // Returns once the screen finishes or any toast shows, whichever happens first.
        await(() -> screen.isFinishing() || ShadowToast.getLatestToast() != null);
        return screen;
    }

    /** Registers an account on the stand-in directly, as another phone would; returns its session. */
    static JSONObject register(String phone, String password) throws Exception {
        // Asks for a registration code (sms_type 1), then registers with the code the server
        // recorded for the number.
        post("valid_code", "{\"phone_number\":\"" + phone + "\",\"sms_type\":1}", null);
        return post("register_with_phone", "{\"phone_number\":\"" + phone + "\",\"password\":\"" + password
                + "\",\"valid_code\":\"" + BackendServer.lastCode(phone) + "\"}", null).getJSONObject("result");
    }

    /**
     * Posts JSON to an endpoint, with the session in the Token header when one is given, and
     * returns the parsed reply.
     */
    static JSONObject post(String endpoint, String json, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + endpoint).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (token != null) {
            connection.setRequestProperty("Token", token);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // For error status codes getInputStream throws, so only a successful reply is parsed.
        try (InputStream in = connection.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static String newPhone() {
        // Adds a zero-padded four-digit counter: the first call gives 13800000001, the second
        // 13800000002.
        return "1380000" + String.format("%04d", ++nextPhone);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Clicks a view, waiting out the app's 800 ms double-tap guard (PhoneUtils.isNotFastClick). */
    static void tap(Activity screen, int id) throws InterruptedException {
        // Sleeps until 850 ms after the last tap. If that tap was 300 ms ago, it sleeps 550 ms.
        // The 50 ms beyond the 800 ms guard leaves a margin.
        Thread.sleep(Math.max(0, lastTap + 850 - System.currentTimeMillis()));
        screen.findViewById(id).performClick();
        lastTap = System.currentTimeMillis();
        // Runs the main-thread work that the click posted before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread take the backend's replies until the condition holds (5 s at most). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 50 ms sleep, for up to 100 rounds. The closing
        // assertion fails the test if it still does not hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The text of the latest toast (ToastUtils puts it in toast_text). */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }
}
