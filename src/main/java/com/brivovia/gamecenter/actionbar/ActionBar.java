/*
 * Inflates the action bar layout into this RelativeLayout and forwards clicks on its three back
 * controls, plus search submissions, to one optional listener. The constructor wires up the views,
 * setHomeLogo swaps the logo image, and nothing reaches a caller until setListener is called;
 * before that, clicks and queries are dropped.
 */
package com.brivovia.gamecenter.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.widget.SimpleSearchView;

/**
 * 首页actionbar：返回按钮、logo 与搜索栏，点击和搜索提交事件交给 listener 处理
 */
public class ActionBar extends RelativeLayout implements View.OnClickListener,
		SimpleSearchView.OnQueryTextListener {

	private ImageView mLogoView;

	public interface ActionBarClcikListener {

		void onActionBarOnclick(View view);

		void onQuryTextSubmit(String query);
	}

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With a null root, the inflated layout's own root layout params are discarded, so addView
		// attaches it with default params.
		RelativeLayout mBarView = (RelativeLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.action_bar, null);
		addView(mBarView);
		mLogoView = (ImageView) mBarView.findViewById(R.id.actionbar_home_logo);
		SimpleSearchView mSearchView = (SimpleSearchView) mBarView
				.findViewById(R.id.search_actionbar_edit);
		mSearchView.setOnQueryTextListener(this);
		mBarView.findViewById(R.id.actionbar_back_img).setOnClickListener(this);
		mBarView.findViewById(R.id.back_actionbar).setOnClickListener(this);
		mBarView.findViewById(R.id.search_actionbar_back_img)
				.setOnClickListener(this);
	}

	public void setHomeLogo(int logoRes) {
		mLogoView.setImageResource(logoRes);
	}

	/**
	 * Null by default; each callback checks it before forwarding.
	 */
	ActionBarClcikListener listener;

	/**
	 * All three back controls share this handler, so the listener receives the clicked view and
	 * must tell them apart by its id.
	 */
	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onActionBarOnclick(v);
		}
	}

	@Override
	public void onQueryTextSubmit(String query) {
		if (listener != null) {
			listener.onQuryTextSubmit(query);
		}
	}

	public void setListener(ActionBarClcikListener listener) {
		this.listener = listener;
	}
}
