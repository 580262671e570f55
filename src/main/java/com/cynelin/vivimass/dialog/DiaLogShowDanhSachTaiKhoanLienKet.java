/*
 * Shows the current wallet's linked accounts in a full-screen dialog. On every show it fetches
 * them from the server and filters them by the mode flags. It lists them through the inner
 * adapter, which shares the dialog's list by reference. Tapping a row hands that account to the
 * listener and closes the dialog. Tapping a delete icon opens a reusable DialogInputToken; its
 * callbacks store the token or OTP and the authentication type in shared fields, then deleteTkLk
 * posts the cancellation and reloads the list on success.
 */
package com.cynelin.vivimass.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.activity.GiaodienTaiKhoanLienKet.ObjectTaiKhoanLienKet;
import com.cynelin.vivimass.activity.GiaodienTaiKhoanLienKet.ObjectUpdateLKTK;
import com.cynelin.vivimass.activity.GiaodienTaiKhoanLienKet.ResultTkLk;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Activity passed to the constructor is used for Toasts, inflation and network calls; the
 * listener is called without a null check, so callers must supply one.
 */
public class DiaLogShowDanhSachTaiKhoanLienKet extends Dialog {
	
	private static final String TAG = "DiaLogShowDanhSachTaiKhoanLienKet";
	private Activity				mActivity;
	private TextView				tvTitle;
	private ImageView				btnBack;
	private ListView				lv;
	private AdapterTkLk				mAdapterTkLk;
	/**
	 * The adapter holds this same instance, so clearing or adding here followed by
	 * notifyDataSetChanged is how the visible list changes.
	 */
	private ArrayList<ObjectTaiKhoanLienKet> arrayTaiKhoanLienKets = new ArrayList<ObjectTaiKhoanLienKet>();
	private ObjectTaiKhoanLienKet deleteItem;
	/**
	 * sToken, sOtpConfirm and nTypeAuthen are filled by the input-dialog callbacks just before
	 * deleteTkLk reads them; they keep their old values between deletions, so a request can carry
	 * a stale token or OTP from an earlier attempt.
	 */
	private String sToken = "";
	private String sOtpConfirm = "";
	private int nTypeAuthen = 0;
	public TaiKhoanLienKetListener taiKhoanLienKetListener;
	private ProgressBar progressBar;
	private DialogInputToken dialogDelete;
	private TextView tvAlert;
	/**
	 * Mode flags checked in layDanhSachTkLk: isNapTien wins over the others, then napTien, then
	 * layThe, else the default filter.
	 */
	private boolean layThe;
	private boolean napTien;
	private boolean isNapTien = false;
	//Danh sách những ngân hàng được nạp từ tài khoản thường dùng
	public static final String nhlk="VCB,CTG,BID,TCB,LPB,NAB,ACB,TPB";

	/**
	 * Must be called before show() to take effect, because the flag is read only when the list
	 * response arrives.
	 */
	public void setTaiKhoanLkNapTien(boolean napTien) {
		this.isNapTien = napTien;
	}

	public DiaLogShowDanhSachTaiKhoanLienKet(Activity context, boolean layThe, boolean napTien, TaiKhoanLienKetListener taiKhoanLienKetListener) {
		super(context, android.R.style.Theme);
		mActivity = context;
		this.layThe = layThe;
		this.napTien = napTien;
		this.taiKhoanLienKetListener = taiKhoanLienKetListener;
	}
	boolean isMessage = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Views are looked up only after the layout is set, so initViews has to follow
		// setContentView.
		setContentView(R.layout.dialog_show_danh_sach_tai_khoan_thuong_dung);

		initViews();
	}

	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.dialog_show_danh_sach_tai_khoan_thuong_dung_title);
		tvTitle.setText(getContext().getString(R.string.danh_sach_tk_lk));
		tvTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		tvAlert = (TextView) findViewById(R.id.tv_alert);

		// back
		btnBack = (ImageView) findViewById(R.id.dialog_show_danh_sach_tai_khoan_thuong_dung_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		progressBar = (ProgressBar) findViewById(R.id.admin_progressbar);

		ImageView btnAdd = (ImageView) findViewById(R.id.dialog_show_danh_sach_tai_khoan_thuong_dung_btn_add);
		// This dialog only lists accounts; adding is not offered here.
		btnAdd.setVisibility(View.GONE);

		lv = (ListView) findViewById(R.id.dialog_show_danh_sach_tai_khoan_thuong_dung);
		mAdapterTkLk = new AdapterTkLk(mActivity, arrayTaiKhoanLienKets);
		lv.setAdapter(mAdapterTkLk);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks that reach the ListView itself close the dialog without choosing an
				// account; the row's own child listeners handle selection.
				btnBack.performClick();
			}
		});
	}

	@Override
	public void show() {
		// super.show() runs onCreate on the first show, which creates the views and adapter that
		// layDanhSachTkLk uses, so this order matters.
		super.show();
		layDanhSachTkLk();
	}

	/*
	 * Lấy danh sách tài khoản liên kết
	 */
	public void layDanhSachTkLk(){
		showLoadingScreen();
		tvAlert.setVisibility(View.GONE);
		// The old rows are cleared before the request so a failed or empty response leaves an
		// empty list instead of stale data.
		arrayTaiKhoanLienKets.clear();
		mAdapterTkLk.notifyDataSetChanged();
		// Wallet id and session come from the global DataFinal.accountInfor and are sent as query
		// parameters.
		String url = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/lienKetTK/getDanhSach?idVi="+ DataFinal.accountInfor.id + "&session=" + DataFinal.accountInfor.secssion;

		NetworkRequest.INSTANCE.callGetRequest(mActivity, url, new NetworkRequestListener() {
			@Override
			public void onSuccess(String result) {
				Gson gson = new Gson();
				ResultTkLk resultTkLk = gson.fromJson(result.toString(), ResultTkLk.class);
				VMLog.d(TAG, "resultTkLk : " + resultTkLk);
				// A msgCode other than 1 is a server-side failure: its message is shown and the
				// listener gets null. A success with a null or empty result shows nothing and no
				// alert.
				if (resultTkLk != null && resultTkLk.msgCode!=1) {
					tvAlert.setVisibility(View.VISIBLE);
					tvAlert.setText(resultTkLk.msgContent);
					taiKhoanLienKetListener.editTkLk(null);
				}else if(resultTkLk != null && resultTkLk.result != null && !resultTkLk.result.isEmpty() ){
					// Picks the first account with tkMacDinh == 1, passes it to the listener and
					// closes. If none is flagged, it returns with the list still empty and the
					// dialog open.
					if(isNapTien){
						for(int i = 0;i<resultTkLk.result.size();i++){
							if(resultTkLk.result.get(i).tkMacDinh == 1){
								taiKhoanLienKetListener.editTkLk(resultTkLk.result.get(i));
								dismiss();
								return;
							}
						}
						return;
					}
					if(napTien){
						//lọc danh sách ngân hàng
						List<String> itemsList;
						itemsList = new ArrayList<String>(Arrays.asList(nhlk.split(",")));

						for(ObjectTaiKhoanLienKet item:resultTkLk.result){
							for(int i =0;i<itemsList.size();i++){
								if(item.maNganHang.equalsIgnoreCase(itemsList.get(i)) && item.soTaiKhoan != null && !item.soTaiKhoan.isEmpty()){
									arrayTaiKhoanLienKets.add(item);
									itemsList.remove(i);
								}
							}
							mAdapterTkLk.notifyDataSetChanged();
						}
					}else if(layThe){
						arrayTaiKhoanLienKets.addAll(resultTkLk.result);
						mAdapterTkLk.notifyDataSetChanged();
					}else {
						for(ObjectTaiKhoanLienKet item:resultTkLk.result){
							if(item.soTaiKhoan != null && !item.soTaiKhoan.isEmpty()){
								arrayTaiKhoanLienKets.add(item);
							}
						}

						mAdapterTkLk.notifyDataSetChanged();
					}
				}
			}
			@Override
			public void onError(String error) {
				tvAlert.setVisibility(View.VISIBLE);
				tvAlert.setText(error);
			}

			@Override
			public void startRequest() {
				// Loading is also shown directly at the top of layDanhSachTkLk, so the bar appears
				// even before the request starts.
				showLoadingScreen();
			}

			@Override
			public void finishRequest() {
				hideLoadingScreen();
			}
		});
	}
	
	/*
	 * Hàm show màn hình loading
	 */
	private void showLoadingScreen() {
		progressBar.setVisibility(View.VISIBLE);
	}

	/*
	 * Hàm ẩn màn hình loading
	 */
	private void hideLoadingScreen() {
		progressBar.setVisibility(View.GONE);
	}
	
	/*
	 * Xoá tài khoản liên kết
	 */
	public void deleteTkLk(ObjectTaiKhoanLienKet objectTaiKhoanLienKet){
		try {
			ObjectUpdateLKTK objectUpdateLKTK = new ObjectUpdateLKTK();
			objectUpdateLKTK.id				= objectTaiKhoanLienKet.id;
			objectUpdateLKTK.idVi			= objectTaiKhoanLienKet.idVi;
			// Both token and OTP are sent on every request; the server is expected to pick one by
			// typeAuthenticate (0 token, 1 SMS, 2 email or fetched SMS code).
			objectUpdateLKTK.token 			= sToken;
			objectUpdateLKTK.otpConfirm 	= sOtpConfirm;
			objectUpdateLKTK.appId 			= GMCUtil.APP_ID;
			objectUpdateLKTK.typeAuthenticate 	= nTypeAuthen;
			
			String url = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/lienKetTK/huy";

			// The body is whatever ObjectUpdateLKTK.toString() produces.
			NetworkRequest.INSTANCE.callPostRequest(mActivity, url, objectUpdateLKTK.toString(), new NetworkRequestListener() {
				@Override
				public void onSuccess(String result) {
					// Unlike the list request, this response is decoded with TienIch.giaiMaDuLieu
					// before Gson parses it.
					String decryptSignature = TienIch.giaiMaDuLieu(result);
					Gson gson = new Gson();
					MessResult resultDelete = gson.fromJson(decryptSignature, MessResult.class);
					if(resultDelete != null && resultDelete.msgCode == 1){
						// On success the input dialog is closed and the list reloaded. On failure
						// it stays open so the user can try again.
						dialogDelete.dismiss();
						Toast.makeText(mActivity, getContext().getString(R.string.xoa_tk_lk_thanh_cong), Toast.LENGTH_LONG).show();
						layDanhSachTkLk();
					} else if (resultDelete != null) {
						Toast.makeText(mActivity, resultDelete.msgContent, Toast.LENGTH_LONG).show();
					}
				}
				@Override
				public void onError(String error) {
					Toast.makeText(mActivity, error, Toast.LENGTH_LONG).show();
				}

				@Override
				public void startRequest() {
					showLoadingScreen();
				}

				@Override
				public void finishRequest() {
					hideLoadingScreen();
				}
			});
		}
		catch (Exception e){

		}
	}
	
	/**
	 * Binds each linked account to a row and wires its edit, select and delete taps back to the
	 * dialog's listener and fields.
	 */
	public class AdapterTkLk extends BaseAdapter{
		Activity mActivity;
		ArrayList<ObjectTaiKhoanLienKet> arrayTaiKhoanLienKets;
		ArrayList<BankLK> arrBankLKs;
		
		public AdapterTkLk(Activity activity, ArrayList<ObjectTaiKhoanLienKet> arrayTaiKhoanLienKets) {
			mActivity = activity;
			this.arrayTaiKhoanLienKets = arrayTaiKhoanLienKets;
			arrBankLKs = initListBankLK();
		}
		
		@Override
		public int getCount() {
			// Returns 0 for a null list so the ListView stays empty.
			return arrayTaiKhoanLienKets == null ? 0 : arrayTaiKhoanLienKets.size();
		}

		@Override
		public Object getItem(int position) {
			return arrayTaiKhoanLienKets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches the row's child views in the convertView tag so recycled rows skip findViewById.
		 */
		public class ViewHolder {
			TextView tvTieuDe;
			ImageView iv, ivDelete, ivEdit;
			RelativeLayout rlUpdate;
			LinearLayout lnClick;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when the ListView offers no recycled view.
			if (convertView == null) {
				convertView = View.inflate(mActivity,
						R.layout.item_tai_khoan_thuong_dung, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.tvTieuDe = (TextView) convertView
						.findViewById(R.id.item_tai_khoan_thuong_dung_tieu_de);
				viewHolder.iv = (ImageView) convertView
						.findViewById(R.id.item_tai_khoan_thuong_dung_iv);
				viewHolder.ivDelete = (ImageView) convertView
						.findViewById(R.id.item_tai_khoan_thuong_dung_iv_delete);
				viewHolder.ivEdit = (ImageView) convertView
						.findViewById(R.id.item_tai_khoan_thuong_dung_iv_edit);
				viewHolder.rlUpdate = (RelativeLayout) convertView.findViewById(R.id.layout_tktd_update);

				viewHolder.lnClick = (LinearLayout) convertView.findViewById(R.id.lnClick);

				convertView.setTag(viewHolder);
			}
			
			final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			final ObjectTaiKhoanLienKet objectTaiKhoanLienKet = arrayTaiKhoanLienKets.get(position);

			// The default title and generic icon are set first so a recycled row never keeps the
			// previous account's icon.
			viewHolder.tvTieuDe.setText(objectTaiKhoanLienKet.maNganHang + " - " + objectTaiKhoanLienKet.tenChuTaiKhoan);
			viewHolder.iv.setImageResource(R.drawable.icon_tk_lienket);
			
			// hien thi icon
			for (int j = 0; j < arrBankLKs.size(); j++) {

				if(objectTaiKhoanLienKet.maNganHang.equalsIgnoreCase("VISA")){
					viewHolder.tvTieuDe.setText("Visa - " + objectTaiKhoanLienKet.tenChuTaiKhoan);
					viewHolder.iv.setImageResource(R.drawable.icon_sotay_visa);
					break;
				}else if(objectTaiKhoanLienKet.maNganHang.equalsIgnoreCase("MASTER")){
					viewHolder.tvTieuDe.setText("MasterCard - " + objectTaiKhoanLienKet.tenChuTaiKhoan);
					viewHolder.iv.setImageResource(R.drawable.icon_sotay_master);
					break;
				}else {
					if (arrBankLKs.get(j).maNganHang.equalsIgnoreCase(objectTaiKhoanLienKet.maNganHang)) {
						if(objectTaiKhoanLienKet.soTaiKhoan != null && !objectTaiKhoanLienKet.soTaiKhoan.trim().isEmpty()){
							viewHolder.iv.setImageResource(arrBankLKs.get(j).resource);
						}else {
							viewHolder.iv.setImageResource(arrBankLKs.get(j).resource2);
						}
						break;
					}
				}
			}
			
			// click cap nhat tai khoan thuong dung
			viewHolder.ivEdit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					taiKhoanLienKetListener.editTkLk(objectTaiKhoanLienKet);
					dismiss();
				}
			});
			
			viewHolder.lnClick.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					taiKhoanLienKetListener.editTkLk(objectTaiKhoanLienKet);
					dismiss();
				}
			});
			viewHolder.rlUpdate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					taiKhoanLienKetListener.editTkLk(objectTaiKhoanLienKet);
					dismiss();
				}
			});
			viewHolder.iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					taiKhoanLienKetListener.editTkLk(objectTaiKhoanLienKet);
					dismiss();
				}
			});

			// click xoa tai khoan thuong dung
			viewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The listener is told about the delete before the user confirms anything; the
					// server request is sent only from the input callbacks.
					taiKhoanLienKetListener.deleteTkLk(objectTaiKhoanLienKet);
					// The input dialog is created once and reused for every row. Its listener is
					// replaced on each tap so the callbacks capture the account that was tapped
					// last.
					if (dialogDelete == null) {
						dialogDelete = new DialogInputToken(mActivity, null,
								446);
						dialogDelete.setTenTheLuu(mActivity.getString(R.string.delete) + " " + objectTaiKhoanLienKet.maNganHang + " - " + objectTaiKhoanLienKet.tenChuTaiKhoan);
						
					}
					// check and send request
					dialogDelete.setListener(new DialogInputToken.DialogInputTokenListener() {

						@Override
						public void DialogInputTokenListener_token(
								String Token) {
							// Hardware or soft token path: typeAuthenticate 0.
							VMLog.e(TAG,"DialogInputTokenListener_token");
							sToken = Token;
							nTypeAuthen = 0;
							deleteTkLk( objectTaiKhoanLienKet);
						}

						@Override
						public void DialogInputTokenListener_SMS(
								String Token) {
							// SMS OTP path: typeAuthenticate 1.
							sOtpConfirm = Token;
							nTypeAuthen = 1;
							deleteItem = objectTaiKhoanLienKet;
							deleteTkLk(objectTaiKhoanLienKet);

						}

						@Override
						public void DialogInputTokenListener_Email(
								String Token) {
							// Email OTP path: typeAuthenticate 2.
							sOtpConfirm = Token;
							nTypeAuthen = 2;
							deleteTkLk(objectTaiKhoanLienKet);
						}

						// mPKI input triggers no request here.
						@Override
						public void DialogInputTokenListener_mPKI(String mPki) {
						}

						@Override
						public void DialogInputTokenListener_LaySMS(String smsCode) {
							// An empty fetched code sends nothing. Otherwise it is sent like an
							// email OTP with type 2.
							if (smsCode == null || smsCode.isEmpty()) {
								isMessage = false;
							}else {
								sOtpConfirm = smsCode;
								nTypeAuthen = 2;
								deleteItem = objectTaiKhoanLienKet;
								deleteTkLk(objectTaiKhoanLienKet);
							}
						}
					});
					// The label is set again on every tap because the reused dialog would
					// otherwise still show the first deleted account's name.
					dialogDelete.setTenTheLuu(mActivity.getString(R.string.delete) + " " + objectTaiKhoanLienKet.maNganHang + " - " + objectTaiKhoanLienKet.tenChuTaiKhoan);
				}
			});
			
			return convertView;
		}
		
	}
	/**
	 * Builds the code-to-icon table used by the adapter. Codes are compared ignoring case, and a
	 * few entries use the same drawable for both states.
	 */
	public static ArrayList<BankLK> initListBankLK() {
		ArrayList<BankLK> arrBankLKs = new ArrayList<BankLK>();
		arrBankLKs.add(new BankLK("BID", R.drawable.icon_sotay_bid, R.drawable.icon_sotay_bid2));
		arrBankLKs.add(new BankLK("CTG", R.drawable.icon_sotay_ctg, R.drawable.icon_sotay_ctg2));
		arrBankLKs.add(new BankLK("VCB", R.drawable.icon_sotay_vcb, R.drawable.icon_sotay_vcb2));
		arrBankLKs.add(new BankLK("ABB", R.drawable.icon_sotay_abb, R.drawable.icon_sotay_abb2));
		arrBankLKs.add(new BankLK("ACB", R.drawable.icon_sotay_acb, R.drawable.icon_sotay_acb2));
		arrBankLKs.add(new BankLK("BAB", R.drawable.icon_sotay_bab, R.drawable.icon_sotay_bab2));
		arrBankLKs.add(new BankLK("BVB", R.drawable.icon_sotay_bvb, R.drawable.icon_sotay_bvb2));
		arrBankLKs.add(new BankLK("EAB", R.drawable.icon_sotay_eab, R.drawable.icon_sotay_eab2));
		arrBankLKs.add(new BankLK("EIB", R.drawable.icon_sotay_eib, R.drawable.icon_sotay_eib2));
		arrBankLKs.add(new BankLK("GPB", R.drawable.icon_sotay_gpb, R.drawable.icon_sotay_gpb2));
		arrBankLKs.add(new BankLK("HDB", R.drawable.icon_sotay_hdb, R.drawable.icon_sotay_hdb2));
		arrBankLKs.add(new BankLK("KLB", R.drawable.icon_sotay_klp, R.drawable.icon_sotay_klp));
		arrBankLKs.add(new BankLK("LPB", R.drawable.icon_sotay_lpb, R.drawable.icon_sotay_lpb2));
		arrBankLKs.add(new BankLK("MB", R.drawable.icon_sotay_mb, R.drawable.icon_sotay_mb2));
		arrBankLKs.add(new BankLK("MSB", R.drawable.icon_sotay_msb, R.drawable.icon_sotay_msb2));
		arrBankLKs.add(new BankLK("NAB", R.drawable.icon_sotay_nab, R.drawable.icon_sotay_nab2));
		arrBankLKs.add(new BankLK("NCB", R.drawable.icon_sotay_ncb, R.drawable.icon_sotay_ncb2));
		arrBankLKs.add(new BankLK("OCB", R.drawable.icon_sotay_ocb, R.drawable.icon_sotay_ocb2));
		arrBankLKs.add(new BankLK("OJB", R.drawable.icon_sotay_ojb, R.drawable.icon_sotay_ojb2));
		arrBankLKs.add(new BankLK("PGB", R.drawable.icon_sotay_pgb, R.drawable.icon_sotay_pgb2));
		arrBankLKs.add(new BankLK("PVB", R.drawable.icon_sotay_pvb, R.drawable.icon_sotay_pvb2));
		arrBankLKs.add(new BankLK("SCB", R.drawable.icon_sotay_scb, R.drawable.icon_sotay_scb2));
		arrBankLKs.add(new BankLK("SEAB", R.drawable.icon_sotay_seab, R.drawable.icon_sotay_seab2));
		arrBankLKs.add(new BankLK("SGB", R.drawable.icon_sotay_sgb, R.drawable.icon_sotay_sgb));
		arrBankLKs.add(new BankLK("SHB", R.drawable.icon_sotay_shb, R.drawable.icon_sotay_shb2));
		arrBankLKs.add(new BankLK("STB", R.drawable.icon_sotay_stb, R.drawable.icon_sotay_stb2));
		arrBankLKs.add(new BankLK("TCB", R.drawable.icon_sotay_tcb, R.drawable.icon_sotay_tcb2));
		arrBankLKs.add(new BankLK("TPB", R.drawable.icon_sotay_tpb, R.drawable.icon_sotay_tpb2));
		arrBankLKs.add(new BankLK("VAB", R.drawable.icon_sotay_vab, R.drawable.icon_sotay_vab2));
		arrBankLKs.add(new BankLK("VB", R.drawable.icon_sotay_vb, R.drawable.icon_sotay_vb2));
		arrBankLKs.add(new BankLK("VCCB", R.drawable.icon_sotay_vccb, R.drawable.icon_sotay_vccb2));
		arrBankLKs.add(new BankLK("VIB", R.drawable.icon_sotay_vib, R.drawable.icon_sotay_vib2));
		arrBankLKs.add(new BankLK("VPB", R.drawable.icon_sotay_vpb, R.drawable.icon_sotay_vpb));
		arrBankLKs.add(new BankLK("VISA", R.drawable.icon_sotay_visa, R.drawable.icon_sotay_visa));
		arrBankLKs.add(new BankLK("MASTER", R.drawable.icon_sotay_master, R.drawable.icon_sotay_master));
		arrBankLKs.add(new BankLK("JCB", R.drawable.icon_sotay_jcb, R.drawable.icon_sotay_jcb));
		return arrBankLKs;
	}
	
	/**
	 * resource is the icon for an account that has an account number; resource2 is the icon for
	 * one without.
	 */
	public static class BankLK{
		public String maNganHang;
		public int resource;
		public int resource2;
		
		public BankLK(String maNganHang, int resource, int resource2){
			this.maNganHang = maNganHang;
			this.resource = resource;
			this.resource2 = resource2;
		}
		
		@Override
		public String toString(){
			// Serializes the three public fields to JSON with Gson.
			Gson gson = new Gson();
			return gson.toJson(this);
		}
	}

	/**
	 * editTkLk receives the chosen account, or null when the list request reports a failure code.
	 * deleteTkLk fires as soon as a delete icon is tapped.
	 */
	public interface TaiKhoanLienKetListener{
		/*
		 * Delete tai khoan lien ket
		 */
		void deleteTkLk(ObjectTaiKhoanLienKet objectTaiKhoanLienKet);
		/*
		 * Edit tai khoan lien ket
		 */
		void editTkLk(ObjectTaiKhoanLienKet objectTaiKhoanLienKet);
			
	}
}
