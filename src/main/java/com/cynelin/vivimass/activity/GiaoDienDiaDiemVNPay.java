/*
 * Lets the user pick a province or one of its districts from a built-in list, enter a search
 * radius, and query a remote service for transaction points within that radius of the chosen
 * place's coordinates, listing them page by page. onCreate wires every view, builds the place list
 * and starts device-location updates, which overwrite the first place entry with the device's own
 * coordinates. The search button resets paging and calls searchDiaDiemVNPAY; reaching the bottom
 * of the results calls it again with the offset moved forward 100. Each page is appended to the
 * static listDiaDiem that the results adapter renders, and the dangTai and hetDuLieu flags decide
 * whether another page may be requested.
 */
package com.cynelin.vivimass.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.adapter.DiaDiemVNPayAdapter;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.model.DiaDiemInfo;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.widget.DiaDiemSubView;
import com.cynelin.vivimass.widget.OnItemClick;
import com.cynelin.vivimass.widget.OnVerticalScrollListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GiaoDienDiaDiemVNPay extends BaseActivity implements LocationListener {

    public static final String CATE_ID_ATM = "601";
    public static final String CATE_ID_POST = "602";
    public static final String CATE_ID_BANK = "603";
    /**
     * Joins the three category ids above with commas, in the same order.
     */
    public static final String CATE_ID_ALL = "601,602,603";
    public static final int MA_MAU_KIEU_1 = -16567816;
    public static final int MA_MAU_KIEU_2 = -16713955;

    private String TAG = "GiaoDienDiaDiem";

    private LinearLayout llSearch;
    private TextView tvTitle;
    private EditText edSearch, edRadius;
    private ImageView btnBack;
    private ImageView btnSwitch;
    private ImageView btnSwitch2;

    private RelativeLayout rlListDiaDiem, rlInfo;

    private TextView tvTenDiaDiem;
    private ListView listThanhPho;
    private TextView tvName, tvAddress;
    private Button btnSearch;
    private RecyclerView pullList;
    /**
     * Built once by loadItemTinhThanh. Index 0 is the entry that onLocationChanged replaces, and
     * searchDiaDiemVNPAY falls back to it when nothing has been chosen.
     */
    private ArrayList<DiaDiemInfo> arraDiaDiemInfosTinhThanh;
    private final String KEY_LOCATION_LAT = "cynelin_location_lat";
    private final String KEY_LOCATION_LONG = "cynelin_location_long";
    private final int KHOANG_CACH_MAC_DINH = 1000;
    float ZOOM_LEVEL_DEFAULT = 12.3f;
    private DiaDiemSubView subDiaDiem;
    /**
     * Static, so it outlives this activity and is shared by every instance of it. The results
     * adapter holds this same list, so appending to it and notifying the adapter is how results
     * reach the screen. Only the search button clears it.
     */
    public static ArrayList<ObjectDiaDiemVNPAY> listDiaDiem = new ArrayList<>();
    /**
     * Kilometre radius sent with each search. It starts at 5 and is overwritten only when the
     * radius box parses as a number.
     */
    private double radius = 5;
    private int nOptionDiaDiem = 0;
    /**
     * Starts at the first colour constant.
     */
    private int nMaMauHienTai = GiaoDienDiaDiemVNPay.MA_MAU_KIEU_1;
    private int nIndexSelect = -1;
    /**
     * Start index of the page to request. It is reset to 0 by a new search and raised by 100 for
     * each further page, so it always matches the fixed page size of 100.
     */
    private int nOffset = 0;
    /**
     * True between startRequest and finishRequest of a search, so scrolling to the bottom cannot
     * start a second overlapping page load.
     */
    private boolean dangTai = false;
    /**
     * Set once a page returns fewer than 100 items. It stops further page loads until the search
     * button clears it.
     */
    private boolean hetDuLieu = false;

    public static final String TRANSFER_MONEY_CMND_TAG = "TRANSFER_MONEY_CMND_TAG";
    public static final String TRANSFER_MONEY_ATM_TAG = "TRANSFER_MONEY_ATM_TAG";

    /**
     * Place whose coordinates are searched. It holds a direct reference to one list object, so a
     * later location update that replaces index 0 does not change a place already chosen here.
     */
    DiaDiemInfo selectDiaDiem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up after the layout is set. Listeners below may use fields such as
        // btnSearch that are assigned later in this method, because those listeners only run after
        // onCreate returns.
        setContentView(R.layout.activity_dia_diem_vnpay);


        rlInfo = findViewById(R.id.dia_diem_rl_info);
        rlListDiaDiem = findViewById(R.id.dia_diem_rl_list);
        llSearch = findViewById(R.id.dia_diem_ll_search);

        // The top bar, the title and the back arrow all do the same thing: they call
        // onBackPressed.
        findViewById(R.id.rlTop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tvTitle = findViewById(R.id.cmnd_tv_title);
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        edRadius = findViewById(R.id.dia_diem_ed_radius);
        edSearch = findViewById(R.id.dia_diem_ed_search);
        // Tapping the search box reveals the search panel if it is hidden. It builds the place
        // list only if that has not happened yet.
        edSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (llSearch.getVisibility() == View.GONE) {
                    llSearch.setVisibility(View.VISIBLE);
                }
                if (arraDiaDiemInfosTinhThanh == null) {
                    loadItemTinhThanh();
                }
            }
        });
        // The keyboard's search action reuses the search button's click handler, so both paths
        // reset paging the same way. Returning true consumes the action, and any other action
        // falls through to default handling.
        edSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    btnSearch.performClick();
                    return true;
                }
                return false;
            }
        });
        tvName = findViewById(R.id.dia_diem_tv_name);
        tvAddress = findViewById(R.id.dia_diem_tv_adress);

        tvTenDiaDiem = findViewById(R.id.dia_diem_tv_cty);
        btnBack = findViewById(R.id.giaodien_dia_diem_btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();

            }
        });
        btnSwitch = findViewById(R.id.dia_diem_btn_switch);
        btnSwitch2 = findViewById(R.id.dia_diem_btn_switch2);

        // Both switch buttons only hide the keyboard, and only while the search panel is showing.
        // Any exception from hiding it is swallowed.
        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (llSearch.getVisibility() == View.VISIBLE) {
                    try {
                        hideKeyBoard();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        btnSwitch2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (llSearch.getVisibility() == View.VISIBLE) {
                    try {
                        hideKeyBoard();
                    } catch (Exception ignored) {
                    }
                }
            }
        });

        // Toggles between the place list and the results panel, showing exactly one of the two
        // each time.
        tvTenDiaDiem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listThanhPho.getVisibility() == View.GONE) {
                    listThanhPho.setVisibility(View.VISIBLE);
                    rlListDiaDiem.setVisibility(View.GONE);
                } else {
                    listThanhPho.setVisibility(View.GONE);
                    rlListDiaDiem.setVisibility(View.VISIBLE);
                }
                if (arraDiaDiemInfosTinhThanh == null) {
                    loadItemTinhThanh();
                }

            }
        });

        ImageView btnCloseInfo = findViewById(R.id.dia_diem_btn_close_info);
        // Hides the detail panel that showThongTinDiaDiem makes visible.
        btnCloseInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlInfo.setVisibility(View.GONE);
            }

        });
        pullList = findViewById(R.id.dia_diem_list_atm);
        // Nested scrolling is turned off for the results list. Bottom detection comes from the
        // scroll listener added below.
        ViewCompat.setNestedScrollingEnabled(pullList, false);
        pullList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the shared static listDiaDiem itself, so later addAll calls are visible
        // to it once it is notified.
        final DiaDiemVNPayAdapter adapter = new DiaDiemVNPayAdapter(this, listDiaDiem, new OnItemClick() {
            @Override
            public void onDeleteItem(int position) {
            }

            @Override
            public void onItemClick(final int position) {
            }
        });
        pullList.setAdapter(adapter);


        pullList.addOnScrollListener(new OnVerticalScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrolledToBottom() {
                super.onScrolledToBottom();
                // A page is skipped while one is loading or after a short page. For example, pages
                // of 100, 100 and then 37 items request offsets 0, 100 and 200, and the 37-item
                // page sets hetDuLieu, so nothing more is loaded.
                if (dangTai || hetDuLieu) {
                    return;
                }
                // load the next page of results
                nOffset += 100;
                searchDiaDiemVNPAY();
            }

        });

        // listThanhPho must be assigned before loadItemTinhThanh runs at the end of onCreate,
        // because that method sets the adapter on it.
        listThanhPho = findViewById(R.id.dia_diem_lv_city);
        listThanhPho.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Places that have sub-entries open a popup of their districts, anchored at the
                // tapped row. Places without them are selected directly.
                DiaDiemInfo diaDiemInfo = arraDiaDiemInfosTinhThanh.get(position);
                if (diaDiemInfo.arrSub != null) {
                    hideKeyBoard();
                    // The popup is created once and reused, and its listener is attached only at
                    // creation. Later taps only replace its contents and show it again.
                    if (subDiaDiem == null) {
                        subDiaDiem = new DiaDiemSubView(GiaoDienDiaDiemVNPay.this);
                        subDiaDiem.setListener(new DiaDiemSubView.DiaDiemSubViewListener() {
                            @Override
                            public void suKienChonDiaDiem(final String parentName, final DiaDiemInfo infoTemp) {

                                VMLog.e(TAG, "suKienChonDiaDiem : infoTemp : " + infoTemp.name);
                                // The label shows parent and child joined by a dash. For example,
                                // choosing "Quận 1" under "Hồ Chí Minh" shows "Hồ Chí Minh-Quận
                                // 1", and later searches use 10.780550, 106.699240.
                                tvTenDiaDiem.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        tvTenDiaDiem.setText(parentName + "-" + infoTemp.name);
                                    }
                                });
                                selectDiaDiem = infoTemp;
                                subDiaDiem.dismiss();

                            }
                        });
                    }
                    subDiaDiem.setDanhSachDiaDiem(diaDiemInfo.name, diaDiemInfo.arrSub);
                    subDiaDiem.show(view);
                } else {
                    // Picking a place without districts closes any open district popup, so the
                    // label and selectDiaDiem always reflect a single choice.
                    if (subDiaDiem != null) {
                        subDiaDiem.dismiss();
                    }
                    selectDiaDiem = diaDiemInfo;
                    tvTenDiaDiem.setText(diaDiemInfo.name);
                }

            }
        });
        listThanhPho.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Any change in the list's scroll state hides the keyboard.
                hideKeyBoard();

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        btnSearch = findViewById(R.id.dia_diem_btn_search);
        // Starts a fresh search: it empties the shared results, reads the radius, and resets the
        // offset and end-of-data flag so paging starts over from the first page.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                if (listDiaDiem != null) {
                    listDiaDiem.clear();
                }
                try {
                    // Text such as "2.5" sets radius to 2.5. Non-blank text that does not parse,
                    // such as "abc", leaves radius at its previous value (5 if it was never set),
                    // and that value is what gets sent.
                    radius = Double.valueOf(edRadius.getText().toString());
                } catch (NumberFormatException ignored) {
                    // an empty radius is reported by searchDiaDiemVNPAY
                }
                nOffset = 0;
                hetDuLieu = false;
                rlListDiaDiem.setVisibility(View.VISIBLE);
                listThanhPho.setVisibility(View.GONE);
                searchDiaDiemVNPAY();
            }
        });

        ImageView btnChiDuong = findViewById(R.id.dia_diem_btn_chi_duong);
        btnChiDuong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        int hasLocationPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int hasLocationPermission2 = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        // Permission is requested only when both fine and coarse location are denied. If either
        // one is granted, location updates start 150 ms later.
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED && hasLocationPermission2 != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getLocation();
                }
            }, 150);
        }
        if (arraDiaDiemInfosTinhThanh == null) {
            // Always true on a fresh create, so the place list and its adapter are ready before
            // any click handler runs.
            loadItemTinhThanh();
        }

    }

    /**
     * Sends one page request for the current radius, selected place and offset. It returns early,
     * with only a toast, when the radius box is blank or whitespace, and in that case no loading
     * flag or screen is touched.
     */
    public void searchDiaDiemVNPAY() {

        if (edRadius.getText().toString().trim().isEmpty()) {
            Toast.makeText(GiaoDienDiaDiemVNPay.this, "Vui lòng nhập bán kính quét", Toast.LENGTH_SHORT).show();
            return;
        }

        if (selectDiaDiem == null) {
            // With no selection, searches use index 0, which holds either the built-in default
            // coordinates or the latest device location.
            selectDiaDiem = arraDiaDiemInfosTinhThanh.get(0);
        }
        // The request body is this object as JSON. For the first page with the default radius it
        // carries km 5.0, the selected place's lat and lng, offset 0 and limit 100.
        ObjectTraCuuDiaDiemVNPAY objectTraCuuDiaDiemVNPAY = new ObjectTraCuuDiaDiemVNPAY();
        objectTraCuuDiaDiemVNPAY.km = radius;
        objectTraCuuDiaDiemVNPAY.lat = selectDiaDiem.latitude;
        objectTraCuuDiaDiemVNPAY.lng = selectDiaDiem.longtitude;
        objectTraCuuDiaDiemVNPAY.offset = nOffset;
        // Must stay equal to the 100 used for paging and for the short-page check below. Otherwise
        // offsets would skip or repeat items, and the end of data would be misjudged.
        objectTraCuuDiaDiemVNPAY.limit = 100;
        VMLog.d("devlog", "input search vnpay: " + objectTraCuuDiaDiemVNPAY.toString());
        String method = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/QRVietNam/traCuuDiemGiaoDichVNPAY";
        NetworkRequest.INSTANCE.callPostRequest(this, method, objectTraCuuDiaDiemVNPAY.toString(), new NetworkRequestListener() {
            @Override
            public void startRequest() {
                // Marks a load in progress so scroll-to-bottom requests are ignored until
                // finishRequest clears it.
                dangTai = true;
                showLoadingScreen();
            }

            @Override
            public void onSuccess(String json) {
                VMLog.d("devlog", "search dia diem vnpay : " + json);
                try {
                    // The reply passes through TienIch.giaiMaDuLieu before parsing, and its
                    // "result" member must be a JSON array of ObjectDiaDiemVNPAY. Any failure is
                    // reported and leaves listDiaDiem as it was.
                    String data = TienIch.giaiMaDuLieu(json);
                    Type listType = new TypeToken<List<ObjectDiaDiemVNPAY>>() {
                    }.getType();
                    List<ObjectDiaDiemVNPAY> list = new Gson().fromJson(new JSONObject(data).get("result").toString(), listType);
                    // A page shorter than the limit is taken as the last one. A page of exactly
                    // 100 items always allows one more request, even if that request returns
                    // nothing.
                    if (list.size() < 100) {
                        hetDuLieu = true;
                    }
                    // Results are appended, not replaced, so the list grows page by page. Only the
                    // search button empties it.
                    listDiaDiem.addAll(list);
                    pullList.getAdapter().notifyDataSetChanged();

                } catch (Exception ex) {
                    Toast.makeText(GiaoDienDiaDiemVNPay.this, "Không tải được dữ liệu", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                // Network errors show the same toast as a failed parse and leave listDiaDiem
                // unchanged.
                Toast.makeText(GiaoDienDiaDiemVNPay.this, "Không tải được dữ liệu", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void finishRequest() {
                // Clears the in-progress flag so the next scroll to the bottom can request a
                // further page.
                dangTai = false;
                hideLoadingScreen();
            }
        });

    }

    /**
     * Fills the detail panel with a name and address and makes it visible. The close button hides
     * it again.
     */
    private void showThongTinDiaDiem(String sName, String sAddress) {
        tvName.setText(sName);
        tvAddress.setText(sAddress);
        rlInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the place list from scratch and attaches a new adapter to listThanhPho. Index 0
     * gets fixed default coordinates, so calling this again discards any device location already
     * stored there.
     */
    private void loadItemTinhThanh() {

        arraDiaDiemInfosTinhThanh = new ArrayList<>();
        // Placeholder coordinates used until the first location update replaces this entry.
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(0, "Gần bạn", 21.028511, 105.804817));

        // Cities given arrSub open the district popup when tapped. The first sub-entry repeats the
        // city's own coordinates, so picking it searches from the city centre.
        DiaDiemInfo hanoi = new DiaDiemInfo(2, "Hà Nội", 21.028363, 105.854175);
        hanoi.arrSub = new ArrayList<>();
        hanoi.arrSub.add(new DiaDiemInfo(0, "UBND TP Hà Nội", 21.028363, 105.854175));
        hanoi.arrSub.add(new DiaDiemInfo(1, "Hai Bà Trưng", 21.010058, 105.849860));
        hanoi.arrSub.add(new DiaDiemInfo(2, "Hoàng Mai", 20.984506, 105.862320));
        hanoi.arrSub.add(new DiaDiemInfo(3, "Ba Đình", 21.033881, 105.814419));
        hanoi.arrSub.add(new DiaDiemInfo(4, "Thanh Xuân", 20.994683, 105.799858));
        hanoi.arrSub.add(new DiaDiemInfo(5, "Tây Hồ", 21.069696, 105.811839));
        hanoi.arrSub.add(new DiaDiemInfo(6, "Hoàn Kiếm", 21.029267, 105.850542));
        hanoi.arrSub.add(new DiaDiemInfo(7, "Cầu Giấy", 21.030666, 105.801237));
        hanoi.arrSub.add(new DiaDiemInfo(8, "Đống Đa", 21.020012, 105.830780));
        hanoi.arrSub.add(new DiaDiemInfo(9, "Long Biên", 21.062530, 105.901978));
        hanoi.arrSub.add(new DiaDiemInfo(10, "Hà Đông", 20.971318, 105.779597));
        hanoi.arrSub.add(new DiaDiemInfo(11, "Sơn Tây", 21.140909, 105.505462));
        hanoi.arrSub.add(new DiaDiemInfo(12, "Ba Vì", 21.198321, 105.422310));
        hanoi.arrSub.add(new DiaDiemInfo(13, "Chương Mỹ", 20.923919, 105.701195));
        hanoi.arrSub.add(new DiaDiemInfo(14, "Đan Phượng", 21.082452, 105.672202));
        hanoi.arrSub.add(new DiaDiemInfo(15, "Đông Anh", 21.155291, 105.846876));
        hanoi.arrSub.add(new DiaDiemInfo(16, "Thanh Oai", 20.852668, 105.769411));
        hanoi.arrSub.add(new DiaDiemInfo(17, "Hoài Đức", 21.066019, 105.708163));
        hanoi.arrSub.add(new DiaDiemInfo(18, "Gia Lâm", 21.019486, 105.937103));
        hanoi.arrSub.add(new DiaDiemInfo(19, "Mê Linh", 21.181821, 105.719332));
        hanoi.arrSub.add(new DiaDiemInfo(20, "Từ Liêm", 21.039195, 105.766920));
        hanoi.arrSub.add(new DiaDiemInfo(21, "Phú Xuyên", 20.745741, 105.913520));
        hanoi.arrSub.add(new DiaDiemInfo(22, "Thanh Trì", 20.946673, 105.844721));
        hanoi.arrSub.add(new DiaDiemInfo(23, "Thường Tín", 20.868454, 105.861557));
        hanoi.arrSub.add(new DiaDiemInfo(24, "Mỹ Đức", 20.686612, 105.744746));
        hanoi.arrSub.add(new DiaDiemInfo(25, "Phúc Thọ", 21.111335, 105.582036));
        hanoi.arrSub.add(new DiaDiemInfo(26, "Quốc Oai", 20.992673, 105.642769));
        hanoi.arrSub.add(new DiaDiemInfo(27, "Sóc Sơn", 21.257567, 105.848618));
        hanoi.arrSub.add(new DiaDiemInfo(28, "Thạch Thất", 21.054859, 105.578215));
        hanoi.arrSub.add(new DiaDiemInfo(29, "Ứng Hòa", 20.734233, 105.767394));
        arraDiaDiemInfosTinhThanh.add(hanoi);

        DiaDiemInfo hoChiMinh = new DiaDiemInfo(3, "Hồ Chí Minh", 10.777075, 106.701155);
        hoChiMinh.arrSub = new ArrayList<>();
        // Sub-entries from here on use the constructor without a numeric id.
        hoChiMinh.arrSub.add(new DiaDiemInfo("UBND TP Hồ Chí Minh", 10.777075, 106.701155));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Quận 1", 10.780550, 106.699240));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Quận 2", 10.791827, 106.749322));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Quận 3", 10.775085, 106.686333));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Quận 4", 10.766537, 106.706160));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Quận 5", 10.755918, 106.667435));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Quận 6", 10.746458, 106.649580));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Quận 7", 10.711909, 106.736405));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Quận 8", 10.741156, 106.665873));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Quận 9", 10.839750, 106.771048));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Quận 10", 10.767675, 106.666491));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Quận 11", 10.763692, 106.643885));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Quận 12", 10.862172, 106.654634));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Gò Vấp", 10.831920, 106.669338));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Tân Bình", 10.798651, 106.642506));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Phú Nhuận", 10.795094, 106.676022));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Bình Thạnh", 10.803267, 106.696702));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Thủ Đức", 10.848822, 106.772496));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Tân Phú", 10.783617, 106.637065));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Bình Tân", 10.737166, 106.614895));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Bình Chánh", 10.695189, 106.591125));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Hóc Môn", 10.889314, 106.595487));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Cần Giờ", 10.411138, 106.954476));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Củ Chi", 10.973395, 106.494955));
        hoChiMinh.arrSub.add(new DiaDiemInfo("Nhà Bè", 10.674583, 106.732848));
        arraDiaDiemInfosTinhThanh.add(hoChiMinh);

        DiaDiemInfo daNang = new DiaDiemInfo(4, "Đà Nẵng", 16.075506, 108.224129);
        daNang.arrSub = new ArrayList<>();
        daNang.arrSub.add(new DiaDiemInfo("UBND TP Đà Nẵng", 16.075506, 108.224129));
        daNang.arrSub.add(new DiaDiemInfo("Cẩm Lệ", 16.016987, 108.203530));
        daNang.arrSub.add(new DiaDiemInfo("Hải Châu", 16.061960, 108.222740));
        daNang.arrSub.add(new DiaDiemInfo("Liên Chiểu", 16.072852, 108.158131));
        daNang.arrSub.add(new DiaDiemInfo("Ngũ Hành Sơn", 16.016384, 108.253755));
        daNang.arrSub.add(new DiaDiemInfo("Sơn Trà", 16.060645, 108.232659));
        daNang.arrSub.add(new DiaDiemInfo("Thanh Khê", 16.071125, 108.191144));
        daNang.arrSub.add(new DiaDiemInfo("Hoàng Sa", 16.064609, 108.222335));
        daNang.arrSub.add(new DiaDiemInfo("Hòa Vang", 15.987899, 108.139822));
        arraDiaDiemInfosTinhThanh.add(daNang);

        DiaDiemInfo canTho = new DiaDiemInfo(5, "Cần Thơ", 10.035853, 105.786575);
        canTho.arrSub = new ArrayList<>();
        canTho.arrSub.add(new DiaDiemInfo("UBND TP Cần Thơ", 10.035853, 105.786575));
        canTho.arrSub.add(new DiaDiemInfo("Bình Thủy", 10.074647, 105.739140));
        canTho.arrSub.add(new DiaDiemInfo("Cái Răng", 10.000761, 105.751058));
        canTho.arrSub.add(new DiaDiemInfo("Ô Môn", 10.109613, 105.622988));
        canTho.arrSub.add(new DiaDiemInfo("Ninh Kiều", 10.043747, 105.780860));
        canTho.arrSub.add(new DiaDiemInfo("Thốt Nốt", 10.271003, 105.531637));
        canTho.arrSub.add(new DiaDiemInfo("Cờ Đỏ", 10.096420, 105.429395));
        canTho.arrSub.add(new DiaDiemInfo("Phong Điền", 10.002599, 105.665817));
        canTho.arrSub.add(new DiaDiemInfo("Thới Lai", 10.060495, 105.558461));
        canTho.arrSub.add(new DiaDiemInfo("Vĩnh Thạnh", 10.252340, 105.417291));
        arraDiaDiemInfosTinhThanh.add(canTho);

        DiaDiemInfo haiPhong = new DiaDiemInfo(6, "Hải Phòng", 20.865008, 106.683844);
        haiPhong.arrSub = new ArrayList<>();
        haiPhong.arrSub.add(new DiaDiemInfo("UBND TP Hải Phòng", 20.865008, 106.683844));
        haiPhong.arrSub.add(new DiaDiemInfo("Hồng Bàng", 20.858386, 106.683871));
        haiPhong.arrSub.add(new DiaDiemInfo("Ngô Quyền", 20.861418, 106.694010));
        haiPhong.arrSub.add(new DiaDiemInfo("Lê Chân", 20.849087, 106.680974));
        haiPhong.arrSub.add(new DiaDiemInfo("Kiến An", 20.807136, 106.625013));
        haiPhong.arrSub.add(new DiaDiemInfo("Đồ Sơn", 20.715728, 106.782602));
        haiPhong.arrSub.add(new DiaDiemInfo("Hải An", 20.832991, 106.719999));
        haiPhong.arrSub.add(new DiaDiemInfo("Dương Kinh", 20.807903, 106.703913));
        haiPhong.arrSub.add(new DiaDiemInfo("Vĩnh Bảo", 20.688580, 106.480780));
        haiPhong.arrSub.add(new DiaDiemInfo("An Dương", 20.864326, 106.613618));
        haiPhong.arrSub.add(new DiaDiemInfo("Thủy Nguyên", 20.913883, 106.674435));
        haiPhong.arrSub.add(new DiaDiemInfo("Kiến Thụy", 20.750840, 106.668995));
        haiPhong.arrSub.add(new DiaDiemInfo("An Lão", 20.821186, 106.551395));
        haiPhong.arrSub.add(new DiaDiemInfo("Tiên Lãng", 20.728406, 106.558500));
        haiPhong.arrSub.add(new DiaDiemInfo("Cát Hải", 20.731261, 107.048160));
        haiPhong.arrSub.add(new DiaDiemInfo("Bạch Long Vỹ", 20.862654, 106.683388));
        arraDiaDiemInfosTinhThanh.add(haiPhong);

        // The remaining provinces have no arrSub, so tapping one selects it directly, with no
        // popup.
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(7, "An Giang", 10.389783, 105.434449));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(8, "Bà Rịa Vũng Tàu", 10.349837, 107.072450));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(9, "Bắc Giang", 21.276118, 106.199973));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(10, "Bắc Kạn", 22.147980, 105.828785));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(11, "Bạc Liêu", 9.292471, 105.726716));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(12, "Bắc Ninh", 21.186065, 106.076315));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(13, "Bến Tre", 10.236897, 106.374888));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(14, "Bình Định", 13.772592, 109.234810));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(15, "Bình Dương", 10.980954, 106.651506));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(16, "Bình Phước", 11.534283, 106.885889));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(17, "Bình Thuận", 10.928251, 108.101536));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(18, "Cà Mau", 9.181856, 105.143073));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(19, "Cao Bằng", 22.665645, 106.258030));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(20, "Đắk Lắk", 12.674454, 108.043654));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(21, "Đắk Nông", 12.003026, 107.692521));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(22, "Đồng Nai", 10.945266, 106.817252));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(23, "Đồng Tháp", 10.460260, 105.632954));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(24, "Điện Biên", 21.385913, 103.015599));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(25, "Gia Lai", 13.979066, 107.991115));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(26, "Hà Giang", 22.828175, 104.982882));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(27, "Hà Nam", 20.547058, 105.913025));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(28, "Hà Tĩnh", 18.340040, 105.904110));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(29, "Hải Dương", 20.941240, 106.333968));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(30, "Hòa Bình", 20.814477, 105.334011));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(31, "Hậu Giang", 9.795080, 105.483279));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(32, "Hưng Yên", 20.655083, 106.055188));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(33, "Khánh Hòa", 12.255905, 109.196730));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(34, "Kiên Giang", 10.012713, 105.080763));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(35, "Kon Tum", 14.345744, 108.003772));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(36, "Lai Châu", 22.388968, 103.475878));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(37, "Lào Cai", 22.476153, 103.973429));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(38, "Lạng Sơn", 21.833187, 106.760592));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(39, "Lâm Đồng", 11.936439, 108.444403));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(40, "Long An", 10.540714, 106.413668));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(41, "Nam Định", 20.434254, 106.176263));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(42, "Nghệ An", 18.673459, 105.693055));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(43, "Ninh Bình", 20.258247, 105.976663));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(44, "Ninh Thuận", 11.565539, 108.990790));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(45, "Phú Thọ", 21.322302, 105.401933));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(46, "Phú Yên", 13.095164, 109.322432));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(47, "Quảng Bình", 17.467217, 106.622588));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(48, "Quảng Nam", 15.570355, 108.467722));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(49, "Quảng Ngãi", 15.122160, 108.800072));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(50, "Quảng Ninh", 20.941636, 107.123600));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(51, "Quảng Trị", 16.817502, 107.099160));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(52, "Sóc Trăng", 9.599240, 105.970518));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(53, "Sơn La", 21.329456, 103.909431));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(54, "Tây Ninh", 11.314007, 106.093956));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(55, "Thái Bình", 20.452631, 106.346537));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(56, "Thái Nguyên", 21.594116, 105.848475));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(57, "Thanh Hóa", 19.807307, 105.775184));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(58, "Thừa Thiên - Huế", 16.461367, 107.583663));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(59, "Tiền Giang", 10.353083, 106.363116));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(60, "Trà Vinh", 9.937616, 106.341197));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(61, "Tuyên Quang", 21.822792, 105.218274));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(62, "Vĩnh Long", 10.254286, 105.972243));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(63, "Vĩnh Phúc", 21.310716, 105.603807));
        arraDiaDiemInfosTinhThanh.add(new DiaDiemInfo(64, "Yên Bái", 21.707210, 104.872039));


        // The list was just filled, so this check always passes here.
        if (arraDiaDiemInfosTinhThanh != null && arraDiaDiemInfosTinhThanh.size() > 0) {
            ThanhPhoAdapter adapter = new ThanhPhoAdapter();
            listThanhPho.setAdapter(adapter);
        }
    }

    /**
     * Shows each place name in a single-line row with black text. It reads
     * arraDiaDiemInfosTinhThanh live on every call, so entries replaced in that list show up when
     * rows are next drawn.
     */
    public class ThanhPhoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (arraDiaDiemInfosTinhThanh != null) {
                return arraDiaDiemInfosTinhThanh.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (arraDiaDiemInfosTinhThanh != null) {
                return arraDiaDiemInfosTinhThanh.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so row ids cannot tell items apart. Clicks are resolved by
            // position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and then reused through the holder stored in the view's tag,
            // so only the text is rebound for each position.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), android.R.layout.simple_list_item_1, null);
                DiaDiemViewHolder holder = new DiaDiemViewHolder();
                holder.tvTen = convertView.findViewById(android.R.id.text1);
                holder.tvTen.setTextColor(Color.BLACK);
                convertView.setTag(holder);
            }
            DiaDiemViewHolder holder = (DiaDiemViewHolder) convertView.getTag();
            DiaDiemInfo diaDiemInfo = arraDiaDiemInfosTinhThanh.get(position);
            holder.tvTen.setText(diaDiemInfo.name);
            return convertView;
        }

        public class DiaDiemViewHolder {
            public TextView tvTen;
        }
    }


    LocationManager locationManager;

    /**
     * Registers for updates from the network provider, at most every 5000 ms and only after a move
     * of at least 5 metres. A missing permission raises SecurityException, which is logged and
     * otherwise ignored, so no updates arrive.
     */
    void getLocation() {
        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, this);
        } catch (SecurityException e) {
            e.printStackTrace();
            VMLog.d("devlog", "getLocation ex: " + e.getMessage());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        VMLog.d("devlog", "Latitude: " + location.getLatitude() + "\n Longitude: " + location.getLongitude());
        // Puts a new object at index 0 instead of changing the old one. A selectDiaDiem that
        // already points at the previous index-0 object keeps the older coordinates.
        arraDiaDiemInfosTinhThanh.set(0, new DiaDiemInfo(0, "Gần bạn", location.getLatitude(), location.getLongitude()));
    }

    @Override
    public void onProviderDisabled(String provider) {
        Toast.makeText(this, "Please Enable GPS and Internet", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any non-empty result array starts location updates, whether or not the permission was
        // granted. A denial then ends in getLocation's SecurityException handler.
        if (requestCode == 101) {
            if (grantResults.length > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getLocation();
                    }
                }, 150);
            }
        }

    }

    @Override
    protected void onDestroy() {
        if (locationManager != null) {
            // Unregisters before the activity is torn down, so no location callbacks reach it
            // after destruction. It is skipped when getLocation never ran.
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * JSON request body for a page lookup. toString produces the JSON that is both logged and
     * sent.
     */
    public class ObjectTraCuuDiaDiemVNPAY {
        public double km;
        public double lat;
        public double lng;
        public int offset;
        public int limit;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * One result entry, filled by Gson from the "result" array by matching JSON member names to
     * these fields. Members missing from the reply keep Java defaults, such as null strings and
     * zero numbers.
     */
    public class ObjectDiaDiemVNPAY {
        public double distance;
        public String coords;
        public String groupCoords;
        public String diaChi;
        public String diemGiaoDich;
        public String id;
        public boolean isSelected;
        public double lat;
        public double lng;
        public long time;
        @Override
        public String toString() {
            // Serialises the entry back to JSON, so logs and debugging show all of its fields.
            return new Gson().toJson(this);
        }
    }
}
