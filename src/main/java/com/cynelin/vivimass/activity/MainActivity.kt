/*
 * MainActivity is the logged-in home screen: a bottom bar with four tabs and a centre QR button,
 * with one fragment swapped into R.id.listFragment. onCreate first asks for external storage
 * permission, and only once it is granted does initUI run. initUI loads keys and JSON assets into
 * shared static lists, requests the Firebase token, sizes the bar from the screen width, shows the
 * home tab and starts a looping QR icon animation. Tabs that need a login record the tapped tab in
 * tabSelected and start LoginMainActivity for a result; onActivityResult then switches to that tab
 * and may offer token registration. onResume applies a language change that LoginMainActivity has
 * flagged.
 */
package com.cynelin.vivimass.activity

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.restaurant.menu.custom.MessageDialogFragment
import com.welvefen.facelite.FaceLib
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.base.MyApplication
import com.cynelin.vivimass.common.Common
import com.cynelin.vivimass.common.ConnectivityStatusReceiver
import com.cynelin.vivimass.common.Constants
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.UserInfor
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.db.AppDatabase
import com.cynelin.vivimass.fragment.FragmentHome
import com.cynelin.vivimass.fragment.FragmentSaoKeDienThoai
import com.cynelin.vivimass.fragment.FragmentSaoKeTheDaNang
import com.cynelin.vivimass.fragment.FragmentTaiKhoan
import com.cynelin.vivimass.fragment.FragmentThongBao
import com.cynelin.vivimass.model.Bank
import com.cynelin.vivimass.model.ResultPhanLoai
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.notification.GMCUtil
import com.cynelin.vivimass.token.GenOtp
import java.nio.charset.Charset
import java.util.Locale
import kotlin.math.roundToInt

class MainActivity : BaseActivity() {
    /**
     * Lazy, because findViewById only works after setContentView in onCreate; the four entries
     * follow tab indexes 0 to 3 (home, notifications, statement, account), and the arrays below
     * use the same order.
     */
    val arrayTextBottom by lazy { arrayListOf(findViewById<TextView>(R.id.tvHome), findViewById<TextView>(R.id.tvThongbao), findViewById<TextView>(R.id.tvSaoke), findViewById<TextView>(R.id.tvTaiKhoan)) }
    val arrayImageBottom by lazy { arrayListOf(findViewById<ImageView>(R.id.imvHome), findViewById<ImageView>(R.id.imvThongbao), findViewById<ImageView>(R.id.imvSaoke), findViewById<ImageView>(R.id.imvTaiKhoan)) }
    /**
     * Idle icons; changeBackgroundBottomMenu shows arrayImageActive[index] for the selected tab
     * and arrayImage[index] for every other tab.
     */
    val arrayImage = arrayListOf(R.drawable.ic_home, R.drawable.ic_bell, R.drawable.ic_sao_ke, R.drawable.ic_user)
    val arrayImageActive = arrayListOf(R.drawable.ic_home_active, R.drawable.ic_bell_active, R.drawable.ic_sao_ke_active, R.drawable.ic_profile_user)
    val arrayTitleBottom = arrayListOf(R.string.trang_chu, R.string.thong_bao, R.string.sao_ke, R.string.login_account_hint)
    /**
     * Stays null until initUI runs, which happens only after storage permission is granted.
     */
    var connectivityStatusReceiver: ConnectivityStatusReceiver? = null
    /**
     * Currently shown fragment; switchView checks its type so that tapping the tab already shown
     * does nothing.
     */
    private var fragment: Fragment? = null
    /**
     * Set the first time the token prompt check runs, so the prompt appears at most once for this
     * activity instance, however many logins return here.
     */
    var showToken = false
    /**
     * Tab the user tapped before being sent to log in; onActivityResult reads it and then resets
     * it to 0.
     */
    var tabSelected = 0

    /**
     * Reloads each label from its string resource so that, after setLocale, the bar shows text in
     * the new language; index i pairs each text view with its title.
     */
    fun resetBottomText() {
        for ((i,textView) in arrayTextBottom.withIndex())  textView.text = getString(arrayTitleBottom[i])
        findViewById<TextView>(R.id.tvMaVach).text = getString(R.string.qr_m_v_ch)
    }

    /**
     * The rest of the setup is deferred: checkSDCardPermissions calls initUI at once if permission
     * is already granted, otherwise onRequestPermissionsResult does.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        checkSDCardPermissions()
    }

    override fun onResume() {
        super.onResume()

        val intentFilter =
            IntentFilter(ConnectivityManager
                .CONNECTIVITY_ACTION)
        // Paired with unregisterReceiver in onPause.
        registerReceiver(connectivityStatusReceiver, intentFilter)

        // Notification counts are refreshed only while a user is logged in.
        if (Constants.isLogined) {
            refreshNotification()
            setNotifySaoKe()
        }

            VMLog.d("applog","changeLanguage: " + LoginMainActivity.changeLanguage)
            // The saved language index is read (0 when never saved, which setLocale maps to
            // Vietnamese), applied, the bar is relabelled, and the home fragment redraws its own
            // text; the flag is cleared afterwards so this runs once per change.
            if (LoginMainActivity.changeLanguage) {
                val prefs = getSharedPreferences("viviet share preference",
                    Context.MODE_PRIVATE)
                var language = 0
                language = prefs!!.getInt("language", 0);
                setLocale(language);
                resetBottomText()
                val frag = fragment
                if (frag is FragmentHome )  (frag as FragmentHome).resetViewLanguage()
            }
            LoginMainActivity.changeLanguage = false
    }

    companion object {
        private const val CAMERA_PERMISSION_REQUEST_CODE = 2
        val SDCARD_PERMISSION_REQUEST_CODE = 5
        const val KEY_NOTIFICATION = "notification"
        const val KEY_CHAT = "chat"

        /**
         * Reads a whole asset into memory and decodes it with the platform default charset; an
         * empty subdirectory opens the file at the asset root, otherwise "subdirectory/filename";
         * use closes the stream even when reading throws.
         */
        fun AssetManager.fileAsString(subdirectory: String, filename: String) : String =
            if(subdirectory.isEmpty())
                open(filename).use { String(it.readBytes(), Charset.defaultCharset())}
            else
                open("${subdirectory}/${filename}").use { String(it.readBytes(), Charset.defaultCharset())}
    }

    /**
     * When the permission is already granted the scanner opens at once; otherwise the request is
     * sent, and onRequestPermissionsResult opens the scanner only if it is granted, doing nothing
     * on denial.
     */
    private fun checkCameraPermissions() {
        if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE)
        } else {
            openQRScanner()
        }
    }

    private fun openQRScanner() {
        val intent = Intent(this, QRCodeActivity::class.java)
        startActivity(intent)
    }

    /**
     * Storage permission gates the whole screen; without it initUI never runs and the bar stays in
     * its layout state.
     */
    private fun checkSDCardPermissions() {
        if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ), SDCARD_PERMISSION_REQUEST_CODE
            )
        }else{
            initUI()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // On denial a dialog offers a retry, which runs the check and request again, or quitting,
        // which finishes the activity, so the screen cannot continue without the permission.
        if(requestCode == SDCARD_PERMISSION_REQUEST_CODE){
            // An empty grantResults array counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initUI()
            }else {
                val dialog = MessageDialogFragment.newInstance(
                    "", getString(R.string.title_yeu_cau_quen), getString(R.string.ok), getString(R.string.title_thoat_ung_dung))
                dialog.setESDialogFragmentListener(object :
                    MessageDialogFragment.MessageDialogFragmentListener {
                    override fun positiveClick() {
                        checkSDCardPermissions()
                    }

                    override fun negativeClick() {
                        finish()
                    }
                })
                dialog.show(supportFragmentManager, "dialog")
            }
        }else if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // Nếu yêu cầu là CAMERA và kết quả là chấp nhận thì mở QR Scanner
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openQRScanner()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        VMLog.d("applog", "onActivityResult main: " + requestCode)

        // Only a successful login result is handled. A pending statement tab (2) opens the card
        // statement fragment (4) when DataFinal.dataTheDaNang is set, otherwise the phone
        // statement; any other pending tab opens as is. For example, tapping the account tab
        // stores 3, and after login switchView(3) runs.
        if (requestCode == LoginMainActivity.REQUEST_CODE && resultCode == LoginMainActivity.RESULT_CODE_LOGIN_SUCCESS) {
            if (tabSelected == 2 && DataFinal.dataTheDaNang != null) switchView(4, null)
            else switchView(tabSelected, null)
            tabSelected = 0
            // When the login produced account data and no OTP seed is stored yet via GenOtp, a
            // non-cancelable dialog offers to open GiaoDienToken; choosing cancel just dismisses
            // it.
            if (DataFinal.accountInfor != null && !showToken) {
                // kiem tra xem da dang ky token qua app chua nhieu lan dn khac nhau
                showToken = true
                val seedFP = GenOtp.getSeedFP(this)
                if (seedFP.isNullOrEmpty()) {
                    val dialog = MessageDialogFragment.newInstance(
                        "", getString(R.string.title_chua_dk_token), getString(R.string.ok), getString(R.string.cancel))
                    dialog.isCancelable = false
                    dialog.setESDialogFragmentListener(object :
                        MessageDialogFragment.MessageDialogFragmentListener {
                        override fun positiveClick() {
                            val mIntent = Intent(this@MainActivity, GiaoDienToken::class.java)
                            startActivity(mIntent)
                        }

                        override fun negativeClick() {

                        }
                    })
                    dialog.show(supportFragmentManager, "dl")
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregisters only when initUI has created the receiver.
        if (connectivityStatusReceiver != null) unregisterReceiver(connectivityStatusReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Shuts down FaceLib when this activity is destroyed.
        FaceLib.shutdown()
    }

    /**
     * The order matters here: the wallpaper and the keys, assets and push setup from initSplash
     * come first, then the bar is shown, the receiver is created and the home tab is committed
     * before any click listener exists.
     */
    private fun initUI() {
        ConnectivityStatusReceiver.checkPermission = true
        doiHinhNen()
        initSplash()
        findViewById<ImageView>(R.id.imvBottom).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.bottomLayout).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.layoutQR).visibility = View.VISIBLE

        // Hands the shared Room database instance to GiaodienTruTienTheVidActivity through its
        // static field.
        GiaodienTruTienTheVidActivity.mDb = AppDatabase.getDatabase(this)


        connectivityStatusReceiver = ConnectivityStatusReceiver()
        switchView(0, null)

        findViewById<RelativeLayout>(R.id.layoutHome).setOnClickListener {
            switchView(0, null)
        }
        findViewById<RelativeLayout>(R.id.layoutTaiKhoan).setOnClickListener {
            // Each protected tab opens directly when logged in; otherwise it stores its index and
            // starts the login screen for a result.
            if (Constants.isLogined) {
                switchView(3, null)
            } else {
                tabSelected = 3
                startActivityForResult(Intent(this, LoginMainActivity::class.java), LoginMainActivity.REQUEST_CODE)
            }
        }
        findViewById<RelativeLayout>(R.id.layoutThongbao).setOnClickListener {
            if (Constants.isLogined) {
                switchView(1, null)
            } else {
                tabSelected = 1
                startActivityForResult(Intent(this, LoginMainActivity::class.java), LoginMainActivity.REQUEST_CODE)
            }
        }
        findViewById<RelativeLayout>(R.id.layoutSaoke).setOnClickListener {
            if (Constants.isLogined) {
                // A logged-in user sees the phone statement when DataFinal.accountInfor is present
                // and the card statement (index 4) otherwise.
                if (DataFinal.accountInfor != null) switchView(2,null)
                else switchView(4, null)
            } else {
                tabSelected = 2
                startActivityForResult(Intent(this, LoginMainActivity::class.java), LoginMainActivity.REQUEST_CODE)
            }
        }

        findViewById<RelativeLayout>(R.id.layoutQR).setOnClickListener {
            checkCameraPermissions()
        }

        // kich thuoc thanh dieu huong duoi tinh theo chieu rong man hinh
        findViewById<ImageView>(R.id.imvBottom).layoutParams.height = (resources.displayMetrics.widthPixels * 154.0 / 1002.0).toInt()
        var dpad = TienIch.convertDpToPixel(2f, this).toInt()

        // The QR button is a square one fifth of the screen width, less 2 dp on each side: at 1080
        // px and density 3, 216 - 2 * 6 = 204.
        val w = (resources.displayMetrics.widthPixels * 1.0f / 5.0f).roundToInt() - 2 * dpad
        findViewById<RelativeLayout>(R.id.layoutQR).getLayoutParams().width = w
        findViewById<RelativeLayout>(R.id.layoutQR).getLayoutParams().height = w

        // Child sizes scale with w: with w = 204, viewQR1 is 102 wide with a top margin of
        // round(40.8) = 41, viewQR2 is round(47.44) = 47 wide, and viewQR3 is round(122.4) = 122
        // wide.
        findViewById<View>(R.id.viewQR1).getLayoutParams().width = (1.0f * w / 2).roundToInt()
        (findViewById<View>(R.id.viewQR1).getLayoutParams() as RelativeLayout.LayoutParams).topMargin = (w/5f).roundToInt()

        findViewById<ImageView>(R.id.viewQR2).getLayoutParams().width = (1f * w / 4.3f).roundToInt()
        findViewById<ImageView>(R.id.viewQR3).getLayoutParams().width = (w * 1.2f / 2.0f).roundToInt()
        // Spacer height is 5.3 % of the width plus 2 dp: 1080 gives round(57.24) = 57, plus 6
        // gives 63 px at density 3.
        findViewById<View>(R.id.viewBottom).layoutParams.height =
            (resources.displayMetrics.widthPixels * 53.0f / 1000.0f).roundToInt() + TienIch.convertDpToPixel(
                2f,
                this
            ).toInt()

        initAnimQR()
    }

    /**
     * Three chained animations form a loop. anim1 moves viewQR1 down 80 px and back, since one
     * repeat in REVERSE mode makes two 600 ms passes. Its end hides viewQR1 and viewQR3 and grows
     * viewQR2 to 1.5x around its centre. After a 500 ms pause anim22 shrinks it back, and its end
     * shows both views again and restarts anim1.
     */
    private fun initAnimQR(){
        val anim1: TranslateAnimation = TranslateAnimation(0f, 0f, 0f, 80f)
        anim1.repeatCount = 1
        anim1.repeatMode = Animation.REVERSE
        anim1.duration = 600
        val anim2 = ScaleAnimation(1f, 1.5f, 1f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        anim2.duration = 400
        // fillAfter keeps viewQR2 enlarged during the 500 ms pause before anim22 starts from 1.5x.
        anim2.fillAfter = true
        val anim22 = ScaleAnimation(1.5f, 1f, 1.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        anim22.duration = 400
        anim1.setAnimationListener(object  : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
               findViewById<View>(R.id.viewQR1).visibility = View.GONE
                findViewById<ImageView>(R.id.viewQR3).visibility = View.GONE
                findViewById<ImageView>(R.id.viewQR2).startAnimation(anim2)
            }
        })
        anim2.setAnimationListener(object  : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
              // Posts to the main looper, so the next animation starts on the UI thread.
              Handler(Looper.getMainLooper()).postDelayed( { findViewById<ImageView>(R.id.viewQR2).startAnimation(anim22)},500)
            }
        })
        // lap lai
        anim22.setAnimationListener(object  : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                /// run lap lai
                findViewById<View>(R.id.viewQR1).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.viewQR3).visibility = View.VISIBLE
                findViewById<View>(R.id.viewQR1).startAnimation(anim1)
            }
        })
        // chay lan dau
        findViewById<View>(R.id.viewQR1).startAnimation(anim1)

    }

    /**
     * The default prefix and three keys come from MyApplication, and stored values from UserInfor
     * then replace them; after that come push setup, the bundled JSON lists, and an asynchronous
     * fetch of notification categories.
     */
    fun initSplash() {
        // cau hinh mac dinh lay tu ung dung
        TienIch.prefix = MyApplication.instance.prefix()
        TienIch.key1 = MyApplication.instance.key1()
        TienIch.key2 = MyApplication.instance.key2()
        TienIch.key3 = MyApplication.instance.key3()

        //* bat dau FireBase GMC NOTIFY
        try {
            // The token arrives asynchronously, so GMCUtil.firebaseToken keeps its previous value
            // until the listener runs, and a failed task leaves it unchanged; any exception thrown
            // while starting the request is ignored.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val token = task.result
                    if (token != null) {
                        GMCUtil.firebaseToken = token
                        VMLog.d("applog", "Refreshed token: " + GMCUtil.firebaseToken)
                    }
                }
            }
        } catch (e: Exception) {
        }
        GMCUtil.APP_ID = 5
        GMCUtil.PUSH_CYNELIN_TAG = "PUSH_VI_CYNELIN_TAG"


        // ghi de bang cau hinh da luu neu co
        if (UserInfor.getMaPrefix(this) != null && UserInfor.getMaPrefix(this).isNotEmpty()) TienIch.prefix =
            UserInfor.getMaPrefix(this)
        // Each stored key replaces its default only when it is non-null and non-empty, so an empty
        // stored value keeps the MyApplication default.
        if (UserInfor.getMakeyDes(this, UserInfor.D_ENSCRYPE_KEY1) != null && UserInfor.getMakeyDes(
                this,
                UserInfor.D_ENSCRYPE_KEY1
            ).isNotEmpty()
        )
            TienIch.key1 = UserInfor.getMakeyDes(this, UserInfor.D_ENSCRYPE_KEY1)
        if (UserInfor.getMakeyDes(this, UserInfor.D_ENSCRYPE_KEY2) != null && UserInfor.getMakeyDes(
                this,
                UserInfor.D_ENSCRYPE_KEY2
            ).isNotEmpty()
        )
            TienIch.key2 = UserInfor.getMakeyDes(this, UserInfor.D_ENSCRYPE_KEY2)
        if (UserInfor.getMakeyDes(this, UserInfor.D_ENSCRYPE_KEY3) != null && UserInfor.getMakeyDes(
                this,
                UserInfor.D_ENSCRYPE_KEY3
            ).isNotEmpty()
        )
            TienIch.key3 = UserInfor.getMakeyDes(this, UserInfor.D_ENSCRYPE_KEY3)

        val gson = Gson()
        // The assets are parsed on the main thread. The shared BaseActivity lists are cleared
        // first, because the splash has already filled them from the same assets.
        val banks = gson.fromJson(getAssets().fileAsString("","banks_goc"), GiaoDienSplash.Banks::class.java)
        BaseActivity.banks.clear()
        BaseActivity.banks.addAll(banks.banks)

        val gson2 = Gson()
        val provinces = gson2.fromJson(getAssets().fileAsString("","provinces"), GiaoDienSplash.Provinces::class.java)
        BaseActivity.provinces.clear()
        BaseActivity.provinces.addAll(provinces.provinces)

        val gson3 = Gson()
        val branches = gson3.fromJson(getAssets().fileAsString("","branches1"), GiaoDienSplash.Branches::class.java)
        BaseActivity.branches.clear()
        BaseActivity.branches.addAll(branches.branches)

        // A TypeToken is needed because the List<Bank> element type is erased at runtime; this
        // list is also cleared before it is filled.
        val dataType = object : TypeToken<List<Bank>>() {}.type
        BaseActivity.bankOfflineTheDN.clear()
        BaseActivity.bankOfflineTheDN.addAll(gson.fromJson(getAssets().fileAsString("","bank_offline_tdn"), dataType))

        // Runs a network request, so the category list is filled some time after initSplash
        // returns.
        loadDanhSachPhanLoaiThongBao()
    }


    /**
     * Indexes 0 to 3 match the bar tabs, and 4 is the card statement, which highlights tab 2. When
     * the requested type is already shown the method returns early, before any transaction, and
     * the passed bundle is ignored. Each switch replaces the container fragment and is added to
     * the back stack.
     */
    fun switchView(index: Int, mBundle: Bundle?) {
        // A null bundle becomes an empty one, so the new fragment's arguments are never null.
        val bundle = mBundle ?: Bundle()
        when (index) {
            0 -> {
                if (fragment is FragmentHome) return
                fragment = FragmentHome().apply {
                    arguments = bundle
                }
                changeBackgroundBottomMenu(index)
            }
            1 -> {
                if (fragment is FragmentThongBao) return
                fragment = FragmentThongBao().apply {
                    arguments = bundle
                }
                changeBackgroundBottomMenu(index)
            }
            2 -> {
                if (fragment is FragmentSaoKeDienThoai) return
                fragment = FragmentSaoKeDienThoai().apply {
                    arguments = bundle
                }
                changeBackgroundBottomMenu(index)
            }
            3 -> {
                if (fragment is FragmentTaiKhoan) return
                fragment = FragmentTaiKhoan().apply {
                    arguments = bundle
                }
                changeBackgroundBottomMenu(index)
            }
            4 -> {
                if (fragment is FragmentSaoKeTheDaNang) return
                fragment = FragmentSaoKeTheDaNang().apply {
                    arguments = bundle
                }
                changeBackgroundBottomMenu(2)
            }
        }

        val transaction = supportFragmentManager.beginTransaction()
        fragment?.also {
            transaction.replace(R.id.listFragment, it)
        }
        transaction.addToBackStack(null)
        transaction.commit()
    }

    fun setLocale(mCurrentLanguage : Int) {
        var locale: Locale
        // 0 selects Vietnamese and any other value selects English; the default locale and the
        // resources configuration are both updated, and the new Configuration carries only the
        // locale.
        if (mCurrentLanguage == 0) {
            locale = Locale("vi")
        } else {
            locale = Locale("en")
        }
        Locale.setDefault(locale)
        val config = Configuration()
        config.locale = locale
        resources.updateConfiguration(config, null)
    }

    fun refreshNotification() {
        Common.getValueInt("KEY_NOTIFICATION_BROAD_CAST", this)
    }

    fun setNotifySaoKe() {
        Common.getValueInt("KEY_NOTIFICATION_FINANCIAL", this)
    }

    fun doiHinhNen() {
        // An empty or missing stored wallpaper falls back to the bundled bg_home drawable; any
        // other stored string is passed to Glide as the image source.
        val hinhNen = mPrefs.getString(ListHinhNenActivity.HINH_NEN_CHINH,"")
        if (hinhNen.isNullOrEmpty()) {
            Glide.with(this).load(R.drawable.bg_home).into(findViewById<ImageView>(R.id.imvHinhNen))
        } else {
            Glide.with(this).load(hinhNen).into(findViewById<ImageView>(R.id.imvHinhNen))
        }
    }

    /**
     * The label at index i is set to bold and every other label to normal, with icons swapped to
     * match; callers pass 0 to 3, since switchView maps index 4 to 2.
     */
    fun changeBackgroundBottomMenu(i: Int) {
        for ((index, t) in arrayTextBottom.withIndex()) {
            if (index == i) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    t.setTypeface(null, Typeface.BOLD)
                } else {
                    t.setTypeface(null, Typeface.BOLD)
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    t.setTypeface(null, Typeface.NORMAL)
                } else {
                    t.setTypeface(null, Typeface.NORMAL)
                }
            }
        }
        for ((index, iv) in arrayImageBottom.withIndex()) {
            if (index == i) {
                iv.setImageResource(arrayImageActive[index])
            } else {
                iv.setImageResource(arrayImage[index])
            }
        }
    }

    /**
     * Back does not pop fragments; it asks for confirmation, and on OK it clears the account data,
     * card data and login flag, then finishes the activity. Cancel leaves everything as it is.
     */
    override fun onBackPressed() {
        showConfirmLoginAlertDialog(
            this,
            getString(R.string.title_exit_app),
            getString(R.string.ok),
            getString(R.string.cancel),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    DataFinal.accountInfor = null
                    DataFinal.dataTheDaNang = null
                    Constants.isLogined = false
                    finish()
                }
            })
    }

    fun loadDanhSachPhanLoaiThongBao() {
        // The endpoint path is appended to NetworkRequest.URL_ROOT_TAI_CHINH.
        val Url = NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/quanTriPush/mappingTypeShowVaPhanLoai"
        VMLog.e("applog", "loadDanhSachPhanLoaiThongBao : url : " + Url)
        NetworkRequest.callGetRequest(this, Url, object :NetworkRequestListener{
            override fun startRequest() {

            }
            override fun onSuccess(data: String) {
                try {
                    val gson = Gson()
                    val loai = gson.fromJson(data, ResultPhanLoai::class.java)
                    // Results are appended to BaseActivity.listPhanLoai without clearing it first,
                    // unlike the asset lists in initSplash; a parse failure leaves the list
                    // unchanged.
                    BaseActivity.listPhanLoai.addAll(loai.result)
                } catch (e: Exception) {
                }
            }
            override fun onError(error: String) {

            }

            override fun finishRequest() {

            }
        })
    }

}
