// Stand-in for the app's backend (stubs/server): the profile calls (server-api.md codes 40, 42-46, 49, 64, 68, 301; setUserInfo, updateUserInfo, uploadUserPortrait, saveFeedBack).
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class ProfileApi {
    private ProfileApi() {
    }

    /** The profile area's tables: addresses, feedback, and the lists the app only reads. */
    static final class Data {
        final List<JSONObject> addresses = new ArrayList<>();
        final List<JSONObject> feedback = new ArrayList<>();
        /** getConstantList type 0 (industries) and type 1 (star signs) */
        final List<JSONObject> industries = new ArrayList<>(), stars = new ArrayList<>();
        final List<JSONObject> aboutUs = new ArrayList<>();

        Data() {
            String[][] industry = {{"IT", "#1E88E5", "互联网"}, {"IT", "#1E88E5", "通信电子"}, {"金融", "#F4511E", "银行"},
                    {"金融", "#F4511E", "保险"}, {"文化", "#8E24AA", "教育"}, {"文化", "#8E24AA", "传媒"},
                    {"商业", "#43A047", "零售"}, {"商业", "#43A047", "餐饮"}, {"医疗", "#00897B", "医疗健康"},
                    {"学生", "#757575", "学生"}};
            String[] star = {"白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座",
                    "水瓶座", "双鱼座"};
            for (int i = 0; i < industry.length; i++) {
                industries.add(constant(i + 1, industry[i][2], industry[i][1], industry[i][0]));
            }
            for (int i = 0; i < star.length; i++) stars.add(constant(101 + i, star[i], "#FFB300", "星座"));
            String[][] about = {{"用户协议", ContentApi.ROOT + "resources/app_agreement.html"},
                    {"帮助中心", ContentApi.ROOT + "clientAPI/helpInfoView?logIdx=1"}};
            for (String[] a : about) {
                JSONObject o = new JSONObject();
                o.put("title", a[0]);
                o.put("toUrl", a[1]);
                aboutUs.add(o);
            }
        }

        private static JSONObject constant(int idx, String name, String color, String tag) {
            JSONObject o = new JSONObject();
            o.put("constantIdx", String.valueOf(idx));
            o.put("constantName", name);
            o.put("tagColor", color);
            o.put("tagName", tag);
            return o;
        }

        /** The name of a constant of the list, or "" when idx names none. */
        static String name(List<JSONObject> list, String idx) {
            for (JSONObject c : list) if (c.getString("constantIdx").equals(idx)) return c.getString("constantName");
            return "";
        }
    }

    static void install() {
        Backend.register("setUserInfo", ProfileApi::setUserInfo);
        Backend.register("updateUserInfo", ProfileApi::updateUserInfo);
        Backend.register("uploadUserPortrait", ProfileApi::uploadUserPortrait);
        Backend.register("getAddressList", ProfileApi::getAddressList);
        Backend.register("addAddress", r -> saveAddress(r, null));
        Backend.register("editAddress", r -> saveAddress(r, address(r)));
        Backend.register("setDefaultAddress", ProfileApi::setDefaultAddress);
        Backend.register("deleteAddress", r -> {
            data(r).addresses.remove(address(r));
            return Api.ok("删除成功");
        });
        Backend.register("getHelpList", ProfileApi::getHelpList);
        Backend.register("setRemindMaterialMessage", r -> {
            Store.User u = r.me();
            u.remindMaterial = flag(r, "isRemindMaterialMessage") == 1;
            return Api.ok("设置成功");
        });
        Backend.register("getAboutUsList", r -> {
            JSONObject o = Api.ok("");
            o.put("aboutUsList", new JSONArray(new ArrayList<Object>(data(r).aboutUs)));
            return o;
        });
        Backend.register("getConstantList", r -> {
            r.me();
            String type = r.str("type");
            if (!type.equals("0") && !type.equals("1")) throw new Api.Fail("-1", "参数错误");
            JSONObject o = Api.ok("");
            o.put("list", new JSONArray(new ArrayList<Object>(type.equals("0") ? data(r).industries : data(r).stars)));
            return o;
        });
        Backend.register("saveFeedBack", ProfileApi::saveFeedBack);
    }

    private static Data data(Req r) {
        return r.store.area(Data.class);
    }

    /** A 0/1 parameter; -1 when it is neither. */
    private static int flag(Req r, String key) throws Api.Fail {
        String v = r.str(key);
        if (!v.equals("0") && !v.equals("1")) throw new Api.Fail("-1", "参数错误");
        return Integer.parseInt(v);
    }

    /**
     * 40: any of name, sex, birthday ("yyyy-MM-dd"; no valid date clears it), address, sign, sendSay,
     * marryState, comefrom, industryIdx, constellIdx and images (comma list of album file names);
     * absent keys stay. The reply carries the whole user as info.
     */
    static JSONObject setUserInfo(Req r) throws Api.Fail {
        Store.User u = r.me();
        if (r.has("name") && r.str("name").trim().isEmpty()) throw new Api.Fail("-1", "请输入昵称");
        if (r.has("name")) u.name = r.str("name").trim();
        if (r.has("sex")) u.sex = (int) r.num("sex");
        if (r.has("marryState")) u.marryState = (int) r.num("marryState");
        if (r.has("birthday")) u.birthday = date(r.str("birthday"));
        if (r.has("address")) u.address = r.str("address");
        if (r.has("sign")) u.sign = r.str("sign");
        if (r.has("sendSay")) u.sendSay = r.str("sendSay");
        if (r.has("comefrom")) u.comefrom = r.str("comefrom");
        if (r.has("industryIdx")) {
            u.industryIdx = r.str("industryIdx");
            u.industryName = Data.name(data(r).industries, u.industryIdx);
        }
        if (r.has("constellIdx")) {
            u.constellationIdx = r.str("constellIdx");
            u.constellationName = Data.name(data(r).stars, u.constellationIdx);
        }
        if (r.has("images")) {
            StringBuilder images = new StringBuilder();
            for (String name : r.str("images").split(",")) {
                if (name.trim().isEmpty()) continue;
                if (images.length() > 0) images.append(',');
                images.append(name.trim());
            }
            u.images = images.toString();
        }
        JSONObject o = Api.ok("修改成功");
        o.put("info", u.info());
        return o;
    }

    private static long date(String ymd) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setLenient(false);
        try {
            return f.parse(ymd.trim()).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** updateUserInfo: type "7" (content = showAction) or "8" (content = addFriend). */
    static JSONObject updateUserInfo(Req r) throws Api.Fail {
        Store.User u = r.me();
        int v = flag(r, "content");
        if (r.str("type").equals("7")) u.showAction = v;
        else if (r.str("type").equals("8")) u.addFriend = v;
        else throw new Api.Fail("-1", "参数错误");
        return Api.ok("设置成功");
    }

    /** uploadUserPortrait: an album photo (file), kept at uploads/user/&lt;idx&gt;/portrait/&lt;fileName&gt;. */
    static JSONObject uploadUserPortrait(Req r) throws Api.Fail {
        Store.User u = r.me();
        Req.Upload f = r.file("file");
        if (f == null || f.data.length == 0) throw new Api.Fail("-4", "上传失败");
        String ext = f.fileName.lastIndexOf('.') > 0 ? f.fileName.substring(f.fileName.lastIndexOf('.')) : ".jpg";
        String name = System.currentTimeMillis() + "_" + r.store.nextId("portrait") + ext.toLowerCase();
        r.store.putFile("uploads/user/" + u.idx + "/portrait/" + name, f.data);
        JSONObject o = Api.ok("上传成功");
        o.put("fileName", name);
        return o;
    }

    private static JSONObject addressJson(JSONObject a) {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"addressIdx", "userName", "userPhone", "userAddress", "detailAddress", "userEmail",
                "defaultFlag"}) {
            o.put(k, a.get(k));
        }
        return o;
    }

    /** The caller's address of addressIdx: -2 when there is none. */
    private static JSONObject address(Req r) throws Api.Fail {
        long me = r.me().idx, idx = r.num("addressIdx");
        for (JSONObject a : data(r).addresses) {
            if (a.getLongValue("userIdx") == me && a.getLongValue("addressIdx") == idx) return a;
        }
        throw new Api.Fail("-2", "地址不存在");
    }

    /** 42: the caller's addresses, oldest first. */
    static JSONObject getAddressList(Req r) throws Api.Fail {
        long me = r.me().idx;
        JSONArray list = new JSONArray();
        for (JSONObject a : data(r).addresses) if (a.getLongValue("userIdx") == me) list.add(addressJson(a));
        JSONObject o = Api.ok("");
        o.put("addressList", list);
        return o;
    }

    /** 43 (a == null) and 44: name, phone, address1 (region), address2 (detail), email (the postcode). */
    static JSONObject saveAddress(Req r, JSONObject a) throws Api.Fail {
        Store.User u = r.me();
        String name = r.str("name").trim(), phone = r.str("phone").trim(), region = r.str("address1").trim();
        if (name.isEmpty() || region.isEmpty()) throw new Api.Fail("-1", "请填写收货人和所在地区");
        if (!phone.matches("1\\d{10}")) throw new Api.Fail("-1", "手机号码格式不正确");
        if (a == null) {
            a = new JSONObject();
            a.put("addressIdx", r.store.nextId("address"));
            a.put("userIdx", u.idx);
            a.put("defaultFlag", 0);
            data(r).addresses.add(a);
        }
        a.put("userName", name);
        a.put("userPhone", phone);
        a.put("userAddress", region);
        a.put("detailAddress", r.str("address2").trim());
        a.put("userEmail", r.str("email").trim());
        JSONObject o = Api.ok("保存成功");
        o.put("addressInfo", addressJson(a));
        return o;
    }

    /** 45: the address becomes the caller's one default. */
    static JSONObject setDefaultAddress(Req r) throws Api.Fail {
        JSONObject chosen = address(r);
        for (JSONObject a : data(r).addresses) {
            if (a.getLongValue("userIdx") == chosen.getLongValue("userIdx")) a.put("defaultFlag", a == chosen ? 1 : 0);
        }
        return Api.ok("设置成功");
    }

    /** 49: the help titles, ten a page; helpActivity asks for page 0 first. */
    static JSONObject getHelpList(Req r) throws Api.Fail {
        r.me();
        long page = r.num("pageNum");
        JSONArray list = new JSONArray();
        for (int i = (int) Math.max(0, page * 10); i < r.store.help.size() && list.size() < 10; i++) {
            JSONObject h = r.store.help.get(i), item = new JSONObject();
            item.put("logIdx", h.get("logIdx"));
            item.put("title", h.get("title"));
            list.add(item);
        }
        JSONObject o = Api.ok("");
        o.put("helpInfo", list);
        return o;
    }

    /** saveFeedBack: content (required) and an optional picture (file), kept with the sender and date. */
    static JSONObject saveFeedBack(Req r) throws Api.Fail {
        Store.User u = r.me();
        String content = r.str("content").trim();
        if (content.isEmpty()) throw new Api.Fail("-1", "请输入反馈内容");
        JSONObject f = new JSONObject();
        f.put("userIdx", u.idx);
        f.put("content", content);
        f.put("date", System.currentTimeMillis());
        Req.Upload pic = r.file("file");
        if (pic != null && pic.data.length > 0) {
            String path = "uploads/feedback/" + r.store.nextId("feedback") + "_" + pic.fileName;
            r.store.putFile(path, pic.data);
            f.put("file", path);
        }
        data(r).feedback.add(f);
        r.store.log("FEEDBACK " + f.toJSONString());
        return Api.ok("提交成功");
    }
}
