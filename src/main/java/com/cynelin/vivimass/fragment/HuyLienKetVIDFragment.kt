/*
 * Lets a logged-in user cancel the link between their wallet and a VID card. When the view is
 * created, it fills the wallet number from the account, asks the server which cards are linked to
 * the wallet, and wires the callbacks of the payment-auth widget. Each auth callback checks the
 * two input fields. When a callback gets a non-empty result, it records the method in nIndexButton
 * and the token, then posts the cancel request. Both requests post to the same endpoint, decode
 * the reply with TienIch.giaiMaDuLieu and treat msgCode 1 as success. A successful cancel shows an
 * alert, and dismissing it goes back.
 */
package com.cynelin.vivimass.fragment

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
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
import com.cynelin.vivimass.notification.GMCUtil
import com.cynelin.vivimass.widget.LayoutThanhToan
import org.json.JSONObject
import java.lang.reflect.Type

class HuyLienKetVIDFragment : Fragment() {
    /**
     * Cards returned by the latest link query. It is cleared when each query starts and refilled
     * on success, and showDialogSelect indexes into it.
     */
    var listTheLK : ArrayList<VIDObjectModel.ObjectTheLienKet> = arrayListOf()
    /**
     * Set to 0 for fingerprint or token auth, 3 for PKI and 4 for SimCA.
     */
    private var nIndexButton = 0
    /**
     * Reset to an empty string before every cancel request.
     */
    private var sMaOTPConfirm = ""
    /**
     * Holds the token from fingerprint or token auth. It is cleared for PKI and SimCA, so those
     * requests carry an empty token.
     */
    private var sTokenInput = ""
    /**
     * The card picked, either automatically when exactly one card is linked or from the selection
     * dialog.
     */
    var theChon : VIDObjectModel.ObjectTheLienKet ?= null
    private var view : ViewGroup?= null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        view = inflater.inflate(
            R.layout.fragment_vid_huy_lien_ket, container,
            false
        ) as ViewGroup
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUI relies on requireView, so it runs here, after the view exists, rather than in
        // onCreateView.
        initUI()
    }

    /**
     * Fills the UID and VID fields. requireView throws if this is called before the view is
     * created.
     */
    fun setVIDData(uid : String, vid : String){

        requireView().findViewById<EditText>(R.id.edUID).setText(uid)
        // An empty VID is skipped so it does not overwrite a value already in the field.
        if(vid.length >0) {
            requireView().findViewById<EditText>(R.id.edvID).setText(vid.trim())
        }
    }
    private fun initUI(){
        // Prefill happens only when logged in. A wallet with exactly one linked VID gets that VID
        // placed in the field straight away.
        if (Constants.isLogined) {
            requireView().findViewById<EditText>(R.id.edSoViLK).setText(DataFinal.accountInfor.id)

            if (DataFinal.accountInfor.dsVIDLK != null && DataFinal.accountInfor.dsVIDLK.size == 1) {
                requireView().findViewById<EditText>(R.id.edvID)
                    .setText(DataFinal.accountInfor.dsVIDLK.get(0))
            }
        }

        // Every handled auth callback follows the same pattern: validate the fields, start the
        // widget's flow on an empty value, otherwise send the cancel request.
        requireView().findViewById<LayoutThanhToan>(R.id.layoutThanhToan).setXacThucListener(object :
            LayoutThanhToan.XacThucListener {
            override fun clickVanTay(token: String) {
                VMLog.d("devtag", "layoutThanhToan clickVanTay : " + token)
                // When a field is missing, checkInput marks the error on it and the callback stops
                // here.
                if(!checkInput())
                    return
                // An empty token means no authentication result yet, so this asks the widget to
                // start its fingerprint flow.
                if(token.isEmpty()){
                    requireView().findViewById<LayoutThanhToan>(R.id.layoutThanhToan).clickVanTay();
                }
                else{
                    nIndexButton = 0
                    sTokenInput = token
                    sMaOTPConfirm = ""
                    huyLienKetVid()
                }

            }

            override fun clickToken(token: String) {
                VMLog.d("devtag", "layoutThanhToan clickToken : " + token)
                if(!checkInput())
                    return

                if(token.isEmpty()){
                    requireView().findViewById<LayoutThanhToan>(R.id.layoutThanhToan).clickToken();
                }
                else{
                    nIndexButton = 0
                    sTokenInput = token
                    sMaOTPConfirm = ""
                    huyLienKetVid()
                }
            }

            override fun clickKhuonMat(token: String) {

            }

            override fun clickSMS(sms: String) {
                VMLog.d("devtag", "layoutThanhToan clickSMS : " + sms)
                if(!checkInput())
                    return
            }

            override fun clickPKI(mPKI: String) {
                VMLog.d("devtag", "layoutThanhToan clickPKI : " + mPKI)

                if(!checkInput())
                    return

                if(mPKI.isEmpty()) {
                    requireView().findViewById<LayoutThanhToan>(R.id.layoutThanhToan).clickPKI()
                }
                else{
                    // The PKI value itself is not copied into any field. Only the index changes,
                    // and the token is cleared.
                    nIndexButton = 3
                    sTokenInput = ""
                    sMaOTPConfirm = ""
                    huyLienKetVid()
                }
            }

            override fun clickSimCA(token: String) {
                VMLog.d("devtag", "layoutThanhToan clickPKI : " + token)
                if(!checkInput())
                    return

                if(token.isEmpty()){
                    requireView().findViewById<LayoutThanhToan>(R.id.layoutThanhToan).clickSIMCA();
                }
                else{
                    nIndexButton = 4
                    sTokenInput = ""
                    sMaOTPConfirm = ""
                    huyLienKetVid()
                }
            }

        })
        // The first query runs without the loading screen or the picker, so a single linked card
        // fills the VID field without user action.
        hoiTheLKvoiVi(false)
        // Tapping the label repeats the query and this time opens the picker.
        requireView().findViewById<TextView>(R.id.tvChonThe).setOnClickListener({
            hoiTheLKvoiVi(true)
        })
    }

    /**
     * The checksum is the MD5 of user|deviceId|session followed directly by TBTTId and
     * timeRequest, with no separators between the last three. For example, user 0901, deviceId d,
     * session s, TBTTId t and time 1700 hash the string "0901|d|st1700".
     */
    fun hoiTheLKvoiVi(showDialog: Boolean){
        // Clearing first means a failed request leaves no stale cards to pick from.
        listTheLK.clear()
        val input = VIDObjectModel.ObjectHoiTheLKVoiVi()
        input.setDeviceId(GMCUtil.firebaseToken)
        input.setUser(DataFinal.accountInfor.id)
        input.setSession(DataFinal.accountInfor.secssion)
        // The time in milliseconds is part of the checksum, so each request hashes a different
        // string.
        input.setTimeRequest(System.currentTimeMillis())
        input.setCheckSum(
            Common.getMD5(
                input.user + "|" +
                        input.deviceId + "|" +
                        input.session + input.getTBTTId() + input.timeRequest
            )
        )


        VMLog.d("devtag", "input hoiTheLKvoiVi: " + input)
        NetworkRequest.callPostRequest(
            activity as BaseActivity,
            NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/vIdService/requestComand",
            input.toString(),
            object : NetworkRequestListener {
                override fun onSuccess(data: String) {
                    VMLog.d("devtag", "data lien ket: "+input)
                    try {
                        // Any decode or JSON failure falls into the catch below and shows the
                        // generic transaction error.
                        val sData = TienIch.giaiMaDuLieu(data)
                        val nMsgCode = JSONObject(sData).getInt("msgCode");
                        if (nMsgCode == 1) {
                            val jData = JSONObject(sData).getJSONArray("result")
                            // An empty result, or a msgCode other than 1, shows the "wallet not
                            // linked to a card" alert.
                            if (jData.length() > 0) {
                                val listType: Type =
                                    object : TypeToken<List<VIDObjectModel.ObjectTheLienKet?>?>() {}.type
                                val listLK: ArrayList<VIDObjectModel.ObjectTheLienKet> =
                                    Gson().fromJson(jData.toString(), listType)

                                listTheLK.clear()
                                listTheLK.addAll(listLK)
                                if(listTheLK != null && !listTheLK.isEmpty()) {
                                    // With exactly one card, that card is selected and its VID
                                    // shown, whether or not the picker opens.
                                    if (listLK.size == 1) {
                                        requireView().findViewById<EditText>(R.id.edvID)
                                            .setText(listTheLK.get(0).getIdVid())
                                        theChon = listTheLK.get(0)
                                    }
                                    if (showDialog) {
                                        showDialogSelect(listTheLK)
                                    }
                                }
                                else{
                                    (activity as BaseActivity).showAlertDialog(
                                        null,
                                        getString(R.string.title_vi_chua_lk_voi_the)
                                    )
                                }
                                VMLog.d("devtag", "list lien ket: "+ listTheLK)
                            }
                            else {
                                (activity as BaseActivity).showAlertDialog(
                                    null,
                                    getString(R.string.title_vi_chua_lk_voi_the)
                                )
                            }
                        } else {
                            (activity as BaseActivity).showAlertDialog(
                                null,
                                getString(R.string.title_vi_chua_lk_voi_the)
                            )
                        }
                    }
                    catch (e : Exception){
                        (activity as? BaseActivity)?.showAlertDialog(
                            null,
                            getString(R.string.title_loi_giao_dich)
                        )
                    }
                }

                override fun onError(error: String) {
                    (activity as? BaseActivity)?.showAlertDialog(null, error)
                }

                override fun startRequest() {
                    // The loading screen appears only for the user-triggered query, while hiding
                    // it is attempted after every request.
                    if (showDialog) (activity as BaseActivity).showLoadingScreen()
                }

                override fun finishRequest() {
                    (activity as? BaseActivity)?.hideLoadingScreen()
                }
            })
    }

    /**
     * Casts the list unchecked and copies it to a typed array. The element types are not checked,
     * so a wrong element fails only when it is used.
     */
    @Suppress("UNCHECKED_CAST")
    inline fun <reified T> toArray(list: List<*>): Array<T> {
        return (list as Collection<T?>).toTypedArray() as Array<T>
    }

    fun showDialogSelect(listLK : List<VIDObjectModel.ObjectTheLienKet>){
        val dialogBuilder = AlertDialog.Builder(activity as Context)
        dialogBuilder.setTitle(getString(R.string.title_vi_lien_ket))

        // A null VID is listed as an empty string. A checked index of -1 means nothing is
        // preselected.
        val array: Array<CharSequence> = listLK.map { it.getIdVid() ?: "" }.toTypedArray()
        dialogBuilder.setSingleChoiceItems(array, -1) { dialog, item ->
            theChon = listTheLK.get(item);
            requireView().findViewById<EditText>(R.id.edvID).setText(theChon?.getIdVid())
            dialog.dismiss()
        }
        val dialogPin = dialogBuilder.create()
        dialogPin.show()
    }

    /**
     * The wallet number and VID come from the trimmed field text, not from theChon, so a
     * hand-edited VID is sent as typed.
     */
    private fun huyLienKetVid(){
        val input = VIDObjectModel.ObjectHuyLienKetVID()
        input.user = (
            requireView().findViewById<EditText>(R.id.edSoViLK).getText().toString().trim()
        )
        input.vID = (
            requireView().findViewById<EditText>(R.id.edvID).getText().toString().trim()
        )
        input.token = sTokenInput

        VMLog.d("devtag", "input lien ket: "+input)
        NetworkRequest.callPostRequest(
            activity as BaseActivity,
            NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/vIdService/requestComand",
            input.toString(),
            object : NetworkRequestListener {
                override fun onSuccess(data: String) {
                    VMLog.d("devtag", "data lien ket: "+input)
                    try {
                        val sData = TienIch.giaiMaDuLieu(data)
                        val nMsgCode = JSONObject(sData).getInt("msgCode");
                        // msgContent is read before msgCode is checked. A reply without it
                        // therefore ends in the generic error even when msgCode is 1.
                        val sMsg = JSONObject(sData).getString("msgContent");
                        if (nMsgCode == 1) {
                           alertSuccess(getString(R.string.title_huy_lk_thanh_cong))
                        } else {
                            (activity as BaseActivity).showAlertDialog(null, sMsg)
                        }
                    }
                    catch (e : Exception){
                        (activity as BaseActivity).showAlertDialog(
                            null,
                            getString(R.string.title_loi_giao_dich)
                        )
                    }
                }

                // Unlike the link query, a network error here shows the generic message rather
                // than the error text.
                override fun onError(error: String) {
                    (activity as BaseActivity).showAlertDialog(
                        null,
                        getString(R.string.title_loi_giao_dich)
                    )
                }

                override fun startRequest() {
                    (activity as BaseActivity).showLoadingScreen()
                }

                override fun finishRequest() {
                    (activity as BaseActivity).hideLoadingScreen()
                }
            })
    }

    /**
     * Both fields are checked without stopping early, so both errors can show at once. Text made
     * only of whitespace counts as empty.
     */
    fun checkInput() : Boolean{
        var bCheck = true;
        if(requireView().findViewById<EditText>(R.id.edSoViLK).getText().toString().trim().length == 0){
            requireView().findViewById<EditText>(R.id.edSoViLK).setError(getString(R.string.title_yc_nhap_so_vi_lk))
            bCheck = false;
        }
        if(requireView().findViewById<EditText>(R.id.edvID).getText().toString().trim().length == 0){
            requireView().findViewById<EditText>(R.id.edvID).setError(getString(R.string.title_vui_long_nhap_so_thevid))
            bCheck = false;
        }
        return bCheck;
    }
    /**
     * Shows the app's own alert widget in the child fragment manager. Its callback calls
     * onBackPressed to leave this screen.
     */
    fun alertSuccess(sThanhCong: String) {
        com.cynelin.vivimass.widget.AlertDialog(sThanhCong) { _ ->
            activity?.onBackPressed()
        }.show(
            childFragmentManager,
            "alertSuccess"
        )
    }
}
