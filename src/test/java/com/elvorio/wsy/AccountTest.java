/*
 * Drives the app's account screens through Robolectric against the in-process Backend, then checks
 * the Backend's Store directly. Each test makes users with user(), reaches a screen through
 * startApp or startLoggedIn and the navigation helpers, types and clicks, and waits for the server
 * replies with next, toast or waitUntil. Assertions cover two sides: the app (app.user,
 * UtilsMe.isLogin, the shared preferences, the DBUtil account list) and the store (sessions,
 * passMd5, phone). The Store.User objects the tests hold are the ones the backend updates, so
 * their fields are read after each step. Robolectric does not deliver activity results by itself,
 * so returnResult passes them back by hand.
 */
package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import backend.Backend;
import backend.Store;

import com.elvorio.wsy.fragment.FastLoginFragment;
import com.elvorio.wsy.fragment.PasswordLoginFragment;
import com.elvorio.wsy.wode.WodeSettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.db.DBUtil;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** Logging in, registering, passwords, the bound phone, the accounts kept on the device, logging out. */
public class AccountTest extends AppTestBase {

    /**
     * pass(u.phone) gives "pass3" here, whose md5 user() stored, so the login succeeds. The test
     * expects it to open MainActivity, finish the login screen and leave exactly one backend
     * session for the user.
     */
    @Test
    public void passwordLoginFromTheHomeTab() {
        Store.User u = user("13800000003", "李四");
        PasswordLoginActivity login = loginScreen();
        type(login, R.id.etPhone, u.phone);
        type(login, R.id.etPass, pass(u.phone));
        click(login, R.id.btnLogin);
        next(login, MainActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(u.idx, app.user.getUserIdx());
        assertTrue(UtilsMe.isLogin(app));
        assertEquals(1, backend.store.sessionsOf(u.idx).size());
    }

    @Test
    public void smsLogin() {
        Store.User u = user("13800000004", "李四");
        PasswordLoginActivity login = loginScreen();
        click(login, R.id.tv_msg_login);
        MsgLgoinActivity sms = next(login, MsgLgoinActivity.class);
        type(sms, R.id.etPhone, u.phone);
        click(sms, R.id.btnGet);
        // The toast comes from the server reply, so it is waited for rather than read at once.
        toast("验证码已发送");
        assertFalse(sms.findViewById(R.id.btnGet).isEnabled());
        // Right after a successful send, the button is disabled and shows the 120-second
        // countdown.
        assertEquals("120秒后重新获取", text(sms, R.id.btnGet));
        // smsCode reads the code back from the backend's log, so it is the code actually issued.
        type(sms, R.id.etPass, smsCode(u.phone));
        click(sms, R.id.btnLogin);
        next(sms, MainActivity.class);
        // The SMS screen has finished with a result. The login screen is expected to be finishing
        // only after that result is handed to it.
        returnResult(login, sms);
        assertTrue(login.isFinishing());
        assertEquals(u.idx, app.user.getUserIdx());
        assertTrue(UtilsMe.isLogin(app));
    }

    @Test
    public void quickRegistrationOfAnUnregisteredPhoneOnTheSmsTab() throws Exception {
        // Quick registration lives on the login tabs, so the test starts from the landing page a
        // forced logout leaves.
        splashActivity landing = landingAfterLoginElsewhere(user("13800000041", "李四"));
        LoginWithMessageActivity login = loginTabs(landing);
        click(login, R.id.activity_fast_login_tv);
        View fast = fragment(login, FastLoginFragment.class);
        type(fast.findViewById(R.id.etPhone), "13800000042");
        click(fast.findViewById(R.id.btnGet));
        waitUntil("the quick registration offer", dialogWith("该手机号尚未注册，是否快速注册？"));
        // The negative button is the one that accepts the offer: the registration screen is
        // expected to follow it.
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        registerActivity2 register = next(login, registerActivity2.class);
        assertEquals("+86 13800000042", text(register, R.id.tvPhone));
        fillRegistration(register, smsCode("13800000042"), "王小二");
        click(register, R.id.btnRegister);
        // The no-referrer dialog is checked once, without waiting. It must already be showing when
        // the click's looper idle ends.
        assertTrue(dialogWith("没有填写推荐人，注册后将成为顶级用户，确定继续吗？").call());
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        next(register, MainActivity.class);
        Store.User u = backend.store.byPhone("13800000042");
        assertEquals("王小二", u.name);
        // With no referrer typed, the new user is stored with referrer index 0.
        assertEquals(0, u.referrerIdx);
        assertEquals(u.idx, app.user.getUserIdx());
        // the login screens behind it close
        assertTrue(login.isFinishing());
        // A registration that completes closes both the login tabs and the landing page behind
        // them.
        assertTrue(landing.isFinishing());
    }

    @Test
    public void registerWithTheAgreement() {
        Store.User referrer = user("13800000050", "王五");
        PasswordLoginActivity login = loginScreen();
        assertEquals("注册", text(login, R.id.tvRight));
        click(login, R.id.loOption);
        registerActivity1 step1 = next(login, registerActivity1.class);
        click(step1, R.id.to_user_aggrement);
        webviewActivity agreement = next(step1, webviewActivity.class);
        // The agreement page gets its whole URL in the "page_url" extra. It carries the same
        // platformId 42 that tokenOn sends.
        assertEquals("http://app.example:80/YAChatManage/clientAPI/viewHtml5?&platformId=42",
                agreement.getIntent().getStringExtra("page_url"));
        type(step1, R.id.etPhone, "13800000051");
        click(step1, R.id.btnNext);
        registerActivity2 step2 = next(step1, registerActivity2.class);
        // The toast is read at once, because next already waited for the second step to start.
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        assertEquals("+86 13800000051", text(step2, R.id.tvPhone));
        fillRegistration(step2, smsCode("13800000051"), "赵六");
        type(step2, R.id.etParent, referrer.phone);
        click(step2, R.id.btnRegister);
        next(step2, MainActivity.class);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // Results travel back one screen at a time, from step two to step one to the login screen.
        // Only then is the login screen expected to be finishing.
        returnResult(step1, step2);
        returnResult(login, step1);
        assertTrue(login.isFinishing());
        Store.User u = backend.store.byPhone("13800000051");
        assertEquals("赵六", u.name);
        // fillRegistration always sets the password "newpass1".
        assertEquals(md5("newpass1"), u.passMd5);
        assertEquals(referrer.idx, u.referrerIdx);
        assertEquals(u.idx, app.user.getUserIdx());
        assertTrue(UtilsMe.isLogin(app));
    }

    @Test
    public void resetAForgottenPassword() {
        Store.User u = user("13800000006", "李四");
        PasswordLoginActivity login = loginScreen();
        click(login, R.id.tvForgetPass);
        findPassActivity find = next(login, findPassActivity.class);
        assertEquals("忘记密码", text(find, R.id.tvTitle));
        type(find, R.id.etPhone, u.phone);
        click(find, R.id.btnGet);
        toast("验证码已发送");
        setPasswordBySms(find, smsCode(u.phone), "fresh123");
        toast("密码重置成功，请重新登录");
        assertTrue(find.isFinishing());
        // u is the store's own object, so the new password hash shows on it without a lookup.
        assertEquals(md5("fresh123"), u.passMd5);
        type(login, R.id.etPhone, u.phone);
        type(login, R.id.etPass, "fresh123");
        click(login, R.id.btnLogin);
        next(login, MainActivity.class);
        assertEquals(u.idx, app.user.getUserIdx());
    }

    /** The backend's answers on phone numbers, as the screens show them. */
    @Test
    public void unregisteredAndRegisteredPhones() {
        Store.User u = user("13800000011", "李四");
        PasswordLoginActivity login = loginScreen();
        click(login, R.id.tv_msg_login);
        MsgLgoinActivity sms = next(login, MsgLgoinActivity.class);
        // With the phone empty, the screen refuses at once without a server call, so the toast is
        // read directly.
        click(sms, R.id.btnGet);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        type(sms, R.id.etPhone, "13800000012");
        click(sms, R.id.btnGet);
        toast("该手机号尚未注册");
        // After a refused number no countdown starts, so the button stays enabled.
        assertTrue(sms.findViewById(R.id.btnGet).isEnabled());

        // The password login screen is still its own live activity, so it can be clicked again
        // while the SMS screen exists.
        click(login, R.id.tvForgetPass);
        findPassActivity find = next(login, findPassActivity.class);
        type(find, R.id.etPhone, "13800000012");
        click(find, R.id.btnGet);
        // The forgot-password screen words the same refusal differently from the SMS screen.
        toast("该手机号未注册");

        click(login, R.id.loOption);
        registerActivity1 register = next(login, registerActivity1.class);
        type(register, R.id.etPhone, u.phone);
        click(register, R.id.btnNext);
        toast("该手机号已注册");
        // For a phone that is already registered, step one starts nothing.
        assertNull(shadowOf(register).peekNextStartedActivity());
    }

    /** With the network down, the saved password logs in from the account kept on the phone. */
    @Test
    public void offlineLoginUsesTheKeptPassword() {
        Store.User a = user("13800000024", "张三");
        accountActivity accounts = accounts(startLoggedIn(a));
        click(accounts, R.id.llAddAccount);
        PasswordLoginActivity login = next(accounts, PasswordLoginActivity.class);
        // Adding an account opens the login screen prefilled with the current account's phone. No
        // password is typed, so the kept one is used.
        assertEquals(a.phone, text(login, R.id.etPhone));
        Backend.stop();
        try {
            click(login, R.id.btnLogin);
            next(login, MainActivity.class);
        } finally {
            // The backend is restarted in finally so later tests find it running. The new instance
            // replaces the backend field.
            backend = Backend.start();
        }
        assertEquals(a.idx, app.user.getUserIdx());
    }

    /** A login refused while adding an account leaves the current account logged in. */
    @Test
    public void refusedLoginsKeepTheCurrentAccount() {
        Store.User a = user("13800000021", "张三");
        Store.User b = user("13800000022", "李四");
        MainActivity main = startLoggedIn(a);
        accountActivity accounts = accounts(main);
        click(accounts, R.id.llAddAccount);
        PasswordLoginActivity login = next(accounts, PasswordLoginActivity.class);
        type(login, R.id.etPhone, b.phone);
        // An empty password is refused on the device before any call is made.
        type(login, R.id.etPass, "");
        click(login, R.id.btnLogin);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.etPass, "wrong1");
        click(login, R.id.btnLogin);
        toast("密码错误");
        assertFalse(login.isFinishing());
        assertStillLoggedIn(a);

        click(login, R.id.tv_msg_login);
        MsgLgoinActivity sms = next(login, MsgLgoinActivity.class);
        type(sms, R.id.etPhone, b.phone);
        // A TTL of 0 makes every code expire at once. A wrong code is still refused as wrong,
        // while the right code is refused as expired.
        backend.store.smsTtlMs = 0;
        click(sms, R.id.btnGet);
        toast("验证码已发送");
        // wrong() always returns a six-digit code that differs from the real one.
        type(sms, R.id.etPass, wrong(smsCode(b.phone)));
        click(sms, R.id.btnLogin);
        toast("验证码错误");
        type(sms, R.id.etPass, smsCode(b.phone));
        click(sms, R.id.btnLogin);
        toast("验证码已过期，请重新获取");
        assertStillLoggedIn(a);

        // The TTL goes back to 600000 ms before registration, so the next failure is for the wrong
        // code and not for age.
        backend.store.smsTtlMs = 600000;
        click(login, R.id.loOption);
        registerActivity1 step1 = next(login, registerActivity1.class);
        type(step1, R.id.etPhone, "13800000023");
        click(step1, R.id.btnNext);
        registerActivity2 step2 = next(step1, registerActivity2.class);
        fillRegistration(step2, wrong(smsCode("13800000023")), "王五");
        type(step2, R.id.etParent, a.phone);
        click(step2, R.id.btnRegister);
        toast("验证码错误");
        // A registration the server refuses creates no user in the store.
        assertNull(backend.store.byPhone("13800000023"));
        assertStillLoggedIn(a);
    }

    @Test
    public void changeMyPasswordWithTheOldOne() {
        Store.User u = user("13800000007", "李四");
        WodeSettingActivity settings = settings(startLoggedIn(u));
        click(settings, R.id.llChangePass);
        ChangeLoginPassActivity change = next(settings, ChangeLoginPassActivity.class);
        type(change, R.id.activity_old_password_et, "wrong1");
        type(change, R.id.activity_new_password_et, "changed1");
        type(change, R.id.activity_new_password_confirm_et, "changed1");
        click(change, R.id.activity__confirm_bt);
        toast("原密码错误");
        assertStillLoggedIn(u);
        // Only the old password is retyped; both new-password fields keep "changed1".
        type(change, R.id.activity_old_password_et, pass(u.phone));
        click(change, R.id.activity__confirm_bt);
        toast("密码修改成功，请重新登录");
        assertLoggedOut(change);
        assertEquals(md5("changed1"), u.passMd5);
    }

    @Test
    public void changeMyPasswordBySmsWhenTheOldOneIsForgotten() {
        Store.User u = user("13800000008", "李四");
        WodeSettingActivity settings = settings(startLoggedIn(u));
        click(settings, R.id.llChangePass);
        ChangeLoginPassActivity change = next(settings, ChangeLoginPassActivity.class);
        click(change, R.id.activity_forget_password_tv);
        ForgetPasswordActivity forgot = next(change, ForgetPasswordActivity.class);
        // This screen shows the account's own phone, so no number is typed before asking for a
        // code.
        assertEquals(u.phone, text(forgot, R.id.activity_userphone_tv));
        click(forgot, R.id.btnGet);
        toast("验证码已发送");
        setPasswordBySms(forgot, smsCode(u.phone), "changed2");
        toast("密码重置成功，请重新登录");
        assertLoggedOut(forgot);
        assertEquals(md5("changed2"), u.passMd5);
    }

    @Test
    public void changeMyPasswordBySmsFromTheMoreSettings() {
        Store.User u = user("13800000009", "李四");
        settingActivity more = moreSettings(startLoggedIn(u));
        click(more, R.id.llModifyPass);
        findPassActivity change = next(more, findPassActivity.class);
        // findPassActivity is reused here: reached from the more-settings screen, it titles itself
        // as a password change.
        assertEquals("修改密码", text(change, R.id.tvTitle));
        type(change, R.id.etPhone, u.phone);
        click(change, R.id.btnGet);
        toast("验证码已发送");
        setPasswordBySms(change, smsCode(u.phone), "changed3");
        toast("密码重置成功，请重新登录");
        assertLoggedOut(change);
        assertEquals(md5("changed3"), u.passMd5);
    }

    @Test
    public void changeTheBoundPhone() {
        Store.User u = user("13800000080", "李四");
        settingActivity more = moreSettings(startLoggedIn(u));
        click(more, R.id.llPhone);
        phoneActivity phone = next(more, phoneActivity.class);
        assertEquals(u.phone, text(phone, R.id.tvPhone));
        click(phone, R.id.llModifyPhone);
        // Changing the bound phone takes two codes: the first proves the current number, the
        // second the new one.
        ChangephoneConfirmActivity current = next(phone, ChangephoneConfirmActivity.class);
        click(current, R.id.btnGet);
        toast("验证码已发送");
        type(current, R.id.etCode, smsCode(u.phone));
        click(current, R.id.next);
        ChangeNewPhoneConfirmedActivity fresh = next(current, ChangeNewPhoneConfirmedActivity.class);
        type(fresh, R.id.etPhone, "13800000081");
        click(fresh, R.id.btnGet);
        toast("验证码已发送");
        type(fresh, R.id.activity_input_phone_et, smsCode("13800000081"));
        click(fresh, R.id.next);
        toast("手机号修改成功，请重新登录");
        splashActivity landing = assertLoggedOut(fresh);
        // The store changes the phone on the same user object.
        assertEquals("13800000081", u.phone);
        // the login box offers the new number
        assertEquals("13800000081", text(fragment(loginTabs(landing), PasswordLoginFragment.class), R.id.etPhone));
    }

    @Test
    public void switchAddAndRemoveTheAccountsKeptOnTheDevice() throws Exception {
        Store.User a = user("13800000091", "张三");
        Store.User b = user("13800000092", "李四");
        accountActivity accounts = accounts(startLoggedIn(a));
        // One row is shown for the account that is logged in.
        assertEquals(1, rows(accounts).getChildCount());
        click(accounts, R.id.llAddAccount);
        PasswordLoginActivity login = next(accounts, PasswordLoginActivity.class);
        type(login, R.id.etPhone, b.phone);
        type(login, R.id.etPass, pass(b.phone));
        click(login, R.id.btnLogin);
        next(login, MainActivity.class);
        // The account list is read again only when the screen resumes, after the second login.
        resume(accounts);
        assertEquals(2, rows(accounts).getChildCount());
        // The check mark follows the account now logged in, which is b.
        assertEquals(View.VISIBLE, row(accounts, b.phone).findViewById(R.id.ivItemCheck).getVisibility());

        // Tapping a's row switches to it with its kept password.
        click(row(accounts, a.phone));
        toast("登录成功。");
        assertEquals(a.idx, app.user.getUserIdx());
        assertEquals(View.VISIBLE, row(accounts, a.phone).findViewById(R.id.ivItemCheck).getVisibility());
        assertEquals(View.GONE, row(accounts, b.phone).findViewById(R.id.ivItemCheck).getVisibility());
        // The switch logs out b's old token without blocking, so its session's removal is waited
        // for.
        waitUntil("the old token's logout", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.store.sessionsOf(b.idx).isEmpty();
            }
        });
        assertEquals(1, backend.store.sessionsOf(a.idx).size());

        click(accounts, R.id.loOption);
        accountEditActivity edit = next(accounts, accountEditActivity.class);
        ListView list = (ListView) edit.findViewById(R.id.account_lv);
        assertEquals(2, list.getChildCount());
        // In the edit list, the second row's ivItemCheck is the delete control for that account.
        click(list.getChildAt(1).findViewById(R.id.ivItemCheck));
        assertTrue(dialogWith("您确定要删除吗？").call());
        // As in quick registration, the negative button is the one that confirms.
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, list.getAdapter().getCount());
        // The device's saved list now holds only a, and deleting the other account does not log a
        // out.
        assertEquals(1, DBUtil.readUserList(app).size());
        assertEquals(a.phone, DBUtil.readUserList(app).get(0).getUserPhone());
        assertTrue(UtilsMe.isLogin(app));
    }

    /** Logged out by hand, then back in with one tap on the account the login screen keeps. */
    @Test
    public void logOutByHandThenBackFromTheSavedAccounts() {
        Store.User u = user("13800000010", "李四");
        accountActivity accounts = accounts(startLoggedIn(u));
        click(accounts, R.id.llLogout);
        splashActivity landing = next(accounts, splashActivity.class);
        // By the time the landing page has started, the backend session is expected to be gone,
        // with no wait.
        assertTrue(backend.store.sessionsOf(u.idx).isEmpty());
        assertLoggedOut(landing);
        View tab = fragment(loginTabs(landing), PasswordLoginFragment.class);
        // ivAccountLog opens the list of accounts the login tab has kept.
        click(tab.findViewById(R.id.ivAccountLog));
        ListView saved = (ListView) tab.findViewById(R.id.lvList);
        assertEquals(View.VISIBLE, saved.getVisibility());
        assertEquals(1, saved.getAdapter().getCount());
        // Tapping position 0 logs in with that account's kept password, with no typing.
        saved.performItemClick(null, 0, 0);
        next(landing, MainActivity.class);
        assertEquals(u.idx, app.user.getUserIdx());
        assertEquals(1, backend.store.sessionsOf(u.idx).size());
    }

    /** Logged out by force: logged in on another device (push 103), then back in on the login tabs. */
    @Test
    public void loggedInElsewhereThenBackOnTheLoginTabs() {
        Store.User u = user("13800000013", "李四");
        splashActivity landing = landingAfterLoginElsewhere(u);
        // The forced logout announces itself with this toast.
        assertEquals("您的账号已在其他设备登录", ShadowToast.getTextOfLatestToast());
        LoginWithMessageActivity login = loginTabs(landing);
        View tab = fragment(login, PasswordLoginFragment.class);
        // The tabs open on the password tab, with the SMS tab hidden.
        assertEquals(View.GONE, fragment(login, FastLoginFragment.class).getVisibility());
        assertEquals(u.phone, text(tab, R.id.etPhone));
        type(tab.findViewById(R.id.etPass), pass(u.phone));
        click(tab.findViewById(R.id.btnLogin));
        next(login, MainActivity.class);
        assertTrue(login.isFinishing());
        returnResult(landing, login);
        assertTrue(landing.isFinishing());
        assertEquals(u.idx, app.user.getUserIdx());
        List<Store.Session> sessions = backend.store.sessionsOf(u.idx);
        assertEquals(1, sessions.size());
        // The one remaining session belongs to this app's login: the other device's session has
        // been replaced.
        assertFalse(sessions.get(0).installId.equals("other-phone"));
    }

    /** The login tabs are left while a login, then a code request, are on their way: the replies change nothing. */
    @Test
    public void leavingTheLoginTabsBeforeTheReplyComes() {
        Store.User u = user("13800000019", "李四");
        splashActivity landing = landingAfterLoginElsewhere(u);
        // The controller is kept so the tabs' lifecycle can be driven to destroy while a request
        // is in flight.
        ActivityController<LoginWithMessageActivity> tabs = loginTabsToLeave(landing);
        View password = fragment(tabs.get(), PasswordLoginFragment.class);
        type(password.findViewById(R.id.etPass), pass(u.phone));
        // performClick is called directly, not through click(), so no looper idle runs and the
        // reply is still pending when the tabs are destroyed.
        password.findViewById(R.id.btnLogin).performClick();
        tabs.pause().stop().destroy();
        // This waits for the backend to create a session that is not other-phone's, then one more
        // second for the reply to reach the app.
        waitAfter("the login", () -> backend.store.sessionsOf(u.idx).stream().anyMatch(s -> !s.installId.equals("other-phone")));
        // The late reply must start no screen and log nothing in on the device.
        assertNull(shadowOf(tabs.get()).getNextStartedActivity());
        assertFalse(UtilsMe.isLogin(app));

        tabs = loginTabsToLeave(landing);
        click(tabs.get(), R.id.activity_fast_login_tv);
        View fast = fragment(tabs.get(), FastLoginFragment.class);
        type(fast.findViewById(R.id.etPhone), u.phone);
        fast.findViewById(R.id.btnGet).performClick();
        tabs.pause().stop().destroy();
        // Once the code is logged, the reply is handled on the main looper. Any exception raised
        // while handling it surfaces here and fails the test.
        waitAfter("the code", () -> backend.log().stream().anyMatch(l -> l.startsWith("SMS phone=" + u.phone + " ")));
    }

    /**
     * The click starts the tabs synchronously. The tabs are built from that intent and returned as
     * a controller, not as the activity that next would give.
     */
    private static ActivityController<LoginWithMessageActivity> loginTabsToLeave(splashActivity landing) {
        click(landing, R.id.btnLogin);
        return Robolectric.buildActivity(LoginWithMessageActivity.class, shadowOf(landing).getNextStartedActivity()).setup();
    }

    /** Waits until the backend has done its part, then a second for its reply to reach the app. */
    private static void waitAfter(String what, Callable<Boolean> done) {
        // The second wait polls the real clock for 1000 ms, idling the main looper on each pass so
        // the reply's callbacks can run.
        waitUntil(what, done);
        long end = System.currentTimeMillis() + 1000;
        waitUntil("the reply", () -> System.currentTimeMillis() > end);
    }

    /** Logged out by force on a call: the account was frozen, the next call answers -102. */
    @Test
    public void frozenAccountIsLoggedOutOnItsNextCall() {
        // The freeze is made directly on the store object, so only the next server call can
        // discover it.
        Store.User u = user("13800000014", "李四");
        settingActivity more = moreSettings(startLoggedIn(u));
        u.frozen = true;
        // The update check is just some call that reaches the server.
        click(more, R.id.llUpdate);
        toast("您的账号已被冻结");
        assertLoggedOut(more);
    }

    // ---- steps ----

    /** Started as a guest, the 首页 tab's close button leads to the password login screen. */
    private PasswordLoginActivity loginScreen() {
        // startApp without a saved account gives a guest session.
        MainActivity main = startApp();
        assertFalse(UtilsMe.isLogin(app));
        // The button lives on the tab activity MainActivity hosts, not on MainActivity itself.
        click(main.getCurrentActivity(), R.id.btnClose);
        return next(main.getCurrentActivity(), PasswordLoginActivity.class);
    }

    /** u logged in on the app, then on another device: the app is pushed out to the login landing page. */
    private splashActivity landingAfterLoginElsewhere(Store.User u) {
        // Logging in on other-phone makes the backend push to this app. deliverPushes hands it
        // over, and the app should end on the landing page.
        MainActivity main = startLoggedIn(u);
        tokenOn("other-phone", u);
        deliverPushes();
        return assertLoggedOut(main);
    }

    /** The landing page's 登录 button: the password and SMS tabs. */
    private static LoginWithMessageActivity loginTabs(splashActivity landing) {
        // The login tabs are started by the landing page, so next is asked of that activity.
        click(landing, R.id.btnLogin);
        return next(landing, LoginWithMessageActivity.class);
    }

    /**
     * Returns the root view of the first fragment of that class. A missing one fails the test as
     * an AssertionError.
     */
    private static View fragment(LoginWithMessageActivity a, Class<? extends Fragment> cls) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    private WodeSettingActivity settings(MainActivity main) {
        // The fourth tab's activity is the one holding the settings entry.
        main.getTabHost().setCurrentTab(3);
        Activity wode = main.getCurrentActivity();
        click(wode, R.id.llSetting);
        return next(wode, WodeSettingActivity.class);
    }

    /**
     * Each step waits through next for its screen, so the chain fails at the first screen that
     * does not open.
     */
    private settingActivity moreSettings(MainActivity main) {
        WodeSettingActivity settings = settings(main);
        click(settings, R.id.llMoreSetting);
        return next(settings, settingActivity.class);
    }

    /**
     * The path is settings, then more settings, then accounts, each opened from the one before.
     */
    private accountActivity accounts(MainActivity main) {
        settingActivity more = moreSettings(main);
        click(more, R.id.llAccount);
        return next(more, accountActivity.class);
    }

    /**
     * In accountActivity, llAccount is the container of the saved-account rows. In settingActivity
     * the same id is the entry that opens this screen.
     */
    private static ViewGroup rows(accountActivity a) {
        return (ViewGroup) a.findViewById(R.id.llAccount);
    }

    /**
     * Scans the rows for the one whose phone text matches exactly. Failing to find it throws, so
     * no null is ever returned.
     */
    private static View row(accountActivity a, String phone) {
        for (int i = 0; i < rows(a).getChildCount(); i++) {
            View row = rows(a).getChildAt(i);
            if (phone.equals(text(row, R.id.tvItemphone))) return row;
        }
        throw new AssertionError("no row of " + phone);
    }

    /**
     * The password is fixed to "newpass1" and typed twice so the confirmation matches.
     */
    private static void fillRegistration(registerActivity2 a, String code, String name) {
        type(a, R.id.etCode, code);
        type(a, R.id.etPassword, "newpass1");
        type(a, R.id.etPasswordAgain, "newpass1");
        type(a, R.id.etNickname, name);
    }

    /**
     * Takes a plain Activity because findPassActivity and ForgetPasswordActivity share these field
     * ids.
     */
    private static void setPasswordBySms(Activity a, String code, String password) {
        type(a, R.id.etCode, code);
        type(a, R.id.etPassword, password);
        type(a, R.id.etPassConfirm, password);
        click(a, R.id.btnOK);
    }

    /**
     * The preference "userPassword" holds the md5 the account logs in with, so an unchanged value
     * means the kept password survived.
     */
    private void assertStillLoggedIn(Store.User u) {
        assertEquals(u.idx, app.user.getUserIdx());
        assertTrue(UtilsMe.isLogin(app));
        assertEquals(u.passMd5, app.getSharedPreferences(GlobalConst.PREFERENCE_NAME, 0).getString("userPassword", ""));
    }

    /**
     * The session ended on the device: the main screen closed, the saved password is gone and the
     * splash screen shows its login and register buttons, and stays.
     */
    private splashActivity assertLoggedOut(Activity from) {
        // Accepts the landing page itself, or waits for from to start it.
        splashActivity landing = from instanceof splashActivity ? (splashActivity) from : next(from, splashActivity.class);
        assertFalse(UtilsMe.isLogin(app));
        assertEquals("", app.user.getUserPassword());
        // mainActivity may already be cleared or may only be finishing; either counts as closed.
        assertTrue(app.mainActivity == null || app.mainActivity.isFinishing());
        assertEquals(View.VISIBLE, landing.findViewById(R.id.llButtonGroup).getVisibility());
        // The landing page gets two seconds of real time. Then it must not have moved on by
        // itself, for example by a silent login.
        settle(2000);
        assertNull(shadowOf(landing).peekNextStartedActivity());
        return landing;
    }

    /** Hands child's result back to the activity that started it, as Android does when child finishes. */
    private static void returnResult(Activity parent, Activity child) {
        // Only a finishing child has a result to give.
        assertTrue(child.isFinishing());
        // The child's own intent is passed so the parent can match it to the request it made.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // The idle runs the parent's result handling before the caller's next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity comes back to the front. */
    private static void resume(Activity a) {
        // Calls onResume directly, then idles so anything it posts has run.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String text) {
        type(a.findViewById(id), text);
    }

    private static void type(View field, String text) {
        // The field gets focus and is also recorded as the activity's current focus.
        // focusFirstField checks that record to leave a typed-in field alone.
        field.requestFocus();
        shadowOf((Activity) field.getContext()).setCurrentFocus(field);
        ((EditText) field).setText(text);
    }

    private static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    private static void click(View v) {
        // Only a visible view may be clicked, so a hidden control fails the test.
        assertTrue(v.isShown());
        // Default focus is given the way the window would, before the click runs.
        if (v.getContext() instanceof Activity) focusFirstField((Activity) v.getContext());
        v.performClick();
        // The idle runs the click's posted work but does not wait for network replies.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window gives its first field the focus (targetSdk 25) unless the user tapped one. */
    private static void focusFirstField(Activity a) {
        // A field the test typed into keeps its focus.
        if (a.getCurrentFocus() != null) return;
        View root = a.getWindow().getDecorView();
        root.restoreDefaultFocus();
        // If nothing in the window takes default focus, the decor view itself is recorded as
        // focused.
        shadowOf(a).setCurrentFocus(root.findFocus() != null ? root.findFocus() : root);
    }

    private static String text(Activity a, int id) {
        // Fails with ClassCastException if the id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        // Looks up within a view, for fragments and list rows, rather than a whole activity.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for the toast that a server reply shows. */
    private static void toast(final String text) {
        // Compares only the latest toast's text, polling within waitUntil's 15-second limit.
        waitUntil("the toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Returns a check rather than a result, so it can be polled with waitUntil or called once.
     */
    private static Callable<Boolean> dialogWith(final String message) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // A dismissed dialog, or none at all, counts as no match.
                TextView m = d == null || !d.isShowing() ? null : (TextView) d.findViewById(android.R.id.message);
                return m != null && message.equals(m.getText().toString());
            }
        };
    }

    /**
     * Supports both the support-library and platform AlertDialog, pressing the given button on the
     * latest dialog.
     */
    private static void dialogButton(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        View b = d instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) d).getButton(which) : ((AlertDialog) d).getButton(which);
        click(b);
    }

    /** The code of the last SMS the backend sent to phone. */
    private String smsCode(String phone) {
        // Searches the backend log from the end, so the latest code for the phone wins.
        List<String> log = backend.log();
        for (int i = log.size() - 1; i >= 0; i--) {
            String line = log.get(i);
            // The trailing space in the prefix stops one phone from matching a longer one. The
            // code is everything after "code=", so "SMS phone=13800000004 code=123456" gives
            // "123456".
            if (line.startsWith("SMS phone=" + phone + " ")) return line.substring(line.indexOf("code=") + 5);
        }
        throw new AssertionError("no SMS to " + phone);
    }

    private static String wrong(String code) {
        // "000000" gives "111111" and any other code gives "000000", so the result never equals
        // the input.
        return code.equals("000000") ? "111111" : "000000";
    }

    /** Runs the main looper for ms of real time. */
    private static void settle(long ms) {
        // Each pass moves the looper clock 10 ms and sleeps 10 ms, so both clocks advance by about
        // ms.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked, so the test fails.
                throw new IllegalStateException(e);
            }
        }
    }
}
