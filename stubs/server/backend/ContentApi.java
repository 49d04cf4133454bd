// Stand-in for the app's backend (stubs/server): app content, HTML pages, image crops and QR codes (server-api.md §3.1, §3.3).
package backend;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

final class ContentApi {
    static final String ROOT = "http://app.example:80/YAChatManage/";
    private static final String HTML = "text/html;charset=UTF-8";

    private ContentApi() {
    }

    static void install() {
        Backend.register("getAppDataInfo", r -> {
            JSONObject o = Api.ok("");
            o.putAll(r.store.appData);
            return o;
        });
        Backend.register("getSplashInfo", r -> {
            JSONObject splash = r.store.appData.getJSONObject("splashInfo");
            JSONObject info = new JSONObject();
            for (String k : new String[]{"filePath", "linkPath", "advertisementTime"}) info.put(k, splash.get(k));
            JSONObject o = Api.ok("");
            o.put("blockMenu", "");
            o.put("info", info);
            return o;
        });
        Backend.register("getTabMenuInfo", r -> {
            JSONObject o = Api.ok("");
            o.put("menuInfo", r.store.appData.get("menuInfo"));
            return o;
        });
        Backend.register("showAgreeDetail", r -> page(r, r.store.file("app_agreement.html")));
        Backend.register("viewHtml5", r -> page(r, r.store.file("app_agreement.html")));
        Backend.register("reportHelpView", r -> page(r, html("投诉须知",
                "请如实填写投诉内容，我们核实后会对违规的用户或群进行处理。")));
        Backend.register("helpInfoView", r -> {
            for (JSONObject h : r.store.help) {
                if (h.getLongValue("logIdx") == r.num("logIdx")) {
                    return page(r, html(h.getString("title"), h.getString("content")));
                }
            }
            return null;
        });
        Backend.register("getCropImage", ContentApi::crop);
        Backend.register("checkQRCodeUrl", ContentApi::qr);
    }

    /** The seed content: what no job can create through the app. */
    static void seed(Store s) {
        JSONObject splash = new JSONObject();
        splash.put("filePath", "images/splash.png");
        splash.put("linkPath", ROOT + "resources/advert.html");
        splash.put("advertisementTime", 5);
        splash.put("openRegistration", true);
        splash.put("hotNewsWillCopyUrl", true);
        splash.put("isShowHomeBackBtn", true);
        splash.put("backHomeImage", ROOT + "resources/images/icon_app.png");
        splash.put("downloadLinkPath", "http://server.example:80/YAChatManage/App/download");
        JSONObject menu = new JSONObject();
        menu.put("linkPath", "http://admin.mall.example/weixinpl/common_shop/jiushop/index.php");
        menu.put("title", "首页");
        s.appData.put("splashInfo", splash);
        s.appData.put("menuInfo", menu);
        s.putFile("images/icon_app.png", png(shape(96, 96, new Color(0x2E7D32), 24)));
        s.putFile("images/splash.png", png(shape(720, 1280, new Color(0x1565C0), 0)));
        s.putFile("app_agreement.html", html("用户协议",
                "欢迎使用本应用。注册即表示您同意遵守本协议和相关法律法规，妥善保管账号和密码，不发布违法信息。"));
        s.putFile("advert.html", html("活动推荐", "新用户注册即可体验全部社交和商城功能。"));
        String[][] help = {
                {"如何注册账号", "在登录页点击“注册”，输入手机号并获取验证码，设置密码和昵称即可完成注册。"},
                {"忘记密码怎么办", "在登录页点击“忘记密码”，通过短信验证码设置新密码。"},
                {"如何添加好友", "在好友页点击添加，输入对方手机号或扫描对方二维码，发送好友申请。"},
        };
        for (String[] h : help) {
            JSONObject item = new JSONObject();
            item.put("logIdx", s.nextId("help"));
            item.put("title", h[0]);
            item.put("content", h[1]);
            s.help.add(item);
        }
    }

    private static JSONObject page(Req r, byte[] html) {
        r.reply(HTML, html);
        return null;
    }

    static byte[] html(String title, String text) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    static String typeOf(String file) {
        String ext = file.substring(file.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "html": return HTML;
            case "mp4": return "video/mp4";
            case "amr": return "audio/amr";
            default: return "application/octet-stream";
        }
    }

    /** A w×h image filled with one shape of colour c (a rounded square when arc > 0). */
    static BufferedImage shape(int w, int h, Color c, int arc) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRoundRect(0, 0, w, h, arc, arc);
        g.dispose();
        return img;
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * getCropImage?url=&lt;raw url&gt;&amp;w=&amp;h=: the file of this server that url names, scaled to
     * cover w×h and cut to it (the file as it is when it is no image; 404 when absent).
     */
    static JSONObject crop(Req r) throws Exception {
        String q = r.query();
        int from = q.indexOf("url="), to = q.lastIndexOf("&w=");
        if (from < 0 || to < from) throw new Api.Fail("-1", "参数错误");
        String url = q.substring(from + 4, to);
        int at = url.indexOf("/YAChatManage/resources/");
        if (at < 0) return null;
        String path = url.substring(at + 24);
        if (path.indexOf('?') >= 0) path = path.substring(0, path.indexOf('?'));
        path = URLDecoder.decode(path, "UTF-8");
        byte[] data = r.store.file(path);
        if (data == null) return null;
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
        int w = (int) r.num("w"), h = (int) r.num("h");
        if (src == null || w <= 0 || h <= 0) {
            r.reply(typeOf(path), data);
            return null;
        }
        double scale = Math.max((double) w / src.getWidth(), (double) h / src.getHeight());
        int dw = (int) Math.ceil(src.getWidth() * scale), dh = (int) Math.ceil(src.getHeight() * scale);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, (w - dw) / 2, (h - dh) / 2, dw, dh, null);
        g.dispose();
        r.reply("image/png", png(img));
        return null;
    }

    /** checkQRCodeUrl?platformId=&amp;kind=&amp;idx=: a PNG QR code that holds this same URL. */
    static JSONObject qr(Req r) throws Exception {
        String text = ROOT + "clientAPI/checkQRCodeUrl?platformId=42&kind=" + r.num("kind") + "&idx=" + r.num("idx");
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                Collections.singletonMap(EncodeHintType.MARGIN, 1));
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
        }
        r.reply("image/png", png(img));
        return null;
    }
}
