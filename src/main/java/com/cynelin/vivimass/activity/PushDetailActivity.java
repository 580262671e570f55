/*
 * Shows one push message in detail and lets the user act on it. initView parses the message from
 * the launching intent and calls loadChiTietTin, which fetches the server copy. On success, type
 * 16 forwards to the transaction-approval screen, and other types go to showContent, which sets up
 * the action panel and renders the text in the WebView. For bill types 2 and 4, showContent chains
 * lookups into getViDaThanhToanHoaDon, which stores resultTraCuuDinhKy and idThongBao and labels
 * btnDinhKy. That label is the state batTatThongbaoDinhky reads, after DialogInputToken has
 * supplied the credentials, to choose between cancelling and registering the periodic bill notice.
 */
package com.cynelin.vivimass.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.dialog.DialogInputToken;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.model.ObjectBatThongBaoDinhky;
import com.cynelin.vivimass.model.ObjectFomulaMess;
import com.cynelin.vivimass.model.ObjectTatThongBaoDinhky;
import com.cynelin.vivimass.model.ObjectTraCuu;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hiển thị chi tiết một thông báo đẩy.
 */
public class PushDetailActivity extends BaseActivity {

	/**
	 * Intent extra key whose value must be the JSON of an ObjectFomulaMess; initView reads the
	 * extras and the parsed object without null checks, so launching without it fails in onCreate.
	 */
	public static final String PUSH_DETAIL_TAG = "detail_push";

	private ImageView btnBack;
	private Button btnOkMuonTien, btnCancelMuonTien;
	/**
	 * Message parsed from the intent. The OK and Cancel handlers route by this object's typeShow
	 * and idShow, while showContent sets button visibility from the server's copy.
	 */
	private ObjectFomulaMess objHienTai;
	private RelativeLayout rlBack;
	private RelativeLayout rlMuonTien;
	private ProgressBar proGressBar;
	private TextView tvTieuDe;
	private String TAG = "hungkm";
	private Button btnDinhKy;
	private boolean bShowContent = false;
	private WebView webViewHienthiNoiDung;
	private int nIndexMess = -1;
	/**
	 * Filled by getViDaThanhToanHoaDon; the register branch of batTatThongbaoDinhky reads
	 * maDichVu, maKhachHang and kieuThanhToan from its result.
	 */
	private ResultTraCuuDinhKy resultTraCuuDinhKy;
	/**
	 * Subscription id from the periodic-lookup record, sent as obj.id when cancelling.
	 */
	private String idThongBao;
	/**
	 * Credentials captured by the dialog callbacks; they keep their last values across attempts
	 * because no callback clears the other field.
	 */
	private String sToken = "";
	private String sOtpConfirm = "";
	/**
	 * 0 for hardware token, 1 for SMS OTP, 2 for email OTP or an SMS code delivered through
	 * DialogInputTokenListener_LaySMS.
	 */
	private int nTypeAuthen = 0;
	private boolean isMessage = false;
	private int phanLoaiTinNhan = 0;
	private DialogInputToken dialogInputToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.giaodien_chitiet_thongbao);
		initView();
	}

	String idPush = "";

	@Override
	public void onResume() {
		super.onResume();

		VMLog.d(TAG, "onresum PushDetailActivity");
		// Runs on every resume, so opening or returning to this screen removes all of the app's
		// posted notifications, not just this message's.
		NotificationManager notificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		if (notificationManager != null)
			notificationManager.cancelAll();

	}

	/**
	 * Opens the login screen on top of this one without finishing it.
	 */
	private void showLogin() {
		VMLog.d(TAG, "showLogin in showPush");
		Intent intent = new Intent(this, LoginMainActivity.class);
		startActivity(intent);
	}

	private void initView() {
		webViewHienthiNoiDung = findViewById(R.id.view_chi_tiet_1_viec_panel_hien_thi_noi_dung);
		// JavaScript is switched on for the HTML template that showContent loads into this view.
		webViewHienthiNoiDung.getSettings().setJavaScriptEnabled(true);
		webViewHienthiNoiDung.setVerticalScrollBarEnabled(false);
		webViewHienthiNoiDung.setHorizontalScrollBarEnabled(false);
		tvTieuDe = (TextView) findViewById(R.id.tv_tieude_showpush_all);
		tvTieuDe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		rlBack = (RelativeLayout) findViewById(R.id.rl_showpush_actionbar);
		rlMuonTien = (RelativeLayout) findViewById(R.id.view_chi_tiet_1_viec_rl_muon_tien);
		btnOkMuonTien = (Button) findViewById(R.id.view_chi_tiet_1_viec_btn_ok);
		btnCancelMuonTien = (Button) findViewById(R.id.view_chi_tiet_1_viec_btn_cancel);
		btnDinhKy = (Button) findViewById(R.id.btn_dinh_ky);
		btnDinhKy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The dialog receives btnDinhKy's current label as its title text, so it reads as
				// either register or cancel.
				dialogInputToken = new DialogInputToken(PushDetailActivity.this, btnDinhKy.getText().toString(), 452);
				dialogInputToken.setListener(new DialogInputToken.DialogInputTokenListener() {
					@Override
					public void DialogInputTokenListener_token(String Token) {
						VMLog.d(TAG, "DialogInputTokenListener_token");
						sToken = Token;
						nTypeAuthen = 0;
						// Each credential callback records its type and immediately fires the
						// register or cancel request, using the id found by the earlier lookup.
						batTatThongbaoDinhky(idThongBao);
					}

					@Override
					public void DialogInputTokenListener_SMS(String Token) {
						VMLog.d(TAG, "DialogInputTokenListener_SMS");
						sOtpConfirm = Token;
						nTypeAuthen = 1;
						batTatThongbaoDinhky(idThongBao);
					}

					@Override
					public void DialogInputTokenListener_Email(String Token) {
						VMLog.d(TAG, "DialogInputTokenListener_Email");
						sOtpConfirm = Token;
						nTypeAuthen = 2;
						batTatThongbaoDinhky(idThongBao);
					}

					@Override
					public void DialogInputTokenListener_LaySMS(String smsCode) {
						// An empty or null SMS code sends nothing; the user must retry through the
						// dialog.
						if (smsCode == null || smsCode.isEmpty()) {
							isMessage = false;
						} else {
							sOtpConfirm = smsCode;
							nTypeAuthen = 2;
							batTatThongbaoDinhky(idThongBao);
						}
					}

					@Override
					public void DialogInputTokenListener_mPKI(String mPki) {

					}
				});
				dialogInputToken.show();
			}
		});
		btnOkMuonTien.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Routes by type: 1 confirms the loan message with status 1 and opens the transfer
				// screen; 2, 4 and 19 open the electricity, phone and water payment screens with
				// idShow. Every other type, including 3 and 30 whose OK button showContent labels,
				// only shows a coming-soon toast.
				if (objHienTai.aps.typeShow == 1) {
					// Fire-and-forget: the confirmation's listener ignores the response, so the
					// transfer screen opens whether or not the server accepted it.
					danhDauTinMuonTien(objHienTai, 1);
					Context context = getApplicationContext();
					Intent intent = new Intent(context, TransferMoneyActivity.class);
					intent.putExtra("tamnv_id_muon_tien", objHienTai.aps.idShow);
					startActivity(intent);
				} else {
					if (objHienTai.aps.typeShow == 2) {
						Intent intent = new Intent(PushDetailActivity.this, GiaoDienThanhToanTienDien.class);
						intent.putExtra("dev_b_idshow_tiendien", objHienTai.aps.idShow);
						startActivity(intent);
					} else if (objHienTai.aps.typeShow == 4) {
						Intent intent = new Intent(PushDetailActivity.this, GiaoDienThanhToanDienThoai.class);
						intent.putExtra("dev_idshow_tiendienthoai", objHienTai.aps.idShow);
						startActivity(intent);
					} else if (objHienTai.aps.typeShow == 19) {
						Intent intent = new Intent(PushDetailActivity.this, PaymentWaterActivity.class);
						intent.putExtra("devuser_idshow_tien_nuoc", objHienTai.aps.idShow);
						startActivity(intent);
					} else {
						Toast.makeText(PushDetailActivity.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		btnCancelMuonTien.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Status 0 marks the loan message as declined; the screen stays open and the
				// response is ignored.
				danhDauTinMuonTien(objHienTai, 0);
			}
		});
		btnBack = (ImageView) findViewById(R.id.btn_showpush_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		proGressBar = (ProgressBar) findViewById(R.id.admin_pro_1);

		String detailPush = getIntent().getExtras().getString(PUSH_DETAIL_TAG);
		Gson gson = new Gson();
		objHienTai = gson.fromJson(detailPush, ObjectFomulaMess.class);
		// Marks the local copy as read; only this in-memory object changes.
		objHienTai.aps.nTrangThai = 1;
		// Passing 0 is what makes loadChiTietTin act on the response; any other id only toggles
		// the progress bar.
		loadChiTietTin(objHienTai, 0);
	}

	private void showLoading() {
		proGressBar.setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		proGressBar.setVisibility(View.GONE);
	}

	/**
	 * Builds root + "getDetailMess?messId=" + alertId + "&id=" + account id. For alertId "A7" and
	 * id "u1" this gives "...getDetailMess?messId=A7&id=u1". An empty alertId leaves "messId="
	 * without a value, and an empty account id omits "&id=". It also sets the local status to 1
	 * before the request.
	 */
	protected void loadChiTietTin(final ObjectFomulaMess objectFomulaMess, final int id) {
		if (objectFomulaMess != null) {
			String idMess = objectFomulaMess.aps.alertId;
			objectFomulaMess.aps.status = 1;

			String sURL = NetworkRequest.INSTANCE.getURL_ROOT_PUSH() + "getDetailMess?messId=";

			if (idMess.length() > 0) {
				sURL += idMess;
			}

			if (DataFinal.accountInfor.id.length() > 0) {
				sURL += "&id=" + DataFinal.accountInfor.id;
			}

			VMLog.e(TAG, "getDetailMess : sURL : " + sURL);

			NetworkRequest.INSTANCE.callGetRequest(PushDetailActivity.this, sURL, new NetworkRequestListener() {
				@Override
				public void onSuccess(String data) {

					if (id == 0) {
						VMLog.d("hungkm", "loadChiTietTin data:" + data);
						// The choice uses the local message's type, not the server reply, so type
						// 16 skips parsing and never calls showContent.
						if (objectFomulaMess.aps.typeShow == 16) {
							hideLoading();
							Intent viewDetailTransaction = new Intent(getApplicationContext(), GiaoDienChiTietDuyetGiaoDich.class);
							viewDetailTransaction.putExtra("devkey", objHienTai.aps.idShow);
							viewDetailTransaction.putExtra("devkey_permision", true);
							viewDetailTransaction.putExtra("devkey_content", objHienTai.aps.alertContent);
							startActivity(viewDetailTransaction);
							// Finishing means Back from the approval screen skips this one.
							finish();
						} else {
							try {
								Gson gson = new Gson();
								MessResultChitietTin messResult = gson.fromJson(data, MessResultChitietTin.class);
								VMLog.d("hungkm", "loadChiTietTin messResult:" + messResult);
								// Only msgCode 1 renders content; any other code leaves the screen
								// blank without a message, while a parse exception shows the
								// load-error toast.
								if (messResult != null && messResult.msgCode == 1) {
									showContent(messResult.result);
								}
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(PushDetailActivity.this, getString(R.string.loi_lay_du_lieu), Toast.LENGTH_SHORT).show();
							}
						}
					}

				}

				@Override
				public void onError(String error) {

				}

				@Override
				public void startRequest() {

					showLoading();
				}

				@Override
				public void finishRequest() {
					hideLoading();
				}
			});

		}
	}

	/**
	 * The URL is filled by String.format. For alertId "A7" and status 1 it gives
	 * "...confirmLoanMessage?idMess=A7&statusShow=1". Every listener method is empty, so neither
	 * success nor failure is reported.
	 */
	protected void danhDauTinMuonTien(final ObjectFomulaMess objectFomulaMess, final int status) {
		if (objectFomulaMess != null) {
			String sURL = NetworkRequest.INSTANCE.getURL_ROOT_PUSH() + "confirmLoanMessage?idMess=%s&statusShow=%s";

			sURL = String.format(sURL, objectFomulaMess.aps.alertId, String
					.valueOf(status));
			VMLog.e(TAG, "danhDauTinMuonTien : sURL : " + sURL);
			NetworkRequest.INSTANCE.callGetRequest(PushDetailActivity.this, sURL, new NetworkRequestListener() {

				@Override
				public void startRequest() {

				}

				@Override
				public void onSuccess(String data) {

				}

				@Override
				public void onError(String error) {

				}

				@Override
				public void finishRequest() {

				}
			});

		}
	}

	/**
	 * Uses the server's copy of the message; its typeShow and statusShow decide which action
	 * buttons appear before the body is rendered.
	 */
	private void showContent(ObjectFomulaMess obj) {
		VMLog.e(TAG, "idShow : obj : " + obj.aps.idShow);
		VMLog.e(TAG, "typeShow : obj : " + obj.aps.typeShow);
		VMLog.e(TAG, "statusShow : obj statusShow : " + obj.aps.statusShow);
		Log.d("hungkm", "TienIch.bCaNhan: " + TienIch.bCaNhan);
		if (obj.aps.typeShow == 1) {
			btnOkMuonTien.setText(getString(R.string.ok));
			rlMuonTien.setVisibility(View.VISIBLE);
			if (obj.aps.statusShow == 0) {
				/**
				 * statusShow = 0: chỉ hiển thị nút đồng ý.
				 */
				btnOkMuonTien.setVisibility(View.VISIBLE);
				btnCancelMuonTien.setVisibility(View.GONE);
			} else if (obj.aps.statusShow <= 0) {
				/**
				 * mặc định chấp thuận,hủy bỏ hiển thị.
				 */
				btnOkMuonTien.setVisibility(View.VISIBLE);
				btnCancelMuonTien.setVisibility(View.VISIBLE);
			} else {
				/**
				 * mặc định ẩn hết.
				 */
				btnCancelMuonTien.setVisibility(View.GONE);
				btnOkMuonTien.setVisibility(View.GONE);
			}
		} else if (obj.aps.typeShow == 2) {
			rlMuonTien.setVisibility(View.VISIBLE);
			btnOkMuonTien.setText(getString(R.string.thanh_toan));
			btnCancelMuonTien.setVisibility(View.GONE);
			btnOkMuonTien.setVisibility(View.VISIBLE);
			if (obj.aps.idShow == null || obj.aps.idShow.isEmpty()) {
				rlMuonTien.setVisibility(View.GONE);
			}
		} else if (obj.aps.typeShow == 19) {
			rlMuonTien.setVisibility(View.VISIBLE);
			btnOkMuonTien.setText(getString(R.string.thanh_toan));
			btnCancelMuonTien.setVisibility(View.GONE);
			btnOkMuonTien.setVisibility(View.VISIBLE);
			if (obj.aps.statusShow == -1) {
				rlMuonTien.setVisibility(View.GONE);
			}
		} else if (obj.aps.typeShow == 30) {
			rlMuonTien.setVisibility(View.VISIBLE);
			btnOkMuonTien.setText(getString(R.string.thanh_toan));
			btnCancelMuonTien.setText(getString(R.string.barcode_cancel));
			if (obj.aps.statusShow <= 0) {
				rlMuonTien.setVisibility(View.GONE);
			}
		} else if (obj.aps.typeShow == 3) {
			rlMuonTien.setVisibility(View.VISIBLE);
			if (obj.aps.statusShow <= 0) {
				rlMuonTien.setVisibility(View.GONE);
			}
			btnCancelMuonTien.setVisibility(View.GONE);
			btnOkMuonTien.setVisibility(View.VISIBLE);
			btnOkMuonTien.setText(getString(R.string.tang_qua));
		} else if (obj.aps.typeShow == 4) {
			// idShow is split on "_" and the third part must be a positive number. For
			// "x_123_5000" the parts are "x", "123" and "5000", so the pay panel shows. Otherwise
			// the panel keeps its current visibility.
			String[] splitTypeShow = obj.aps.idShow == null ? new String[0] : obj.aps.idShow.split("_");
			if (splitTypeShow.length > 2 && splitTypeShow[2].toString().trim().length() > 0 && Integer.parseInt(splitTypeShow[2]) > 0) {
				rlMuonTien.setVisibility(View.VISIBLE);
				btnOkMuonTien.setText(getString(R.string.thanh_toan));
				btnCancelMuonTien.setVisibility(View.GONE);
				btnOkMuonTien.setVisibility(View.VISIBLE);
				if (obj.aps.idShow == null || obj.aps.idShow.isEmpty()) {
					rlMuonTien.setVisibility(View.GONE);
				}
			}
		} else {
			rlMuonTien.setVisibility(View.GONE);
		}

		String content = obj.aps.alertContent;
		// HTML ignores raw line breaks, so each newline becomes <br/> to keep the message's
		// layout.
		if (content.contains("\n")) {
			content = content.replace("\n", "<br/>");
		}
		bShowContent = true;
		VMLog.e(TAG, "noi dung hien thi:" + content);
		InputStream is = null;
		try {
			is = getAssets().open("gioithieu/content_chungthu.html");
			int size = 0;
			size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			String text = new String(buffer);

			text = text.replace("detail_content", content);
			VMLog.e(TAG, "detail_content: " + text);
			webViewHienthiNoiDung.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		VMLog.d(TAG, "typeshow : " + obj.aps.typeShow);
		// The customer code comes from idShow: with "_" it is the second segment ("x_123_5000"
		// gives "123"). Without "_", idShow is treated as a transaction code and looked up first
		// to get maKhachHang.
		if ((obj.aps.typeShow == 2 || obj.aps.typeShow == 4) && obj.aps.idShow != null) {
			if (obj.aps.idShow.contains("_")) {
				getViDaThanhToanHoaDon(obj.aps.idShow.split("_")[1]);
			} else {
				String sURL = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/billing/getChiTietThongTinTraCuuHoaDon?maGiaoDich=" + obj.aps.idShow;
				NetworkRequest.INSTANCE.callGetRequest(this, sURL, new NetworkRequestListener() {
					@Override
					public void startRequest() {

					}

					@Override
					public void onSuccess(String data) {
						try {
							Gson gson = new Gson();
							// This local obj shadows the method parameter; only the lookup's
							// result.maKhachHang is passed on, and any parse failure stops the
							// chain silently.
							ObjectTraCuu obj = gson.fromJson(data.toString(), ObjectTraCuu.class);
							VMLog.d(TAG, "layChiTietMaHoaDon :ObjectTraCuu : " + obj.toString());
							getViDaThanhToanHoaDon(obj.result.maKhachHang);

						} catch (Exception e) {

						}
					}

					@Override
					public void onError(String error) {

					}

					@Override
					public void finishRequest() {

					}
				});
			}
		}
	}

	/**
	 * Asks for the periodic-notice record of one customer code, using the current session and
	 * wallet id. The reply is stored for batTatThongbaoDinhky. The button is shown only for
	 * service codes 1, 2 and 3, and is labelled "cancel" when trangThai is 1 and "register"
	 * otherwise.
	 */
	void getViDaThanhToanHoaDon(String maKhachHang) {
		String sURL = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/thongBaoThanhToanHoaDon/getChiTiet?session="
				+ DataFinal.accountInfor.secssion + "&idVi=" + DataFinal.accountInfor.id + "&maKhachHang=" + maKhachHang;
		NetworkRequest.INSTANCE.callGetRequest(this, sURL, new NetworkRequestListener() {
			@Override
			public void startRequest() {

			}

			@Override
			public void onSuccess(String data) {
				try {
					Gson gson = new Gson();
					resultTraCuuDinhKy = gson.fromJson(data.toString(), ResultTraCuuDinhKy.class);
					VMLog.d(TAG, "getViDaThanhToanHoadon : " + resultTraCuuDinhKy.toString());
					idThongBao = resultTraCuuDinhKy.result.id;
					if (resultTraCuuDinhKy.result.maDichVu == 1 || resultTraCuuDinhKy.result.maDichVu == 2 || resultTraCuuDinhKy.result.maDichVu == 3) {
						btnDinhKy.setVisibility(View.VISIBLE);
						if (resultTraCuuDinhKy.result.trangThai == 1) {
							btnDinhKy.setText(getString(R.string.bo_tra_cuu_dinh_ky));
						} else {
							btnDinhKy.setText(getString(R.string.tra_cuu_dinh_ky));
						}
					}
				} catch (Exception e) {
					// If the reply does not fit ResultTraCuuDinhKy, it is parsed as a plain
					// MessResult and discarded, so the button stays as it was.
					try {
						Gson gson = new Gson();
						MessResult result = gson.fromJson(data.toString(), MessResult.class);
					} catch (Exception e2) {
					}
				}
			}

			@Override
			public void onError(String error) {

			}

			@Override
			public void finishRequest() {

			}
		});
	}

	/**
	 * Resets the display flags and hides the action panel and periodic button; the WebView content
	 * and stored lookup are left as they are.
	 */
	public void taoLaiView() {
		bShowContent = false;
		nIndexMess = -1;
		rlMuonTien.setVisibility(View.GONE);
		btnDinhKy.setVisibility(View.GONE);
	}

	/**
	 * Gson shape of the getDetailMess reply; msgCode 1 means result holds the message to display.
	 */
	public class MessResultChitietTin {
		public int msgCode;
		public String msgContent;
		public ObjectFomulaMess result;

		@Override
		public String toString() {
			Gson gson = new Gson();
			return gson.toJson(this);
		}
	}

	/**
	 * The mode is chosen by comparing btnDinhKy's label with the "cancel periodic" string: equal
	 * sends reject, anything else sends reg. A success flips the label, so the next press does the
	 * opposite. The parameter shadows the field of the same name.
	 */
	public void batTatThongbaoDinhky(String idThongBao) {
		if (btnDinhKy.getText().equals(getString(R.string.bo_tra_cuu_dinh_ky))) {
			ObjectTatThongBaoDinhky obj = new ObjectTatThongBaoDinhky();
			obj.id = idThongBao;
			obj.user = DataFinal.accountInfor.id;
			// Personal accounts send the account id as user; other accounts send walletLogin
			// instead.
			if (!TienIch.bCaNhan) {
				obj.user = DataFinal.accountInfor.walletLogin;
			}
			obj.session = DataFinal.accountInfor.secssion;
			obj.appId = GMCUtil.APP_ID;
			obj.VMApp = 1;
			obj.token = sToken;
			obj.otpConfirm = sOtpConfirm;
			obj.typeAuthenticate = nTypeAuthen;
			// The request object's toString() text is the POST body.
			NetworkRequest.INSTANCE.callPostRequest(PushDetailActivity.this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/thongBaoThanhToanHoaDon/reject",
					obj.toString(), new NetworkRequestListener() {

				@Override
				public void startRequest() {
					showLoading();
				}

				@Override
				public void onSuccess(String data) {
					Gson gson = new Gson();
					MessResult result = gson.fromJson(data.toString(), MessResult.class);
					// The server's message is shown whatever the code; only msgCode 1 changes the
					// label.
					showAlertDialog(null, result.msgContent);
					if (result.msgCode == 1) {
						btnDinhKy.setText(getString(R.string.tra_cuu_dinh_ky));
					}
					VMLog.d(TAG, "tatThongBaoDinhky : " + data.toString());
				}

				@Override
				public void onError(String error) {
				}

				@Override
				public void finishRequest() {
					hideLoading();
				}
			});
		} else {
			ObjectBatThongBaoDinhky obj = new ObjectBatThongBaoDinhky();
			obj.user = DataFinal.accountInfor.id;
			if (!TienIch.bCaNhan) {
				obj.user = DataFinal.accountInfor.walletLogin;
			}
			// resultTraCuuDinhKy must already hold a lookup; btnDinhKy is made visible only in the
			// callback that stores it.
			obj.maDichVu = resultTraCuuDinhKy.result.maDichVu;
			obj.maKhachHang = resultTraCuuDinhKy.result.maKhachHang;
			obj.kieuThanhToan = resultTraCuuDinhKy.result.kieuThanhToan;
			obj.appId = GMCUtil.APP_ID;
			obj.VMApp = 1;
			obj.token = sToken;
			obj.otpConfirm = sOtpConfirm;
			obj.typeAuthenticate = nTypeAuthen;
			NetworkRequest.INSTANCE.callPostRequest(PushDetailActivity.this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/thongBaoThanhToanHoaDon/reg",
					obj.toString(), new NetworkRequestListener() {
				@Override
				public void startRequest() {
					showLoading();
				}

				@Override
				public void onSuccess(String data) {
					Gson gson = new Gson();
					MessResult result = gson.fromJson(data.toString(), MessResult.class);
					showAlertDialog(null, result.msgContent);
					if (result.msgCode == 1) {
						btnDinhKy.setText(getString(R.string.bo_tra_cuu_dinh_ky));
					}
					VMLog.d(TAG, "tatThongBaoDinhky : " + data.toString());
				}

				@Override
				public void onError(String error) {

				}

				@Override
				public void finishRequest() {
					hideLoading();
				}
			});
		}
	}

	/**
	 * Gson shape of the getChiTiet reply; result carries the single subscription record.
	 */
	public class ResultTraCuuDinhKy {
		public int msgCode;
		public String msgContent;
		public ObjectTraCuuDinhKy result;
		public int total;
		public int total2;
		public double totalMoney;

		@Override
		public String toString() {
			Gson gson = new Gson();
			return gson.toJson(this);
		}
	}

	/**
	 * Periodic-notice record. id becomes idThongBao, maDichVu decides whether the button appears,
	 * and trangThai 1 selects the cancel label. maKhachHang and kieuThanhToan are copied into a
	 * registration.
	 */
	public class ObjectTraCuuDinhKy {
		public int VMApp;
		public String id;
		public int kieuThanhToan;
		public int maDichVu;
		public String maKhachHang;
		public long time;
		public String user;
		public int trangThai;
		public int typeAuthenticate;

		@Override
		public String toString() {
			Gson gson = new Gson();
			return gson.toJson(this);
		}
	}
}
