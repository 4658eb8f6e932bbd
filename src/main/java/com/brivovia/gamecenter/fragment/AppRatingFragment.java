/*
 * Shows a game's average score and rating count and lets the user submit a score. onCreate
 * registers score-info and submit callbacks on a new Api and reads gameId from the parent's
 * activity intent. onCreateView requests the score info, and its callback fills the views.
 * onDestroy unregisters both callbacks.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.AppDetailsScore;

public class AppRatingFragment extends BaseFragment implements View.OnClickListener {
	
	private Api mApi;
	private TextView averageTv;
	private TextView ratesTv;
	private RatingBar rateBar;
    private String gameId;
    private int rateCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApi = new Api(getActivity(), BrivoViaApplication.getInstance().getCustomUA());
		mApi.registerOnGetAppScoreInfoCallback(mAppScoreInfoCallback);
		mApi.registerOnSubmitScoreCallback(mSubmitScoreCallback);
		// Needs the breadcrumb bundle with gameId in the activity intent, as AppCommentFragment
		// does.
		gameId = getParentFragment().getActivity().getIntent().getBundleExtra("breadcrumb").getString("gameId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.app_rating_fragment,
				container, false);
		averageTv = (TextView) rootView.findViewById(R.id.average);
		ratesTv = (TextView) rootView.findViewById(R.id.rates);
		Button rateBtn = ((Button) rootView.findViewById(R.id.rate_btn));
		rateBtn.setOnClickListener(this);
		rateBar = ((RatingBar) rootView.findViewById(R.id.editor_choice_item_ratingbar));
		mApi.getAppScoreInfo(getActivity(), gameId);
		return rootView;
	}

	@Override
	public void refreshData() {

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mApi != null) {
			mApi.unregisterOnGetAppScoreInfoCallback(mAppScoreInfoCallback);
			mApi.unregisterOnSubmitScoreCallback(mSubmitScoreCallback);
			mApi.setNullable(null);
			mApi = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rate_btn:
			float rating = rateBar.getRating();
			// The count is raised locally at once rather than after the server replies; each
			// further tap raises it again.
			rateCount++;
			ratesTv.setText(rateCount + "");
			Toast.makeText(getActivity(), "thanks for your score", Toast.LENGTH_SHORT).show();
			// The cast drops any fraction, so a 3.5-star rating is sent as 3.
			mApi.submitScore(gameId, (int)rating);
			break;
		default:
			break;
		}
	}
	
	private Api.OnSubmitScoreResultCallback mSubmitScoreCallback = new Api.OnSubmitScoreResultCallback() {
		
		@Override
		public void onSubmitScoreResult(String result) {
			
		}
	};
	
	private Api.OnGetAppScoreInfoCallback mAppScoreInfoCallback = new Api.OnGetAppScoreInfoCallback() {
		@Override
		public void onGetAppScoreInfo(int code, AppDetailsScore scoreInfo) {
			if(scoreInfo != null){
				// The server's count replaces the local one, so later taps add to the reported
				// total; the views change only when scoreInfo is non-null.
				rateCount = scoreInfo.getRates();
				averageTv.setText(scoreInfo.getAverage());
				ratesTv.setText(rateCount+"");
			}
		}
	};
}
