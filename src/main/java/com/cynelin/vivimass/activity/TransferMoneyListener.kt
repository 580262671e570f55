/*
 * Reports a money transfer's result to TransferMoneyActivity. Success sets bThanhCong, shows the
 * success alert and then requests the account balance. An error shows the failure alert.
 */
package com.cynelin.vivimass.activity

import com.cynelin.vivimass.network.NetworkRequestListener

class TransferMoneyListener(private val activity: TransferMoneyActivity) : NetworkRequestListener {
    override fun startRequest() {
    }

    override fun finishRequest() {
    }

    /**
     * The response body is never read, so any successful delivery counts as success.
     */
    override fun onSuccess(data: String) {
        activity.bThanhCong = true
        activity.alertSuccess(true)

        //Gọi API lấy số dư tài khoản
        activity.ketNoiLaySoDuTaiKhoan()
    }

    override fun onError(error: String) {
        activity.alertSuccess(false)
    }
}
