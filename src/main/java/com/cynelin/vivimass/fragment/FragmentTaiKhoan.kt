/*
 * Builds the account screen: a collapsing header with the user's name, wallet number, balance and
 * avatar, a RecyclerView menu whose taps open other activities, and a popup of extra actions.
 * onViewCreated runs initUI once. initUI fills two fixed menu lists, binds the adapter to
 * listTaiKhoan, and wires the app bar listener, the popup and logout. onResume then runs
 * visiableViewAccount, which refills listTaiKhoan from one of those lists depending on whether
 * DataFinal.accountInfor or DataFinal.dataTheDaNang is set. Menu taps pass the item's
 * string-resource id to chuyenGiaoDien, which maps it to an activity.
 */
package com.cynelin.vivimass.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ShareCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.cynelin.vivimass.R
import com.cynelin.vivimass.activity.CaiDatChucNangNoiBatActivity
import com.cynelin.vivimass.activity.ChangeVIDInfomationActivity
import com.cynelin.vivimass.activity.ChangeVIDPasswordActivity
import com.cynelin.vivimass.activity.FeedBackActivity
import com.cynelin.vivimass.activity.GhiKhuonMatTheActivity
import com.cynelin.vivimass.activity.GhiTiengNoiVaoThe
import com.cynelin.vivimass.activity.GiaoDienThongTinViDoanhNghiep
import com.cynelin.vivimass.activity.GiaoDienToken
import com.cynelin.vivimass.activity.GiaodienTaiKhoanLienKet
import com.cynelin.vivimass.activity.GiaodienTokenHanMuc
import com.cynelin.vivimass.activity.HanMucTheVIDActivity
import com.cynelin.vivimass.activity.LienKetVIDActivity
import com.cynelin.vivimass.activity.ListHinhNenActivity
import com.cynelin.vivimass.activity.LoginMainForgotPassActivity
import com.cynelin.vivimass.activity.MainActivity
import com.cynelin.vivimass.activity.UpdateAccountInfoActivity
import com.cynelin.vivimass.adapter.TaiKhoanAdapter
import com.cynelin.vivimass.common.Constants
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.model.ItemDanhMuc
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.widget.OnItemClick

class FragmentTaiKhoan : Fragment() {
    /**
     * Pixel height of layoutInfo, captured in post callbacks after layout. It stays 0 until
     * measured and is reset to 0 on logout; while it is 0 the app bar listener changes nothing.
     */
    var layoutInfoHeight: Int = 0
    /**
     * Menu shown when DataFinal.accountInfor is set; initUI fills it with six items.
     */
    val listDienThoai: ArrayList<ItemDanhMuc> = ArrayList()
    /**
     * Menu shown when only DataFinal.dataTheDaNang is set; initUI fills it with eight items.
     */
    val listTheDaNang: ArrayList<ItemDanhMuc> = ArrayList()
    /**
     * The single list instance handed to TaiKhoanAdapter and read by the click handler. It is only
     * changed in place, with clear and addAll, followed by notifyDataSetChanged.
     */
    val listTaiKhoan: ArrayList<ItemDanhMuc> = ArrayList()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_tai_khoan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUI uses requireView, so it can only run once the view exists. Because it runs before
        // onResume, the adapter is already attached when visiableViewAccount first fills the list.
        initUI()
    }

    override fun onResume() {
        super.onResume()
        // Runs every time the fragment resumes, including on return from any activity opened from
        // the menu, so changes in DataFinal or the login flag show up.
        visiableViewAccount()
    }

    /**
     * Hien thi thong tin nguoi dung
     */
    fun visiableViewAccount() {
        // Cleared first, so a logged-in state with neither data object set leaves the menu empty,
        // and a logged-out state always does.
        listTaiKhoan.clear()
        // Logged out: hide the full and compact headers and the logout button. Resetting
        // layoutInfoHeight to 0 stops the app bar listener from showing them again while
        // scrolling.
        if (!Constants.isLogined) {
            layoutInfoHeight = 0
            requireView().findViewById<RoundedImageView>(R.id.imvAvatar).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layoutInfo).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.imvLogout).visibility = View.GONE
            requireView().findViewById<View>(R.id.viewDiv1).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layoutTitle).visibility = View.GONE
            requireView().findViewById<RoundedImageView>(R.id.imvAvatar2).visibility = View.GONE
        } else {
            requireView().findViewById<RoundedImageView>(R.id.imvAvatar).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layoutInfo).visibility = View.VISIBLE
            // The height is read in a post callback because layout has not run yet right after the
            // view becomes visible, and getHeight would still return the old value, 0 if it was
            // GONE.
            requireView().findViewById<LinearLayout>(R.id.layoutInfo).post(Runnable {
                layoutInfoHeight =
                    requireView().findViewById<LinearLayout>(R.id.layoutInfo).getHeight()
            })
            requireView().findViewById<ImageView>(R.id.imvLogout).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.viewDiv1).visibility = View.VISIBLE
            // accountInfor is checked first, so when both data objects are set, the phone menu and
            // account data win.
            if (DataFinal.accountInfor != null) {
                listTaiKhoan.addAll(listDienThoai)
                // TienIch.bCaNhan picks between the two display formats for the name and the
                // wallet number.
                if (TienIch.bCaNhan) {
                    requireView().findViewById<TextView>(R.id.tvHoTen)
                        .setText(DataFinal.accountInfor.acc_name)
                    requireView().findViewById<TextView>(R.id.tvSoVi).text =
                        getString(R.string.wallet_No) + ": " + DataFinal.accountInfor.id
                    requireView().findViewById<TextView>(R.id.tvSoVi2).text =
                        java.lang.String.valueOf(DataFinal.accountInfor.id)
                } else {
                    // Name fallback: nameAlias if non-empty; otherwise companyName if non-null,
                    // even if empty; otherwise walletLogin.
                    if (!DataFinal.accountInfor.nameAlias.isNullOrEmpty()) {
                        requireView().findViewById<TextView>(R.id.tvHoTen)
                            .setText(DataFinal.accountInfor.nameAlias)
                    } else if (DataFinal.accountInfor.companyName != null) {
                        requireView().findViewById<TextView>(R.id.tvHoTen)
                            .setText(DataFinal.accountInfor.companyName)
                    } else {
                        requireView().findViewById<TextView>(R.id.tvHoTen)
                            .setText(DataFinal.accountInfor.walletLogin)
                    }
                    // Only a "dn_" prefix is rewritten, so "dn_123" shows as "D123", and an id
                    // without the prefix shows unchanged.
                    requireView().findViewById<TextView>(R.id.tvSoVi).text =
                        DataFinal.accountInfor.id.replace("dn_", "D")
                    requireView().findViewById<TextView>(R.id.tvSoVi2).text =
                        DataFinal.accountInfor.id.replace("dn_", "D")
                }
                // The amount is turned into a string by concatenating it with "" before
                // TienIch.fomatAmount formats it. The full header gets a label prefix; the compact
                // row on the next statement gets just the figure and " đ".
                requireView().findViewById<TextView>(R.id.tvSoDu).text =
                    getString(R.string.payment_electricity_amount) + ": " + TienIch.fomatAmount(
                        "" + DataFinal.accountInfor.amount
                    ) + " đ"
                requireView().findViewById<TextView>(R.id.tvSoDu2).text = TienIch.fomatAmount(
                    "" + DataFinal.accountInfor.amount
                ) + " đ"
                // The avatar value is substituted into the NetworkRequest.LINK_LOAD_IMAGE format.
                // The same URL is loaded into both the large header avatar and the small
                // compact-row avatar.
                if (!DataFinal.accountInfor.avatar.isNullOrEmpty()) {
                    val imageUrl: String = java.lang.String.format(
                        NetworkRequest.LINK_LOAD_IMAGE,
                        DataFinal.accountInfor.avatar
                    )
                    Glide.with(this).load(imageUrl)
                        .into(requireView().findViewById<ImageView>(R.id.imvAvatar))
                    Glide.with(this).load(imageUrl)
                        .into(requireView().findViewById<ImageView>(R.id.imvAvatar2))
                } else {
                    // With no avatar, ic_user is loaded explicitly into both image views,
                    // replacing any picture left from an account shown earlier.
                    Glide.with(this).load(R.drawable.ic_user)
                        .into(requireView().findViewById<ImageView>(R.id.imvAvatar))
                    Glide.with(this).load(R.drawable.ic_user)
                        .into(requireView().findViewById<ImageView>(R.id.imvAvatar2))
                }
            } else if (DataFinal.dataTheDaNang != null) {
                // Card-account path: fills the menu with the eight-item list and reads name, id,
                // balance and picture from dataTheDaNang.
                listTaiKhoan.addAll(listTheDaNang)
                requireView().findViewById<TextView>(R.id.tvHoTen)
                    .setText(DataFinal.dataTheDaNang.hoTen?.trim())
                requireView().findViewById<TextView>(R.id.tvSoVi).text =
                    getString(R.string.payment_card_add_number_label) + ": " + DataFinal.dataTheDaNang.idVid
                requireView().findViewById<TextView>(R.id.tvSoDu).text =
                    getString(R.string.payment_electricity_amount) + ": " + TienIch.fomatAmount(
                        "" + DataFinal.dataTheDaNang.total
                    ) + " đ"
                // The compact row prefixes the id with "V", so idVid 42 shows as "V42", while the
                // full header uses a label.
                requireView().findViewById<TextView>(R.id.tvSoVi2).text =
                    "V" + DataFinal.dataTheDaNang.idVid
                requireView().findViewById<TextView>(R.id.tvSoDu2).text = TienIch.fomatAmount(
                    "" + DataFinal.dataTheDaNang.total
                ) + " đ"
                if (!DataFinal.dataTheDaNang.anhDaiDien.isNullOrEmpty()) {
                    val imageUrl: String = java.lang.String.format(
                        NetworkRequest.LINK_LOAD_IMAGE,
                        DataFinal.dataTheDaNang.anhDaiDien
                    )
                    Glide.with(this).load(imageUrl)
                        .into(requireView().findViewById<ImageView>(R.id.imvAvatar))
                    Glide.with(this).load(imageUrl)
                        .into(requireView().findViewById<ImageView>(R.id.imvAvatar2))
                } else {
                    Glide.with(this).load(R.drawable.ic_user)
                        .into(requireView().findViewById<ImageView>(R.id.imvAvatar))
                    Glide.with(this).load(R.drawable.ic_user)
                        .into(requireView().findViewById<ImageView>(R.id.imvAvatar2))
                }
            }
        }
        // The list was cleared or refilled above, so the adapter must be told to redraw.
        requireView().findViewById<RecyclerView>(R.id.rcvTaiKhoan)?.adapter?.notifyDataSetChanged()
    }

    /**
     * Sets up the header, the menu lists and the listeners. Each call builds new lists and a new
     * adapter, so it should run once per created view.
     */
    private fun initUI() {
        // First measurement of layoutInfo, with whatever visibility the layout file gives it.
        // visiableViewAccount measures again once it has set the visibility.
        requireView().findViewById<LinearLayout>(R.id.layoutInfo).post(Runnable {
            layoutInfoHeight =
                requireView().findViewById<LinearLayout>(R.id.layoutInfo).getHeight()
        })
        // Height of the compact title bar: 50dp converted to pixels, e.g. 150 px at density 3.
        val titleHeight: Float = TienIch.convertDpToPixel(50f, requireContext())
        requireView().findViewById<AppBarLayout>(R.id.appBarLayout)
            .addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
                override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                    // diff is how much of layoutInfo is still visible below the title bar.
                    // Example: height 400, title 150, offset −230 gives 20, so the compact row
                    // shows; offset −200 gives 50, so the full header shows.
                    val diff: Float =
                        (layoutInfoHeight - Math.abs(verticalOffset) - titleHeight).toFloat()
                    if (layoutInfoHeight > 0) {
                        // The compact avatar and title appear once less than 30 px of the full
                        // header is left uncovered.
                        if (diff < 30) {
                            requireView().findViewById<RoundedImageView>(R.id.imvAvatar2).visibility =
                                View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.layoutTitle).visibility =
                                View.VISIBLE
                            // INVISIBLE, not GONE, keeps layoutInfo's space in the layout, so the
                            // collapsing range stays the same while the compact row is shown.
                            requireView().findViewById<LinearLayout>(R.id.layoutInfo).visibility =
                                View.INVISIBLE
                        } else {
                            requireView().findViewById<RoundedImageView>(R.id.imvAvatar2).visibility =
                                View.GONE
                            requireView().findViewById<LinearLayout>(R.id.layoutTitle).visibility =
                                View.GONE
                            requireView().findViewById<LinearLayout>(R.id.layoutInfo).visibility =
                                View.VISIBLE
                        }
                    }
                }
            })

        // The avatar is a square of a quarter of the screen width, with a corner radius of half
        // that, which makes it round. For example, 1080 px gives 270 px with radius 135.
        val avatarSize = requireContext().resources.displayMetrics.widthPixels / 4
        requireView().findViewById<RoundedImageView>(R.id.imvAvatar).layoutParams.width =
            avatarSize
        requireView().findViewById<RoundedImageView>(R.id.imvAvatar).layoutParams.height =
            avatarSize
        requireView().findViewById<RoundedImageView>(R.id.imvAvatar)
            .setCornerRadius(avatarSize / 2f)
        requireView().findViewById<RecyclerView>(R.id.rcvTaiKhoan).layoutManager =
            LinearLayoutManager(requireContext())
        // Stops the RecyclerView from dispatching nested scroll events to its scrolling parent.
        requireView().findViewById<RecyclerView>(R.id.rcvTaiKhoan).isNestedScrollingEnabled = false

        // Both lists are cleared before being filled, so a rerun of initUI does not duplicate
        // items.
        listDienThoai.clear()
        listTheDaNang.clear()
        //Tai khoan dien thoai
        listDienThoai.add(ItemDanhMuc().apply { setIconDaiDien(R.drawable.ic_user); setNoiDung(R.string.title_thong_tin); setTenMuc(getString(R.string.title_thong_tin)) }) // Thong tin tai khoan
        // Each item stores a string-resource id with setNoiDung, which is the key chuyenGiaoDien
        // switches on. Its label, set with setTenMuc, is resolved with getString at this moment.
        listDienThoai.add(ItemDanhMuc().apply { setIconDaiDien(R.drawable.ic_lien_ket); setNoiDung(R.string.title_lienket); setTenMuc(getString(R.string.title_lienket)) }) // Liên kết tài khoản
        listDienThoai.add(ItemDanhMuc().apply { setIconDaiDien(R.drawable.ic_mat_khau_tk); setNoiDung(R.string.password); setTenMuc(getString(R.string.password)) }) // Tài khoản  Mật khẩu
        listDienThoai.add(ItemDanhMuc().apply { setIconDaiDien(R.drawable.ic_token_tk); setNoiDung(R.string.token); setTenMuc(getString(R.string.token)) }) // Tài khoản  Token
        listDienThoai.add(ItemDanhMuc().apply { setIconDaiDien(R.drawable.ic_han_muc_tk); setNoiDung(R.string.han_muc); setTenMuc(getString(R.string.han_muc)) }) // Tài khoản  hạn mức
        // title_diem_thuong has no branch in chuyenGiaoDien, so tapping this item shows the
        // coming-soon toast.
        listDienThoai.add(ItemDanhMuc().apply { setIconDaiDien(R.drawable.ic_diem_thuong); setNoiDung(R.string.title_diem_thuong); setTenMuc(getString(R.string.title_diem_thuong)) }) // điểm thưởng

        //Tai khoan the da nang
        listTheDaNang.add(ItemDanhMuc().apply { setIconDaiDien(R.drawable.ic_user); setNoiDung(R.string.title_thong_tin); setTenMuc(getString(R.string.title_thong_tin)) }) //Thông tin tài khoản
        listTheDaNang.add(ItemDanhMuc().apply { setIconDaiDien(R.drawable.ic_lien_ket); setNoiDung(R.string.title_lienket); setTenMuc(getString(R.string.title_lienket)) }) // Liên kết tài khoản lk doi tac
        listTheDaNang.add(ItemDanhMuc().apply { setIconDaiDien(R.drawable.ic_mat_khau_tk); setNoiDung(R.string.password); setTenMuc(getString(R.string.password)) }) // Tài khoản  mật khẩu
        listTheDaNang.add(ItemDanhMuc().apply { setIconDaiDien(R.drawable.ic_khuon_mat_tk); setNoiDung(R.string.vid_khuon_mat); setTenMuc(getString(R.string.vid_khuon_mat)) }) //Tài khoản xác thực khuôn mặt
        // vid_van_tay also has no branch in chuyenGiaoDien and falls through to the coming-soon
        // toast.
        listTheDaNang.add(ItemDanhMuc().apply { setIconDaiDien(R.drawable.ic_van_tay_tk); setNoiDung(R.string.vid_van_tay); setTenMuc(getString(R.string.vid_van_tay)) }) // Tài khoản xác thực vân tay
        listTheDaNang.add(ItemDanhMuc().apply { setIconDaiDien(R.drawable.ic_giong_noi_tk); setNoiDung(R.string.vid_tieng_noi); setTenMuc(getString(R.string.vid_tieng_noi)) }) // Tài khoản  xac thuc giọng nói
        // This list is shown only when accountInfor is null, so the han_muc branch of
        // chuyenGiaoDien opens HanMucTheVIDActivity for it.
        listTheDaNang.add(ItemDanhMuc().apply { setIconDaiDien(R.drawable.ic_han_muc_tk); setNoiDung(R.string.han_muc); setTenMuc(getString(R.string.han_muc)) }) // Tài khoản  hạn mức
        listTheDaNang.add(ItemDanhMuc().apply { setIconDaiDien(R.drawable.ic_diem_thuong); setNoiDung(R.string.title_diem_thuong); setTenMuc(getString(R.string.title_diem_thuong)) }) // điểm thưởng

        // Bound while listTaiKhoan is still empty; onResume fills it through visiableViewAccount.
        requireView().findViewById<RecyclerView>(R.id.rcvTaiKhoan).adapter =
            TaiKhoanAdapter(requireContext(), listTaiKhoan, object : OnItemClick {
                override fun onItemClick(position: Int) {
                    // noiDung holds the resource id set when the list was built. A null value
                    // makes the tap do nothing.
                    val res = listTaiKhoan[position].noiDung
                    if (res != null)
                        chuyenGiaoDien(res)
                }

                override fun onDeleteItem(position: Int) {

                }
            })

        // A new popup view and PopupWindow are built on every tap of the more button.
        requireView().findViewById<ImageView>(R.id.imvMore).setOnClickListener {
            val layoutInflater =
                LayoutInflater.from(getActivity() as Context)
            val popupView = layoutInflater.inflate(R.layout.popup_main, null)
            val popup = PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val prefs =
                requireActivity().getSharedPreferences("viviet share preference", Context.MODE_PRIVATE)
            // The stored language is an int that defaults to 0. The popup shows the English option
            // when it is 0 and the Vietnamese option otherwise.
            var language = prefs.getInt("language", 0)
            if (language == 0) {
                popupView.findViewById<ImageView>(R.id.imvLanguage).setImageResource(R.drawable.ic_lan_uk)
                popupView.findViewById<TextView>(R.id.tvLanguage)
                    .setText(getString(R.string.settings_lang_eng))
            } else {
                popupView.findViewById<ImageView>(R.id.imvLanguage)
                    .setImageResource(R.drawable.ic_lan_vietnam)
                popupView.findViewById<TextView>(R.id.tvLanguage).setText(getString(R.string.settings_lang_vie))
            }
            popupView.findViewById<LinearLayout>(R.id.layoutLanguage).setOnClickListener {
                // Flips 0 and 1. Any other stored value is mapped into that range, e.g. 2 becomes
                // (2+1)%2 = 1.
                language = (language + 1) % 2
                val editor = prefs.edit()
                // commit writes the preference synchronously, before MainActivity.setLocale is
                // called.
                editor.putInt("language", language).commit()
                (getActivity() as MainActivity).setLocale(language)
                (getActivity() as MainActivity).resetBottomText()
                // After the locale call, the list is redrawn and visiableViewAccount rebuilds the
                // header text, because that text comes from getString.
                requireView().findViewById<RecyclerView>(R.id.rcvTaiKhoan).adapter?.notifyDataSetChanged()
                visiableViewAccount()
                popup.dismiss()
            }
            popupView.findViewById<LinearLayout>(R.id.layoutHuongDan).setOnClickListener {
                // Opens a fixed web page through ACTION_VIEW in whatever app handles it.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://ewallet-provider.example/vi-dien-tu.html"))
                startActivity(intent)
                popup.dismiss()
            }
            popupView.findViewById<LinearLayout>(R.id.layoutChiaSe).setOnClickListener {
                // Shares the app's store link as plain text through the system chooser.
                ShareCompat.IntentBuilder
                    .from(requireActivity())
                    .setType("text/plain")
                    .setChooserTitle("Share app")
                    .setText("https://play.google.com/store/apps/details?id=com.cynelin.vivimass")
                    .startChooser();
                popup.dismiss()
            }
            popupView.findViewById<LinearLayout>(R.id.layoutGopY).setOnClickListener {
                // Reuses chuyenGiaoDien with the R.string.feedback key, which no menu list
                // contains, so feedback is reachable only from this popup.
                chuyenGiaoDien(R.string.feedback)
                popup.dismiss()
            }
            popupView.findViewById<LinearLayout>(R.id.layoutDoiHinhNen).setOnClickListener {
                val intent = Intent(requireContext(), ListHinhNenActivity::class.java)
                // The result comes back in onActivityResult, which changes the wallpaper on
                // RESULT_OK.
                startActivityForResult(intent, ListHinhNenActivity.REQUEST_CODE)
                popup.dismiss()
            }
            popupView.findViewById<LinearLayout>(R.id.layoutThuongDung).setOnClickListener {
                val intent = Intent(requireContext(), CaiDatChucNangNoiBatActivity::class.java)
                // The items of FragmentHome.listAll whose noiBat is false are sent as a single
                // string made by List.toString, not as a list.
                intent.putExtra(
                    CaiDatChucNangNoiBatActivity.OTHER_TAG, FragmentHome.listAll
                        .filter { it -> !it.noiBat }.toString()
                )
                startActivityForResult(intent, CaiDatChucNangNoiBatActivity.REQUEST_CODE)
                popup.dismiss()
            }
            // Outside-touchable, focusable and a transparent background together let taps outside
            // the popup or the back key close it.
            popup.isOutsideTouchable = true
            popup.isFocusable = true
            popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Anchored directly below the more button.
            popup.showAsDropDown(requireView().findViewById(R.id.imvMore))
        }
        // Logout clears both data objects and the login flag before calling visiableViewAccount,
        // so the header hides and the menu empties. It then hands control to
        // MainActivity.switchView(0, null).
        requireView().findViewById<ImageView>(R.id.imvLogout).setOnClickListener {
            // Xu ly dang xuat
            DataFinal.accountInfor = null
            DataFinal.dataTheDaNang = null
            Constants.isLogined = false
            visiableViewAccount()
            (getActivity() as MainActivity).switchView(0, null)
        }
    }

    /**
     * Xử lý click chuyển giao diện chức năng
     */
    fun chuyenGiaoDien(i: Int) {
        // Switches on the string-resource id stored in a menu item or passed from the popup. Any
        // id without a branch shows the coming-soon toast.
        when (i) {
            R.string.title_thong_tin -> {
                // A phone account, with accountInfor set, opens the personal or the other info
                // screen according to TienIch.bCaNhan. A card account opens
                // ChangeVIDInfomationActivity.
                if (DataFinal.accountInfor != null) {
                    if (TienIch.bCaNhan) {
                        startActivity(
                            Intent(
                                requireContext(),
                                UpdateAccountInfoActivity::class.java
                            )
                        )
                    } else {
                        startActivity(
                            Intent(
                                requireContext(),
                                GiaoDienThongTinViDoanhNghiep::class.java
                            )
                        )
                    }
                } else {
                    startActivity(Intent(requireContext(), ChangeVIDInfomationActivity::class.java))
                }
            }
            // Phone accounts and card accounts each open their own password screen, chosen by
            // whether accountInfor is set.
            R.string.password -> if (DataFinal.accountInfor != null) {
                startActivity(
                    Intent(
                        requireContext(),
                        LoginMainForgotPassActivity::class.java
                    )
                )
            } else startActivity(
                Intent(
                    requireContext(),
                    ChangeVIDPasswordActivity::class.java
                )
            )
            R.string.title_lienket -> if (DataFinal.accountInfor != null) {
                startActivity(
                    Intent(
                        requireContext(),
                        GiaodienTaiKhoanLienKet::class.java
                    )
                )
            } else startActivity(
                Intent(
                    requireContext(),
                    LienKetVIDActivity::class.java
                )
            )
            // Token opens the same screen for any account; only the phone menu lists it.
            R.string.token -> startActivity(Intent(requireContext(), GiaoDienToken::class.java))
            R.string.han_muc -> if (DataFinal.accountInfor != null) {
                val intentHanMuc =
                    Intent(requireContext(), GiaodienTokenHanMuc::class.java)
                // The resource id i, here R.string.han_muc, is passed as the TAG_TYPE extra.
                intentHanMuc.putExtra(GiaodienTokenHanMuc.TAG_TYPE, i)
                startActivity(intentHanMuc)
            } else startActivity(
                Intent(
                    requireContext(),
                    HanMucTheVIDActivity::class.java
                )
            )
            R.string.vid_khuon_mat -> {
                // Face and voice recording need a connection. Without one, a toast is shown and
                // return leaves chuyenGiaoDien before the activity starts.
                if (!TienIch.isNetworkConnected(requireContext())) {
                    Toast.makeText(requireContext(), getString(R.string.title_yc_bat_internet), Toast.LENGTH_SHORT).show()
                    return
                }
                startActivity(
                    Intent(
                        requireContext(),
                        GhiKhuonMatTheActivity::class.java
                    )
                )
            }
            R.string.vid_tieng_noi -> {
                if (!TienIch.isNetworkConnected(requireContext())) {
                    Toast.makeText(requireContext(), getString(R.string.title_yc_bat_internet), Toast.LENGTH_SHORT).show()
                    return
                }
                startActivity(
                    Intent(
                        requireContext(),
                        GhiTiengNoiVaoThe::class.java
                    )
                )
            }
            R.string.feedback -> {
                startActivity(
                    Intent(
                        requireContext(),
                        FeedBackActivity::class.java
                    )
                )
            }
            else -> {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.text_functioncommingsoon),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Only a RESULT_OK from the wallpaper list triggers MainActivity.doiHinhNen; other request
     * codes and results do nothing here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ListHinhNenActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            (getActivity() as MainActivity).doiHinhNen()
        }
    }
}
