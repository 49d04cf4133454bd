package org.selrivo;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.elvorio.wsy.items.UserItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyUtilTest {

    @Test
    public void savedLoginComesBackAndLosesOnlyItsPasswordWhenCleared() {
        MyGlobal g = (MyGlobal) RuntimeEnvironment.getApplication();
        g.user.setPropertys(JSON.parseObject("{\"userIdx\":7,\"userToken\":\"tok\",\"userPhone\":\"13800000007\","
                + "\"userName\":\"Li\",\"userBirthday\":631152000000}"));
        g.user.setUserPassword("hash");
        MyUtil.saveUserInfo(g);

        g.user = new UserItem();
        MyUtil.loadLoginInfo(g);
        assertEquals(7, g.user.getUserIdx());
        assertEquals("tok", g.user.getUserToken());
        assertEquals("13800000007", g.user.getUserPhone());
        assertEquals(631152000000L, g.user.getUserBirthday());
        assertEquals("hash", g.user.getUserPassword());

        MyUtil.clearUserPassword(g);
        MyUtil.loadLoginInfo(g);
        assertEquals("", g.user.getUserPassword());
        assertEquals("13800000007", g.user.getUserPhone());
        assertEquals(7, g.user.getUserIdx());
    }
}
