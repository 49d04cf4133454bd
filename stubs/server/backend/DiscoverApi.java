// Stand-in for the app's backend (stubs/server): the discover feed of material posts (server-api.md §2.2 code 305).
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * getMaterialList: the platform's material posts, newest first, ten to a page (pageNum from 1).
 * The posts are what the platform publishes; nothing in the app makes one, so a test's own call
 * adds them with addMaterial, which also pushes type 108 to the users who keep the reminder on.
 */
public final class DiscoverApi {
    static final int PAGE = 10;

    /** The material posts, oldest first. */
    static final class Materials {
        final List<JSONObject> list = new ArrayList<>();
    }

    private DiscoverApi() {
    }

    static void install() {
        Backend.register("getMaterialList", r -> {
            r.me();
            long page = r.num("pageNum");
            if (page < 1) throw new Api.Fail("-1", "参数错误");
            List<JSONObject> all = r.store.area(Materials.class).list;
            JSONArray list = new JSONArray();
            for (long i = all.size() - 1 - (page - 1) * PAGE; i >= 0 && list.size() < PAGE; i--) {
                list.add(all.get((int) i));
            }
            JSONObject o = Api.ok("");
            o.put("list", list);
            return o;
        });
    }

    /**
     * A test's own call: the platform publishes a post with the given number of pictures, which
     * the backend draws as plain squares, one colour each, at resources/uploads/material/&lt;msgIdx&gt;_&lt;n&gt;.png
     * (n from 1; the first is also the cover), and a poster background at
     * uploads/material/&lt;msgIdx&gt;_bg.png. Returns msgIdx.
     */
    public static long addMaterial(Store s, String title, String descript, String linkPath, int pictures) {
        synchronized (s) {
            long idx = s.nextId("material");
            String dir = "uploads/material/" + idx;
            StringBuilder images = new StringBuilder();
            for (int n = 1; n <= pictures; n++) {
                Color c = Color.getHSBColor((idx * 3 + n) * 0.13f, 0.6f, 0.8f);
                s.putFile(dir + "_" + n + ".png", ContentApi.png(ContentApi.shape(240, 240, c, 0)));
                images.append(n > 1 ? "," : "").append(dir).append('_').append(n).append(".png");
            }
            s.putFile(dir + "_bg.png", ContentApi.png(ContentApi.shape(540, 960, new Color(0xFFF3E0), 0)));
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            JSONObject m = new JSONObject();
            m.put("msgIdx", idx);
            m.put("logIdx", idx);
            m.put("adminIdx", 1L);
            m.put("title", title);
            m.put("descript", descript);
            m.put("filePath", pictures > 0 ? dir + "_1.png" : "");
            m.put("images", images.toString());
            m.put("linkFlag", linkPath.isEmpty() ? 0 : 1);
            m.put("linkPath", linkPath);
            m.put("makeDate", now);
            m.put("platformIdx", 42);
            m.put("erWeiMaBackgroundFilePath", dir + "_bg.png");
            m.put("sendTime", now);
            s.area(Materials.class).list.add(m);
            JSONObject p = new JSONObject();
            p.put("type", "108");
            p.put("platformId", "42");
            p.put("message", title);
            for (Store.User u : s.users.values()) {
                if (u.remindMaterial && !u.deleted) s.push(u.idx, p.toJSONString());
            }
            return idx;
        }
    }
}
