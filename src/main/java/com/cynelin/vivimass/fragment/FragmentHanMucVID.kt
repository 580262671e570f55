/*
 * Lists the V-ID cards linked to the signed-in account, with their two limits, fetched from
 * vIdService. onViewCreated sets up the list, then either shows the "no card" text when no account
 * is loaded or calls layDanhSachTheLK. The reply fills listTheLK, which HanMucAdapter reads by
 * position, so the request and the adapter share that one array. Tapping a row opens
 * HanMucTheVIDActivity.
 */
package com.cynelin.vivimass.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cynelin.vivimass.R
import com.cynelin.vivimass.activity.HanMucTheVIDActivity
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.Common
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.model.VIDObjectModel
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.notification.GMCUtil
import com.cynelin.vivimass.widget.CynelinViewHolder
import org.json.JSONObject

/**
 * Tab "Hạn mức V-ID" of GiaodienTokenHanMuc: the V-ID cards linked to the wallet (vIdService funcId 44)
 * with their limits. A card's limits are changed on HanMucTheVIDActivity, with a card tap.
 */
class FragmentHanMucVID : Fragment() {

    /**
     * Filled only from the server reply. It is cleared when the reply cannot be read and kept as
     * it is when the server returns an error code.
     */
    private val listTheLK = ArrayList<VIDObjectModel.ObjectTheLienKet>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_han_muc_vid, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rcv = view.findViewById<RecyclerView>(R.id.mRecyclerView)
        rcv.layoutManager = LinearLayoutManager(requireContext())
        // The adapter is set before the account check, so the list exists, empty, even when no
        // request is made.
        rcv.adapter = HanMucAdapter()
        if (DataFinal.accountInfor == null) {
            view.findViewById<TextView>(R.id.tvKhongCoThe).visibility = View.VISIBLE
            return
        }
        layDanhSachTheLK()
    }

    private fun layDanhSachTheLK() {
        val objHoiTheLK = VIDObjectModel.ObjectHoiTheLKVoiVi()
        objHoiTheLK.deviceId = GMCUtil.firebaseToken
        objHoiTheLK.user = DataFinal.accountInfor!!.id
        objHoiTheLK.session = DataFinal.accountInfor!!.secssion
        objHoiTheLK.timeRequest = System.currentTimeMillis()
        // The checksum is MD5 over user, "|", device token, "|", session, then TBTTId and the time
        // with no separator between them. The request body carries the same fields, so they must
        // not change between here and the call.
        objHoiTheLK.checkSum = Common.getMD5(objHoiTheLK.user.toString() + "|" + objHoiTheLK.deviceId + "|" + objHoiTheLK.session + objHoiTheLK.TBTTId + objHoiTheLK.timeRequest)
        // The BaseActivity casts in these callbacks do nothing when the fragment has no activity,
        // but a host of any other type would throw.
        NetworkRequest.callPostRequest(requireContext(),
            NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/vIdService/requestComand",
            objHoiTheLK.toString(), object : NetworkRequestListener {
                override fun startRequest() {
                    (activity as BaseActivity?)?.showLoadingScreen()
                }

                override fun finishRequest() {
                    (activity as BaseActivity?)?.hideLoadingScreen()
                }

                override fun onError(error: String) {
                    (activity as BaseActivity?)?.showAlertDialog(null, error)
                }

                override fun onSuccess(data: String) {
                    // The reply can arrive after the view is gone; then nothing is touched.
                    val v = view ?: return
                    try {
                        // The body is decoded by TienIch.giaiMaDuLieu before being read as JSON. A
                        // msgCode other than 1 shows msgContent and leaves the list and the views
                        // unchanged.
                        val result = JSONObject(TienIch.giaiMaDuLieu(data))
                        if (result.getInt("msgCode") != 1) {
                            (activity as BaseActivity?)?.showAlertDialog(null, result.getString("msgContent"))
                            return
                        }
                        val list: ArrayList<VIDObjectModel.ObjectTheLienKet> = Gson().fromJson(
                            result.getJSONArray("result").toString(),
                            object : TypeToken<ArrayList<VIDObjectModel.ObjectTheLienKet>>() {}.type)
                        listTheLK.clear()
                        listTheLK.addAll(list)
                    } catch (e: Exception) {
                        listTheLK.clear()
                    }
                    v.findViewById<TextView>(R.id.tvKhongCoThe).visibility = if (listTheLK.isEmpty()) View.VISIBLE else View.GONE
                    v.findViewById<RecyclerView>(R.id.mRecyclerView).adapter?.notifyDataSetChanged()
                }
            })
    }

    inner class HanMucAdapter : RecyclerView.Adapter<CynelinViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder =
            CynelinViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_han_muc_vid, parent, false))

        override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
            val the = listTheLK[position]
            // Shows the label, then " V", then idVid, so id 123 gives "... V123".
            holder.itemView.findViewById<TextView>(R.id.tvTheVID).text = getString(R.string.payment_card_info_number_label) + " V" + the.idVid
            // A null limit is shown as 0. The number goes through fomatAmount as text and ends in
            // " đ".
            holder.itemView.findViewById<TextView>(R.id.tvHanMucToiDa).text = getString(R.string.title_han_muc) + " " + TienIch.fomatAmount("" + (the.hanMuc ?: 0)) + " đ"
            holder.itemView.findViewById<TextView>(R.id.tvHanMucMatKhau).text = getString(R.string.title_han_muc) + " " + TienIch.fomatAmount("" + (the.hanMucMatKhau ?: 0)) + " đ"
            // Every row opens the same screen, started with no extras.
            holder.itemView.setOnClickListener {
                startActivity(Intent(requireContext(), HanMucTheVIDActivity::class.java))
            }
        }

        override fun getItemCount(): Int = listTheLK.size
    }
}
