/*
 * Builds the wallet app's home screen. It shows an account header that collapses with the app bar,
 * grids of service shortcuts grouped by category, a "frequently used" grid kept in shared
 * preferences, and two advertisement carousels filled from network requests. initUI runs once per
 * created view: it clears and refills the shared companion lists, then wires adapters whose click
 * callbacks all pass an item's noiDung string resource id to yeuCauChuyenGiaoDien. That method
 * either opens the target screen through chuyenGiaoDien or sends the user to login, remembering
 * the id in idSelect until onActivityResult reports success. onResume refreshes the header from
 * DataFinal through visiableViewAccount, and resetViewLanguage rebinds everything after a locale
 * switch.
 */
package com.cynelin.vivimass.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ShareCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.makeramen.roundedimageview.RoundedImageView
import com.smarteist.autoimageslider.SliderAnimations
import com.smarteist.autoimageslider.SliderView
import com.cynelin.vivimass.R
import com.cynelin.vivimass.activity.CaiDatChucNangNoiBatActivity
import com.cynelin.vivimass.activity.FeedBackActivity
import com.cynelin.vivimass.activity.GiaoDienGuiTietKiem
import com.cynelin.vivimass.activity.GiaoDienMuaMaTheGame
import com.cynelin.vivimass.activity.GiaoDienNapTien
import com.cynelin.vivimass.activity.GiaoDienNapTienDienTu
import com.cynelin.vivimass.activity.GiaoDienThanhToanCuocTruyenHinh
import com.cynelin.vivimass.activity.GiaoDienThanhToanDienThoai
import com.cynelin.vivimass.activity.GiaoDienThanhToanInternet
import com.cynelin.vivimass.activity.GiaoDienThanhToanTienDien
import com.cynelin.vivimass.activity.GiaodienChuyenTienTheTaiKhoan
import com.cynelin.vivimass.activity.ListHinhNenActivity
import com.cynelin.vivimass.activity.LoginMainActivity
import com.cynelin.vivimass.activity.MainActivity
import com.cynelin.vivimass.activity.PaymentWaterActivity
import com.cynelin.vivimass.activity.TransferMoneyActivity
import com.cynelin.vivimass.activity.TransferToATMActivity
import com.cynelin.vivimass.adapter.HomeAdapter
import com.cynelin.vivimass.adapter.HomeAdapter2
import com.cynelin.vivimass.adapter.ImageSliderAdapter1
import com.cynelin.vivimass.adapter.QuangCaoAdapter2
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.Constants
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.dialog.DialogNapVi2
import com.cynelin.vivimass.model.DanhMucTrangChu
import com.cynelin.vivimass.model.ItemDanhMuc
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.widget.OnItemClick
import java.lang.reflect.Type
import java.nio.charset.Charset
import kotlin.math.roundToInt
import org.json.JSONObject

@SuppressLint("CommitPrefEdits")
class FragmentHome : Fragment() {
    /**
     * Lazy so the preferences are opened only on first use, after the fragment is attached;
     * requireActivity() would throw if this were read earlier. The popup at the imvMore click
     * opens the same preference file by name.
     */
    val mPrefs by lazy { requireActivity().getSharedPreferences("viviet share preference", Context.MODE_PRIVATE) }
    /**
     * The TypeToken subclass captures the full generic type ArrayList<ItemDanhMuc>, which erasure
     * would otherwise lose, so Gson's fromJson returns a typed list of ItemDanhMuc rather than
     * generic maps.
     */
    val listType: Type = object : TypeToken<ArrayList<ItemDanhMuc>>() {}.type
    /**
     * Shortcuts shown in the four-column rcvThuongDung grid; filled either from the saved
     * preference JSON or, on first run, from the items flagged noiBat in initUI.
     */
    val listThuongDung = arrayListOf<ItemDanhMuc>()
    /**
     * Items for the top image slider, appended by the first network callback; the slider adapter
     * holds this same list instance, so notifyDataSetChanged is enough to show new entries.
     */
    val listDanhMucQC = arrayListOf<DanhMucTrangChu.baivietEntiy>()
    /**
     * Items for the horizontal rcvQuangCao2 list, appended by the second network callback and
     * shared by reference with QuangCaoAdapter2 in the same way.
     */
    val listDanhMucQC2 = arrayListOf<DanhMucTrangChu.baivietEntiy>()

    /**
     * noiDung resource id of the shortcut tapped while logged out; onActivityResult replays it
     * through chuyenGiaoDien once login reports success.
     */
    var idSelect = 0

    /**
     * These lists live in the companion object, so they are shared by every instance and outlive
     * any single view; initUI clears them first so recreating the view does not duplicate
     * shortcuts.
     */
    companion object {
        val listChuyenTienDen = arrayListOf<ItemDanhMuc>()
        val listThanhToan = arrayListOf<ItemDanhMuc>()
        val listDVTC = arrayListOf<ItemDanhMuc>()
        val listMuaSam = arrayListOf<ItemDanhMuc>()
        val listChuKySo = arrayListOf<ItemDanhMuc>()
        /**
         * Shortcuts that are not currently in listThuongDung (after the restore branch or a
         * settings result); its non-noiBat items are handed to the settings screen from the popup
         * menu.
         */
        val listAll = arrayListOf<ItemDanhMuc>()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUI looks up views through requireView(), which only succeeds once onCreateView has
        // returned, so setup runs here rather than in onCreate.
        initUI()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume so a login, logout or balance change made in another activity shows
        // in the header when the user comes back.
        visiableViewAccount()
    }

    /**
     * Switches the header between the locked state (logged out) and the account state. When logged
     * in it fills name, id, balance and avatar from DataFinal.accountInfor if present, otherwise
     * from DataFinal.dataTheDaNang; if both are null, the text views keep whatever they showed
     * before.
     */
    fun visiableViewAccount() {
        if (!Constants.isLogined) {
            // A zero height disables the collapse switching in onOffsetChanged, which only acts
            // when layoutInfoHeight > 0, so the compact title bar never appears while logged out.
            layoutInfoHeight = 0

            requireView().findViewById<RoundedImageView>(R.id.imvAvatar).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layoutInfo).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.layoutLock).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.imvLogout).visibility = View.GONE
            requireView().findViewById<View>(R.id.viewDiv1).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layoutTitle).visibility = View.GONE
            requireView().findViewById<RoundedImageView>(R.id.imvAvatar2).visibility = View.GONE

        } else {
            requireView().findViewById<RoundedImageView>(R.id.imvAvatar).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layoutInfo).visibility = View.VISIBLE
            // The height is still zero until the next layout pass after becoming VISIBLE; post()
            // defers the read until the view has been measured and laid out.
            requireView().findViewById<LinearLayout>(R.id.layoutInfo).post{
                layoutInfoHeight = requireView().findViewById<LinearLayout>(R.id.layoutInfo).height
            }
            requireView().findViewById<RelativeLayout>(R.id.layoutLock).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.imvLogout).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.viewDiv1).visibility = View.VISIBLE
            if(DataFinal.accountInfor != null){
                // When TienIch.bCaNhan is true, the account name and raw id are shown; otherwise
                // the display name goes through the fallback chain below and the id is rewritten.
                if(TienIch.bCaNhan){
                    requireView().findViewById<TextView>(R.id.tvHoTen).text = DataFinal.accountInfor.acc_name
                    requireView().findViewById<TextView>(R.id.tvSoVi).text = getString(R.string.wallet_No)+": "+DataFinal.accountInfor.id
                    requireView().findViewById<TextView>(R.id.tvSoVi2).text = ""+DataFinal.accountInfor.id
                }else{
                    // Display name fallback order: a non-empty nameAlias, then a non-null
                    // companyName, then walletLogin.
                    if(DataFinal.accountInfor.nameAlias != null && DataFinal.accountInfor.nameAlias.isNotEmpty()){
                        requireView().findViewById<TextView>(R.id.tvHoTen).text = DataFinal.accountInfor.nameAlias
                    }else if (DataFinal.accountInfor.companyName != null){
                        requireView().findViewById<TextView>(R.id.tvHoTen).text = DataFinal.accountInfor.companyName
                    }else{
                        requireView().findViewById<TextView>(R.id.tvHoTen).text = DataFinal.accountInfor.walletLogin
                    }
                    // Every "dn_" occurrence in the id is replaced by "D", e.g. "dn_123" is shown
                    // as "D123"; the compact header at tvSoVi2 gets the same value without the
                    // label.
                    requireView().findViewById<TextView>(R.id.tvSoVi).text = DataFinal.accountInfor.id.replace("dn_","D")
                    requireView().findViewById<TextView>(R.id.tvSoVi2).text = DataFinal.accountInfor.id.replace("dn_","D")
                }
                // Concatenating with "" turns the amount into a String for TienIch.fomatAmount;
                // the expanded header gets a label prefix while tvSoDu2 in the compact header
                // shows only the formatted amount and the đ suffix.
                requireView().findViewById<TextView>(R.id.tvSoDu).text = getString(R.string.payment_electricity_amount)+": "+TienIch.fomatAmount(""+DataFinal.accountInfor.amount)+" đ"
                requireView().findViewById<TextView>(R.id.tvSoDu2).text = TienIch.fomatAmount(""+DataFinal.accountInfor.amount)+" đ"

                // Both avatars are filled: imvAvatar in the expanded header and imvAvatar2 in the
                // compact title shown when the app bar collapses.
                if(DataFinal.accountInfor.avatar != null && DataFinal.accountInfor.avatar.isNotEmpty()){
                    // String.format substitutes the avatar value into the
                    // NetworkRequest.LINK_LOAD_IMAGE pattern to build the image address.
                    val urlImage = String.format(NetworkRequest.LINK_LOAD_IMAGE,DataFinal.accountInfor.avatar)
                    Glide
                        .with(this)
                        .load(urlImage)
                        .into(requireView().findViewById<ImageView>(R.id.imvAvatar))
                    Glide
                        .with(this)
                        .load(urlImage)
                        .into(requireView().findViewById<ImageView>(R.id.imvAvatar2))
                }else{
                    // Without an avatar, the default ic_user drawable is loaded into both image
                    // views, which replaces any image left from a previous account.
                    Glide
                        .with(this)
                        .load(R.drawable.ic_user)
                        .into(requireView().findViewById<ImageView>(R.id.imvAvatar))
                    Glide
                        .with(this)
                        .load(R.drawable.ic_user)
                        .into(requireView().findViewById<ImageView>(R.id.imvAvatar2))
                }
            }else if(DataFinal.dataTheDaNang != null){
                // The safe call keeps a null hoTen from throwing; trim() drops surrounding
                // whitespace from the stored name.
                requireView().findViewById<TextView>(R.id.tvHoTen).text = DataFinal.dataTheDaNang.hoTen?.trim()
                requireView().findViewById<TextView>(R.id.tvSoVi).text = getString(R.string.payment_card_add_number_label)+": "+DataFinal.dataTheDaNang.idVid
                requireView().findViewById<TextView>(R.id.tvSoDu).text = getString(R.string.payment_electricity_amount)+": "+TienIch.fomatAmount(""+DataFinal.dataTheDaNang.total)+" đ"
                requireView().findViewById<TextView>(R.id.tvSoVi2).text = "V"+DataFinal.dataTheDaNang.idVid
                requireView().findViewById<TextView>(R.id.tvSoDu2).text = TienIch.fomatAmount(""+DataFinal.dataTheDaNang.total)+" đ"

                // isNullOrEmpty covers both a missing and a blank image value, falling back to the
                // default drawable in either case.
                if(!DataFinal.dataTheDaNang.anhDaiDien.isNullOrEmpty()){
                    val urlImage = String.format(NetworkRequest.LINK_LOAD_IMAGE,DataFinal.dataTheDaNang.anhDaiDien)
                    Glide
                        .with(this)
                        .load(urlImage)
                        .into(requireView().findViewById<RoundedImageView>(R.id.imvAvatar))
                    Glide
                        .with(this)
                        .load(urlImage)
                        .into(requireView().findViewById<RoundedImageView>(R.id.imvAvatar2))
                }else{
                    Glide
                        .with(this)
                        .load(R.drawable.ic_user)
                        .into(requireView().findViewById<RoundedImageView>(R.id.imvAvatar))
                    Glide
                        .with(this)
                        .load(R.drawable.ic_user)
                        .into(requireView().findViewById<RoundedImageView>(R.id.imvAvatar2))
                }
            }
        }
    }

    /**
     * Measured pixel height of layoutInfo; 0 means not yet measured or logged out, and
     * onOffsetChanged then ignores scrolling.
     */
    var layoutInfoHeight = 0
    /**
     * One-time setup per view: resets the shared lists, configures the collapsing header, builds
     * the static shortcut catalogue, restores or seeds listThuongDung, attaches adapters, starts
     * both ad requests, and wires the menu, lock and logout buttons.
     */
    private fun initUI() {
        listAll.clear()
        listChuyenTienDen.clear()
        listThanhToan.clear()
        listDVTC.clear()
        listMuaSam.clear()
        listChuKySo.clear()
        listThuongDung.clear()

        // The lock area shows the generic profile icon regardless of login state.
        Glide
            .with(this)
            .load(R.drawable.ic_profile_user)
            .into(requireView().findViewById<ImageView>(R.id.imvLock2))

        // Initial measurement for the collapse logic; visiableViewAccount repeats it whenever the
        // user is logged in on resume.
        requireView().findViewById<LinearLayout>(R.id.layoutInfo).post{
            layoutInfoHeight = requireView().findViewById<LinearLayout>(R.id.layoutInfo).height
        }

        // The 50dp toolbar height is converted to pixels so it can be compared with the pixel
        // offsets the AppBarLayout reports.
        val heightToolBar = TienIch.convertDpToPixel(50F,requireContext())
        requireView().findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            @SuppressLint("SetTextI18n")
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // Remaining visible height of the info block. Example: layoutInfoHeight 300,
                // toolbar 150px (50dp at density 3), offset -130 gives 300-130-150 = 20, which is
                // below 30, so the compact title shows.
                val heightView = layoutInfoHeight - Math.abs(verticalOffset) - heightToolBar
                // Skipped while the height is unknown or zeroed by the logged-out branch, so
                // scrolling then leaves the header untouched.
                if(layoutInfoHeight > 0){
                    if (heightView < 30F){
                        requireView().findViewById<RoundedImageView>(R.id.imvAvatar2).visibility = View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.layoutTitle).visibility = View.VISIBLE
                        // INVISIBLE rather than GONE keeps the block's space in the layout, so the
                        // app bar's scroll range and the measured height stay the same while the
                        // compact title is shown.
                        requireView().findViewById<LinearLayout>(R.id.layoutInfo).visibility = View.INVISIBLE
                    }else{
                        requireView().findViewById<RoundedImageView>(R.id.imvAvatar2).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.layoutTitle).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.layoutInfo).visibility = View.VISIBLE
                    }
                }

            }
        })

        // Three-column grid; nested scrolling is turned off on every shortcut grid so they scroll
        // with the enclosing scrolling layout instead of handling scroll on their own.
        requireView().findViewById<RecyclerView>(R.id.rcvChuyenTien).layoutManager = GridLayoutManager(requireContext(),3)
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById(R.id.rcvChuyenTien), false)

        requireView().findViewById<RecyclerView>(R.id.rcvThanhToan).layoutManager = GridLayoutManager(requireContext(),3)
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById(R.id.rcvThanhToan), false)

        requireView().findViewById<RecyclerView>(R.id.rcvDVTC).layoutManager = GridLayoutManager(requireContext(),3)
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById(R.id.rcvDVTC), false)

        requireView().findViewById<RecyclerView>(R.id.rcvMuaSam).layoutManager = GridLayoutManager((requireContext()),3)
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById(R.id.rcvMuaSam), false)

        requireView().findViewById<RecyclerView>(R.id.rcvChuKySo).layoutManager = GridLayoutManager((requireContext()),3)
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById(R.id.rcvChuKySo), false)

        // The frequently-used grid uses four columns, so eight items fill two rows.
        requireView().findViewById<RecyclerView>(R.id.rcvThuongDung).layoutManager = GridLayoutManager((requireContext()),4)
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById(R.id.rcvThuongDung), false)

        // An empty or missing value means no shortcut set has been saved yet, which is the
        // first-run case handled again at the json check further down.
        val json1 = mPrefs.getString(CaiDatChucNangNoiBatActivity.LIST_NOI_BAT,"")
        if(!json1.isNullOrEmpty()){
            // The saved JSON is parsed with listType and only items with noiBat set are kept; a
            // malformed value would make Gson throw here, since nothing catches it.
            val list = Gson().fromJson<ArrayList<ItemDanhMuc>>(mPrefs.getString(CaiDatChucNangNoiBatActivity.LIST_NOI_BAT,""), listType)
            listThuongDung.addAll(list.filter { it.noiBat })
            VMLog.d("devlog","listThuongDung: $listThuongDung")
        }

        // Each shortcut is a fresh ItemDanhMuc: icon drawable id, noiDung string id (the key used
        // for click routing and deduplication), the resolved display name, category index (0 for
        // listChuyenTienDen) and position within its group.
        var tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_ct_vivi
        tempItem.noiDung = R.string.title_vi
        tempItem.setTenMuc(getString(R.string.title_vi))
        tempItem.setCategory(0)
        tempItem.setPosition(0)
        listChuyenTienDen.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_transfer_to_bank
        tempItem.noiDung = R.string.login_account_hint
        tempItem.setTenMuc(getString(R.string.login_account_hint))
        tempItem.setCategory(0)
        tempItem.setPosition(1)
        // Default noiBat flags are set only when nothing was restored, so they mark the items that
        // seed listThuongDung on first run.
        if (listThuongDung.isEmpty()){
            tempItem.noiBat = true
        }
        listChuyenTienDen.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_transfer_to_card
        tempItem.noiDung = R.string.label_the
        tempItem.setTenMuc(getString(R.string.label_the))
        tempItem.setCategory(0)
        tempItem.setPosition(2)
        listChuyenTienDen.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_transfer_to_atm
        tempItem.noiDung = R.string.title_atm
        tempItem.setTenMuc(getString(R.string.title_atm))
        tempItem.setCategory(0)
        tempItem.setPosition(3)
        listChuyenTienDen.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_nap_tien
        tempItem.noiDung = R.string.nap_tien_tu_the_bank
        tempItem.setTenMuc(getString(R.string.nap_tien_tu_the_bank))
        tempItem.setCategory(0)
        tempItem.setPosition(4)
        listChuyenTienDen.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_cash_withdrawal
        tempItem.noiDung = R.string.financer_viewer_bussiness_withdraw
        tempItem.setTenMuc(getString(R.string.financer_viewer_bussiness_withdraw))
        tempItem.setCategory(0)
        tempItem.setPosition(5)
        listChuyenTienDen.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_dvc
        tempItem.noiDung = R.string.titlte_dich_vu_cong
        tempItem.setTenMuc(getString(R.string.titlte_dich_vu_cong))
        tempItem.setCategory(1)
        tempItem.setPosition(0)
        listThanhToan.add(tempItem)


        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_tt_dien
        tempItem.noiDung = R.string.financer_viewer_electricity
        tempItem.setTenMuc(getString(R.string.financer_viewer_electricity))
        tempItem.setCategory(1)
        tempItem.setPosition(1)
        listThanhToan.add(tempItem)
        // Setting the flag after add() still affects the listed item, because the list holds a
        // reference to the same object.
        if (listThuongDung.isEmpty()){
            tempItem.noiBat = true
        }

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_tt_nuoc
        tempItem.noiDung = R.string.financer_viewer_water
        tempItem.setTenMuc(getString(R.string.financer_viewer_water))
        tempItem.setCategory(1)
        tempItem.setPosition(2)
        listThanhToan.add(tempItem)
        if (listThuongDung.isEmpty()){
            tempItem.noiBat = true
        }

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_tt_internet
        tempItem.noiDung = R.string.financer_viewer_Internet
        tempItem.setTenMuc(getString(R.string.financer_viewer_Internet))
        tempItem.setCategory(1)
        tempItem.setPosition(3)
        listThanhToan.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_tt_truyen_hinh
        tempItem.noiDung = R.string.financer_viewer_Television
        tempItem.setTenMuc(getString(R.string.financer_viewer_Television))
        tempItem.setCategory(1)
        tempItem.setPosition(4)
        listThanhToan.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_tt_phone
        tempItem.noiDung = R.string.financer_viewer_viettel
        tempItem.setTenMuc(getString(R.string.financer_viewer_viettel))
        tempItem.setCategory(1)
        tempItem.setPosition(5)
        listThanhToan.add(tempItem)
        if (listThuongDung.isEmpty()){
            tempItem.noiBat = true
        }

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_ve_phim
        tempItem.noiDung = R.string.financer_viewer_Movie_ticketst
        tempItem.setTenMuc(getString(R.string.financer_viewer_Movie_ticketst))
        tempItem.setCategory(1)
        tempItem.setPosition(6)
        listThanhToan.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_ve_bay
        tempItem.noiDung = R.string.financer_viewer_Airfare
        tempItem.setTenMuc(getString(R.string.financer_viewer_Airfare))
        tempItem.setCategory(1)
        tempItem.setPosition(7)
        listThanhToan.add(tempItem)
        if (listThuongDung.isEmpty()){
            tempItem.noiBat = true
        }

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_ve_tau
        tempItem.noiDung = R.string.financer_viewer_Train_tickets
        tempItem.setTenMuc(getString(R.string.financer_viewer_Train_tickets))
        tempItem.setCategory(1)
        tempItem.setPosition(8)
        listThanhToan.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_ve_xe
        tempItem.noiDung = R.string.financer_viewer_car_tickets
        tempItem.setTenMuc(getString(R.string.financer_viewer_car_tickets))
        tempItem.setCategory(1)
        tempItem.setPosition(9)
        listThanhToan.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.education_cost
        tempItem.noiDung = R.string.financer_viewer_tuition_fee
        tempItem.setTenMuc(getString(R.string.financer_viewer_tuition_fee))
        tempItem.setCategory(1)
        tempItem.setPosition(10)
        listThanhToan.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.chungkhoan
        tempItem.noiDung = R.string.financer_viewer_chung_khoan
        tempItem.setTenMuc(getString(R.string.financer_viewer_chung_khoan))
        tempItem.setCategory(1)
        tempItem.setPosition(11)
        listThanhToan.add(tempItem)
        if (listThuongDung.isEmpty()){
            tempItem.noiBat = true
        }

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_the_game
        tempItem.noiDung = R.string.financer_viewer_mua_ma_the
        tempItem.setTenMuc(getString(R.string.financer_viewer_mua_ma_the))
        tempItem.setCategory(1)
        tempItem.setPosition(12)
        listThanhToan.add(tempItem)
        if (listThuongDung.isEmpty()){
            tempItem.noiBat = true
        }

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_nap_game
        tempItem.noiDung = R.string.financer_viewer_nap_tien_dien_tu
        tempItem.setTenMuc(getString(R.string.financer_viewer_nap_tien_dien_tu))
        tempItem.setCategory(1)
        tempItem.setPosition(13)
        listThanhToan.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_hotel
        tempItem.noiDung = R.string.title_hotel
        tempItem.setTenMuc(getString(R.string.title_hotel))
        tempItem.setCategory(1)
        tempItem.setPosition(13)
        listThanhToan.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_gui_tiet_kiem
        tempItem.noiDung = R.string.title_tiet_kiem
        tempItem.setTenMuc(getString(R.string.title_tiet_kiem))
        tempItem.setCategory(2)
        tempItem.setPosition(0)
        listDVTC.add(tempItem)
        // Unlike the other defaults, this item is flagged whenever fewer than eight shortcuts were
        // restored, e.g. with five saved ones it is flagged and so stays out of the list passed to
        // the settings screen.
        if (listThuongDung.isEmpty() || listThuongDung.size < 8){
            tempItem.noiBat = true
        }

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_loan
        tempItem.noiDung = R.string.financer_viewer_tra_tien_vay
        tempItem.setTenMuc(getString(R.string.financer_viewer_tra_tien_vay))
        tempItem.setCategory(2)
        tempItem.setPosition(1)
        listDVTC.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_insurance2
        tempItem.noiDung = R.string.financer_viewer_insurance
        tempItem.setTenMuc(getString(R.string.financer_viewer_insurance))
        tempItem.setCategory(2)
        tempItem.setPosition(2)
        listDVTC.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.tang_qua
        tempItem.noiDung = R.string.tang_qua
        tempItem.setTenMuc(getString(R.string.tang_qua))
        tempItem.setCategory(2)
        tempItem.setPosition(3)
        listDVTC.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_tu_thien
        tempItem.noiDung = R.string.financer_viewer_tu_thien
        tempItem.setTenMuc(getString(R.string.financer_viewer_tu_thien))
        tempItem.setCategory(2)
        tempItem.setPosition(4)
        listDVTC.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_li_xi
        tempItem.noiDung = R.string.financer_viewer_lixi
        tempItem.setTenMuc(getString(R.string.financer_viewer_lixi))
        tempItem.setCategory(2)
        tempItem.setPosition(5)
        listDVTC.add(tempItem)

        // Category 4 items go only into listMuaSam; listAll is built from the other four groups,
        // so these never enter listThuongDung or the settings list.
        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_vnpost
        tempItem.noiDung = R.string.title_vnpost
        tempItem.setTenMuc(getString(R.string.title_vnpost))
        tempItem.setPosition(0)
        tempItem.setCategory(4)
        listMuaSam.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_oil_depot
        tempItem.noiDung = R.string.title_oil_depot
        tempItem.setTenMuc(getString(R.string.title_oil_depot))
        tempItem.setCategory(4)
        tempItem.position = 1
        listMuaSam.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_ubofood
        tempItem.noiDung = R.string.title_ubofood
        tempItem.setTenMuc(getString(R.string.title_ubofood))
        tempItem.setCategory(4)
        tempItem.position = 2
        listMuaSam.add(tempItem)

        // Category 3 items for listChuKySo; position is assigned through the property here instead
        // of setPosition, with the same effect on the value used elsewhere.
        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_chung_thu
        tempItem.noiDung = R.string.title_chung_thu
        tempItem.setTenMuc(getString(R.string.title_chung_thu))
        tempItem.setCategory(3)
        tempItem.position = 0
        listChuKySo.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_ky_so
        tempItem.noiDung = R.string.title_ky_so
        tempItem.setTenMuc(getString(R.string.title_ky_so))
        tempItem.setCategory(3)
        tempItem.position = 1
        listChuKySo.add(tempItem)

        tempItem = ItemDanhMuc()
        tempItem.iconDaiDien = R.drawable.ic_xac_thuc
        tempItem.noiDung = R.string.x_c_th_c
        tempItem.setTenMuc(getString(R.string.x_c_th_c))
        tempItem.setCategory(3)
        tempItem.position = 2
        listChuKySo.add(tempItem)

        // Each grid gets its own HomeAdapter over its list; the callback reads the item at the
        // tapped adapter position, so the list and adapter must stay in the same order.
        requireView().findViewById<RecyclerView>(R.id.rcvChuyenTien).adapter = HomeAdapter(requireContext(), listChuyenTienDen,object : OnItemClick{
            override fun onItemClick(position: Int) {
                when(listChuyenTienDen.get(position).noiDung){
                    // This item opens GiaoDienNapTien directly, skipping the login check in
                    // yeuCauChuyenGiaoDien; the same id sent through chuyenGiaoDien would show
                    // DialogNapVi2 instead.
                    R.string.nap_tien_tu_the_bank -> {
                        val intent = Intent(requireContext(), GiaoDienNapTien::class.java)
                        startActivity(intent)
                    }
                    else ->{
                        // noiDung is nullable; let skips the navigation entirely when an item has
                        // no text id.
                        listChuyenTienDen.get(position).noiDung?.let { yeuCauChuyenGiaoDien(it) }
                    }
                }
            }

            override fun onDeleteItem(position: Int) {

            }

        })

        requireView().findViewById<RecyclerView>(R.id.rcvChuKySo).adapter = HomeAdapter(requireContext(), listChuKySo,object : OnItemClick{
            override fun onItemClick(position: Int) {
                listChuKySo.get(position).noiDung?.let { yeuCauChuyenGiaoDien(it) }
            }

            override fun onDeleteItem(position: Int) {

            }

        })

        requireView().findViewById<RecyclerView>(R.id.rcvThanhToan).adapter = HomeAdapter(requireContext(), listThanhToan,object : OnItemClick{
            override fun onItemClick(position: Int) {
                listThanhToan.get(position).noiDung?.let { yeuCauChuyenGiaoDien(it) }
            }

            override fun onDeleteItem(position: Int) {

            }

        })

        requireView().findViewById<RecyclerView>(R.id.rcvDVTC).adapter = HomeAdapter(requireContext(), listDVTC,object : OnItemClick{
            override fun onItemClick(position: Int) {
                listDVTC.get(position).noiDung?.let { yeuCauChuyenGiaoDien(it) }
            }

            override fun onDeleteItem(position: Int) {

            }

        })
        requireView().findViewById<RecyclerView>(R.id.rcvMuaSam).adapter = HomeAdapter(requireContext(), listMuaSam,object : OnItemClick{
            override fun onItemClick(position: Int) {
                listMuaSam.get(position).noiDung?.let { yeuCauChuyenGiaoDien(it) }
            }

            override fun onDeleteItem(position: Int) {

            }

        })

        // Second read of the saved set decides between first-run seeding and restoring;
        // listThuongDung already holds the restored items at this point.
        val json = mPrefs.getString(CaiDatChucNangNoiBatActivity.LIST_NOI_BAT,"")
        if(json.isNullOrEmpty()){
            // First run: listAll holds every shortcut of the four groups, and the flagged ones (1
            // transfer, 6 payment, 1 financial service, so 8 in total) become listThuongDung in
            // category order.
            listAll.addAll(listChuyenTienDen)
            listAll.addAll(listThanhToan)
            listAll.addAll(listDVTC)
            listAll.addAll(listChuKySo)
            listThuongDung.addAll(listAll.filter { it.noiBat })

            listThuongDung.forEach {
                // Records the resource entry names of the text and icon ids next to the numeric
                // ids; toString() on a null result yields the text "null".
                it.noiDungName = it.noiDung?.let { it1 -> resources.getResourceEntryName(it1)}.toString()
                it.iconDaiDienName = it.iconDaiDien?.let { it1 -> resources.getResourceEntryName(it1)}.toString()
            }
            // The list is stored through toString(), so ArrayList and ItemDanhMuc string forms
            // must be JSON that Gson can parse back with listType when it is read on the next
            // start or after the settings screen returns.
            mPrefs.edit().putString(CaiDatChucNangNoiBatActivity.LIST_NOI_BAT,listThuongDung.toString()).apply()
        }else{
            // Restore branch: listAll collects every shortcut whose noiDung is not already among
            // the restored ones, matching by text id because the restored items are separate
            // objects parsed from JSON.
            listChuyenTienDen.forEach {
                val itemTemp = listThuongDung.find { itemD ->
                    itemD.noiDung == it.noiDung
                }
                if(itemTemp == null){
                    listAll.add(it)
                }
            }
            listThanhToan.forEach {
                val itemTemp = listThuongDung.find { itemD ->
                    itemD.noiDung == it.noiDung
                }
                if(itemTemp == null){
                    listAll.add(it)
                }
            }
            listDVTC.forEach {
                val itemTemp = listThuongDung.find { itemD ->
                    itemD.noiDung == it.noiDung
                }
                if(itemTemp == null){
                    listAll.add(it)
                }
            }
            listChuKySo.forEach {
                val itemTemp = listThuongDung.find { itemD ->
                    itemD.noiDung == it.noiDung
                }
                if(itemTemp == null){
                    listAll.add(it)
                }
            }
            // Tops up a short saved set with one random entry from listAll and persists it; only
            // one item is added per initUI, e.g. six saved become seven now and eight on the next
            // view creation.
            if(listThuongDung.size < 8){
                listThuongDung.add(listAll.random())
                mPrefs.edit().putString(CaiDatChucNangNoiBatActivity.LIST_NOI_BAT,listThuongDung.toString()).apply()
                VMLog.d("devlog","listThuongDung < 8")
            }
        }

        // HomeAdapter2 renders the frequently-used grid; taps go through the same login-gated
        // routing as the category grids.
        requireView().findViewById<RecyclerView>(R.id.rcvThuongDung).adapter = HomeAdapter2(requireContext(), listThuongDung,object : OnItemClick{
            override fun onItemClick(position: Int) {
                listThuongDung.get(position).noiDung?.let { yeuCauChuyenGiaoDien(it) }
            }

            override fun onDeleteItem(position: Int) {

            }

        })

        // Anh quang cao
        val widthScreen = resources.displayMetrics.widthPixels
        // The slider is given a 3:1 aspect ratio: on a 1080px-wide screen its height becomes
        // 360px.
        requireView().findViewById<SliderView>(R.id.imageSlider1).layoutParams.height = (widthScreen*1F/3F).roundToInt()
        // The adapter reads from listDanhMucQC, which starts empty and is filled by the first
        // network callback below.
        requireView().findViewById<SliderView>(R.id.imageSlider1).sliderAdapter = ImageSliderAdapter1(requireContext(), (requireActivity() as BaseActivity).mPrefs, listDanhMucQC,object : OnItemClick{
            override fun onItemClick(position: Int) {
                // The link comes from the item's Base64 shortContent_vi via uRLBaiViet, with an
                // English language parameter by default; a null field leaves the url empty.
                var url: String = listDanhMucQC.get(position).shortContent_vi?.let {
                    it1 -> uRLBaiViet(it1) + "?lang=en"
                } ?: ""
                // Language preference 0, which is also the default when unset, switches the
                // parameter to Vietnamese.
                if(mPrefs.getInt("language",0) == 0){
                    url = listDanhMucQC.get(position).shortContent_vi?.let {
                            it1 -> uRLBaiViet(it1) + "?lang=vi"
                    } ?: ""
                }
                // An empty url means the item had no link, so no browser intent is started.
                if(url.isNotEmpty()){
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                }
            }

            override fun onDeleteItem(position: Int) {

            }

        })

        requireView().findViewById<SliderView>(R.id.imageSlider1).setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION)
        // Auto-cycling starts even before any items arrive; the adapter is refreshed once the
        // request succeeds.
        requireView().findViewById<SliderView>(R.id.imageSlider1).startAutoCycle()

        // Cập nhật danh mục QC
        val objLay = DanhMucTrangChu.ObjectLayDanhMucTrangChu()
        // Fixed category id sent with the first request to select the slider's content.
        objLay.id = "1636597994580gyl37"
        // POSTs objLay serialized through toString(); the response passed to onSuccess is
        // decrypted with TienIch.giaiMaDuLieu before parsing.
        NetworkRequest.callPostRequestChuaChuanHoa(requireContext(), NetworkRequest.URL_ROOT_TAI_CHINH+"vmbank/services/categoryAdv/getDetailVer2",objLay.toString(),object :
            NetworkRequestListener {
            override fun onSuccess(data: String) {
                VMLog.d("devlog","home data: "+data)
                try {
                    val decryptedData = TienIch.giaiMaDuLieu(data)
                    // A null decryption result throws here; the catch below swallows this and any
                    // JSON or Gson error, leaving the slider and placeholder as they were.
                    val jsonObject = JSONObject(decryptedData!!)
                    // Only msgCode 1 is handled; the slider is shown and the viewQC1 placeholder
                    // hidden just before the items are added.
                    if(jsonObject.getInt("msgCode") == 1){
                        requireView().findViewById<SliderView>(R.id.imageSlider1).visibility = View.VISIBLE
                        requireView().findViewById<View>(R.id.viewQC1).visibility = View.GONE

                        // This data shadows the callback parameter; the result field is
                        // re-serialized so Gson can map it to danhmucEntity.
                        val data = JSONObject(decryptedData).get("result").toString()
                        val entiy =  Gson().fromJson(data, DanhMucTrangChu.danhmucEntity::class.java)
                        VMLog.d("devlog","home data2: "+entiy)
                        // Items are appended, not replaced; a null listDoccument leaves the list
                        // unchanged.
                        entiy.listDoccument?.let { listDanhMucQC.addAll(it) }
                        requireView().findViewById<SliderView>(R.id.imageSlider1).sliderAdapter.notifyDataSetChanged()
                    }
                }catch (e: Exception){
                }
            }

            override fun startRequest() {

            }

            override fun finishRequest() {
            }

            override fun onError(error: String) {

            }

        })

        // Anh QC 2
        requireView().findViewById<RecyclerView>(R.id.rcvQuangCao2).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL,false)
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById(R.id.rcvQuangCao2), false)
        requireView().findViewById<RecyclerView>(R.id.rcvQuangCao2).adapter = QuangCaoAdapter2(requireContext(), (requireActivity() as BaseActivity).mPrefs, listDanhMucQC2,object : OnItemClick{
            override fun onItemClick(position: Int) {
                // The link is built from the item's id and the language preference, with 0
                // selecting Vietnamese as in the slider.
                var url = "https://app.example/chi-tiet.html/${listDanhMucQC2[position].id}?lang=en"
                if(mPrefs.getInt("language",0) == 0){
                    url = "https://app.example/chi-tiet.html/${listDanhMucQC2[position].id}?lang=vi"
                }
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            }

            override fun onDeleteItem(position: Int) {

            }

        })

        // Cập nhật danh mục QC
        val objLay2 = DanhMucTrangChu.ObjectLayDanhMucTrangChu()
        // The second request sends no category id and asks for at most 20 entries, feeding
        // rcvQuangCao2.
        objLay2.limit = 20
        NetworkRequest.callPostRequestChuaChuanHoa(requireContext(), NetworkRequest.URL_ROOT_TAI_CHINH+"vmbank/services/categoryAdv/getDetailVer2",objLay2.toString(),object :
            NetworkRequestListener {
            override fun onSuccess(data: String) {
                VMLog.d("devlog","home data: "+data)
                try {
                    val decryptedData = TienIch.giaiMaDuLieu(data)
                    val jsonObject = JSONObject(decryptedData!!)
                    if(jsonObject.getInt("msgCode") == 1){
                        val data = JSONObject(decryptedData).get("result").toString()
                        val entiy =  Gson().fromJson(data, DanhMucTrangChu.danhmucEntity::class.java)
                        VMLog.d("devlog","home data2: "+entiy)
                        entiy.listDoccument?.let { listDanhMucQC2.addAll(it) }
                        // The safe call tolerates a missing adapter, unlike the slider callback
                        // above.
                        requireView().findViewById<RecyclerView>(R.id.rcvQuangCao2).adapter?.notifyDataSetChanged()
                    }
                }catch (e: Exception){}
            }

            override fun startRequest() {

            }

            override fun finishRequest() {
            }

            override fun onError(error: String) {

            }

        })

        // Opens a dropdown menu under the imvMore button with language, guide, share, feedback,
        // wallpaper and shortcut-settings entries.
        requireView().findViewById<ImageView>(R.id.imvMore).setOnClickListener {view ->
            val inflater: LayoutInflater =
                LayoutInflater.from(requireActivity())
            val view2: View = inflater.inflate(R.layout.popup_main, null)
            val popWindow = PopupWindow(
                view2,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val mPrefs = this.requireActivity().getSharedPreferences("viviet share preference", Context.MODE_PRIVATE)
            // Language is stored as 0 or 1; the menu row shows the language the tap would switch
            // to, so 0 displays the English option.
            var language = mPrefs.getInt("language",0)
            if(language == 0){
                view2.findViewById<ImageView>(R.id.imvLanguage).setImageResource(R.drawable.ic_lan_uk)
                view2.findViewById<TextView>(R.id.tvLanguage).text = getString(R.string.settings_lang_eng)
            }else{
                view2.findViewById<ImageView>(R.id.imvLanguage).setImageResource(R.drawable.ic_lan_vietnam)
                view2.findViewById<TextView>(R.id.tvLanguage).text = getString(R.string.settings_lang_vie)
            }
            // (language + 1) % 2 toggles 0 to 1 and 1 to 0; commit() writes synchronously, so the
            // new value is stored before setLocale and the view refresh run.
            view2.findViewById<LinearLayout>(R.id.layoutLanguage).setOnClickListener {view2 ->
                language = (language + 1)%2
                mPrefs.edit().putInt("language",language).commit()
                (getActivity() as MainActivity).setLocale(language)
                resetViewLanguage()
                popWindow.dismiss()
            }
            view2.findViewById<LinearLayout>(R.id.layoutHuongDan).setOnClickListener {view2 ->
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://app.example/vi-dien-tu.html")
                )
                startActivity(intent)
                popWindow.dismiss()
            }
            view2.findViewById<LinearLayout>(R.id.layoutChiaSe).setOnClickListener {view2 ->
                ShareCompat.IntentBuilder.from(this.requireActivity())
                    .setType("text/plain")
                    .setChooserTitle("Share app")
                    .setText("https://play.google.com/store/apps/details?id=com.cynelin.vivimass")
                    .startChooser();
                popWindow.dismiss()
            }
            view2.findViewById<LinearLayout>(R.id.layoutGopY).setOnClickListener {view2 ->
                yeuCauChuyenGiaoDien(R.string.feedback)
                popWindow.dismiss()
            }
            view2.findViewById<LinearLayout>(R.id.layoutDoiHinhNen).setOnClickListener {view2 ->
                startActivityForResult(Intent(requireContext(),ListHinhNenActivity::class.java), ListHinhNenActivity.REQUEST_CODE)
                popWindow.dismiss()
            }
            view2.findViewById<LinearLayout>(R.id.layoutThuongDung).setOnClickListener {view2 ->
                val intent = Intent(requireContext(),CaiDatChucNangNoiBatActivity::class.java)
                // The settings screen receives the non-noiBat shortcuts as a string; it returns
                // its choice through the LIST_NOI_BAT preference, which onActivityResult reloads
                // on RESULT_OK.
                intent.putExtra(CaiDatChucNangNoiBatActivity.OTHER_TAG,listAll.filter { !it.noiBat }.toString())
                startActivityForResult(intent,CaiDatChucNangNoiBatActivity.REQUEST_CODE)
                popWindow.dismiss()
            }
            // Focusable and outside-touchable together let a tap outside the popup or the back key
            // dismiss it; the transparent ColorDrawable gives the window a background without
            // drawing anything.
            popWindow.isOutsideTouchable = true
            popWindow.isFocusable = true
            popWindow.setBackgroundDrawable(ColorDrawable(0))
            popWindow.showAsDropDown(requireView().findViewById<ImageView>(R.id.imvMore))
        }

        // Tapping the locked header opens login without a request code, so no pending shortcut is
        // replayed afterwards.
        requireView().findViewById<RelativeLayout>(R.id.layoutLock).setOnClickListener {
            startActivity(Intent(getActivity(),LoginMainActivity::class.java))
        }

        // Logout clears both account sources and the login flag before refreshing the header, so
        // visiableViewAccount takes the locked branch; MainActivity then hides the token view and
        // switches to view 0.
        requireView().findViewById<ImageView>(R.id.imvLogout).setOnClickListener {
            DataFinal.accountInfor = null
            DataFinal.dataTheDaNang = null
            Constants.isLogined = false
            visiableViewAccount()
            (getActivity() as MainActivity).showToken = false
            (getActivity() as MainActivity).switchView(0, null)
        }
    }

    /**
     * Rebinds every list and the slider so their rows re-read string resources in the new locale,
     * rewrites the static section titles, and refreshes the header texts through
     * visiableViewAccount.
     */
    fun resetViewLanguage(){
        (getActivity() as MainActivity).resetBottomText()

        requireView().findViewById<RecyclerView>(R.id.rcvThuongDung).adapter?.notifyDataSetChanged()
        requireView().findViewById<RecyclerView>(R.id.rcvChuyenTien).adapter?.notifyDataSetChanged()
        requireView().findViewById<RecyclerView>(R.id.rcvChuKySo).adapter?.notifyDataSetChanged()
        requireView().findViewById<RecyclerView>(R.id.rcvThanhToan).adapter?.notifyDataSetChanged()
        requireView().findViewById<RecyclerView>(R.id.rcvDVTC).adapter?.notifyDataSetChanged()
        requireView().findViewById<SliderView>(R.id.imageSlider1).sliderAdapter?.notifyDataSetChanged()
        requireView().findViewById<RecyclerView>(R.id.rcvQuangCao2).adapter?.notifyDataSetChanged()

        requireView().findViewById<TextView>(R.id.tvSignIn).text = getString(R.string.dang_nhap)
        requireView().findViewById<TextView>(R.id.tvChuyenTien).text = getString(R.string.financer_viewer_transfer_money)
        requireView().findViewById<TextView>(R.id.tvThanhToan).text = getString(R.string.thanh_toan)
        requireView().findViewById<TextView>(R.id.tvChuKySo).text = getString(R.string.dangki_pki)
        requireView().findViewById<TextView>(R.id.tvDVTC).text = getString(R.string.d_ch_v_t_i_ch_nh)
        requireView().findViewById<TextView>(R.id.tvMuaSam).text = getString(R.string.title_mua_sam)

        visiableViewAccount()
    }

    /**
     * Login gate for all shortcut taps: logged-in users go straight to chuyenGiaoDien; otherwise
     * the id is saved in idSelect and login is started for a result.
     */
    fun yeuCauChuyenGiaoDien(idSelect: Int) {
        if(Constants.isLogined){
            chuyenGiaoDien(idSelect)
        }else{
            this.idSelect = idSelect
            val intent = Intent(requireContext(), LoginMainActivity::class.java)
            startActivityForResult(intent, LoginMainActivity.REQUEST_CODE)
        }
    }

    /**
     * Maps a noiDung string resource id to its screen; ids with no branch, such as the ticket,
     * loan or shopping items, fall through to the coming-soon toast.
     */
    fun chuyenGiaoDien(i: Int) {
        when(i){
            R.string.title_vi -> {
                val intent = Intent(requireContext(), TransferMoneyActivity::class.java)
                startActivity(intent)
            }
            R.string.label_the -> {
                val intent = Intent(requireContext(), GiaodienChuyenTienTheTaiKhoan::class.java)
                // The same transfer screen serves two entries, told apart by HOME_TAG: 1 for the
                // card item and 0 for the account item.
                intent.putExtra(GiaodienChuyenTienTheTaiKhoan.HOME_TAG,1)
                startActivity(intent)
            }
            R.string.login_account_hint -> {
                val intent = Intent(requireContext(), GiaodienChuyenTienTheTaiKhoan::class.java)
                intent.putExtra(GiaodienChuyenTienTheTaiKhoan.HOME_TAG,0)
                startActivity(intent)
            }
            R.string.title_atm -> {
                val intent = Intent(requireContext(), TransferToATMActivity::class.java)
                startActivity(intent)
            }
            R.string.nap_tien_tu_the_bank -> {
                val dialogNapVi = DialogNapVi2()
                dialogNapVi.show(childFragmentManager,"nt")
            }
            // These ids have explicit branches but only show the coming-soon toast, the same as
            // the else case.
            R.string.financer_viewer_bussiness_withdraw -> Toast.makeText(requireContext(),getString(R.string.text_functioncommingsoon),Toast.LENGTH_SHORT).show()
            R.string.titlte_dich_vu_cong -> Toast.makeText(requireContext(),getString(R.string.text_functioncommingsoon),Toast.LENGTH_SHORT).show()
            R.string.financer_viewer_electricity -> {
                val intent = Intent(requireContext(), GiaoDienThanhToanTienDien::class.java)
                startActivity(intent)
            }
            R.string.financer_viewer_nap_tien_dien_tu -> {
                val intent = Intent(requireContext(), GiaoDienNapTienDienTu::class.java)
                startActivity(intent)
            }
            R.string.financer_viewer_mua_ma_the -> {
                val intent = Intent(requireContext(), GiaoDienMuaMaTheGame::class.java)
                startActivity(intent)
            }
            R.string.financer_viewer_Internet -> {
                val intent = Intent(requireContext(), GiaoDienThanhToanInternet::class.java)
                startActivity(intent)
            }
            R.string.financer_viewer_Television -> {
                val intent = Intent(requireContext(), GiaoDienThanhToanCuocTruyenHinh::class.java)
                startActivity(intent)
            }
            R.string.financer_viewer_water -> {
                val intent = Intent(requireContext(), PaymentWaterActivity::class.java)
                startActivity(intent)
            }
            R.string.financer_viewer_viettel -> {
                val intent = Intent(requireContext(), GiaoDienThanhToanDienThoai::class.java)
                // The tapped resource id is passed along as an extra to the phone payment screen.
                intent.putExtra("dev_id_thanhtoan", i)
                startActivity(intent)
            }
            R.string.title_tiet_kiem -> {
                val intent = Intent(requireContext(), GiaoDienGuiTietKiem::class.java)
                startActivity(intent)
            }
            R.string.feedback -> {
                val intent = Intent(requireContext(), FeedBackActivity::class.java)
                startActivity(intent)
            }
            else -> Toast.makeText(requireContext(),getString(R.string.text_functioncommingsoon),Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Handles three results: a successful login replays the pending shortcut, a confirmed shortcut
     * change reloads listThuongDung and rebuilds listAll, and a confirmed wallpaper choice is
     * applied by MainActivity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == LoginMainActivity.REQUEST_CODE && resultCode == LoginMainActivity.RESULT_CODE_LOGIN_SUCCESS){
            chuyenGiaoDien(idSelect)
        }else if(requestCode == CaiDatChucNangNoiBatActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK){
            // Unlike initUI, every saved item is kept here, not only those with noiBat set; the
            // settings screen is expected to have written the preference before returning
            // RESULT_OK.
            val list = Gson().fromJson<ArrayList<ItemDanhMuc>>(mPrefs.getString(CaiDatChucNangNoiBatActivity.LIST_NOI_BAT,""), listType)
            listThuongDung.clear()
            listThuongDung.addAll(list)
            requireView().findViewById<RecyclerView>(R.id.rcvThuongDung).adapter?.notifyDataSetChanged()

            // listAll is rebuilt with the same noiDung-based exclusion as the restore branch of
            // initUI, so the next settings launch offers only shortcuts not already chosen.
            listAll.clear()

            listChuyenTienDen.forEach {
                val itemTemp = listThuongDung.find { itemD ->
                    itemD.noiDung == it.noiDung
                }
                if(itemTemp == null){
                    listAll.add(it)
                }
            }
            listThanhToan.forEach {
                val itemTemp = listThuongDung.find { itemD ->
                    itemD.noiDung == it.noiDung
                }
                if(itemTemp == null){
                    listAll.add(it)
                }
            }
            listDVTC.forEach {
                val itemTemp = listThuongDung.find { itemD ->
                    itemD.noiDung == it.noiDung
                }
                if(itemTemp == null){
                    listAll.add(it)
                }
            }
            listChuKySo.forEach {
                val itemTemp = listThuongDung.find { itemD ->
                    itemD.noiDung == it.noiDung
                }
                if(itemTemp == null){
                    listAll.add(it)
                }
            }
        }else if(requestCode == ListHinhNenActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK){
            (getActivity() as MainActivity).doiHinhNen()
        }
    }

    /**
     * Decodes a Base64 string to UTF-8 text; Base64.decode throws IllegalArgumentException on
     * malformed input, which the slider click handler does not catch.
     */
    fun decode(str: String): String {
        val decode: ByteArray = Base64.decode(str, Base64.DEFAULT)
        return String(decode, Charset.forName("UTF-8"))
    }

    /**
     * Returns the decoded text before the first "___" separator, or all of it when there is none,
     * e.g. a value decoding to "A___B" yields "A"; the input is decoded again for each use.
     */
    fun uRLBaiViet(shortContent_vi: String): String {
        if (decode(shortContent_vi).contains("___")) {
            return decode(shortContent_vi).split("___").toTypedArray()[0]
        }
        return decode(shortContent_vi)
    }
}
