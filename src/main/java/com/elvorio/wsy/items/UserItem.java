/*
 * Holds one account's profile and session values in private fields, with getters for all of them
 * and setters for the editable ones. setPropertys merges a fastjson object into the instance key
 * by key, so the same object can be filled from a full userInfo reply and later patched with
 * partial ones. userIdx, userToken, third_userIdx, third_weixin_openid, weixin, weixinQR and
 * qrcode have no setter, so setPropertys is their only way in. userPassword is the reverse:
 * setPropertys has no key for it, and only its setter writes it.
 */
package com.elvorio.wsy.items;

import com.alibaba.fastjson.JSONObject;

/**
 * The logged-in user (MyGlobal.user) and the stored accounts. The property names are the keys of
 * the server's userInfo object, of the saved login state and of the users table. userPassword is
 * not part of userInfo: the login screens set it from userPass or from what was typed.
 */
public class UserItem {
    /**
     * Stays 0 until a setPropertys call whose object carries the userIdx key.
     */
    private long userIdx;
    private String userToken = "";
    private String userPhone = "";
    /**
     * Never touched by setPropertys, so merging a fresh userInfo object keeps whatever password
     * was set before.
     */
    private String userPassword = "";
    private String userName = "";
    private String userSign = "";
    private String userAddress = "";
    private int security;
    private long third_userIdx;
    private String third_weixin_openid = "";
    private String weixin = "";
    private String weixinQR = "";
    private String userImages = "";
    private String sendSay = "";
    /**
     * userSex and marryState are 0 both before any merge and when the key is present with a null
     * value, since getIntValue maps null to 0.
     */
    private int userSex;
    private int marryState;
    private String comefrom = "";
    private String constellationIdx = "";
    private String constellationName = "";
    private String industryIdx = "";
    private String industryName = "";
    private long userBirthday;
    private int showAction;
    private int addFriend;
    private String qrcode = "";

    /** Takes every property present in o and leaves the others as they are. */
    public void setPropertys(JSONObject o) {
        // An absent key keeps the old value instead of resetting it: merging {"userName":"A"} into
        // a user whose userIdx is 7 leaves userIdx at 7. A key that is present with a JSON null
        // still passes containsKey; for the number fields fastjson's get...Value then yields 0.
        if (o.containsKey("userIdx")) userIdx = o.getLongValue("userIdx");
        if (o.containsKey("userToken")) userToken = JsonFields.str(o, "userToken");
        if (o.containsKey("userPhone")) userPhone = JsonFields.str(o, "userPhone");
        if (o.containsKey("userName")) userName = JsonFields.str(o, "userName");
        if (o.containsKey("userSign")) userSign = JsonFields.str(o, "userSign");
        if (o.containsKey("userAddress")) userAddress = JsonFields.str(o, "userAddress");
        if (o.containsKey("security")) security = o.getIntValue("security");
        if (o.containsKey("third_userIdx")) third_userIdx = o.getLongValue("third_userIdx");
        if (o.containsKey("third_weixin_openid")) third_weixin_openid = JsonFields.str(o, "third_weixin_openid");
        if (o.containsKey("weixin")) weixin = JsonFields.str(o, "weixin");
        if (o.containsKey("weixinQR")) weixinQR = JsonFields.str(o, "weixinQR");
        if (o.containsKey("userImages")) userImages = JsonFields.str(o, "userImages");
        if (o.containsKey("sendSay")) sendSay = JsonFields.str(o, "sendSay");
        if (o.containsKey("userSex")) userSex = o.getIntValue("userSex");
        if (o.containsKey("marryState")) marryState = o.getIntValue("marryState");
        if (o.containsKey("comefrom")) comefrom = JsonFields.str(o, "comefrom");
        if (o.containsKey("constellationIdx")) constellationIdx = JsonFields.str(o, "constellationIdx");
        if (o.containsKey("constellationName")) constellationName = JsonFields.str(o, "constellationName");
        if (o.containsKey("industryIdx")) industryIdx = JsonFields.str(o, "industryIdx");
        if (o.containsKey("industryName")) industryName = JsonFields.str(o, "industryName");
        if (o.containsKey("userBirthday")) userBirthday = o.getLongValue("userBirthday");
        if (o.containsKey("showAction")) showAction = o.getIntValue("showAction");
        if (o.containsKey("addFriend")) addFriend = o.getIntValue("addFriend");
        if (o.containsKey("qrcode")) qrcode = JsonFields.str(o, "qrcode");
    }

    /**
     * No setter; the recent-files screen passes this to the message store query as the local user.
     */
    public long getUserIdx() {
        return userIdx;
    }

    /**
     * The publish and feedback screens send this as the userToken field of each request.
     */
    public String getUserToken() {
        return userToken;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserSign() {
        return userSign;
    }

    public void setUserSign(String userSign) {
        this.userSign = userSign;
    }

    public String getUserAddress() {
        return userAddress;
    }

    public void setUserAddress(String userAddress) {
        this.userAddress = userAddress;
    }

    public int getSecurity() {
        return security;
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    /**
     * third_userIdx, third_weixin_openid, weixin and weixinQR are read-only here and change only
     * through setPropertys.
     */
    public long getThird_userIdx() {
        return third_userIdx;
    }

    public String getThird_weixin_openid() {
        return third_weixin_openid;
    }

    public String getWeixin() {
        return weixin;
    }

    public String getWeixinQR() {
        return weixinQR;
    }

    public String getUserImages() {
        return userImages;
    }

    public void setUserImages(String userImages) {
        this.userImages = userImages;
    }

    public String getSendSay() {
        return sendSay;
    }

    public void setSendSay(String sendSay) {
        this.sendSay = sendSay;
    }

    public int getUserSex() {
        return userSex;
    }

    public void setUserSex(int userSex) {
        this.userSex = userSex;
    }

    public int getMarryState() {
        return marryState;
    }

    public void setMarryState(int marryState) {
        this.marryState = marryState;
    }

    public String getComefrom() {
        return comefrom;
    }

    public void setComefrom(String comefrom) {
        this.comefrom = comefrom;
    }

    public String getConstellationIdx() {
        return constellationIdx;
    }

    public void setConstellationIdx(String constellationIdx) {
        this.constellationIdx = constellationIdx;
    }

    public String getConstellationName() {
        return constellationName;
    }

    public void setConstellationName(String constellationName) {
        this.constellationName = constellationName;
    }

    public String getIndustryIdx() {
        return industryIdx;
    }

    public void setIndustryIdx(String industryIdx) {
        this.industryIdx = industryIdx;
    }

    public String getIndustryName() {
        return industryName;
    }

    public void setIndustryName(String industryName) {
        this.industryName = industryName;
    }

    /**
     * Returned as the raw long read from the userBirthday key; no unit or conversion is applied
     * here.
     */
    public long getUserBirthday() {
        return userBirthday;
    }

    public void setUserBirthday(long userBirthday) {
        this.userBirthday = userBirthday;
    }

    public int getShowAction() {
        return showAction;
    }

    public void setShowAction(int showAction) {
        this.showAction = showAction;
    }

    public int getAddFriend() {
        return addFriend;
    }

    public void setAddFriend(int addFriend) {
        this.addFriend = addFriend;
    }

    /**
     * No setter; its only source is the qrcode key in setPropertys.
     */
    public String getQrcode() {
        return qrcode;
    }
}
