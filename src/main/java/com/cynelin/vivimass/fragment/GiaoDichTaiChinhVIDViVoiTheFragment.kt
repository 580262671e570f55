/*
 * Shows a paged list of financial transactions fetched from the server for an optional date range,
 * and opens a detail dialog when a row is tapped. onResume runs the first query through
 * traCuuGiaoDich when the user is logged in and no query has yet succeeded. The search button
 * resets offset and empties listGiaoDich before querying again, and the scroll listener asks for
 * the next page by moving offset forward by limit. Each successful response is appended to
 * listGiaoDich, which the nested adapter holds by reference, and then the adapter is notified. The
 * detail dialog builds an HTML string for one transaction and can post it as an email through the
 * same network helper.
 */
package com.cynelin.vivimass.fragment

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
import com.cynelin.vivimass.R
import com.cynelin.vivimass.activity.GiaoDichTaiChinhVIDActivity
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.Constants
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.dialog.DialogDetailsInquiry
import com.cynelin.vivimass.model.SaoKeDemo
import com.cynelin.vivimass.model.SaoKeInput
import com.cynelin.vivimass.model.SendMailSaoKe
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.widget.AlertDialog
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.CynelinViewHolder
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONObject

class GiaoDichTaiChinhVIDViVoiTheFragment : Fragment() {
    private var rootView: ViewGroup? = null

    /**
     * The adapter holds this same list object, so it must be changed in place (clear, addAll)
     * rather than reassigned, or the adapter would keep showing the old list.
     */
    var listGiaoDich = ArrayList<SaoKeDemo.TransDemo>()
    /**
     * Each calendar stays null until its date picker is first opened; a null calendar means no
     * fromDate or toDate is set on the query input.
     */
    var calendarFrom: Calendar? = null
    var calendarTo: Calendar? = null

    /**
     * offset is the start index sent with each query and moves by limit per page, giving 0, 25, 50
     * and so on; onError moves it back one page.
     */
    var offset: Int = 0
    var limit: Int = 25
    /**
     * True while another page may still be requested. The scroll listener sets it to false when it
     * starts a load, so the load is not triggered again while the request runs. onSuccess sets it
     * from whether a full page came back (25 rows gives true, 10 gives false), and onError sets it
     * back to true.
     */
    var loading: Boolean = true
    /**
     * Set on the first successful response so that returning to the fragment does not fetch again
     * and append the same rows a second time.
     */
    var dataTraCuu: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_vid_gd_tai_chinh_vi_voi_the, container, false) as ViewGroup
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    override fun onResume() {
        super.onResume()

        if (Constants.isLogined && !dataTraCuu) {
            traCuuGiaoDich()
        }
    }

    private fun initUI() {
        view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.layoutManager = LinearLayoutManager(activity)
        ViewCompat.setNestedScrollingEnabled(view?.findViewById<RecyclerView>(R.id.mRecyclerView)!!, false)
        // The adapter receives listGiaoDich itself, and the click handler reads the tapped row
        // from the same list by position.
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = GiaoDichVIDAdapter(listGiaoDich, object : OnItemClick {
            override fun onItemClick(pos: Int) {
                val trans = listGiaoDich[pos]

                // Maps the app code to a label: 1 and 6 give "ĐT Android", 2 and 7 give "iPhone",
                // 3 and 8 give "ĐT WP", and 4, 5 or any other value give "Website".
                val appTrans = when (trans.VMApp) {
                    1 -> "ĐT Android"
                    2 -> "iPhone"
                    3 -> "ĐT WP"
                    4 -> "Website"
                    5 -> "Website"
                    6 -> "ĐT Android"
                    7 -> "iPhone"
                    8 -> "ĐT WP"
                    else -> "Website"
                }

                // details is an HTML fragment whose lines are separated by <br/>, and the whole
                // string is passed to DialogDetailsInquiry.
                var details = getString(R.string.from) + ": " + trans.fromAcc + " - " + appTrans + "<br/>" + getString(R.string.to) + ": "

                // Two non-breaking spaces; four copies give an eight-space indent for a
                // continuation line under the previous entry.
                val stk = "&nbsp;&nbsp;"
                // First case: a bank account is present but has no bank short name, so toAcc is
                // shown first and the bank account follows on an indented line.
                if (!trans.bankAcc.isNullOrEmpty() && trans.bankAcc!!.length > 0
                    && (trans.bankShortName.isNullOrEmpty() || trans.bankShortName!!.isEmpty())) {
                    try {
                        details += trans.toAcc + "<br/>"
                    } catch (e: Exception) {
                    }
                    details += stk + stk + stk + stk + "${trans.bankAcc}<br/>"
                } else if ((!trans.bankAcc.isNullOrEmpty() && trans.bankAcc!!.isNotEmpty()) &&
                    (!trans.bankShortName.isNullOrEmpty() || trans.bankShortName!!.isNotEmpty())) {
                    // Here both the bank account and the short name are present. With a
                    // beneficiary name, nameUsed (if any) comes first with nameBenefit indented
                    // under it, then toAcc, then an indented "shortName account" line.
                    if (!trans.nameBenefit.isNullOrEmpty() && trans.nameBenefit!!.isNotEmpty()) {
                        if (!trans.nameUsed.isNullOrEmpty() && trans.nameUsed!!.isNotEmpty()) {
                            details += "${trans.nameUsed}<br/>"
                            details += stk + stk + stk + stk + "${trans.nameBenefit}<br/>"
                        } else {
                            details += "${trans.nameBenefit}<br/>"
                        }
                        try {
                            details += trans.toAcc + "<br/>"
                        } catch (e: Exception) {
                        }
                        details += stk + stk + stk + stk + "${trans.bankShortName} ${trans.bankAcc}<br/>"
                    } else {
                        // With no beneficiary name, the "shortName account" line follows nameUsed,
                        // indented, or stands alone when nameUsed is empty.
                        if (!trans.nameUsed.isNullOrEmpty() && trans.nameUsed!!.isNotEmpty()) {
                            details += "${trans.nameUsed}<br/>"
                            details += stk + stk + stk + stk + "${trans.bankShortName} ${trans.bankAcc}<br/>"
                        } else {
                            details += "${trans.bankShortName} ${trans.bankAcc}<br/>"
                        }
                    }
                } else {
                    // Otherwise no bank account is shown: the line is "nameUsed - toAcc" when
                    // nameUsed is present, else toAcc alone. The catch block repeats the same
                    // logic.
                    VMLog.d("applog", "onSelectTransaction : transaction.nameUsed : " + trans.nameUsed)
                    try {
                        if (!trans.nameUsed.isNullOrEmpty() && trans.nameUsed!!.isNotEmpty()) {
                            details += "${trans.nameUsed}&nbsp;-&nbsp;${trans.toAcc}<br/>"
                        } else {
                            details += trans.toAcc + "<br/>"
                        }
                    } catch (e: Exception) {
                        if (!trans.nameUsed.isNullOrEmpty() && trans.nameUsed!!.isNotEmpty()) {
                            details += "${trans.nameUsed}&nbsp;-&nbsp;${trans.toAcc}<br/>"
                        } else {
                            details += trans.toAcc + "<br/>"
                        }
                    }
                }

                // The sign in the amount text decides the prefix: "-50.000" shows as -50.000 đ,
                // "+50.000" as +50.000 đ, and an unsigned "50.000" also as +50.000 đ.
                var strAmount = trans.amount
                if (strAmount.startsWith("-")) {
                    strAmount = strAmount.substring(1)
                    details += getString(R.string.payment_electricity_amount) + ": -${strAmount} đ<br/>"
                } else if (strAmount.startsWith("+")) {
                    strAmount = strAmount.substring(1)
                    details += getString(R.string.payment_electricity_amount) + ": +${strAmount} đ<br/>"
                } else {
                    details += getString(R.string.payment_electricity_amount) + ": +${trans.amount} đ<br/>"
                }
                // The fee line is added only when feeAmount is greater than zero.
                if (trans.feeAmount > 0) {
                    details += getString(R.string.phi_chuyen_tien) + ": ${TienIch.fomatAmount(trans.feeAmount.toString())} đ<br/>"
                }

                try {
                    // Types 3 and 4 append giftName after transDesc when a gift name exists. Other
                    // types show only a non-empty transDesc. The outer catch writes the same line
                    // without the emptiness checks.
                    if (trans.type != 3 && trans.type != 4) {
                        if (!trans.transDesc.isNullOrEmpty()) {
                            details += getString(R.string.qrcode_share_email_content) + ": ${trans.transDesc}<br/>"
                        }
                    } else {
                        try {
                            if (!trans.giftName.isNullOrEmpty()) {
                                details += getString(R.string.qrcode_share_email_content) + ": ${trans.transDesc} : ${trans.giftName}<br/>"
                            } else if (!trans.transDesc.isNullOrEmpty()) {
                                details += getString(R.string.qrcode_share_email_content) + ": ${trans.transDesc}<br/>"
                            }
                        } catch (e: Exception) {
                            if (!trans.giftName.isNullOrEmpty()) {
                                details += getString(R.string.qrcode_share_email_content) + ": ${trans.transDesc} : ${trans.giftName}<br/>"
                            } else if (!trans.transDesc.isNullOrEmpty()) {
                                details += getString(R.string.qrcode_share_email_content) + ": ${trans.transDesc}<br/>"
                            }
                        }
                    }
                } catch (e: Exception) {
                    if (trans.type != 3 && trans.type != 4) {
                        details += getString(R.string.qrcode_share_email_content) + ": ${trans.transDesc}<br/>"
                    } else {
                        details += getString(R.string.qrcode_share_email_content) + ": ${trans.transDesc} : ${trans.giftName}<br/>"
                    }
                }

                // The time line is produced by TienIch.convertDateTime from transTime.
                details += getString(R.string.label_thoi_gian) + ": ${TienIch.convertDateTime(trans.transTime)}<br/>"

                VMLog.d("applog", "onSelectTransaction: $trans")
                // The CA line is added only for the exact pair kieuXacThuc 3 and donViXacThuc 1.
                if (trans.kieuXacThuc == 3 && trans.donViXacThuc == 1) {
                    details += "CA: Vina-CA<br/>"
                }

                // A positive fee selects totalAmount and totalPromotion, otherwise the ToAcc
                // balances are used. Each value is rounded with Math.round before formatting, so
                // 1234.6 becomes "1235".
                if (trans.feeAmount > 0) {
                    details += getString(R.string.title_vi_con) + ": " + TienIch.fomatAmount(Math.round(trans.totalAmount).toString()) + " đ<br/>" +
                            getString(R.string.title_km_con) + ": " + TienIch.fomatAmount(Math.round(trans.totalPromotion).toString()) + " đ"
                } else {
                    details += getString(R.string.title_vi_con) + ": " + TienIch.fomatAmount(Math.round(trans.totalAmountToAcc).toString()) + " đ<br/>" +
                            getString(R.string.title_km_con) + ": " + TienIch.fomatAmount(Math.round(trans.totalPromotionToAcc).toString()) + " đ"
                }

                // The listener is attached right after show is called, in the same click handler,
                // so it is in place before the user can act in the dialog.
                val dialog = DialogDetailsInquiry(details)
                dialog.show(childFragmentManager, "dt")
                dialog.setListener(object : DialogDetailsInquiry.DialogDetailsInquiry_Listener {
                    // The recipient typed in the dialog is trimmed of leading and trailing
                    // characters at or below a space, which covers spaces and control characters.
                    // The body is the dialog's content and the subject comes from a string
                    // resource.
                    override fun suKienChonGuiMail(sContent: String, mailSendTo: String) {
                        val sendMailSaoKe = SendMailSaoKe()
                        sendMailSaoKe.sendTo = mailSendTo.trim { it <= ' ' }
                        sendMailSaoKe.noiDung = sContent
                        sendMailSaoKe.tieuDe = getString(R.string.saoke_giao_dich)
                        VMLog.d("applog", "suKienChonGuiMail input : " + sendMailSaoKe)
                        // The base URL comes from the vivimass.server system property, with a
                        // fallback value. The endpoint path is appended directly, so the base must
                        // end with a slash. The request body is SendMailSaoKe.toString().
                        NetworkRequest.callPostRequest(activity!!, System.getProperty("vivimass.server", "http://203.0.113.10:58080/") + "email/services/email/sendEmail", sendMailSaoKe.toString(), object : NetworkRequestListener {
                            override fun startRequest() {
                                (activity as BaseActivity).showLoadingScreen()
                            }

                            override fun finishRequest() {
                                (activity as BaseActivity).hideLoadingScreen()
                            }

                            // On success, alertSuccess shows a message and finishes the host
                            // activity when the dialog is dismissed.
                            override fun onSuccess(data: String) {
                                alertSuccess(getString(R.string.gui_khieu_nai_thanhcong))
                            }

                            // A fixed message is shown here; the error text passed in is not
                            // displayed.
                            override fun onError(error: String) {
                                (activity as BaseActivity).showAlertDialog("", "Lỗi gửi khiếu nại, vui lòng kiểm tra và thử lại")
                            }

                        })
                    }

                    // Same request and callbacks as suKienChonGuiMail, except that the recipient
                    // is fixed and the subject comes from a different string resource.
                    override fun suKienChonGuiKhieuNai(sContent: String) {
                        val sendMailSaoKe = SendMailSaoKe()
                        sendMailSaoKe.sendTo = "helpdesk@mail.example"
                        sendMailSaoKe.noiDung = sContent
                        sendMailSaoKe.tieuDe = getString(R.string.khieu_nai_giao_dich)
                        VMLog.d("applog", "suKienChonGuiKhieuNai input : " + sendMailSaoKe)
                        NetworkRequest.callPostRequest(activity!!, System.getProperty("vivimass.server", "http://203.0.113.10:58080/") + "email/services/email/sendEmail", sendMailSaoKe.toString(), object : NetworkRequestListener {
                            override fun startRequest() {
                                (activity as BaseActivity).showLoadingScreen()
                            }

                            override fun finishRequest() {
                                (activity as BaseActivity).hideLoadingScreen()
                            }

                            override fun onSuccess(data: String) {
                                alertSuccess(getString(R.string.gui_khieu_nai_thanhcong))
                            }

                            override fun onError(error: String) {
                                (activity as BaseActivity).showAlertDialog("", "Lỗi gửi khiếu nại, vui lòng kiểm tra và thử lại")
                            }
                        })
                    }
                })
            }

            override fun onDeleteItem(pos: Int) {

            }

        })

        // A new search empties the list and notifies the adapter before the request, so old rows
        // disappear at once. Resetting offset to 0 also makes startRequest show the full-screen
        // loading view.
        requireView().findViewById<TextView>(R.id.tvTraCuu).setOnClickListener {
            offset = 0
            listGiaoDich.clear()
            view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter?.notifyDataSetChanged()
            traCuuGiaoDich()
        }
        requireView().findViewById<EditText>(R.id.edDateFrom).setOnClickListener {
            // The calendar is created lazily at the current date so the picker opens on today.
            // After a date is picked, the field shows it as dd/MM/yyyy and any error on the field
            // is cleared. The time of day is left as it was and is set later by traCuuGiaoDich.
            if (calendarFrom == null) {
                calendarFrom = Calendar.getInstance()
            }

            DatePickerDialog(
                activity as GiaoDichTaiChinhVIDActivity,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    calendarFrom!!.set(year, monthOfYear, dayOfMonth)
                    requireView().findViewById<EditText>(R.id.edDateFrom)
                        .setText(SimpleDateFormat("dd/MM/yyyy").format(calendarFrom!!.time))
                    requireView().findViewById<EditText>(R.id.edDateFrom).setError(null)
                },
                calendarFrom!!.get(Calendar.YEAR),
                calendarFrom!!.get(Calendar.MONTH),
                calendarFrom!!.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
        requireView().findViewById<EditText>(R.id.edDateTo).setOnClickListener {
            // Same as the from-date picker, but for calendarTo and edDateTo.
            if (calendarTo == null) {
                calendarTo = Calendar.getInstance()
            }
            DatePickerDialog(
                activity as GiaoDichTaiChinhVIDActivity,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    calendarTo!!.set(year, monthOfYear, dayOfMonth)
                    requireView().findViewById<EditText>(R.id.edDateTo).setText(SimpleDateFormat("dd/MM/yyyy").format(calendarTo!!.time))
                    requireView().findViewById<EditText>(R.id.edDateTo).setError(null)
                },
                calendarTo!!.get(Calendar.YEAR),
                calendarTo!!.get(Calendar.MONTH),
                calendarTo!!.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        // Tải trang tiếp theo khi cuộn xuống tới cuối danh sách
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls are checked for loading more rows.
                if (dy > 0) {
                    val visibleItemCount = view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.layoutManager?.getChildCount()
                    val totalItemCount = view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.layoutManager?.getItemCount()
                    val pastVisiblesItems =
                        (view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.getLayoutManager() as LinearLayoutManager).findFirstVisibleItemPosition()

                    if (loading) {
                        // Fires when the visible rows reach the end of the list. For example, with
                        // 25 rows and 8 visible from position 17, 8 + 17 = 25 >= 25, so the next
                        // page is requested at offset 25.
                        if (visibleItemCount!! + pastVisiblesItems >= totalItemCount!!) {
                            loading = false
                            offset += limit
                            traCuuGiaoDich()
                        }
                    }
                }
            }
        })

    }

    /**
     * Builds a SaoKeInput with typeTrans 5, type 0 and the account id as phone, then posts it. The
     * shared calendars are changed in place: the from day is set to 00:00:00.000 and the to day to
     * 23:59:59.999, so both chosen days are fully included.
     */
    fun traCuuGiaoDich() {
        if (checkInput()) {
            val input = SaoKeInput()
            input.typeTrans = 5
            input.phone = DataFinal.accountInfor.id
            input.type = 0
            if (calendarFrom != null) {
                calendarFrom!!.set(Calendar.HOUR_OF_DAY, 0)
                calendarFrom!!.set(Calendar.MINUTE, 0)
                calendarFrom!!.set(Calendar.SECOND, 0)
                calendarFrom!!.set(Calendar.MILLISECOND, 0)
                input.fromDate = calendarFrom!!.timeInMillis
            }
            if (calendarTo != null) {
                calendarTo!!.set(Calendar.HOUR_OF_DAY, 23)
                calendarTo!!.set(Calendar.MINUTE, 59)
                calendarTo!!.set(Calendar.SECOND, 59)
                calendarTo!!.set(Calendar.MILLISECOND, 999)
                input.toDate = calendarTo!!.timeInMillis
            }

            // start is the current offset and limit is the page size, so the server returns at
            // most limit rows from that index.
            input.limit = limit
            input.start = offset

            VMLog.d("applog", "input traCuuGiaoDich vi voi the: $input")

            NetworkRequest.callPostRequest(requireContext(), NetworkRequest.ROOT_URL_TOKEN + "saoKeGiaoDichQR",
                input.toString(), object : NetworkRequestListener {
                    override fun startRequest() {
                        // The first page uses the activity's loading screen, while later pages
                        // show the inline layoutLoading view at the bottom of the list.
                        if (offset == 0) {
                            (activity as BaseActivity).showLoadingScreen()
                        } else {
                            requireView().findViewById<RelativeLayout>(R.id.layoutLoading).visibility = View.VISIBLE
                        }
                    }

                    // This hides only the activity loading screen; the inline layoutLoading view
                    // is hidden in onSuccess and onError.
                    override fun finishRequest() {
                        (activity as? BaseActivity)?.hideLoadingScreen()
                    }

                    override fun onSuccess(data: String) {
                        // Set before the response is checked, so a msgCode other than 1 or a parse
                        // failure still stops onResume from querying again.
                        dataTraCuu = true
                        view?.findViewById<RelativeLayout>(R.id.layoutLoading)?.visibility = View.GONE
                        try {
                            // The raw response goes through TienIch.giaiMaDuLieu and is then read
                            // as JSON with msgCode and result. result is turned back into a string
                            // for Gson to map onto SaoKeDemo. Rows are appended only when msgCode
                            // is 1.
                            var stringData = TienIch.giaiMaDuLieu(data)
                            val code: Int = JSONObject(stringData).getInt("msgCode")
                            stringData = JSONObject(stringData).get("result").toString()
                            if (code == 1) {
                                val saoKeDemo = Gson().fromJson(stringData, SaoKeDemo::class.java)
                                listGiaoDich.addAll(saoKeDemo.transactionList)
                                // A full page means more rows may exist. A short page stops the
                                // scroll listener from loading further pages until a new search.
                                loading = saoKeDemo.transactionList.size >= limit
                            } else {
                                (activity as? BaseActivity)?.showAlertDialog("", "Lỗi tra cứu giao dịch, vui lòng thử lại")
                            }
                        } catch (e: Exception) {
                            (activity as? BaseActivity)?.showAlertDialog("", "Lỗi tra cứu giao dịch, vui lòng thử lại")
                        }

                        // The adapter is notified after every response, whether or not rows were
                        // added.
                        view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter?.notifyDataSetChanged()
                    }

                    override fun onError(error: String) {
                        // Rolls the page back so the next scroll asks for the same page again. A
                        // failure at offset 25 returns offset to 0, and setting loading to true
                        // re-enables the scroll trigger.
                        if (offset > 0) {
                            offset -= limit
                        }
                        loading = true
                        view?.findViewById<RelativeLayout>(R.id.layoutLoading)?.visibility = View.GONE
                        (activity as? BaseActivity)?.showAlertDialog("", error)
                    }

                })

        }
    }

    /**
     * Reads from the list it was given each time a row is bound and forwards taps to onItemClick
     * by adapter position.
     */
    class GiaoDichVIDAdapter(
        var listData: ArrayList<SaoKeDemo.TransDemo>,
        var onItemClick: OnItemClick?
    ) : RecyclerView.Adapter<CynelinViewHolder>() {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_vid_gd_tai_chinh, parent, false)
            return CynelinViewHolder(view)
        }

        override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
            // A positive fee selects the outgoing icon; zero or less selects the incoming icon.
            if (listData[position].feeAmount > 0) {
                holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageResource(R.drawable.inquiry_icn_outgoing)
            } else {
                holder.itemView.findViewById<ImageView>(R.id.imageView1).setImageResource(R.drawable.inquiry_icn_incoming)
            }

            // transTime is parsed with toLong and formatted only when it is not blank.
            if (!listData[position].transTime.isNullOrBlank()) {
                var time = holder.itemView.findViewById<TextView>(R.id.time)
                time.text = TienIch.convertDateWithHours(listData[position].transTime.toLong())
            }
            holder.itemView.findViewById<TextView>(R.id.amount).text = TienIch.fomatAmount(listData[position].amount.toString()) + " đ"
            holder.itemView.findViewById<TextView>(R.id.receiver).text = listData[position].transDesc
            // The toAccount view is hidden for every row of this list.
            holder.itemView.findViewById<TextView>(R.id.toAccount).visibility = View.GONE

            // The position is captured when the row is bound, and the fragment uses it to index
            // listGiaoDich.
            holder.itemView.setOnClickListener {
                onItemClick?.onItemClick(position)
            }
        }

        override fun getItemCount(): Int {
            return listData.size
        }

    }

    /**
     * Closing this dialog finishes the whole host activity, so a successful email send ends the
     * screen.
     */
    fun alertSuccess(sMess: String) {
        val dialog = AlertDialog(sMess) { _ ->
            activity?.finish()
        }
        dialog.show(childFragmentManager, "alertSuccess")
    }

    /**
     * Returns true unconditionally, so traCuuGiaoDich sends a query on every call, even with no
     * dates chosen.
     */
    private fun checkInput(): Boolean {
        return true
    }
}
