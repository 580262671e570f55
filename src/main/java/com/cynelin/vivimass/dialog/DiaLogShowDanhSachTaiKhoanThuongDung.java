/*
 * Shows a full-screen dialog listing the saved frequently used accounts of one `type`, fetched
 * from the server. The user can pick, edit or delete an entry, or switch periodic bill
 * notifications on or off. `show()` starts `loadData`, which posts to `searchAccUsed`, decrypts
 * the reply with `TienIch.giaiMaDuLieu` and passes it to `handlerData`. `handlerData` refills the
 * shared `object` list that `initViews` gave to the adapter. Delete and notification changes first
 * open a `DialogInputToken`. Its callback stores the token or OTP in fields, then calls
 * `actionDelete` or `batTatThongbaoDinhky`, which send them. Each request shows the progress bar
 * from `startRequest` to `finishRequest`.
 */
package com.cynelin.vivimass.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.adapter.CustomerAdapterAccUsed;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.model.ObjectAddNewAccUsedInput;
import com.cynelin.vivimass.model.ObjectBatThongBaoDinhky;
import com.cynelin.vivimass.model.ObjectDeleteAccUsedInput;
import com.cynelin.vivimass.model.ObjectSearchAccUsedInput;
import com.cynelin.vivimass.model.ObjectTatThongBaoDinhky;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;

import java.util.ArrayList;

/**
 * Dialog fragment that owns the list view, its adapter and the authentication fields that the
 * delete and notification requests send.
 */
public class DiaLogShowDanhSachTaiKhoanThuongDung extends DialogFragment implements View.OnClickListener {
    private ImageView btnBack;
    private CustomerAdapterAccUsed adapterTaiKhoanThuongDung;
    private DialogInputToken dialogInputToken;
    private String sTieuDe;
    View rootView;
    private TextView tvTitle;
    private DiaLogShowDanhSachTaiKhoanThuongDungListener listener;
    private DialogInputToken dialogDelete;
    private ListView lv;
    private ProgressBar progressBar;
    private Activity context;
    private static final String TAG = "DiaLogShowDanhSachTaiKhoanThuongDung";
    public static final String TAG_LOAI_TK_THUONG_DUNG = "TAG_LOAI_TK_THUONG_DUNG";
    /**
     * Rows shown by the adapter; `handlerData` clears and refills this same instance rather than
     * replacing it.
     */
    private ArrayList<ObjectAddNewAccUsedInput> object = new ArrayList();
    /**
     * Credentials from the most recent `DialogInputToken` callback. `nTypeAuthen` is 0 for token,
     * 1 for SMS and 2 for email; the token and OTP values are overwritten only by the path that
     * sets them.
     */
    private String sToken = "";
    private String sOtpConfirm = "";
    private int nTypeAuthen = 0;
    private DiaLogTaoSoTayThuongDungListener taoSoTayListener;
    /**
     * Account-list type passed in by the caller; it is sent as the search type and also decides
     * add-button visibility, edit forwarding and the notification service code.
     */
    private int type = 0;

    public void setTaoSoTayListener(DiaLogTaoSoTayThuongDungListener taoSoTayListener) {
        this.taoSoTayListener = taoSoTayListener;
    }

    /**
     * Stores the caller's activity, selection listener, title text and list type; views are not
     * built until `onCreateView`/`initViews`.
     */
    public DiaLogShowDanhSachTaiKhoanThuongDung(Activity mcontext, DiaLogShowDanhSachTaiKhoanThuongDungListener l, String sTieuDe_, int type) {
        this.listener = l;
        this.context = mcontext;
        this.sTieuDe = sTieuDe_;
        this.type = type;
    }

    /**
     * Data loading starts right after the fragment transaction is queued; the commit runs later,
     * so views and adapter may still be null when it begins, hence the null checks in the loading
     * and `handlerData` helpers.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        loadData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style must be set in `onCreate`, before the dialog is built, for the translucent
        // no-title theme to apply.
        int style = DialogFragment.STYLE_NORMAL;
        int theme = android.R.style.Theme_Translucent_NoTitleBar;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_show_danh_sach_tai_khoan_thuong_dung, container, false);
        // Root fills the window; a tap on any part of it not taken by a clickable child closes the
        // dialog.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Status-bar colouring only takes effect when the window draws the system bar backgrounds,
        // so the flag is added before the colour is set.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        dialog.getWindow().setBackgroundDrawableResource(R.color.action_bar_color);
        dialog.getWindow().setStatusBarColor(getResources().getColor(R.color.action_bar_color));
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    /**
     * Wires every view once the layout exists; title, top panel, back button and root all dismiss,
     * so each of them reaches the `onDismiss` callback through the overridden `dismiss()`.
     */
    private void initViews() {
        tvTitle = (TextView) rootView.findViewById(R.id.dialog_show_danh_sach_tai_khoan_thuong_dung_title);
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rootView.findViewById(R.id.dialog_show_danh_sach_tai_khoan_thuong_dung_panel_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        progressBar = (ProgressBar) rootView.findViewById(R.id.admin_progressbar);
        // Starts hidden; a request already in flight from `show()` may re-show it via
        // `startRequest` only if that ran after this point.
        hideLoadingScreen();
        if (tvTitle != null) {
            tvTitle.setText("" + sTieuDe);
        }
        lv = (ListView) rootView.findViewById(R.id.dialog_show_danh_sach_tai_khoan_thuong_dung);
        // Adapter is given the shared `object` list plus callbacks for edit, delete, loading state
        // and notification toggling.
        adapterTaiKhoanThuongDung = new CustomerAdapterAccUsed(context, object, new CustomerAdapterAccUsed.CustomerAdapterAccUsedListener() {
            @Override
            public void CustomerAdapterAccUsedListener_onEdit(ObjectAddNewAccUsedInput obj) {
                // Edit is forwarded only when the row's own type is 19 or the dialog type is in
                // 8..11; for example dialog type 9 forwards every row, while dialog type 12
                // forwards only rows of type 19. Any other edit is ignored.
                if (obj.type == 19 || (type >= 8 && type <= 11)) {
                    taoSoTayListener.addSoTayThuongDung(obj);
                }
            }

            @Override
            public void CustomerAdapterAccUsedListener_onDelete(ObjectAddNewAccUsedInput obj) {
                // The delete prompt is created once and reused. The listener and label are
                // replaced on every delete, so the callbacks act on the row just tapped.
                if (dialogDelete == null) {
                    dialogDelete = new DialogInputToken(context, null, 400);
                    dialogDelete.setTenTheLuu("Xóa " + obj.aliasName);
                }
                dialogDelete.setListener(new DialogInputToken.DialogInputTokenListener() {
                    @Override
                    public void DialogInputTokenListener_token(String Token) {
                        // Each credential path records which kind was given in `nTypeAuthen`
                        // before calling `actionDelete`, which sends all three fields.
                        VMLog.e(TAG, "DialogInputTokenListener_token");
                        sToken = Token;
                        nTypeAuthen = 0;
                        actionDelete(obj);
                    }

                    @Override
                    public void DialogInputTokenListener_SMS(String Token) {
                        sOtpConfirm = Token;
                        nTypeAuthen = 1;
                        actionDelete(obj);
                    }

                    @Override
                    public void DialogInputTokenListener_Email(String Token) {
                        sOtpConfirm = Token;
                        nTypeAuthen = 2;
                        actionDelete(obj);
                    }

                    @Override
                    public void DialogInputTokenListener_LaySMS(String smsCode) {

                    }

                    @Override
                    public void DialogInputTokenListener_mPKI(String mPki) {

                    }
                });
                dialogDelete.setTenTheLuu("Xóa " + obj.aliasName);
            }

            @Override
            public void CustomerAdapterAccUsedListener_onShowLoading() {
                showLoadingScreen();
            }

            @Override
            public void CustomerAdapterAccUsedListener_onHideLoading() {
                hideLoadingScreen();
            }

            @Override
            public void CustomerAdapterAccUsedListener_onDismiss() {

            }

            // Builds a new credential prompt per tap; its label reads as the "stop" text when the
            // row's periodic notification state is 1 and as the "start" text otherwise.
            @Override
            public void batTatThongBaoDinhKy(ObjectAddNewAccUsedInput obj) {
                String tatbat = context.getString(R.string.tra_cuu_dinh_ky);
                if (obj.trangThaiThongBaoDinhKy == 1)
                    tatbat = context.getString(R.string.bo_tra_cuu_dinh_ky);
                dialogInputToken = new DialogInputToken(context, tatbat, 400);
                dialogInputToken.setListener(new DialogInputToken.DialogInputTokenListener() {
                    @Override
                    public void DialogInputTokenListener_token(String Token) {
                        VMLog.d(TAG, "DialogInputTokenListener_token");
                        sToken = Token;
                        nTypeAuthen = 0;
                        batTatThongbaoDinhky(obj);
                    }

                    @Override
                    public void DialogInputTokenListener_SMS(String Token) {
                        VMLog.d(TAG, "DialogInputTokenListener_SMS");
                        sOtpConfirm = Token;
                        nTypeAuthen = 1;
                        batTatThongbaoDinhky(obj);
                    }

                    @Override
                    public void DialogInputTokenListener_Email(String Token) {
                        VMLog.d(TAG, "DialogInputTokenListener_Email");
                        sOtpConfirm = Token;
                        nTypeAuthen = 2;
                        batTatThongbaoDinhky(obj);
                    }

                    @Override
                    public void DialogInputTokenListener_LaySMS(String smsCode) {

                    }

                    @Override
                    public void DialogInputTokenListener_mPKI(String mPki) {

                    }
                });
                dialogInputToken.show();
            }
        });
        // `arg2` is the tapped row's index into `object`, which is passed whole to the caller's
        // listener.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                VMLog.e(TAG, "click vi tri thu:" + arg2);
                VMLog.e(TAG, "click vi tri thu:" + object.get(arg2).amount);

                if (listener != null) {
                    listener.DiaLogShowDanhSachTaiKhoanThuongDung_onSelectItem(object.get(arg2));
                }
            }
        });
        lv.setAdapter(adapterTaiKhoanThuongDung);
        btnBack = (ImageView) rootView.findViewById(R.id.dialog_show_danh_sach_tai_khoan_thuong_dung_btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The add button is hidden for type 33; where shown, tapping it only displays a
        // coming-soon toast.
        ImageView btnAdd = (ImageView) rootView.findViewById(R.id.dialog_show_danh_sach_tai_khoan_thuong_dung_btn_add);
        if (type == 33) {
            btnAdd.setVisibility(View.GONE);
        } else {
            btnAdd.setVisibility(View.VISIBLE);
        }
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, context.getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Null check covers calls made before `initViews` has found the progress bar.
     */
    private void showLoadingScreen() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadingScreen() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards a position to the adapter; does nothing if called before `initViews` created it.
     */
    public void showInPos(int pos) {
        if (adapterTaiKhoanThuongDung != null)
            adapterTaiKhoanThuongDung.setPos(pos);
    }

    /**
     * Posted to the list's queue so it runs after layout. `getChildAt` takes an index among
     * visible children, so the position is offset by the first visible one. If the first visible
     * position is 4 and pos is 6, child 2 is focused; an off-screen target gives null and nothing
     * is focused.
     */
    public void setListviewSelection(final ListView list, final int pos) {
        VMLog.e(TAG, "show tai vi tri:" + pos);
        list.post(new Runnable() {
            public void run() {
                list.setSelection(pos);
                View v = list.getChildAt(pos - list.getFirstVisiblePosition());

                if (v != null) {
                    v.requestFocus();
                }
            }
        });
    }

    /**
     * Requests the saved accounts of `type` for the logged-in account id; the reply arrives
     * asynchronously in `onSuccess`.
     */
    public void loadData() {
        VMLog.d(TAG, "loadData");
        try {
            ObjectSearchAccUsedInput data = new ObjectSearchAccUsedInput();
            data.type = type;
            data.phoneOwner = DataFinal.accountInfor.id;
            NetworkRequest.INSTANCE.callPostRequest(context, NetworkRequest.INSTANCE.getROOT_URL() + "searchAccUsed", data.toString(), new NetworkRequestListener() {
                @Override
                public void onSuccess(String response) {
                    // `loadDataSuccess` fires on any successful HTTP reply, before decryption or
                    // the `msgCode` check, so it also fires when the server reports a failure.
                    if (taoSoTayListener != null)
                        taoSoTayListener.loadDataSuccess();

                    VMLog.d(TAG, "data thuong dung : " + response.toString());
                    try {
                        String decrypt = TienIch.giaiMaDuLieu(response);
                        Gson gson = new Gson();
                        MessResult obj = gson.fromJson(decrypt, MessResult.class);
                        if (obj != null) {
                            // `msgCode` 1 takes the success path. `result` is serialized back to
                            // JSON and read again as `ObjectSearchAccUsedResult` to get its string
                            // list; any other code shows the server message.
                            if (obj.msgCode == 1) {
                                String data = new Gson().toJson(obj.result);
                                handlerData(new Gson().fromJson(data, ObjectSearchAccUsedResult.class));
                            } else {
                                Toast.makeText(context, obj.msgContent, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Network errors produce no message here; the catch blocks around parsing only
                // print the stack trace.
                @Override
                public void onError(String error) {

                }

                @Override
                public void startRequest() {
                    showLoadingScreen();
                }

                @Override
                public void finishRequest() {
                    hideLoadingScreen();
                }
            }

            );
        } catch (
                Exception e)

        {
            // A failure while building or sending the request would leave the loader visible, so
            // it is hidden here.
            e.printStackTrace();
            hideLoadingScreen();
        }

    }

    /**
     * Shape of the search result: each list entry is a JSON string describing one saved account.
     */
    public class ObjectSearchAccUsedResult {
        public ArrayList<String> list;
    }

    /**
     * Rebuilds rows from the server strings and notifies the adapter. With a null or empty result
     * the current rows are kept unchanged, so only an empty list after that reaches the no-account
     * branch.
     */
    protected void handlerData(ObjectSearchAccUsedResult objs) {
        VMLog.d(TAG, "handlerData result: " + (objs != null && objs.list != null ? objs.list.size() : 0));
        if (objs == null || objs.list == null || objs.list.size() <= 0) {
        } else {
            if (object == null) {
                object = new ArrayList<>();
            }
            object.clear();
            for (int i = 0; i < objs.list.size(); i++) {
                try {
                    // Entries arrive with escaped quotes; unescaping `\"` to `"` turns
                    // `{\"id\":5}` into `{"id":5}` so Gson can parse it. An entry that still fails
                    // to parse is skipped silently, so fewer rows than strings may appear.
                    String obj = objs.list.get(i).replace("\\\"", "\"");
                    object.add(new Gson().fromJson(obj, ObjectAddNewAccUsedInput.class));
                } catch (Exception e) {

                }

            }
        }
        // An empty list shows the "no items yet" notice and tells the caller through `onNoAcc`;
        // the dialog itself stays open.
        if (object == null || object.size() == 0) {
            Toast.makeText(context, "Bạn chưa có mục nào trong sổ tay. Sau mỗi giao dịch thành công, thông tin sẽ tự động cập nhật vào sổ tay giúp bạn !", Toast.LENGTH_LONG).show();
            if (listener != null) {
                listener.DiaLogShowDanhSachTaiKhoanThuongDung_onNoAcc();
            }
        }
        VMLog.d(TAG, "handlerData object: " + object);
        // Adapter can be null when the reply arrives before `initViews` ran.
        if (adapterTaiKhoanThuongDung != null)
            adapterTaiKhoanThuongDung.notifyDataSetChanged();
    }


    /**
     * Required by the implemented interface; actual clicks are handled by the listeners set in
     * `initViews`.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Every close path, including the one after a notification change, reports `onDismiss` to the
     * caller after the fragment is dismissed.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null)
            listener.DiaLogShowDanhSachTaiKhoanThuongDung_onDismiss();
    }

    /**
     * Sends a delete for one saved account with the credentials collected by the delete prompt.
     * For a personal login (`TienIch.bCaNhan`) the owner is the account id; otherwise the owner is
     * the wallet login and the account id goes in `companyCode`.
     */
    protected void actionDelete(ObjectAddNewAccUsedInput iTem) {
        try {
            ObjectDeleteAccUsedInput data = new ObjectDeleteAccUsedInput();
            data.type = iTem.type;
            data.phoneOwner = DataFinal.accountInfor.id;
            if (!TienIch.bCaNhan) {
                data.phoneOwner = DataFinal.accountInfor.walletLogin;
                data.companyCode = DataFinal.accountInfor.id;
            }
            data.id = iTem.id;
            // All three credential fields are sent whatever the path. For an SMS confirmation
            // `nTypeAuthen` is 1 and `otpConfirm` is set, while `sToken` still holds whatever an
            // earlier token path stored.
            data.token = sToken;
            data.otpConfirm = sOtpConfirm;
            data.typeAuthenticate = nTypeAuthen;
            data.appId = GMCUtil.APP_ID;
            NetworkRequest.INSTANCE.callPostRequest(context, NetworkRequest.INSTANCE.getROOT_URL() + "deleteAccUsed", data.toString(), new NetworkRequestListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        String decrypt = TienIch.giaiMaDuLieu(response);
                        Gson gson = new Gson();
                        MessResult obj = gson.fromJson(decrypt, MessResult.class);
                        if (obj != null) {
                            // On success the row is removed from the adapter by id and the prompt
                            // closes. On failure only the message is shown and the prompt stays
                            // open, so the user can retry with other credentials.
                            if (obj.msgCode == 1) {
                                Toast.makeText(context, obj.msgContent, Toast.LENGTH_SHORT).show();
                                adapterTaiKhoanThuongDung.xoaItem(iTem.id);
                                dialogDelete.dismiss();
                            } else {
                                Toast.makeText(context, obj.msgContent, Toast.LENGTH_SHORT).show();

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String error) {

                }

                @Override
                public void startRequest() {
                    showLoadingScreen();
                }

                @Override
                public void finishRequest() {
                    hideLoadingScreen();
                }
            }

            );
        } catch (Exception e) {
            e.printStackTrace();
            hideLoadingScreen();
        }

    }

    /**
     * Callbacks to the opener: a row was picked, the dialog closed, or the list came back empty.
     */
    public interface DiaLogShowDanhSachTaiKhoanThuongDungListener {
        void DiaLogShowDanhSachTaiKhoanThuongDung_onSelectItem(ObjectAddNewAccUsedInput obj);

        void DiaLogShowDanhSachTaiKhoanThuongDung_onDismiss();

        void DiaLogShowDanhSachTaiKhoanThuongDung_onNoAcc();
    }

    /**
     * A row whose notification state is 1 is switched off through the `reject` endpoint; any other
     * state is switched on through `reg`. Both use the finance root URL rather than the root URL
     * used by the list requests, and both close the whole dialog after showing the server message.
     */
    public void batTatThongbaoDinhky(ObjectAddNewAccUsedInput obj) {
        if (obj.trangThaiThongBaoDinhKy == 1) {
            ObjectTatThongBaoDinhky data = new ObjectTatThongBaoDinhky();
            // For a non-personal login both `id` and `user` become the wallet login instead of the
            // account id.
            data.id = DataFinal.accountInfor.id;
            if (!TienIch.bCaNhan)
                data.id = DataFinal.accountInfor.walletLogin;
            data.user = DataFinal.accountInfor.id;
            if (!TienIch.bCaNhan)
                data.user = DataFinal.accountInfor.walletLogin;
            data.session = DataFinal.accountInfor.secssion;
            data.appId = GMCUtil.APP_ID;
            data.VMApp = 1;
            data.token = sToken;
            data.otpConfirm = sOtpConfirm;
            data.typeAuthenticate = nTypeAuthen;
            NetworkRequest.INSTANCE.callPostRequest(context, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/thongBaoThanhToanHoaDon/reject", data.toString(), new NetworkRequestListener() {
                @Override
                public void onSuccess(String response) {
                    String text = TienIch.giaiMaDuLieu(response);
                    MessResult result = new Gson().fromJson(text, MessResult.class);
                    Toast.makeText(context, result.msgContent, Toast.LENGTH_LONG).show();
                    dismiss();
                    VMLog.d(TAG, "tatThongBaoDinhky : " + response.toString());
                }

                @Override
                public void onError(String error) {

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
        } else {
            ObjectBatThongBaoDinhky data = new ObjectBatThongBaoDinhky();
            data.user = DataFinal.accountInfor.id;
            if (!TienIch.bCaNhan)
                data.user = DataFinal.accountInfor.walletLogin;
            // Service code comes from the dialog type: 16 gives 1, 29 gives 2, 12 gives 3. Any
            // other type sends -1, so a type-33 list would register with -1.
            int ma = -1;
            if (type == 16)
                ma = 1;
            else if (type == 29)
                ma = 2;
            else if (type == 12) {
                ma = 3;
            }
            data.maDichVu = ma;
            // Customer code and payment kind come from the tapped row, so registration applies to
            // that saved account only.
            data.maKhachHang = obj.maKhachHang;
            data.kieuThanhToan = obj.kieuThanhToan;
            data.appId = GMCUtil.APP_ID;
            data.VMApp = 1;
            data.token = sToken;
            data.otpConfirm = sOtpConfirm;
            data.typeAuthenticate = nTypeAuthen;
            NetworkRequest.INSTANCE.callPostRequest(context, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/thongBaoThanhToanHoaDon/reg", data.toString(), new NetworkRequestListener() {
                @Override
                public void onSuccess(String response) {
                    String text = TienIch.giaiMaDuLieu(response);
                    MessResult result = new Gson().fromJson(text, MessResult.class);
                    Toast.makeText(context, result.msgContent, Toast.LENGTH_LONG).show();
                    dismiss();
                    VMLog.d(TAG, "tatThongBaoDinhky : " + response.toString());
                }

                @Override
                public void onError(String error) {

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

    }

    /**
     * Callbacks for the edit flow: told when a load reply arrives and handed the row to edit.
     */
    public interface DiaLogTaoSoTayThuongDungListener {
        void loadDataSuccess();

        void addSoTayThuongDung(ObjectAddNewAccUsedInput iTem);
    }
}
