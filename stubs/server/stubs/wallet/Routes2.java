/*
 * STAND-IN (part of the wallet-server stand-in, see WalletServer): paths of the money jobs -
 * transfers, linked and saved accounts, bills, top-ups, savings, business approval, QR, messages,
 * statements, e-mail - each computed from the request and the server's state.
 */
package stubs.wallet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import static stubs.wallet.Routes.*;
import static stubs.wallet.WalletServer.*;

final class Routes2 {
    private Routes2() { }

    static void register(WalletServer s) {
        Map<String, Handler> t = s.routes;

        // ---- wallet to wallet, to a bank account, to a card, ATM pick-up
        t.put(ACC + "transactionMoney", r -> {
            JsonObject from = s.user(r, "fromAcc", "user", "id"), to = s.wallet(r.s("toAcc", "walletNoReceiver"));
            if (to == null) throw new Fail(12, "Ví nhận không tồn tại");
            s.checkAuth(from, r);
            JsonObject tr = s.move(from, to, r.d("amount"), r.s("transDesc", "description"), "WALLET");
            notify(s, to, "Nhận tiền", "Bạn nhận " + (long) r.d("amount") + " VND từ ví " + str(from, "id"), tr);
            saveAccUsed(s, from, r, 1);
            return ok(tr);
        });
        t.put(V + "autoBank/searchTK", r -> {
            JsonObject a = bankAccount(s, r.s("maNganHang", "bankCode"), r.s("soTaiKhoan", "bankNumber"), r.s("soThe", "cardNumber"));
            if (a == null) throw new Fail(13, "Không tìm thấy tài khoản ngân hàng");
            return ok(str(a, "name"));
        });
        t.put(V + "autoBank/transactionToBank", r -> {
            JsonObject w = s.user(r, "id", "user");
            JsonObject a = bankAccount(s, r.s("bankCode"), r.s("bankNumber"), "");
            if (a == null) throw new Fail(13, "Không tìm thấy tài khoản ngân hàng");
            s.checkAuth(w, r);
            JsonObject tr = s.move(w, null, r.d("amount"), r.s("content"), "BANK " + r.s("bankCode") + " " + r.s("bankNumber"));
            tr.addProperty("nameBenefit", str(a, "name"));
            saveAccUsed(s, w, r, 2);
            return ok(tr);
        });
        t.put(V + "autoBank/transactionViaCardNumber", r -> {
            JsonObject w = s.user(r, "id", "user");
            JsonObject a = bankAccount(s, "", "", r.s("cardNumber"));
            if (a == null) throw new Fail(13, "Không tìm thấy số thẻ");
            s.checkAuth(w, r);
            JsonObject tr = s.move(w, null, r.d("amount"), r.s("content"), "CARD " + r.s("cardNumber"));
            tr.addProperty("nameBenefit", str(a, "name"));
            return ok(tr);
        });
        t.put(V + "NhanTienBangDiDong/NhanTienBangDiDong", r -> {
            JsonObject w = s.user(r, "user");
            if (r.s("soDienThoai").isEmpty()) throw new Fail(9, "Thiếu số điện thoại người nhận");
            s.checkAuth(w, r);
            JsonObject tr = s.move(w, null, r.d("soTien"), r.s("noiDung"), "ATM " + (int) r.d("maATM") + " " + r.s("soDienThoai"));
            String code = String.format("%06d", s.random.nextInt(1_000_000));
            s.sms(r.s("soDienThoai"), code);
            tr.addProperty("maRutTien", code);
            return ok(tr);
        });

        // ---- linked bank accounts (lienKetTK) and saved beneficiaries (accUsed)
        t.put(V + "lienKetTK/dangKy", r -> {
            JsonObject w = s.user(r, "idVi", "user");
            if (bankAccount(s, r.s("maNganHang"), r.s("soTaiKhoan"), r.s("soThe")) == null) throw new Fail(13, "Không tìm thấy tài khoản ngân hàng");
            s.checkAuth(w, r);
            JsonObject l = r.b.deepCopy();
            l.addProperty("id", s.newId("LK"));
            l.addProperty("idVi", str(w, "id"));
            l.addProperty("timeCreate", System.currentTimeMillis());
            l.addProperty("trangThai", 1);
            l.addProperty("lengthU", str(l, "u").length());   // the form shows the login's lengths, not the login
            l.addProperty("lengthP", str(l, "p").length());
            s.list("linked").add(l);
            w.addProperty("coTKLienKet", true);
            return ok(l);
        });
        t.put(V + "lienKetTK/edit", r -> {
            JsonObject l = s.find("linked", "id", r.s("id"));
            if (l == null) throw new Fail(14, "Tài khoản liên kết không tồn tại");
            for (String k : r.b.keySet()) if (!k.equals("id") && !k.equals("idVi")) l.add(k, r.b.get(k));
            l.addProperty("lengthU", str(l, "u").length());
            l.addProperty("lengthP", str(l, "p").length());
            return ok(l);
        });
        t.put(V + "lienKetTK/getDanhSach", r -> {
            JsonArray out = where(s.list("linked"), "idVi", r.s("idVi"));
            JsonObject o = ok(out);
            o.addProperty("total", out.size());
            return o;
        });
        t.put(V + "lienKetTK/huy", r -> {
            JsonObject l = s.find("linked", "id", r.s("id"));
            if (l == null) throw new Fail(14, "Tài khoản liên kết không tồn tại");
            s.list("linked").remove(l);
            return ok(null);
        });
        t.put(ACC + "searchAccUsed", r -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : s.list("accUsed")) {
                JsonObject a = e.getAsJsonObject();
                if (!str(a, "phoneOwner").equals(r.s("phoneOwner")) || r.d("type") != 0 && num(a, "type") != r.d("type")) continue;
                JsonObject n = notice(s, r.s("phoneOwner"), str(a, "maKhachHang"));   // a bill's recurring notice, as its row shows it
                if (n != null) {
                    a = a.deepCopy();
                    a.addProperty("trangThaiThongBaoDinhKy", (int) num(n, "trangThai"));
                    a.addProperty("idThongBaoDinhKy", str(n, "id"));
                }
                list.add(GSON.toJson(a));
            }
            return ok(obj("list", list));
        });
        t.put(ACC + "deleteAccUsed", r -> {
            JsonObject a = s.find("accUsed", "id", r.s("id"));
            if (a == null || !str(a, "phoneOwner").equals(r.s("phoneOwner"))) throw new Fail(14, "Không tìm thấy tài khoản đã lưu");
            s.list("accUsed").remove(a);
            return ok(null);
        });

        // ---- bills: look up by customer code (a logged-in wallet gets the result as a push, else it polls), pay from the wallet
        Handler lookUp = r -> {
            String code = r.s("maKhachHang", "maThueBao", "soDienThoai", "cellphoneNumber", "maHopDong");
            if (code.isEmpty()) throw new Fail(9, "Thiếu mã khách hàng");
            JsonObject bill = s.find("bills", "maKhachHang", code);
            if (bill == null) return msg(61, "Không tìm thấy hoá đơn của mã khách hàng " + code, null);
            int id = (int) (s.ids.incrementAndGet() % 1_000_000_000);
            s.list("lookups").add(obj("maGiaoDich", String.valueOf(id), "maKhachHang", code, "user", r.s("user"), "kieuThanhToan", (int) r.d("kieuThanhToan"),
                    "maNhaCungCap", (int) r.d("maNhaCungCap"), "thoiGian", System.currentTimeMillis()));
            JsonObject w = s.wallet(r.s("user"));
            if (w != null) {
                boolean paid = str(bill, "paid").equals("true");
                // typeShow as PushDetailActivity reads it: 2 electricity, 19 water; other bills only show their text
                int typeShow = str(bill, "service").equals("DIEN") ? 2 : str(bill, "service").equals("NUOC") ? 19 : 6;
                s.push(w, "alert", "Kết quả tra cứu hoá đơn", "sender", "billing", "typeShow", typeShow, "idShow", paid ? "" : String.valueOf(id),
                        "alertContent", paid ? "Hoá đơn của mã khách hàng " + code + " đã được thanh toán" : "Mã khách hàng: " + code + "\nKhách hàng: "
                                + str(bill, "tenKhachHang") + "\nKỳ thanh toán: " + str(bill, "kyThanhToan") + "\nSố tiền: " + vnd(num(bill, "amount")) + " VND");
            }
            JsonObject o = msg(1, "Đang tra cứu hoá đơn", String.valueOf(id));
            o.addProperty("total", 1);
            o.addProperty("totalMoney", num(bill, "amount"));
            return o;
        };
        // a look-up as its bill is now (it may have been paid since)
        Handler lookUpState = r -> {
            JsonObject l = s.find("lookups", "maGiaoDich", r.s("maGiaoDich", "id"));
            if (l == null) throw new Fail(15, "Không tìm thấy giao dịch tra cứu");
            String code = str(l, "maKhachHang");
            JsonObject bill = s.find("bills", "maKhachHang", code);
            long amount = bill == null ? 0 : (long) num(bill, "amount");
            // Internet/TV screens re-read the result through Map.toString(), so their rows hold no text with spaces
            JsonObject row = obj("maGiaoDich", str(l, "maGiaoDich"), "maKhachHang", code, "maThueBao", code, "user", str(l, "user"),
                    "kieuThanhToan", (int) num(l, "kieuThanhToan"), "maNhaCungCap", (int) num(l, "maNhaCungCap"), "vMApp", 1, "thongQua", 0, "loaiGiaoDich", 1,
                    "thoiGian", (long) num(l, "thoiGian"), "trangThai", bill == null ? 6 : str(bill, "paid").equals("true") ? 8 : 7, "amount", amount, "soTien", amount);
            if (bill != null && (str(bill, "service").equals("DIEN") || str(bill, "service").equals("NUOC")))
                row.addProperty("moTa", GSON.toJson(obj("tenKhachHang", str(bill, "tenKhachHang"), "maKhachHang", code, "diaChi", str(bill, "diaChi"),
                        "maDienLuc", str(bill, "maDienLuc"), "kyThanhToan", str(bill, "kyThanhToan"), "total", 1, "maLoi", 0, "thongBaoLoi", "",
                        "list", java.util.List.of(obj("maHoaDon", code + "-" + str(bill, "kyThanhToan"), "kyThanhToan", str(bill, "kyThanhToan"), "soTien", amount, "moTa", "", "tienTe", "VND")))));
            return ok(row);
        };
        Handler pay = r -> {
            JsonObject w = s.user(r, "user", "id");
            String code = r.s("maKhachHang", "maThueBao", "maHopDong", "soDienThoai");
            JsonObject bill = s.find("bills", "maKhachHang", code);
            if (bill == null) throw new Fail(61, "Không tìm thấy hoá đơn");
            if (str(bill, "paid").equals("true")) throw new Fail(16, "Hoá đơn đã được thanh toán");
            s.checkAuth(w, r);
            JsonObject tr = s.move(w, null, num(bill, "amount"), "Thanh toán hoá đơn " + code + " " + r.s("noiDung"), "BILL " + str(bill, "service"));
            bill.addProperty("paid", true);
            saveAccUsed(s, w, r, BILL_TYPES.getOrDefault(str(bill, "service"), 0));
            return ok(tr);
        };
        for (String svc : new String[]{V + "billing/", V + "ThanhToanInternetService/", V + "ThanhToanKPlusService/", V + "ThanhToanTruyenHinhCapService/"}) {
            t.put(svc + "traCuuHoaDon", lookUp);
            t.put(svc + "thanhToanHoaDon", pay);
        }
        // postpaid phone: the answer comes back as a push message whose idShow is "DT_<phone>_<amount>"
        t.put(V + "billing/searchDt", r -> {
            JsonObject bill = s.find("bills", "maKhachHang", r.s("soDienThoai"));
            if (bill == null) throw new Fail(61, "Không tìm thấy cước trả sau của số " + r.s("soDienThoai"));
            JsonObject w = s.wallet(r.s("user"));
            long amount = str(bill, "paid").equals("true") ? 0 : (long) num(bill, "amount");
            // typeShow 4: PushDetailActivity offers "Thanh toán" for this form of idShow
            if (w != null) s.push(w, "alert", "Cước trả sau", "alertContent", "Cước trả sau của số " + r.s("soDienThoai") + ": " + vnd(amount) + " VND",
                    "sender", "billing", "typeShow", 4, "idShow", "DT_" + r.s("soDienThoai") + "_" + amount);
            return ok(null);
        });
        t.put(V + "billing/getChiTietThongTinTraCuuHoaDon", lookUpState);
        t.put(V + "ThanhToanInternetService/layChiTietGiaoDichThanhToanInternet", lookUpState);
        t.put(V + "ThanhToanTruyenHinhCapService/layChiTietGiaoDichThanhToanTruyenHinhCap", lookUpState);

        // ---- top-ups and purchases: the price leaves the wallet, a code or a receipt comes back
        Handler buy = r -> {
            JsonObject w = s.user(r, "user", "id", "fromAcc");
            double amount = r.d("soTien", "amount", "menhGia", "giaTri") * Math.max(1, r.d("soLuong"));
            s.checkAuth(w, r);
            JsonObject tr = s.move(w, null, amount, r.path.substring(r.path.indexOf("services/") + 9) + " " + r.s("cellphoneNumber", "soDienThoai", "taiKhoan", "loaiGame"), "TOPUP");
            JsonObject bill = r.path.endsWith("billing/cellphone") ? s.find("bills", "maKhachHang", r.s("soDienThoai")) : null;
            if (bill != null && num(bill, "amount") == amount) bill.addProperty("paid", true);    // a postpaid bill paid in full
            if (!r.path.endsWith("buyCard")) saveAccUsed(s, w, r, r.path.endsWith("napTien") ? 14 : 12);
            if (r.path.endsWith("buyCard")) {
                JsonArray codes = new JsonArray();
                StringBuilder text = new StringBuilder("Mua thẻ thành công");   // the screens show msgContent only
                for (int i = 0; i < Math.max(1, r.d("soLuong")); i++) {
                    JsonObject c = obj("maThe", String.format("%012d", Math.abs(s.random.nextLong()) % 1_000_000_000_000L),
                            "serial", s.newId("SR"), "menhGia", amount / Math.max(1, r.d("soLuong")));
                    codes.add(c);
                    text.append("\nMã thẻ: ").append(str(c, "maThe")).append(" - Serial: ").append(str(c, "serial"));
                }
                tr.add("dsThe", codes);
                return msg(1, text.toString(), tr);
            }
            return ok(tr);
        };
        for (String p : new String[]{"billing/cellphone", "billing/buyCard", "game/buyCard", "napTienDienTu/napTien", "DatThanhToanDienThoaiService/datGiaoDich"})
            t.put(V + p, buy);
        t.put(V + "DatThanhToanDienThoaiService/layTinKhuyenMai", r -> ok(where(s.list("promotions"), "maNhaMang", r.s("maNhaMang"))));

        // ---- savings books
        t.put(V + "tietKiem/getLaiSuatForMobile", r -> ok(s.st.get("savingsRates")));
        t.put(V + "tietKiem/guiTietKiem", r -> {
            JsonObject w = s.user(r, "user");
            s.checkAuth(w, r);
            JsonObject book = r.b.deepCopy();
            for (String k : new String[]{"token", "otpConfirm", "pubKey", "cerInfor", "vaulePKI"}) book.remove(k);
            book.addProperty("maGiaoDich", (int) (s.ids.incrementAndGet() % 1_000_000_000));
            book.addProperty("soSoCynelin", s.newId("STK"));
            if (str(book, "soSoTietKiem").isEmpty()) book.addProperty("soSoTietKiem", str(book, "soSoCynelin"));
            // the rate of the bank and term asked for, from the rate table; the interest is paid at maturity.
            // A term code is a count of months ("06M") or of days ("07D").
            String term = r.s("kyHan");
            double rate = rate(s, r.s("maNganHang"), term), n = Double.parseDouble("0" + term.replaceAll("\\D", ""));
            double months = term.toUpperCase().contains("D") ? n / 30 : n;
            if (rate == 0) throw new Fail(24, "Kỳ hạn gửi không hợp lệ");
            long now = System.currentTimeMillis();
            book.addProperty("laiSuat", rate);
            book.addProperty("tienThucLinh", Math.round(r.d("soTien") * (1 + rate / 100 * months / 12)));
            book.addProperty("thoiGianGui", now);
            book.addProperty("thoiGianHieuLuc", now);
            book.addProperty("thoiGianDaoHan", now + (long) (months * 30 * 86_400_000L));
            book.addProperty("trangThai", 1);
            s.move(w, null, r.d("soTien"), "Gửi tiết kiệm " + str(book, "soSoCynelin"), "SAVINGS");
            s.list("books").add(book);
            return ok(book);
        });
        t.put(V + "tietKiem/danhSachSoTietKiem", r -> {   // newest first, as the look-up's date range reads it
            JsonArray mine = where(s.list("books"), "user", str(s.user(r, "user"), "id")), out = new JsonArray();
            for (int i = mine.size() - 1; i >= 0; i--) out.add(mine.get(i));
            return ok(out);
        });
        t.put(V + "tietKiem/chiTietSoTietKiem", r -> ok(book(s, r)));
        t.put(V + "tietKiem/rutSoTietKiem", r -> {
            JsonObject w = s.user(r, "user"), b = book(s, r);
            if (num(b, "trangThai") != 1) throw new Fail(17, "Sổ tiết kiệm đã tất toán");
            s.checkAuth(w, r);
            boolean matured = System.currentTimeMillis() >= num(b, "thoiGianDaoHan");
            double amount = matured ? num(b, "tienThucLinh") : num(b, "soTien");   // before maturity: the deposit only
            s.move(null, w, amount, "Rút sổ tiết kiệm " + str(b, "soSoCynelin"), "SAVINGS");
            b.addProperty("trangThai", matured ? 11 : 7);   // the app's "matured" / "withdrawn before maturity"
            b.addProperty("thoiGianRutSo", System.currentTimeMillis());
            return ok(b);
        });

        // ---- business transactions to approve (company/*)
        t.put(V + "company/chiTietGiaoDich", r -> ok(companyTx(s, r.s("maGiaoDich"))));
        t.put(V + "company/duyetGiaoDich", r -> decide(s, r, true));
        t.put(V + "company/huyGiaoDich", r -> decide(s, r, false));

        // ---- push messages
        t.put(PUSH + "getMess", r -> {
            JsonArray mine = new JsonArray();
            String id = r.s("id", "user");
            int phanLoai = (int) r.d("phanLoaiTinNhan");
            for (int i = s.list("messages").size() - 1; i >= 0; i--) {
                JsonObject m = s.list("messages").get(i).getAsJsonObject(), aps = m.getAsJsonObject("aps");
                if (str(aps, "recipient").equals(id) && (phanLoai == 0 || typeIn(s, phanLoai, (int) num(aps, "typeShow")))) mine.add(m);
            }
            JsonObject o = ok(slice(mine, (int) r.d("offset"), r.q.containsKey("limit") ? (int) r.d("limit") : 20));
            o.addProperty("total", mine.size());
            o.addProperty("totalAll", mine.size());
            return o;
        });
        t.put(PUSH + "getDetailMess", r -> ok(message(s, r.s("messId"))));
        t.put(PUSH + "confirmLoanMessage", r -> {
            JsonObject aps = message(s, r.s("idMess")).getAsJsonObject("aps");
            aps.addProperty("statusShow", (int) r.d("statusShow"));
            return ok(null);
        });
        t.put(PUSH + "deleteMess", r -> {
            int n = 0;
            for (String id : ids(r.b)) {
                JsonObject m = message(s, id);
                if (!str(m.getAsJsonObject("aps"), "recipient").equals(r.s("phone"))) throw new Fail(20, "Tin nhắn không tồn tại");
                s.list("messages").remove(m);
                n++;
            }
            JsonObject o = ok(new JsonArray());
            o.addProperty("total", n);
            return o;
        });
        t.put(PUSH + "checkPoint", r -> ok(null));

        // ---- statement and e-mail
        t.put(ACC + "inquiry1", r -> statement(s, r, false));
        t.put(V + "emailPublic/sendEmail", r -> {
            if (r.s("sendTo", "email", "to").isEmpty()) throw new Fail(9, "Thiếu địa chỉ e-mail");
            JsonObject m = r.b.deepCopy();
            m.addProperty("time", System.currentTimeMillis());
            s.list("emails").add(m);
            return ok(null);
        });
        t.put(V + "hanMucViDienTu/edit", r -> {
            JsonObject w = s.user(r, "idOwner", "user", "id");
            s.checkAuth(w, r);
            JsonObject h = r.b.deepCopy();
            for (String k : new String[]{"token", "otpConfirm", "user", "id"}) h.remove(k);
            w.add("hanMucViDienTuCynelin", h);
            return ok(h);
        });
        t.put(V + "thongBaoThanhToanHoaDon/reg", r -> regNotice(s, r, 1));
        t.put(V + "thongBaoThanhToanHoaDon/reject", r -> regNotice(s, r, 0));
        t.put(V + "thongBaoThanhToanHoaDon/getChiTiet", r -> {
            JsonObject w = s.user(r, "idVi", "user");
            JsonObject n = notice(s, str(w, "id"), r.s("maKhachHang"));
            if (n != null) return ok(n);
            // a bill this wallet pays (it is in its saved list) can be given a recurring notice
            for (JsonElement e : s.list("accUsed")) {
                JsonObject a = e.getAsJsonObject();
                if (str(a, "phoneOwner").equals(str(w, "id")) && str(a, "maKhachHang").equals(r.s("maKhachHang")) && NOTICE_SERVICES.containsKey((int) num(a, "type")))
                    return ok(obj("id", "", "user", str(w, "id"), "maKhachHang", r.s("maKhachHang"), "maDichVu", NOTICE_SERVICES.get((int) num(a, "type")),
                            "kieuThanhToan", (int) num(a, "kieuThanhToan"), "trangThai", 0));
            }
            throw new Fail(15, "Chưa đăng ký nhận thông báo hoá đơn này");
        });

        // ---- QR codes: made, looked up, paid
        // a VietQR of a bank account; a top-up QR: a VietQR to the collection account, the wallet in its purpose;
        // an order QR: its own short code, which account/traCuuThongTinMaQR finds
        Handler makeQr = r -> {
            JsonObject q = r.b.deepCopy();
            String id = s.newId("qr_0_");
            String bank = r.s("maNganHang"), bin = str(s.st.getAsJsonObject("bins"), bank.toUpperCase());
            if (r.path.contains("VietQR") && r.d("funcId") == 7) {          // the citizen card's fields, as DialogCreateQRCCCD reads them
                q.addProperty("content", cccd(s.wallet(r.s("user"))));
            } else if (r.path.contains("VietQR")) {
                if (bin.isEmpty() || bankAccount(s, bank, r.s("soTaiKhoan"), "") == null) throw new Fail(13, "Không tìm thấy tài khoản ngân hàng");
                q.addProperty("content", vietQr(bin, r.s("soTaiKhoan"), 0, ""));
            } else if (!r.s("idViNap").isEmpty()) {
                JsonObject w = s.wallet(r.s("idViNap")), collect = null;
                for (JsonElement e : s.list("bankAccounts")) if (str(e.getAsJsonObject(), "bank").equalsIgnoreCase(bank) && str(e.getAsJsonObject(), "collection").equals("true")) collect = e.getAsJsonObject();
                if (w == null) throw new Fail(2, "Tài khoản ví không tồn tại");
                if (collect == null || bin.isEmpty()) throw new Fail(13, "Ngân hàng không hỗ trợ nạp ví");
                q.addProperty("idVi", str(w, "id"));
                q.addProperty("content", vietQr(bin, str(collect, "number"), 0, "NAP " + str(w, "id")));
            } else {                                                         // an order: its code, whose image DialogTTQRDonHang asks as qr_0_<code>
                id = s.newId("");
                q.addProperty("idVi", r.s("user", "idVi", "id"));
                q.addProperty("content", id);
            }
            q.addProperty("maGiaoDich", id);
            q.addProperty("id", id);
            q.addProperty("thoiGian", System.currentTimeMillis());
            q.addProperty("linkQR", s.url(r, "CynelinQR/services/VMQR/getImage?id=" + id));
            s.list("qrs").add(q);
            return ok(id);
        };
        t.put("qrservices/services/VietQR/taoQR", makeQr);
        t.put("CynelinQR/services/VMDonHang/requestCommand", makeQr);
        Handler lookUpQr = r -> {
            String code = r.s("maQR", "maSo", "maDaiLy", "qrCode", "id");
            JsonObject q = s.find("qrs", "maGiaoDich", code);
            JsonObject w = q == null ? s.find("wallets", "maQR", code) : null;
            if (q == null && w == null) w = s.wallet(code);
            if (q == null && w == null) throw new Fail(19, "Mã QR không hợp lệ");
            if (q != null) return ok(q);
            return ok(obj("maGiaoDich", code, "idVi", str(w, "id"), "nameAlias", str(w, "name"), "avatar", str(w, "avatar"), "thoiGian", System.currentTimeMillis(),
                    "linkQR", s.url(r, "CynelinQR/services/VMQR/getImage?id=" + code), "hienThiNoiDungThanhToanQR", 1, "ten", str(w, "name"), "lsImages", new JsonArray()));
        };
        // a scanned QR: the app's own short codes (maDonViCapQR 0), a NAPAS/VietQR bank account (3), else a merchant QR (1)
        t.put(V + "QRVietNam/traCuuThongTinQR", r -> {
            String data = r.s("dataQR");
            Map<String, String> tags = emv(data);
            if (tags == null || !tags.containsKey("58")) {
                if (data.isEmpty() || data.length() > 20 && !data.contains("http")) throw new Fail(19, "Mã QR không hợp lệ");
                return ok(obj("maGiaoDich", s.newId(""), "maDonViCapQR", 0, "chiTiet", data));
            }
            Map<String, String> mai = emv(tags.getOrDefault("38", ""));
            if (mai != null && "A000000727".equals(mai.get("00")) && emv(mai.getOrDefault("01", "")) != null) {
                Map<String, String> acc = emv(mai.get("01"));
                String bank = "";
                for (Map.Entry<String, JsonElement> e : s.st.getAsJsonObject("bins").entrySet()) if (e.getValue().getAsString().equals(acc.get("00"))) bank = e.getKey();
                JsonObject a = bankAccount(s, bank, acc.getOrDefault("01", ""), "");
                if (a == null) throw new Fail(13, "Không tìm thấy tài khoản ngân hàng");
                double amount = tags.containsKey("54") ? Double.parseDouble(tags.get("54")) : 0;
                return ok(obj("maGiaoDich", s.newId(""), "maDonViCapQR", 3, "chiTiet", GSON.toJson(obj("stk", str(a, "number"), "tenTK", str(a, "name"),
                        "maNganHang", bank, "amount", amount, "soTienThanhToan", amount, "timeCreate", System.currentTimeMillis(), "trangThai", 0, "VMApp", 1))));
            }
            Map<String, String> add = emv(tags.getOrDefault("62", ""));
            return ok(obj("maGiaoDich", s.newId(""), "maDonViCapQR", 1, "chiTiet", obj("merchantName", tags.get("59"), "merchantCity", tags.get("60"),
                    "merchantCC", tags.get("52"), "ccy", tags.get("53"), "amount", tags.get("54"), "countryCode", tags.get("58"), "crc16", tags.get("63"),
                    "billNumber", add == null ? null : add.get("01"), "storeID", add == null ? null : add.get("03"), "terminalID", add == null ? null : add.get("07"),
                    "purpose", add == null ? null : add.get("08"), "phi", 0)));
        });
        for (String p : new String[]{V + "account/traCuuThongTinMaQR", V + "boYTe_hoaDonDatCoc/getQRYTeDetail"})
            t.put(p, lookUpQr);
        t.put(V + "paymentGateway/layThongTinDaiLy", r -> {
            JsonObject a = s.find("agents", "maDaiLy", r.s("maDaiLy"));
            if (a == null) throw new Fail(19, "Đại lý không tồn tại");
            a = a.deepCopy();
            a.addProperty("linkQR", s.url(r, "CynelinQR/services/VMQR/getImage?id=" + str(a, "maDaiLy")));
            a.addProperty("avatar", images(s, r, a.getAsJsonArray("images")));
            return ok(a);
        });
        t.put(V + "paymentGateway/layChiTietThongTinSanPhamDaiLy", r -> {
            JsonObject p = s.find("products", "maGiaoDich", r.s("maSo"));
            if (p == null) throw new Fail(19, "Sản phẩm không tồn tại");
            JsonObject a = s.find("agents", "maDaiLy", str(p, "maDaiLy"));
            p = p.deepCopy();
            p.addProperty("linkQR", s.url(r, "CynelinQR/services/VMQR/getImage?id=" + str(p, "maGiaoDich")));
            p.addProperty("image", images(s, r, p.getAsJsonArray("images")));
            p.addProperty("idViCynelinNhanThanhToan", str(a, "idVi"));
            p.add("objectThongTinDonViThanhToan", obj("maDaiLy", str(a, "maDaiLy"), "tenDaiLy", str(a, "tenHienThi"), "maSoThanhToan", str(a, "maSoThanhToan"),
                    "kieuNhanThanhToan", 0, "storeIdCynelin", 0, "typeAuthenticate", 0, "thoiGianKichHoat", 0, "thoiGianDangKy", 0, "thoiGianOtpCheck", 0));
            return ok(p);
        });
        Handler payQr = r -> {
            JsonObject w = s.user(r, "idViThanhToan", "user", "id", "fromAcc");
            String code = r.s("maQRViThanhToan", "maQR", "maDonHang", "maSo", "maDaiLy", "maGiaoDich");
            JsonObject q = s.find("qrs", "maGiaoDich", code), p = s.find("products", "maGiaoDich", code), a = s.find("agents", "maDaiLy", code);
            if (p != null) a = s.find("agents", "maDaiLy", str(p, "maDaiLy"));
            JsonObject to = q != null ? s.wallet(str(q, "idVi")) : a != null ? s.wallet(str(a, "idVi")) : s.find("wallets", "maQR", code);
            if (to == null) to = s.wallet(code);
            if (r.path.endsWith("thanhToanQRNganHang") && bankAccount(s, r.s("maNganHang"), r.s("stk"), "") == null) throw new Fail(13, "Không tìm thấy tài khoản ngân hàng");
            double amount = r.d("soTien", "amount", "tongTien", "soTienThanhToan");
            if (amount == 0 && q != null) amount = num(q, "soTien") != 0 ? num(q, "soTien") : num(q, "amount");
            s.checkAuth(w, r);
            JsonObject tr = s.move(w, to, amount, r.s("noiDung", "content", "transDesc"), "QR " + code);
            if (to != null) notify(s, to, "Nhận thanh toán QR", "Bạn nhận " + (long) amount + " VND qua mã QR " + code, tr);
            return ok(tr);
        };
        for (String p : new String[]{V + "account/thanhToanQR", V + "QRVietNam/thanhToanVNPayQR", V + "QRVietNam/thanhToanQRNganHang", V + "QRVietNam/thanhToanQRyTe",
                V + "paymentGateway/paymentCynelinPort", V + "paymentGateway/thanhToanTienChoDaiLy"})
            t.put(p, payQr);
        // acceptance points within km of (lat, lng), nearest first, with their distance in km
        t.put(V + "QRVietNam/traCuuDiemGiaoDichVNPAY", r -> {
            java.util.List<JsonObject> near = new java.util.ArrayList<>();
            for (JsonElement e : s.list("points")) {
                JsonObject p = e.getAsJsonObject().deepCopy();
                double la1 = Math.toRadians(r.d("lat")), la2 = Math.toRadians(num(p, "lat")), dLng = Math.toRadians(num(p, "lng") - r.d("lng"));
                double km = 6371 * Math.acos(Math.min(1, Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dLng)));
                p.addProperty("distance", Math.round(km * 1000) / 1000.0);
                p.addProperty("coords", num(p, "lat") + "," + num(p, "lng"));
                if (km <= r.d("km")) near.add(p);
            }
            near.sort(java.util.Comparator.comparingDouble(p -> num(p, "distance")));
            JsonArray out = new JsonArray();
            near.forEach(out::add);
            return ok(slice(out, (int) r.d("offset"), r.d("limit") == 0 ? 100 : (int) r.d("limit")));
        });

        // ---- V-ID card commands (vIdService/requestComand, by funcId; the card's money is its "tk" balance)
        t.put(V + "vIdService/requestComand", r -> {
            JsonObject c = r.b.deepCopy();
            c.addProperty("time", System.currentTimeMillis());
            s.list("vidCommands").add(c);
            int f = (int) r.d("funcId");
            JsonObject card = s.find("cards", "uID", r.s("uID", "uid", "UID", "uId"));
            if (card == null) card = s.find("cards", "idVid", r.s("idVid", "vID", "vId"));
            if (f == 64) return offline(s, r);
            if (f == 44) return ok(where(s.list("cards"), "idViCynelin", str(s.user(r, "user"), "id")));
            if (card == null) throw new Fail(23, "Thẻ không tồn tại");
            JsonObject w = s.wallet(r.s("idViCynelin", "viCynelin", "user"));
            // the card password: checkData / dataCheck = MD5(uID + TBTTId + password + timeRequest), as the card screens make it;
            // the face and voice screens send it with an empty password (the match on the device is their proof)
            String check = r.s("checkData", "dataCheck"), head = str(card, "uID") + r.s("TBTTId");
            if ((f == 35 || !check.isEmpty()) && !check.equalsIgnoreCase(md5(head + str(card, "password") + r.s("timeRequest")))
                    && !check.equalsIgnoreCase(md5(head + r.s("timeRequest"))))
                throw new Fail(3, "Mật khẩu thẻ không đúng");
            switch (f) {
                case 35:                                                     // card job query = card login
                    JsonObject res = card.deepCopy();
                    res.remove("password");
                    res.addProperty("tk", String.valueOf((long) num(card, "tk")));
                    res.addProperty("secssion", s.newSession(s.wallet(str(card, "idViCynelin")) != null ? s.wallet(str(card, "idViCynelin")) : card));
                    res.addProperty("timeRequest", System.currentTimeMillis());
                    return ok(res);
                case 36: {
                    JsonArray rows = new JsonArray();
                    long from = (long) r.d("timeFrom"), to = r.d("timeTo") == 0 ? Long.MAX_VALUE : (long) r.d("timeTo");
                    for (JsonElement e : s.list("transactions")) {
                        JsonObject tr = e.getAsJsonObject();
                        boolean mine = str(tr, "fromAcc").equals(str(card, "idVid")) || str(tr, "toAcc").equals(str(card, "idVid"));
                        if (mine && num(tr, "time") >= from && num(tr, "time") <= to)
                            rows.add(obj("idViCynelin", str(tr, "fromAcc").equals(str(card, "idVid")) ? str(tr, "toAcc") : str(tr, "fromAcc"), "trangThai", 1,
                                    "funcRequest", (int) num(tr, "funcId"), "maGiaoDich", str(tr, "maGiaoDich"), "number", num(tr, "amount"),
                                    "moTaXuLy", str(tr, "desc"), "timeConfirm", (long) num(tr, "time") / 1000, "timeCreate", (long) num(tr, "time"),
                                    "idVid", str(card, "idVid"), "totalPre", num(tr, "cardPre"), "totalFi", num(tr, "cardFi")));
                    }
                    JsonObject page = ok(slice(rows, (int) r.d("offset"), r.d("limit") == 0 ? 1000 : (int) r.d("limit")));
                    page.addProperty("totalMoney", num(card, "tk"));
                    return page;
                }
                case 57:                                                     // the card holder's details, as typed
                    if (!r.s("checkSumPass").equalsIgnoreCase(md5(str(card, "uID") + str(card, "idVid") + str(card, "password"))))
                        throw new Fail(3, "Mật khẩu thẻ không đúng");
                    for (String k : new String[]{"hoTen", "soCanCuoc", "diaChi", "dienThoai", "email", "tk", "maNuoc", "quocTich", "ngaySinh", "gioiTinh"})
                        if (!r.s(k).isEmpty()) card.addProperty(k, r.s(k));
                    return ok(null);
                case 29: case 32:                                            // link the card with a wallet
                    if (w == null) throw new Fail(2, "Tài khoản ví không tồn tại");
                    if (f == 29 && (r.s("token").isEmpty() || !r.s("checkSumPass").equalsIgnoreCase(md5(r.s("token") + SALT + str(card, "password")))))
                        throw new Fail(3, "Mật khẩu thẻ hoặc mã xác thực không đúng");
                    if (f == 29) s.checkAuth(w, r);
                    card.addProperty("idViCynelin", str(w, "id"));
                    return ok(card.get("idVid"));
                case 26:
                    card.remove("idViCynelin");
                    return ok(null);
                case 30: case 31: {                                          // wallet -> card, card -> wallet
                    if (w == null) throw new Fail(2, "Tài khoản ví không tồn tại");
                    s.checkAuth(w, r);
                    JsonObject tr = f == 30 ? cardMove(s, w, null, card, r.d("soTien"), r.s("noiDung"), f) : cardMove(s, null, card, w, r.d("soTien"), "Rút tiền thẻ về ví", f);
                    return ok(tr);
                }
                case 45:                                                     // pay from the card into a wallet
                    return ok(cardMove(s, null, card, w, r.d("soTien"), r.s("noiDung"), f));
                case 49: case 53:                                            // card -> bank account / card number
                    if (bankAccount(s, "", r.s("bankNumber"), r.s("cardNumber")) == null) throw new Fail(13, "Không tìm thấy tài khoản nhận");
                    return ok(cardMove(s, null, card, null, r.d("amount"), "Chuyển tới " + r.s("bankNumber", "cardNumber"), f));
                case 38: case 54:
                    card.addProperty("password", r.s("pass", "p"));
                    return ok(null);
                case 48: case 55:
                    card.add("dsHanMuc", r.b.get("dsHanMuc") == null ? r.b : r.b.get("dsHanMuc"));
                    if (r.b.has("hanMuc")) card.addProperty("hanMuc", r.d("hanMuc"));
                    return ok(card.get("dsHanMuc"));
                default:
                    throw new Fail(9, "Lệnh thẻ không được hỗ trợ");
            }
        });
        t.put(AUTH + "saoKeGiaoDichQR", r -> statement(s, r, true));
    }

    /** A wallet's statement (model.SaoKeDemo), newest first, in the time range asked; qrOnly: its QR payments. */
    static JsonObject statement(WalletServer s, Req r, boolean qrOnly) {
        JsonObject w = s.user(r, "phone", "user", "id");
        long from = (long) r.d("fromDate"), to = r.d("toDate") == 0 ? Long.MAX_VALUE : (long) r.d("toDate");
        JsonArray rows = new JsonArray();
        for (int i = s.list("transactions").size() - 1; i >= 0; i--) {
            JsonObject tr = s.list("transactions").get(i).getAsJsonObject();
            long time = (long) num(tr, "time");
            boolean out = str(tr, "fromAcc").equals(str(w, "id")), in = str(tr, "toAcc").equals(str(w, "id"));
            String[] bank = str(tr, "type").startsWith("BANK ") ? str(tr, "type").split(" ") : new String[]{"", "", ""};   // BANK <code> <account>
            if ((out || in) && time >= from && time <= to && (!qrOnly || str(tr, "type").startsWith("QR")))
                rows.add(obj("transTime", String.valueOf(time), "VMApp", 1,
                        "type", out ? 1 : 2, "fromAcc", str(tr, "fromAcc"), "toAcc", str(tr, "toAcc"), "amount", String.valueOf((long) num(tr, "amount")),
                        "nameBenefit", str(tr, "nameBenefit"), "bankShortName", bank[1], "bankAcc", bank[2], "transDesc", str(tr, "desc"), "feeAmount", 0,
                        "totalAmount", num(tr, "amount"), "totalAmountToAcc", num(tr, "amount"), "maGiaoDich", str(tr, "maGiaoDich")));
        }
        return ok(obj("total", rows.size(), "userbalance", String.valueOf((long) num(w, "balance")), "username", str(w, "name"),
                "transactionList", slice(rows, (int) r.d("start"), r.d("limit") == 0 ? 1000 : (int) r.d("limit")),
                "promotionStatus", false, "promotionTotal", num(w, "promotionTotal")));
    }

    /** The salt the app puts in a card link's checkSumPass, MD5(token + salt + card password). */
    static final String SALT = "CHECKSUM_SALT_PLACEHOLDER";

    /**
     * funcId 64: card payments the phone saved while offline, AES-encrypted (VMEncrypt) under the offline-device key.
     * Each row whose card password and checksum hold moves the money from its card, once; a row sent again is skipped.
     */
    static JsonObject offline(WalletServer s, Req r) throws Exception {
        String key = s.setting("adadss.keyMaHoaOfflineDevice");
        javax.crypto.SecretKeyFactory kf = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] raw = kf.generateSecret(new javax.crypto.spec.PBEKeySpec(key.toCharArray(), key.getBytes(), 10, 128)).getEncoded();
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(raw, "AES"), new javax.crypto.spec.IvParameterSpec("8119745113154120".getBytes()));
        JsonObject in = GSON.fromJson(new String(c.doFinal(java.util.Base64.getDecoder().decode(r.s("text"))), java.nio.charset.StandardCharsets.UTF_8), JsonObject.class);
        JsonArray done = new JsonArray();
        if (!s.st.has("offline")) s.st.add("offline", new JsonArray());
        for (JsonElement e : in.getAsJsonArray("items")) {
            JsonObject it = e.getAsJsonObject();
            JsonObject card = s.find("cards", "uID", str(it, "uId"));
            if (card == null || !str(it, "idVid").equalsIgnoreCase(str(card, "idVid"))) throw new Fail(23, "Thẻ không tồn tại");
            String pass = md5(str(card, "uID") + str(card, "idVid") + str(card, "password"));
            if (!pass.equalsIgnoreCase(str(it, "checkSumPass"))
                    || !md5(str(it, "uId") + str(it, "moneyTo") + (long) num(it, "money") + (long) num(it, "timeCreate") + str(it, "checkSumPass")).equalsIgnoreCase(str(it, "checkSum")))
                throw new Fail(3, "Mật khẩu thẻ không đúng");
            if (s.find("offline", "checkSum", str(it, "checkSum")) != null) continue;
            Object to = num(it, "kieuChuyenTien") == 0 ? s.wallet(str(it, "moneyTo")) : bankAccount(s, str(it, "codePay"), str(it, "moneyTo"), "");
            if (to == null) throw new Fail(13, "Không tìm thấy tài khoản nhận");
            done.add(cardMove(s, null, card, to instanceof JsonObject && ((JsonObject) to).has("phone") ? to : null, num(it, "money"), str(it, "content"), 64));
            s.list("offline").add(it);
        }
        return ok(done);
    }

    /** Money from a wallet or a card (its "tk") to a wallet, a card or outside (null), in the statement. */
    static JsonObject cardMove(WalletServer s, JsonObject fromW, JsonObject fromCard, Object to, double amount, String desc, int funcId) {
        JsonObject toW = to instanceof JsonObject && ((JsonObject) to).has("phone") ? (JsonObject) to : null, toCard = to != null && toW == null ? (JsonObject) to : null;
        JsonObject card = fromCard != null ? fromCard : toCard;
        double pre = num(card, "tk");
        if (fromCard != null) {
            if (amount <= 0 || num(fromCard, "tk") < amount) throw new Fail(5, "Số dư thẻ không đủ để thực hiện giao dịch");
            fromCard.addProperty("tk", num(fromCard, "tk") - amount);
        }
        JsonObject tr = s.move(fromW, toW, amount, desc, "VID");
        if (toCard != null) toCard.addProperty("tk", num(toCard, "tk") + amount);
        tr.addProperty("cardPre", pre);
        tr.addProperty("cardFi", num(card, "tk"));
        if (fromCard != null) tr.addProperty("fromAcc", str(fromCard, "idVid"));
        if (toCard != null) tr.addProperty("toAcc", str(toCard, "idVid"));
        tr.addProperty("funcId", toCard != null ? 482 : funcId);          // money into a card: the code the app reads as money in
        return tr;
    }

    /** A citizen-card QR: number|name|birth ddMMyyyy|gender|address|issue date ddMMyyyy, from the wallet's profile. */
    static String cccd(JsonObject w) {
        if (w == null || str(w, "idCard").isEmpty()) throw new Fail(13, "Ví chưa có thông tin căn cước công dân");
        String[] home = str(w, "home").split("___");
        String[] birth = str(w, "birthday").split("-"), issued = str(w, "dateIdCard").split("-");
        return String.join("|", str(w, "idCard"), str(w, "name"), birth.length == 3 ? birth[2] + birth[1] + birth[0] : "",
                home.length > 1 && home[1].equals("gt:0") ? "Nữ" : "Nam", str(w, "home"), issued.length == 3 ? issued[2] + issued[1] + issued[0] : "");
    }

    /** EMVCo TLV (two-digit tag, two-digit length), or null when data is not one. */
    static Map<String, String> emv(String data) {
        Map<String, String> out = new java.util.LinkedHashMap<>();
        int i = 0;
        while (i < data.length()) {
            if (i + 4 > data.length() || !data.substring(i, i + 4).matches("\\d{4}")) return null;
            int n = Integer.parseInt(data.substring(i + 2, i + 4));
            if (i + 4 + n > data.length()) return null;
            out.put(data.substring(i, i + 2), data.substring(i + 4, i + 4 + n));
            i += 4 + n;
        }
        return out.isEmpty() ? null : out;
    }

    /** The app's list form "[url, url]" of stored image names. */
    static String images(WalletServer s, Req r, JsonArray names) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (names != null) for (JsonElement e : names) out.add(s.url(r, V + "media/getImage?id=" + e.getAsString()));
        return out.toString();
    }

    static JsonArray where(JsonArray a, String field, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement e : a) if (str(e.getAsJsonObject(), field).equalsIgnoreCase(value)) out.add(e);
        return out;
    }

    static JsonObject bankAccount(WalletServer s, String bank, String number, String card) {
        for (JsonElement e : s.list("bankAccounts")) {
            JsonObject a = e.getAsJsonObject();
            boolean bankOk = bank.isEmpty() || bank.equalsIgnoreCase(str(a, "bank")) || bank.matches("\\d+");   // a numeric Bank.CODE is not checked
            if (!card.isEmpty() ? card.equals(str(a, "card")) : number.equals(str(a, "number")) && bankOk)
                return a;
        }
        return null;
    }

    /** The saved-list type of each bill service (the bill screens' saved lists), and the notice service of types 16, 29, 12. */
    static final Map<String, Integer> BILL_TYPES = Map.of("DIEN", 16, "NUOC", 29, "INTERNET", 18, "TRUYENHINH", 17, "DIENTHOAI", 12);
    static final Map<Integer, Integer> NOTICE_SERVICES = Map.of(16, 1, 29, 2, 12, 3);

    /** A wallet transfer, a bill or a top-up paid (a bank transfer when asked, "isTKLuu") becomes a saved entry of the payer, a bill once per code. */
    static void saveAccUsed(WalletServer s, JsonObject owner, Req r, int type) {
        if (type == 0 || type == 2 && !r.s("isTKLuu").equals("true")) return;
        JsonObject a = r.b.deepCopy();
        for (String k : new String[]{"token", "otpConfirm", "OtpConfirm", "pubKey", "cerInfor", "vaulePKI"}) a.remove(k);
        String code = r.s("maKhachHang", "maThueBao", "soDienThoai", "cellphoneNumber", "taiKhoan");
        if (type > 2) {
            a.addProperty("maKhachHang", code);
            for (int i = s.list("accUsed").size() - 1; i >= 0; i--) {
                JsonObject o = s.list("accUsed").get(i).getAsJsonObject();
                if (str(o, "phoneOwner").equals(str(owner, "id")) && num(o, "type") == type && str(o, "maKhachHang").equals(code)) s.list("accUsed").remove(i);
            }
        }
        a.addProperty("id", s.newId("AU"));
        a.addProperty("phoneOwner", str(owner, "id"));
        a.addProperty("type", type);
        s.list("accUsed").add(a);
    }

    static void notify(WalletServer s, JsonObject to, String title, String text, JsonObject tr) {
        // typeShow 0: a notice only (PushDetailActivity offers a transfer back for 1, a loan request)
        s.push(to, "alert", title, "alertContent", text, "sender", str(tr, "fromAcc"), "typeShow", 0, "idShow", str(tr, "maGiaoDich"));
    }

    /** An amount as the app writes it: 356000 -> "356.000". */
    static String vnd(double amount) { return String.format(java.util.Locale.US, "%,d", (long) amount).replace(',', '.'); }

    static JsonObject message(WalletServer s, String id) {
        for (JsonElement e : s.list("messages")) if (str(e.getAsJsonObject().getAsJsonObject("aps"), "alertId").equals(id)) return e.getAsJsonObject();
        throw new Fail(20, "Tin nhắn không tồn tại");
    }

    static boolean typeIn(WalletServer s, int phanLoai, int typeShow) {
        for (JsonElement e : s.list("phanLoai")) {
            JsonObject p = e.getAsJsonObject();
            if (num(p, "phanLoai") == phanLoai) for (JsonElement x : p.getAsJsonArray("dsTypeShow")) if (x.getAsInt() == typeShow) return true;
        }
        return false;
    }

    static java.util.List<String> ids(JsonObject b) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String k : b.keySet()) {
            JsonElement e = b.get(k);
            if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.isJsonPrimitive() ? x.getAsString() : str(x.getAsJsonObject(), "alertId"));
        }
        if (out.isEmpty() && !str(b, "alertId").isEmpty()) out.add(str(b, "alertId"));
        return out;
    }

    static JsonObject book(WalletServer s, Req r) {
        JsonObject b = s.find("books", "maGiaoDich", r.s("maGiaoDich"));
        if (b == null && !r.s("soSoTietKiem").isEmpty()) b = s.find("books", "soSoTietKiem", r.s("soSoTietKiem"));
        if (b == null || !str(b, "user").equals(str(s.user(r, "user"), "id"))) throw new Fail(21, "Sổ tiết kiệm không tồn tại");
        return b;
    }

    static double rate(WalletServer s, String bank, String term) {
        for (JsonElement e : s.st.getAsJsonObject("savingsRates").getAsJsonArray("danhSach")) {
            JsonObject b = e.getAsJsonObject();
            if (str(b, "maNganHang").equalsIgnoreCase(bank))
                for (JsonElement k : b.getAsJsonArray("kyHan")) if (str(k.getAsJsonObject(), "maKyHan").equals(term)) return num(k.getAsJsonObject(), "laiSuat");
        }
        return 0;
    }

    /** Approves (money moves from the company wallet to the receiver) or cancels each transaction of dsGiaoDich. */
    static JsonObject decide(WalletServer s, Req r, boolean approve) {
        JsonObject approver = s.user(r, "user");
        java.util.List<JsonObject> txs = new java.util.ArrayList<>();
        JsonElement ds = r.b.get("dsGiaoDich");
        if (ds != null && ds.isJsonArray()) for (JsonElement e : ds.getAsJsonArray()) txs.add(companyTx(s, e.getAsString()));
        else txs.add(companyTx(s, r.s("maGiaoDich")));
        // trangThai as the app reads it: 1 waiting, 2 expired, 3 cancelled, any other value approved (4 here)
        for (JsonObject tx : txs) if (num(tx, "trangThai") != 1) throw new Fail(18, "Giao dịch " + str(tx, "maGiaoDich") + " đã được xử lý");
        if (approve) s.checkAuth(approver, r);
        for (JsonObject tx : txs) {
            if (approve) {
                JsonObject from = s.wallet(str(tx, "companyCode"));
                if (from == null) from = s.wallet(str(tx, "userLap"));
                if (num(tx, "funcId") != 430) s.move(from, s.wallet(str(tx, "toAcc")), num(tx, "soTien"), str(tx, "noiDungHienThi"), "COMPANY");
                else for (JsonElement e : com.google.gson.JsonParser.parseString(str(tx, "fullInput")).getAsJsonObject().getAsJsonArray("dsGiaoDich")) {   // a batch: each row
                    JsonObject g = e.getAsJsonObject().getAsJsonObject("giaoDich");
                    s.move(from, s.wallet(str(g, "toAcc")), num(g, "amount"), str(g, "content"), "COMPANY");
                }
            } else {
                tx.addProperty("lyDoDuyetThatBai", r.s("lyDoDuyetThatBai"));
            }
            tx.addProperty("trangThai", approve ? 4 : 3);
            tx.addProperty("userDuyet", str(approver, "id"));
            tx.addProperty("nameDuyet", str(approver, "name"));
            tx.addProperty("thoiGianDuyet", System.currentTimeMillis());
        }
        return ok(txs.size());
    }

    static JsonObject companyTx(WalletServer s, String code) {
        JsonObject tx = s.find("companyTransactions", "maGiaoDich", code);
        if (tx == null) throw new Fail(22, "Giao dịch không tồn tại");
        return tx;
    }

    /** reg: a recurring bill notice for a customer code (on); reject: the notice of that id off, or (the saved list sends the wallet's id) all of the wallet's. */
    static JsonObject regNotice(WalletServer s, Req r, int state) {
        JsonObject w = s.user(r, "user");
        s.checkAuth(w, r);
        if (state == 0) {
            java.util.List<JsonObject> off = new java.util.ArrayList<>();
            for (JsonElement e : s.list("notices")) {
                JsonObject n = e.getAsJsonObject();
                if (str(n, "user").equals(str(w, "id")) && (str(n, "id").equals(r.s("id")) || r.s("id").equals(str(w, "id")) && num(n, "trangThai") == 1)) off.add(n);
            }
            if (off.isEmpty()) throw new Fail(15, "Không tìm thấy thông báo hoá đơn");
            for (JsonObject n : off) n.addProperty("trangThai", 0);
            return msg(1, "Đã huỷ nhận thông báo hoá đơn", off.get(0));
        }
        JsonObject n = notice(s, str(w, "id"), r.s("maKhachHang"));
        if (n == null) {
            n = obj("id", s.newId("TB"), "user", str(w, "id"), "maKhachHang", r.s("maKhachHang"), "maDichVu", (int) r.d("maDichVu"),
                    "kieuThanhToan", (int) r.d("kieuThanhToan"), "time", System.currentTimeMillis(), "VMApp", 1, "typeAuthenticate", (int) r.d("typeAuthenticate"));
            s.list("notices").add(n);
        }
        n.addProperty("trangThai", 1);
        return msg(1, "Đã đăng ký nhận thông báo hoá đơn", n);
    }

    static JsonObject notice(WalletServer s, String user, String maKhachHang) {
        for (JsonElement e : s.list("notices"))
            if (str(e.getAsJsonObject(), "user").equals(user) && str(e.getAsJsonObject(), "maKhachHang").equals(maKhachHang)) return e.getAsJsonObject();
        return null;
    }

}
