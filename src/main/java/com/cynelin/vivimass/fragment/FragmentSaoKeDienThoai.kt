/*
 * Shows a paged list of account transactions for the logged-in user, filtered by an optional date
 * range, and opens an HTML detail dialog for a tapped row. initUI wires the two date pickers, a
 * bottom-of-list scroll listener and the adapter, then asks for the first page. layDanhSachSaoKe
 * and layDanhSachSaoKe2 read the shared offset, limit and calendars and append results to
 * listSaoKe, which the adapter holds by reference. The primary request hands off to the second
 * one, which posts to ROOT_URL, on error, an empty page or a parse failure. requestGen lets
 * callbacks from superseded requests be ignored.
 */
package com.cynelin.vivimass.fragment

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.cynelin.vivimass.R
import com.cynelin.vivimass.adapter.SaoKeDienThoaiAdapter
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.dialog.DialogDetailsInquiry
import com.cynelin.vivimass.model.MessResult
import com.cynelin.vivimass.model.SaoKeDemo
import com.cynelin.vivimass.model.SaoKeInput
import com.cynelin.vivimass.model.SendMailSaoKe
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.OnVerticalScrollListener
import kotlinx.android.synthetic.main.fragment_sao_ke.*
import java.text.SimpleDateFormat
import java.util.Calendar

class FragmentSaoKeDienThoai : Fragment() {

    /**
     * True only after a successful page when the server total exceeds the rows held; cleared at
     * the start of every request, so bottom scrolls cannot queue another page while one is in
     * flight.
     */
    private var isLoadmore = false
    /**
     * A null start date means no lower bound and is sent to the server as 0.
     */
    var calendarFrom: Calendar? = null
    /**
     * Starts at the current moment, so the first load is bounded by now even before the user picks
     * an end date.
     */
    var calendarTo: Calendar? = Calendar.getInstance()
    /**
     * Start index of the next page: advanced by limit on each bottom scroll, reset to 0 when a
     * date changes, and moved back by limit when a load-more fails in the second request.
     */
    private var offset = 0
    /**
     * Incremented once per layDanhSachSaoKe call; the second request reuses the current value, so
     * a primary request and its follow-up share one generation.
     */
    private var requestGen = 0
    /**
     * Page size; page n (from 0) is requested with start = n * 20, e.g. the third page uses start
     * 40.
     */
    private val limit = 20
    var phanLoaiTinNhan = 0
    /**
     * The adapter keeps this same list, so it must be changed in place and followed by
     * notifyDataSetChanged.
     */
    val listSaoKe = ArrayList<SaoKeDemo.TransDemo>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sao_ke, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after inflation because the synthetic view properties used in initUI resolve
        // against the fragment's view, which only exists once onCreateView has returned.
        initUI()
    }

    private fun initUI() {
        rcvSaoKe.layoutManager= LinearLayoutManager(requireContext())
        ViewCompat.setNestedScrollingEnabled(rcvSaoKe,false)
        edDateFrom.setOnClickListener {
            // The picker opens on the chosen start date, or on today when none is set yet.
            val c: Calendar = calendarFrom ?: Calendar.getInstance()
            val mYear = c.get(Calendar.YEAR)
            val mMonth = c.get(Calendar.MONTH)
            val mDay = c.get(Calendar.DAY_OF_MONTH)

            val datePickerDialog = DatePickerDialog(
                requireContext(),
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    if (calendarFrom == null) {
                        calendarFrom = Calendar.getInstance()
                    }
                    // DatePicker and Calendar both count months from zero, so monthOfYear is
                    // passed through unchanged; the time is pinned to 00:00:00.000 so the whole
                    // chosen day is included.
                    calendarFrom?.set(year, monthOfYear, dayOfMonth, 0, 0, 0)
                    calendarFrom?.set(Calendar.MILLISECOND, 0)
                    edDateFrom.setText(SimpleDateFormat("dd/MM/yyyy").format(calendarFrom?.time))
                    edDateFrom.error = null
                    // A new range restarts paging: offset back to 0 and the list emptied and
                    // redrawn before the request, so rows from the old range never mix with new
                    // ones.
                    offset=0
                    listSaoKe.clear()
                    rcvSaoKe.adapter?.notifyDataSetChanged()
                    layDanhSachSaoKe(true)
                },
                mYear,
                mMonth,
                mDay
            )
            datePickerDialog.show()
        }

        // Only the end field is filled at startup, because calendarFrom begins null.
        edDateTo.setText(SimpleDateFormat("dd/MM/yyyy").format(calendarTo?.time))
        edDateTo.setOnClickListener {
            val c: Calendar = calendarTo ?: Calendar.getInstance()
            val mYear = c.get(Calendar.YEAR)
            val mMonth = c.get(Calendar.MONTH)
            val mDay = c.get(Calendar.DAY_OF_MONTH)

            val datePickerDialog = DatePickerDialog(
                requireContext(),
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    if (calendarTo == null) {
                        calendarTo = Calendar.getInstance()
                    }
                    // The end date is pinned to 23:59:59.999, so picking a day includes every
                    // transaction on that day.
                    calendarTo?.set(year, monthOfYear, dayOfMonth, 23, 59, 59)
                    calendarTo?.set(Calendar.MILLISECOND, 999)
                    edDateTo.setText(SimpleDateFormat("dd/MM/yyyy").format(calendarTo?.time))
                    edDateTo.error = null
                    offset=0
                    listSaoKe.clear()
                    rcvSaoKe.adapter?.notifyDataSetChanged()
                    layDanhSachSaoKe(true)
                },
                mYear,
                mMonth,
                mDay
            )
            datePickerDialog.show()
        }

        rcvSaoKe.addOnScrollListener(object : OnVerticalScrollListener() {
            override fun onScrolledToBottom() {
                super.onScrolledToBottom()
                // Offset is advanced before the call so input.start points at the next page;
                // passing false shows the small layoutLoading bar instead of the full-screen
                // loader.
                if (isLoadmore) {
                    offset += limit
                    layDanhSachSaoKe(false)
                    layoutLoading.visibility = View.VISIBLE
                }
            }
        })
        // The host activity must be a BaseActivity, since the cast here is unchecked and throws
        // otherwise.
        rcvSaoKe.adapter= SaoKeDienThoaiAdapter(activity as BaseActivity,listSaoKe,object : OnItemClick {
            override fun onDeleteItem(position: Int) {
            }
            override fun onItemClick(position: Int) {
                // The position indexes listSaoKe directly, so the adapter's rows must keep the
                // list's order.
                onSelectTransaction(listSaoKe[position])
            }
        })
        // First load at offset 0 with the full-screen loader.
        layDanhSachSaoKe(true)
    }

    /**
     * Builds a SaoKeInput from offset, limit, account id and the date bounds, then posts it to a
     * base URL taken from the vivimass.server system property when set, else a built-in default.
     */
    private fun layDanhSachSaoKe(loading: Boolean) {
        // Bumping the generation makes isCurrent reject late callbacks from every earlier request,
        // including their follow-up requests.
        val gen = ++requestGen
        isLoadmore = false
        val input = SaoKeInput()
        input.limit = limit
        input.start = offset
        input.phone = DataFinal.accountInfor.id
        // Null calendars are sent as 0 rather than omitted.
        if (calendarFrom == null) {
            input.fromDate = 0
        } else {
            input.fromDate = calendarFrom!!.timeInMillis
        }
        if (calendarTo == null) {
            input.toDate = 0
        } else {
            input.toDate = calendarTo!!.timeInMillis
        }

        VMLog.d("devlog", "layDanhSachSaoKe1 input: $input")
        NetworkRequest.callPostRequest(
            requireContext(),
            System.getProperty("vivimass.server", "http://203.0.113.10:8080/") + "vmNoiBo/services/account/inquiry1",
            input.toString(),
            object  : NetworkRequestListener {
                override fun startRequest() {
                    // Only initial and range-change loads cover the screen; load-more relies on
                    // layoutLoading.
                    if (loading) {
                        (activity as BaseActivity).showLoadingScreen()
                    }
                }
                // Hides both loaders; as? and ?. make this do nothing once the fragment has no
                // BaseActivity host or no view.
                override fun finishRequest() {
                    (activity as? BaseActivity)?.hideLoadingScreen()
                    layoutLoading?.visibility = View.GONE
                }
                override fun onError(error: String) {
                    // Responses from a superseded request, or arriving after the fragment is
                    // detached, are dropped.
                    if (!isCurrent(gen)) return
                    // No alert here; the second request is tried with the same loading flag,
                    // offset and generation.
                    layDanhSachSaoKe2(loading)
                }
                override fun onSuccess(data: String) {
                    if (!isCurrent(gen)) return
                    VMLog.d("devlog", "ds sao ke: $data")
                    try {
                        // The payload is decoded by TienIch.giaiMaDuLieu and parsed as MessResult;
                        // its untyped result is serialized again and parsed as SaoKeDemo to get
                        // typed fields.
                        val response = TienIch.giaiMaDuLieu(data)
                        val mess = Gson().fromJson(response, MessResult::class.java)
                        val saoKe = Gson().fromJson(
                            Gson().toJson(mess.result),
                            SaoKeDemo::class.java
                        )
                        VMLog.d("devlog", "ds sao ke all: ${saoKe.total}")
                        if (saoKe != null && saoKe.transactionList != null && !saoKe.transactionList.isEmpty()) {
                            listSaoKe.addAll(saoKe.transactionList)
                            // Example: total 45 gives true after the first page (20 rows) and the
                            // second (40), and false after the third (45).
                            isLoadmore = saoKe.total > listSaoKe.size
                            rcvSaoKe?.adapter?.notifyDataSetChanged()
                        } else {
                            // A missing or empty transaction list also goes to the second request,
                            // not only errors.
                            layDanhSachSaoKe2(loading)
                        }
                    } catch (ex: Exception) {
                        layDanhSachSaoKe2(loading)
                    }
                }
            })
    }

    // Fallback request to ROOT_URL when the first endpoint fails or returns no transactions
    private fun layDanhSachSaoKe2(loading: Boolean) {
        // Takes the current generation without incrementing, so a newer layDanhSachSaoKe call
        // still invalidates this follow-up.
        val gen = requestGen
        val input = SaoKeInput()
        input.limit = limit
        input.start = offset
        input.phone = DataFinal.accountInfor.id
        if (calendarFrom == null) {
            input.fromDate = 0
        } else {
            input.fromDate = calendarFrom!!.timeInMillis
        }
        if (calendarTo == null) {
            input.toDate = 0
        } else {
            input.toDate = calendarTo!!.timeInMillis
        }

        VMLog.d("devlog", "layDanhSachSaoKe1 input2: $input")
        NetworkRequest.callPostRequest(
            requireContext(),
            NetworkRequest.ROOT_URL + "inquiry1",
            input.toString(),
            object  : NetworkRequestListener {
                override fun startRequest() {
                    if (loading) {
                        (activity as BaseActivity).showLoadingScreen()
                    }
                }
                override fun finishRequest() {
                    (activity as? BaseActivity)?.hideLoadingScreen()
                    layoutLoading?.visibility = View.GONE
                }
                override fun onError(error: String) {
                    if (!isCurrent(gen)) return
                    // When a load-more fails, offset goes back one page and isLoadmore is
                    // restored, so the next bottom scroll asks for the same page again. Example: a
                    // failed request at start 40 resets offset to 20, and the next scroll requests
                    // 40 again.
                    if (!loading) { offset -= limit; isLoadmore = true }
                    (activity as? BaseActivity)?.showAlertDialog(null, getString(R.string.title_loi_giao_dich))
                }
                override fun onSuccess(data: String) {
                    if (!isCurrent(gen)) return
                    VMLog.d("devlog", "ds sao ke: $data")
                    try {
                        val response = TienIch.giaiMaDuLieu(data)
                        val mess = Gson().fromJson(response, MessResult::class.java)
                        val saoKe = Gson().fromJson(
                            Gson().toJson(mess.result),
                            SaoKeDemo::class.java
                        )
                        VMLog.d("devlog", "ds sao ke all: ${saoKe.total}")
                        // Unlike the primary request, an empty list is accepted here; a null list
                        // makes addAll throw, which the catch below handles.
                        listSaoKe.addAll(saoKe.transactionList)
                        isLoadmore = saoKe.total > listSaoKe.size
                    } catch (ex: Exception) {
                        if (!loading) { offset -= limit; isLoadmore = true }
                        (activity as? BaseActivity)?.showAlertDialog(null, getString(R.string.title_loi_giao_dich))
                    }
                    // The adapter is refreshed on both the success and the failure path.
                    rcvSaoKe?.adapter?.notifyDataSetChanged()
                }
            })
    }

    /**
     * Kotlin's toString on a null String? yields the text "null", which is then HTML-escaped so
     * server text cannot add markup to the dialog content.
     */
    private fun htmlText(value: String?): String = TextUtils.htmlEncode(value.toString())

    /**
     * isAdded is checked too, so callbacks that arrive after detach never touch views or call
     * getString.
     */
    private fun isCurrent(gen: Int): Boolean = gen == requestGen && isAdded

    /**
     * Builds the detail text as HTML lines: sender, recipient (layout chosen from bankAcc,
     * bankShortName, nameBenefit and nameUsed), signed amount, fee, description, time, an optional
     * CA line and balance, then shows it in DialogDetailsInquiry.
     */
    fun onSelectTransaction(transaction: SaoKeDemo.TransDemo) {
        VMLog.d("devlog", "transaction : $transaction")
        var sContent = "${getString(R.string.from)}: ${htmlText(transaction.fromAcc.replace("dn_","D"))}<br/>${getString(R.string.to)}: "
        VMLog.d("devlog", "sContent0: $sContent")
        // Eight non-breaking spaces indent continuation lines under the recipient label;
        // sThemBenefit below uses nine.
        val sThem = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
        // Bank account without a short bank name: toAcc on one line, then the indented bankAcc.
        if (transaction.bankAcc != null && transaction.bankAcc.length > 0 && (transaction.bankShortName == null || transaction.bankShortName.length == 0)) {
            try {
                sContent += htmlText(transaction.toAcc) + "<br/>"
            } catch (ex: Exception) {
            }
            sContent += "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + htmlText(transaction.bankAcc) + "<br/>"
        } else if (transaction.bankAcc != null && transaction.bankAcc.length > 0 && (transaction.bankShortName != null || transaction.bankShortName.length > 0)) {
            var da1 = false
            if (transaction.nameBenefit != null && transaction.nameBenefit.length > 0) {
                val sThemBenefit = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                if (transaction.nameUsed != null && transaction.nameUsed.length > 0) {
                    sContent += htmlText(transaction.nameUsed) + "<br/>"
                    VMLog.d("devlog", "sContent1: $sContent")
                    sContent += sThemBenefit + htmlText(transaction.nameBenefit) + "<br/>"
                    VMLog.d("devlog", "sContent2: $sContent")
                } else {
                    VMLog.d("devlog", "sContent31: $sContent")
                    // Skips the beneficiary line when it would repeat toAcc, which is written just
                    // below.
                    if (transaction.toAcc != transaction.nameBenefit) {
                        sContent += htmlText(transaction.nameBenefit) + "<br/>"
                    }
                    VMLog.d("devlog", "sContent32: $sContent")
                }
                try {
                    VMLog.d("devlog", "sContent41: $sContent")
                    sContent += htmlText(transaction.toAcc) + "<br/>"
                    VMLog.d("devlog", "sContent42: $sContent")
                } catch (ex: Exception) {
                }
                VMLog.d("devlog", "sThem: $sThemBenefit")
                sContent += "$sThemBenefit${htmlText(transaction.bankShortName)} ${htmlText(transaction.bankAcc)}<br/>"
                VMLog.d("devlog", "sContent5: $sContent")
            } else {
                if (transaction.nameUsed != null && transaction.nameUsed.length > 0) {
                    // da1 records that a name line was written, so the bank line is indented under
                    // it instead of following the label directly.
                    da1 = true
                    sContent += htmlText(transaction.nameUsed) + "<br/>"
                }
                sContent += "${if (!da1) "" else sThem}${htmlText(transaction.bankShortName)} ${htmlText(transaction.bankAcc)}<br/>"
            }
        } else {
            // No bank account: toAcc with "Thẻ" removed and "dn_" turned into "D", prefixed by
            // nameUsed and a dash when present. Example: nameUsed "ABC", toAcc "Thẻ 1234" gives
            // "ABC - 1234".
            VMLog.e("devlog", "onSelectTransaction : transaction.nameUsed : ${transaction.nameUsed}")
            try {
                if (transaction.nameUsed != null && transaction.nameUsed.length > 0) {
                    sContent += "${htmlText(transaction.nameUsed)}&nbsp;-&nbsp;${htmlText(transaction.toAcc.replace("Thẻ", "").replace("dn_", "D").trim())}<br/>"
                } else {
                    sContent += "${htmlText(transaction.toAcc.replace("Thẻ", "").replace("dn_", "D").trim())}<br/>"
                }
            } catch (ex: Exception) {
                if (transaction.nameUsed != null && transaction.nameUsed.length > 0) {
                    sContent += "${htmlText(transaction.nameUsed)}&nbsp;-&nbsp;${htmlText(transaction.toAcc.replace("Thẻ", "").replace("dn_", "D").trim())}<br/>"
                } else {
                    sContent += "${htmlText(transaction.toAcc.replace("Thẻ", "").replace("dn_", "D").trim())}<br/>"
                }
            }
        }
        // An explicit leading sign is kept and only the digits after it are formatted. An unsigned
        // amount is shown with "-" when a fee was charged or the logged-in wallet is the sender,
        // and with "+" otherwise.
        if (transaction.amount.startsWith("-")) {
            sContent += "${getString(R.string.payment_electricity_amount)}: -${TienIch.fomatAmount(transaction.amount.substring(1))} đ<br/>"
        } else if (transaction.amount.startsWith("+")) {
            sContent += "${getString(R.string.payment_electricity_amount)}: +${TienIch.fomatAmount(transaction.amount.substring(1))} đ<br/>"
        } else {
            val p1 = if (transaction.feeAmount > 0) "-" else {
                if (DataFinal.accountInfor.walletLogin == transaction.fromAcc) "-"
                else "+"
            }
            sContent += "${getString(R.string.payment_electricity_amount)}: ${p1}${TienIch.fomatAmount(transaction.amount)} đ<br/>"
        }
        // The fee line appears only for a positive fee.
        if (transaction.feeAmount > 0) {
            sContent += "${getString(R.string.phi_chuyen_tien)}: ${TienIch.fomatAmount(transaction.feeAmount.toString())} đ<br/>"
        }
        try {
            // For types 3 and 4, " - null" is removed from the description and a non-empty
            // giftName is appended after a colon; every type turns "<SP>" into spaces.
            if (transaction.type == 3 || transaction.type == 4) {
                try {
                    if (transaction.giftName != null && transaction.giftName.length > 0) {
                        sContent += "${getString(R.string.qrcode_share_email_content)}: ${htmlText(transaction.transDesc.replace("<SP>", " ").replace(" - null", ""))} : ${htmlText(transaction.giftName)}<br/>"
                    } else {
                        if (transaction.transDesc != null && transaction.transDesc.length != 0) {
                            sContent += "${getString(R.string.qrcode_share_email_content)}: ${htmlText(transaction.transDesc.replace("<SP>", " ").replace(" - null", ""))}<br/>"
                        }
                    }
                } catch (ex: Exception) {
                    if (transaction.giftName != null && transaction.giftName.length > 0) {
                        sContent += "${getString(R.string.qrcode_share_email_content)}: ${htmlText(transaction.transDesc.replace("<SP>", " ").replace(" - null", ""))} : ${htmlText(transaction.giftName)}<br/>"
                    } else {
                        if (transaction.transDesc != null && transaction.transDesc.length != 0) {
                            sContent += "${getString(R.string.qrcode_share_email_content)}: ${htmlText(transaction.transDesc.replace("<SP>", " ").replace(" - null", ""))}<br/>"
                        }
                    }
                }
            } else {
                if (transaction.transDesc != null && transaction.transDesc.length != 0) {
                    sContent += "${getString(R.string.qrcode_share_email_content)}: ${htmlText(transaction.transDesc.replace("<SP>", " "))}<br/>"
                }
            }
        } catch (ex: Exception) {
            if (transaction.type == 3 || transaction.type == 4) {
                sContent += "${getString(R.string.qrcode_share_email_content)}: ${htmlText(transaction.transDesc.replace("<SP>", " "))} : ${htmlText(transaction.giftName)}<br/>"
            } else {
                sContent += "${getString(R.string.qrcode_share_email_content)}: ${htmlText(transaction.transDesc.replace("<SP>", " "))}<br/>"
            }
        }
        // Time text comes from TienIch.convertDateTime2.
        sContent += "${getString(R.string.label_thoi_gian)}: ${TienIch.convertDateTime2(transaction.transTime)}<br/>"
        VMLog.d("devlog","onSelectTransaction: $transaction")
        // The CA line appears only when kieuXacThuc is 3 and donViXacThuc is 1.
        if(transaction.kieuXacThuc ==3 && transaction.donViXacThuc ==1) sContent += "CA: Vina-CA<br/>"
        // Balance uses totalAmount when a fee was charged or the logged-in wallet is the sender,
        // otherwise totalAmountToAcc; both are rounded to a whole number before formatting.
        if (transaction.feeAmount > 0) {
            sContent += "${getString(R.string.title_so_du)}: ${TienIch.fomatAmount(Math.round(transaction.totalAmount).toString())} đ<br/>"
        } else {
            sContent += if(DataFinal.accountInfor.walletLogin.equals(transaction.fromAcc)){
                "${getString(R.string.title_so_du)}: ${TienIch.fomatAmount(Math.round(transaction.totalAmount).toString())} đ<br/>"
            }else{
                "${getString(R.string.title_so_du)}: ${TienIch.fomatAmount(Math.round(transaction.totalAmountToAcc).toString())} đ<br/>"
            }
        }
        // This replacement runs over the whole text, so it also covers the recipient branches that
        // did not replace "dn_" themselves.
        val dlg = DialogDetailsInquiry(sContent.replace("dn_", "D"))
        dlg.show(childFragmentManager, "dt")
        // The listener is attached after show. Both callbacks post a SendMailSaoKe with the same
        // subject to the same email endpoint; they differ only in the recipient, a fixed support
        // address or the address typed into the dialog.
        dlg.setListener(object : DialogDetailsInquiry.DialogDetailsInquiry_Listener {
            override fun suKienChonGuiKhieuNai(sContent: String) {
                val input = SendMailSaoKe()
                input.sendTo = "support@mail.example"
                input.noiDung = sContent
                input.tieuDe = getString(R.string.khieu_nai_giao_dich)
                VMLog.d("devlog", "suKienChonGuiKhieuNai input : $input")
                // These callbacks cast the activity without as?, so they expect the BaseActivity
                // host to still be attached when the request starts and ends.
                NetworkRequest.callPostRequest(
                    requireContext(),
                    NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/emailPublic/sendEmail",
                    input.toString(),
                    object  : NetworkRequestListener {
                        override fun startRequest() {
                            (activity as BaseActivity).showLoadingScreen()
                        }
                        override fun finishRequest() {
                            (activity as BaseActivity).hideLoadingScreen()
                        }
                        override fun onError(error: String) {
                            (activity as BaseActivity).showAlertDialog(null, getString(R.string.title_loi_giao_dich))
                        }
                        override fun onSuccess(data: String) {
                            (activity as BaseActivity).showAlertDialog(null, getString(R.string.gui_khieu_nai_thanhcong))
                        }
                    })
            }

            override fun suKienChonGuiMail(sContent: String, mailSendTo:String) {
                val input = SendMailSaoKe()
                input.sendTo = mailSendTo
                input.noiDung = sContent
                input.tieuDe = getString(R.string.khieu_nai_giao_dich)
                VMLog.d("devlog", "suKienChonGuiKhieuNai input : $input")
                // Same request flow as the complaint callback above, including the same success
                // message.
                NetworkRequest.callPostRequest(
                    requireContext(),
                    NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/emailPublic/sendEmail",
                    input.toString(),
                    object  : NetworkRequestListener {
                        override fun startRequest() {
                            (activity as BaseActivity).showLoadingScreen()
                        }
                        override fun finishRequest() {
                            (activity as BaseActivity).hideLoadingScreen()
                        }
                        override fun onError(error: String) {
                            (activity as BaseActivity).showAlertDialog(null, getString(R.string.title_loi_giao_dich))
                        }
                        override fun onSuccess(data: String) {
                            (activity as BaseActivity).showAlertDialog(null, getString(R.string.gui_khieu_nai_thanhcong))
                        }
                    })
            }
        })
    }
}
