/*
 * Exercises the profile screens end to end under Robolectric. Each test creates a backend user,
 * starts the app logged in, walks from the 我 tab into the profile screens with the MeSteps
 * helpers, acts on views and dialogs, and then checks both what the screens show and what the
 * backend's Store.User record holds. Work that finishes in the background is awaited with
 * waitUntil and a named condition, not asserted at once. The private helpers change the avatar and
 * return what both screens show. They read a screen's avatar only once it is the image loader's
 * cached bitmap, tap the album grid's add cell, and poll the grid's cell count.
 */
package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Store;

import com.elvorio.wsy.dlg.SaveDialog;
import com.elvorio.wsy.haoyou.YonghuZhiliaoActivity;
import com.elvorio.wsy.wode.EditLocationActivity;
import com.elvorio.wsy.wode.MyAlbumActivity;
import com.elvorio.wsy.wode.WodeEditTextActivity;
import com.elvorio.wsy.wode.WodeInfoActivity;
import com.elvorio.wsy.wode.WodeInfoEditActivity;
import com.elvorio.wsy.wode.WodeMainActivity;
import com.elvorio.wsy.wode.WodeSelIndustryActivity;
import com.elvorio.wsy.wode.WodeSelOccupationActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.MyUtil;
import org.selrivo.crop.CropImage;

import java.io.File;
import java.util.concurrent.Callable;

/** My profile and my album, from the 我 tab's header (WodeInfoActivity). */
public class ProfileTest extends MeSteps {

    /**
     * Fills each field this form opens and saves once. It then checks each value on the backend
     * user, and that 个人信息 shows the new name after it resumes.
     */
    @Test
    public void editMyProfileThroughTheForm() {
        Store.User u = user("13800000011", "老王");
        WodeMainActivity wode = meTab(startLoggedIn(u));
        assertEquals("老王", text(wode, R.id.tvName));
        WodeInfoActivity info = next(click(wode, R.id.llUserInfo), WodeInfoActivity.class);
        WodeInfoEditActivity edit = next(click(info, R.id.loOption), WodeInfoEditActivity.class);

        WodeEditTextActivity name = next(click(edit, R.id.llNickName), WodeEditTextActivity.class);
        type(name, R.id.etInput, "王小二");
        returnTo(edit, click(name, R.id.loOption));
        WodeEditTextActivity say = next(click(edit, R.id.llFriendMust), WodeEditTextActivity.class);
        type(say, R.id.etInput, "以诚相待");
        returnTo(edit, click(say, R.id.loOption));
        click(edit, R.id.llSex);
        // The second entry of the sex list is picked, which the save stores as sex 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(edit, R.id.llMarryState);
        // The second marriage entry shows 单身 at once and is stored as marryState 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("单身", text(edit, R.id.tvMarryState));
        click(edit, R.id.llBirthday);
        // The birthday picker is a DialogFragment tagged "date_picker", so its DatePickerDialog is
        // fetched from the fragment manager to set the date directly.
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) edit.getFragmentManager()
                .findFragmentByTag("date_picker")).getDialog();
        // DatePicker months are zero-based, so month 4 is May; that is why the saved birthday
        // formats as 1990-05-20 below.
        date.updateDate(1990, 4, 20);
        tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
        click(edit, R.id.llFrom);
        // The region dialog is confirmed without changing its wheels, so its default selection is
        // what the form shows and saves.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tvRegionOk));
        assertEquals("北京市 北京市 东城区", text(edit, R.id.tvFrom));
        WodeSelIndustryActivity star = next(click(edit, R.id.llStar), WodeSelIndustryActivity.class);
        tapRow((ListView) star.findViewById(R.id.lvList), R.id.tvItemName, "狮子座");
        // The star picker is returned to right after the row tap; no confirm option is pressed on
        // it.
        returnTo(edit, star);
        assertEquals("狮子座", text(edit, R.id.tvStar));

        // The form's values reach the backend only on this save, so the asserts after the success
        // toast check what that single call sent.
        click(edit, R.id.loOption);
        toast("修改成功");
        assertEquals("王小二", u.name);
        assertEquals("以诚相待", u.sendSay);
        assertEquals(1, u.sex);
        assertEquals(1, u.marryState);
        assertEquals("1990-05-20", MyUtil.getDateYMD(u.birthday));
        assertEquals("北京市 北京市 东城区", u.comefrom);
        assertEquals("狮子座", u.constellationName);
        // 个人信息 is resumed so it shows the edited name.
        resume(info);
        assertEquals("王小二", text(info, R.id.tvName));
    }

    /**
     * Unlike the form, the location and industry screens save on their own, each as soon as a
     * choice is made.
     */
    @Test
    public void myRegionComesFromTheLocationAndMyIndustryIsSavedAtOnce() {
        Store.User u = user("13800000012", "小李");
        // These system properties supply the located region; the finally block clears them so
        // later tests in the same JVM do not inherit them.
        System.setProperty("baidu.location.province", "广东省");
        System.setProperty("baidu.location.city", "深圳市");
        System.setProperty("baidu.location.district", "南山区");
        try {
            WodeInfoActivity info = next(click(meTab(startLoggedIn(u)), R.id.llUserInfo), WodeInfoActivity.class);
            EditLocationActivity where = next(click(info, R.id.llLocation), EditLocationActivity.class);
            // The location arrives asynchronously, so the row's text is polled until it shows the
            // three parts joined by spaces.
            waitUntil("the located region",
                    () -> text(where, R.id.baidulocate_edit_locate_tv).equals("广东省 深圳市 南山区"));
            click(where, R.id.baidulocate_edit_locate_ll);
            // Tapping the located row saves it and finishes the screen, which is what this waits
            // for.
            waitUntil("the region saved", finished(where));
            WodeSelOccupationActivity job = next(click(info, R.id.llIndustry), WodeSelOccupationActivity.class);
            tapRow((ListView) job.findViewById(R.id.lvList), R.id.tvItemName, "教育");
            waitUntil("the industry saved", finished(job));
            assertEquals("广东省 深圳市 南山区", u.comefrom);
            assertEquals("教育", u.industryName);
            resume(info);
            assertEquals("广东省 深圳市 南山区", text(info, R.id.tvLocation));
            assertEquals("教育", text(info, R.id.tvIndustry));

            // the same screen in star-sign mode saves the star sign and keeps the industry
            Intent it = new Intent(app, WodeSelOccupationActivity.class)
                    .putExtra(WodeSelOccupationActivity.SEL_TYPE, WodeSelOccupationActivity.SEL_STAR);
            // The picker is built directly with the SEL_STAR extra, since this mode is not opened
            // from 个人信息 here.
            WodeSelOccupationActivity star = Robolectric.buildActivity(WodeSelOccupationActivity.class, it).setup().get();
            tapRow((ListView) star.findViewById(R.id.lvList), R.id.tvItemName, "狮子座");
            waitUntil("the star sign saved", finished(star));
            assertEquals("狮子座", u.constellationName);
            assertEquals("教育", u.industryName);
            // The app's in-memory user must also keep the industry, so the star save did not
            // overwrite it locally.
            assertEquals("教育", app.user.getIndustryName());
        } finally {
            System.clearProperty("baidu.location.province");
            System.clearProperty("baidu.location.city");
            System.clearProperty("baidu.location.district");
        }
    }

    /** A frozen account that picks its industry is logged out instead of saving it. */
    @Test
    public void aFrozenAccountPickingItsIndustryIsLoggedOut() {
        Store.User u = user("13800000014", "小李");
        WodeInfoActivity info = next(click(meTab(startLoggedIn(u)), R.id.llUserInfo), WodeInfoActivity.class);
        WodeSelOccupationActivity job = next(click(info, R.id.llIndustry), WodeSelOccupationActivity.class);
        // The freeze is set only after the picker is open, so it is the save request, not opening
        // the screen, that meets it.
        u.frozen = true;
        tapRow((ListView) job.findViewById(R.id.lvList), R.id.tvItemName, "教育");
        toast("您的账号已被冻结");
        assertFalse(UtilsMe.isLogin(app));
        // Nothing was saved, so the industry stays the empty string the user was created with.
        assertEquals("", u.industryName);
    }

    /** The avatar upload is uploadUserImage (type 0), the moments area's call; each new avatar shows on 个人信息 and the 我 tab. */
    @Test
    public void myNewAvatarIsCroppedAndUploadedWithMyName() throws Exception {
        Store.User u = user("13800000013", "阿强");
        WodeMainActivity wode = meTab(startLoggedIn(u));
        WodeInfoActivity info = next(click(wode, R.id.llUserInfo), WodeInfoActivity.class);
        // The first avatar is a generated picture; the upload must land under the user's index as
        // photo.png.
        Bitmap[] first = changeAvatar(info, wode, "强哥", picture());
        assertEquals("强哥", u.name);
        assertNotNull(backend.store.file("uploads/user/" + u.idx + "/photo.png"));

        Bitmap[] second = changeAvatar(info, wode, "强哥", backend.store.file("images/icon_app.png"));
        // A second, different picture must yield new bitmap objects on both screens. assertNotSame
        // compares references, so a screen still holding the first bitmap would fail.
        assertNotSame(first[0], second[0]);
        assertNotSame(first[1], second[1]);
    }

    @Test
    public void anEmptyNicknameIsRefused() {
        Store.User u = user("13800000014", "小张");
        WodeInfoActivity info = next(click(meTab(startLoggedIn(u)), R.id.llUserInfo), WodeInfoActivity.class);
        WodeInfoEditActivity edit = next(click(info, R.id.loOption), WodeInfoEditActivity.class);
        WodeEditTextActivity name = next(click(edit, R.id.llNickName), WodeEditTextActivity.class);
        // Input of only spaces counts as empty: a toast is shown and the name screen stays open.
        type(name, R.id.etInput, "  ");
        click(name, R.id.loOption);
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        assertFalse(name.isFinishing());
        // The header's editor has its own check, whose message ends with a full-width exclamation
        // mark.
        modifyInfoActivity modify = next(click(info, R.id.llHeader), modifyInfoActivity.class);
        type(modify, R.id.etName, "");
        click(modify, R.id.loOption);
        assertEquals("请输入昵称！", ShadowToast.getTextOfLatestToast());
        assertEquals("小张", u.name);
    }

    @Test
    public void aPhotoAddedToMyAlbumIsSavedAndCanBeDeleted() throws Exception {
        Store.User u = user("13800000015", "小周");
        WodeInfoActivity info = next(click(meTab(startLoggedIn(u)), R.id.llUserInfo), WodeInfoActivity.class);
        WodeInfoEditActivity edit = next(click(info, R.id.loOption), WodeInfoEditActivity.class);
        // Before the add, the gallery grid holds only the add cell, so a successful upload raises
        // its count from 1 to 2.
        addPhoto(edit, picture());
        waitUntil("the photo in the grid", cells(edit, 2));
        click(edit, R.id.loOption);
        toast("修改成功");
        // After the form is saved, u.images holds the stored file's name, under the user's
        // portrait folder.
        assertNotNull(backend.store.file("uploads/user/" + u.idx + "/portrait/" + u.images));

        resume(info);
        MyAlbumActivity album = next(click(info, R.id.llAlbum), MyAlbumActivity.class);
        GridView grid = (GridView) album.findViewById(R.id.gvAlbum);
        // The album grid shows photos only, so the one added photo gives a count of 1.
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        ImageViewActivity viewer = next(album, ImageViewActivity.class);
        click(viewer, R.id.loOption);
        // In my own album the viewer's option opens a delete dialog.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete_ablum_dialog_tv));
        toast("删除成功");
        assertEquals("", u.images);
        resume(album);
        assertEquals(0, grid.getAdapter().getCount());
        // With no photos left, the album shows its empty text.
        assertEquals(View.VISIBLE, album.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void aFailedUploadLeavesTheAlbumAsItWas() throws Exception {
        Store.User u = user("13800000016", "小吴");
        WodeInfoActivity info = next(click(meTab(startLoggedIn(u)), R.id.llUserInfo), WodeInfoActivity.class);
        WodeInfoEditActivity edit = next(click(info, R.id.loOption), WodeInfoEditActivity.class);
        // Zero bytes make the upload fail; the grid must still hold just the add cell.
        addPhoto(edit, new byte[0]);
        toast("上传失败");
        assertEquals(true, cells(edit, 1).call());
    }

    /** A friend's photos, from his profile; the friendship and his profile are the friends area's calls. */
    @Test
    public void aFriendsAlbumShowsHisPhotosAndOneIsSaved() throws Exception {
        Store.User me = user("13800000017", "小高"), friend = user("13800000018", "大刘");
        // The friend's album is seeded directly: his images field names a file that is put into
        // the store's upload folder.
        friend.images = "a.png";
        backend.store.putFile("uploads/user/" + friend.idx + "/portrait/a.png", picture());
        MainActivity main = startLoggedIn(me);
        // The friendship is made with backend calls: the friend asks using a token for his own
        // device, then the logged-in user accepts.
        call("requestAddMsgFriend", "userToken", tokenOn("dev-liu", friend), "platformId", "42",
                "friendIdx", "" + me.idx, "checkInfo", "");
        call("permitAddMsgFriend", "userToken", app.user.getUserToken(), "platformId", "42", "friendIdx", "" + friend.idx);
        main.getTabHost().setCurrentTab(1);
        Activity friends = main.getCurrentActivity();
        ListView list = (ListView) friends.findViewById(R.id.lvList);
        // Tab 1's list is waited on until it has two rows, and the friend is opened from row 1.
        waitUntil("my friend", () -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, 1, 1);
        YonghuZhiliaoActivity profile = next(friends, YonghuZhiliaoActivity.class);
        waitUntil("his photos", () -> ((ViewGroup) profile.findViewById(R.id.liFriendImgList)).getChildCount() == 1);
        MyAlbumActivity album = next(click(profile, R.id.liFriendImg), MyAlbumActivity.class);
        GridView grid = (GridView) album.findViewById(R.id.gvAlbum);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        ImageViewActivity viewer = next(album, ImageViewActivity.class);
        // For someone else's photo, the viewer's right option reads 保存, and pressing it saves
        // instead of deleting.
        assertEquals("保存", text(viewer, R.id.tvRight));
        String url = UtilsMe.getUserBannerURL(friend.idx, "a.png");
        // The test waits until the image loader has the photo in its disc cache before pressing
        // save.
        waitUntil("the photo loaded", () -> ImageLoader.getInstance().getDiscCache().get(url).exists());
        click(viewer, R.id.loOption);
        waitUntil("the saved notice", () -> ShadowDialog.getLatestDialog() instanceof SaveDialog);
        assertEquals("保存成功", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvSaveMsg)).getText().toString());
        // The saved copy lands in the logged-in user's month folder, named with the sucaiku_
        // prefix and the photo's name.
        assertTrue(new File(MyUtil.getMonthPath(app, me.idx, 1, 0) + "sucaiku_a.png").exists());
    }

    /** 个人信息's header: the name and a new avatar saved; returns the avatars that 个人信息 and the 我 tab show then. */
    private Bitmap[] changeAvatar(WodeInfoActivity info, WodeMainActivity wode, String name, byte[] picture) throws Exception {
        modifyInfoActivity modify = next(click(info, R.id.llHeader), modifyInfoActivity.class);
        type(modify, R.id.etName, name);
        // The picture is chosen from the picker that the photo tap starts; the crop screen opens
        // next.
        pickPicture(click(modify, R.id.iv_photo), picture);
        CropImage crop = next(modify, CropImage.class);
        // Saving the crop returns to the header editor, where the name and avatar are then saved
        // together.
        returnTo(modify, click(crop, R.id.btnCropSave));
        click(modify, R.id.loOption);
        toast("修改成功。");
        returnTo(info, modify);
        // Both screens are resumed so each reloads the avatar; the wait covers the image loader
        // filling them in the background.
        resume(info);
        resume(wode);
        waitUntil("my avatar on both screens", () -> avatar(info) != null && avatar(wode) != null);
        return new Bitmap[] {avatar(info), avatar(wode)};
    }

    /** The avatar that a shows, once it is the picture that the image loader keeps for my avatar's link. */
    private Bitmap avatar(Activity a) {
        Drawable shown = ((ImageView) a.findViewById(R.id.ivPhoto)).getDrawable();
        // A drawable that is not a BitmapDrawable, such as a placeholder, gives null.
        Bitmap bmp = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
        // The bitmap counts only if the memory cache holds that exact object for the user's image
        // link. A stale bitmap thus reads as null, and waitUntil keeps polling until the new one
        // shows.
        return MemoryCacheUtil.findCachedBitmapsForImageUri(UtilsMe.getUserImg(app.user.getUserIdx(), false),
                ImageLoader.getInstance().getMemoryCache()).contains(bmp) ? bmp : null;
    }

    /** Taps the album grid's "+" cell and picks a picture from the gallery. */
    private void addPhoto(WodeInfoEditActivity edit, byte[] data) throws Exception {
        GridView grid = (GridView) edit.findViewById(R.id.gdGallery);
        // The add cell is the grid's last cell; with no photos the count is 1, so plus is position
        // 0.
        int plus = grid.getAdapter().getCount() - 1;
        // as on a phone, the grid (focusable in touch mode) holds the screen's focus
        shadowOf(edit).setCurrentFocus(grid);
        // The item click passes the add cell's view, with the position reused as its id.
        grid.performItemClick(grid.getChildAt(plus), plus, plus);
        pickPicture(edit, data);
    }

    /**
     * The condition is a Callable so waitUntil can poll it, or a test can call it once to check
     * the count at that moment.
     */
    private static Callable<Boolean> cells(WodeInfoEditActivity edit, int n) {
        return () -> ((GridView) edit.findViewById(R.id.gdGallery)).getAdapter().getCount() == n;
    }
}
