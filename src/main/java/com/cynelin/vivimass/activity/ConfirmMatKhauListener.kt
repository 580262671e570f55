/*
 * Handles the server reply to a transfer sent from GiaodienChuyenTienTheTaiKhoan, showing every
 * outcome in the owner's current page. msgCode 1 lowers the cached card total by amount and shows
 * msgSuccess, and any other code shows an error. finishRequest hides the owner's loading screen,
 * while startRequest does nothing.
 */
package com.cynelin.vivimass.activity

import com.cynelin.vivimass.R
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.network.NetworkRequestListener
import org.json.JSONObject

internal class ConfirmMatKhauListener(val amount: Int, private val owner: GiaodienChuyenTienTheTaiKhoan, private val msgSuccess: String) : NetworkRequestListener {
    override fun startRequest() {

    }

    override fun onSuccess(data: String) {
        try {
            val datares = TienIch.giaiMaDuLieu(data)
            val code = JSONObject(datares).getInt("msgCode")
            if (code == 1) {
                // The non-null assertion means a null total throws and ends in the catch with the
                // generic transaction error. With a total of 500000 and an amount of 200000, the
                // total becomes 300000.
                DataFinal.dataTheDaNang.total = DataFinal.dataTheDaNang.total!! - amount
                owner.showSuccessMessageInFragment(owner.page, owner.getString(R.string.title_chuyen_tien_thanh_cong), msgSuccess)
            } else {
                val msg = JSONObject(datares).getString("msgContent")
                // Code 34 gets a fixed localized wrong-password message instead of the server's
                // msgContent.
                if(code==34){
                    owner.showErrorMessageInFragment(owner.page, owner.getString(R.string.title_sai_mk_the))
                }
                else{
                    owner.showErrorMessageInFragment(owner.page, msg)
                }
            }
        } catch (e: Exception) {
            owner.showErrorMessageInFragment(owner.page, owner.getString(R.string.title_loi_giao_dich))
        }
    }

    override fun onError(error: String) {
        owner.showErrorMessageInFragment(owner.page, owner.getString(R.string.title_loi_giao_dich))

    }

    override fun finishRequest() {
        owner.hideLoadingScreen()
    }

}
