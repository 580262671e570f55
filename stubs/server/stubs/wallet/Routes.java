/*
 * STAND-IN (part of the wallet-server stand-in, see WalletServer): the table of paths the app calls,
 * each computed from the request and the server's state.
 */
package stubs.wallet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static stubs.wallet.WalletServer.*;

final class Routes {
    private Routes() { }

    static final String V = "vmbank/services/", ACC = V + "account/", AUTH = V + "auth/", PUSH = "pushNotification/services/adminPush/";

    static void register(WalletServer s) {
        java.util.Map<String, Handler> t = s.routes;

        // ---- start: banners, categories, push registration, images, balance
        t.put(V + "managerImage/searchImage", r -> {
            int type = (int) r.d("type"), offset = (int) r.d("offset"), limit = r.q.containsKey("limit") ? (int) r.d("limit") : 1000;
            JsonArray out = new JsonArray();
            for (JsonElement e : s.list("images")) {
                JsonObject i = e.getAsJsonObject().deepCopy();
                if (type != -1 && num(i, "type") != type) continue;
                String link = s.url(r, V + "media/getImage?id=" + str(i, "id"));
                i.addProperty("nameImage", link);
                i.addProperty("nameSave", link);
                i.addProperty("nameSaveEn", link);
                i.addProperty("nameSave3g", link);
                out.add(i);
            }
            return msg(1, "Thành công", slice(out, offset, limit));
        });
        t.put(PUSH + "addDevice", r -> {
            JsonObject d = s.find("devices", "deviceId", r.s("deviceId"));
            if (d == null) s.list("devices").add(d = new JsonObject());
            for (String k : r.b.keySet()) d.add(k, r.b.get(k));
            return ok(d);
        });
        t.put(V + "quanTriPush/mappingTypeShowVaPhanLoai", r -> ok(s.list("phanLoai")));
        t.put(V + "categoryAdv/getDetailVer2", r -> {
            String id = r.s("id").isEmpty() ? "1541494373838is4v3" : r.s("id");
            JsonObject c = s.find("categories", "id", id);
            if (c == null) throw new Fail(7, "Danh mục không tồn tại");
            c = c.deepCopy();
            JsonArray docs = new JsonArray();
            for (JsonElement e : c.getAsJsonArray("listDoccument")) {
                JsonObject d = e.getAsJsonObject();
                for (String k : new String[]{"img_vi", "img_en"})
                    if (!str(d, k).isEmpty() && !str(d, k).startsWith("http")) d.addProperty(k, s.url(r, V + "media/getImage?id=" + str(d, k)));
                docs.add(d);
            }
            c.add("listDoccument", slice(docs, (int) r.d("offset"), r.b.has("limit") ? (int) r.d("limit") : 12));
            return ok(c);
        });
        t.put(ACC + "getAmount", r -> {
            JsonObject w = s.user(r, "id");
            return ok(obj("amount", num(w, "balance"), "promotionTotal", num(w, "promotionTotal"), "promotionStatus", str(w, "promotionStatus").equals("true")));
        });
        Handler image = r -> s.image(r.s("id"));
        t.put(V + "media/getImage", image);
        t.put(V + "media/getFile", image);
        t.put("CynelinQR/services/VMQR/getImage", image);
        t.put("qrservices/services/VietQR/getQRImage", image);
        t.put("assets/*", r -> s.image(r.path));
        Handler upload = r -> {
            String id = r.path.substring(r.path.lastIndexOf('/') + 1) + "_" + s.ids.incrementAndGet();
            String data = r.s("upload1");
            if (data.isEmpty()) throw new Fail(8, "Không có ảnh");
            s.st.getAsJsonObject("uploads").addProperty(id, data);
            return ok(id);
        };
        t.put(V + "media/upload1/*", upload);
        t.put(V + "media/uploadVer2/*", upload);
        t.put("stubs/sms", r -> String.valueOf(lastSms(r.s("phone"))));
        t.put("stubs/state", r -> s.st.get(r.s("list")));
        t.put("stubs/pushes", r -> { JsonElement e = s.st.getAsJsonObject("pushes").remove(r.s("id")); return e == null ? new JsonArray() : e; });

        // ---- login, registration, password, profile
        t.put(ACC + "login", r -> {
            JsonObject w = s.wallet(r.s("user"));
            String pass = r.s("pass");
            if (w == null || !(pass.equals(str(w, "password")) || pass.equalsIgnoreCase(md5(str(w, "password"))))
                    || (!r.s("companyCode").isEmpty() && !r.s("companyCode").equalsIgnoreCase(str(w, "companyCode"))))
                throw new Fail(2, "Tên đăng nhập hoặc mật khẩu không đúng");
            return msg(5000, "Đăng nhập thành công", accountInfor(s, w, s.newSession(w)));
        });
        t.put(ACC + "logout", r -> {
            s.st.getAsJsonObject("sessions").remove(r.s("secssion", "session"));
            return ok(null);
        });
        t.put(ACC + "createNewAcc2", r -> {
            String phone = r.s("phone");
            if (phone.isEmpty() || r.s("pass").isEmpty()) throw new Fail(9, "Thiếu số điện thoại hoặc mật khẩu");
            if (s.wallet(phone) != null) throw new Fail(10, "Số điện thoại đã đăng ký ví");
            return ok(s.issueSeed(phone, "newAcc", r.b));
        });
        t.put(ACC + "createNewAcc1", r -> {   // resend of the sign-up code
            JsonObject p = s.st.getAsJsonObject("pending").getAsJsonObject("newAcc:" + r.s("phone"));
            if (p == null) throw new Fail(6, "Không có yêu cầu nào chờ xác thực");
            s.sms(r.s("phone"), str(p, "code"));
            return ok(obj("phone", r.s("phone"), "seedStart", seedByPin(str(p, "seed"), str(p, "code"), 1)));
        });
        t.put(ACC + "confirmOTPToCreateNewAcc2", r -> {
            JsonObject p = s.confirm("newAcc", r.s("phone"), r.s("otp"));
            JsonObject d = p.getAsJsonObject("data");
            JsonObject w = obj("id", r.s("phone"), "phone", r.s("phone"), "password", str(d, "pass"), "name", str(d, "name"), "email", str(d, "email"),
                    "balance", 0, "type", 1, "seed", str(p, "seed"), "maQR", "VIQR" + r.s("phone"));
            s.list("wallets").add(w);
            return ok(accountInfor(s, w, s.newSession(w)));
        });
        t.put(ACC + "createNewCompanyAcc", r -> {
            String phone = r.s("walletId", "phone", "user", "id");
            if (phone.isEmpty() || r.s("companyCode").isEmpty()) throw new Fail(9, "Thiếu mã doanh nghiệp hoặc số điện thoại");
            if (s.wallet(phone) != null) throw new Fail(10, "Số điện thoại đã đăng ký ví");
            JsonObject w = r.b.deepCopy();
            w.addProperty("id", phone);
            w.addProperty("phone", phone);
            // the form carries no password: the first one goes to the phone by SMS
            String pass = String.format("%06d", s.random.nextInt(1_000_000));
            s.sms(phone, pass);
            w.addProperty("password", pass);
            w.addProperty("name", r.s("companyName", "nameRepresent", "acc_name"));
            w.addProperty("balance", 0);
            w.addProperty("type", 2);
            w.addProperty("maQR", "VIQR" + phone);
            s.list("wallets").add(w);
            return msg(1, "Đăng ký ví doanh nghiệp thành công, mật khẩu đăng nhập đã gửi tới số " + phone, accountInfor(s, w, null));
        });
        t.put(ACC + "forgetPassAcc1", r -> {
            if (s.wallet(r.s("phone")) == null) throw new Fail(2, "Tài khoản ví không tồn tại");
            if (r.s("newPass").isEmpty()) throw new Fail(9, "Thiếu mật khẩu mới");
            return ok(s.issueSeed(r.s("phone"), "forgetPass", r.b));
        });
        t.put(ACC + "confirmOTPToForgetPassAcc1", r -> {
            JsonObject p = s.confirm("forgetPass", r.s("phone"), r.s("otp"));
            s.wallet(r.s("phone")).addProperty("password", str(p.getAsJsonObject("data"), "newPass"));
            return ok(null);
        });
        t.put(ACC + "editAcc1", r -> {
            JsonObject w = s.user(r, "id", "user", "phone");
            for (String k : r.b.keySet())
                if (!k.equals("id") && !k.equals("password") && !k.equals("balance") && !k.equals("seed") && !k.equals("amount")) w.add(k, r.b.get(k));
            if (!r.s("acc_name").isEmpty()) w.addProperty("name", r.s("acc_name"));
            return msg(1, "Cập nhật thành công", accountInfor(s, w, r.s("secssion")));
        });

        // ---- soft token (token.*): seedStart = seed + SHA-256(SMS code), OTP = TOTP(seed)
        t.put(AUTH + "createUser", r -> ok(s.issueSeed(r.s("phone"), "token", null)));
        t.put(AUTH + "postBind", r -> bindToken(s, r.s("phone"), s.confirm("token", r.s("phone"), r.s("otp"))));
        t.put(AUTH + "getAuth", r -> {
            String seed = tokenSeed(s, r.s("phone"));
            if (seed.isEmpty()) throw new Fail(11, "Số điện thoại chưa đăng ký token");
            if (!totpMatches(seed, r.s("otp"))) throw new Fail(3, "Mã xác thực không đúng");
            return ok(null);
        });
        t.put(AUTH + "forgetPassSoftToken", r -> {
            if (tokenSeed(s, r.s("phone")).isEmpty() && s.wallet(r.s("phone")) == null) throw new Fail(11, "Số điện thoại chưa đăng ký token");
            return ok(s.issueSeed(r.s("phone"), "token", null).get("seedStart"));
        });
        t.put(AUTH + "confirmOTPForgetPassSoftToken", r -> bindToken(s, r.s("phone"), s.confirm("token", r.s("phone"), r.s("otp"))));
        t.put(AUTH + "createTokenWithOtherApp", r -> {
            s.user(r, "id");
            JsonObject seed = s.issueSeed(r.s("phone"), "token", obj("id", r.s("id")));
            return msg(26, "Mã kích hoạt đã được gửi tới " + r.s("phone"), seed.get("seedStart"));  // PVComBankDangKyTokenView.CODE_MESS_SOCIAL
        });
        t.put(AUTH + "confirmOTPCreateTokenWithOtherApp", r -> {
            JsonObject p = s.confirm("token", r.s("phone"), r.s("otp"));
            JsonObject w = s.user(r, "id");
            w.addProperty("phoneToken", r.s("phone"));
            return bindToken(s, r.s("phone"), p);
        });
        t.put(AUTH + "DoiSoDienThoaiTokenWithOtherApp", r -> {
            String seed = tokenSeed(s, r.s("oldPhone"));
            if (seed.isEmpty()) throw new Fail(11, "Số điện thoại chưa đăng ký token");
            s.st.getAsJsonObject("tokens").remove(r.s("oldPhone"));
            s.st.getAsJsonObject("tokens").addProperty(r.s("newPhone"), seed);
            JsonObject w = s.wallet(r.s("id"));
            if (w != null) w.addProperty("phoneToken", r.s("newPhone"));
            return ok(null);
        });

        Routes2.register(s);
    }

    static JsonArray slice(JsonArray a, int offset, int limit) {
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, offset); i < a.size() && out.size() < limit; i++) out.add(a.get(i));
        return out;
    }

    static String tokenSeed(WalletServer s, String phone) {
        if (!s.st.has("tokens")) s.st.add("tokens", new JsonObject());
        String seed = str(s.st.getAsJsonObject("tokens"), phone);
        JsonObject w = s.wallet(phone);
        return seed.isEmpty() && w != null ? str(w, "seed") : seed;
    }

    static JsonObject bindToken(WalletServer s, String phone, JsonObject pending) {
        tokenSeed(s, phone);
        s.st.getAsJsonObject("tokens").addProperty(phone, str(pending, "seed"));
        for (JsonElement e : s.list("wallets")) {
            JsonObject w = e.getAsJsonObject();
            if (phone.equals(str(w, "phone")) || phone.equals(str(w, "phoneToken"))) w.addProperty("seed", str(pending, "seed"));
        }
        return ok(null);
    }

    /** model.AccountInfor as the app reads it after login. */
    static JsonObject accountInfor(WalletServer s, JsonObject w, String session) {
        JsonObject a = w.deepCopy();
        for (String k : new String[]{"password", "seed", "balance", "name"}) a.remove(k);
        a.addProperty("acc_name", str(w, "name"));
        a.addProperty("amount", num(w, "balance"));
        a.addProperty("isToken", str(w, "seed").isEmpty() ? 0 : 1);
        if (!a.has("phoneToken")) a.addProperty("phoneToken", str(w, "phone"));
        if (!a.has("phoneAuthenticate")) a.addProperty("phoneAuthenticate", str(w, "phone"));   // where SMS codes go
        a.addProperty("walletId", str(w, "id"));
        // who signed in (a business wallet's own phone here), with the fields every profile has
        a.addProperty("walletLogin", str(w, "id"));
        a.addProperty("walletLoginName", str(w, "name"));
        a.addProperty("walletLoginEmail", str(w, "email"));
        if (!a.has("avatar")) a.addProperty("avatar", "");
        if (!a.has("hanMucViDienTuCynelin")) {                      // the default limits until the owner edits them
            JsonArray ds = new JsonArray();
            for (JsonElement e : s.list("limits")) {
                JsonObject l = e.getAsJsonObject().deepCopy();
                l.addProperty("user", str(w, "id"));
                l.addProperty("id", str(w, "id") + "_" + str(l, "level"));
                ds.add(l);
            }
            a.add("hanMucViDienTuCynelin", obj("idOwner", str(w, "id"), "companyCode", str(w, "companyCode"), "appId", 5, "typeAuthenticate", 0, "dsHanMuc", ds));
        }
        if (!str(w, "maQR").isEmpty()) a.addProperty("linkQR", "http://" + s.host + "/CynelinQR/services/VMQR/getImage?id=" + str(w, "maQR"));
        if (session != null) {
            a.addProperty("secssion", session);
            a.addProperty("timeLogin", System.currentTimeMillis());
        }
        long now = System.currentTimeMillis();
        a.add("keyEncrypt", obj("allKey", s.setting("card.key1") + s.setting("card.key2") + s.setting("card.key3"), "freFix", s.setting("card.prefix"),
                "timeCreate", now, "timeExpire", now + 86_400_000L, "type", 1));
        return a;
    }
}
