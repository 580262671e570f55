/*
 * Splits a text of nested tag–length–value fields into an ObjectVietQR holding a bin, an account
 * number (soTK), a donViCNTT value, an amount (soTien) and a description (noiDung). Each field is
 * two ID characters, two length digits, then that many value characters. The top-level fields are
 * read in a fixed order by cutting them off the front of a working string. The third field and the
 * ID 62 field are opened up by the same steps on their own content. Any parse error stops the
 * work, and the object comes back with only the fields set so far.
 */
package com.cynelin.vivimass.common

import com.cynelin.vivimass.model.ObjectVietQR

/**
 * Stateless object: each call builds its own result, so calls share no parsing state.
 */
object PhanTichQRCode {
    /**
     * Field positions are fixed: only IDs 54 and 62 are checked, and every other field is taken by
     * its place in the sequence, not by its ID.
     */
    fun phanTich(qrCode: String): ObjectVietQR {
        // Created before the try so that a failure partway still returns whatever fields were
        // assigned.
        val result = ObjectVietQR();

        try {
            // Cursor over the unread tail: each top-level block reads the field at the front and
            // then reassigns data to what follows it.
            var data = qrCode;

            // Mỗi trường gồm: ID (2 ký tự), SIZE (2 ký tự), VALUE (SIZE ký tự)

            // Trường thứ nhất: version
            var aaaCode = data.substring(0, 2);
            // Worked example with the input "0003ABC01…": the code is "00", this tail is
            // "03ABC01…", the length is "03", the content is "ABC" and data becomes "01…".
            val aaaLengthTmp1 = data.substring(2);
            val aaaLength = aaaLengthTmp1.substring(0, 2);
            val aaaValueTmp1 = aaaLengthTmp1.substring(2);
            // The length is always two decimal digits, so a value holds at most 99 characters; a
            // non-digit length makes toInt throw and ends parsing through the catch.
            val aaaContent = aaaValueTmp1.substring(0, aaaLength.toInt());
            data = aaaValueTmp1.substring(aaaLength.toInt());

            VMLog.d("qrdebug", "aaaCode: $aaaCode");
            VMLog.d("qrdebug", "aaaLength: $aaaLength");
            VMLog.d("qrdebug", "aaaContent: $aaaContent");

            // Trường thứ hai: phương thức khởi tạo điểm
            var bbbCode = data.substring(0, 2);
            val bbbLengthTmp1 = data.substring(2);
            val bbbLength = bbbLengthTmp1.substring(0, 2);
            val bbbValueTmp1 = bbbLengthTmp1.substring(2);
            val bbbContent = bbbValueTmp1.substring(0, bbbLength.toInt());
            data = bbbValueTmp1.substring(bbbLength.toInt());

            VMLog.d("qrdebug", "-----------------------------------")
            VMLog.d("qrdebug", "bbbCode: $bbbCode");
            VMLog.d("qrdebug", "bbbLength: $bbbLength");
            VMLog.d("qrdebug", "bbbContent: $bbbContent");

            // Trường thứ ba: thông tin người nhận, gồm các trường con
            var cccCode = data.substring(0, 2);
            val cccLengthTmp1 = data.substring(2);
            val cccLength = cccLengthTmp1.substring(0, 2);
            val cccValueTmp1 = cccLengthTmp1.substring(2);
            // This content is itself a sequence of fields and is parsed below without touching
            // data, which already points past the whole third field.
            val cccContent = cccValueTmp1.substring(0, cccLength.toInt());
            data = cccValueTmp1.substring(cccLength.toInt());

            VMLog.d("qrdebug", "-----------------------------------")
            VMLog.d("qrdebug", "cccCode: $cccCode");
            VMLog.d("qrdebug", "cccLength: $cccLength");
            VMLog.d("qrdebug", "cccContent: $cccContent");

                    // Trường con thứ nhất
                    var cccCode1 = cccContent.substring(0, 2);
                    // Sub-fields are cut from cccContent, not from data, so a bad length here
                    // cannot move the top-level cursor.
                    val cccLengthTmp2 = cccContent.substring(2);
                    val cccLength1 = cccLengthTmp2.substring(0, 2);
                    val cccValueTmp2 = cccLengthTmp2.substring(2);
                    val cccContent1 = cccValueTmp2.substring(0, cccLength1.toInt());
                    // The remainder after the first sub-field is where the second sub-field
                    // starts.
                    val cccContentTmp1 = cccValueTmp2.substring(cccLength1.toInt());

                    VMLog.d("qrdebug", "-----------------------------------")
                    VMLog.d("qrdebug", "cccCode1: $cccCode1")
                    VMLog.d("qrdebug", "cccLength1: $cccLength1")
                    VMLog.d("qrdebug", "cccContent1: $cccContent1")

                    // Trường con thứ hai: chứa BIN và số tài khoản
                    var cccCode2 = cccContentTmp1.substring(0, 2);
                    val cccLengthTmp3 = cccContentTmp1.substring(2);
                    val cccLength2 = cccLengthTmp3.substring(0, 2);
                    val cccValueTmp3 = cccLengthTmp3.substring(2);
                    // The second sub-field's content is nested one level deeper and holds two more
                    // fields: the first goes to bin and the second to soTK.
                    val cccContent2 = cccValueTmp3.substring(0, cccLength2.toInt());
                    val cccContentTmp2 = cccValueTmp3.substring(cccLength2.toInt());

                    VMLog.d("qrdebug", "-----------------------------------")
                    VMLog.d("qrdebug", "cccCode2: $cccCode2");
                    VMLog.d("qrdebug", "cccLength2: $cccLength2");
                    VMLog.d("qrdebug", "cccContent2: $cccContent2");

                            // BIN
                            var cccCode2a = cccContent2.substring(0, 2);
                            val cccLengthTmp4 = cccContent2.substring(2);
                            val cccLength2a = cccLengthTmp4.substring(0, 2);
                            val cccValueTmp4 = cccLengthTmp4.substring(2);
                            val cccContent2a = cccValueTmp4.substring(0, cccLength2a.toInt());
                            // The tail after the first nested field is where the account-number
                            // field starts.
                            val cccContent2Tmp2 = cccValueTmp4.substring(cccLength2a.toInt());

                            VMLog.d("qrdebug", "-----------------------------------")
                            VMLog.d("qrdebug", "cccCode2a: $cccCode2a");
                            VMLog.d("qrdebug", "cccLength2a: $cccLength2a");
                            VMLog.d("qrdebug", "cccContent2a: $cccContent2a");
                            result.bin = cccContent2a

                            // Số tài khoản
                            var cccCode2b = cccContent2Tmp2.substring(0, 2);
                            val cccLengthTmp5 = cccContent2Tmp2.substring(2);
                            val cccLength2b = cccLengthTmp5.substring(0, 2);
                            val cccValueTmp5 = cccLengthTmp5.substring(2);
                            val cccContent2b = cccValueTmp5.substring(0, cccLength2b.toInt());
                            // Any fields after these two inside the second sub-field are not read.
                            val cccContent2Tmp3 = cccValueTmp5.substring(cccLength2b.toInt());

                            VMLog.d("qrdebug", "-----------------------------------")
                            VMLog.d("qrdebug", "cccCode2b: $cccCode2b");
                            VMLog.d("qrdebug", "cccLength2b: $cccLength2b");
                            VMLog.d("qrdebug", "cccContent2b: $cccContent2b");
                            result.soTK = cccContent2b

                    // Trường con thứ ba: đơn vị
                    var cccCode2c = cccContentTmp2.substring(0, 2);
                    // Reads from cccContentTmp2, the part of cccContent after the second
                    // sub-field, so this is a sibling of the second sub-field and is not inside
                    // it.
                    val cccLengthTmp6 = cccContentTmp2.substring(2);
                    val cccLength2c = cccLengthTmp6.substring(0, 2);
                    val cccValueTmp6 = cccLengthTmp6.substring(2);
                    val cccContent2c = cccValueTmp6.substring(0, cccLength2c.toInt());
                    val cccContentTmp6 = cccValueTmp6.substring(cccLength2c.toInt());

                    VMLog.d("qrdebug", "-----------------------------------")
                    VMLog.d("qrdebug", "cccCode2c: $cccCode2c");
                    VMLog.d("qrdebug", "cccLength2c: $cccLength2c");
                    VMLog.d("qrdebug", "cccContent2c: $cccContent2c");
                    result.donViCNTT = cccContent2c

            // Trường tiếp theo
            var dddCode = data.substring(0, 2);
            // Taken unconditionally as the field after the third one, whatever its ID, and only
            // logged.
            val dddLengthTmp1 = data.substring(2);
            val dddLength = dddLengthTmp1.substring(0, 2);
            val dddValueTmp1 = dddLengthTmp1.substring(2);
            val dddContent = dddValueTmp1.substring(0, dddLength.toInt());
            data = dddValueTmp1.substring(dddLength.toInt());

            VMLog.d("qrdebug", "-----------------------------------")
            VMLog.d("qrdebug", "dddCode: $dddCode");
            VMLog.d("qrdebug", "dddLength: $dddLength");
            VMLog.d("qrdebug", "dddContent: $dddContent");

            // ID: 54 - số tiền (chỉ đọc khi có)
            var fffCode = data.substring(0, 2);
            // Optional: when the next ID is not "54", data is not advanced, so the block below
            // reads that same field instead. If data has fewer than two characters left, substring
            // throws and soTien and noiDung stay unset.
            if (fffCode == "54") {
                val fffLengthTmp1 = data.substring(2);
                val fffLength = fffLengthTmp1.substring(0, 2);
                val fffValueTmp1 = fffLengthTmp1.substring(2);
                val fffContent = fffValueTmp1.substring(0, fffLength.toInt());
                data = fffValueTmp1.substring(fffLength.toInt());

                VMLog.d("qrdebug", "-----------------------------------")
                VMLog.d("qrdebug", "fffCode: $fffCode");
                VMLog.d("qrdebug", "fffLength: $fffLength");
                VMLog.d("qrdebug", "fffContent: $fffContent");
                result.soTien = fffContent.toDouble()
            }

            // Trường tiếp theo
            var gggCode = data.substring(0, 2);
            // Read unconditionally, so exactly one field is expected between the amount (or ddd
            // when 54 is absent) and the ID 62 field.
            val gggLengthTmp1 = data.substring(2);
            val gggLength = gggLengthTmp1.substring(0, 2);
            val gggValueTmp1 = gggLengthTmp1.substring(2);
            val gggContent = gggValueTmp1.substring(0, gggLength.toInt());
            data = gggValueTmp1.substring(gggLength.toInt());

            VMLog.d("qrdebug", "-----------------------------------")
            VMLog.d("qrdebug", "gggCode: $gggCode");
            VMLog.d("qrdebug", "gggLength: $gggLength");
            VMLog.d("qrdebug", "gggContent: $gggContent");

            // ID: 62 - thông tin bổ sung, trường con đầu tiên là nội dung chuyển
            var hhhCode = data.substring(0, 2);
            // Also optional: with any other ID the method returns without setting noiDung.
            if (hhhCode == "62") {
                val hhhLengthTmp1 = data.substring(2);
                val hhhLength = hhhLengthTmp1.substring(0, 2);
                val hhhValueTmp1 = hhhLengthTmp1.substring(2);
                val hhhContent = hhhValueTmp1.substring(0, hhhLength.toInt());
                data = hhhValueTmp1.substring(hhhLength.toInt());

                VMLog.d("qrdebug", "-----------------------------------")
                VMLog.d("qrdebug", "hhhCode: $hhhCode");
                VMLog.d("qrdebug", "hhhLength: $hhhLength");
                VMLog.d("qrdebug", "hhhContent: $hhhContent");

                // Nội dung chuyển
                var hhhCode1 = hhhContent.substring(0, 2);
                // Only the first sub-field inside ID 62 is read; the rest of hhhContent is
                // ignored.
                val hhhLengthTmp2 = hhhContent.substring(2);
                val hhhLength1 = hhhLengthTmp2.substring(0, 2);
                val hhhValueTmp2 = hhhLengthTmp2.substring(2);
                val hhhContent1 = hhhValueTmp2.substring(0, hhhLength1.toInt());
                val hhhContentTmp1 = hhhValueTmp2.substring(hhhLength1.toInt());

                VMLog.d("qrdebug", "-----------------------------------")
                VMLog.d("qrdebug", "hhhCode1: $hhhCode1");
                VMLog.d("qrdebug", "hhhLength1: $hhhLength1");
                VMLog.d("qrdebug", "hhhContent1: $hhhContent1");
                result.noiDung = hhhContent1
            }
        } catch (e: Exception) {
            // Dữ liệu sai định dạng: trả về phần đã đọc được
        }
        // Returns one object in every case; on malformed input it holds only the fields assigned
        // before the first exception.
        return result;
    }
}
