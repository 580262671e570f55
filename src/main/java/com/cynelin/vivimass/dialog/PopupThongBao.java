/*
 * Builds a fixed eight-row list popup anchored under a view and sized to 60% of the screen width.
 * Rows come from the parallel icons and title arrays, which SettingAdapter binds by index. Each
 * tapped position goes to PopupSettingViewerListener, which is declared in this class and is
 * separate from the one in PopupSetting. Unlike PopupSetting, it has no login variants and no
 * badge count.
 */
package com.cynelin.vivimass.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cynelin.vivimass.R;

public class PopupThongBao extends PopupWindow {

	public static final int TYPE_VI_NO_LOGIN = 1;
	public static final int TYPE_VI_LOGINED = 2;
	private String TAG = "PopupSetting";
	Context context;

	ListView listView;
	/**
	 * Row order here fixes the positions reported to the listener, and title must follow the same
	 * order.
	 */
	int[] icons = {R.drawable.ictb_tacathongbao_trang,
			R.drawable.ictb_tatcathongbao_trang,
			R.drawable.ictb_thongtinquangcao_trang,
			R.drawable.ictb_giaodichtaichinh_trang,
			R.drawable.ictb_thanhtoanhoadon_trang,
			R.drawable.ictb_muave_trang,
			R.drawable.ictb_muasam_trang,
			R.drawable.ictb_khac_trang};
	String[] title= {"Tất cả thông báo",
			"Tất cả giao dịch",
			"Thông tin, quảng cáo",
			"Giao dịch tài chính",
			"Thanh toán hóa đơn",
			"Giao dịch mua vé",
			"Giao dịch mua sắm",
			"Giao dịch khác"};
	

	PopupSettingViewerListener listener;
	SettingAdapter adapter;

	public PopupThongBao(Context context,PopupSettingViewerListener listener){
		super(context);
		this.context = context;
		this.listener = listener;

		initViews();
	}

	public void initViews(){
		// Dismissal by outside touch also depends on the background drawable set a few lines
		// below.
		setOutsideTouchable(true);
		setWidth(getWith());
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new BitmapDrawable());
		View view = View.inflate(context, R.layout.popup_thongbao_viewer, null);
		setContentView(view);
		listView = (ListView)view.findViewById(R.id.lv_popup_setting);
		adapter = new SettingAdapter();
		listView.setAdapter(adapter);
	}
	
	/**
	 * Two identical gradient stops give a solid divider 2 pixels high.
	 */
	public void setBackgroundColorListView(int nMauNen, int nMauDivider){
		if(listView != null) {
			int[] colors = {nMauDivider, nMauDivider};
			listView.setBackgroundColor(nMauNen);
			listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
			listView.setDividerHeight(2);
		}
	}

	public void show(View parentView){
		int[] location = new int[2];
		int width = getWith();
		setWidth(width);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Align the popup with the right edge of the screen
		int x = context.getResources().getDisplayMetrics().widthPixels - width;
		// gets anchor view location
		parentView.getLocationOnScreen(location);
		int y = location[1];
		// The x offset counts from the anchor's left edge; on a 1080 px screen the width is 648
		// and the offset 432.
		showAsDropDown(parentView, x, 0);
	}

	private int getWith(){
		int width = context.getResources().getDisplayMetrics().widthPixels;
		double f = 0.6;
		// Truncated by the cast, for example 1080 × 0.6 = 648.
		return (int) (width*f);
	}

	private class SettingAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// The row count comes from icons, so title must have at least as many entries; both
			// hold eight.
			return icons.length;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		class ViewHolder{
			ImageView imvIcon;
			TextView tvName;
			TextView tvNotify;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView = View.inflate(context, R.layout.item_popup_setting, null);
				ViewHolder holder = new ViewHolder();
				holder.imvIcon = (ImageView)convertView.findViewById(R.id.imv_popup_icon);
				holder.tvName =  (TextView)convertView.findViewById(R.id.tv_popup_name);
				// The badge view is looked up but never changed in this class, so its visibility
				// is whatever the shared row layout gives it.
				holder.tvNotify =  (TextView)convertView.findViewById(R.id.tv_popup_notify);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder)convertView.getTag();
			holder.imvIcon.setImageResource(icons[position]);
			holder.tvName.setText(title[position]);

			// Set again on each bind so a recycled row reports its new position.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(listener != null){
						listener.onItemClicked(position);
					}
				}
			});
			return convertView;
		}

	}


	public interface PopupSettingViewerListener{
		void onItemClicked(int position);
	}

}
