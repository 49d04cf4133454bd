/*
 * Starts the app from splashActivity twice. On a fresh install the welcome pager shows, and the
 * start button on its last page leads on. When a version mark and a saved account are already
 * stored, the pager stays hidden and the app logs in by itself. Both runs pass through
 * throughAdvert, which follows the splash, through the advert screen when one is started, to
 * MainActivity, whose tabs are then checked.
 */
package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import backend.Store;

import org.selrivo.MyUtil;

import java.util.concurrent.Callable;

/** The start from the launcher activity, on a first run and on a later one. */
public class StartTest extends AppTestBase {

    @Test
    public void firstRunShowsTheWelcomePagesThenTheMainTabs() {
        final splashActivity splash = Robolectric.buildActivity(splashActivity.class).setup().get();
        final ViewPager pager = (ViewPager) splash.findViewById(R.id.pagerWelcome);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // Jumps straight to page index 2 without animation; the loop below then waits for a
        // laid-out page whose secStart section is visible.
        pager.setCurrentItem(2, false);
        // A one-element array lets the anonymous Callable hand the found button back out.
        final View[] start = new View[1];
        waitUntil("the last welcome page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < pager.getChildCount(); i++) {
                    View page = pager.getChildAt(i);
                    if (page.findViewById(R.id.secStart).getVisibility() == View.VISIBLE) start[0] = page.findViewById(R.id.tvWelcomeStart);
                }
                return start[0] != null;
            }
        });
        start[0].performClick();
        MainActivity main = throughAdvert(splash);
        assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
        // A first run lands on tab index 4, the last of the five.
        assertEquals(4, main.getTabHost().getCurrentTab());
    }

    @Test
    public void laterRunLogsInSilentlyWithTheSavedAccount() {
        // The account is stored with an md5 of its password, the same form that is saved on the
        // device below.
        Store.User user = backend.store.addUser("13800000001", "张三", md5("secret1"));
        // what an earlier run left: the welcome pages seen, the account saved
        MyUtil.saveCurrentVersion(app);
        app.user.setUserPhone("13800000001");
        app.user.setUserPassword(md5("secret1"));
        MyUtil.saveUserInfo(app);

        // The same launcher activity; with the version already saved, the welcome pager must stay
        // GONE.
        splashActivity splash = Robolectric.buildActivity(splashActivity.class).setup().get();
        assertEquals(View.GONE, splash.findViewById(R.id.pagerWelcome).getVisibility());
        MainActivity main = throughAdvert(splash);
        assertEquals(user.idx, app.user.getUserIdx());
        assertEquals("张三", app.user.getUserName());
        assertTrue(UtilsMe.isLogin(app));
        assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
    }

    /** The advert shows when its image of getAppDataInfo has loaded, then counts down to the tabs. */
    private static MainActivity throughAdvert(final splashActivity splash) {
        final Intent[] it = new Intent[1];
        waitUntil("the next screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedActivity only looks at the queued intent and does not remove it.
                return (it[0] = shadowOf(splash).peekNextStartedActivity()) != null;
            }
        });
        // When the splash started something other than the advert, it is expected to be
        // MainActivity.
        if (!it[0].getComponent().getClassName().equals(GonggaoActivity.class.getName())) {
            return next(splash, MainActivity.class);
        }
        GonggaoActivity advert = next(splash, GonggaoActivity.class);
        // The skip control is visible while the advert counts down.
        assertTrue(advert.findViewById(R.id.tvTiaoguo).isShown());
        return next(advert, MainActivity.class);
    }
}
