/*
 * Binds each image string of dsImage to a reused row view, choosing a loader by the string's form,
 * and frames the row at vitriChonVe. Taps on the row and on the delete icon go to the listener as
 * the row position. The list is held as given, so the caller changes it and then calls
 * notifyDataSetChanged; setVitriChonVe redraws by itself.
 */
package com.cynelin.vivimass.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.common.ImageUtils;
import com.cynelin.vivimass.network.NetworkRequest;

import java.util.List;

/**
 * Product images of a merchant QR in a list: a tap selects an image (shown framed), the delete icon
 * (when showDelete) removes it. An entry is a URL, a local file path or a server image name.
 */
public class AdapterImage extends BaseAdapter {

    /**
     * Both callbacks receive only the row position, and the adapter changes neither dsImage nor
     * vitriChonVe, so removing an entry and moving the selection are left to the listener.
     */
    public interface AdapterImageListener {
        void deleteImage(int positon);

        void selectImage(int positon);
    }

    private final Context context;
    private final List<String> dsImage;
    private final boolean showDelete;
    private AdapterImageListener listener;
    /**
     * Starts at 0, so the first image is framed until setVitriChonVe is called; a value outside
     * 0..size-1 frames no row.
     */
    private int vitriChonVe = 0;

    public AdapterImage(Context context, List<String> dsImage, boolean showDelete) {
        this.context = context;
        this.dsImage = dsImage;
        this.showDelete = showDelete;
    }

    public void setAdapterImageListener(AdapterImageListener listener) {
        this.listener = listener;
    }

    /** Marks the selected image. */
    public void setVitriChonVe(int vitriChonVe) {
        this.vitriChonVe = vitriChonVe;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dsImage.size();
    }

    @Override
    public Object getItem(int position) {
        return dsImage.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // When the list hands back a recycled row, every view property below is set again on each
        // call, so no image, frame or icon from the row's earlier position remains.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_image_sp_vert, parent, false);
        ImageView imvSanPham = view.findViewById(R.id.imv_sanpham);
        String path = dsImage.get(position);
        if (path != null) {
            if (path.contains("http")) {
                Glide.with(context).load(path.trim()).into(imvSanPham);
            } else if (path.contains("/")) {
                // Cancels any Glide request still bound to this recycled view, so a late network
                // load cannot replace the local bitmap.
                Glide.with(context).clear(imvSanPham);
                imvSanPham.setImageBitmap(ImageUtils.decodeSampledBitmapFromFile(path, 256, 256));
            } else {
                Glide.with(context).load(String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(), path)).into(imvSanPham);
            }
        }
        // Set for unselected rows too, so a recycled view loses the frame from its earlier
        // position.
        view.setBackgroundColor(position == vitriChonVe ? Color.parseColor("#0074a7") : Color.TRANSPARENT);
        // position is final and captured, so each rebind replaces the listener and a tap reports
        // the row's current position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.selectImage(position);
            }
        });
        ImageView imvDelete = view.findViewById(R.id.imv_delete);
        // With GONE the icon takes no space and cannot be tapped, even though its click listener
        // is still set below.
        imvDelete.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        imvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.deleteImage(position);
            }
        });
        return view;
    }
}
