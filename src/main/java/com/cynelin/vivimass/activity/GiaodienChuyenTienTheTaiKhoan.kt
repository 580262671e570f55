/*
 * Runs a two-page transfer screen, with a bank account on page 0 and a card number on page 1, and
 * drives the card path itself when paying from a physical card. A page calls initNFCService with
 * the card password. A tapped card then arrives in onNewIntent, is checked for type and password,
 * and chuyenTienThe builds the request from the visible page's fields and posts it. With voiceFace
 * set, taps are ignored and a successful result from the face screen sends the same request. The
 * field page decides which fragment receives errors, loading state and the success dialog.
 */
package com.cynelin.vivimass.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.cynelin.nxplib.NxpCynelinUtil
import com.cynelin.nxplib.TienIchNXP
import com.cynelin.vivimass.R
import com.cynelin.vivimass.adapter.ChuyenTienPagerAdapter
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.Common
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.dialog.ThongBaoChuyenTienThanhCong
import com.cynelin.vivimass.fragment.TransferToBankFragment
import com.cynelin.vivimass.fragment.TransferToCardFragment
import com.cynelin.vivimass.model.ObjectVietQR
import com.cynelin.vivimass.model.VIDObjectModel
import com.cynelin.vivimass.network.NetworkRequest

/**
 * Transfer to a bank account (page 0) or to a card number (page 1). From a wallet the pages send
 * the transfer themselves; from a V-ID card this screen reads the tapped card (or takes the face or
 * voice result), sends the card transfer and shows the answer on the page (ConfirmMatKhauListener).
 */
class GiaodienChuyenTienTheTaiKhoan : BaseActivity() {

    companion object {
        /**
         * Intent extra holding the page index to open first; when it is missing, page 0 opens.
         */
        const val HOME_TAG = "HOME_TAG"
        /**
         * Intent extra holding a scanned QR as ObjectVietQR JSON. When it is present, page 0 is
         * forced and the bank page is pre-filled from it.
         */
        const val QR_MATHE_TAG = "qr_mathe_tag"
        /**
         * Titles of the two pages, filled in each onCreate before the adapter is attached.
         */
        var TITLES: List<String>? = null
    }

    /**
     * Index of the page shown, kept in step by the page-change listener. Card requests, errors and
     * success messages are routed by it: 1 means the card page and any other value the bank page.
     */
    var page = 0
    /**
     * True while the payer confirms by face or voice. Taps are then ignored and the transfer
     * starts from onActivityResult.
     */
    private var voiceFace = false
    /**
     * Card password typed on the page, held between initNFCService and stopNFCService. It enters
     * both the card check and the request's MD5.
     */
    private var passwordThe = ""
    private lateinit var viewPager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chuyen_tien_the_tai_khoan)
        TITLES = listOf(getString(R.string.title_chuyen_tien_tai_khoan), getString(R.string.title_chuyen_tien_the))
        findViewById<android.view.View>(R.id.chuyen_tien_rl_actionbar)!!.setOnClickListener { finish() }
        viewPager = findViewById<ViewPager>(R.id.viewPager)!!
        viewPager.adapter = ChuyenTienPagerAdapter(supportFragmentManager)
        // The tab layout takes its tabs from the adapter, so the adapter must be set first.
        findViewById<TabLayout>(R.id.tabs)!!.setupWithViewPager(viewPager)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                page = position
            }
        })
        // Assigned directly as well, because selecting the page that is already current (0) does
        // not fire onPageSelected.
        page = intent.getIntExtra(HOME_TAG, 0)
        viewPager.currentItem = page
        val qr = intent.getStringExtra(QR_MATHE_TAG)
        if (qr != null) {
            page = 0
            viewPager.currentItem = 0
            // The extra must be JSON that Gson can map to ObjectVietQR; a parse failure here is
            // not caught.
            val vietQR = Gson().fromJson(qr, ObjectVietQR::class.java)
            // Posted so it runs after the pager has attached its pages. It takes effect only if
            // the bank fragment and its view exist by then.
            viewPager.post { bankFragment()?.takeIf { it.view != null }?.setDataVietQR(vietQR) }
        }
    }

    /**
     * Looks up a page's fragment by the tag "android:switcher:<pager id>:<position>", the form
     * FragmentPagerAdapter gives its pages. Returns null when no fragment has that tag.
     */
    private fun fragment(position: Int) =
        supportFragmentManager.findFragmentByTag("android:switcher:" + viewPager.id + ":" + position)

    /**
     * Null if page 0 is absent or of another type, so callers must handle a missing fragment.
     */
    private fun bankFragment() = fragment(0) as? TransferToBankFragment

    private fun cardFragment() = fragment(1) as? TransferToCardFragment

    fun setVoiceFace(b: Boolean) {
        voiceFace = b
    }

    /**
     * Called once the card password is entered. It starts foreground NFC dispatch so that a tapped
     * card comes back through onNewIntent, and keeps the password for that tap.
     */
    fun initNFCService(pass: String) {
        hideKeyBoard()
        NxpCynelinUtil.getInstance().initializeLibrary(this, "YOUR_NXP_LIBRARY_KEY", "YOUR_NXP_CIPHER_KEY")
        NxpCynelinUtil.getInstance().startForeGroundDispatch()
        passwordThe = pass
    }

    /**
     * Ends dispatch and clears the held password.
     */
    fun stopNFCService() {
        NxpCynelinUtil.getInstance().stopForeGroundDispatch()
        passwordThe = ""
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // While face or voice confirmation is pending, taps are skipped; onActivityResult sends
        // the transfer instead.
        if (voiceFace) return
        try {
            // A card of another type stops here with a message on the current page.
            if (!NxpCynelinUtil.getInstance().checkDesfireEv3Type(intent)) {
                showErrorMessageInFragment(page, getString(R.string.title_not_vid_from_cynelin))
                return
            }
            val sUID = NxpCynelinUtil.getInstance().uid
            // The first 7 characters of this data, trimmed, are the card id passed to the password
            // check. Shorter data throws and is reported as a tap error by the catch.
            val dataUser = NxpCynelinUtil.getInstance().readBackupData01()
            if (!TienIchNXP.checkPassword(sUID, dataUser.substring(0, 7).trim(), passwordThe, dataUser)) {
                showErrorMessageInFragment(page, getString(R.string.title_sai_mk_the))
                return
            }
            chuyenTienThe(sUID)
        } catch (e: Exception) {
            showErrorMessageInFragment(page, getString(R.string.title_loi_cham_the))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The face or voice screen has matched the card holder on the tapped card.
        if (requestCode == NhanDangKhuonMatTheActivity.FACE_REQUEST_CODE && resultCode == Activity.RESULT_OK && voiceFace) {
            try {
                // The UID comes from the card the library read last, not from this result's
                // Intent.
                chuyenTienThe(NxpCynelinUtil.getInstance().uid)
            } catch (e: Exception) {
                showErrorMessageInFragment(page, getString(R.string.title_loi_giao_dich))
            }
        }
    }

    /** The card transfer of the page shown: funcId 49 to a bank account, funcId 53 to a card. */
    fun chuyenTienThe(sUID: String) {
        val body: String
        val amount: Int
        val msgSuccess: String
        // Page 1 builds a card-to-card request; any other page builds a card-to-bank-account one.
        // If that page's fragment is missing, the call ends without sending.
        if (page == 1) {
            val f = cardFragment() ?: return
            val input = VIDObjectModel.ObjectVIDToCard()
            input.uID = sUID
            input.cardNumber = f.soTheTT
            input.amount = f.soTienTT.toInt()
            input.timeRequest = System.currentTimeMillis()
            // MD5 of UID, TBTTId, card password and timestamp, concatenated in that order, so the
            // timestamp must be set first.
            input.dataCheck = Common.getMD5(sUID + input.TBTTId + passwordThe + input.timeRequest)
            body = input.toString()
            amount = input.amount
            msgSuccess = TienIch.fomatAmount(amount.toString()) + " đồng\n" + getString(R.string.cho_so_the) + " " + input.cardNumber
            // Loading shows before the post. ConfirmMatKhauListener gets the amount and this text
            // to report the result.
            f.showLoading()
        } else {
            val f = bankFragment() ?: return
            val input = VIDObjectModel.ObjectVIDToBankNumber()
            input.uID = sUID
            input.bankCode = f.bankCodeTT
            input.bankNumber = f.bankAccNumber
            input.amount = f.soTienTT
            input.timeRequest = System.currentTimeMillis()
            input.dataCheck = Common.getMD5(sUID + input.TBTTId + passwordThe + input.timeRequest)
            body = input.toString()
            amount = input.amount
            msgSuccess = TienIch.fomatAmount(amount.toString()) + " đồng\n" + f.bankAccName + "\n" +
                    input.bankNumber + " - " + f.bankName
            f.showLoading()
        }
        // Both kinds of transfer go to the same endpoint; only the body tells them apart.
        NetworkRequest.callPostRequest(this, NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/vIdService/requestComand",
            body, ConfirmMatKhauListener(amount, this, msgSuccess))
    }

    /**
     * Closes the page's tap prompt, then shows the success dialog. Choosing another transaction
     * resets that page and keeps the screen; going home or dismissing the dialog closes the
     * activity.
     */
    fun showSuccessMessageInFragment(page: Int, title: String, msg: String) {
        if (page == 1) cardFragment()?.dismissChamThe() else bankFragment()?.dismissChamThe()
        val dialog = ThongBaoChuyenTienThanhCong.newInstance(title + "\n" + msg)
        dialog.listener = object : ThongBaoChuyenTienThanhCong.ThongBaoChuyenTienThanhCongListener {
            override fun giaoDichKhac() {
                if (page == 1) cardFragment()?.resetGiaoDich() else bankFragment()?.resetGiaoDich()
                dialog.dismiss()
            }

            override fun veManHinhChinh() {
                finish()
            }

            override fun onDimiss() {
                finish()
            }
        }
        dialog.show(supportFragmentManager, "thanhcong")
    }

    /**
     * Errors go to the page's password field; if the page has not been created, nothing is shown.
     */
    fun showErrorMessageInFragment(page: Int, msg: String) {
        if (page == 1) cardFragment()?.setPasswordError(msg) else bankFragment()?.setPasswordError(msg)
    }
}
