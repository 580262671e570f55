/*
 * Shows a three-column grid of background images and returns the user's choice to the calling
 * screen. The doiNenQR flag, read from the launching intent, picks the path. When it is true, the
 * chosen image goes straight back as a result. When it is false, a bottom sheet opens, and the
 * activity finishes with RESULT_OK once that sheet calls onEnter. A settings popup adds a gallery
 * route: pick an image, resolve its file path, crop it in CropImageActivity, then take the same
 * two branches with the cropped path.
 */
package com.cynelin.vivimass.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager

import com.cynelin.vivimass.R
import com.cynelin.vivimass.adapter.HinhNenAdapter
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.ImageUtils
import com.cynelin.vivimass.dialog.DatHinhNenBottomSheet
import com.cynelin.vivimass.dialog.DatHinhNenTVBottomSheet
import com.cynelin.vivimass.widget.BottomSheetListener
import com.cynelin.vivimass.widget.OnItemClick

import kotlinx.android.synthetic.main.activity_list_hinh_nen.*

class ListHinhNenActivity : BaseActivity() {

    // DOI_NEN_QR_TAG names the boolean extra read in initUI. DOI_HINH_NEN_TAG is the result extra
    // that carries the chosen image.
    companion object {
        val TYPE_MH_CHINH = 0
        val TYPE_MH_DANGNHAP = 1
        val TYPE_MH_MUC = 2
        val HINH_NEN_CHINH = "hinhnen2"
        val HINH_NEN_DANG_NHAP = "hinhnen_dn"
        val HINH_NEN_MUC = "hinhnen_muc"
        val DOI_HINH_NEN_TAG = "doihinhnen"
        val DOI_NEN_QR_TAG: String = "doinenqr"
        val REQUEST_CODE = 15

        /**
         * The list is built once with the companion object. Each entry's prefix is replaced by the
         * "vivimass.server" system property when it is set, and by the same prefix otherwise,
         * which leaves the entry unchanged. Grid positions index this list directly.
         */
        val listHinhNen = arrayListOf(
            "",
            "https://i.ibb.co/PTKNdZP/bg-home2.png",
            "https://i.ibb.co/dtMjnZp/bg-home3.png",
            "https://i.ibb.co/gTX5Dr5/bg-home4.png"
        ).mapTo(ArrayList()) { it.replace("https://i.ibb.co/", System.getProperty("vivimass.server", "https://i.ibb.co/")) }
    }

    // Chooses the branch for both grid taps and crop results. It stays false unless the launching
    // intent carries the extra.
    var doiNenQR = false

    // Opened lazily, on first access.
    val mPrefs: SharedPreferences by lazy {
        getSharedPreferences("viviet share preference", Context.MODE_PRIVATE)
    }
    // These two codes tell the gallery result apart from the crop result in onActivityResult.
    val REQUEST_CODE_GALLERY = 1
    val REQUEST_CODE_CROP = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_hinh_nen)
        initUI()
    }

    private fun initUI() {
        // The presence check keeps the default false when the extra is absent. The !! holds
        // because extras cannot be null once get returned a value.
        if (intent?.extras?.get(DOI_NEN_QR_TAG) != null)
            doiNenQR = intent?.extras?.getBoolean(DOI_NEN_QR_TAG)!!
        rcvHinhNen.apply {
            layoutManager = GridLayoutManager(this@ListHinhNenActivity, 3)
            // Turns off nested scrolling for the grid.
            ViewCompat.setNestedScrollingEnabled(this, false)
        }
        rcvHinhNen.adapter =
            HinhNenAdapter(
                this,
                listHinhNen,
                object : OnItemClick {
                    override fun onDeleteItem(position: Int) {

                    }

                    // The adapter was given the same listHinhNen, so position maps straight to an
                    // entry.
                    override fun onItemClick(position: Int) {
                        if (doiNenQR) {
                            val intent = Intent()
                            // In the QR branch the result carries the image string itself.
                            intent.putExtra(DOI_HINH_NEN_TAG, listHinhNen[position])
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        } else {
                            val datHinhNenBottomSheet =
                                DatHinhNenBottomSheet(listHinhNen[position])
                            datHinhNenBottomSheet.setOtpListener(object :
                                BottomSheetListener {
                                // In this branch the result intent carries no extras, and the
                                // entered string s is ignored.
                                override fun onEnter(s: String) {
                                    val intent = Intent()
                                    setResult(Activity.RESULT_OK, intent)
                                    finish()
                                }

                                override fun onButtonClick() {

                                }

                                override fun onDissmiss() {

                                }

                            })
                            datHinhNenBottomSheet.show(supportFragmentManager, "dl")
                        }
                    }
                })

        layoutTop.setOnClickListener { onBackPressed() }
        tvCapNhat.setOnClickListener {
        }
        // A new popup view is inflated on every tap of the settings icon.
        imvSetting.setOnClickListener {
            val popupMenu =
                LayoutInflater.from(this).inflate(R.layout.popup_fillter_background, null)
            val popup = PopupWindow(popupMenu, WRAP_CONTENT, WRAP_CONTENT)
            popupMenu.findViewById<TextView>(R.id.tvTatCa).setOnClickListener {

            }
            popupMenu.findViewById<TextView>(R.id.tvDaTaiVe).setOnClickListener {

            }

            popupMenu.findViewById<TextView>(R.id.tvHinhNenDong).setOnClickListener {

            }
            popupMenu.findViewById<TextView>(R.id.tvThuVien).setOnClickListener {
                // The popup is dismissed after the picker is launched.
                openGallery()
                popup.dismiss()
            }

            // Outside touches and focus let a tap outside the popup, or the back key, close it.
            popup.isOutsideTouchable = true

            popup.isFocusable = true

            popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


            // Show the popup below the settings icon
            popup.showAsDropDown(imvSetting)
        }

    }

    fun openGallery() {
        // Keeps the soft keyboard hidden while the picker runs.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        startActivityForResult(
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
            REQUEST_CODE_GALLERY
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both branches need RESULT_OK, so a cancelled picker or crop does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_GALLERY) {

            // If data is null, getPath throws on its !! rather than returning.
            val filePath: Uri? = data?.data

            // Sends the resolved file path and the crop type as an enum ordinal. CropImageActivity
            // must read "data1" with the same enum order.
            startActivityForResult(
                Intent(this, CropImageActivity::class.java)
                    .putExtra("data", getPath(filePath))
                    .putExtra("data1", ImageUtils.CropType.crBgr.ordinal), REQUEST_CODE_CROP
            )
        } else if (resultCode == Activity.RESULT_OK &&
            requestCode == REQUEST_CODE_CROP
        ) {
            // CropImageActivity returns the cropped image path under "data".
            val fts = data?.getStringExtra("data")
            if (doiNenQR) {
                val intent = Intent()
                intent.putExtra(DOI_HINH_NEN_TAG, fts)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                val datHinhNenBottomSheet =
                    DatHinhNenTVBottomSheet(fts!!)
                datHinhNenBottomSheet.setOtpListener(object :
                    BottomSheetListener {
                    override fun onEnter(s: String) {
                        val intent = Intent()
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }

                    override fun onButtonClick() {

                    }

                    override fun onDissmiss() {

                    }

                })
                datHinhNenBottomSheet.show(supportFragmentManager, "dl")
            }
        }
    }

    // Queries MediaStore's DATA column for the URI and reads the first row. The use block closes
    // the cursor even though the return happens inside it.
    fun getPath(filePath: Uri?): String {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val c = contentResolver.query(filePath!!, projection, null, null, null)!!
        c.use {
            c.moveToFirst()
            val columnIndex: Int = c.getColumnIndex(projection[0])
            return c.getString(columnIndex)
        }
    }

}
