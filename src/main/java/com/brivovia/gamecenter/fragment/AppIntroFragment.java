/*
 * Shows a game's intro: a strip of screenshots, a collapsible description and three notice links.
 * setBaseData must run after onCreateView, since it writes to views made there. It splits the
 * screenshot list and loads the first image to decide whether the strip uses horizontal or upright
 * items. setCommonData stores the notice that the forum, unpack and free-wifi links read. Tapping
 * the description or its arrow toggles it between three lines and up to one hundred.
 */
package com.brivovia.gamecenter.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.brivovia.client4.R;
import com.brivovia.gamecenter.WebViewActivity;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.AppDetailsBaseInfo;
import com.brivovia.gamecenter.model.AppDetailsCommonInfo;
import com.brivovia.gamecenter.model.AppDetailsNotice;
import com.brivovia.gamecenter.model.IntroImage;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.AppHorizontalScrollView;
import com.brivovia.gamecenter.widget.AppIntroImageView;

import java.util.HashMap;

public class AppIntroFragment extends BaseFragment implements
		android.widget.AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * States of the intro text: HIDE shows three lines, EXPAND up to one hundred.
	 */
	private static final int HIDE = 1;
	private static final int EXPAND = 2;
	private LinearLayout mHorizotalLayout;
	private TextView introDetailsTv;
	private TextView anyQuestionTv;
	private TextView unpackTv;
	private TextView freewifiTv;
	private AppDetailsNotice appNotice;
	private ImageView expandIntro;
	private ImageView hvImg;
	private int introState = HIDE;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.app_intro_fragment, container,
				false);
			AppHorizontalScrollView mHorizontalScrollView = (AppHorizontalScrollView) view
					.findViewById(R.id.app_intro_horizontal_view);
			mHorizotalLayout =(LinearLayout) view
					.findViewById(R.id.app_intro_horizontal_layout);
			hvImg = (ImageView) view.findViewById(R.id.hv);
			introDetailsTv = (TextView) view.findViewById(R.id.intro_details);
			anyQuestionTv = (TextView) view.findViewById(R.id.click_one);
			unpackTv = (TextView) view.findViewById(R.id.click_two);
			freewifiTv = (TextView) view.findViewById(R.id.click_three);
			expandIntro = (ImageView) view.findViewById(R.id.expand_intro_img);
			anyQuestionTv.setOnClickListener(this);
			unpackTv.setOnClickListener(this);
			freewifiTv.setOnClickListener(this);
			expandIntro.setOnClickListener(this);
			introDetailsTv.setOnClickListener(this);
			setHtmlText();
			int screenWidth = getResources().getDisplayMetrics().widthPixels;
			// The strip is as wide as the screen and 47 percent as tall; a 1080-pixel-wide screen
			// gives 1080 by 507, because the int cast drops the fraction.
			RelativeLayout.LayoutParams lp_horizontal= new RelativeLayout.LayoutParams(screenWidth, (int)(screenWidth * 0.47F));
			mHorizontalScrollView.setLayoutParams(lp_horizontal);
			return view;
	}
	@Override
	public void refreshData() {

	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Each child is added by getHVBitmap as an AppIntroImageView, so the cast holds; their
		// drawables are released before the children are removed.
		if(mHorizotalLayout != null && mHorizotalLayout.getChildCount() > 0){
			for(int i=0; i < mHorizotalLayout.getChildCount(); i++){
				AppIntroImageView view = (AppIntroImageView) mHorizotalLayout.getChildAt(i);
				Util.releaseImageDrawable(view.getImage());
				view.clearAnimation();
			}
			mHorizotalLayout.removeAllViews();
		}
	}
	private void setHtmlText() {
		String anyQuestion = "<html><body><font color='#666666'>1 - </font><font color='#FF0000'>Click</font><font color='#666666'> if you have any questions about how to install/play the game.</font></body></html>";
		anyQuestionTv.setText(Html.fromHtml(anyQuestion));
		String unpack = "<html><body><font color='#666666'>2 - </font><font color='#FF0000'>Click</font><font color='#666666'> if you can't unpack the data pack.</font></body></html>";
		unpackTv.setText(Html.fromHtml(unpack));
		String freewifi = "<html><body><font color='#666666'>3 - </font><font color='#FF0000'>Click</font><font color='#666666'> for FREE WIFI to download games instantly.</font></body></html>";
		freewifiTv.setText(Html.fromHtml(freewifi));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	public void setBaseData(AppDetailsBaseInfo data) {
		if (data != null) {
			String screenshot = data.getScreenshotUrl();
			if (screenshot != null) {
				// The screenshot field is a comma-separated list, so "a.jpg,b.jpg" yields two URLs
				// and two strip items.
				final String[] urls = screenshot.split(",");
				getHVBitmap(urls);
				// The intro text is set only when a screenshot list exists.
				introDetailsTv.setText(data.getIntro());
			}
		}
	}

	public void setCommonData(AppDetailsCommonInfo data) {
		if (data != null) {
			AppDetailsNotice notice = data.getNotice();
			if (notice != null) {
				// A null notice leaves any earlier notice in place.
				appNotice = notice;
			}
		}
	}
	
	private void getHVBitmap(final String[] urls) {
		// Only the first URL is loaded here, into hvImg, to learn the screenshots' orientation
		// before the strip is built.
		VolleyImageLoaderUitl.getInstance(getActivity()).loadForBitmap(hvImg, urls[0], new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// getActivity is null once the fragment is detached, so the parent's progress bar
				// is touched only while attached.
				if(getActivity() != null){
					getParentFragment().getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
				}
			}
			@Override
			public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
				Bitmap bitmap = container.getBitmap();
				// A null bitmap is skipped; Volley's ImageLoader may call back first with no
				// bitmap and again when the load finishes.
				if (bitmap != null) {
					if(getActivity() != null){
						getParentFragment().getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
						// A first image wider than it is tall, such as 800 by 480, puts every item
						// in HORIZONTAL mode; otherwise every item gets mode 0. Old items are
						// removed first so repeated calls do not stack strips.
						if(bitmap.getWidth()> bitmap.getHeight()){
							mHorizotalLayout.removeAllViews();
							for (String url : urls) {
								IntroImage introImage = new IntroImage();
								introImage.setUrl(url);
								AppIntroImageView imageView = new AppIntroImageView(
										getActivity());
								imageView.setData(AppIntroImageView.HORIZONTAL, introImage);
								mHorizotalLayout.addView(imageView);
							}
						}
						else{
							mHorizotalLayout.removeAllViews();
							for (String url : urls) {
								IntroImage introImage = new IntroImage();
								introImage.setUrl(url);
								AppIntroImageView imageView = new AppIntroImageView(
										getActivity());
								imageView.setData(0, introImage);
								mHorizotalLayout.addView(imageView);
							}
						}
					}
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		// The notice links are ignored until setCommonData has supplied a notice. Expanding the
		// intro needs no notice.
		if (appNotice != null || v.getId() == R.id.intro_details || v.getId() == R.id.expand_intro_img) {
			switch (v.getId()) {
			case R.id.click_one:
				clickForum();
				break;
			case R.id.click_two:
				clickUnpack();
				break;
			case R.id.click_three:
				clickFreeWifi();
				break;
			case R.id.intro_details:
			case R.id.expand_intro_img:
				clickExpandIntro();
				break;
			default:
				break;
			}
		}
	}

	private void clickExpandIntro() {
		if (introState == HIDE) {
			// One hundred lines serves as the expanded limit; collapsing returns to three.
			introDetailsTv.setMaxLines(100);
			expandIntro.setImageResource(R.drawable.expend_up_arror);
			introState = EXPAND;
		} else {
			introDetailsTv.setMaxLines(3);
			expandIntro.setImageResource(R.drawable.down_arror);
			introState = HIDE;
		}
	}

	private void clickForum() {
		String url = appNotice.getForumUrl();
		gotoWebViewActivity(url, "");
	}

	private void clickFreeWifi() {
		HashMap<String, String> statisticsMap = new HashMap<String, String>();
		// The notice's feature value is both the featured id that is opened and the statistics
		// value.
		String colmid = appNotice.getFeature();
		statisticsMap.put("value", colmid);
		Util.openFeaturedDetail(getActivity(), colmid, statisticsMap);
	}

	private void clickUnpack() {
		HashMap<String, String> statisticsMap = new HashMap<String, String>();
		statisticsMap.put("primary", "appdetail");
		statisticsMap.put("value", appNotice.getUnpackGame());
		statisticsMap.put("secondary", "notice");
		Bundle breadcrumb = new Bundle();
		breadcrumb.putSerializable("statistics", statisticsMap);
		breadcrumb.putString("gameId", appNotice.getUnpackGame());
		// The new intent must be set before the replacement, because fragments such as the comment
		// and rating ones read gameId from the activity intent's breadcrumb bundle.
		getActivity().setIntent(new Intent().putExtra("breadcrumb", breadcrumb));
		// commitAllowingStateLoss lets the swap happen even after the activity has saved its
		// state, at the cost that the swap may not be restored.
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.app_details_root, new AppDetailsFragment()).commitAllowingStateLoss();
	}

	private void gotoWebViewActivity(String url, String from) {
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("from_primary", "appdetails");
		bundle.putString("from_secondary", from);
		intent.putExtra("breadcrumb", bundle);
		// WebViewActivity gets the URL plus a breadcrumb naming this screen and the caller's
		// secondary source, which is empty for the forum link.
		intent.putExtra("url", url);
		startActivity(intent);
	}
}
