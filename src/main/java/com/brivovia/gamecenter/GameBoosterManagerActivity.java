/*
 * Shows the apps whose status is GameBoosterAPP.STATUS_REMOVE in a list, offering a way out to the
 * hot games screen. The list is read from the DAO on a TaskExecutor task, and the result is handed
 * back to the main thread through mHandler before any view is touched. When the query returns
 * nothing, the list is hidden and an empty-state layout is inflated in its place.
 */
package com.brivovia.gamecenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.adapter.GameBoosterManagerAdapter;
import com.brivovia.gamecenter.db.GameBoosterAppDAO;
import com.brivovia.gamecenter.model.GameBoosterAPP;
import com.brivovia.gamecenter.util.TaskExecutor;

import java.util.List;

public class GameBoosterManagerActivity extends BaseFragmentActivity {

	private GameBoosterManagerAdapter mAdapter;
	/**
	 * Created when the activity object is built, so it is bound to the main thread's looper, and
	 * posts through it run where views may be changed.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_booster_manager_layout);
		
		setupView();
	}

	private void setupView() {
		setNoMenuActionbar();
		final ListView listView = (ListView) findViewById(R.id.game_booster_manager_list);
		
		// The DAO query runs off the main thread; listView is final so both nested runnables can
		// reach it.
		TaskExecutor.executeTask(new Runnable() {
			
			@Override
			public void run() {
		        GameBoosterAppDAO appDAO = BrivoViaApplication.getInstance().getGameBoosterHelper().getGameBoosterAppDAO();
		        final List<GameBoosterAPP> appList = appDAO.getGameBoosterAppListByStatus(getApplicationContext(), GameBoosterAPP.STATUS_REMOVE);
		        mHandler.post(new Runnable() {
					
					@Override
					public void run() {
				        // An empty result swaps in the empty layout. A ViewStub can be inflated
				        // only once, which holds because setupView runs only from onCreate.
				        if (appList.size() > 0) {
							mAdapter = new GameBoosterManagerAdapter(appList, getApplicationContext());
							listView.setAdapter(mAdapter);
				        } else {
				        	listView.setVisibility(View.GONE);
				        	((ViewStub) findViewById(R.id.game_booster_manager_empty)).inflate();
				        }
					}
				});
			}
		});
		
		findViewById(R.id.hot_games).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GameBoosterManagerActivity.this, HotAndOthersPlayingGamesActivity.class));
				// Records the tap as a statistic after the next screen has been started.
				BrivoViaApplication.getInstance().addStat("btn_boost_recom2", "boostrecom_op", "", "");
			}
		});
	}
	
	/**
	 * Nothing to reload here; the list is filled once in setupView.
	 */
	@Override
	public void refreshData() {
		
	}

	@Override
	public void addChildMenuItem() {
		
	}

}
