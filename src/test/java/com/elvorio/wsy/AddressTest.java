/*
 * Drives the address screens reached from the user info on the 我 tab. Each test makes a user,
 * opens the list and waits for it to load, then fills the add screen. Every outcome is checked
 * twice: on the list rows and on what getAddressList returns for the app's logged-in token.
 */
package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import backend.Store;

import com.alibaba.fastjson.JSONArray;
import com.elvorio.wsy.wode.WodeInfoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.MyUtil;
import org.selrivo.baidumap.LocationActivity;

/** My shipping addresses, from my info (WodeInfoActivity). */
public class AddressTest extends MeSteps {

    @Test
    public void anAddressIsAddedMadeDefaultAndDeleted() {
        Store.User u = user("13800000041", "小林");
        deliveryAddressActivity list = addresses(u);
        addDeliveryAddressActivity add = next(click(list, R.id.loOption), addDeliveryAddressActivity.class);
        fill(add, "林先生", "13912345678", "文三路100号", "310000");
        LocationActivity where = next(click(add, R.id.llAddress), LocationActivity.class);
        type(where, R.id.etLocationAddress, "浙江省 杭州市 西湖区");
        // The region chosen in LocationActivity reaches the add screen as a parcelled result
        // before saving. Without a region, the save is refused, as the second test shows.
        returnTo(add, click(where, R.id.btnLocationOK));
        // On this screen loOption saves, while on the list it opened the add screen.
        click(add, R.id.loOption);
        toast("添加成功！");
        returnTo(list, add);
        ListView rows = ((com.handmark.pulltorefresh.library.PullToRefreshListView) list.findViewById(R.id.lvList))
                .getRefreshableView();
        // The row masks the phone's middle four digits, so 13912345678 shows as 139****5678.
        assertEquals("139****5678", row(rows, R.id.tvItemPhone));
        // A new address is not the default until btnDefault is tapped.
        assertEquals(View.GONE, rowView(rows, R.id.tvItemDefault).getVisibility());
        assertEquals(1, kept(u).size());

        tapRow(rows, R.id.tvItemName, "林先生");
        // Tapping a row opens the same add screen, now editing that address.
        addDeliveryAddressActivity edit = next(list, addDeliveryAddressActivity.class);
        click(edit, R.id.btnDefault);
        toast("设置成功！");
        returnTo(list, edit);
        assertEquals(View.VISIBLE, rowView(rows, R.id.tvItemDefault).getVisibility());
        assertEquals(1, kept(u).getJSONObject(0).getIntValue("defaultFlag"));

        tapRow(rows, R.id.tvItemName, "林先生");
        edit = next(list, addDeliveryAddressActivity.class);
        click(edit, R.id.btnDelete);
        toast("删除成功！");
        returnTo(list, edit);
        // Counts only data rows, leaving out the header and footer views the pull-to-refresh list
        // adds.
        assertEquals(0, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        assertEquals(0, kept(u).size());
    }

    @Test
    public void anInvalidAddressIsNotSaved() {
        Store.User u = user("13800000042", "小何");
        addDeliveryAddressActivity add = next(click(addresses(u), R.id.loOption), addDeliveryAddressActivity.class);
        // A seven-digit phone is refused before the region is checked. Once the number is valid,
        // the missing region is the next refusal.
        fill(add, "何女士", "1391234", "文三路100号", "310000");
        click(add, R.id.loOption);
        assertEquals("手机号码不正确。", ShadowToast.getTextOfLatestToast());
        type(add, R.id.etPhone, "13912345678");
        click(add, R.id.loOption);
        assertEquals("请选择所在地区。", ShadowToast.getTextOfLatestToast());
        // Neither refused save reached the backend's list.
        assertEquals(0, kept(u).size());
    }

    private deliveryAddressActivity addresses(Store.User u) {
        WodeInfoActivity info = next(click(meTab(startLoggedIn(u)), R.id.llUserInfo), WodeInfoActivity.class);
        deliveryAddressActivity list = next(click(info, R.id.llAddress), deliveryAddressActivity.class);
        // Tapping before the list's loading flag clears could act on rows not yet loaded.
        waitUntil("the list loaded", () -> !list.getThread_flag());
        return list;
    }

    private static void fill(addDeliveryAddressActivity add, String name, String phone, String detail, String code) {
        type(add, R.id.etName, name);
        type(add, R.id.etPhone, phone);
        type(add, R.id.etDetailAddress, detail);
        type(add, R.id.etPostCode, code);
    }

    private static View rowView(ListView rows, int id) {
        // A measure and a layout at a fixed size make the list build its row views here. The first
        // row after the headers is read.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 2000);
        return rows.getChildAt(rows.getHeaderViewsCount()).findViewById(id);
    }

    private static String row(ListView rows, int id) {
        return ((android.widget.TextView) rowView(rows, id)).getText().toString();
    }

    /** My addresses as the backend keeps them (getAddressList). */
    private JSONArray kept(Store.User u) {
        // Asks the backend directly with the app's token and the push client id kept in secure
        // preferences.
        return call("getAddressList", "userToken", app.user.getUserToken(),
                "installId", MyUtil.readSecurePrefer(app, "wsy_getui_cid")).getJSONArray("addressList");
    }
}
