/*
 * Builds the menu of card and wallet functions as a fixed list in initView, hands it to a
 * RecyclerView adapter, and maps each tapped position to an activity or dialog. The switch in
 * onItemClick uses list order, not the entry's string, so inserting or reordering entries shifts
 * every action. Two entries need login: when the user is sent to the login screen, posSelect
 * remembers the tap, and onResume opens the wanted screen once login has succeeded.
 * addRemoveCauHinhMang appends or removes a twelfth entry based on account permissions. The wifi
 * entry keeps an event-bus subscription alive in dongDialog until the next wifi tap or onDestroy.
 */
package com.cynelin.vivimass.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cynelin.vivimass.R
import com.cynelin.vivimass.activity.ChangeVIDInfomationActivity
import com.cynelin.vivimass.activity.ChangeVIDPasswordActivity
import com.cynelin.vivimass.activity.FaceLiteActivity
import com.cynelin.vivimass.activity.GiaoDichTaiChinhVIDActivity
import com.cynelin.vivimass.activity.GiaoDienThanhToanYteGdDvc
import com.cynelin.vivimass.activity.GiaodienTruTienTheVidActivity
import com.cynelin.vivimass.activity.HanMucTheVIDActivity
import com.cynelin.vivimass.activity.LienKetVIDActivity
import com.cynelin.vivimass.activity.LoginMainActivity
import com.cynelin.vivimass.activity.NapRutTienVIDActivity
import com.cynelin.vivimass.adapter.TheVidItemAdapter
import com.cynelin.vivimass.common.Constants
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.UDPMessageEventBus
import com.cynelin.vivimass.dialog.DialogChonGhiNhanDien
import com.cynelin.vivimass.dialog.DialogChonThietBiWifi
import com.cynelin.vivimass.dialog.DialogHuongDanNapTheVID
import com.cynelin.vivimass.model.ItemDanhMuc
import com.cynelin.vivimass.widget.OnItemClick
import io.reactivex.disposables.Disposable

class FragmentVID : Fragment() {
    private var rootView: View? = null
    /**
     * Last tapped position, or -1 when nothing is pending. onResume reads it to resume a tap that
     * was redirected to login.
     */
    var posSelect = -1
    /**
     * Subscription that closes the wifi device dialog on an event-bus message. It is replaced on
     * each wifi tap and disposed in onDestroy.
     */
    private var dongDialog: Disposable? = null
    /**
     * Menu entries passed to the adapter. addRemoveCauHinhMang edits this list and then calls
     * notifyDataSetChanged.
     */
    private val arrDanhMuc = ArrayList<ItemDanhMuc>()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_v_id, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // rootView is the same view passed in here, since onCreateView stores it before
        // onViewCreated runs.
        initView(rootView)
    }

    private fun initView(view: View?) {
        // Each view creation rebuilds the 11 base entries, so a twelfth entry added by
        // addRemoveCauHinhMang is dropped until that method runs again.
        arrDanhMuc.clear()
        val muc1 = ItemDanhMuc()
        muc1.setNoiDung(R.string.financer_viewer_thanh_toan_yte_gd_dvc)
        muc1.setTenMuc(getString(R.string.financer_viewer_thanh_toan_yte_gd_dvc))
        arrDanhMuc.add(muc1)
        val muc2 = ItemDanhMuc()
        muc2.setNoiDung(R.string.vid_dt_nfc_the_chuyen_cho_vi)
        muc2.setTenMuc(getString(R.string.vid_dt_nfc_the_chuyen_cho_vi))
        arrDanhMuc.add(muc2)
        val muc3 = ItemDanhMuc()
        muc3.setNoiDung(R.string.vid_dt_nfc_nap_tien_cho_the)
        muc3.setTenMuc(getString(R.string.vid_dt_nfc_nap_tien_cho_the))
        arrDanhMuc.add(muc3)
        // muc5 is added before muc4, so muc5 (vid_dt_nfc_nap_tien_cho_the_tk) sits at index 3 and
        // opens DialogHuongDanNapTheVID, while muc4 (vid_doi_mat_khau_the) sits at index 4 and
        // opens ChangeVIDPasswordActivity.
        val muc5 = ItemDanhMuc()
        muc5.setNoiDung(R.string.vid_dt_nfc_nap_tien_cho_the_tk)
        muc5.setTenMuc(getString(R.string.vid_dt_nfc_nap_tien_cho_the_tk))
        arrDanhMuc.add(muc5)
        val muc4 = ItemDanhMuc()
        muc4.setNoiDung(R.string.vid_doi_mat_khau_the)
        muc4.setTenMuc(getString(R.string.vid_doi_mat_khau_the))
        arrDanhMuc.add(muc4)
        val muc6 = ItemDanhMuc()
        muc6.setNoiDung(R.string.han_muc_the_vid)
        muc6.setTenMuc(getString(R.string.han_muc_the_vid))
        arrDanhMuc.add(muc6)
        val mucDoiThongTin = ItemDanhMuc()
        mucDoiThongTin.setNoiDung(R.string.thay_doi_thong_tin_vid)
        mucDoiThongTin.setTenMuc(getString(R.string.thay_doi_thong_tin_vid))
        arrDanhMuc.add(mucDoiThongTin)
        val mucXemGiaoDich = ItemDanhMuc()
        mucXemGiaoDich.setNoiDung(R.string.vid_xem_giao_dich_tai_chinh)
        mucXemGiaoDich.setTenMuc(getString(R.string.vid_xem_giao_dich_tai_chinh))
        arrDanhMuc.add(mucXemGiaoDich)
        val mucLienKet = ItemDanhMuc()
        mucLienKet.setNoiDung(R.string.vid_lienket_huy_lienket)
        mucLienKet.setTenMuc(getString(R.string.vid_lienket_huy_lienket))
        arrDanhMuc.add(mucLienKet)
        val mucWifi = ItemDanhMuc()
        mucWifi.setNoiDung(R.string.vid_wifi)
        mucWifi.setTenMuc(getString(R.string.vid_wifi))
        arrDanhMuc.add(mucWifi)
        val muc91 = ItemDanhMuc()
        muc91.setNoiDung(R.string.title_ghi_nhan_dien)
        muc91.setTenMuc(getString(R.string.title_ghi_nhan_dien))
        arrDanhMuc.add(muc91)
        view?.findViewById<RecyclerView>(R.id.mRecyclerView)
            ?.setLayoutManager(LinearLayoutManager(activity))
        // The !! throws if the view is null, so initView must run only once the layout exists, as
        // it does from onViewCreated.
        ViewCompat.setNestedScrollingEnabled(view?.findViewById<View>(R.id.mRecyclerView)!!, false)
        view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter = TheVidItemAdapter(
            arrDanhMuc,
            view?.findViewById<RecyclerView>(R.id.mRecyclerView),
            object : OnItemClick {
                override fun onItemClick(position: Int) {
                    // Stored before the switch. When the user is already logged in, the
                    // login-gated cases 2 and 8 reset it to -1, so onResume does not open the
                    // screen a second time.
                    posSelect = position
                    when (position) {
                        0 -> {
                            startActivity(
                                Intent(
                                    activity, GiaoDienThanhToanYteGdDvc::class.java
                                )
                            )
                        }
                        1 -> {
                            startActivity(
                                Intent(
                                    activity, GiaodienTruTienTheVidActivity::class.java
                                )
                            )
                        }
                        2 -> {
                            // Nap rut Vi
                            if (Constants.isLogined) {
                                posSelect = -1
                                startActivity(
                                    Intent(
                                        activity, NapRutTienVIDActivity::class.java
                                    )
                                )
                            } else {
                                // posSelect stays 2 here, so when this fragment resumes after a
                                // successful login, onResume opens NapRutTienVIDActivity.
                                startActivity(
                                    Intent(
                                        activity, LoginMainActivity::class.java
                                    )
                                )
                            }
                        }
                        3 -> {
                            // dialog huong dan the
                            val huongDan = DialogHuongDanNapTheVID.newInstance()
                            // Shown through the parent fragmentManager, which the !! assumes is
                            // present.
                            huongDan.show(fragmentManager!!, "huongdan")
                        }
                        4 -> {
                            startActivity(
                                Intent(
                                    activity, ChangeVIDPasswordActivity::class.java
                                )
                            )
                        }
                        5 -> {
                            startActivity(
                                Intent(
                                    activity, HanMucTheVIDActivity::class.java
                                )
                            )
                        }
                        6 -> {
                            startActivity(
                                Intent(
                                    activity, ChangeVIDInfomationActivity::class.java
                                )
                            )
                        }
                        7 -> {
                            startActivity(
                                Intent(
                                    activity, GiaoDichTaiChinhVIDActivity::class.java
                                )
                            )
                        }
                        8 -> {
                            if (Constants.isLogined) {
                                posSelect = -1
                                startActivity(
                                    Intent(
                                        activity, LienKetVIDActivity::class.java
                                    )
                                )
                            } else {
                                // As in case 2, the kept posSelect of 8 makes onResume open
                                // LienKetVIDActivity after login.
                                startActivity(
                                    Intent(
                                        activity, LoginMainActivity::class.java
                                    )
                                )
                            }
                        }
                        9 -> {
                            val dialogChonThietBi = DialogChonThietBiWifi()
                            dialogChonThietBi.setChonThietBiListener(object :
                                DialogChonThietBiWifi.ChonThietBiListener {
                                override fun chonThietBi(thietbi: DialogChonThietBiWifi.ObjectThietBi) {
                                    // The handler takes the looper of the thread running this
                                    // callback, and the dismiss runs 100 ms later on that thread.
                                    Handler().postDelayed({ dialogChonThietBi.dismiss() }, 100)
                                }
                            })
                            dialogChonThietBi.show(fragmentManager!!, "wf")
                            // A "close_dialog" message dismisses the dialog opened by the last
                            // tap, and any other message is ignored.
                            dongDialog?.dispose()
                            // Stays subscribed after the dialog is dismissed, until the next wifi
                            // tap or onDestroy disposes it.
                            dongDialog = UDPMessageEventBus.getInstance().createMessageObservable.subscribe { s ->
                                if (s != null) {
                                    if (s == "close_dialog") {
                                        dialogChonThietBi.dismiss()
                                    }
                                }
                            }
                        }
                        10 -> {
                            val dlcGhiNhanDien = DialogChonGhiNhanDien.newInstance()
                            dlcGhiNhanDien.setThongBaoChuyenTienThanhCongListener(object :
                                DialogChonGhiNhanDien.DialogChonGhiNhanDienListener {
                                override fun khuonMat() {
                                    val intent: Intent = Intent(
                                        activity, FaceLiteActivity::class.java
                                    )
                                    intent.putExtra(FaceLiteActivity.FACE_LITE_TAG, 0)
                                    startActivity(intent)
                                }

                                override fun amThanh() {
                                }
                            })

                            // Shown through childFragmentManager, so this dialog is managed by
                            // this fragment rather than by its parent, unlike cases 3 and 9.
                            dlcGhiNhanDien.show(childFragmentManager, "dialog")
                        }
                        else -> {
                            // Reached by any index above 10. This includes index 11, the network
                            // configuration entry appended by addRemoveCauHinhMang, so tapping
                            // that entry shows this toast.
                            Toast.makeText(
                                activity,
                                getString(R.string.text_functioncommingsoon),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }

                // Delete callbacks from the adapter are ignored.
                override fun onDeleteItem(position: Int) {}
            })
    }

    override fun onDestroy() {
        // Disposing here stops the event-bus callback from holding the wifi dialog after the
        // fragment is gone. Setting dongDialog to null makes a second call do nothing.
        dongDialog?.dispose()
        dongDialog = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (Constants.isLogined) {
            // Only positions above 0 are acted on: a pending 2 or 8 opens its screen, and any
            // other value is just cleared. For example, a logged-out tap on 8 opens login. If the
            // user returns logged in, this starts LienKetVIDActivity and sets posSelect to -1. If
            // the user is still logged out, posSelect stays 8 and the next resume after login
            // opens it.
            if (posSelect > 0) {
                if (posSelect == 2) {
                    startActivity(Intent(activity, NapRutTienVIDActivity::class.java))
                } else if (posSelect == 8) {
                    startActivity(Intent(activity, LienKetVIDActivity::class.java))
                }
                posSelect = -1
            }
        }
    }

    // Shows the network configuration item only when the account has TBTT permissions
    fun addRemoveCauHinhMang() {
        // accountInfor and its dsQuyenThaoTacTBTT list must both be non-null and the list
        // non-empty. The else-if is the exact negation, so one branch always runs.
        if (DataFinal.accountInfor != null && DataFinal.accountInfor
                .dsQuyenThaoTacTBTT != null && !DataFinal.accountInfor
                .dsQuyenThaoTacTBTT.isEmpty()
        ) {
            // Both size checks make repeated calls harmless. initView builds 11 entries, so the
            // entry is added only when there are exactly 11, and the last entry, this one, is
            // removed only when there are exactly 12.
            if (arrDanhMuc.size == 11) {
                val muc = ItemDanhMuc()
                muc.setNoiDung(R.string.thong_tin_cau_hinh_mang_vid)
                muc.setTenMuc(getString(R.string.thong_tin_cau_hinh_mang_vid))
                arrDanhMuc.add(muc)
                // Uses the fragment's current view. If the view is gone, the list still grows but
                // nothing is refreshed, and the next initView rebuilds the list anyway.
                view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter?.notifyDataSetChanged()
            }
        } else if (DataFinal.accountInfor == null ||
            DataFinal.accountInfor.dsQuyenThaoTacTBTT == null ||
            DataFinal.accountInfor.dsQuyenThaoTacTBTT.isEmpty()
        ) {
            if (arrDanhMuc.size == 12) {
                arrDanhMuc.removeAt(arrDanhMuc.size - 1)
                view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter?.notifyDataSetChanged()
            }
        }
    }
}
