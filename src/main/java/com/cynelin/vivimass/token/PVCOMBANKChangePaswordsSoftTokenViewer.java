/*
 * Lets a user change the PIN that protects the stored soft-token seed. After checkInput passes,
 * changePasswords decodes the seed with the old PIN, computes a current code and sends it with the
 * phone number to the token server's getAuth endpoint. Decoding never fails on a wrong PIN, so the
 * server's msgCode 1 is what confirms the old PIN. The seed file, the second seed file and the key
 * file are then rewritten: the seed under the new PIN, the seed under sKeyFP, and sKeyFP itself.
 * handlerSms applies the same rewrite when an SMS reply reports success.
 */
package com.cynelin.vivimass.token;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.Animation;
import com.cynelin.vivimass.common.Constants;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.model.RootMessResult;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.widget.EditTextEx;

public class PVCOMBANKChangePaswordsSoftTokenViewer extends RelativeLayout {

	/**
	 * Must be a BaseActivity, because the loading-screen helpers cast it to one.
	 */
	Activity context;
	PVCOMBANKChangePaswordsSoftTokenViewerListner listener;
	EditText edtOldPin,edtNewPin,edtRePin;
	EditTextEx edtPhonenumber;
	Button btnDone;
	public static final String TAG = "PVCOMBANKChangePaswordsSoftTokenViewer";

	public PVCOMBANKChangePaswordsSoftTokenViewer(Activity context,
                                                  PVCOMBANKChangePaswordsSoftTokenViewerListner listener) {
		super(context);
		this.context = context;
		this.listener = listener;
		init();
	}

	/**
	 * Replaced in init with the value of ManageSeed.getRandomYes. That value becomes the key under
	 * which the seed's second copy is stored.
	 */
	String sKeyFP = "1000";
	public void init(){
		sKeyFP = String.valueOf(ManageSeed.getRandomYes());
		View.inflate(context, R.layout.pvcombank_change_password_soft_token_viewer, this);
		edtPhonenumber = (EditTextEx) findViewById(R.id.edtPhonenumber);
		// Fills the phone field only when logged in. A NumberFormatException leaves the field as
		// it was.
		if (Constants.isLogined)
		{
            try {
                edtPhonenumber.setText(DataFinal.accountInfor.phoneToken);
            } catch (NumberFormatException e) {
            }
		}

		edtOldPin = (EditText) findViewById(R.id.edtOldPin);
		edtNewPin = (EditText) findViewById(R.id.edtNewPin);
		edtRePin = (EditText) findViewById(R.id.edtRePin);


		btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				changePasswords();
			}
		});
	}

	public void changePasswords(){
		if (!checkInput()) return;
		// The seed is decoded with the old PIN before the request. The callback then reuses this
		// value to write the new files.
		String seed = GenOtp.getSeed(edtOldPin.getText().toString(), context);
		VMLog.e(TAG,"seed loaded");
		String otp = GenOtp.getOTP("", seed);
		// The query is built by plain concatenation, with tokenType fixed at 1. The OTP is
		// computed with no signature seed and the 30-second step.
		NetworkRequest.INSTANCE.callGetRequest(this.context, NetworkRequest.INSTANCE.getROOT_URL_TOKEN()+"getAuth?phone="+ edtPhonenumber.getText().toString()+"&otp="+otp+"&tokenType="+1, new NetworkRequestListener() {
			@Override
			public void onError(String result) {
				Toast.makeText(context, context.getString(R.string.title_yc_kiem_tra_mang), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(String result) {
				try
				{

					Gson gson = new Gson();
					RootMessResult object = gson.fromJson(result,
							RootMessResult.class);
					if (object != null) {
						if (object.msgCode == 1)
						{
							// All three files are deleted before new ones are written, so no copy
							// under the old PIN or old key remains.
							ManageSeed.deleteFileNhanDangSeed(context);
							ManageSeed.deleteFileNhanDangPass(context);
							ManageSeed.deleteFileKeyFP(context);
							// The new PIN is read from its field when the response arrives, not
							// when the request was sent.
							String seedNew =  Encoding.encrypSeedByPin(seed,edtNewPin.getText().toString());
							String seedFP =  Encoding.encrypSeedByPin(seed,sKeyFP);
							ManageSeed.taoFileNhanDangSeed(seedNew,context);
							ManageSeed.TaoFileNhanDangPass(seedFP,context);
							ManageSeed.taoFileLuuTruKeyFP(sKeyFP,context);
							Toast.makeText(context, context.getString(R.string.change_password_vitoken_success), Toast.LENGTH_SHORT).show();
							if (listener != null) listener.onChangePasswordFinished(true);
						}
						else
							Toast.makeText(context, object.msgContent, Toast.LENGTH_SHORT).show();
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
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
	 * Runs every check without stopping, so each invalid field shows its error at the same time.
	 * Every PIN must be exactly six characters. An empty PIN first gets its "enter" message, and
	 * the length check then replaces it with vitoken_pin_invalid, since the last setError call
	 * wins.
	 */
	boolean checkInput(){
		boolean check = true;
		String OldPin = edtOldPin.getText().toString();
		String NewPin = edtNewPin.getText().toString();
		String RePin = edtRePin.getText().toString();
		if (!edtPhonenumber.validate())	check = false;
		// Clears errors from an earlier attempt so that a corrected field loses its old message.
		edtOldPin.setError(null);
		edtRePin.setError(null);
		edtNewPin.setError(null);
		if (OldPin.length() == 0){
			Animation.shake(context, edtOldPin);
			edtOldPin.setError(context.getString(R.string.vitoken_reg_enter_old_pin));
			check = false;
		}
		if (OldPin.length() != 6) {
			Animation.shake(context, edtOldPin);
			edtOldPin.setError(context.getString(R.string.vitoken_pin_invalid));
			check = false;
		}


		if (NewPin.length() == 0){
			Animation.shake(context, edtNewPin);
			edtNewPin.setError(context.getString(R.string.vitoken_reg_enter_new_pin));
			check = false;
		}
		if (RePin.length() == 0){
			Animation.shake(context, edtRePin);
			edtRePin.setError(context.getString(R.string.vitoken_reg_enter_new_repin));
			check = false;
		}

		if (NewPin.length() != 6){
			Animation.shake(context, edtNewPin);
			edtNewPin.setError(context.getString(R.string.vitoken_pin_invalid));
			check = false;
		}
		if (RePin.length() != 6){
			Animation.shake(context, edtRePin);
			edtRePin.setError(context.getString(R.string.vitoken_pin_invalid));
			check = false;
		}

		// Compared only when both fields are non-empty, since the empty cases are already reported
		// above.
		if (NewPin.length() > 0 && RePin.length() > 0 && NewPin.compareTo(RePin) != 0) {
			edtRePin.setError(context.getString(R.string.title_sai_mk_nhap_lai));
			Animation.shake(context, edtRePin);
			check = false;
		}
		return check;
	}

	private void showLoadingScreen() {
		((BaseActivity) context).showLoadingScreen();
	}

	private void hideLoadingScreen() {
		((BaseActivity) context).hideLoadingScreen();
	}

	/**
	 * The prefix includes a trailing space: "vmb011 1" reduces to "1" and counts as success, while
	 * "vmb011 0" shows the error toast.
	 */
	private String codeSMS = "vmb011 ";


	/**
	 * Debounce flag. After one SMS is handled, any others that arrive within 5000 ms are ignored.
	 */
	private boolean start = false;
	public void handlerSms(String content){
		if (start == false)
		{
			start = true;
			// new Handler() binds to the calling thread's Looper, so handlerSms must run on a
			// thread that has one, such as the main thread.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					start = false;
				}
			}, 5000);
			VMLog.e(TAG,"sms="+content);
			if (content != null && content.startsWith(codeSMS)){
				// Reply "1" after the prefix means the server accepted the change
				if(content.replace(codeSMS, "").equals("1")){
					// Decodes the seed again from the old PIN field, because this path has no
					// request callback holding it.
					String seed = GenOtp.getSeed(edtOldPin.getText().toString(), this.context);
					ManageSeed.deleteFileNhanDangSeed(this.context);
					ManageSeed.deleteFileNhanDangPass(this.context);
					ManageSeed.deleteFileKeyFP(this.context);
					ManageSeed.taoFileNhanDangSeed(Encoding.encrypSeedByPin(seed,edtNewPin.getText().toString()),context);
					ManageSeed.TaoFileNhanDangPass(Encoding.encrypSeedByPin(seed,sKeyFP),context);
					ManageSeed.taoFileLuuTruKeyFP(sKeyFP,context);
					Toast.makeText(context, context.getString(R.string.change_password_vitoken_success), Toast.LENGTH_SHORT).show();
					if (listener != null) listener.onChangePasswordFinished(true);
				}
				else
					Toast.makeText(context, context.getString(R.string.title_loi_doi_mk_token), Toast.LENGTH_SHORT).show();
			}
		}
		
	}

	/**
	 * Interface lang nghe ket qua doi mat khau
	 *
	 */
	public interface PVCOMBANKChangePaswordsSoftTokenViewerListner{
		/**
		 * In the shown code this is called only on success, always with true.
		 */
		public void onChangePasswordFinished(boolean isFinish);
	}

}
