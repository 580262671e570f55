/*
 * Shows a full-screen details dialog for a VID card, built from a JSON string passed in the
 * fragment arguments. After the view exists, initUI parses that string with Gson into an
 * ObjectResultHoiCongViec and fills the personal, business and balance fields through
 * setDataDoanhNghiep, setDataInfo and setSoTien. It also fills three RecyclerViews: one for a
 * money log cut into fixed-width strings, one for pending payments and one for notifications. The
 * adapters share the fragment's ArrayList fields by reference, so onSuccess can clear and refill
 * those lists and then call notifyDataSetChanged to refresh the screen with a new result.
 */
package com.cynelin.vivimass.dialog

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cynelin.nxplib.NxpCynelinUtil
import com.cynelin.vivimass.R
import com.cynelin.vivimass.activity.ChangeVIDInfomationActivity
import com.cynelin.vivimass.activity.ChiTietChoThanhToanActivity
import com.cynelin.vivimass.activity.ChiTietThongBaoVIdActivity
import com.cynelin.vivimass.activity.DanhSachThongBaoActivity
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.model.VIDObjectModel
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.CynelinViewHolder
import kotlinx.android.synthetic.main.dialog_thong_tin_the_vid.*
import java.io.IOException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Calendar

class ThongTinTheVIDDialog : DialogFragment() {

    companion object {
        /**
         * Puts the JSON under the "data" key, which initUI reads back, so both sides must use the
         * same key.
         */
        fun newInstance(data: String): ThongTinTheVIDDialog {
            val args = Bundle()
            args.putString("data", data)
            val fragment = ThongTinTheVIDDialog()
            fragment.setArguments(args)
            return fragment
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The translucent, title-less theme lets the layout's own root cover the screen as the
        // dialog body.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView: View = inflater.inflate(R.layout.dialog_thong_tin_the_vid, container, false)
        // Forces the inflated root to fill the window, because inflating with a null or ignored
        // parent would lose the XML size.
        rootView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Outside touches and the back key do not close the dialog through the framework; closing
        // is handled by the key listener and the click listeners in initUI.
        this.setCancelable(false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Since the dialog is not cancelable, the back key would otherwise do nothing; this
        // listener consumes it and dismisses explicitly.
        dialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                this@ThongTinTheVIDDialog.dismiss()
                true
            } else false
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Make programmatic changes to the dialog window here
        val window = dialog.window
        // Clearing the window background leaves only the layout's drawing visible over the
        // translucent theme.
        window?.setBackgroundDrawable(null)

        // Now return the new dialog
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so the synthetic view references and view!! lookups used by
        // initUI are safe to touch here.
        initUI()
    }

    /**
     * Gates onActivityResult so that a result with request code 1211 opens the notification list
     * only when this flag was set.
     */
    var openDsThongBao: Boolean = false
    /**
     * Read by DanhsachThongBaoAdapter.getItemCount; while false, the notification list shows at
     * most three rows.
     */
    var xemToanBoThongBao: Boolean = false
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        VMLog.d("vid_log", "onActivityResult thong bao: $requestCode - $resultCode")
        // The flag is cleared after launching, so a later result with the same code does not open
        // the list a second time.
        if (requestCode == 1211  && openDsThongBao) {
            val intent = Intent(activity, DanhSachThongBaoActivity::class.java)
            intent.putExtra(DanhSachThongBaoActivity.UID_TAG, uId)
            startActivity(intent)
            openDsThongBao = false

        }
    }

    /**
     * Backing list for GiaoDichTaiChinhAdapter, holding the non-blank fixed-width pieces of the
     * money log. The adapters keep these exact instances, so they must be cleared and refilled,
     * never reassigned.
     */
    var listDataTaiChinh: ArrayList<String> = arrayListOf()
    var listChoThanhToan: ArrayList<VIDObjectModel.DsChoThanhToan> = arrayListOf()
    var listThongBao: ArrayList<VIDObjectModel.DsThongBao> = arrayListOf()
    /**
     * Starts true, so DanhsachChoThanhToanAdapter shows every pending payment unless this is set
     * to false.
     */
    var xemToanBo: Boolean = true
    /**
     * Holds the UID from the parsed result for use by onActivityResult; it stays empty when the
     * result or its UID is null.
     */
    var uId: String = ""
    /**
     * Country list loaded from the assets; setDataInfo looks up the nationality code in it.
     */
    val listCountry = ArrayList<VIDObjectModel.ObjectCountry>()
    /**
     * Wires up every view from the argument JSON. The country list must be loaded before
     * setDataInfo runs, because the nationality lookup reads listCountry. Every list must be
     * filled before its adapter is attached and before the section visibility checks.
     */
    private fun initUI() {
        this.setCancelable(false)
        // Both the action bar and the full-screen root dismiss on tap, which stands in for
        // outside-touch cancel since the dialog is not cancelable.
        view!!.findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener {
            dismiss()
        }
        view!!.findViewById<RelativeLayout>(R.id.rootView).setOnClickListener {
            dismiss()
        }
        val dataString = this.arguments?.getString("data")

        // Sets xemToanBo and refreshes the pending-payment list so that every row is counted.
        tvXemThemTT.setOnClickListener {
            xemToanBo = true
            mRecyclerViewPhiTC.adapter?.notifyDataSetChanged()
        }

        val type = object : TypeToken<List<VIDObjectModel.ObjectCountry>>(){}.type

        // Parses the whole asset file as a JSON array of ObjectCountry entries in a single call.
        val countries: ArrayList<VIDObjectModel.ObjectCountry> = Gson().fromJson(loadJSONFromAsset(), type)
        listCountry.addAll(countries)


        VMLog.d("vid_log","listData thong tin the1: $dataString")
        // Gson returns null for a null argument string, which is why the calls below on the result
        // use safe calls.
        val resultHoiCongViecVID = Gson().fromJson<VIDObjectModel.ObjectResultHoiCongViec>(dataString, VIDObjectModel.ObjectResultHoiCongViec::class.java)
        setDataDoanhNghiep(resultHoiCongViecVID)
        if (resultHoiCongViecVID?.getUID() != null) {
            uId = resultHoiCongViecVID.getUID()!!
        }
        tvXemThemThongBao.setOnClickListener {
            val intent = Intent(activity, DanhSachThongBaoActivity::class.java)
            intent.putExtra(DanhSachThongBaoActivity.UID_TAG, resultHoiCongViecVID.getUID())
            startActivity(intent)
        }

        listChoThanhToan.clear()
        resultHoiCongViecVID?.getDsChoThanhToan()?.let { listChoThanhToan.addAll(it) }

        // With three or fewer pending payments the link text changes to the cart_viewer_payment
        // string.
        if (listChoThanhToan.size <= 3) {
            tvXemThemTT.text = getString(R.string.cart_viewer_payment)
        }

        listThongBao.clear()
        resultHoiCongViecVID?.getDsThongBao()?.let { listThongBao.addAll(it) }

        // The "see more" link for notifications is hidden when the adapter's three-row cap would
        // not hide anything.
        if (listThongBao.size <= 3) {
            tvXemThemThongBao.visibility = View.GONE
        }

        setDataInfo(resultHoiCongViecVID)

        // When the total is null the balance view is left untouched; onSuccess, by contrast,
        // requires a non-null total.
        resultHoiCongViecVID?.getTotal()?.let { setSoTien(it) }

        // The money log is split into fixed-length entries of 21 characters
        if (!resultHoiCongViecVID?.getValueLogMoney().isNullOrBlank()) {
            // Each piece is later split by GiaoDichTaiChinhAdapter at character 10 into time and
            // amount. Blank pieces are skipped so that padding does not become empty rows.
            val subValue = NxpCynelinUtil.getInstance().subStringToList(resultHoiCongViecVID.getValueLogMoney()!!, 21)
            for (item in subValue) {
                if (!item.isNullOrBlank())
                listDataTaiChinh.add(item)
            }
        }

        mRecyclerView?.setLayoutManager(LinearLayoutManager(activity))
        // Nested scrolling is turned off because each list sits inside the NestedScrollView and
        // should scroll with the page rather than by itself.
        ViewCompat.setNestedScrollingEnabled(mRecyclerView, false)
        VMLog.d("vid_log", "listDataTaiChinh: $listDataTaiChinh")
        // Taps on money-log rows are given to a listener whose methods are empty.
        mRecyclerView.setAdapter(GiaoDichTaiChinhAdapter(listDataTaiChinh, object : OnItemClick {
            override fun onItemClick(position: Int) {

            }

            override fun onDeleteItem(position: Int) {
            }
        }))




        mRecyclerViewPhiTC?.setLayoutManager(LinearLayoutManager(activity))
        ViewCompat.setNestedScrollingEnabled(mRecyclerViewPhiTC, false)
        // A tap opens ChiTietChoThanhToanActivity in detail-only mode, passing the row model's
        // toString() as the detail text.
        mRecyclerViewPhiTC.setAdapter(DanhsachChoThanhToanAdapter(listChoThanhToan, object : OnItemClick {
            override fun onItemClick(position: Int) {
                val intent = Intent(activity, ChiTietChoThanhToanActivity::class.java)
                intent.putExtra(ChiTietChoThanhToanActivity.DETAIL_TAG, listChoThanhToan[position].toString())
                intent.putExtra(ChiTietChoThanhToanActivity.ONLY_DETAIL, ChiTietChoThanhToanActivity.ONLY_DETAIL)
                startActivity(intent)
            }

            override fun onDeleteItem(position: Int) {

            }
        }))
        // This call replaces the listener set near the top of initUI. From here on, tapping the
        // link opens ChiTietChoThanhToanActivity with the card's UID instead of expanding the
        // list.
        tvXemThemTT.setOnClickListener {
            val intent = Intent(activity, ChiTietChoThanhToanActivity::class.java)
            intent.putExtra(ChiTietChoThanhToanActivity.DETAIL_TAG, resultHoiCongViecVID?.getUID())
            startActivity(intent)
        }

        // The whole pending-payment section is hidden when there is nothing to list.
        if (listChoThanhToan.isEmpty()) {
            layoutPhiTC.visibility = View.GONE
        } else {
            layoutPhiTC.visibility = View.VISIBLE
        }


        mRecyclerViewThongBao?.setLayoutManager(LinearLayoutManager(activity))
        ViewCompat.setNestedScrollingEnabled(mRecyclerViewThongBao, false)
        // A tap opens the notification detail, passing the row's toString() together with the card
        // UID.
        mRecyclerViewThongBao.setAdapter(DanhsachThongBaoAdapter(listThongBao, object : OnItemClick {
            override fun onItemClick(position: Int) {
                val intent = Intent(activity, ChiTietThongBaoVIdActivity::class.java)
                intent.putExtra(ChiTietThongBaoVIdActivity.DETAIL_TAG, listThongBao[position].toString())
                intent.putExtra(ChiTietThongBaoVIdActivity.DETAIL_UID, resultHoiCongViecVID?.getUID())
                startActivity(intent)
            }

            override fun onDeleteItem(position: Int) {

            }
        }))

        if (listThongBao.isEmpty()) {
            layoutThongBao.visibility = View.GONE
        } else {
            layoutThongBao.visibility = View.VISIBLE
        }

        imvClose.setOnClickListener {
            this@ThongTinTheVIDDialog.dismiss()
        }
    }

    /**
     * Fills the business lines: tax code, company name, company address, limit, unit code,
     * electricity code and water code. Any text field that is null, blank or the literal string
     * "null" hides its TextView, so each one is either shown with a label or gone.
     */
    fun setDataDoanhNghiep(resultHoiCongViecVID : VIDObjectModel.ObjectResultHoiCongViec?) {

        if (!resultHoiCongViecVID?.getMaSoThue().isNullOrBlank()) {
            // The extra check for the literal text "null" covers a value that was serialized as
            // the word rather than as JSON null.
            if ("null" != resultHoiCongViecVID?.getMaSoThue()) {
                view!!.findViewById<TextView>(R.id.tvMaDoanhNghiep).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.tvMaDoanhNghiep).text = getString(R.string.title_ma_dn_nhan_hoa_don) + ": " + resultHoiCongViecVID?.getMaSoThue()
            } else {
                view!!.findViewById<TextView>(R.id.tvMaDoanhNghiep).visibility = View.GONE
            }
        } else {
            view!!.findViewById<TextView>(R.id.tvMaDoanhNghiep).visibility = View.GONE
        }



        if (!resultHoiCongViecVID?.getTenDoanhNghiep().isNullOrBlank()) {
            if ("null" != resultHoiCongViecVID?.getTenDoanhNghiep()) {
                view!!.findViewById<TextView>(R.id.tvTenDoanhNghiep).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.tvTenDoanhNghiep).text = getString(R.string.title_cong_ty_nhan_hoa_don) + ": " + resultHoiCongViecVID?.getTenDoanhNghiep()
            } else {
                view!!.findViewById<TextView>(R.id.tvTenDoanhNghiep).visibility = View.GONE
            }
        } else {
            view!!.findViewById<TextView>(R.id.tvTenDoanhNghiep).visibility = View.GONE
        }


        if (!resultHoiCongViecVID?.getDiaChiDoanhNghiep().isNullOrBlank()) {
            if ("null" != resultHoiCongViecVID?.getDiaChiDoanhNghiep()) {
                view!!.findViewById<TextView>(R.id.tvDiaChiDN).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.tvDiaChiDN).text = getString(R.string.dia_chi) + ": " + resultHoiCongViecVID?.getDiaChiDoanhNghiep()
            } else {
                view!!.findViewById<TextView>(R.id.tvDiaChiDN).visibility = View.GONE
            }
        } else {
            view!!.findViewById<TextView>(R.id.tvDiaChiDN).visibility = View.GONE
        }



        // The limit is shown only when present. It is passed through TienIch.fomatAmount as a
        // string and printed after the label with " > " and the đ suffix.
        if (resultHoiCongViecVID?.getHanMucMatKhau() == null) {
            view!!.findViewById<TextView>(R.id.tvHanMuc).visibility = View.GONE
        } else {
            view!!.findViewById<TextView>(R.id.tvHanMuc).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tvHanMuc).text = getString(R.string.title_han_muc_dung_mk) + " > " + TienIch.fomatAmount(resultHoiCongViecVID?.getHanMucMatKhau().toString()) + " đ"
        }



        if (!resultHoiCongViecVID?.getMaDvVaCaNhan().isNullOrBlank()) {
            view!!.findViewById<TextView>(R.id.tvMaDVVaCaNhan).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tvMaDVVaCaNhan).text = getString(R.string.title_ma_don_vi_va_ca_nhan) + ": " + resultHoiCongViecVID?.getMaDvVaCaNhan()
        } else {
            view!!.findViewById<TextView>(R.id.tvMaDVVaCaNhan).visibility = View.GONE
        }


        if (!resultHoiCongViecVID?.getMaDien().isNullOrBlank()) {
            view!!.findViewById<TextView>(R.id.tvMaDien).visibility = View.VISIBLE
            // The electricity and water codes are followed by the auto-pay label,
            // title_tu_dong_tra_cuoc.
            view!!.findViewById<TextView>(R.id.tvMaDien).text = getString(R.string.title_ma_dien) + ": " + resultHoiCongViecVID?.getMaDien() + " - " + getString(R.string.title_tu_dong_tra_cuoc)
        } else {
            view!!.findViewById<TextView>(R.id.tvMaDien).visibility = View.GONE
        }


        if (!resultHoiCongViecVID?.getMaNuoc().isNullOrBlank()) {
            view!!.findViewById<TextView>(R.id.tvMaNuoc).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tvMaNuoc).text = getString(R.string.title_ma_nuoc) + ": " + resultHoiCongViecVID?.getMaNuoc() + " - " + getString(R.string.title_tu_dong_tra_cuoc)
        } else {
            view!!.findViewById<TextView>(R.id.tvMaNuoc).visibility = View.GONE
        }
    }


    /**
     * Fills the personal section. Most fields are hidden when blank, but the name and gender lines
     * always get text. When the name is blank, the block at the end makes a fixed set of fields
     * visible again with label-only text.
     */
    fun setDataInfo(resultHoiCongViecVID : VIDObjectModel.ObjectResultHoiCongViec?) {

        view!!.findViewById<NestedScrollView>(R.id.layoutThongTin).visibility = View.VISIBLE

        // A missing name still shows the label with a trailing colon, so that line never
        // disappears.
        if ( resultHoiCongViecVID?.getHoTen().isNullOrEmpty()) {
            view!!.findViewById<TextView>(R.id.tvHoTen).text = getString(R.string.payment_card_add_name_label) +  ":"
        } else {
            val tenKhachHang = resultHoiCongViecVID?.getHoTen()!!.trim()
            view!!.findViewById<TextView>(R.id.tvHoTen).text = getString(R.string.payment_card_add_name_label)  + ": " + tenKhachHang
        }

        if (resultHoiCongViecVID?.getSoCanCuoc().isNullOrBlank())
            view!!.findViewById<TextView>(R.id.tvCCCD).visibility = View.GONE
        else {
            view!!.findViewById<TextView>(R.id.tvCCCD).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tvCCCD).text = "CMT/CCCD: " + resultHoiCongViecVID?.getSoCanCuoc()
        }

        if (resultHoiCongViecVID?.getNgaySinh().isNullOrBlank())
            view!!.findViewById<TextView>(R.id.tvNgaySinh).visibility = View.GONE
        else {
            try {
                view!!.findViewById<TextView>(R.id.tvNgaySinh).visibility = View.VISIBLE
                // The birthday is expected as eight digits in ddMMyyyy order and is shown with
                // slashes. A parse failure, or a null from parse that makes format throw, hides
                // the line instead of showing raw text.
                val dataFormat = SimpleDateFormat("ddMMyyyy")
                val date = dataFormat.parse(resultHoiCongViecVID?.getNgaySinh())
                val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy")
                view!!.findViewById<TextView>(R.id.tvNgaySinh).text = getString(R.string.reg_birthday) + ": " + simpleDateFormat.format(date)
            } catch (ex: Exception) {
                view!!.findViewById<TextView>(R.id.tvNgaySinh).visibility = View.GONE
            }
        }

        if (resultHoiCongViecVID?.getNgayCapCCCD().isNullOrBlank())
            view!!.findViewById<TextView>(R.id.tvNgayCap).visibility = View.GONE
        else {
            try {
                view!!.findViewById<TextView>(R.id.tvNgayCap).visibility = View.VISIBLE
                // The issue date uses a six-digit ddMMyy form. SimpleDateFormat resolves the
                // two-digit year into the century window around the current date before it is
                // printed as four digits.
                val dataFormat = SimpleDateFormat("ddMMyy")
                val date = dataFormat.parse(resultHoiCongViecVID?.getNgayCapCCCD())
                val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy")
                view!!.findViewById<TextView>(R.id.tvNgayCap).text = getString(R.string.reg_issue_date) + ": " + simpleDateFormat.format(date)
            } catch (ex: Exception) {
                view!!.findViewById<TextView>(R.id.tvNgayCap).visibility = View.GONE
            }
        }

        if (resultHoiCongViecVID?.getDiaChi().isNullOrBlank()) {
            view!!.findViewById<TextView>(R.id.tvDiaChi).visibility = View.GONE
        } else {
            view!!.findViewById<TextView>(R.id.tvDiaChi).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tvDiaChi).text = getString(R.string.reg_adress) + ": " + resultHoiCongViecVID?.getDiaChi()

        }

        val gioiTinh = resultHoiCongViecVID?.getGioiTinh()?.trim()
        // Only the exact trimmed code "1" gives the male label; any other value, null included,
        // gives the female label.
        if (gioiTinh == "1") {
            view!!.findViewById<TextView>(R.id.tvGioiTinh).text = getString(R.string.gioi_tinh) + " " + getString(R.string.gioi_tinh_nam)
        } else {
            view!!.findViewById<TextView>(R.id.tvGioiTinh).text = getString(R.string.gioi_tinh) + " " + getString(R.string.gioi_tinh_nu)
        }


        if (!resultHoiCongViecVID?.getQuocTich().isNullOrEmpty()) {

            VMLog.d("vid_log", "quoc tich1: " + resultHoiCongViecVID?.getQuocTich())
            val isoCode = resultHoiCongViecVID?.getQuocTich()!!.trim()
            // The nationality line is updated only when the trimmed code matches a country's code
            // exactly. Otherwise the TextView keeps whatever text the layout gave it.
            val country = listCountry.firstOrNull { it.code == isoCode }
            VMLog.d("vid_log", "quoc tich2: $country")
            if (country != null) {
                // Removes every " (" from the localized title before adding the colon and the
                // country name.
                val countryName = getString(R.string.title_quoc_tich).replace(" (", "")
                view!!.findViewById<TextView>(R.id.tvQuocTich).text = countryName + ": " + country.name
            }
        }


        if (!resultHoiCongViecVID?.getDienThoai().isNullOrBlank()) {
            view!!.findViewById<TextView>(R.id.tvSDT).visibility = View.VISIBLE
            // The auto-pay suffix is added only when the postpaid provider code appears in
            // TRA_SAU_VALUE and is also non-zero.
            val traSau = ChangeVIDInfomationActivity.TRA_SAU_VALUE.find { it == resultHoiCongViecVID?.getMaNhaCungCapDienThoaiTraSau() }
            var traSauString = ""
            if (traSau != null && resultHoiCongViecVID?.getMaNhaCungCapDienThoaiTraSau() != 0) {
                traSauString = " - " + getString(R.string.title_tu_dong_tra_cuoc)
            }
            view!!.findViewById<TextView>(R.id.tvSDT).text = getString(R.string.store_categories_about_phonenumber) + " " + resultHoiCongViecVID?.getDienThoai() + traSauString
        } else {
            view!!.findViewById<TextView>(R.id.tvSDT).visibility = View.GONE
        }


        if (resultHoiCongViecVID?.getEmail().isNullOrBlank())
            view!!.findViewById<TextView>(R.id.tvEmail).visibility = View.GONE
        else {
            view!!.findViewById<TextView>(R.id.tvEmail).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tvEmail).text = "Email: " + resultHoiCongViecVID?.getEmail()
        }
        if (resultHoiCongViecVID?.getSoTheBHYT().isNullOrBlank())
            view!!.findViewById<TextView>(R.id.tvBHYT).visibility = View.GONE
        else {


            // The health card number is trimmed before it is compared with "null". Unlike the
            // other fields, its visibility is not set to VISIBLE in this branch.
            val value = resultHoiCongViecVID?.getSoTheBHYT()!!.trim()
            if ("null" != value) {
                view!!.findViewById<TextView>(R.id.tvBHYT).text = "BHYT: " + value
            } else
                view!!.findViewById<TextView>(R.id.tvBHYT).visibility = View.GONE
        }

        if (resultHoiCongViecVID?.getTk().isNullOrBlank())
            view!!.findViewById<TextView>(R.id.tvTaiKhoan).visibility = View.GONE
        else {
            view!!.findViewById<TextView>(R.id.tvTaiKhoan).visibility = View.VISIBLE
            val value: String? = resultHoiCongViecVID?.getTk()
            // An account made of digits plus a "T" marker is shown as a card number
            val digist = value!!.replace("[^\\d]".toRegex(), "")
            // Only removes the digit run when the digits in value are contiguous. For example,
            // "T1234" gives digits "1234" and leftover "T", so it is shown as a card number.
            // "12T34" gives digits "1234", but the replace finds nothing, so the leftover is
            // "12T34" and the bank-account label is used.
            val nonDigist = value.replace(digist, "").trim()
            VMLog.d("vid_log", "digist: $digist")
            VMLog.d("vid_log", "non digist: $nonDigist")
            if (nonDigist == "T") {
                view!!.findViewById<TextView>(R.id.tvTaiKhoan).text = getString(R.string.payment_card_info_number_label) + " " + digist
            } else
                view!!.findViewById<TextView>(R.id.tvTaiKhoan).text = getString(R.string.title_tk_ngan_hang) + " " + resultHoiCongViecVID?.getTk()!!
        }

        var dataPub = ""

        // Adds the lower-cased linked marker when the global account's linked list contains this
        // VID with its "V" characters removed, and only for a card with a non-blank name.
        if (DataFinal.accountInfor != null && DataFinal.accountInfor.dsVIDLK != null) {
            val dsVidLinked = DataFinal.accountInfor.dsVIDLK
            val vidAdded = resultHoiCongViecVID?.getIdVid()?.replace("V","")?.trim()
            if (dsVidLinked.contains(vidAdded) && resultHoiCongViecVID?.getHoTen() != null && !resultHoiCongViecVID.getHoTen().isNullOrBlank()) {
                val status = getString(R.string.financer_viewer_Card_link).toLowerCase()
                dataPub = " ($status)"
            }
        }
        // The displayed VID always has "V" put in front of getIdVid(), and shows "null" after it
        // when the result or the ID is null.
        view!!.findViewById<TextView>(R.id.tvVID).text = getString(R.string.register_bank_card_link_card_number) + ": V" + resultHoiCongViecVID?.getIdVid() + dataPub

        // For a card with no name, these fields are forced visible with label-only text, even if
        // they were hidden above. This keeps the fixed layout of an unregistered card.
        if (resultHoiCongViecVID?.getHoTen().isNullOrBlank()) {
            view!!.findViewById<TextView>(R.id.tvBHYT).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tvHoTen).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tvCCCD).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tvTaiKhoan).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tvSDT).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tvEmail).visibility = View.VISIBLE

            view!!.findViewById<TextView>(R.id.tvBHYT).text = "BHYT: "
            view!!.findViewById<TextView>(R.id.tvCCCD).text = getString(R.string.title_cmt_cccd) + ": "
            view!!.findViewById<TextView>(R.id.tvTaiKhoan).text = getString(R.string.title_tk_ngan_hang)
            view!!.findViewById<TextView>(R.id.tvSDT).text = getString(R.string.dien_thoai) + ": "
            view!!.findViewById<TextView>(R.id.tvEmail).text = "Email: "
        }
    }


    /**
     * Refreshes an already shown dialog with a new result. It refills the shared lists in place,
     * repeats the field setup, and notifies all three adapters. It needs the view to exist and a
     * non-null total, since getTotal() is unwrapped with !!.
     */
    fun onSuccess(resultHoiCongViecVID : VIDObjectModel.ObjectResultHoiCongViec?) {
        listDataTaiChinh.clear()
        listChoThanhToan.clear()
        listThongBao.clear()
        VMLog.d("vid", "onSuccess thong tin the dialog")
        resultHoiCongViecVID?.getDsChoThanhToan()?.let { listChoThanhToan.addAll(it) }
        // Unlike initUI, this path also makes the notification link visible again when the new
        // result has more than three entries.
        if (listChoThanhToan.size <= 3) {
            tvXemThemTT.text = getString(R.string.cart_viewer_payment)
        }
        resultHoiCongViecVID?.getDsThongBao()?.let { listThongBao.addAll(it) }

        if (listThongBao.size <= 3) {
            tvXemThemThongBao.visibility = View.GONE
        } else {
            tvXemThemThongBao.visibility = View.VISIBLE
        }
        setDataDoanhNghiep(resultHoiCongViecVID)
        setDataInfo(resultHoiCongViecVID)
        setSoTien(resultHoiCongViecVID?.getTotal()!!)

        if (!resultHoiCongViecVID?.getValueLogMoney().isNullOrBlank()) {
            // Uses the same 21-character split as initUI, so that log entries in both paths match
            // what GiaoDichTaiChinhAdapter expects.
            val subValue = NxpCynelinUtil.getInstance().subStringToList(resultHoiCongViecVID?.getValueLogMoney()!!, 21)
            for (item in subValue) {
                if (!item.isNullOrBlank())
                listDataTaiChinh.add(item)
            }
        }
        mRecyclerView?.adapter?.notifyDataSetChanged()
        mRecyclerViewPhiTC?.adapter?.notifyDataSetChanged()
        mRecyclerViewThongBao?.adapter?.notifyDataSetChanged()
        if (listChoThanhToan.isEmpty()) {
            layoutPhiTC.visibility = View.GONE
        } else {
            layoutPhiTC.visibility = View.VISIBLE
        }
        if (listThongBao.isEmpty()) {
            layoutThongBao.visibility = View.GONE
        } else {
            layoutThongBao.visibility = View.VISIBLE
        }
    }

    /**
     * Formats the balance with the đ suffix. Zero prints as "0 đ" without formatting. A negative
     * value formats its absolute value and puts "-" in front, so -1500 becomes "-" plus
     * fomatAmount("1500") plus " đ".
     */
    fun setSoTien(soTien: Long) {
        if (soTien == 0L) {
            view!!.findViewById<TextView>(R.id.tvSoTien).text = 0.toString() + " đ"
        } else if (soTien < 0) {
            view!!.findViewById<TextView>(R.id.tvSoTien).text = "-" + TienIch.fomatAmount(StrictMath.abs(soTien).toString()) + " đ"
        } else {
            view!!.findViewById<TextView>(R.id.tvSoTien).text = TienIch.fomatAmount(soTien.toString()) + " đ"
        }
    }

    /**
     * Reads the whole country asset as UTF-8 text, sized by available(), in one read. It returns
     * null when the asset cannot be opened or read.
     */
    fun loadJSONFromAsset(): String? {
        var json: String? = null
        try {
            val inputStream = activity?.getAssets()!!.open("jsonCountriesvid.txt")

            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            val charset = Charset.forName("UTF-8")
            json = String(buffer, charset)
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }

        return json
    }


    /**
     * Binds notification rows from the shared listThongBao. It is an inner class because
     * getItemCount reads the fragment's xemToanBoThongBao flag.
     */
    inner  class DanhsachThongBaoAdapter(var listData: ArrayList<VIDObjectModel.DsThongBao>, var onItemClick: OnItemClick?) : androidx.recyclerview.widget.RecyclerView.Adapter<CynelinViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
            return CynelinViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_vid_ds_thong_bao, parent, false))
        }

        override fun onBindViewHolder (holder: CynelinViewHolder, position: Int) {
            // Row numbers start at 1, so position 0 is shown as "1.".
            holder.itemView.findViewById<TextView>(R.id.tvSTTTB).text = (position + 1).toString() + "."
            holder.itemView.findViewById<TextView>(R.id.tvContentTB).text = listData[position].content
            val calendar = Calendar.getInstance()
            // timeCreate must be non-null. A value of zero or less leaves the Calendar at the
            // current time, so the row shows the time of binding.
            if (listData[position].timeCreate!! > 0) {
                calendar.setTimeInMillis(listData[position].timeCreate!!)
            }
            holder.itemView.findViewById<TextView>(R.id.tvTimeTB).text = SimpleDateFormat("HH:mm dd/MM/yy").format(calendar.getTimeInMillis())
            holder.itemView.findViewById<TextView>(R.id.tvSoTienTB).text = TienIch.fomatAmount(listData[position].money.toString() + "") + " đ"
            holder.itemView.findViewById<TextView>(R.id.tvTenDonViTB).text = listData[position].mcName.toString() + ""

            holder.itemView.setOnClickListener {
                onItemClick?.onItemClick(position)
            }
        }

        override fun getItemCount(): Int {
            // Caps the visible rows at three while xemToanBoThongBao is false. For example, five
            // notifications show three rows.
            if (!xemToanBoThongBao && listData.size > 3) return 3
            return listData.size
        }
    }

    /**
     * Binds pending-payment rows from the shared listChoThanhToan. It is an inner class because of
     * getString and the fragment's xemToanBo flag.
     */
    inner class DanhsachChoThanhToanAdapter(var listData: ArrayList<VIDObjectModel.DsChoThanhToan>, var onItemClick: OnItemClick?) : androidx.recyclerview.widget.RecyclerView.Adapter<CynelinViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
            return CynelinViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_vid_ds_cho_thanh_toan, parent, false))
        }

        override fun onBindViewHolder (holder: CynelinViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.tvSTTChoTT).text = (position + 1).toString() + "."
            holder.itemView.findViewById<TextView>(R.id.tvContentChoTT).text = listData[position].content
            val calendar = Calendar.getInstance()
            if (listData[position].timeCreate!! > 0) {
                calendar.setTimeInMillis(listData[position].timeCreate!!)
            }
            holder.itemView.findViewById<TextView>(R.id.tvTimeChoTT).text = SimpleDateFormat("HH:mm dd/MM/yy").format(calendar.getTimeInMillis())
            holder.itemView.findViewById<TextView>(R.id.tvSoTienChoTT).text = TienIch.fomatAmount(listData[position].money.toString() + "") + " đ"
            holder.itemView.findViewById<TextView>(R.id.tvTenDonViTT).text = getString(R.string.title_don_vi_tt2) + ": " + listData[position].mcName.toString()

            holder.itemView.setOnClickListener {
                onItemClick?.onItemClick(position)
            }

        }
        override fun getItemCount (): Int {
            // The three-row cap applies only when xemToanBo is false. Since the field starts true,
            // every row is shown by default.
            if (!xemToanBo && listData.size > 3) return 3
            return listData.size
        }
    }


    /**
     * Binds fixed-width money-log strings. Each entry must have at least 10 characters, and
     * whatever follows them must trim to an Int, or be blank, for the row to bind.
     */
    class GiaoDichTaiChinhAdapter(var listData: ArrayList<String>, var onItemClick: OnItemClick?) : androidx.recyclerview.widget.RecyclerView.Adapter<CynelinViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
            return CynelinViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_vid_gd_the, parent, false))
        }

        override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
            val data: String = listData[position]
            holder.itemView.findViewById<TextView>(R.id.tvSTT).text = (position + 1).toString() + "."

            // The first 10 characters hold the time, the rest the amount
            val giaoDich = data.substring(0, 10)
            // For example, ten time digits followed by "     150000" give a time part of ten
            // digits and an amount that trims to "150000", which is parsed as 150000.
            var soTien: String? = data.substring(10)
            VMLog.d("vid_log", "thoi gian so tien : $giaoDich-$soTien")
            if (giaoDich.isNotEmpty())
                // The ten characters are passed to TienIch.changeDateFormat with the input pattern
                // HHmmddMMyy and the output pattern HH:mm dd/MM/yyyy.
                holder.itemView.findViewById<TextView>(R.id.tvTime).text = TienIch.changeDateFormat("HHmmddMMyy", "HH:mm dd/MM/yyyy", giaoDich)

            if (soTien!!.isNotEmpty()) {


                soTien = soTien!!.trim()
                if (soTien.isNotEmpty()) {
                    val value: Int = Integer.parseInt(soTien)
                    // Negative amounts are formatted as an absolute value with "-" in front,
                    // matching setSoTien. Integer.parseInt throws on anything that is not a signed
                    // integer.
                    if (value < 0) { holder.itemView.findViewById<TextView>(R.id.tvSoTien).text = "-" + TienIch.fomatAmount(StrictMath.abs(value).toString()) + " đ" } else { holder.itemView.findViewById<TextView>(R.id.tvSoTien).text = TienIch.fomatAmount(value.toString()) + " đ" }
                } else { holder.itemView.findViewById<TextView>(R.id.tvSoTien).text = 0.toString() + " đ" }
            } else { holder.itemView.findViewById<TextView>(R.id.tvSoTien).text = 0.toString() + " đ" }

            // The name line of the shared row layout is not used by money-log rows.
            holder.itemView.findViewById<TextView>(R.id.tvName).visibility = View.GONE

            holder.itemView.setOnClickListener {
                onItemClick?.onItemClick(position)
            }

        }

        override fun getItemCount(): Int {
            return listData.size
        }

    }


    /**
     * Binds hex-encoded entries. Each one is converted to ASCII first, then read as a
     * ten-character time at the start and a label from character 14 on.
     */
    class GiaoDichPhiTCAdapter(var listData: ArrayList<String>, var onItemClick: OnItemClick?) : androidx.recyclerview.widget.RecyclerView.Adapter<CynelinViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
            return CynelinViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_vid_gd_the, parent, false))
        }

        override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
            val data = NxpCynelinUtil.getInstance().hexToAscii(listData[position])
            holder.itemView.findViewById<TextView>(R.id.tvSTT).text = (position + 1).toString() + "."
            val value = data?.substring(14)
            VMLog.d("vid_log", "data phi tc: " + listData[position])



            // Any label that contains "TDTT" is replaced by the fixed Vietnamese text; other
            // labels are shown as decoded.
            holder.itemView.findViewById<TextView>(R.id.tvName).text = if (value!!.contains("TDTT")) "Thay đổi thông tin" else value

            val dateString = data!!.substring(0, 10)
            VMLog.d("vid_log", "date string: $dateString")
            // This adapter reads its time with the ddMMyyHHmm pattern, which is a different field
            // order from GiaoDichTaiChinhAdapter.
            holder.itemView.findViewById<TextView>(R.id.tvTime).text = TienIch.changeDateFormat("ddMMyyHHmm", "HH:mm dd/MM/yyyy", dateString)

            holder.itemView.setOnClickListener {
                onItemClick?.onItemClick(position)
            }

        }

        override fun getItemCount(): Int {
            return listData.size
        }

    }
}
