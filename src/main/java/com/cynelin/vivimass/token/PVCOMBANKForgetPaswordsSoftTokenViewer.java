/*
 * Runs the soft-token PIN reset as a two-step panel inside a RelativeLayout. fogetPasswords checks
 * the phone and a six-digit PIN, then requests forgetPassSoftToken and keeps the returned
 * seedStart. It then hides the info panel and shows the OTP panel. The typed code goes through
 * handlerSms, which decrypts seedStart into SeedGoc, derives an OTP with GenOtp and sends it to
 * confirmOTP. On success the stored seed files are rewritten under the new PIN, either directly or
 * after mergeSoDienThoai for fb_/gg_ phones. The listener then hears the outcome.
 */
package com.cynelin.vivimass.token;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.Animation;
import com.cynelin.vivimass.common.Constants;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.ResourceUtils;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.model.IbObject;
import com.cynelin.vivimass.model.RootMessResult;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.widget.EditTextEx;

/**
 * The context must be a BaseActivity, because the loading screen and alert dialog are reached by
 * casting it.
 */
public class PVCOMBANKForgetPaswordsSoftTokenViewer extends RelativeLayout {
	
	public static final String TAG = "PVCOMBANKForgetPaswordsSoftTokenViewer";
	Activity context;
	PVCOMBANKForgetPaswordsSoftTokenViewerListner listener;
	Button btnDone;
	LinearLayout llMain,llActive;
	EditTextEx edtPhonenumber;
	EditTextEx edtCodeActive;
	EditText edtNewPin;
	/**
	 * Filled from the first response's result and decrypted later with the user's code. It stays
	 * empty until the first request returns msgCode 1.
	 */
	private String seedStart = "";
	/**
	 * This default is replaced in init by ManageSeed.getRandomYes(). The final value is stored by
	 * ManageSeed.taoFileLuuTruKeyFP, and SeedGoc is also encrypted under it.
	 */
	String sKeyFP = "1000";
	Button btnActiveDone;
	/**
	 * Set once the OTP is confirmed. From then on fogetPasswords returns at once, so a second
	 * reset cannot start from this view.
	 */
	boolean resend=false;
	/**
	 * Assigned inside handlerSms from the decrypted seed. confirmOTP and mergeSoDienThoai read it
	 * when they rewrite the seed files, so it must be set before either succeeds.
	 */
	private String SeedGoc;
	/**
	 * Guards handlerSms against a second submission while a confirmation is in flight. The success
	 * or error callbacks of confirmOTP and the success callback of mergeSoDienThoai reset it.
	 */
	private boolean start=false;

	private static final int REQ_USER_CONSENT = 200;


	/**
	 * Gets true after the seed files have been rewritten. It gets false when a success response
	 * throws while being parsed or stored.
	 */
	public interface PVCOMBANKForgetPaswordsSoftTokenViewerListner {
		void onForgetPasswordFinished(boolean b);
	}

	public PVCOMBANKForgetPaswordsSoftTokenViewer(Activity context, PVCOMBANKForgetPaswordsSoftTokenViewerListner listener) {
		super(context);
		this.context = context;
        this.listener = listener;
		init();
	}
	/**
	 * Only fills the OTP field and does not submit it. A null value leaves the field unchanged.
	 */
	public void setEdtCodeActive(String sms){
		if(sms!=null){
			edtCodeActive.setText(sms);
		}
	}
	public void init() {
		setBackgroundResource(android.R.color.transparent);
		// Each new viewer draws a fresh key, so the key written with the new PIN belongs to this
		// instance.
		sKeyFP = String.valueOf(ManageSeed.getRandomYes());
		inflate(context, R.layout.soft_token_foget_passwords_viewer, this);
		edtPhonenumber = (EditTextEx) findViewById(R.id.edtPhonenumber);
		// When logged in, the stored token phone is prefilled. Any exception while reading it is
		// swallowed and leaves the field as inflated.
		if(Constants.isLogined){
			try {
				edtPhonenumber.setText(DataFinal.accountInfor.phoneToken);
			}catch (Exception e){

			}
		}else {
			edtPhonenumber.setVisibility(View.VISIBLE);
		}	
		llMain = (LinearLayout) findViewById(R.id.forget_pass_ll_info);
		llActive = (LinearLayout) findViewById(R.id.forget_pass_token_ll_active);
		// The OTP panel stays hidden until the first request succeeds.
		llActive.setVisibility(View.GONE);
		edtCodeActive =  findViewById(R.id.forget_pass_token_ll_active_edt_otp);
		edtNewPin = (EditText) findViewById(R.id.edtNewPin);
		btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				fogetPasswords();
			}
		});
		edtNewPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				VMLog.d("devuser","onEditorAction actionId: "+actionId);
				// Only IME_ACTION_NEXT on the PIN field submits. Returning false lets the keyboard
				// keep its default handling.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					fogetPasswords();
				}
				return false;
			}
		});
        edtCodeActive.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				VMLog.d("devuser","onEditorAction actionId: "+actionId);
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                	// Holds the same rule as the confirm button: fewer than six trimmed characters
                	// shows an error and nothing is sent.
                	if (edtCodeActive.getText().toString().trim().length() < 6) {
            		    edtCodeActive.setError(context.getString(R.string.nhap_otp_dung_dinh_dang));
						return false;
            		}

            		if (edtCodeActive.validate()) {
            		    // The prefix is added so that handlerSms takes its prefix branch and
            		    // strips it off again.
            		    handlerSms("Ma OTP thay doi mat khau Token:" + edtCodeActive.getText().toString().trim());
            		}
                }
                return false;
            }
        });

        btnActiveDone = (Button) findViewById(R.id.forget_pass_token_ll_active_btnDone);
        btnActiveDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edtCodeActive.getText().toString().trim().length() < 6) {
                    edtCodeActive.setError(context.getString(R.string.nhap_otp_dung_dinh_dang));
                    return;
                }

                if (edtCodeActive.validate()) {
                        handlerSms("Ma OTP thay doi mat khau Token:" + edtCodeActive.getText().toString().trim());
                }
            }
        });
        // Posting delays the focus and keyboard request until the view has been attached to the
        // window.
        edtNewPin.post(new Runnable() {
            @Override
            public void run() {
                showKeyBoardTOken();
            }
        });
	}

	public void showKeyBoardTOken() {
		edtNewPin.requestFocus();
		InputMethodManager imgr = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imgr.showSoftInput(edtNewPin, InputMethodManager.SHOW_IMPLICIT);
	}
	public void showKeyBoardTOken2() {
		edtCodeActive.requestFocus();
		InputMethodManager imgr = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imgr.showSoftInput(edtCodeActive, InputMethodManager.SHOW_IMPLICIT);
	}

	

	/**
	 * Returns at once after a confirmed reset. Otherwise it sends nothing unless checkInput
	 * passes.
	 */
	public void fogetPasswords() {
		if(resend){
			return;
		}
		String sPranses=edtNewPin.getText().toString();
		String sPhone=edtPhonenumber.getText().toString();
		if (!checkInput()) {
			return;
		}		
		// The phone text is concatenated into the query string as typed.
		NetworkRequest.INSTANCE.callGetRequest(context, NetworkRequest.INSTANCE.getROOT_URL_TOKEN() +"forgetPassSoftToken?phone="+edtPhonenumber.getText().toString(),new NetworkRequestListener() {
			@Override
			public void onSuccess(String data) {
				try {
					RootMessResult rootMessResult=new Gson().fromJson(data, RootMessResult.class);
					if(rootMessResult!=null){
						// For any msgCode other than 1, the info panel simply stays on screen.
						// Parse errors are only printed.
						if (rootMessResult.msgCode==1) {
							seedStart=rootMessResult.result.toString();
							VMLog.e(TAG, "seedStart received");
							// The panels swap and the keyboard moves to the OTP field, ready for
							// the second step.
							if(llMain != null && llActive != null) {
								llMain.setVisibility(View.GONE);
								llActive.setVisibility(View.VISIBLE);
								showKeyBoardTOken2();
							}
							Toast.makeText(context, String.format(context.getString(R.string.otp_forget_vitoken),edtPhonenumber.getText().toString()), Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String error) {
				// Asks the user to try again; the OTP panel stays hidden.
				Toast.makeText(context,"Vui lòng thực hiện lại",Toast.LENGTH_LONG).show();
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

	/**
	 * Both checks always run, so errors can show on both fields at once. An empty PIN also fails
	 * the length check, so the invalid-PIN error replaces the enter-PIN error. "12345" fails,
	 * "123456" passes.
	 */
	boolean checkInput() {
		String s1 = edtNewPin.getText().toString();
		boolean temp = edtPhonenumber.validate();
		boolean b = true;
		edtNewPin.setError(null);
		if (s1.length() == 0) {
			Animation.shake(context, edtNewPin);
			edtNewPin.setError(context.getString(R.string.vitoken_reg_enter_new_pin));
			b = false;
		} 
		if(s1.length()!=6){
			Animation.shake(context, edtNewPin);
			edtNewPin.setError(context.getString(R.string.vitoken_pin_invalid));
			b = false;
		}
		return temp && b;
	}
	private void showLoadingScreen() {
		((BaseActivity) context).showLoadingScreen();
	}

	private void hideLoadingScreen() {
		((BaseActivity) context).hideLoadingScreen();
	}

	/**
	 * Only IbObject data produces a toast. Any other type, or null, is ignored.
	 */
	private void handleErr(Object data) {
		if (data == null) {
			return;
		}
		if (data instanceof IbObject) {
			IbObject ibObject = (IbObject) data;
			String message = ResourceUtils.getErrDescription(ibObject.msg.msgCode, context);
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Codes are matched as substrings. Text containing "203714" shows the wait message, "203713"
	 * or "203715" shows the invalid-OTP message, and anything else opens an alert holding the raw
	 * code.
	 */
	public void handleMessErr(Object data) {
		VMLog.e(TAG, "loi!!!");
		if (data == null) {
			return;
		}
		IbObject ibObject = (IbObject) data;
		if (ibObject.msg.msgCode.contains("203714")) {
			Toast.makeText(context, R.string.send_otp_success_wait_process, Toast.LENGTH_LONG).show();
		} else if (ibObject.msg.msgCode.contains("203715") || ibObject.msg.msgCode.contains("203713")) {
			Toast.makeText(context, R.string.otp_invalidate, Toast.LENGTH_LONG).show();
		} else {
			((BaseActivity) context).showAlertDialog(null, ibObject.msg.msgCode);
		}
	}


	/**
	 * temp is the OTP made by GenOtp from SeedGoc, not the code the user typed.
	 */
	private void confirmOTP(String temp) {
		VMLog.e(TAG, "confirmOTP");
		NetworkRequest.INSTANCE.callGetRequest(context, NetworkRequest.INSTANCE.getROOT_URL_TOKEN() +"confirmOTPForgetPassSoftToken?phone="+edtPhonenumber.getText().toString()+"&otp="+temp,new NetworkRequestListener() {
			@Override
			public void onSuccess(String data) {
				// Clears the reentry guard before anything else, so a rejected OTP can be
				// submitted again.
				start=false;
				try {
					RootMessResult rootMessResult = new Gson().fromJson(data, RootMessResult.class);
					if (rootMessResult != null) {
						if (rootMessResult.msgCode == 1) {
							resend=true;
							hideLoadingScreen();
							String sPhone=edtPhonenumber.getText().toString();
							// Phones starting with fb_ or gg_ go through mergeSoDienThoai first,
							// which does the file rewrite itself if it succeeds.
							if(sPhone.startsWith("fb_")||sPhone.startsWith("gg_")){
								mergeSoDienThoai();
							}else{
								// The old files are deleted before the new ones are written.
								ManageSeed.deleteFileNhanDangSeed(context);
								ManageSeed.deleteFileNhanDangPass(context);
								ManageSeed.deleteFileKeyFP(context);

								// Two encryptions of SeedGoc are stored: one under the new PIN and
								// one under sKeyFP. sKeyFP itself is stored as well.
								String sSeedToSinhoTP = Encoding.encrypSeedByPin(SeedGoc, edtNewPin.getText().toString());
								String s = Encoding.encrypSeedByPin(SeedGoc, sKeyFP);
								ManageSeed.taoFileNhanDangSeed(sSeedToSinhoTP, context);
								ManageSeed.TaoFileNhanDangPass(s, context);
								ManageSeed.taoFileLuuTruKeyFP(sKeyFP, context);
								Toast.makeText(context, context.getString(R.string.change_password_vitoken_success), Toast.LENGTH_LONG).show();
								if (listener != null) {
									listener.onForgetPasswordFinished(true);
								}
							}
						}else{
							// The OTP was rejected. start is already cleared, and the next
							// submission decrypts SeedGoc again from the new code.
							hideLoadingScreen();
							Toast.makeText(context, context.getString(R.string.title_otp_sai_thl), Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					// Any throw while parsing or writing files reports false to the listener after
					// the retry toast.
					hideLoadingScreen();
					e.printStackTrace();
					Toast.makeText(context,"Vui lòng thực hiện lại",Toast.LENGTH_LONG).show();
					if (listener != null) {
						listener.onForgetPasswordFinished(false);
					}
				}
			}

			@Override
			public void onError(String error) {
				// allow the user to submit the code again
				start=false;
				Toast.makeText(context,"Vui lòng thực hiện lại",Toast.LENGTH_LONG).show();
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

	/**
	 * Sends the logged-in token phone as oldPhone, the typed phone as newPhone and the account
	 * phone as id. It then writes the seed files the same way as confirmOTP.
	 */
	private void mergeSoDienThoai() {
		NetworkRequest.INSTANCE.callGetRequest(context, NetworkRequest.INSTANCE.getROOT_URL_TOKEN() +"DoiSoDienThoaiTokenWithOtherApp?oldPhone="+ DataFinal.accountInfor.phoneToken+"&newPhone="+ edtPhonenumber.getText().toString()+"&id="+DataFinal.accountInfor.phone,new NetworkRequestListener() {
			@Override
			public void onSuccess(String data) {
				start=false;
				try {
					RootMessResult rootMessResult = new Gson().fromJson(data, RootMessResult.class);
					if (rootMessResult != null) {
						if ( rootMessResult.msgCode == 1) {
							ManageSeed.deleteFileNhanDangSeed(context);
							ManageSeed.deleteFileNhanDangPass(context);
							ManageSeed.deleteFileKeyFP(context);

							String sSeedToSinhoTP = Encoding.encrypSeedByPin(SeedGoc, edtNewPin.getText().toString());
							String s = Encoding.encrypSeedByPin(SeedGoc, sKeyFP);
							ManageSeed.taoFileNhanDangSeed(sSeedToSinhoTP, context);
							ManageSeed.TaoFileNhanDangPass(s, context);
							ManageSeed.taoFileLuuTruKeyFP(sKeyFP, context);
							Toast.makeText(context, context.getString(R.string.change_password_vitoken_success), Toast.LENGTH_LONG).show();
							if (listener != null) {
								listener.onForgetPasswordFinished(true);
							}
						}else{
							Toast.makeText(context, context.getString(R.string.title_otp_sai_thl), Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context,"Vui lòng thực hiện lại",Toast.LENGTH_LONG).show();
					if (listener != null) {
						listener.onForgetPasswordFinished(false);
					}
				}
			}

			@Override
			public void onError(String error) {
				// A network error here shows the wrong-OTP message and leaves start as confirmOTP
				// left it.
				Toast.makeText(context,context.getString(R.string.title_otp_sai_thl),Toast.LENGTH_LONG).show();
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


	/**
	 * start is set before the null check, so a null message also leaves the guard set.
	 */
	public void handlerSms(String sms) {
		if (start){
			return;
		}
		start=true;
		VMLog.e(TAG, "handlerSms");
		if (sms == null) {
			VMLog.e(TAG, "handlerSms : sms == null");
			return;
		}
		// Every occurrence of the prefix is removed, so "Ma OTP thay doi mat khau Token:123456"
		// gives the code "123456".
		if (sms.contains("Ma OTP thay doi mat khau Token:")) {
			String code = sms.replace("Ma OTP thay doi mat khau Token:", "");
			VMLog.e(TAG, "handlerSms : otp received");
			// SeedGoc is assigned inside the call's argument, so it holds the decrypted seed even
			// if getOTP throws.
			String otp = GenOtp.getOTP("",SeedGoc = Encoding.decrypSeedByPin(seedStart, code));
			VMLog.e(TAG, "handlerSms : otp generated for confirm");
			if (edtCodeActive != null)
				edtCodeActive.setText(code);
			confirmOTP(otp);
		} else {
			// A message without the prefix is used whole as the decryption code.
			VMLog.e(TAG, "handlerSms2 : otp received");
			String otp = GenOtp.getOTP("",SeedGoc = Encoding.decrypSeedByPin(seedStart, sms));
			VMLog.e(TAG, "handlerSms : otp generated for confirm");
			if (edtCodeActive != null)
				edtCodeActive.setText(sms);
			confirmOTP(otp);
		}
	}

}
