/*
 * Shows the user's push notifications as a paged list, with a popup filter by category and a
 * selection mode for deleting items. When the view is created, initUI wires every listener and
 * starts the first load. If the shared category table in BaseActivity.listPhanLoai is still empty,
 * it is fetched first and then triggers layDSThongBao; otherwise the page loads directly. Each
 * page request uses offset and limit and appends to listThongBao, which the adapter reads by
 * reference, so every change is followed by notifyDataSetChanged. offset, isLoadmore and
 * phanLoaiTinNhan are shared by scrolling, filtering, deletion and error handling, and each of
 * them adjusts these values.
 */
package com.cynelin.vivimass.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.cynelin.vivimass.R
import com.cynelin.vivimass.activity.PushDetailActivity
import com.cynelin.vivimass.adapter.ThongBaoAdapter
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.model.ObjectContentNotification
import com.cynelin.vivimass.model.ObjectFomulaMess
import com.cynelin.vivimass.model.ResultPhanLoai
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.notification.GMCUtil
import com.cynelin.vivimass.notification.PushNotificationService
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.OnVerticalScrollListener

import kotlinx.android.synthetic.main.fragment_thong_bao.view.*
import kotlinx.android.synthetic.main.popup_thong_bao.view.*

import org.json.JSONObject

/**
 * Several handlers cast activity to BaseActivity, so the fragment must be hosted by a BaseActivity
 * subclass.
 */
class FragmentThongBao : Fragment() {

    //region Class methods
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is not attached here; later code reaches its children through the synthetic
        // view!! accessors, which need this view to exist.
        return inflater.inflate(R.layout.fragment_thong_bao, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super, so view is set when initUI dereferences view!!.
        initUI()
    }
    /**
     * Category code from 0 to 7, set by the popup rows and sent as the phanLoaiTinNhan query
     * parameter.
     */
    var phanLoaiTinNhan=0
    /**
     * Index of the first item asked for. Load-more advances it by limit, a filter change resets it
     * to 0, and a successful delete or a failed load-more moves it back.
     */
    private var offset = 0
    private val limit = 20
    /**
     * Set only by a successful page, when the server's totalAll is larger than the number of items
     * held. It is cleared before the next page is requested, so repeated bottom-scroll events
     * cannot start duplicate requests.
     */
    private var isLoadmore = false
    private fun initUI() {
        view!!.rcvThongBao.layoutManager = LinearLayoutManager(requireContext())
        ViewCompat.setNestedScrollingEnabled(view!!.rcvThongBao, false)
        view!!.rcvThongBao.addOnScrollListener(object : OnVerticalScrollListener() {
            override fun onScrolledToBottom() {
                super.onScrolledToBottom()
                // Example with totalAll 45: the first page gives 20 items and isLoadmore is true;
                // scrolling down sets offset 20 and the list reaches 40; the next scroll sets
                // offset 40, the list reaches 45 and isLoadmore becomes false.
                if (isLoadmore){
                    isLoadmore=false
                    offset+=limit
                    layDSThongBao(false)
                    // The small bottom loader is shown for load-more only and is hidden again in
                    // finishRequest.
                    view!!.layoutLoading.visibility=View.VISIBLE
                }
            }
        })
        view!!.rcvThongBao.adapter = ThongBaoAdapter(activity as BaseActivity, listThongBao, object : OnItemClick {
            override fun onItemClick(position: Int) {
                // Marks the item's status as 1 in the local list before opening the detail screen.
                listThongBao[position].aps?.status=1
                view!!.rcvThongBao.adapter?.notifyDataSetChanged()
                val intent = Intent(requireContext(), PushDetailActivity::class.java)
                // The item is passed as its toString() text under the "detail_push" key.
                intent.putExtra("detail_push", listThongBao[position].toString())
                startActivity(intent)
            }

            override fun onDeleteItem(position: Int) {
                // In selection mode, a tap toggles the item's check flag. The icon and
                // delete-button updates below are then recomputed from the whole list.
                listThongBao[position].aps.check= !listThongBao[position].aps.check
                view!!.rcvThongBao.adapter?.notifyDataSetChanged()

                // Select-all icon is checked only when no item is left unchecked
                val findItem=listThongBao.firstOrNull{  item7 ->
                    !item7.aps.check
                }
                if (findItem!=null){
                    view!!.imvALl.setImageResource(R.drawable.ic_round_uncheck)
                }else{
                    view!!.imvALl.setImageResource(R.drawable.ic_round_checked)
                }
                // Delete button is shown while at least one item is checked
                val findItem1=listThongBao.firstOrNull{  item7 ->
                    item7.aps.check
                }
                if (findItem1!=null){
                    view!!.tvXoa.visibility=View.VISIBLE
                }else{
                    view!!.tvXoa.visibility=View.GONE
                }

            }

        })

        // Builds a new popup on each tap. Every row does the same reset and reload and differs
        // only in the category code it stores.
        view!!.imvFilter.setOnClickListener {
            val inflater = LayoutInflater.from(activity)
            val popupView = inflater.inflate(R.layout.popup_thong_bao, null)
            val popup =
                PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            // Clearing the list and setting offset to 0 before reloading makes the new category
            // start from its first page. The list is not appended to the old results.
            popupView.layout0.setOnClickListener {
                popup.dismiss()
                phanLoaiTinNhan=0
                offset=0
                listThongBao.clear()
                view!!.rcvThongBao.adapter?.notifyDataSetChanged()
                if (BaseActivity.listPhanLoai.isEmpty()) loadDanhSachPhanLoaiThongBao()
                else layDSThongBao(true)
            }
            popupView.layout1.setOnClickListener {
                popup.dismiss()
                phanLoaiTinNhan=1
                offset=0
                listThongBao.clear()
                view!!.rcvThongBao.adapter?.notifyDataSetChanged()
                if (BaseActivity.listPhanLoai.isEmpty()) loadDanhSachPhanLoaiThongBao()
                else layDSThongBao(true)

            }
            popupView.layout2.setOnClickListener {
                popup.dismiss()
                phanLoaiTinNhan=2
                offset=0
                listThongBao.clear()
                view!!.rcvThongBao.adapter?.notifyDataSetChanged()
                if (BaseActivity.listPhanLoai.isEmpty()) loadDanhSachPhanLoaiThongBao()
                else layDSThongBao(true)

            }
            popupView.layout3.setOnClickListener {
                popup.dismiss()
                phanLoaiTinNhan=3
                offset=0
                listThongBao.clear()
                view!!.rcvThongBao.adapter?.notifyDataSetChanged()
                if (BaseActivity.listPhanLoai.isEmpty()) loadDanhSachPhanLoaiThongBao()
                else layDSThongBao(true)

            }
            popupView.layout4.setOnClickListener {
                popup.dismiss()
                phanLoaiTinNhan=4
                offset=0
                listThongBao.clear()
                view!!.rcvThongBao.adapter?.notifyDataSetChanged()
                if (BaseActivity.listPhanLoai.isEmpty()) loadDanhSachPhanLoaiThongBao()
                else layDSThongBao(true)

            }
            popupView.layout5.setOnClickListener {
                popup.dismiss()
                phanLoaiTinNhan=5
                offset=0
                listThongBao.clear()
                view!!.rcvThongBao.adapter?.notifyDataSetChanged()
                if (BaseActivity.listPhanLoai.isEmpty()) loadDanhSachPhanLoaiThongBao()
                else layDSThongBao(true)

            }
            popupView.layout6.setOnClickListener {
                popup.dismiss()
                phanLoaiTinNhan=6
                offset=0
                listThongBao.clear()
                view!!.rcvThongBao.adapter?.notifyDataSetChanged()
                if (BaseActivity.listPhanLoai.isEmpty()) loadDanhSachPhanLoaiThongBao()
                else layDSThongBao(true)

            }
            popupView.layout7.setOnClickListener {
                popup.dismiss()
                phanLoaiTinNhan=7
                offset=0
                listThongBao.clear()
                view!!.rcvThongBao.adapter?.notifyDataSetChanged()
                if (BaseActivity.listPhanLoai.isEmpty()) loadDanhSachPhanLoaiThongBao()
                else layDSThongBao(true)

            }

            // Focusable and outside-touchable with a background drawable, so a tap outside the
            // popup dismisses it.
            popup.isOutsideTouchable = true
            popup.isFocusable=true
            popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            popup.showAsDropDown(view!!.imvFilter)
        }

        // Enters selection mode: the adapter flag is set, all checks are cleared, and the toolbar
        // swaps the delete and filter icons for select-all and cancel.
        view!!.imvDelete.setOnClickListener {
            val adapter= view!!.rcvThongBao.adapter as ThongBaoAdapter
            adapter.delete = true
            listThongBao.forEach { itemTB ->
                itemTB.aps.check=false
            }
            view!!.rcvThongBao.adapter?.notifyDataSetChanged()
            view!!.imvDelete.visibility=View.GONE
            view!!.imvFilter.visibility=View.GONE
            view!!.imvALl.visibility=View.VISIBLE
            view!!.imvALl.setImageResource(R.drawable.ic_round_uncheck)
            view!!.tvHuy.visibility=View.VISIBLE
            view!!.tvXoa.visibility=View.GONE

        }
        // Leaves selection mode and undoes everything the delete icon set, including clearing
        // every check.
        view!!.tvHuy.setOnClickListener {
            val adapter= view!!.rcvThongBao.adapter as ThongBaoAdapter
            adapter.delete = false
            listThongBao.forEach { itemTB ->
                itemTB.aps.check=false
            }
            view!!.rcvThongBao.adapter?.notifyDataSetChanged()
            view!!.imvDelete.visibility=View.VISIBLE
            view!!.imvFilter.visibility=View.VISIBLE
            view!!.imvALl.visibility=View.GONE
            view!!.imvALl.setImageResource(R.drawable.ic_round_uncheck)
            view!!.tvHuy.visibility=View.GONE
            view!!.tvXoa.visibility=View.GONE

        }

        view!!.imvALl.setOnClickListener {
            // Example with 3 items, 2 of them checked: allChecked is false, so all 3 become
            // checked, the icon shows checked and tvXoa is shown. If all 3 were checked, they all
            // become unchecked and tvXoa is hidden. On an empty list, all() is true, so the icon
            // shows unchecked and tvXoa stays hidden.
            val allChecked = listThongBao.all { itemTB -> itemTB.aps.check }
            view!!.imvALl.setImageResource(if (allChecked) R.drawable.ic_round_uncheck else R.drawable.ic_round_checked)
            listThongBao.forEach { itemTB ->
                itemTB.aps.check=!allChecked
            }
            view!!.rcvThongBao.adapter?.notifyDataSetChanged()
            view!!.tvXoa.visibility = if (!allChecked && listThongBao.isNotEmpty()) View.VISIBLE else View.GONE
        }

        view!!.tvXoa.setOnClickListener {
            xoaThongBao()
        }

        // First load when the view opens.
        if (BaseActivity.listPhanLoai.isEmpty()) loadDanhSachPhanLoaiThongBao()
        else layDSThongBao(true)

    }
    private fun xoaThongBao(){

        val deleteThongBao= PushNotificationService.ObjectDeleteThongBao()

        // Only checked items are sent, identified by their aps.alertId.
        deleteThongBao.id=ArrayList(listThongBao.filter { t -> t.aps.check }.map { t -> t.aps.alertId })

        // The phone field takes the account id when an account is logged in, otherwise
        // dataTheDaNang.idVid.
        if (DataFinal.accountInfor!=null) deleteThongBao.phone= DataFinal.accountInfor.id
        else deleteThongBao.phone= DataFinal.dataTheDaNang.idVid

        // The request body is the object's toString() text, posted to the push root URL plus
        // "deleteMess".
        NetworkRequest.callPostRequest(requireContext(),NetworkRequest.URL_ROOT_PUSH+"deleteMess",
                deleteThongBao.toString(), object : NetworkRequestListener {
            override fun startRequest() {
                (activity as BaseActivity).showLoadingScreen()
            }

            override fun finishRequest() {
                (activity as? BaseActivity)?.hideLoadingScreen()
            }

            override fun onSuccess(data: String) {
                VMLog.d("appdev","xoaThongBao data: "+data)

                // The response is decoded with TienIch.giaiMaDuLieu before it is read as JSON for
                // msgCode and msgContent.
                val descrytData = TienIch.giaiMaDuLieu(data)
                val msgCode = JSONObject(descrytData).getInt("msgCode")
                val msgContent = JSONObject(descrytData).getString("msgContent")

                VMLog.d("appdev","data doi tt the descrytData: "+descrytData)

                if (msgCode == 1) {
                    // The count must run before removeAll, because both select by the check flag.
                    // Example: offset 20 with 40 items loaded, 3 deleted, gives offset 17. The
                    // next load-more then asks from 37, which is exactly the number of items left.
                    offset -= listThongBao.count { t -> t.aps.check }
                    listThongBao.removeAll{t-> t.aps.check}
                    // Safe calls are used because the view may be gone by the time the response
                    // arrives.
                    view?.rcvThongBao?.adapter?.notifyDataSetChanged()
                    view?.tvXoa?.visibility=View.GONE
                } else {
                    (activity as? BaseActivity)?.showAlertDialog(null, msgContent)
                }
            }

            // Failures show nothing here; the loading screen is still hidden in finishRequest.
            override fun onError(error: String) {

            }

        })

    }

    /**
     * Backing list handed to ThongBaoAdapter by reference. It is changed in place, never replaced,
     * so the adapter always sees the current items.
     */
    val listThongBao = ArrayList<ObjectFomulaMess>()
    /**
     * Fills the static category table shared through BaseActivity and then loads the first page.
     * If parsing throws, the table stays empty and no page loads, so the next filter tap runs this
     * fetch again.
     */
    fun loadDanhSachPhanLoaiThongBao() {

        val sUrl = NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/quanTriPush/mappingTypeShowVaPhanLoai"

        VMLog.e("appdev", "loadDanhSachPhanLoaiThongBao : url : " + sUrl)

        NetworkRequest.callGetRequest(requireContext(), sUrl,
                object : NetworkRequestListener {
                    override fun startRequest() {
                    }

                    override fun onSuccess(data: String) {

                        try {
                            val resultPhanLoai = Gson().fromJson(data, ResultPhanLoai::class.java)
                            BaseActivity.listPhanLoai.addAll(resultPhanLoai.result)
                            layDSThongBao(true)

                        } catch (e: Exception) {

                        }

                    }

                    override fun finishRequest() {
                    }

                    override fun onError(error: String) {
                    }

                })

    }
    /**
     * loading is true for a first page or a filter change, which shows the full-screen loader. It
     * is false for load-more, which uses the bottom loader and enables the rollback in onError.
     */
    private fun layDSThongBao(loading: Boolean) {
        val objectThongBao = PushNotificationService.ObjectThongBao()
        objectThongBao.limit=limit
        objectThongBao.offset=offset

        objectThongBao.appId = GMCUtil.APP_ID
        objectThongBao.funcId = 2
        // The id is the account id, or walletLogin when TienIch.bCaNhan is false. Without an
        // account, it is dataTheDaNang.idVid. When both are null, the id keeps the object's
        // default.
        if (DataFinal.accountInfor!=null){
            objectThongBao.id=DataFinal.accountInfor.id
            if (!TienIch.bCaNhan){
                objectThongBao.id=DataFinal.accountInfor.walletLogin
            }
        }else if (DataFinal.dataTheDaNang!=null){
            objectThongBao.id=DataFinal.dataTheDaNang.idVid
        }

        // funcId 2, time 1 and typeSearch 0 are sent unchanged on every request; only offset,
        // limit, id and category change.
        objectThongBao.time = 1
        objectThongBao.typeSearch=0
        objectThongBao.phanLoaiTinNhan=phanLoaiTinNhan
        // The query string is joined by plain concatenation, so the values go into the URL as
        // their raw toString() text.
        var sUrl = NetworkRequest.URL_ROOT_TAI_CHINH + "pushNotification/services/adminPush/getMess?" +
                "funcId=" + objectThongBao.funcId
        sUrl += "&appId=" + objectThongBao.appId
        sUrl += "&id=" + objectThongBao.id
        sUrl += "&time=" + objectThongBao.time
        sUrl+="&offset="+objectThongBao.offset
        sUrl+="&limit="+objectThongBao.limit
        sUrl+="&typeSearch="+objectThongBao.typeSearch
        sUrl+="&phanLoaiTinNhan="+objectThongBao.phanLoaiTinNhan

        VMLog.d("appdev", "getDanhSachNotification : sUrl : $sUrl")
        NetworkRequest.callGetRequest(requireContext(), sUrl,
                object : NetworkRequestListener {
                    override fun startRequest() {
                        if (loading)
                        (activity as BaseActivity).showLoadingScreen()
                    }

                    override fun onSuccess(data: String) {
                        VMLog.d("appdev","ds thong bao: "+data)
                        try {
                            val objectContentNotification = Gson().fromJson(data, ObjectContentNotification::class.java)

                            VMLog.d("appdev","ds thong bao all: "+objectContentNotification.total)

                            listThongBao.addAll(objectContentNotification.result)
                            // Compares the server's totalAll with the accumulated list size, not
                            // with this page's size.
                            isLoadmore=objectContentNotification.totalAll>listThongBao.size
                        } catch (e: Exception) {

                        }
                        // Sits outside the try, so the list is refreshed even when parsing fails.
                        view?.rcvThongBao?.adapter?.notifyDataSetChanged()
                    }

                    override fun finishRequest() {
                        (activity as? BaseActivity)?.hideLoadingScreen()
                        view?.layoutLoading?.visibility=View.GONE

                    }

                    override fun onError(error: String) {
                        // For load-more only, the offset is rolled back and isLoadmore is set
                        // again, so the next scroll retries the same page. Example: offset 40 goes
                        // back to 20, and the next scroll asks for 40 again.
                        if (!loading) {
                            offset-=limit
                            isLoadmore=true
                        }
                        (activity as? BaseActivity)?.showAlertDialog(null, error)
                    }

                })

    }
    //endregion
}
