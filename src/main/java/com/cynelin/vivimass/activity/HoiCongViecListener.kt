/*
 * Handles the reply to a job query for a tapped card on NhanDangKhuonMatTheActivity. The reply is
 * decoded with TienIch.giaiMaDuLieu, parsed as JSON, and its result is mapped to
 * ObjectResultHoiCongViec. The balance may then be written to the card's offline file through
 * NxpCynelinUtil. A msgCode of 1 hands the result to the activity. Other codes, exceptions and
 * network errors all hide the loading screen, call setHoiViec(false), show a message and play the
 * error sound.
 */
package com.cynelin.vivimass.activity

import android.widget.TextView
import com.google.gson.Gson
import com.cynelin.nxplib.NxpCynelinUtil
import com.cynelin.vivimass.R
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.model.VIDObjectModel
import com.cynelin.vivimass.network.NetworkRequestListener
import org.json.JSONObject

class HoiCongViecListener(
    private val data4: String?,
    private val offsetCard: Long,
    private val activity: NhanDangKhuonMatTheActivity
) : NetworkRequestListener {
    override fun startRequest() {
        activity.showLoadingScreen()
    }

    /**
     * This method is empty, so the loading screen shown in startRequest is hidden here only on the
     * failure paths.
     */
    override fun finishRequest() {
    }

    override fun onSuccess(data: String) {
        try {
            val response = TienIch.giaiMaDuLieu(data)
            val msgCode = JSONObject(response).getInt("msgCode")
            val resultHoiCongViecVID = Gson().fromJson(
                (JSONObject(response)["result"].toString()),
                VIDObjectModel.ObjectResultHoiCongViec::class.java
            )

            // This write runs whatever msgCode is, whenever data4 is null or shorter than 15
            // characters after trimming.
            if (data4 == null || data4.trim().length < 15) {
                // Ghi số tiền vào file offline trên thẻ
                val soTienString = String.format("%10s", resultHoiCongViecVID?.total).replace(' ', '0')
                VMLog.d("hungkm", "soTienString: $soTienString")
                NxpCynelinUtil.getInstance().writeFileOffline(soTienString, 0)
                NxpCynelinUtil.getInstance().writeFileOfflineHexaNumber(0, 10, 2)
                NxpCynelinUtil.getInstance()
                    .writeFileOfflineHexaNumber(0x0e, 12, 2)
            }


            VMLog.d(
                "hungkm",
                "resultHoiCongViecVID hoi cong viec: $resultHoiCongViecVID",
            )
            VMLog.d(
                "hungkm",
                "resultHoiCongViecVID listThucHien: ${resultHoiCongViecVID?.listThucHien}",
            )

            if (msgCode == 1) {
                VMLog.d("hungkm", "alertContent5k: ${TienIch.alertContent5k}")
                // Entries with fileNumber 4 are split off. For example, fileNumbers [4] leave
                // listFIle empty and make hPlusData that entry.
                val listFIle = resultHoiCongViecVID?.listThucHien?.filter { it.fileNumber != 4 }
                val hPlusData =
                    resultHoiCongViecVID?.listThucHien?.find { it.fileNumber == 4 }

                if (hPlusData != null) {

                    // Số tiền
                    val soTienString =
                        String.format("%10s", resultHoiCongViecVID?.total).replace(' ', '0')
                    VMLog.d("hungkm", "soTienString: $soTienString")
                    NxpCynelinUtil.getInstance().writeFileOffline(soTienString, 0)
                    NxpCynelinUtil.getInstance().writeFileOfflineHexaNumber(0, 10, 2)
                    NxpCynelinUtil.getInstance()
                        .writeFileOfflineHexaNumber(0x0e, 12, 2)

                    // Only this branch writes offsetCard, after repeating the same balance writes
                    // as above.
                    NxpCynelinUtil.getInstance()
                        .writeFileOfflineHexaNumber(0x00, 0x0e, offsetCard.toInt())
                }

                // A null or empty remainder goes to setThongTinTaiKhoan, and anything else goes to
                // ghiThongTinThe.
                if (listFIle.isNullOrEmpty()) {
                    activity.setThongTinTaiKhoan(resultHoiCongViecVID)
                } else {
                    activity.ghiThongTinThe(resultHoiCongViecVID)
                }

            } else {
                activity.hideLoadingScreen()
                activity.setHoiViec(false)
                activity.playErrorSound()
                activity.findViewById<TextView>(R.id.tvMessage).text =
                    JSONObject(response).getString("msgContent")
            }
        } catch (e: Exception) {
            // Anything thrown above, including a missing msgCode or result key, ends here. Card
            // writes made before the throw stay in place.
            activity.hideLoadingScreen()
            activity.setHoiViec(false)
            activity.findViewById<TextView>(R.id.tvMessage).text =
                activity.getString(R.string.title_cham_the_du_lau)
            activity.playErrorSound()
        }
    }

    /**
     * Shows the raw error string, unlike the catch path, which shows a fixed string resource.
     */
    override fun onError(error: String) {
        activity.hideLoadingScreen()
        activity.setHoiViec(false)
        activity.findViewById<TextView>(R.id.tvMessage).text = error
        activity.playErrorSound()
    }
}
