/*
 * Shows the about screen inside MenuActivity. It inflates one of two layouts depending on the pack
 * property, sets the title in the shared ResideMenu header, hides its delete control and tells the
 * activity's handler to dismiss the loading indicator.
 */
package com.pelsaria.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.special.ResideMenu.ResideMenu;
import com.pelsaria.R;
import com.pelsaria.tools.PackUtils;
import com.pelsaria.views.MenuActivity;

/**
 * @ClassName： AboutFragment 
 * @Description: 关于
 */
public class AboutFragment extends BaseFragment {
	
    private View parentView;
    private ResideMenu resideMenu;
    
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Comparing from the literal side means a null pack property picks the alternative layout
		// instead of throwing.
		if("pelsaria".equals(PackUtils.getPackProperties())){
			parentView = inflater.inflate(R.layout.fragment_about, container, false);
		}else{
			parentView = inflater.inflate(R.layout.fragment_about_zx, container, false);
		}
		
        initViews();
        addLisener();
        return parentView;
    }
	
	
	private void initViews() {
		// The cast assumes MenuActivity is the host; the title and delete views live in that
		// activity's ResideMenu, not in parentView.
		MenuActivity parentActivity = (MenuActivity) getActivity();
        resideMenu = parentActivity.getResideMenu();
        TextView tvTittle = (TextView) resideMenu.findViewById(R.id.nav_tittle);
    	resideMenu.findViewById(R.id.delete).setVisibility(View.GONE);
        tvTittle.setText(getString(R.string.about));
        if ((MenuActivity) getActivity() != null) {
    		((MenuActivity) getActivity()).myHandler.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
    	}
	}
	
	
	
	private void addLisener() {
		
	}
	
	
	
}
