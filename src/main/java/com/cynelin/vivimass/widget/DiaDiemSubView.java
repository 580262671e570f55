/*
 * A popup that lists places in a column half the screen wide on the right side, and reports a
 * tapped place to a listener along with the parent name it was given. Callers pass the list
 * through setDanhSachDiaDiem, which copies it into the shared arrInfo that the inner adapter
 * reads. They then call show, which sizes and positions the popup from the anchor view's screen
 * position and the item count. The constructor builds the list view with a blue background and
 * white two-pixel dividers.
 */
package com.cynelin.vivimass.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.common.ScreenInfo;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.model.DiaDiemInfo;

import java.util.ArrayList;

public class DiaDiemSubView extends PopupWindow {
    private String TAG = "DiaDiemSubView";

    private String parentName = "";

    private Context context;
    private ListView listView;
    private AdapterSubDiaDiem adapter;

    private ArrayList<DiaDiemInfo> arrInfo;

    private DiaDiemSubViewListener listener;

    public DiaDiemSubView(Context context) {
        super();
        this.context = context;

        // The starting size is half the screen width by the screen height minus two navigation bar
        // heights and the status bar height. show recomputes both before each display.
        int w = getWith();
        int fixH = ScreenInfo.getNavigationHeightBar(context)*2 + ScreenInfo.getStatusBarHeight(context);
        int h = ScreenInfo.getScreenHeight(context) - fixH;
        setWidth(w);
        setHeight(h);

        setBackgroundDrawable(new BitmapDrawable());

        View rootView = View.inflate(context, R.layout.home_financer_sub_viewer, null);
        setContentView(rootView);

        listView= rootView.findViewById(R.id.listView);
        listView.setBackgroundColor(0xFF0074A7);

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{Color.WHITE, Color.WHITE});
        listView.setDivider(gd);
        listView.setDividerHeight(2);

        adapter = new AdapterSubDiaDiem();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VMLog.e(TAG, "onItemClick : position : " + position);
                if (listener != null) {
                    // Reports the parent name stored with the list and the item at the clicked
                    // position.
                    listener.suKienChonDiaDiem(parentName, arrInfo.get(position));
                }
            }
        });
    }

    public void setListener(DiaDiemSubViewListener listener) {
        this.listener = listener;
    }

    /**
     * Half the screen width, truncated to whole pixels; for example, 1080 gives 540.
     */
    private int getWith() {
        double w = 0.5 * ScreenInfo.getScreenWidth(context);
        return (int) w;
    }

    /**
     * Must run before show, which reads the size of arrInfo. Items are copied into the popup's own
     * list, so later changes to the caller's list are not seen until this is called again. A null
     * argument fails in addAll.
     */
    public void setDanhSachDiaDiem(String parentName, ArrayList<DiaDiemInfo> arrInfo) {
        this.parentName = parentName;
        if (this.arrInfo == null) {
            this.arrInfo = new ArrayList<>();
        }
        this.arrInfo.clear();
        this.arrInfo.addAll(arrInfo);
        adapter.notifyDataSetChanged();
    }

    /**
     * The height starts as the item count times the item height. screenSize is the screen height
     * minus two navigation bar heights, the status bar and one more item height. The popup is
     * shown against the anchor's on-screen y, which may be shifted below.
     */
    public void show(View parent) {
        int offSetNavigationBar = 0;
        int w = getWith();
        int totalItem = arrInfo.size();

        int heightOfItem = context.getResources().getDimensionPixelSize(R.dimen.height_button_normal);
        int screenSize = ScreenInfo.getScreenHeight(context)
                - ScreenInfo.getNavigationHeightBar(context) * 2
                - ScreenInfo.getStatusBarHeight(context)
                - heightOfItem;

        int totalHeightOfItem = totalItem * context.getResources().getDimensionPixelSize(R.dimen.height_button_normal);

        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        int y = location[1];

        VMLog.e(TAG, "show : totalItem : " + totalItem);
        VMLog.e(TAG, "show : totalHeightOfItem : " + totalHeightOfItem + " - screenSize : " + screenSize);
        VMLog.e(TAG, "show : ScreenInfo.getScreenHeight(context) : " + ScreenInfo.getScreenHeight(context));

        // If the list would run past screenSize from y, a list that fits is moved up by half its
        // height plus a fixed offset and made 10 px taller; otherwise its height is cut to
        // screenSize less a small margin. Example: a 1920 px screen, 100 px navigation bar, 50 px
        // status bar and 100 px items give a screenSize of 1570. Four items from y 1300 reach
        // 1700, which is at least 1570, so y becomes 1300 − 200 + 58 = 1158 and the height becomes
        // 410.
        if (y + totalHeightOfItem >= screenSize) {
            VMLog.e(TAG, "show : ======================> 1");
            if (totalHeightOfItem < screenSize) {
                VMLog.e(TAG, "show : totalHeightOfItem < screenSize");
                offSetNavigationBar = ScreenInfo.getScreenHeight(context) == 1280 ? 37 : 58;
                y = y - (totalHeightOfItem / 2) + offSetNavigationBar;
                totalHeightOfItem = totalHeightOfItem + 10;
            } else {
                VMLog.e(TAG, "show : totalHeightOfItem > screenSize");
                int xH = ScreenInfo.getScreenHeight(context) == 1280 ? 18 : 28;
                float k = ScreenInfo.getScreenHeight(context) / 1280f;
                VMLog.e(TAG, "show : " + k * 18);
                totalHeightOfItem = screenSize - xH;
            }
        } else {
            VMLog.e(TAG, "show : ======================> 2");
        }

        setWidth(w);
        setHeight(totalHeightOfItem);

        // Gravity.TOP with x set to the screen width minus the popup width puts the popup against
        // the right edge at the computed y.
        showAtLocation(parent, Gravity.TOP, ScreenInfo.getScreenWidth(context) - w, y);
    }

    private class AdapterSubDiaDiem extends BaseAdapter {
        @Override
        public int getCount() {
            return arrInfo != null ? arrInfo.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return arrInfo != null ? arrInfo.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Only newly inflated rows get a holder, so recycled rows reuse their earlier TextView
            // lookup.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.home_financer_sub_viewer_item, null);
                ViewHolder holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.title.setTextColor(Color.WHITE);

                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            DiaDiemInfo info = arrInfo.get(position);

            holder.title.setText(info.name);


            // The listener is reset on every call because a recycled row may have shown a
            // different position before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.suKienChonDiaDiem(parentName, arrInfo.get(position));
                    }
                }
            });

            return convertView;
        }

        private class ViewHolder {
            public TextView title;
        }
    }

    public interface DiaDiemSubViewListener {
        void suKienChonDiaDiem(String parentName, DiaDiemInfo infoSelected);
    }
}
