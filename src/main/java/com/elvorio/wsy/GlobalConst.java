/*
 * App-wide constants: a preference name, external storage paths, broadcast action strings, int
 * codes, server URLs, reply field names, result codes and intent extra keys. Every member is
 * public static final. ROOT_DIR asks Environment for the external storage path when the class is
 * initialized, and CACHE_DIR and DIR_TEMP build on it in declaration order. The API URLs are made
 * by joining SERVER_ADDR, YACHATMANAGE_VERSION, "clientAPI/" and a method name.
 * ForgetPasswordActivity reads _STATUS, _MSG and RESULT_OK from this class.
 */
package com.elvorio.wsy;

import android.os.Environment;

/**
 * Holds only constants, so members are reached through the class name.
 */
public class GlobalConst
{
    /**
     * A fixed string name; a change to it points any reader of this name at a different store.
     */
    public static final String PREFERENCE_NAME="preference_wsy";
    
    /**
     * sd卡的根目录
     */
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * 缓存目录
     */
    public static final String CACHE_DIR = ROOT_DIR + "/.wsy";

    /**
     * 临时缓存文件
     */
    public static final String DIR_TEMP = CACHE_DIR + "/temp/";

    /**
     * 广播信息常量
     */
    /**
     * 修改个人信息后，退出登录
     */
    public static final String BROADCAST_WEB_CHANGEUSER = "com.elvorio.wsy.broadcast.web_changeuser";
    /**
     * 好友列表页面关闭时，发送广播
     */
    public static final String BROADCAST_YONGHU_HAOYOU_PAGE_CLOSE = "com.elvorio.wsy.broadcast.yonghu_haoyou_page_close";
    /**
     * 团队列表页面关闭时，发送广播
     */
    public static final String BROADCAST_YONGHU_TUANDUI_PAGE_CLOSE = "com.elvorio.wsy.broadcast.yonghu_tuandui_page_close";
    /**
     * 素材页面刷新
     */
    public static final String BROADCAST_SUCAI_REFRESH = "com.elvorio.wsy.broadcast.sucai_refresh";
    /**
     * 好友列表页面刷新
     */
    public static final String BROADCAST_HAOYOU_LIEBIAO_REFRESH = "com.elvorio.wsy.broadcast.haoyou_liebiao_refresh";
    /**
     * 朋友圈列表页面刷新
     */
    public static final String BROADCAST_PENGYOUQUAN_LIEBIAO_REFRESH = "com.elvorio.wsy.broadcast.pengyouquan_liebiao_refresh";
    /**
     * 朋友圈个人列表页面刷新
     */
    public static final String BROADCAST_PENGYOUQUAN_GEREN_LIEBIAO_REFRESH = "com.elvorio.wsy.broadcast.pengyouquan_geren_liebiao_refresh";
    /**
     * 受到新朋友申请是，刷新提示
     */
    public static final String BROADCAST_XINPENGYOU_SHENQING="com.elvorio.wsy.broadcast.xinpengyou_shenqing";
    /**
     * 受到好友点赞消息
     */
    public static final String BROADCAST_MSG_RECEIVE_ZAN="com.elvorio.wsy.broadcast.receive_zan";
    /**
     * 受到好友评论消息
     */
    public static final String BROADCAST_MSG_RECEIVE_PINGLUN="com.elvorio.wsy.broadcast.receive_pinglun";

    /**
     * 好友列表：团队好友
     */
    public static final int GROUP_TUANDUI = 0;
    /**
     * 好友列表：个人好友
     */
    public static final int GROUP_HAOYOU = 1;
    /**
     * 待上传文件：type
     */
    public static final int MEDIA_TYPE_IMAGE = 0;
    /**
     * 待上传文件：type
     */
    public static final int MEDIA_TYPE_VIDEO = 1;

    /**
     * 图片裁剪使用的尺寸
     */

    public static final int IMG_RAW=0;
    /**
     * The image codes IMG_RAW through IMG_200 are distinct ints, so a caller can pass one and
     * switch on it exactly.
     */
    public static final int IMG_USER_BANNER=10;
    public static final int IMG_50=50;
    public static final int IMG_80=80;
    public static final int IMG_100=100;
    public static final int IMG_150=150;
    public static final int IMG_200=200;

    /**
     * 二维码类型
     */
    public static final int QRCORD_ANZHUO = 0;
    /**
     * The QR type codes run from 0 to 4 with no gaps or duplicates.
     */
    public static final int QRCORD_PINGGUO = 1;
    public static final int QRCORD_WODE = 2;
    public static final int QRCORD_TUANDAI = 3;
    public static final int QRCORD_LIAOTIANSHI = 4;

	
	//下载应用的地址
	public static final String URL_APP_DOWNLOAD="http://server.example:80/YAChatManage/App/download";
	/**
	 * Ends with a slash, so the version segment can be appended with no separator; changing the
	 * host here moves every SERVER_API and SERVER_RESOURCE URL with it.
	 */
	public static final String SERVER_ADDR="http://server.example:80/";
	/**
	 * A path segment with a trailing slash, placed between SERVER_ADDR and the "clientAPI/" or
	 * "resources/" part.
	 */
	public static final String YACHATMANAGE_VERSION="YAChatManage/";
    /**
     * 推广页面地址
     */
    public static final String link_url = "http://mall.example/weixinpl/mshop/";
	
	//接口URL
	public static final String SERVER_API=GlobalConst.SERVER_ADDR+GlobalConst.YACHATMANAGE_VERSION+"clientAPI/";
    /**
     * Shares the server and version prefix with SERVER_API but ends in "resources/" instead of
     * "clientAPI/".
     */
    public static final String SERVER_RESOURCE=GlobalConst.SERVER_ADDR+GlobalConst.YACHATMANAGE_VERSION+"resources/";

    /**
     * SplashActivity
     */
    //闪屏公告接口
    public  static final String API_SPLASH_GONGGAO=SERVER_API+"getSplashInfo";
    /**
     * Each API constant is SERVER_API plus a method name. For example, API_APPDATA_INFO is
     * SERVER_ADDR followed by "YAChatManage/clientAPI/getAppDataInfo".
     */
    public  static final String API_APPDATA_INFO=SERVER_API+"getAppDataInfo";

    /**
     * LoginActivity
     */
    //检查用户是否被登录，是否删除
    public  static final String API_PINGTAI_ZAIXIAN_STATE=SERVER_API+"checkAdminKehuTime";

    public static final int SLIDE_CYCLE_S=5000;
    /**
     * 用户资料：接口
     */

    //手机通讯录同步至服务器
    public  static final String API_TONGXUNLU=SERVER_API+"getMemberFromPhoneNums";
    //修改用户信息
    public  static final String API_USER_INFO=SERVER_API+"setUserInfo";
    /**
     * Follows the same prefix-plus-method pattern as the other user endpoints; only the method
     * name at the end differs.
     */
    public  static final String API_USER_PORTRAIT=SERVER_API+"uploadUserPortrait";
    //用户背景接口
    public  static final String API_USER_TOUXIANG=SERVER_API+"uploadUserImage";
    //展示手机号接口
    public  static final String API_YINCANG_SHOUJIHAO_4=SERVER_API+"setPhoneHidden";
    //图片裁剪服务
    public  static final String API_IMG_CROP=SERVER_API+"getCropImage";
    //设置信息
    public  static final String API_UPDATE_USERINFO_ONE=SERVER_API+"updateUserInfo";

    //获取用户信息接口
    public  static final String API_YONGHU_ZILIAO=SERVER_API+"getUserInfo";
    //好友是否被拉黑
    public  static final String API_YONGHU_PINGBI=SERVER_API+"setMsgFriendBlack";
    //举报用户
    public  static final String API_TOUSU_YONGHU=SERVER_API+"setUserReport";
    //不看他朋友圈
    public  static final String API_BUKAN_PENGYOUQUAN=SERVER_API+"getMyActionBlackList";
    //不让他看我的朋友圈
    public  static final String API_BURANGKAN_PENGYOUQUAN=SERVER_API+"setShowMeAction";
	//手机号码取ID
	public static final String API_GET_MEMBER_BY_PHONE=SERVER_API+"getMemberByPhone";
    /**
     * 朋友圈：接口
     */

    // 朋友圈广场
    public  static final String API_PENGYOUQUN_LIEBIAO=SERVER_API+"getActionList";
    //朋友圈个人
    public  static final String API_PENGYOUQUN_GEREN=SERVER_API+"getMyActionList";
    //发表评论
    public  static final String API_PENGYOUQUN_PINGLUN=SERVER_API+"setActionComment";
    //点赞
    public  static final String API_PENGYOUQUN_ZAN=SERVER_API+"setActionLike";
    //获取评论分组数量
    public  static final String API_PENGYOUQUN_ACTION_COUNT=SERVER_API+"getCommentCount";
    //获取评论列表
    public  static final String API_PENGYOUQUN_ACTION=SERVER_API+"getCommentList";
    //举报群组
    public  static final String API_TOUSU_QUN=SERVER_API+"setGroupReport";
    //发布朋友圈
    public  static final String API_PENGYOUQUN_FABU=SERVER_API+"createAction";
    //上传多张图片
    public  static final String API_PENGYOUQUN_TUPIAN_MULTI=SERVER_API+"uploadMultiImage";
    //上传单张图片
    public  static final String API_PENGYOUQUN_TUPIAN_SINGLE=SERVER_API+"uploadSingleImage";
    //删除朋友圈
    public  static final String API_PENGYOUQUN_SHANCHU=SERVER_API+"removeAction";
    //获取朋友圈内容
    public  static final String API_PENGYOUQUN_XINGQING=SERVER_API+"getActionInfo";
    //删除点赞评论
    public  static final String API_PENGYOUQUN_ACTION_DELETE=SERVER_API+"deleteActionTemp";

    /**
     * 团队（群组）：接口
     */
    //团队列表
    public static final String API_QUN_LIEBIAO=SERVER_API+"getGroupList";
    //群聊成员
    public static final String API_QUN_CHENGYUAN_LIEBIAO=SERVER_API+"getGroupMember";
    //群公告
    public static final String API_QUN_GONGGAO=SERVER_API+"setGroupNews";
    //设置清空聊天
    public static final String API_LIAOTIAN_QINGKONG_GROUP=SERVER_API+"setGroupChatNoAll";
    //团队（群组）创建
    public static final String API_TUANDUI_CHUANGJIAN=SERVER_API+"makeGroup";
    //好友群创建
    public static final String API_HAOYOUQUN_CHUANGJIAN=SERVER_API+"makeMsgGroup";
    //新建群，提交群组创建的好友
    public  static final String API_QUN_HAOYOU_CHENGYUAN_TIANJIA=SERVER_API+"addDelMsgGroupUser";
    //更改群名称
    public  static final String API_QUN_MINGCHENG=SERVER_API+"setGroupName";
    //更改群头像
    public  static final String API_QUN_TOUXIANG=SERVER_API+"uploadGroupIcon";
    //群资料
    public  static final String API_QUN_ZILIAO=SERVER_API+"getGroupInfo";
    //退出群
    public  static final String API_QUN_TUICHU=SERVER_API+"outGroup";
    //群聊添加成员
    public  static final String API_QUN_TUANDUI_CHENGYUAN_TIANJIA=SERVER_API+"addDelGroupUser";
    //解散群组
    public  static final String API_QUN_JIESAN=SERVER_API+"dissolveGroup";


    /**
     * 联系人（好友）：接口
     */
    //团队（群组）联系人列表
    public  static final String API_TUANDUI_QUN_LIEBIAO=SERVER_API+"getGroupContactList";
    //删除团队（群组）联系人
    public  static final String API_TUANDUI_QUN_SHANCHU=SERVER_API+"deleteGroupContact";
    //申请列表
    public  static final String API_HAOYOU_SHENQING_LIEBIAO=SERVER_API+"requestMsgFriendList";
    //同意申请
    public  static final String API_HAOYOU_SHENQING_TONGYI=SERVER_API+"permitAddMsgFriend";
    //添加好友
    public  static final String API_JIA_HAOYOU=SERVER_API+"requestAddMsgFriend";

    //团队：接口
    //联系人列表
    public  static final String API_TUANDUI_LIEBIAO=SERVER_API+"getFriendList";
    //用户资料获取
    public  static final String API_TUANDUI_YONGHU_ZILIAO=SERVER_API+"getFriendInfo";
    //拉黑用户
    public  static final String API_TUANDUI_YONGHU_PINGBI=SERVER_API+"setBlockFriend";
    //被拉黑的用户
    public  static final String API_YIPINGBI_TUANDAI_HAOYOU=SERVER_API+"getFriendBlockList";
    //好友列表
    public  static final String API_HAOYOU_LIEBIAO=SERVER_API+"getMsgFriendList";
    //被拉黑的好友
    public  static final String API_YIPINGBI_HAOYOU=SERVER_API+"getMsgFriendBlackList";
    //添加好友备注
    public  static final String API_BEIZHU_SHEZHI=SERVER_API+"setMsgFriendComment";
    //删除好友
    public  static final String API_SHANCHU_PENGYOU=SERVER_API+"removeMyMsgFriend";
    //设置清空聊天
    public static final String API_LIAOTIAN_QINGKONG_FRIEND=SERVER_API+"setFriendChatNoAll";


    //TAB页面
    //获取模块信息
    public static final String API_TAB_INFO=SERVER_API+"getTabMenuInfo";
    //获取列表的模块
    public static final String API_TAB_LIST_INFO=SERVER_API+"getTabMenuList";

    /**
     * 个人中心
     */
    //平台评价
    public  static final String API_PINGTAI_PINGJIA=SERVER_API+"setPlatformZan";
    //反馈图片上传
    public  static final String API_PICTURE_UPLOAD=SERVER_API+"saveFeedBack";

    //返回结果状态
    public  static final String _STATUS="result";
    /**
     * Reply field names: _STATUS holds the result code and _MSG the text that
     * ForgetPasswordActivity shows in a toast for both success and failure.
     */
    public  static final String _MSG="msg";

    /**
     * Result codes are Strings and are compared with equals. With fastjson, a numeric result of 1
     * read through getString also gives "1", which matches.
     */
    public  static final String RESULT_OK="1";
    /**
     * The negative codes are listed beside RESULT_OK; the reply handling in ForgetPasswordActivity
     * treats every value other than RESULT_OK the same way, by showing _MSG.
     */
    public  static final String RESULT_ERROR_PARAM="-1";
    public  static final String RESULT_ERROR_DONGJIE="-102";
    public  static final String RESULT_ERROR_BUCUNZAI="-103";
    public  static final String RESULT_ERROR_OTHER="-104";

    //Activity之间传参
    //一般使用String
    public static final String IT_KEY_1="IT_KEY_1";
    /**
     * Intent extra keys: each value equals its own name, so any two keys differ and sender and
     * receiver must use the same constant.
     */
    public static final String IT_KEY_2="IT_KEY_2";
    public static final String IT_KEY_3="IT_KEY_3";
    public static final String IT_KEY_4="IT_KEY_4";
    public static final String IT_KEY_5="IT_KEY_5";
    //一般使用Int
    public static final String IT_KEY_IDX="IT_KEY_IDX";
    /**
     * Keys in this group carry values that the surrounding comment says are usually Integers,
     * unlike the String keys above.
     */
    public static final String IT_KEY_TYPE="IT_KEY_TYPE";
    public static final String IT_KEY_SEARCH_TYPE="IT_KEY_SEARCH_TYPE";
    public static final String IT_KEY_NAME="IT_KEY_NAME";
    public static final String IT_KEY_PAGE_TYPE="IT_KEY_PAGE_TYPE";
    public static final String IT_KEY_SUCAIKU_NOTIFY="IT_KEY_SUCAIKU_NOTIFY";
    public static final String IT_KEY_ITEM="IT_KEY_ITEM";
    //用于返回结果
    public static final String IT_KEY_RETURN_RESULT_TYPE="IT_KEY_RETURN_RESULT_TYPE";
    public static final String IT_KEY_FROME_TYPE="IT_KEY_FROME_TYPE";
    //Array、List等集合
    public static final String IT_KEY_ARRAY="IT_KEY_ARRAY";

    //平台编号
    public static final String platformId="206";
    //朋友圈路径
    public static final String redirect_url="http://mall.example/weixinpl/common_shop/jiushop/forward.php?redirect_url=";
}
