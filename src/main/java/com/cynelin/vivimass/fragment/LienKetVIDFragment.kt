/*
 * Links a wallet account number to a VID card, identified by UID and VID, from a form with a
 * password field. The payment-confirmation widget's listener handles fingerprint, token and SIM CA
 * presses. With an empty token it hands the step back to the widget; with a token it stores it and
 * calls lienKetVid. lienKetVid checks the form again with checkInput, builds the request with a
 * password checksum and posts it. A decoded success code shows a dialog that goes back when
 * dismissed. setVIDData and hienThongBao call requireView, so they throw if the view is not
 * created yet.
 */
package com.cynelin.vivimass.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.Common
import com.cynelin.vivimass.common.Constants
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.model.VIDObjectModel
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.widget.AlertDialog
import com.cynelin.vivimass.widget.LayoutThanhToan
import org.json.JSONObject

class LienKetVIDFragment : Fragment() {
    /**
     * Set to 0 for fingerprint or token confirmation and to 4 for SIM CA, just before each
     * request.
     */
    private var nIndexButton = 0
    /**
     * Token copied into the request and into the checksum. SIM CA clears it, so the checksum is
     * then built from the salt and password alone.
     */
    private var sTokenInput = ""
    private var sMaOTPConfirm = ""
    /**
     * Root layout kept from onCreateView; the other methods reach fields through requireView
     * instead.
     */
    private var view: ViewGroup? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        view = inflater.inflate(R.layout.fragment_vid_lien_ket, container, false) as ViewGroup
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    private fun initUI() {
        // The wallet number is prefilled with the account id only when logged in; otherwise the
        // user types it.
        if (Constants.isLogined) {
            requireView().findViewById<EditText>(R.id.edSoViLK).setText(DataFinal.accountInfor.id)
        }
        requireView().findViewById<LayoutThanhToan>(R.id.layoutThanhToan).setXacThucListener(object : LayoutThanhToan.XacThucListener {
            // An empty token hands control back to the widget's clickVanTay. A non-empty one
            // resets the stored state and starts the link request.
            override fun clickVanTay(token: String) {
                VMLog.d("appdev", "layoutThanhToan clickVanTay")
                if (checkInput()) {
                    if (token.length == 0) {
                        requireView().findViewById<LayoutThanhToan>(R.id.layoutThanhToan).clickVanTay()
                    } else {
                        nIndexButton = 0
                        sTokenInput = token
                        sMaOTPConfirm = ""
                        lienKetVid()
                    }
                }
            }

            // Same flow as fingerprint, but an empty token goes to the widget's clickToken.
            override fun clickToken(token: String) {
                VMLog.d("appdev", "layoutThanhToan clickToken")
                if (checkInput()) {
                    if (token.length == 0) {
                        requireView().findViewById<LayoutThanhToan>(R.id.layoutThanhToan).clickToken()
                    } else {
                        nIndexButton = 0
                        sTokenInput = token
                        sMaOTPConfirm = ""
                        lienKetVid()
                    }
                }
            }

            // Unlike the other two paths, the token passed in is not stored: sTokenInput is
            // cleared before the request.
            override fun clickSimCA(token: String) {
                VMLog.d("appdev", "layoutThanhToan clickPKI")
                if (checkInput()) {
                    if (token.length == 0) {
                        requireView().findViewById<LayoutThanhToan>(R.id.layoutThanhToan).clickSIMCA()
                    } else {
                        nIndexButton = 4
                        sMaOTPConfirm = ""
                        sTokenInput = ""
                        lienKetVid()
                    }
                }
            }

            // SMS only marks invalid fields; no request is sent from here.
            override fun clickSMS(sms: String) {
                VMLog.d("appdev", "layoutThanhToan clickSMS")
                checkInput()
            }

            // PKI has no token branch: after validation it always defers to the widget's clickPKI.
            override fun clickPKI(mPKI: String) {
                VMLog.d("appdev", "layoutThanhToan clickPKI")
                if (checkInput()) {
                    requireView().findViewById<LayoutThanhToan>(R.id.layoutThanhToan).clickPKI()
                }
            }

            override fun clickKhuonMat(token: String) {}
        })
    }

    /**
     * The VID is trimmed before display, while the UID is shown as given; hoTen is only logged.
     */
    fun setVIDData(uid: String, vid: String, hoTen: String) {
        VMLog.d("appdev", "setVIDData uid: $uid")
        VMLog.d("appdev", "setVIDData vid: $vid")
        VMLog.d("appdev", "setVIDData hoTen: $hoTen")
        requireView().findViewById<EditText>(R.id.edUID).setText(uid)
        requireView().findViewById<EditText>(R.id.edvID).setText(vid.trim())
    }

    private fun lienKetVid() {
        // checkInput runs again so that a request goes out only when all four fields pass; each
        // value is trimmed before it is sent.
        if (checkInput()) {
            val input = VIDObjectModel.ObjectLienKetVID()
            input.viCynelin = (requireView().findViewById<EditText>(R.id.edSoViLK).text.toString().trim())
            input.uID = (requireView().findViewById<EditText>(R.id.edUID).text.toString().trim())
            input.vID = (requireView().findViewById<EditText>(R.id.edvID).text.toString().trim())
            input.token = sTokenInput
            // checksum = MD5(token + salt + trimmed password)
            val md5 = Common.getMD5(input.token + "CHECKSUM_SALT_PLACEHOLDER" + requireView().findViewById<EditText>(R.id.edMatKhau).text.toString().trim())
            input.checkSumPass=(md5)
            VMLog.d("appdev", "input lien ket")
            // Posts input.toString() as the body; startRequest and finishRequest show and hide the
            // loading screen around the call.
            NetworkRequest.callPostRequest(getActivity() as BaseActivity, NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/vIdService/requestComand", input.toString(), object : NetworkRequestListener {
                override fun onSuccess(data: String) {
                    VMLog.d("appdev", "data lien ket")
                    // The response can arrive after the fragment is detached; returning here
                    // avoids getString and activity calls on a detached fragment.
                    if (!isAdded) return
                    try {
                        // The body is decoded before JSON parsing. Any decode or parse failure, or
                        // a missing msgCode or msgContent, ends in the generic transaction-error
                        // alert, even when the code is 1.
                        val dataDecode = TienIch.giaiMaDuLieu(data)
                        val msgCode = JSONObject(dataDecode).getInt("msgCode")
                        val msgContent = JSONObject(dataDecode).getString("msgContent")
                        // Only msgCode 1 counts as success; any other code shows the server's
                        // msgContent.
                        if (msgCode == 1) {
                            val sThanhCong = getString(R.string.title_lien_ket_voi_vi_thanhcong)
                            alertSuccess(sThanhCong);
                        } else {
                            (getActivity() as BaseActivity?)!!.showAlertDialog(null, msgContent)
                        }
                    } catch (e: Exception) {
                        (getActivity() as BaseActivity?)!!.showAlertDialog(null, getString(R.string.title_loi_giao_dich))
                    }
                }

                override fun onError(error: String) {}
                override fun startRequest() {
                    (getActivity() as BaseActivity?)?.showLoadingScreen()
                }

                override fun finishRequest() {
                    (getActivity() as BaseActivity?)?.hideLoadingScreen()
                }
            })
        }
    }

    /**
     * Every field is checked instead of stopping at the first failure, so all bad fields get error
     * marks at once. The result is true only when wallet, UID and VID are non-blank and the
     * trimmed password has at least 6 characters.
     */
    fun checkInput(): Boolean {
        var isOK = true
        if (requireView().findViewById<EditText>(R.id.edSoViLK).text.toString().trim().length == 0) {
            isOK = false
            requireView().findViewById<EditText>(R.id.edSoViLK).error = getString(R.string.title_yc_nhap_so_vi_lk)
        }
        if (requireView().findViewById<EditText>(R.id.edUID).text.toString().trim().length == 0) {
            isOK = false
            requireView().findViewById<EditText>(R.id.edUID).error = getString(R.string.title_yc_nhap_uid)
        }
        if (requireView().findViewById<EditText>(R.id.edvID).text.toString().trim().length == 0) {
            isOK = false
            requireView().findViewById<EditText>(R.id.edvID).error = getString(R.string.title_vui_long_nhap_so_thevid)
        }
        // For example "12345" is rejected and "123456" passes; spaces around the password do not
        // count toward the length.
        if (requireView().findViewById<EditText>(R.id.edMatKhau).text.toString().trim().length < 6) {
            isOK = false
            requireView().findViewById<EditText>(R.id.edMatKhau).error = getString(R.string.title_nhap_mat_khau_the)
        }
        return isOK
    }

    /**
     * Dismissing the dialog triggers the activity's back press, which leaves the screen after a
     * successful link.
     */
    open fun alertSuccess(sThanhCong: String) {
        val dialog =
            AlertDialog(sThanhCong) {
                getActivity()?.onBackPressed()
            }
        dialog.show(childFragmentManager, "alertSuccess")
    }

    /**
     * Always makes the notice visible. Its text is set only when logged in; otherwise the layout's
     * own text shows.
     */
    fun hienThongBao(){
        requireView().findViewById<TextView>(R.id.tvThongBao).visibility = View.VISIBLE
        if (Constants.isLogined) {
            requireView().findViewById<TextView>(R.id.tvThongBao).text =
                getString(R.string.title_the_chua_lk) +" "+ DataFinal.accountInfor.id + "\n " + getString(R.string.title_xac_thuc_de_lk)+" " + DataFinal.accountInfor.id
        }

    }

}
