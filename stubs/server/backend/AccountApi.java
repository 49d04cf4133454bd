// Stand-in for the app's backend (stubs/server): the account calls (server-api.md §2.2 codes 1-5, 47, 48, 51/52, 57, 65-67).
package backend;

import com.alibaba.fastjson.JSONObject;

final class AccountApi {
    private AccountApi() {
    }

    static void install() {
        Backend.register("login", AccountApi::login);
        Backend.register("getSmsCode", AccountApi::getSmsCode);
        Backend.register("register", AccountApi::register);
        Backend.register("resetPassword", AccountApi::resetPassword);
        Backend.register("setPassword", AccountApi::setPassword);
        Backend.register("getVersionInfo", AccountApi::getVersionInfo);
        Backend.register("changePhone", AccountApi::changePhone);
        Backend.register("logout", AccountApi::logout);
        Backend.register("setPhoneHidden", AccountApi::setPhoneHidden);
        Backend.register("changePassword", AccountApi::changePassword);
        Backend.register("checkSmsCode", AccountApi::checkSmsCode);
        Backend.register("smsLogin", AccountApi::smsLogin);
    }

    private static String phone(Req r) throws Api.Fail {
        String phone = r.str("phone").trim();
        if (!phone.matches("1\\d{10}")) throw new Api.Fail("-1", "手机号码格式不正确");
        return phone;
    }

    /** The registered user of phone: -4 when none, -103 deleted, -102 frozen. */
    private static Store.User account(Req r) throws Api.Fail {
        Store.User u = r.store.byPhone(phone(r));
        if (u == null) throw new Api.Fail("-4", "该手机号未注册");
        if (u.deleted) throw new Api.Fail("-103", "用户不存在");
        if (u.frozen) throw new Api.Fail("-102", "账号已被冻结");
        return u;
    }

    private static String newPhone(Req r) throws Api.Fail {
        String phone = phone(r);
        if (r.store.byPhone(phone) != null) throw new Api.Fail("-2", "该手机号已注册");
        return phone;
    }

    /** The login reply: userInfo with the new session's userToken and userPass. */
    private static JSONObject loggedIn(Req r, Store.User u, String msg) {
        Store.Session s = r.store.login(u, r.str("installId"));
        JSONObject info = u.info();
        info.put("userToken", s.token);
        info.put("userPass", u.passMd5);
        JSONObject o = Api.ok(msg);
        o.put("userInfo", info);
        return o;
    }

    /** 1: phone and pass (the MD5 or the plain text). */
    static JSONObject login(Req r) throws Api.Fail {
        Store.User u = account(r);
        if (!Store.passOk(u, r.str("pass"))) throw new Api.Fail("-2", "密码错误");
        return loggedIn(r, u, "登录成功");
    }

    /**
     * 2: sends a code to phone. Login (type "2"), reset (sendType "300") and the current phone
     * (sendtpye "402") need a registered phone (-4 when not); every other variant is for a new
     * number (register, new phone) and refuses a registered one. The checkFlag flow compares the
     * code on the phone, so its reply carries the code.
     */
    static JSONObject getSmsCode(Req r) throws Api.Fail {
        boolean existing = r.str("type").equals("2") || r.str("sendType").equals("300")
                || r.str("sendtpye").equals("402");
        String phone = existing ? account(r).phone : newPhone(r);
        Store.Sms s = r.store.issueSms(phone);
        JSONObject o = Api.ok("验证码已发送");
        o.put("smsId", s.id);
        if (r.has("checkFlag")) o.put("code", s.code);
        return o;
    }

    /** 3: phone, nickname, pass (MD5), smsCode, smsId, suggest (the referrer's phone), installId. */
    static JSONObject register(Req r) throws Api.Fail {
        String phone = newPhone(r);
        String name = r.str("nickname").trim();
        if (name.isEmpty()) throw new Api.Fail("-1", "请输入昵称");
        if (r.str("pass").isEmpty()) throw new Api.Fail("-1", "请输入密码");
        Store.User referrer = null;
        if (!r.str("suggest").trim().isEmpty()) {
            referrer = r.store.byPhone(r.str("suggest").trim());
            if (referrer == null) throw new Api.Fail("-2", "推荐人不存在");
        }
        r.store.checkSms(phone, r.str("smsId"), r.str("smsCode"));
        Store.User u = r.store.addUser(phone, name, r.str("pass"));
        if (referrer != null) u.referrerIdx = referrer.idx;
        return loggedIn(r, u, "注册成功");
    }

    /** 4: phone, pass (MD5), smsCode, smsId. Every session of the user ends (push 120). */
    static JSONObject resetPassword(Req r) throws Api.Fail {
        Store.User u = account(r);
        if (r.str("pass").isEmpty()) throw new Api.Fail("-1", "请输入密码");
        r.store.checkSms(u.phone, r.str("smsId"), r.str("smsCode"));
        u.passMd5 = r.str("pass");
        r.store.endSessions(u, null, "120", "密码已修改，请重新登录");
        return Api.ok("密码重置成功");
    }

    /** 5: pass in plain text; stores its MD5. */
    static JSONObject setPassword(Req r) throws Api.Fail {
        Store.User u = r.me();
        String pass = r.str("pass").trim();
        if (pass.isEmpty()) throw new Api.Fail("-1", "请输入密码");
        u.passMd5 = Store.md5(pass);
        return Api.ok("修改成功");
    }

    /** 65: userPass (old, MD5), pass (new, MD5). Every session of the user ends; other devices get push 120. */
    static JSONObject changePassword(Req r) throws Api.Fail {
        Store.Session s = r.session();
        Store.User u = r.me();
        if (!Store.passOk(u, r.str("userPass"))) throw new Api.Fail("-2", "原密码错误");
        if (r.str("pass").isEmpty()) throw new Api.Fail("-1", "请输入新密码");
        u.passMd5 = r.str("pass");
        r.store.endSessions(u, s.installId, "120", "密码已修改，请重新登录");
        r.store.sessions.remove(s.token);
        return Api.ok("密码修改成功");
    }

    /** 66: phone, smsCode, smsId. */
    static JSONObject checkSmsCode(Req r) throws Api.Fail {
        r.store.checkSms(phone(r), r.str("smsId"), r.str("smsCode"));
        return Api.ok("验证成功");
    }

    /** 67: phone, smsCode, smsId (may be absent), installId. */
    static JSONObject smsLogin(Req r) throws Api.Fail {
        Store.User u = account(r);
        r.store.checkSms(u.phone, r.str("smsId"), r.str("smsCode"));
        return loggedIn(r, u, "登录成功");
    }

    /**
     * 48: phone (new), with smsCode and smsId for the new phone; the old screen sends no code
     * (it compared the code itself). The user's other devices are logged out (push 121).
     */
    static JSONObject changePhone(Req r) throws Api.Fail {
        Store.Session s = r.session();
        Store.User u = r.me();
        String phone = newPhone(r);
        if (r.has("smsCode")) r.store.checkSms(phone, r.str("smsId"), r.str("smsCode"));
        u.phone = phone;
        r.store.endSessions(u, s.installId, "121", "手机号已更换，请重新登录");
        return Api.ok("手机号修改成功");
    }

    /** 51 and 52: ends the session of userToken. */
    static JSONObject logout(Req r) throws Api.Fail {
        r.store.sessions.remove(r.session().token);
        return Api.ok("已退出登录");
    }

    /** 57: security "1" hides my phone number, "0" shows it. */
    static JSONObject setPhoneHidden(Req r) throws Api.Fail {
        Store.User u = r.me();
        String v = r.str("security");
        if (!v.equals("0") && !v.equals("1")) throw new Api.Fail("-1", "参数错误");
        u.security = Integer.parseInt(v);
        return Api.ok("设置成功");
    }

    /** 47: versionInfo of Store.latestVersion, left out when there is none. */
    static JSONObject getVersionInfo(Req r) throws Api.Fail {
        r.me();
        JSONObject o = Api.ok("");
        if (r.store.latestVersion != null) {
            JSONObject v = new JSONObject();
            v.put("idx", 1);
            v.put("version", r.store.latestVersion);
            v.put("content", r.store.versionContent);
            v.put("path", "http://server.example:80/YAChatManage/App/download");
            v.put("platformIdx", 42);
            v.put("versionKind", 0);
            o.put("versionInfo", v);
        }
        return o;
    }
}
