/*
 * Hosts a header bar and a content panel, and swaps one token screen at a time into that panel: a
 * number display, forget-password, change-password, register, or dkTokenSocialView screen.
 * Construction inflates the layout, wires the header clicks to the owner's listener and runs
 * check(). check() reads the seed from GenOtp: with no seed it opens the forget-password screen,
 * otherwise the number display. Each show method clears the panel and nulls the fields of the
 * screens it replaces, so setSMS and setEdtCodeActive skip detached screens. On API 23+, with both
 * TienIch fingerprint checks passing, a FingerPrintDialog is built; a successful read asks the
 * display viewer for a new OTP.
 */
package com.cynelin.vivimass.token;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.widget.FingerPrintDialog;

import java.util.ArrayList;

public class PVComBankTokenView extends RelativeLayout {
	public final String TAG = "tkview";
	
	private final int STATUS_NO_SEED = 0;
	private final int STATUS_HAD_SEED = 1;
	private int status;
	
	private View layout;
	
	private LinearLayout panelRoot;
	private TextView btnQuenMatKhau;
    private ImageView btnVanTay;
	
	/**
	 * Kept as an Activity because strings are read from it and the fingerprint dialog is shown
	 * through its support FragmentManager.
	 */
	private Activity context;
	private TextView tvTitle;
	private ImageView ivBtnOption;
	
	/**
	 * Each screen field is set when its screen is shown and reset to null by the show methods that
	 * replace it; setSMS forwards to every one that is still non-null.
	 */
	private PVCOMBANKChangePaswordsSoftTokenViewer pvcombankChangePaswordsSoftTokenViewer;
	private PVCOMBANKForgetPaswordsSoftTokenViewer pVCOMBANKForgetPaswordsSoftTokenViewer;
	private PVCOMBANKRegisterSoftTokenViewer pvcombankRegisterSoftTokenViewer;
	private PVComBankDangKyTokenView dkTokenSocialView;
    private FingerPrintDialog fingerPrintDialog;
	/**
	 * man hinh hien mk token
	 */
	private PVCOMBANKDisplayNumberSoftTokenViewer pvcombankDisplayNumberSoftTokenViewer;

	/**
	 * Static, so it is shared by every instance; it is set to true when either registration flow
	 * reports that it has finished.
	 */
	public static boolean IS_ACC_TOKEN = false;

    /**
     * Becomes true only when initView has created the fingerprint dialog.
     */
    private boolean bFeatureEnable = false;

	private PVComBankTokenViewListener listener;
	/**
	 * suKienBamNutBack fires on clicks on the header row or the title; suKienGioiThieu fires on
	 * the option icon.
	 */
	public interface PVComBankTokenViewListener {
		void suKienBamNutBack();
		void suKienGioiThieu();
	}
	/**
	 * Null text is ignored. Any other value goes to the forgot-password screen, if it exists.
	 */
	public void setEdtCodeActive(String text) {
		if(text == null || pVCOMBANKForgetPaswordsSoftTokenViewer == null) {
			return;
		}
		pVCOMBANKForgetPaswordsSoftTokenViewer.setEdtCodeActive(text);
	}
    /**
     * Each constructor requires an Activity and calls initView, which ends in check(), so a screen
     * is already in the panel when construction returns.
     */
    public PVComBankTokenView(Activity context) {
        super(context);
        this.context = context;
        initView();
    }

    public PVComBankTokenView(Activity context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public PVComBankTokenView(Activity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }
    
    public void setListener(PVComBankTokenViewListener listener) {
    	this.listener = listener;
    }
 
	/**
	 * Hides the header row, which carries one of the two suKienBamNutBack click targets.
	 */
	public void goneHeader() {
		findViewById(R.id.pvcombank_token_view_top).setVisibility(View.GONE);
	}
	
	/**
	 * Simulates a tap on btnQuenMatKhau, which runs selectOption: the button is hidden and the
	 * forget-password screen is shown.
	 */
	public void quenMK() {
		VMLog.d(TAG, "quen mk: "+btnQuenMatKhau);
		if (btnQuenMatKhau != null) {
			btnQuenMatKhau.performClick();
		}
	}

	/**
	 * Views are looked up and their listeners wired before check() runs, because check() may click
	 * btnQuenMatKhau or fill panelRoot.
	 */
	private void initView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.pvcombank_token_view, this);
		
		ivBtnOption = (ImageView) layout.findViewById(R.id.title_navi_ivOption);
		ivBtnOption.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.suKienGioiThieu();
				}
			}
		});
		
		tvTitle = (TextView) layout.findViewById(R.id.pvcombank_token_view_tv_title);
		
		panelRoot = (LinearLayout) layout.findViewById(R.id.pvcombank_token_view_content);
		
		btnQuenMatKhau = (TextView) layout.findViewById(R.id.btnQuenMatKhau);
		// selectOption is a field initializer, so it is already assigned when a constructor calls
		// initView.
		btnQuenMatKhau.setOnClickListener(selectOption);
		// The current label is wrapped in u tags and parsed with Html.fromHtml, so the same text
		// is displayed underlined.
		String underlineBtnConfirm = "<u>" + btnQuenMatKhau.getText().toString() + "</u>";
		btnQuenMatKhau.setText(Html.fromHtml(underlineBtnConfirm));
		
		RelativeLayout top = (RelativeLayout) layout.findViewById(R.id.pvcombank_token_view_top);
		top.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) listener.suKienBamNutBack();
			}
		});
		tvTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.suKienBamNutBack();
            }
        });

        btnVanTay = (ImageView) layout.findViewById(R.id.pvcombank_token_view_btn_vantay);
        // The fingerprint dialog is built only on API 23+ and only when both TienIch checks pass;
        // otherwise fingerPrintDialog stays null and bFeatureEnable stays false.
        if (Build.VERSION.SDK_INT >= 23) {
            VMLog.d(TAG,"sdk >=M");
            if (TienIch.checkHoTroVanTay(context) && TienIch.checkDangKyVanTay(context) && fingerPrintDialog == null) {
                fingerPrintDialog = new FingerPrintDialog();
                fingerPrintDialog.setFingerPrintDialogListener(new FingerPrintDialog.FingerPrintDialogListener() {
                    @Override
                    public void onSuccess() {
                        // Setting the flag blocks further opens of the dialog until
                        // vanTayThanhCong clears it.
                        bDangNhapVanTay = true;
                        onReadyIdentify = false;
                        if (context != null) vanTayThanhCong();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                bFeatureEnable = true;
            }
        }
        // A tap opens the fingerprint dialog unless a successful read is still being handled.
        btnVanTay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v){
                VMLog.e(TAG,"onLongClick : ================> START");
                if (!bDangNhapVanTay) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        // The FragmentManager is first taken from the activity's base context. If
                        // that cast or show throws, the activity itself is tried, and a second
                        // failure is only logged.
                        try {
	                        FragmentManager fm = ((FragmentActivity)context.getBaseContext()).getSupportFragmentManager();
                            fingerPrintDialog.show(fm, "dialog");
                        } catch (Exception e) {
                        	try {
	                            FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
	                            fingerPrintDialog.show(fm, "dialog");
                        	}catch (Exception e1) {
                                VMLog.d(TAG,"fingerPrintDialog showException11 : "+e1.getMessage());
                            }
                            VMLog.d(TAG,"fingerPrintDialog showException : "+e.getMessage());
						}
                    }
                }
            }
        });
		// Runs last so that the simulated click or screen swap sees fully wired views.
		check();
	}
    private boolean bDangNhapVanTay;
    private boolean onReadyIdentify;
    /**
     * Asks the display viewer, if it has been created, for a fingerprint-triggered OTP. Clearing
     * bDangNhapVanTay then lets the dialog open again.
     */
    private void vanTayThanhCong() {
        if (pvcombankDisplayNumberSoftTokenViewer != null) pvcombankDisplayNumberSoftTokenViewer.generateNewOtpFingerPrint();
        bDangNhapVanTay = false;
        onReadyIdentify = false;

    }

	/**
	 * A seed that is null or empty, such as "", leads to quenMK and the forget-password screen.
	 * Any non-empty seed leads to the number display.
	 */
	private void check() {
		String seed = GenOtp.getSeedFP(context);
		VMLog.d(TAG, "seed giao dien token co: "+(seed != null && !seed.isEmpty()));
		if (seed == null || seed.isEmpty()) {
			quenMK();
		} else {
			showViewDisplayNumberToken();
		}
	}
	
	/**
	 * Anchors a one-item popup under the title; selecting that item opens the forget-password
	 * screen.
	 */
	protected void showOptionNoSeed() {
		ArrayList<String> temp = new ArrayList<String>();
		temp.add(context.getString(R.string.quen_mat_khau_token));
		
		PopupOptions popupOptions = new PopupOptions(context, PopupOptions.STATUS_PHAI, temp);
		popupOptions.setListener(new PopupOptions.QuanLyPopupListener() {
			@Override
			public void PopupOptionsListener_onSelected(int pos) {
				showViewQuenMatKhauToken();
			}
		});
		popupOptions.show(tvTitle);
	}
	/**
	 * The switch positions follow the order in which items are added: 0 opens forget-password and
	 * 1 opens change-password. Reordering the adds requires changing the cases.
	 */
	protected void showOptionHadSeed() {
		ArrayList<String> temp = new ArrayList<String>();
		temp.add(context.getString(R.string.quen_mat_khau_token));
		temp.add(context.getString(R.string.doi_mat_khau_token));
		
		PopupOptions popupOptions = new PopupOptions(context, PopupOptions.STATUS_PHAI, temp);
		popupOptions.setListener(new PopupOptions.QuanLyPopupListener() {
			@Override
			public void PopupOptionsListener_onSelected(int pos) {
				switch (pos) {
				case 0:
					showViewQuenMatKhauToken();
					break;
				case 1:
					showViewDoiMatKhauToken();
					break;
				}
			}
		});
		popupOptions.show(tvTitle);
	}
	
	/**
	 * Hides the fingerprint button and drops the register viewer. When the change finishes,
	 * whatever isSuccess is, the number display is shown again.
	 */
	protected void showViewDoiMatKhauToken() {
		if (panelRoot == null) {return;}
        VMLog.e(TAG,"showViewDoiMatKhauToken : =================> ");
		tvTitle.setText(context.getString(R.string.change_vitoken_pwd_navi_title));
        btnVanTay.setVisibility(GONE);
		pvcombankRegisterSoftTokenViewer = null;
		panelRoot.removeAllViews();
		pvcombankChangePaswordsSoftTokenViewer = new PVCOMBANKChangePaswordsSoftTokenViewer(context, 
				new PVCOMBANKChangePaswordsSoftTokenViewer.PVCOMBANKChangePaswordsSoftTokenViewerListner() {
					@Override
					public void onChangePasswordFinished(boolean isSuccess) {
					    showViewDisplayNumberToken();
					}
		});
		panelRoot.addView(pvcombankChangePaswordsSoftTokenViewer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		panelRoot.refreshDrawableState();
	}
	/**
	 * Drops the social and forget-password screens before attaching a new register viewer. When
	 * registration finishes, it records the seed status and the static IS_ACC_TOKEN, then returns
	 * to the number display.
	 */
	public void showViewDangKiToken() {
		if (panelRoot == null) {return;}
        VMLog.e(TAG,"showViewDangKiToken : ============>");

		tvTitle.setText(context.getString(R.string.dang_ky_mk_token));
        btnVanTay.setVisibility(GONE);
		dkTokenSocialView = null;
		pVCOMBANKForgetPaswordsSoftTokenViewer = null;
		panelRoot.removeAllViews();
		pvcombankRegisterSoftTokenViewer = new PVCOMBANKRegisterSoftTokenViewer(context, 
				new PVCOMBANKRegisterSoftTokenViewer.PVCOMBANKRegisterSoftTokenViewerListener() {
					@Override
					public void onSendRequestRegisterFinished(boolean isSuccess) {
						status = STATUS_HAD_SEED;
                        IS_ACC_TOKEN = true;
						showViewDisplayNumberToken();
					}
		});
		panelRoot.addView(pvcombankRegisterSoftTokenViewer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		panelRoot.refreshDrawableState();
	}
	
	/**
	 * Unlike the other screens, dkTokenSocialView is reused when it already exists. Its listener
	 * is replaced on every call, so only the latest callback runs.
	 */
	public void showViewDangKiTokenSocial() {
        if (panelRoot == null) {return;}
        
        tvTitle.setText(context.getString(R.string.dang_ky_mk_token));
        btnVanTay.setVisibility(GONE);
        pvcombankRegisterSoftTokenViewer = null;
        pVCOMBANKForgetPaswordsSoftTokenViewer = null;
        panelRoot.removeAllViews();
        
        if (dkTokenSocialView == null) {
        	dkTokenSocialView = new PVComBankDangKyTokenView(context);
		}
        dkTokenSocialView.setListener(new PVCOMBANKRegisterSoftTokenViewer.PVCOMBANKRegisterSoftTokenViewerListener() {
        	@Override
        	public void onSendRequestRegisterFinished(boolean isSuccess) {
        		status = STATUS_HAD_SEED;
                IS_ACC_TOKEN = true;
                showViewDisplayNumberToken();
        	}
        });
        panelRoot.addView(dkTokenSocialView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        panelRoot.refreshDrawableState();
    }
	
	/**
	 * A new forget-password viewer is created on each call, so setEdtCodeActive and setSMS reach
	 * the instance currently attached. When it finishes, the number display is shown.
	 */
	protected void showViewQuenMatKhauToken() {
		if (panelRoot == null) {return;}

        VMLog.e(TAG,"showViewQuenMatKhauToken : =============> START");
		tvTitle.setText(context.getString(R.string.doi_quen_mk_token));
        btnVanTay.setVisibility(GONE);
		dkTokenSocialView = null;
		pvcombankRegisterSoftTokenViewer = null;
		panelRoot.removeAllViews();
		pVCOMBANKForgetPaswordsSoftTokenViewer = new PVCOMBANKForgetPaswordsSoftTokenViewer(context, 
				new PVCOMBANKForgetPaswordsSoftTokenViewer.PVCOMBANKForgetPaswordsSoftTokenViewerListner() {
					@Override
					public void onForgetPasswordFinished(boolean isSuccess) {
						showViewDisplayNumberToken();
					}
		});
		panelRoot.addView(pVCOMBANKForgetPaswordsSoftTokenViewer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		panelRoot.refreshDrawableState();
	}
	
	/**
	 * Nulls the other four screen fields, then reuses a single display viewer, creating it only
	 * the first time, and rebinds its listener on each call.
	 */
	private void showViewDisplayNumberToken() {
		VMLog.e(TAG,"showViewDisplayNumberToken : ==========> START");
		if (panelRoot == null) {return;}
        VMLog.e(TAG,"showViewDisplayNumberToken : ==========> panelRoot != null");
		tvTitle.setText(context.getString(R.string.token));
		
		panelRoot.removeAllViews();
		
		dkTokenSocialView = null;
		pvcombankChangePaswordsSoftTokenViewer = null;
		pVCOMBANKForgetPaswordsSoftTokenViewer = null;
		pvcombankRegisterSoftTokenViewer = null;

        if (pvcombankDisplayNumberSoftTokenViewer == null) {
            pvcombankDisplayNumberSoftTokenViewer = new PVCOMBANKDisplayNumberSoftTokenViewer(context);
        }
        pvcombankDisplayNumberSoftTokenViewer.setDisplaySoftTokenListener(new PVCOMBANKDisplayNumberSoftTokenViewer.DisplaySoftTokenListener() {
            @Override
            public void selectOption() {
                // Mirrors selectOption: btnQuenMatKhau is hidden before the forget-password screen
                // replaces the display.
                btnQuenMatKhau.setVisibility(GONE);
                showViewQuenMatKhauToken();
            }

			@Override
			public void clickVanTay() {
				VMLog.e(TAG,"onLongClick : ================> START");
                if (!bDangNhapVanTay) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        try {
                            FragmentManager fm = ((FragmentActivity)context.getBaseContext()).getSupportFragmentManager();
                            fingerPrintDialog.show(fm, "dialog");
                        } catch (Exception e) {
                        	try {
                                FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
                                fingerPrintDialog.show(fm, "dialog");
                            }catch (Exception e1) {
                                VMLog.d(TAG,"fingerPrintDialog showException11 : "+e1.getMessage());
                            }
                            VMLog.d(TAG,"fingerPrintDialog showException : "+e.getMessage());
                        }
                    }
                }
			}
        });
        
        // The display viewer is given WRAP_CONTENT height, while the other screens fill the panel
        // in both directions.
        panelRoot.addView(pvcombankDisplayNumberSoftTokenViewer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		panelRoot.refreshDrawableState();
	}

	/**
	 * The message goes, in this order, to the register, forget-password, change-password and
	 * social screens, but only to those whose fields are non-null.
	 */
	public void setSMS(String message){
        VMLog.d(TAG,"setSMS : =========> START : "+ message);
        if(pvcombankRegisterSoftTokenViewer != null){
            VMLog.d(TAG,"setSMS : =========> START1 : "+ message);
            pvcombankRegisterSoftTokenViewer.handlerSms(message);
        }
        if(pVCOMBANKForgetPaswordsSoftTokenViewer != null){
            VMLog.d(TAG,"setSMS : =========> START 2: "+ message);
            pVCOMBANKForgetPaswordsSoftTokenViewer.handlerSms(message);
        }
        if(pvcombankChangePaswordsSoftTokenViewer != null){
            VMLog.d(TAG,"setSMS : =========> START3 : "+ message);
            pvcombankChangePaswordsSoftTokenViewer.handlerSms(message);
        }
        if(dkTokenSocialView != null){
            VMLog.d(TAG,"setSMS : =========> START 4: "+ message);
            dkTokenSocialView.handlerSms(message);
        }


    }
	
	/** Selector Option **/
	private View.OnClickListener selectOption = new View.OnClickListener() {
		// Attached to btnQuenMatKhau in initView and fired either by a real tap or by quenMK.
		@Override
		public void onClick(View v) {
			btnQuenMatKhau.setVisibility(GONE);
			showViewQuenMatKhauToken();
		}
	};
}
