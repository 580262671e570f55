/*
 * Shows a paged list of transactions for the card held in DataFinal.dataTheDaNang, filtered by a
 * chosen date range, and opens a detail dialog for any row. initUI wires the two date fields, the
 * bottom-scroll listener and the adapter, then asks for the first page; layDanhSachSaoKe posts one
 * page request and appends the decoded result to listGiaoDich, which the adapter shares. offset,
 * isLoadmore and requestGen together decide which page is asked for next and which responses still
 * count. Picking either date resets the paging state and reloads from offset zero. Tapping a row
 * builds an HTML-like summary for DialogDetailsInquiry, whose callbacks post an email request.
 */
package com.cynelin.vivimass.fragment

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cynelin.vivimass.R
import com.cynelin.vivimass.adapter.SaoKeTheDaNangAdapter
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.dialog.DialogDetailsInquiry
import com.cynelin.vivimass.model.SendMailSaoKe
import com.cynelin.vivimass.model.VIDObjectModel
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.OnVerticalScrollListener
import kotlinx.android.synthetic.main.fragment_sao_ke.*
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import org.json.JSONObject

class FragmentSaoKeTheDaNang : Fragment() {

    /**
     * Lower bound of the range; while null, no timeFrom is set on the request, so the list starts
     * with no lower date limit.
     */
    var calendarFrom: Calendar? = null
    /**
     * Starts as the moment the fragment is created, not the end of that day, until the user picks
     * a date.
     */
    var calendarTo: Calendar? = Calendar.getInstance()
    /**
     * Index of the first row of the next page, always moved in steps of limit: 0, 20, 40 and so
     * on.
     */
    private var offset = 0
    /**
     * Incremented by every request; a response is applied only if its captured number still equals
     * this, so replies to requests overtaken by a newer one are dropped.
     */
    private var requestGen = 0
    private val limit = 20
    /**
     * True only after a full page arrives, and set back to false as soon as the next page is
     * requested, so repeated bottom-scroll events start just one request.
     */
    private var isLoadmore = false
    /**
     * This same list instance is passed to the adapter, so rows are changed in place and then
     * announced with notifyDataSetChanged instead of being replaced.
     */
    var listGiaoDich: ArrayList<VIDObjectModel.ObjectGiaoDichTaiChinh> = arrayListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_sao_ke, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initUI()
    }

    private fun initUI() {
        rcvSaoKe.layoutManager = LinearLayoutManager(requireContext())
        ViewCompat.setNestedScrollingEnabled(rcvSaoKe,false)
        edDateFrom.setOnClickListener{
            // The picker opens on the date already chosen, or on today when none is set yet.
            val mcurrentTime = calendarFrom ?: Calendar.getInstance()
            val datePicker = DatePickerDialog(requireContext(),
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    if (calendarFrom == null) calendarFrom = Calendar.getInstance()
                    // The start bound is the very beginning of the chosen day.
                    calendarFrom!!.set(year, monthOfYear, dayOfMonth, 0, 0, 0)
                    calendarFrom!!.set(Calendar.MILLISECOND, 0)
                    edDateFrom.setText(SimpleDateFormat("dd/MM/yyyy").format(calendarFrom!!.time))
                    edDateFrom.error = null
                    // Changing the range starts paging again from the first row with an empty
                    // list; the request started here bumps requestGen, so pages still in flight
                    // for the old range are ignored.
                    offset = 0
                    listGiaoDich.clear()
                    rcvSaoKe.adapter?.notifyDataSetChanged()
                    layDanhSachSaoKe(true)
                },
                mcurrentTime.get(Calendar.YEAR),
                mcurrentTime.get(Calendar.MONTH),
                mcurrentTime.get(Calendar.DAY_OF_MONTH)
            )

            datePicker.show()
        }

        // The end field is filled at start-up because calendarTo always has a value at that point,
        // while the start field stays empty.
        edDateTo.setText(SimpleDateFormat("dd/MM/yyyy").format(calendarTo!!.time))

        edDateTo.setOnClickListener{
            val mcurrentTime = calendarTo ?: Calendar.getInstance()
            val datePicker = DatePickerDialog(requireContext(),
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    if (calendarTo == null) calendarTo = Calendar.getInstance()
                    // The end bound is the last millisecond of the chosen day, so transactions
                    // made at any time that day are included.
                    calendarTo!!.set(year,monthOfYear,dayOfMonth, 23, 59, 59)
                    calendarTo!!.set(Calendar.MILLISECOND, 999)
                    edDateTo.setText(SimpleDateFormat("dd/MM/yyyy").format(calendarTo!!.time))
                    edDateTo.error = null
                    offset = 0
                    listGiaoDich.clear()
                    rcvSaoKe.adapter?.notifyDataSetChanged()
                    layDanhSachSaoKe(true)
                },
                mcurrentTime.get(Calendar.YEAR),
                mcurrentTime.get(Calendar.MONTH),
                mcurrentTime.get(Calendar.DAY_OF_MONTH)
            )

            datePicker.show()
        }

        rcvSaoKe.addOnScrollListener(object: OnVerticalScrollListener(){
            override fun onScrolledToBottom() {
                super.onScrolledToBottom()
                // Example with limit 20: once the first page brings back 20 rows, this moves
                // offset to 20 and asks for rows 20 to 39 without the full-screen loader, showing
                // only the small layoutLoading instead.
                if(isLoadmore){
                    isLoadmore = false
                    offset += limit
                    layDanhSachSaoKe(false)
                    layoutLoading.visibility = View.VISIBLE
                }
            }
        })

        // Item taps go to onSelectTransaction with the adapter position, which indexes
        // listGiaoDich directly; the delete callback does nothing.
        rcvSaoKe.adapter = SaoKeTheDaNangAdapter((
                activity as BaseActivity),
                listGiaoDich,
                object : OnItemClick {
                    override fun onItemClick(position: Int) {
                        onSelectTransaction(position)
                    }

                    override fun onDeleteItem(position: Int) {

                    }
                })

        // The first load uses the default range: no start date and an end of the current moment.
        layDanhSachSaoKe(true)

    }

    /**
     * loading is true for a fresh list, which shows the full-screen loader, and false for a next
     * page; on failure only a next-page request rolls offset back.
     */
    private fun layDanhSachSaoKe(loading: Boolean) {
        // Captures this request's number so the callbacks below can tell whether a newer request
        // has replaced it.
        val gen = ++requestGen
        val getListTransactionRequest = VIDObjectModel.ObjectTraCuuGiaoDichTienCuaThe()

        // idViCynelin is sent only when account info is loaded; otherwise the request relies on uid
        // and idVid alone.
        if (DataFinal.accountInfor != null)
            getListTransactionRequest.idViCynelin = DataFinal.accountInfor.id

        getListTransactionRequest.uID = DataFinal.dataTheDaNang.uID
        getListTransactionRequest.idVid = DataFinal.dataTheDaNang.idVid?.trim()
        getListTransactionRequest.limit = limit
        getListTransactionRequest.offset = offset
        // Each bound is copied as epoch milliseconds only when its calendar is set.
        calendarFrom?.timeInMillis?.let { getListTransactionRequest.timeFrom = it }
        calendarTo?.timeInMillis?.let { getListTransactionRequest.timeTo = it }


        NetworkRequest.callPostRequest(requireContext(),
            NetworkRequest.URL_ROOT_TAI_CHINH+"vmbank/services/vIdService/requestComand",
            getListTransactionRequest.toString(),
            object : NetworkRequestListener {
                override fun onError(error: String) {
                    // A stale failure changes nothing, so it cannot roll back the offset of a
                    // newer request.
                    if (gen != requestGen) return
                    // Undoes the step taken in onScrolledToBottom and re-enables paging, so the
                    // next scroll to the bottom asks for the same page again; for example, offset
                    // goes from 40 back to 20.
                    if (!loading) { offset -= limit; isLoadmore = true }
                    if (isAdded) Toast.makeText(requireContext(), getString(R.string.title_loi_giao_dich), Toast.LENGTH_SHORT).show()
                }

                override fun onSuccess(data: String) {
                    if (gen != requestGen) return

                    VMLog.d("devlog", "ds sao ke: $data")

                    try {
                        // The raw response is first passed through TienIch.giaiMaDuLieu, and the
                        // JSON is read from what that returns.
                        val body = TienIch.giaiMaDuLieu(data)

                        val msgCode = JSONObject(body).getInt("msgCode")
                        val result = JSONObject(body).get("result").toString()

                        // With any msgCode other than 1 nothing is appended and isLoadmore stays
                        // false, so paging stops until the date range changes.
                        if (msgCode == 1) {
                            val listType =
                                object : TypeToken<List<VIDObjectModel.ObjectGiaoDichTaiChinh>>() {}.type
                            val ds = Gson().fromJson<ArrayList<VIDObjectModel.ObjectGiaoDichTaiChinh>>(
                                result,
                                listType
                            )
                            // Rows are appended, so pages build up in request order; a short page
                            // of fewer than 20 rows ends paging.
                            listGiaoDich.addAll(ds)
                            // Paging continues while the last page came back full.
                            isLoadmore = ds.size >= limit
                        }
                    } catch (e: Exception) {
                        // Parse or decode failures are handled the same way as network errors: the
                        // page is rolled back and can be retried.
                        if (!loading) { offset -= limit; isLoadmore = true }
                        if (isAdded) Toast.makeText(requireContext(), getString(R.string.title_loi_giao_dich), Toast.LENGTH_SHORT).show()
                    }
                    // Uses safe calls because the view may already be destroyed when the reply
                    // arrives.
                    rcvSaoKe?.adapter?.notifyDataSetChanged()
                }

                override fun startRequest() {
                    if (loading)
                        (activity as BaseActivity).showLoadingScreen()
                }

                // This runs for stale requests as well, so it can hide the loader while a newer
                // request is still running.
                override fun finishRequest() {
                    (activity as? BaseActivity)?.hideLoadingScreen()
                    layoutLoading?.visibility = View.GONE
                }

            })
    }

    fun onSelectTransaction(position: Int){

        // Details are shown only when TienIch.isNetworkConnected reports a connection, because the
        // dialog actions send requests.
        if (!TienIch.isNetworkConnected(requireContext())){
            Toast.makeText(requireContext(),getString(R.string.title_yc_bat_internet), Toast.LENGTH_SHORT).show()
        }else{
            var content=""

            // The position comes straight from the adapter and is expected to be inside
            // listGiaoDich.
            val itemS = listGiaoDich[position]

            VMLog.d("devlog","giao dich the: ${itemS}")

            // funcRequest 482 is shown as money in: from idViCynelin to idVid with a plus sign.
            // Every other type reverses direction, prefixes the source with V and uses a minus
            // sign.
            if (itemS.funcRequest != null && itemS.funcRequest == 482){
                content ="${content}${getString(R.string.from)}: ${itemS.idViCynelin?.replace("Thẻ","")?.trim()}<br/>"
                content ="${content}${getString(R.string.to)}: ${itemS.idVid?.replace("Thẻ","")?.trim()}<br/>${getString(R.string.payment_electricity_amount)}: +${TienIch.fomatAmount(itemS.number.toString())} đ"
            }else{
                content= "${content}${getString(R.string.from)}: V${itemS.idVid?.replace("Thẻ","")?.trim()}<br/>"
                content= "${content}${getString(R.string.to)}: ${itemS.idViCynelin?.replace("Thẻ","")?.trim()}<br/>${getString(R.string.payment_electricity_amount)}: -${TienIch.fomatAmount(itemS.number.toString())} đ"
            }

            // Lines are joined with <br/> tags, so the text is meant to be shown as markup by the
            // dialog rather than as plain text.
            content ="${content}<br/>"
            // Any "-null" fragment is removed from the processing description before it is shown.
            content="${content}${getString(R.string.qrcode_share_email_content)}: ${itemS.moTaXuLy?.replace("-null","")}<br/>"
            content="${content}${getString(R.string.label_thoi_gian)}: ${TienIch.convertDateWithHours(itemS.timeCreate!!)}<br/>${getString(R.string.title_so_du)}: ${TienIch.fomatAmount(itemS.totalFi.toString())} đ"

            // This replaces every "dn_" in the whole assembled text, including the description,
            // not only in the two account fields.
            content= content.replace("dn_","D")

            // The dialog receives the finished text, and any email it sends uses the content
            // string handed back through its listener.
            val dialog =DialogDetailsInquiry(content)

            dialog.show(childFragmentManager,"dt")

            // The listener is assigned after show() is called; both callbacks build a
            // SendMailSaoKe with the same subject and post it to the same email endpoint as its
            // toString form.
            dialog.listener= object : DialogDetailsInquiry.DialogDetailsInquiry_Listener {
                // Sends the content to an address the user typed in the dialog; either way,
                // success or failure is reported with an alert on the host activity.
                override fun suKienChonGuiMail(sContent: String, mailSendTo: String) {
                    val obj = SendMailSaoKe()
                    obj.sendTo= mailSendTo
                    obj.noiDung= sContent
                    obj.tieuDe= getString(R.string.khieu_nai_giao_dich)


                    VMLog.d("devlog", "suKienChonGuiKhieuNai input : ${obj}")
                    NetworkRequest.callPostRequest(
                        requireContext(),
                        NetworkRequest.URL_ROOT_TAI_CHINH+"vmbank/services/emailPublic/sendEmail",
                        obj.toString(),
                        object : NetworkRequestListener {

                            override fun onError(error: String) {
                                (activity as BaseActivity).showAlertDialog(
                                    null,
                                    getString(R.string.title_loi_giao_dich)
                                )
                            }

                            override fun onSuccess(data: String) {
                                (activity as BaseActivity).showAlertDialog(
                                    null,
                                    getString(R.string.gui_khieu_nai_thanhcong)
                                )
                            }

                            override fun startRequest() {
                                (activity as BaseActivity).showLoadingScreen()
                            }

                            override fun finishRequest() {
                                (activity as BaseActivity).hideLoadingScreen()
                            }
                        }
                    )
                }

                // Sends the content as a complaint to a fixed recipient, using the same request
                // flow as suKienChonGuiMail.
                override fun suKienChonGuiKhieuNai(sContent: String) {
                    val obj = SendMailSaoKe()
                    obj.sendTo = "support@mail.example"
                    obj.noiDung = sContent
                    obj.tieuDe = getString(R.string.khieu_nai_giao_dich)

                    VMLog.d("devlog", "suKienChonGuiKhieuNai input : ${obj}")

                    NetworkRequest.callPostRequest(
                        requireContext(),
                        NetworkRequest.URL_ROOT_TAI_CHINH+"vmbank/services/emailPublic/sendEmail",
                        obj.toString(),
                        object : NetworkRequestListener {

                            override fun onError(error: String) {
                                (activity as BaseActivity).showAlertDialog(
                                    null,
                                    getString(R.string.title_loi_giao_dich)
                                )
                            }

                            override fun onSuccess(data: String) {
                                (activity as BaseActivity).showAlertDialog(
                                    null,
                                    getString(R.string.gui_khieu_nai_thanhcong)
                                )
                            }

                            override fun startRequest() {
                                (activity as BaseActivity).showLoadingScreen()
                            }

                            override fun finishRequest() {
                                (activity as BaseActivity).hideLoadingScreen()
                            }
                        }
                    )
                }

            }
        }
    }

}
