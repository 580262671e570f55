/*
 * Shows a full-screen preview of a wallpaper over a mock-up of one of three screens, then saves
 * the choice when the user confirms. The wallpaper is either an image file or, when the path is
 * empty, a built-in drawable, and type selects the main, login or third screen. The constructor
 * stores filePath and type in the arguments, onCreate reads them back, and onViewCreated builds
 * the view through initUI (plus initManHinhChinh for the main screen). Confirming writes the path
 * under a per-screen preference key, calls listener.onEnter and dismisses. Every dismissal ends in
 * listener.onDissmiss.
 */
package com.cynelin.vivimass.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.smarteist.autoimageslider.SliderAnimations
import com.smarteist.autoimageslider.SliderView
import com.cynelin.vivimass.R
import com.cynelin.vivimass.activity.CaiDatChucNangNoiBatActivity
import com.cynelin.vivimass.activity.ListHinhNenActivity
import com.cynelin.vivimass.adapter.HomeAdapter
import com.cynelin.vivimass.adapter.HomeAdapter2
import com.cynelin.vivimass.adapter.ImageSliderAdapter2
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.fragment.FragmentHome
import com.cynelin.vivimass.model.ItemDanhMuc
import com.cynelin.vivimass.widget.BottomSheetListener
import com.cynelin.vivimass.widget.OnItemClick
import java.io.File
import kotlin.math.roundToInt

/**
 * Doubles as a click listener through onClick, which is registered on layoutRoot and, for the
 * third screen, on btnContact.
 */
class DialogDoiHinhNen: DialogFragment, View.OnClickListener {

    /**
     * Chooses the mock-up and the preference key: TYPE_MH_CHINH and TYPE_MH_DANGNHAP have their
     * own branches, and any other value, 0 included, takes the third branch.
     */
    var type = 0
    /**
     * An empty string means "use the default background": it loads R.drawable.bg_home and saves ""
     * instead of a path.
     */
    var filePath = ""
    /**
     * May stay null; the preference is still written on confirm, and only the callbacks are
     * skipped.
     */
    var listener: BottomSheetListener?=null
    // The callers' setter form; the JVM name keeps it apart from the property's own setter.
    @JvmName("setListenerK") fun setListener(l: BottomSheetListener?) { listener = l }

    /**
     * Assigned only in initUI and only when filePath is non-empty, so the confirm handler reads it
     * only after it has been set.
     */
    var fileCheck: File ?= null

    /**
     * Lazy, so the activity lookup waits until first use in initManHinhChinh or the confirm
     * handler; by then the fragment is attached, which requireActivity needs.
     */
    val mPrefs: SharedPreferences by lazy { requireActivity().getSharedPreferences(
        "viviet share preference", Context.MODE_PRIVATE)
    }

    // The system re-creates a shown dialog (rotation, process restore) through this constructor;
    // onCreate then takes filePath and type back from the arguments set below.
    constructor()

    /**
     * Fields are set at once so they hold values before onCreate, and the bundle copy is what
     * survives re-creation.
     */
    constructor(filePath: String, type: Int) {
        this.filePath = filePath
        this.type = type
        arguments = Bundle().apply { putString("filePath", filePath); putInt("type", type) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.activity_doi_hinh_nen, container, false)
        // Makes the inflated root fill its parent, matching the full-size window set in
        // onCreateDialog and onStart.
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        // A tap that reaches the root view itself closes the preview without saving anything.
        view.setOnClickListener {
            dismiss()
        }

        return view
    }

    /**
     * Builds a borderless window with a transparent background and a fixed status-bar colour,
     * sized to the whole screen.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // Request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // setStatusBarColor only takes effect while the window draws the system bar backgrounds,
        // so this flag must be added first.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setStatusBarColor(Color.parseColor("#0074a7"))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        return dialog
    }

    /**
     * requireArguments throws when no arguments were set, so an instance made with the empty
     * constructor needs arguments before it is added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The current field value is the fallback when the key is missing; getInt below falls back
        // to 0, which selects the third branch.
        filePath = requireArguments().getString("filePath", filePath)
        type = requireArguments().getInt("type")
        // Back presses and outside taps do not close the dialog, so it closes only through
        // tvClose, the confirm text, a root tap or a dismiss call.
        isCancelable = false
        // Called in onCreate so the style is in place before onCreateDialog builds the window.
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme)
    }

    override fun onStart() {
        super.onStart()
        // Sets the full-screen size again once the dialog is started, so the size holds after the
        // window has been set up for showing.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    /**
     * Needs the view from onCreateView, because every lookup goes through requireView.
     */
    private fun initUI(){
        VMLog.d("wallpaper", "DialogDoiHinhNen url: $filePath")
        if (filePath.isEmpty()) {
            Glide.with(this)
                .load(R.drawable.bg_home)
                .into(requireView().findViewById<View>(R.id.imvBgr) as ImageView)
        }
        else {
            // Kept in fileCheck so the confirm handler saves this object's path.
            fileCheck = File(filePath)
            Glide
                .with(this)
                .load(fileCheck)
                .into(requireView().findViewById<ImageView>(R.id.imvBgr))
        }
        // Each branch sets the confirm caption and reveals one layout; only the main screen builds
        // the detailed mock-up.
        if(type == ListHinhNenActivity.TYPE_MH_CHINH) {
            requireView().findViewById<TextView>(R.id.tvDoiHinhNen).setText("Đặt làm màn hình chính")
            requireView().findViewById<View>(R.id.layoutChinh).visibility = View.VISIBLE
            initManHinhChinh()
        } else if(type == ListHinhNenActivity.TYPE_MH_DANGNHAP) {
            requireView().findViewById<TextView>(R.id.tvDoiHinhNen).setText("Đặt làm màn hình đăng nhập")
            requireView().findViewById<View>(R.id.layoutLogin).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tvDoiHinhNen).setText("Đặt làm màn hình mục")
            requireView().findViewById<View>(R.id.layoutMuc).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.btnContact).setOnClickListener(this)
        }
        requireView().findViewById<View>(R.id.layoutRoot).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvClose).setOnClickListener {
            dismiss()
        }
        // All three branches follow the same steps: write the value under a key (HINH_NEN_CHINH,
        // HINH_NEN_DANG_NHAP or HINH_NEN_MUC), notify the listener, then fall through to dismiss.
        // apply() writes to disk in the background, but the in-memory preferences already hold the
        // new value when onEnter runs.
        requireView().findViewById<TextView>(R.id.tvDoiHinhNen).setOnClickListener {
            if(type == ListHinhNenActivity.TYPE_MH_CHINH){
                if (filePath.isEmpty()) {
                    // An empty string is stored rather than removing the key, so readers see "" as
                    // "use the default background".
                    mPrefs.edit().putString(ListHinhNenActivity.HINH_NEN_CHINH, "").apply()
                    listener?.onEnter("")
                } else {
                    mPrefs.edit().putString(ListHinhNenActivity.HINH_NEN_CHINH, fileCheck?.path).apply()
                    // fileCheck is non-null here because a non-empty filePath made initUI set it.
                    if(fileCheck!=null && fileCheck!!.path!=null){
                        listener?.onEnter(fileCheck!!.path!!)
                    }
                }
            }else if(type == ListHinhNenActivity.TYPE_MH_DANGNHAP){
                if (filePath.isEmpty()) {
                    mPrefs.edit().putString(ListHinhNenActivity.HINH_NEN_DANG_NHAP, "").apply()
                    listener?.onEnter("")
                } else {
                    mPrefs.edit().putString(ListHinhNenActivity.HINH_NEN_DANG_NHAP, fileCheck?.path).apply()
                    if(fileCheck!=null && fileCheck!!.path!=null){
                        listener?.onEnter(fileCheck!!.path!!)
                    }
                }
            }else{
                if (filePath.isEmpty()) {
                    mPrefs.edit().putString(ListHinhNenActivity.HINH_NEN_MUC, "").apply()
                    listener?.onEnter("")
                } else {
                    mPrefs.edit().putString(ListHinhNenActivity.HINH_NEN_MUC, fileCheck?.path).apply()
                    if(fileCheck!=null && fileCheck!!.path!=null){
                        listener?.onEnter(fileCheck!!.path!!)
                    }
                }
            }
            // Dismissing triggers onDismiss, so the listener receives onEnter first and then
            // onDissmiss.
            dismiss()
        }
    }

    /**
     * Sizes the mock-up from the screen width alone, fills its grids and starts the banner slider.
     */
    private fun initManHinhChinh(){
        requireView().findViewById<ImageView>(R.id.imvBottom).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.bottomLayout).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.layoutQR).visibility = View.VISIBLE

        val widthPx = requireContext().resources.displayMetrics.widthPixels
        // The bottom bar height is 5.3% of the width; at 1080 px that is 57.24.
        val heightPx = widthPx * 53f / 1000
        val padding = TienIch.convertDpToPixel(2f, requireContext())
        // One fifth of the width minus padding on both sides: at 1080 px with a padding of 6 px,
        // round(216) − 12 = 204.
        val widthQR = (widthPx*1f/5f).roundToInt() - padding.toInt() * 2

        requireView().findViewById<RelativeLayout>(R.id.layoutQR)
            .layoutParams.width = widthQR
        requireView().findViewById<RelativeLayout>(R.id.layoutQR)
            .layoutParams.height = widthQR
        // With widthQR = 204, viewQR1 gets width round(102) = 102 and top margin round(40.8) = 41.
        requireView().findViewById<View>(R.id.viewQR1)
            .layoutParams.width = (widthQR * 1f / 2).roundToInt()
        (requireView().findViewById<View>(R.id.viewQR1).layoutParams as RelativeLayout.LayoutParams)
            .topMargin = (widthQR / 5f).roundToInt()
        // With widthQR = 204, viewQR2 is round(47.44) = 47 wide and viewQR3 below is round(122.4)
        // = 122 wide.
        requireView().findViewById<ImageView>(R.id.viewQR2)
            .layoutParams.width = (widthQR * 1f / 4.3f).roundToInt()
        requireView().findViewById<ImageView>(R.id.viewQR3)
            .layoutParams.width = (widthQR * 1.2f / 2).roundToInt()
        // Continuing the example, round(57.24) + 6 = 63 px.
        requireView().findViewById<View>(R.id.viewBottom)
            .layoutParams.height = heightPx.roundToInt() + padding.toInt()
        // Five grids use three columns and rcvThuongDung uses four; nested scrolling is switched
        // off for each, so they do not join a parent's nested scroll.
        requireView().findViewById<RecyclerView>(R.id.rcvChuyenTien)
            .setLayoutManager(GridLayoutManager(requireContext(), 3))
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById<View>(R.id.rcvChuyenTien), false)
        requireView().findViewById<RecyclerView>(R.id.rcvThanhToan)
            .setLayoutManager(GridLayoutManager(requireContext(), 3))
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById<View>(R.id.rcvThanhToan), false)
        requireView().findViewById<RecyclerView>(R.id.rcvDVTC)
            .setLayoutManager(GridLayoutManager(requireContext(), 3))
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById<View>(R.id.rcvDVTC), false)
        requireView().findViewById<RecyclerView>(R.id.rcvMuaSam)
            .setLayoutManager(GridLayoutManager(requireContext(), 3))
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById<View>(R.id.rcvMuaSam), false)
        requireView().findViewById<RecyclerView>(R.id.rcvChuKySo)
            .setLayoutManager(GridLayoutManager(requireContext(), 3))
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById<View>(R.id.rcvChuKySo), false)
        requireView().findViewById<RecyclerView>(R.id.rcvThuongDung)
            .setLayoutManager(GridLayoutManager(requireContext(), 4))
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById<View>(R.id.rcvThuongDung), false)

        // Each grid shows its list taken as-is from FragmentHome's companion; the click callbacks
        // are empty, so tapping an item in the preview does nothing.
        requireView().findViewById<RecyclerView>(R.id.rcvChuyenTien).adapter = HomeAdapter(
            requireContext(),
            FragmentHome.listChuyenTienDen,
            object : OnItemClick {
                override fun onItemClick(position: Int) {
                }

                override fun onDeleteItem(position: Int) {

                }
            })
        requireView().findViewById<RecyclerView>(R.id.rcvChuKySo).adapter = HomeAdapter(
            requireContext(),
            FragmentHome.listChuKySo,
            object : OnItemClick {
                override fun onItemClick(position: Int) {
                }

                override fun onDeleteItem(position: Int) {

                }
            })
        requireView().findViewById<RecyclerView>(R.id.rcvThanhToan).adapter = HomeAdapter(
            requireContext(),
            FragmentHome.listThanhToan,
            object : OnItemClick {
                override fun onItemClick(position: Int) {
                }

                override fun onDeleteItem(position: Int) {

                }
            })
        requireView().findViewById<RecyclerView>(R.id.rcvDVTC).adapter = HomeAdapter(
            requireContext(),
            FragmentHome.listDVTC,
            object : OnItemClick {
                override fun onItemClick(position: Int) {
                }

                override fun onDeleteItem(position: Int) {

                }
            })
        requireView().findViewById<RecyclerView>(R.id.rcvMuaSam).adapter = HomeAdapter(
            requireContext(),
            FragmentHome.listMuaSam,
            object : OnItemClick {
                override fun onItemClick(position: Int) {
                }

                override fun onDeleteItem(position: Int) {

                }
            })
        // The type token lets Gson build a list of ItemDanhMuc from the JSON saved under
        // LIST_NOI_BAT.
        val customParser = object : TypeToken<List<ItemDanhMuc>?>() {}.type
        val list =  arrayListOf<ItemDanhMuc>()
        // A missing or empty value leaves the list empty, so rcvThuongDung shows no items.
        if(!mPrefs.getString(CaiDatChucNangNoiBatActivity.LIST_NOI_BAT, "").isNullOrEmpty()) {
            val listSave =  Gson().fromJson<ArrayList<ItemDanhMuc>>(
                mPrefs.getString(CaiDatChucNangNoiBatActivity.LIST_NOI_BAT, ""),
                customParser
            )
            // Keeps only entries with noiBat set, in their saved order.
            list.addAll(listSave.filter { it.noiBat })
        }
        requireView().findViewById<RecyclerView>(R.id.rcvThuongDung).adapter = HomeAdapter2(
            requireContext(),
            list,
            object : OnItemClick {
                override fun onItemClick(position: Int) {
                }

                override fun onDeleteItem(position: Int) {

                }
            })

        val bannerUrl = arrayListOf(
            "https://wallet.example/QR",
            "https://wallet.example/thedanang",
            "https://wallet.example/thanh-toan-qua-the-atm.html",
            "https://wallet.example/thanh-toan-qua-the-quoc-te.html",
            "https://wallet.example/thanh-toan-dich-vu-cong.html",
            "https://wallet.example/dich-vu-chu-ky-so-ca.html",
            "https://wallet.example/dich-vu-hoa-don-dien-tu.html",
            "https://wallet.example/thiet-bi-ky-so.html"
        )
        // The slider is one third of the screen width in height, 360 px at 1080.
        requireView().findViewById<SliderView>(R.id.imageSlider1)
            .layoutParams.height = (widthPx * 1f / 3).roundToInt()

        // Each URL's host prefix is replaced by the system property vivimass.server when it is
        // set; otherwise the default makes the replace leave the URL as it was.
        val imageUrls = arrayListOf(
            "https://wallet.example/assets/images/menu_qr_thanhtoan.jpg",
            "https://wallet.example/assets/images/new_menu_png/1-MenuVN-02.png",
            "https://wallet.example/assets/images/new_menu_png/1-MenuVN-03.png",
            "https://wallet.example/assets/images/new_menu_png/1-MenuVN-04.png",
            "https://wallet.example/assets/images/new_menu_png/0-MenuVN-05.jpg",
            "https://wallet.example/assets/images/new_menu_png/1-MenuVN-06.png",
            "https://wallet.example/assets/images/new_menu_png/1-MenuVN-07.png",
            "https://wallet.example/assets/images/new_menu_png/1-MenuVN-09.png",
        ).mapTo(ArrayList()) { it.replace("https://wallet.example/", System.getProperty("vivimass.server", "https://wallet.example/")) }

        // Eight entries, matching imageUrls one-for-one in the same order.
        val imageDescriptions = arrayListOf (
            "Walleta cung cấp dịch vụ QR thanh toán cho khách hàng ký hợp đồng dịch vụ hỗ trợ thu hộ, hỗ trợ chi hộ và QR thanh toán với Walleta.",
            "Thẻ đa năng là ví điện tử dạng thẻ tiếp xúc gần (NFC) đầu tiên tại Việt Nam; chứa thông tin cá nhân, tiền, sao kê giao dịch …",
            "Đơn vị có nhu cầu nhận thanh toán trực tuyến hoặc trực tiếp từ khách hàng bằng thẻ ATM có thể ký Hợp đồng hoặc Cam kết với Walleta để trở thành đơn vị chấp nhận thanh toán.",
            "Đơn vị có nhu cầu nhận thanh toán trực tuyến hoặc trực tiếp từ khách hàng bằng thẻ Visa, MasterCard, JCB có thể ký Hợp đồng hoặc Cam kết với Walleta để trở thành đơn vị chấp nhận thanh toán.",
            "Cổng hỗ trợ thanh toán trực tuyến quốc gia https://pay.gov.vn là website chuyên biệt để thanh toán dịch vụ công, dịch vụ của người dân đối với cơ quan nhà nước",
            "Dịch vụ chứng thực chữ ký số công cộng WALLETA-CA. Trung tâm chứng thực chữ ký số công cộng với 200.000 chứng thư và có tốc độ chứng thục chữ ký số đến 70.000 giao dịch mỗi giây",
            "- Hóa đơn điện tử Walleta\n" +
                    "- Giải pháp ký số trên di động duy nhất\n" +
                    "- Giá dịch vụ hấp dẫn",
            "Căn cứ Giấy phép kinh doanh sản phẩm, dịch vụ mật mã dân sự và Giấy phép xuất khẩu, nhập khẩu sản phẩm mật mã dân sự bởi Trưởng ban Ban Cơ yếu Chính phủ, Walleta nhập khẩu và phân phối thiết bị ký số đạt chuẩn bảo mật NIST. FIPS 140-2 cấp độ 3",

            )
        // Images and captions reach the adapter as two parallel lists, with an empty click
        // callback.
        requireView().findViewById<SliderView>(R.id.imageSlider1)
            .setSliderAdapter(ImageSliderAdapter2(
                requireContext(),
                imageUrls,
                imageDescriptions,
                object: OnItemClick {
                    override fun onItemClick(position: Int) {
                    }
                    override fun onDeleteItem(position: Int) {
                    }
                }))
        requireView().findViewById<SliderView>(R.id.imageSlider1)
            .setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
        // Auto-cycling starts only after the adapter and animation are set.
        requireView().findViewById<SliderView>(R.id.imageSlider1).startAutoCycle()
    }

    /**
     * Runs on every dismissal: close button, confirm, root tap or a dismiss call from elsewhere.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDissmiss()
    }

    override fun onClick(v: View?) {
    }

}
