/*
 * Handles the server reply to a card deduction started from TransferMoneyActivity. The decoded
 * JSON msgCode picks the outcome: 0 asks for an OTP, 1 lowers the cached DataFinal.dataTheDaNang
 * balance and shows a success dialog, and any other code shows msgContent on the tap prompt. Parse
 * failures and network errors show the title_loi_giao_dich message instead. The loading screen is
 * hidden in finishRequest on every path.
 */
package com.cynelin.vivimass.activity

import com.cynelin.vivimass.R
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.model.VIDObjectModel
import com.cynelin.vivimass.network.NetworkRequestListener
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * input is read through its element only when the reply arrives, so the activity can replace the
 * element after this listener is built.
 */
class TruTienTheListener(private val amount: Double, private val activity: TransferMoneyActivity, private val type: Int, private val input: Ref.ObjectRef<VIDObjectModel.ObjectTruTienThe>) :
    NetworkRequestListener {
    override fun startRequest() {
    }

    override fun finishRequest() {
        activity?.hideLoadingScreen()
    }

    override fun onSuccess(data: String) {
        try {
            val response = TienIch.giaiMaDuLieu(data)
            val jsonObject = JSONObject(response)
            val msgCode = jsonObject.getInt("msgCode")
            when (msgCode) {
                // Code 0 closes the tap prompt and asks for an OTP instead of finishing the
                // deduction.
                0 -> {
                    activity.dismissChamThe()
                    activity.showDialogInputOTP()
                }

                1 -> {
                    // toLong truncates amount, so 1500.7 deducts 1500. A null total throws and
                    // falls into the catch below.
                    DataFinal.dataTheDaNang.total =
                        DataFinal.dataTheDaNang.total!! - amount.toLong()
                    activity?.playSuccessSound()
                    if (type == 2) {
                        activity?.showDialogSuccess(
                            input.element.soTien,
                            "cho thẻ đa năng " + input.element.idViCynelin
                        )
                    } else {
                        // For example, "dn_123" is shown as "D123".
                        activity?.showDialogSuccess(
                            input.element.soTien,
                            "cho ví " + input.element.idViCynelin?.replace("dn_", "D")
                        )
                    }
                    activity.dismissChamThe()
                }

                else -> {
                    activity?.playErrorSound()
                    val messageError = jsonObject.getString("msgContent")
                    activity?.showChamThe(messageError)
                }
            }
        } catch (e: Exception) {
            activity.playErrorSound()
            activity?.showChamThe(activity.getString(R.string.title_loi_giao_dich))
        }
    }

    override fun onError(error: String) {
        activity.playErrorSound()
        activity.showChamThe(activity.getString(R.string.title_loi_giao_dich))
    }
}
