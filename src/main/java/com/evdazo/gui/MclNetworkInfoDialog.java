package com.evdazo.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.evdazo.android.common.util.R;
import com.evdazo.android.common.util.databinding.NetworkInfoPopUpBinding;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * Network information pop-up that the toolbar's Wi-Fi and mobility-platform icons open (layout
 * network_info_pop_up): one tab for the network, one for the mobility platform.
 */
public class MclNetworkInfoDialog extends DialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is embedded rather than shown as a dialog. The
        // title must be removed before the content is set.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        NetworkInfoPopUpBinding binding = NetworkInfoPopUpBinding.inflate(inflater, container, false);
        binding.buttonClose.setOnClickListener(v -> dismiss());
        // Page 0 is the network page and page 1 the mobility-platform page. getItemCount and the
        // tab titles must follow this order.
        binding.viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return position == 0 ? new NetworkInfoFragment() : new MobilityPlatformInfoFragment();
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        // attach() links the tabs to the pager once its adapter is set. The titles use the same
        // position order as createFragment.
        new TabLayoutMediator(binding.tabLayout, binding.viewPager,
                (tab, position) -> tab.setText(position == 0 ? R.string.network_tab : R.string.mobility_platform_tab)).attach();
        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        // the pager's pages fill the pop-up's width only when the window has one
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
