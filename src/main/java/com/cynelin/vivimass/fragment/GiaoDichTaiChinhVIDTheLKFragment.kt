/*
 * Shows the money transactions of one linked card for the logged-in account, and lets the user
 * page through them. On start it requests the account's linked cards. When exactly one comes back
 * it fills the card field, and otherwise it can offer a pick list. It then posts a query built
 * from that field, the optional date range and the current limit/offset to the requestComand
 * service. Rows are appended to listGiaoDich, the same list instance the nested GiaoDichVIDAdapter
 * renders, so each change is followed by notifyDataSetChanged. Tapping a row opens
 * DialogDetailsInquiry with a summary the user can mail or send as a complaint.
 */
package com.cynelin.vivimass.fragment

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cynelin.vivimass.R
import com.cynelin.vivimass.activity.GiaoDichTaiChinhVIDActivity
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.Common
import com.cynelin.vivimass.common.Constants
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.dialog.DialogDetailsInquiry
import com.cynelin.vivimass.model.VIDObjectModel
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.notification.GMCUtil
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.CynelinViewHolder
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONObject

/**
 * The host activity must be a GiaoDichTaiChinhVIDActivity and a BaseActivity: the date pickers
 * cast activity to the first, and several network callbacks cast it to the second with a hard
 * cast.
 */
class GiaoDichTaiChinhVIDTheLKFragment : Fragment() {
    /**
     * Root of the inflated layout, set in onCreateView; every findViewById in this class goes
     * through it.
     */
    private var view: ViewGroup? = null

    /**
     * Passed by reference to the adapter, so clearing or appending here plus notifyDataSetChanged
     * is what updates the screen.
     */
    var listGiaoDich: ArrayList<VIDObjectModel.ObjectGiaoDichTaiChinh> = arrayListOf()
    /**
     * Cards from the latest hoiTheLKvoiVi reply; showDialogSelect maps a dialog position to an
     * index in this list.
     */
    var listTheLK: ArrayList<VIDObjectModel.ObjectTheLienKet> = arrayListOf()

    /**
     * True means a scroll may request another page. It is set false when a page is requested or
     * when a page comes back shorter than limit, and back to true after a full page or an error.
     */
    var loading = true
    /**
     * Page size sent with each query; a reply of at least this many rows keeps paging open.
     */
    var limit = 25
    /**
     * Row offset of the page being requested; grows by limit per scrolled page, e.g. 0, 25, 50.
     */
    var offset = 0
    /**
     * Card picked either by the single-result auto-fill or by the pick dialog; while it is
     * non-null, onResume stops re-fetching cards.
     */
    var theChon: VIDObjectModel.ObjectTheLienKet? = null
    /**
     * Null means the query leaves out that bound; the date field click creates it.
     */
    var calendarFrom: Calendar? = null
    var calendarTo: Calendar? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment attaches the returned view itself.
        view = inflater.inflate(R.layout.fragment_vid_gd_tai_chinh_the_lien_ket, container, false) as ViewGroup
        return view
    }

    override fun onResume() {
        super.onResume()
        //chi lay the lan ket khi chua register info the
        VMLog.d("devtrace", "onresum tai chinh the lien ket fragment")
        // Cards are re-fetched only while logged in and before a card is chosen; true,true shows
        // the loading screen and auto-queries if exactly one card comes back.
        if (Constants.isLogined && theChon == null) {
            hoiTheLKvoiVi(true, true)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so the view field used throughout initUI is already set.
        initUI()
    }

    private fun initUI() {
        view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.layoutManager =
            LinearLayoutManager(
                activity
            )
        ViewCompat.setNestedScrollingEnabled(view!!.findViewById<RecyclerView>(R.id.mRecyclerView), false)
        // The adapter gets listGiaoDich itself, so later list changes need no adapter swap.
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView)!!.adapter =
            GiaoDichVIDAdapter(listGiaoDich, object : OnItemClick {
                override fun onItemClick(position: Int) {
                    // position is the one captured when the row was bound and indexes the same
                    // list the adapter shows.
                    var aaa = listGiaoDich.get(position)
                    // The summary uses <br/> as its line break between the card, amount,
                    // description, time and balance lines.
                    var noiDungHienThi =
                        "Thẻ: V" + aaa.idVid + "<br/>"


                    // Only funcRequest 482 is shown with a plus sign; every other value gets a
                    // minus. For example, 482 with number 50000 gives the amount label, " +", the
                    // formatted amount and " đ".
                    when (aaa.funcRequest) {
                        482 -> {
                            noiDungHienThi += getString(R.string.payment_card_info_pay_cash_number_label) + " +" + TienIch.fomatAmount(
                                aaa.number.toString()
                            ) + " đ"
                        }
                        else -> {
                            noiDungHienThi += getString(R.string.payment_card_info_pay_cash_number_label) + " -" + TienIch.fomatAmount(
                                aaa.number.toString()
                            ) + " đ"
                        }
                    }


                    noiDungHienThi += "<br/>" + aaa.moTaXuLy + "<br/>"

                    // timeCreate is asserted non-null here, whereas the adapter checks it before
                    // use.
                    noiDungHienThi += getString(R.string.thoi_gian) + " " + TienIch.convertDateWithHours(
                        aaa.timeCreate!!
                    ) + "<br/>"

                    // totalFi is the value shown after the title_so_du_the label.
                    noiDungHienThi += getString(R.string.title_so_du_the) + TienIch.fomatAmount(
                        aaa.totalFi.toString()
                    ) + " đ"

                    var dialogDetailsInquiry = DialogDetailsInquiry(noiDungHienThi)
                    dialogDetailsInquiry.show(childFragmentManager, "dt")

                    // The listener is attached after show; its methods run only later, on the
                    // user's choice in the dialog.
                    dialogDetailsInquiry.setListener(object :
                        DialogDetailsInquiry.DialogDetailsInquiry_Listener {
                        // Sends the dialog text to the address the user typed, trimmed, under the
                        // saoke_giao_dich subject.
                        override fun suKienChonGuiMail(sContent: String, mailSendTo: String) {
                            var body = DialogDetailsInquiry.SendMailSaoKe()
                            body.sendTo = mailSendTo.trim()
                            body.noiDung = sContent
                            body.tieuDe = getString(R.string.saoke_giao_dich)
                            VMLog.d("devtrace", "suKienChonGuiMail input : ${body}")
                            // The base URL comes from the vivimass.server system property, falling
                            // back to a built-in default, with the sendEmail path appended.
                            NetworkRequest.callPostRequest(
                                activity!!,
                                System.getProperty("vivimass.server", "http://203.0.113.10:58080/") + "email/services/email/sendEmail",
                                body.toString(),
                                object : NetworkRequestListener {
                                    override fun onError(error: String) {
                                        (activity as BaseActivity).showAlertDialog(
                                            "",
                                            "Lỗi gửi khiếu nại, vui lòng kiểm tra và thử lại"
                                        )
                                    }

                                    // Success goes through alertSuccess, whose callback leaves the
                                    // screen via onBackPressed.
                                    override fun onSuccess(data: String) {
                                        var sThanhCong = getString(R.string.gui_khieu_nai_thanhcong)
                                        alertSuccess(sThanhCong)
                                    }

                                    // The loading screen covers the request from start to finish.
                                    override fun startRequest() {
                                        (activity as BaseActivity).showLoadingScreen()
                                    }

                                    override fun finishRequest() {
                                        (activity as BaseActivity).hideLoadingScreen()
                                    }
                                })
                        }


                        // Same request as the mail path, but to a fixed recipient and with the
                        // khieu_nai_giao_dich subject.
                        override fun suKienChonGuiKhieuNai(sContent: String) {
                            var body = DialogDetailsInquiry.SendMailSaoKe()
                            body.sendTo = "helpdesk@mail.example"
                            body.noiDung = sContent
                            body.tieuDe = getString(R.string.khieu_nai_giao_dich)
                            VMLog.d("devtrace", "suKienChonGuiKhieuNai input : ${body}")
                            NetworkRequest.callPostRequest(
                                activity!!,
                                System.getProperty("vivimass.server", "http://203.0.113.10:58080/") + "email/services/email/sendEmail",
                                body.toString(),
                                object : NetworkRequestListener {
                                    override fun onError(error: String) {
                                        (activity as BaseActivity).showAlertDialog(
                                            "",
                                            "Lỗi gửi khiếu nại, vui lòng kiểm tra và thử lại"
                                        )

                                    }

                                    override fun onSuccess(data: String) {
                                        var sThanhCong = getString(R.string.gui_khieu_nai_thanhcong)
                                        alertSuccess(sThanhCong)

                                    }

                                    override fun startRequest() {
                                        (activity as BaseActivity).showLoadingScreen()

                                    }

                                    override fun finishRequest() {
                                        (activity as BaseActivity).hideLoadingScreen()

                                    }
                                })
                        }

                    })

                }

                // Rows here cannot be deleted, so this callback does nothing.
                override fun onDeleteItem(position: Int) {

                }

            })


        // A search runs only when checkInput passes. The list is emptied and offset reset first,
        // so startRequest shows the full-screen loading and onSuccess treats the reply as page
        // one.
        view!!.findViewById<TextView>(R.id.tvTraCuu).setOnClickListener {
            if(checkInput()) {
                listGiaoDich.clear()
                view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter?.notifyDataSetChanged()
                offset = 0
                traCuuGiaoDich()
            }
        }

        //nếu đã login thì cho lấy thẻ lk
        if (Constants.isLogined) {
            // First card fetch on view creation: no loading screen and no pick dialog, but it
            // auto-queries when exactly one card exists.
            hoiTheLKvoiVi(false, true)

        }


        view!!.findViewById<TextView>(R.id.tvChonThe).setOnClickListener {
            // Explicit pick: shows the loading screen and, because tracuu is false, the pick
            // dialog; it does not query.
            hoiTheLKvoiVi(true, false)

        }

        view!!.findViewById<EditText>(R.id.edDateFrom).setOnClickListener {
            // Created on first tap so the picker opens on today; later taps reopen at the previous
            // choice.
            if (calendarFrom == null) {
                calendarFrom = Calendar.getInstance()
            }

            val year = calendarFrom!!.get(Calendar.YEAR)
            val month = calendarFrom!!.get(Calendar.MONTH)
            val day = calendarFrom!!.get(Calendar.DAY_OF_MONTH)

            val datePickerDialog = DatePickerDialog(
                activity as GiaoDichTaiChinhVIDActivity,
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    calendarFrom?.set(year, monthOfYear, dayOfMonth)
                    // Moving the start bound to 00:00:00.000 makes the chosen day fully included.
                    calendarFrom?.set(Calendar.HOUR_OF_DAY, 0)
                    calendarFrom?.set(Calendar.MINUTE, 0)
                    calendarFrom?.set(Calendar.SECOND, 0)
                    calendarFrom?.set(Calendar.MILLISECOND, 0)
                    // The field shows dd/MM/yyyy for display only; the query uses the calendar's
                    // millis.
                    view!!.findViewById<EditText>(R.id.edDateFrom).setText(
                        SimpleDateFormat("dd/MM/yyyy").format(
                            calendarFrom!!.time
                        )
                    )
                    // Clears any error mark once a date is chosen.
                    view!!.findViewById<EditText>(R.id.edDateFrom).error=null
                },
                year,
                month,
                day
            )
            datePickerDialog.show()
        }

        view!!.findViewById<EditText>(R.id.edDateTo).setOnClickListener {
            if (calendarTo == null) {
                calendarTo = Calendar.getInstance()
            }

            val year = calendarTo!!.get(Calendar.YEAR)
            val month = calendarTo!!.get(Calendar.MONTH)
            val day = calendarTo!!.get(Calendar.DAY_OF_MONTH)

            val datePickerDialog = DatePickerDialog(
                activity as GiaoDichTaiChinhVIDActivity,
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    calendarTo?.set(year, monthOfYear, dayOfMonth)
                    // Moving the end bound to 23:59:59.999 makes a to date of day D include
                    // everything up to D's last millisecond.
                    calendarTo?.set(Calendar.HOUR_OF_DAY, 23)
                    calendarTo?.set(Calendar.MINUTE, 59)
                    calendarTo?.set(Calendar.SECOND, 59)
                    calendarTo?.set(Calendar.MILLISECOND, 999)
                    view!!.findViewById<EditText>(R.id.edDateTo).setText(
                        SimpleDateFormat("dd/MM/yyyy").format(
                            calendarTo!!.time
                        )
                    )
                    view!!.findViewById<EditText>(R.id.edDateTo).error=null
                },
                year,
                month,
                day
            )
            datePickerDialog.show()
        }

        view!!.findViewById<RecyclerView>(R.id.mRecyclerView)!!.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            // Only downward scrolling (dy > 0) can trigger the next page.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy > 0) {
                    val visibleItemCount =
                        view!!.findViewById<RecyclerView>(R.id.mRecyclerView)!!.layoutManager!!.childCount
                    val totalItemCount =
                        view!!.findViewById<RecyclerView>(R.id.mRecyclerView)!!.layoutManager!!.itemCount
                    val pastVisibleItems =
                        (view!!.findViewById<RecyclerView>(R.id.mRecyclerView)!!.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                    if (loading) {
                        // Fires when the last loaded row is on screen. For example, childCount 10
                        // and first visible 15 against itemCount 25 gives 25 >= 25, so the page at
                        // offset 25 is requested.
                        if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                            // Cleared before the request so further scroll events cannot ask for
                            // the same page again.
                            loading = false
                            offset += limit
                            traCuuGiaoDich()
                        }
                    }
                }
            }
        })

    }


    fun traCuuGiaoDich() {
        val objTraCuuThe = VIDObjectModel.ObjectTraCuuGDTien()
        // Asserts an account is loaded, so this must only run while logged in.
        objTraCuuThe.idViCynelin = DataFinal.accountInfor!!.id
        // The card id comes from the text field at call time, not from theChon.
        objTraCuuThe.idVid = view!!.findViewById<EditText>(R.id.edvID).text.toString().trim()
        objTraCuuThe.limit = limit
        objTraCuuThe.offset = offset
        // Each bound is sent only if its calendar exists; otherwise the request leaves it out.
        if (calendarFrom != null) {
            objTraCuuThe.timeFrom = calendarFrom!!.timeInMillis
        }
        if (calendarTo != null) {
            objTraCuuThe.timeTo = calendarTo!!.timeInMillis
        }
        VMLog.d("devtrace", "input lien ket: " + objTraCuuThe)

        NetworkRequest.callPostRequest(
            requireContext(),
            NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/vIdService/requestComand",
            objTraCuuThe.toString(),
            object : NetworkRequestListener {
                override fun onError(error: String) {
                    view?.findViewById<RelativeLayout>(R.id.layoutLoading)?.visibility = View.GONE
                    // Rolls offset back so the next scroll retries the same page, and re-enables
                    // the scroll trigger.
                    if (offset > 0) offset -= limit
                    loading = true
                }

                override fun onSuccess(data: String) {
                    view!!.findViewById<RelativeLayout>(R.id.layoutLoading).visibility = View.GONE
                    try {
                        // The reply goes through TienIch.giaiMaDuLieu before JSON parsing; the
                        // TypeToken keeps the generic list type for Gson.
                        var res = TienIch.giaiMaDuLieu(data)
                        var resultJsonObj = JSONObject(res).get("result")
                        var listTmp: ArrayList<VIDObjectModel.ObjectGiaoDichTaiChinh> = Gson().fromJson(
                            resultJsonObj.toString(),
                            object :
                                TypeToken<List<VIDObjectModel.ObjectGiaoDichTaiChinh>>() {}.type
                        )
                        // Also cleared here because the single-card auto query from hoiTheLKvoiVi
                        // does not clear the list first.
                        if (offset == 0) listGiaoDich.clear()
                        listGiaoDich.addAll(listTmp)
                        // A full page (25 of limit 25) means more rows may exist; a short page,
                        // e.g. 7, ends paging.
                        if (listTmp.size >= limit) {
                            loading = true
                        } else {
                            loading = false
                        }

                        // If totalMoney is missing, the exception comes after rows were appended;
                        // they still appear because the notify below is outside the try.
                        var soDuThe = JSONObject(res).getDouble("totalMoney")
                        view!!.findViewById<TextView>(R.id.tvSoDuThe).text = getString(R.string.title_so_du_the)+TienIch.fomatAmount(soDuThe.toString()) + " đ"
                    } catch (e: Exception) {
                        VMLog.d("devtrace", "traCuuGiaoDich: " + e)
                        (activity as? BaseActivity)?.showAlertDialog(
                            null,
                            "Lỗi tra cứu giao dịch, vui lòng thử lại"
                        )
                    }
                    view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter?.notifyDataSetChanged()

                }

                override fun startRequest() {
                    // Page one uses the full-screen loading screen; later pages use the inline
                    // layoutLoading, which onSuccess and onError hide.
                    if (offset == 0)
                        (activity as BaseActivity).showLoadingScreen()
                    else
                        view!!.findViewById<RelativeLayout>(R.id.layoutLoading).visibility =
                            View.VISIBLE
                }

                // Hides the full-screen loading for every page, whichever indicator was shown.
                override fun finishRequest() {
                    (activity as? BaseActivity)?.hideLoadingScreen()
                }
            })
    }

    fun checkInput(): Boolean {
        var flat = true
        val idVID= view!!.findViewById<EditText>(R.id.edvID).text.toString().trim()


        // Only the card id is required; the date bounds are optional.
        if (idVID.isEmpty()) {
            view!!.findViewById<EditText>(R.id.edvID).error = getString(R.string.title_vui_long_nhap_so_thevid)
            return false
        }

        return flat
    }

    //hoi danh sach the lien ket voi vi
    fun hoiTheLKvoiVi(showDialog: Boolean, tracuu: Boolean) {
        // Emptied at once, so the list stays empty if the request fails.
        listTheLK.clear()

        val objHoiTheLK = VIDObjectModel.ObjectHoiTheLKVoiVi()
        objHoiTheLK.deviceId = GMCUtil.firebaseToken
        objHoiTheLK.user = DataFinal.accountInfor!!.id
        objHoiTheLK.session = DataFinal.accountInfor!!.secssion
        objHoiTheLK.timeRequest = System.currentTimeMillis()
        // The digest input is user|deviceId|session followed directly by TBTTId and timeRequest
        // with no separators. Field order and separators are part of the input, so changing either
        // changes the checksum.
        objHoiTheLK.checkSum = Common.getMD5(objHoiTheLK.user.toString() + "|" + objHoiTheLK.deviceId + "|" + objHoiTheLK.session + objHoiTheLK.TBTTId + objHoiTheLK.timeRequest)
        VMLog.d("devtrace", "input hoiTheLKvoiVi")


        NetworkRequest.callPostRequest(
            requireContext(),
            NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/vIdService/requestComand",
            objHoiTheLK.toString(),
            object : NetworkRequestListener {

                // A failed request shows the title_loi_cham_the / title_cham_lai_the alert and
                // leaves listTheLK empty.
                override fun onError(error: String) {
                    (activity as? BaseActivity)?.showAlertDialog(
                        getString(R.string.title_loi_cham_the),
                        getString(R.string.title_cham_lai_the)
                    )
                }

                override fun onSuccess(data: String) {

                    try {
                        var result = TienIch.giaiMaDuLieu(data)
                        // Only msgCode 1 is treated as success; any other code, or an empty result
                        // array, shows title_vi_chua_lk_voi_the.
                        var msgcode = JSONObject(result).getInt("msgCode")
                        if (msgcode == 1) {
                            var resultJsonObj = JSONObject(result).getJSONArray("result")
                            if (resultJsonObj.length() > 0) {
                                var listTmp: ArrayList<VIDObjectModel.ObjectTheLienKet> =
                                    Gson().fromJson(
                                        resultJsonObj.toString(),
                                        object :
                                            TypeToken<List<VIDObjectModel.ObjectTheLienKet>>() {}.type
                                    )

                                listTheLK.clear()
                                listTheLK.addAll(listTmp)
                                if (listTheLK.isNotEmpty()) {
                                    // With exactly one card, the field and theChon are filled
                                    // directly, and the query runs only when tracuu is true.
                                    if (listTmp.size == 1) {
                                        //check roi, chi co 1 the lien ket, set roi khoi phai hoi lai
                                        view!!.findViewById<EditText>(R.id.edvID)
                                            .setText(listTheLK.get(0).idVid)
                                        theChon = listTheLK.get(0)
                                        if (tracuu) {
                                            traCuuGiaoDich()
                                        }
                                    }

                                    //de tren tra cuu luon thi ko can hien thi popup
                                    if (showDialog && !tracuu) {
                                        showDialogSelect(listTheLK)
                                    }
                                } else {
                                    (activity as BaseActivity).showAlertDialog(
                                        null,
                                        getString(R.string.title_vi_chua_lk_voi_the)
                                    )
                                }

                                VMLog.d("devtrace", "list lien ket: " + listTheLK)

                            } else {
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

                    } catch (e: Exception) {
                        VMLog.d("devtrace", "hoiTheLKvoiVi: " + e)
                        (activity as? BaseActivity)?.showAlertDialog(
                            null,
                            "Lỗi lấy danh sách thẻ liên kết, vui lòng thử lại"
                        )
                    }
                }

                override fun startRequest() {
                    // The loading screen appears only when showDialog is set, but finishRequest
                    // hides it either way.
                    if (showDialog)
                        (activity as BaseActivity).showLoadingScreen()
                }

                override fun finishRequest() {
                    (activity as? BaseActivity)?.hideLoadingScreen()
                }
            })
    }

    /**
     * reified T lets toTypedArray build an Array<T>; the cast to List<T> is unchecked.
     */
    inline fun <reified T> List<*>.toArray(): Array<T> {
        return (this as List<T>).toTypedArray()
    }

    fun showDialogSelect(listLK: List<VIDObjectModel.ObjectTheLienKet>) {
        val mBuilder =
            AlertDialog.Builder(activity)
        mBuilder.setTitle(getString(R.string.title_vi_lien_ket))
        // Titles are each card's idVid in list order, so a dialog position matches the same list
        // index.
        var listTitle = listLK.map { it.idVid }.toTypedArray()
        // -1 leaves no item preselected. The pick reads listTheLK, not listLK; hoiTheLKvoiVi
        // passes listTheLK, so both refer to the same list there.
        mBuilder.setSingleChoiceItems(listTitle, -1) { dialog, position ->
            theChon = listTheLK.get(position)
            view!!.findViewById<EditText>(R.id.edvID).setText( theChon?.idVid)
            // Picking fills the field but does not query; the user still presses tvTraCuu.
            dialog.dismiss()
        }
        val mDialog = mBuilder.create()
        mDialog.show()
    }

    fun alertSuccess(sThanhCong: String) {
        // The callback passed to this alert calls onBackPressed on the host activity.
        com.cynelin.vivimass.widget.AlertDialog(sThanhCong) { _ ->
            activity?.onBackPressed()
        }.show(childFragmentManager, "alertSuccess")
    }


    /**
     * Keeps the caller's list by reference and reads it fresh on every bind and count.
     */
    class GiaoDichVIDAdapter(
        var listData: java.util.ArrayList<VIDObjectModel.ObjectGiaoDichTaiChinh>,
        var onItemClick: OnItemClick?
    ) : RecyclerView.Adapter<CynelinViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val listItem = layoutInflater.inflate(R.layout.row_vid_gd_tai_chinh, parent, false)
            return CynelinViewHolder(listItem)
        }

        override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
            // Incoming icon only when totalFi exceeds totalPre; equal or lower gets the outgoing
            // icon. Both values are asserted non-null.
            if (listData.get(position).totalFi!! > listData.get(position).totalPre!!)
                holder.itemView.findViewById<ImageView>(R.id.imageView1)
                    .setImageResource(R.drawable.inquiry_icn_incoming)
            else holder.itemView.findViewById<ImageView>(R.id.imageView1)
                .setImageResource(R.drawable.inquiry_icn_outgoing)

            // Time text is set only for a positive timeCreate.
            if (listData.get(position).timeCreate != null && listData.get(position).timeCreate!! > 0) {
                holder.itemView.findViewById<TextView>(R.id.time).text =
                    TienIch.convertDateWithHours(listData.get(position).timeCreate!!)
            }

            holder.itemView.findViewById<TextView>(R.id.amount).text =
                TienIch.fomatAmount(listData.get(position).number.toString()) + " đ"
            // An empty or null description shows blank; otherwise every literal "null" substring
            // is stripped, e.g. "abc null" becomes "abc ".
            if (listData.get(position).moTaXuLy.isNullOrEmpty()) {
                holder.itemView.findViewById<TextView>(R.id.receiver).text = ""
            } else {
                holder.itemView.findViewById<TextView>(R.id.receiver).text =
                    listData.get(position).moTaXuLy?.replace("null", "")
            }

            // The toAccount view is hidden on every row.
            holder.itemView.findViewById<TextView>(R.id.toAccount).visibility = View.GONE

            holder.itemView.setOnClickListener {
                // Passes the bound position to onItemClick, which indexes listGiaoDich directly.
                this.onItemClick?.onItemClick(position)
            }
        }

        override fun getItemCount(): Int {
            return listData.size
        }

    }


}
