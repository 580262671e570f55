/*
 * Builds a top-up QR request from a wallet id and shows the returned QR. Two tab labels switch
 * between the QR form and a local HTML guide, and type records which tab is active. The wallet
 * field is pre-filled from DataFinal: the logged-in account's id, or else the V-ID card's idVid.
 * Tapping create posts an ObjectInputDangKyQRNapVi with a checksum and decodes the reply with
 * TienIch.giaiMaDuLieu. On msgCode 1 it opens DialogTTQRNapVi with the image link for the returned
 * id. Loading and errors go through the host BaseActivity, so the dialog must be shown from one.
 */
package com.cynelin.vivimass.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.Common
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.model.ObjectInputDangKyQRNapVi
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import org.json.JSONObject

/**
 * Top-up of the wallet from a bank card, as a full-screen dialog over the home screen: the same
 * two tabs as GiaoDienNapTien (create a top-up QR for a wallet, or the guide page) and the same
 * request, whose QR then shows in DialogTTQRNapVi.
 */
class DialogNapVi2 : DialogFragment() {
    /**
     * 0 is the QR form tab and 1 the guide tab; it starts at 0, so tapping the first tab does
     * nothing until the second has been chosen.
     */
    var type = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_huong_dan_nap_tien2, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The dialog's window exists by onStart; setting its size here makes it fill the screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws ClassCastException if the host activity is not a BaseActivity.
        val base = requireActivity() as BaseActivity
        val tvDenVi = view.findViewById<TextView>(R.id.tvDenVi)
        val tvDenTK = view.findViewById<TextView>(R.id.tvDenTK)
        val layoutTaoQR = view.findViewById<LinearLayout>(R.id.layoutTaoQR)
        val webview = view.findViewById<WebView>(R.id.webview)
        val edSoVi = view.findViewById<EditText>(R.id.edSoVi)
        view.findViewById<View>(R.id.rlBack).setOnClickListener { dismiss() }
        tvDenVi.setOnClickListener {
            // Tapping the tab that is already active returns early, so the same view changes are
            // not applied again.
            if (type == 0) return@setOnClickListener
            type = 0
            tvDenVi.setBackgroundResource(R.drawable.bound_filter_all_activity_white)
            tvDenTK.setBackgroundResource(android.R.color.transparent)
            layoutTaoQR.visibility = View.VISIBLE
            webview.visibility = View.GONE
        }
        tvDenTK.setOnClickListener {
            if (type == 1) return@setOnClickListener
            type = 1
            tvDenVi.setBackgroundResource(android.R.color.transparent)
            tvDenTK.setBackgroundResource(R.drawable.bound_filter_all_activity_white)
            layoutTaoQR.visibility = View.GONE
            webview.visibility = View.VISIBLE
        }
        // The account id takes priority; the card's idVid is used only when there is no account
        // id. If neither is set, the field is left for the user to fill in.
        if (DataFinal.accountInfor != null && !DataFinal.accountInfor.id.isNullOrEmpty()) {
            edSoVi.setText(DataFinal.accountInfor.id)
        } else if (DataFinal.dataTheDaNang != null && !DataFinal.dataTheDaNang.idVid.isNullOrEmpty()) {
            edSoVi.setText(DataFinal.dataTheDaNang.idVid)
        }
        view.findViewById<TextView>(R.id.tvTaoMaQR).setOnClickListener {
            // A blank field shows an inline error on the field and sends nothing.
            if (edSoVi.text.toString().trim().isEmpty()) {
                edSoVi.error = getString(R.string.login_wallet_is_required)
                return@setOnClickListener
            }
            // Parallel arrays: index 0 of each of these, and of list_ngan_hang_nap_vi, describe
            // the same bank, and only index 0 is used.
            val listCodeNl = arrayOf("NAB", "BID")
            val listAccountCodeNl = arrayOf("801014987666666", "26110001036666")
            val listNganHangNapVi = resources.getStringArray(R.array.list_ngan_hang_nap_vi)
            val input = ObjectInputDangKyQRNapVi()
            input.idViNap = edSoVi.text.toString().trim()
            input.maNganHang = listCodeNl[0]
            // The checksum is the MD5 of a fixed prefix followed by the bank code and then the
            // wallet id, so both must be set before this line.
            input.checkSum = Common.getMD5("CHECKSUM_SALT_PLACEHOLDER" + input.maNganHang + input.idViNap)
            NetworkRequest.callPostRequestChuaChuanHoa(base, NetworkRequest.URL_ROOT_TAI_CHINH + "CynelinQR/services/VMDonHang/requestCommand", input.toString(), object : NetworkRequestListener {
                override fun startRequest() {
                    base.showLoadingScreen()
                }

                override fun finishRequest() {
                    base.hideLoadingScreen()
                }

                override fun onError(error: String) {
                    base.showAlertDialog(null, error)
                }

                override fun onSuccess(data: String) {
                    try {
                        // The reply is decoded first and the decoded text is then parsed as JSON;
                        // parse errors and missing fields fall into the catch and show as an
                        // alert.
                        val datares = TienIch.giaiMaDuLieu(data)
                        VMLog.d("devlog", "data result tao qr nap vi: $datares")
                        if (JSONObject(datares).getInt("msgCode") == 1) {
                            var idQR = JSONObject(datares).get("result").toString()
                            // Only the part before the first ":" is kept as the QR id; for example
                            // "abc:123" gives "abc".
                            if (idQR.contains(":")) idQR = idQR.split(":").toTypedArray()[0]
                            val linkQR = NetworkRequest.URL_ROOT_TAI_CHINH + "CynelinQR/services/VMQR/getImage?id=" + idQR
                            // Shown on childFragmentManager, so the QR dialog is a child of this
                            // dialog.
                            DialogTTQRNapVi(linkQR, input.maNganHang, listNganHangNapVi[0], listAccountCodeNl[0], input.idViNap)
                                .show(childFragmentManager, "dd")
                        } else {
                            // Any msgCode other than 1 shows the server's msgContent in the alert.
                            base.showAlertDialog(null, JSONObject(datares).getString("msgContent"))
                        }
                    } catch (e: Exception) {
                        VMLog.d("devlog", "tao qr nap vi loi: $e")
                        base.showAlertDialog(null, e.message ?: e.toString())
                    }
                }
            })
        }
        // The guide loads at once from the assets while it is still hidden, so switching to the
        // second tab shows it without waiting.
        webview.loadUrl("file:///android_asset/hd_nap_tien_tai_khoan.html")
    }
}
