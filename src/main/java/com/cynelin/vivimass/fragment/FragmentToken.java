/*
 * Places a PVComBankTokenView inside this fragment's layout. The token view is created once per
 * fragment instance and kept in a field, so when the fragment's view is rebuilt, the same token
 * view is moved from its old parent into the new container. Its back event finishes the host
 * activity. Its intro event opens a DialogGioiThieu for "gioithieu/hd_phone_token" through the
 * child fragment manager.
 */
package com.cynelin.vivimass.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.dialog.DialogGioiThieu;
import com.cynelin.vivimass.token.PVComBankTokenView;

public class FragmentToken extends Fragment {
    private ViewGroup view;
    PVComBankTokenView homeTokenViewer;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (ViewGroup) inflater.inflate(R.layout.activity_view_token, container, false);
        initView(view);
        return view;
    }

    private void initView(ViewGroup view) {
        RelativeLayout mainToken = view.findViewById(R.id.giao_dien_token_rl_main);
        // Creates and wires the view only on the first call, so a rebuilt fragment view reuses the
        // same token view and listener.
        if (homeTokenViewer == null) {
            homeTokenViewer = new PVComBankTokenView(getActivity());
            homeTokenViewer.setListener(new PVComBankTokenView.PVComBankTokenViewListener() {
                @Override
                public void suKienBamNutBack() {
                    getActivity().finish();
                }

                @Override
                public void suKienGioiThieu() {
                    // The web-view click callback is empty, so clicks inside the intro dialog are
                    // ignored here.
                    new DialogGioiThieu(new DialogGioiThieu.DialogGioiThieuListener() {
                        @Override
                        public void clickOnWebViewListener(int position) {
                        }
                    }, "gioithieu/hd_phone_token").show(getChildFragmentManager(), "gt");
                }
            });
            homeTokenViewer.goneHeader();
        }
        // A view can have only one parent, and addView throws if the child is still attached, so
        // the token view is first detached from any earlier container.
        if (homeTokenViewer.getParent() instanceof ViewGroup) {
            ((ViewGroup) homeTokenViewer.getParent()).removeView(homeTokenViewer);
        }
        mainToken.addView(homeTokenViewer);
    }
}
