/*
 * Shows a fixed list of discount codes parsed from an embedded JSON array, plus four promotional
 * images loaded with Glide, and hands the chosen code back to the activity that started it.
 * onCreate inflates the layout, then initUI parses KM_VNPAY with Gson into listHangHoaDichVu and
 * builds the adapter over that list. It also wires the RecyclerView, image loading and tap
 * handlers. Tapping a row returns RESULT_OK with the item as text and finishes. Tapping an image
 * opens DialogZoomQR on the same URL that filled it.
 */
package com.cynelin.vivimass.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cynelin.vivimass.R
import com.cynelin.vivimass.adapter.MaGiamGiaVNPAYAdapter
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.dialog.DialogZoomQR
import com.cynelin.vivimass.model.ObjectMaKMVNPay
import com.cynelin.vivimass.widget.OnItemClick
import kotlinx.android.synthetic.main.activity_ma_giam_gia_vnpay.*

class GiaodienMaGiamGiaVNPAY : BaseActivity() {

    // A JSON array of nine objects, each with the keys maKM, donviApDung, uuDai and soluot. Gson
    // fills ObjectMaKMVNPay from these keys, so a key renamed here or in the model leaves that
    // field unset instead of failing.
    val KM_VNPAY = "[\n" +
            "  {\n" +
            "    \"maKM\": \"QR10\",\n" +
            "    \"donviApDung\": \"FPT Play, PlayTV\",\n" +
            "    \"uuDai\": \"Giảm 10% tổng hóa đơn, tối đa không quá 200.000đ\",\n" +
            "    \"soluot\": \"01 lượt khuyến mãi/ ngày/ đơn vị\"\n" +
            "  },\n" +
            "  {\n" +
            "    \"maKM\": \"VNPAY10\",\n" +
            "    \"donviApDung\": \"An Phước, Canifa, Kowil (Owen, Winny, O.Jeán), John Henry T.M.G, Anamai Bonjour, Vietmank, Chef Mama's, Sườn cây, Chang Kang Kung, Mr. Park, Gemini coffee, Trung Nguyên Legend, Taxi Mai Linh.\",\n" +
            "    \"uuDai\": \"Giảm 10% tổng hóa đơn, tối đa không quá 200.000đ\",\n" +
            "    \"soluot\": \"01 lượt khuyến mãi/tuần/ đơn vị\"\n" +
            "  },\n" +
            "  {\n" +
            "    \"maKM\": \"VNPAYLIXI\",\n" +
            "    \"donviApDung\": \"GenViet, Yody, Ngân Hà (Owen, Ojeans, Winny), Bata, JM Dress Design, Tokyolife, Format, Eva De Eva, Lamer Fashion, Son Kim Mode, 20 Again, Swiss Watch, Torano Fashion, Twentyfive, Shop & Go, AeonÉhop, Kudos, Mattana. Và rất nhiều đơn vị khác. Xem file đính kèm dưới đây.\",\n" +
            "    \"uuDai\": \"Giảm 10% tổng hóa đơn, tối đa không quá 200.000đ\",\n" +
            "    \"soluot\": \"01 lượt khuyến mãi/tuần/ đơn vị\"\n" +
            "  },\n" +
            "  {\n" +
            "    \"maKM\": \"VNPAYQR5\",\n" +
            "    \"donviApDung\": \"Phong Vũ, FPT Shop, Top & Top, PDS365\",\n" +
            "    \"uuDai\": \"Giảm 5% tổng hóa đơn, tối đa không quá 500.000đ\",\n" +
            "    \"soluot\": \"01 lượt khuyến mãi/tháng/ đơn vị\"\n" +
            "  },\n" +
            "  {\n" +
            "    \"maKM\": \"VNPAY300\",\n" +
            "    \"donviApDung\": \"CellphoneS, Di Động Việt\",\n" +
            "    \"uuDai\": \"Giảm 300.000đ/ tổng hóa đơn có giá trị từ 5.000.000đ trở lên\",\n" +
            "    \"soluot\": \"01 lượt khuyến mãi/đơn vị/chương trình đến hết 30/04/2019\"\n" +
            "  },\n" +
            "  {\n" +
            "    \"maKM\": \"VNPAYP30\",\n" +
            "    \"donviApDung\": \"CellphoneS\",\n" +
            "    \"uuDai\": \"Giảm 500.000đ/ tổng hóa đơn có giá trị từ 15.000.000đ trở lên. Áp dụng cho dòng sản phẩm điện thoại Huawei P30.\",\n" +
            "    \"soluot\": \"01 lượt khuyến mãi/chương trình đến hết 30/04/2019\"\n" +
            "  },\n" +
            "  {\n" +
            "    \"maKM\": \"VNPAYCF\",\n" +
            "    \"donviApDung\": \"Phúc Long Coffee & Tea, Món Huế, Feeling tea\",\n" +
            "    \"uuDai\": \"Giảm 20% tổng hóa đơn, tối đa không quá 20.000đ\",\n" +
            "    \"soluot\": \"01 lượt khuyến mãi/ ngày/ đơn vị\"\n" +
            "  },\n" +
            "  {\n" +
            "    \"maKM\": \"VNPAY20\",\n" +
            "    \"donviApDung\": \"Trà sữa Alley Và rất nhiều đơn vị khác, Xem chi tiết dưới đây\",\n" +
            "    \"uuDai\": \"Giảm 20% tổng hóa đơn, tối đa không quá 20.000đ\",\n" +
            "    \"soluot\": \"01 lượt khuyến mãi/ tuần/ đơn vị\"\n" +
            "  },\n" +
            "  {\n" +
            "    \"maKM\": \"VNPAYSOYA\",\n" +
            "    \"donviApDung\": \"Soya Gaden\",\n" +
            "    \"uuDai\": \"Giảm 30% tổng hóa đơn, tối đa không quá 30.000đ\",\n" +
            "    \"soluot\": \"01 lượt khuyến mãi/ ngày/ đơn vị\"\n" +
            "  }\n" +
            "]"
    // initUI replaces this with the parsed list before the adapter is built. The row click handler
    // reads this property by position, so it must stay the list the adapter shows.
    var listHangHoaDichVu = ArrayList<ObjectMaKMVNPay>()
    var maGiamGiaVNPAYAdapter: MaGiamGiaVNPAYAdapter? = null

    // Each URL serves two purposes: Glide loads it into the matching imvKM view, and the tap
    // handler passes it to DialogZoomQR. The thumbnail and the zoomed image therefore always
    // match.
    val linkImage1 = "https://vnpayment.vnpay.vn/Uploads/cmsimages/QR10%2C%20CF%2C%2020-01.jpg"
    val linkImage2 = "https://vnpayment.vnpay.vn/Uploads/cmsimages/VNPAY10-01(3).jpg"
    val linkImage3 = "https://vnpayment.vnpay.vn/Uploads/cmsimages/VNPAYLIXI-01(3).jpg"
    val linkImage4 = "https://vnpayment.vnpay.vn/Uploads/cmsimages/VNPAYQR5-01(1).jpg"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ma_giam_gia_vnpay)
        initUI()
    }

    private fun initUI() {
        val gson = Gson()
        // The anonymous TypeToken subclass keeps the generic element type at runtime. Without it
        // Gson could not know to build ObjectMaKMVNPay items.
        var type = object : TypeToken<ArrayList<ObjectMaKMVNPay>>() {}.type
        listHangHoaDichVu = gson.fromJson(KM_VNPAY, type)
        maGiamGiaVNPAYAdapter = MaGiamGiaVNPAYAdapter(this, listHangHoaDichVu, object : OnItemClick{
            override fun onItemClick(pos: Int) {
                val intent = Intent()
                // The extra holds the string from ObjectMaKMVNPay.toString, not the object itself.
                // The receiver reading MA_KM_RESULT_DATA must understand that string format.
                intent.putExtra(GiaodienVNPayQR.MA_KM_RESULT_DATA, listHangHoaDichVu.get(pos).toString())
                setResult(Activity.RESULT_OK, intent)
                finish()
            }

            override fun onDeleteItem(pos: Int) {

            }

        })

        // Leaves through onBackPressed without calling setResult, so the caller gets
        // RESULT_CANCELED and no data.
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener {
            onBackPressed()
        }

        mRecyclerView?.layoutManager = LinearLayoutManager(this)
        // Turns off nested scrolling so the list does not scroll separately from the layout around
        // it.
        ViewCompat.setNestedScrollingEnabled(mRecyclerView, false)
        mRecyclerView?.adapter = maGiamGiaVNPAYAdapter
        Glide.with(this).load(linkImage1).into(imvKM1)
        Glide.with(this).load(linkImage2).into(imvKM2)
        Glide.with(this).load(linkImage3).into(imvKM3)
        Glide.with(this).load(linkImage4).into(imvKM4)

        // All four handlers follow the same pattern: each image view reopens its own URL full-size
        // in DialogZoomQR.
        imvKM1.setOnClickListener {
            DialogZoomQR(this, linkImage1).show()
        }
        imvKM2.setOnClickListener {
            DialogZoomQR(this, linkImage2).show()
        }
        imvKM3.setOnClickListener {
            DialogZoomQR(this, linkImage3).show()
        }
        imvKM4.setOnClickListener {
            DialogZoomQR(this, linkImage4).show()
        }
    }
}
