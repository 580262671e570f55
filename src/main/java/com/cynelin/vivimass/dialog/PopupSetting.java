/*
 * Builds a four-row settings dropdown anchored under a view and sized to 48% of the screen width.
 * The constructor chooses the row titles and icons from two inputs: the login type decides whether
 * the first row is login or logout, and the "language" preference decides the fourth row's title,
 * and for the logged-in list also its icon. initViews then attaches SettingAdapter, which binds
 * the two parallel lists. setNotifyChat stores a count that the adapter shows as a badge on the
 * last row, and each tapped position is reported to PopupSettingViewerListener.
 */
package com.cynelin.vivimass.dialog;

import android.content.Context;
import android.content.SharedPreferences;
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

import java.util.ArrayList;

public class PopupSetting extends PopupWindow {
	
	public static final int TYPE_VI_NO_LOGIN = 1;
	public static final int TYPE_VI_LOGINED = 2;
	private String TAG = "PopupSetting";
	Context context;
	
	ListView listView;
	ArrayList<Integer> listIcons = new ArrayList<>();
	/**
	 * Row icons for the logged-out list; unlike icons3, the constructor never replaces this array.
	 */
	int[] icons2= {R.drawable.icon_dang_nhap_setting,R.drawable.icon_gioithieubanbe,R.drawable.icon_gopy, R.drawable.ic_change_language};
	int[] icons3= {R.drawable.icon_dangxuat_setting,R.drawable.icon_gioithieubanbe,R.drawable.icon_gopy, R.drawable.ic_change_language};
	
	ArrayList<String> lisTitles = new ArrayList<>();
	String[] title2= {"Đăng nhập/Đăng ký", "Chia sẻ", "Góp ý", "Hướng dẫn"};
	String[] title3= {"Đăng xuất", "Chia sẻ", "Góp ý", "Hướng dẫn"};

	PopupSettingViewerListener listener;
	SettingAdapter adapter;
	int type;
	/**
	 * Badge count shown on the last row when it is above zero; it starts at 0, so no badge until
	 * setNotifyChat is called.
	 */
	int slChat;
	
	public PopupSetting(Context context,PopupSettingViewerListener listener, int type){
		super(context);
		this.context = context;
		this.listener = listener;
		this.type = type;

		SharedPreferences mSharedPref = context.getSharedPreferences("viviet share preference", Context.MODE_PRIVATE);
		// A missing preference reads as 0 and takes the first branch.
		int language = mSharedPref.getInt("language",0);

		if (language == 0){
			title2= new String[]{context.getString(R.string.dang_nhap_dang_ky), context.getString(R.string.barcode_share),  context.getString(R.string.feedback), context.getString(R.string.settings_lang_eng)};
			title3= new String[]{context.getString(R.string.dang_xuat), context.getString(R.string.barcode_share),  context.getString(R.string.feedback), context.getString(R.string.settings_lang_eng)};
			icons3= new int[]{R.drawable.icon_dangxuat_setting,R.drawable.icon_gioithieubanbe,R.drawable.icon_gopy, R.drawable.setting_icon_tieng_anh};
		}else {
			title2= new String[]{context.getString(R.string.dang_nhap_dang_ky), context.getString(R.string.barcode_share),  context.getString(R.string.feedback), context.getString(R.string.settings_lang_vie)};
			title3= new String[]{context.getString(R.string.dang_xuat), context.getString(R.string.barcode_share),  context.getString(R.string.feedback), context.getString(R.string.settings_lang_vie)};
			icons3= new int[]{R.drawable.icon_dangxuat_setting,R.drawable.icon_gioithieubanbe,R.drawable.icon_gopy, R.drawable.setting_icon_tieng_viet};
		}

		// Any type other than TYPE_VI_NO_LOGIN gets the logged-in list.
		if(this.type==TYPE_VI_NO_LOGIN){
			// The loop is bounded by the icon array, so the matching title array needs at least as
			// many entries; both hold four here.
			for (int i = 0; i < icons2.length; i++) {
				lisTitles.add(title2[i]);
				listIcons.add(icons2[i]);
			}
			
			lisTitles.set(0, title2[0]);
		}else{
			for (int i = 0; i < icons3.length; i++) {
				lisTitles.add(title3[i]);
				listIcons.add(icons3[i]);
			}
			lisTitles.set(0, title3[0]);
		}
		initViews();
	}
	
	public void initViews(){
		// Outside-touch dismissal depends on the background drawable set below; a PopupWindow with
		// no background does not react to outside touches.
		setOutsideTouchable(true);
		setWidth(getWith());
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new BitmapDrawable());
		View view = View.inflate(context, R.layout.popup_setting_viewer, null);
		setContentView(view);
		listView = (ListView)view.findViewById(R.id.lv_popup_setting);
		adapter = new SettingAdapter();
		listView.setAdapter(adapter);
	}


	/**
	 * The divider gradient uses the same colour at both ends, so it draws as a solid 2-pixel line.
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
		// Width is computed again here, so a change in screen width since construction is picked
		// up.
		setWidth(width);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Align the popup with the right edge of the screen
		int x = context.getResources().getDisplayMetrics().widthPixels - width; 
		// gets anchor view location
		parentView.getLocationOnScreen(location);		
		int y = location[1];
		// showAsDropDown measures the x offset from the anchor's left edge. The right edges line
		// up with the screen only when the anchor starts at x = 0; for example, 1080 px gives
		// width 518 and offset 562.
		showAsDropDown(parentView, x, 0);
	}

	/**
	 * Rebinds every visible row, so the badge on the last row appears, changes or hides straight
	 * away.
	 */
	public void setNotifyChat(int sl){
		slChat = sl;
		adapter.notifyDataSetChanged();
	}

	private int getWith(){
		int width = context.getResources().getDisplayMetrics().widthPixels; 
		double f = 0.48;
		// The int cast truncates, for example 1080 × 0.48 = 518.4 becomes 518.
		return (int) (width*f);
	}

	private class SettingAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return listIcons.size();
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
				holder.tvNotify =  (TextView)convertView.findViewById(R.id.tv_popup_notify);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder)convertView.getTag();
			holder.imvIcon.setImageResource(listIcons.get(position));
			holder.tvName.setText(lisTitles.get(position));
			// Counts from 101 to 999 use size 11 and counts above 1000 use size 10. Any other
			// value, including exactly 1000, leaves the size unchanged, which on a reused view may
			// be a size set earlier.
			if(slChat>100 && slChat < 1000){
				holder.tvNotify.setTextSize(11);
			}else if(slChat > 1000){
				holder.tvNotify.setTextSize(10);
			}
			// Only the last row carries the badge; for example, slChat = 250 shows "250" there and
			// hides the badge on the first three rows.
			if(slChat>0 && position==(lisTitles.size()-1)){
				holder.tvNotify.setText(String.valueOf(slChat));
				holder.tvNotify.setVisibility(View.VISIBLE);
			}else{
				holder.tvNotify.setVisibility(View.GONE);
			}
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
