package org.selrivo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.items.UserItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.selrivo.MD5Util;

@RunWith(RobolectricTestRunner.class)
public class DBUtilTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void storedAccountIsFoundByPhoneAndPasswordOnlyWhileItsPasswordIsKept() {
        UserItem user = new UserItem();
        user.setPropertys(JSON.parseObject("{\"userIdx\":7,\"userToken\":\"tok\",\"userPhone\":\"13800000007\","
                + "\"userName\":\"Li\",\"security\":1}"));
        user.setUserPassword(MD5Util.MD5LC("secret"));
        DBUtil.updateUser(ctx, user, true);

        UserItem byHash = DBUtil.getUserInfo(ctx, "13800000007", MD5Util.MD5LC("secret"));
        assertNotNull(byHash);
        assertEquals(7, byHash.getUserIdx());
        assertEquals("tok", byHash.getUserToken());
        assertEquals("Li", byHash.getUserName());
        assertEquals(1, byHash.getSecurity());
        assertNotNull(DBUtil.getUserInfo(ctx, "13800000007", "secret"));
        assertNull(DBUtil.getUserInfo(ctx, "13800000007", "wrong"));

        DBUtil.updateUser(ctx, user, false);
        assertNull(DBUtil.getUserInfo(ctx, "13800000007", MD5Util.MD5LC("secret")));
        assertEquals(1, DBUtil.readUserList(ctx).size());
    }

    @Test
    public void unreadCountGrowsUntilTheConversationIsSeenAndLeavesWithItsHistory() {
        NewsItem friend = news(0, 21);
        NewsItem group = news(1, 30);
        DBUtil.addNews(ctx, friend, -1);
        DBUtil.addNews(ctx, friend, -1);
        DBUtil.addNews(ctx, group, -1);
        assertEquals(3, DBUtil.getTotalUnreadCount(ctx, 7));
        assertEquals(0, DBUtil.getTotalUnreadCount(ctx, 8));

        DBUtil.addNews(ctx, friend, 0);
        assertEquals(1, DBUtil.getTotalUnreadCount(ctx, 7));

        DBUtil.updateNewsItem(ctx, 7, 1, 30, 0, true);
        assertEquals(0, DBUtil.getTotalUnreadCount(ctx, 7));
        assertEquals(1, DBUtil.readNewsList(ctx, 7).size());
    }

    private static NewsItem news(int isGroup, long targetIdx) {
        NewsItem item = new NewsItem();
        item.userIdx = 7;
        item.isGroup = isGroup;
        item.targetIdx = targetIdx;
        item.content = "hi";
        item.msgDate = "" + System.currentTimeMillis();
        return item;
    }
}
