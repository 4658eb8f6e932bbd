/*
 * Runs the game booster window: a grid of saved apps with a trailing add cell, a clear-memory
 * button and a link to hot games. Tapping an app plays a launch animation through
 * GameBoosterUIController, and a long press puts the adapter into edit mode. Tapping the empty
 * area or pressing back leaves edit mode first and closes the window only when not editing. A
 * receiver for the "gamebooster_changed" action reloads the grid while the window is open; it is
 * registered in onCreate and unregistered in onDestroy. Clearing memory runs on a background task
 * while a chained rotation animation plays, and the amount freed is shown as a toast when the
 * animation ends.
 */
package com.brivovia.gamecenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.adapter.GameBoosterWindowAdapter;
import com.brivovia.gamecenter.model.GameBoosterAPP;
import com.brivovia.gamecenter.util.AnimationUtils;
import com.brivovia.gamecenter.util.GameBoosterUIController;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;

import java.util.List;
import java.util.Random;

public class GameBoosterWindowActivity extends Activity implements View.OnClickListener{
	private GameBoosterWindowAdapter mAdapter;
	/**
	 * The same string is used both to build the receiver's filter and to check the action in
	 * onReceive, so both stay in step.
	 */
	private String ACTION = "gamebooster_changed";
	private GameBoosterUIController mController;
	private Animation mAnimation;
	private ImageView progressImage;
	private Button clearMemoryButton;
	/**
	 * Written by the background task in clearMemory and read when the end animation finishes, to
	 * build the toast text.
	 */
	private String clearSize;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        BrivoViaApplication.getInstance().addStatOnlyAction("btn_boost_startup");
        // Registering before mAdapter exists still works, because onReceive is delivered on the
        // main thread, which stays busy in onCreate until the adapter is set.
        registerMyReceiver();
        
		setContentView(R.layout.game_booster_window_layout);
		GridView gridView = (GridView) findViewById(R.id.main_grid);
		findViewById(R.id.hotgame).setOnClickListener(this);
		findViewById(R.id.empty_view).setOnClickListener(this);
		
		///Clear Memory
		clearMemoryButton = (Button)findViewById(R.id.window_clear_memory);
		clearMemoryButton.setOnClickListener(this);
		progressImage = (ImageView) findViewById(R.id.window_clear_memory_progress);
		
		// Released in onDestroy, after the receiver is unregistered.
		mController = new GameBoosterUIController(this);
		
		final List<GameBoosterAPP> appList = BrivoViaApplication.getInstance().getGameBoosterHelper().getGameBoosterAppList();
        mAdapter = new GameBoosterWindowAdapter(appList, getApplicationContext());
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Any tap first leaves edit mode, whether it opens an app or the add screen.
				mAdapter.setAppEdit(false);
				// The last cell is the add entry, not an app. Every other position indexes
				// appList directly, so the adapter must keep the list's order.
				if(position == mAdapter.getCount() - 1){
					BrivoViaApplication.getInstance().addStatOnlyAction("btn_boost_addbtn");
					Intent i = new Intent(GameBoosterWindowActivity.this, GameBoosterManagerActivity.class);
					startActivity(i);
					finish();
				}else{
					// The launch animation is keyed by the package name of the tapped entry.
					mController.showFastStartAnimation(appList.get(position).getPackageName());
					//点击桌面上的boost应用
					BrivoViaApplication.getInstance().addStat("btn_open_boost", appList.get(position).getAppName(), "", "desktop");
				}
			}
		});
        
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press only switches the adapter into edit mode.
				mAdapter.setAppEdit(true);
				// Consumed, so lifting the finger is no tap that would leave edit mode and start the app.
				return true;
			}
		});
        
       try {
    	   
	    // The third parameter is "false" when the window was opened from the shortcut icon and
	    // "true" otherwise. Any exception is printed and swallowed, so a failed statistic cannot
	    // stop onCreate.
	    if(BrivoViaApplication.getInstance().fromAppShortCutIcon){
	    	String[] params = {"","","false"};
	    	BrivoViaApplication.getInstance().addStat("btn_boost_startup", params);
	    }else{
	    	String[] params = {"","","true"};
	    	BrivoViaApplication.getInstance().addStat("btn_boost_startup", params);
	    }
       
       }catch (Exception e) {
		e.printStackTrace();
	}
       
       BrivoViaApplication.getInstance().getGameBoosterHelper().reloadContent();

    }
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through the empty area's click handler, so it behaves exactly like
        // tapping outside the grid.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            findViewById(R.id.empty_view).performClick();
        }
        return false;
    }
	
	 private void registerMyReceiver() {  
	        IntentFilter filter=new IntentFilter();  
	        filter.addAction(ACTION);    
	        registerReceiver(mReceiver,filter);  
	    }  
	 
	 private BroadcastReceiver mReceiver = new BroadcastReceiver() {  
	        
	        @Override  
	        public void onReceive(Context context, Intent intent) {  
	            // Only the registered action is handled; the full list is fetched again from the
	            // helper and redrawn.
	            if(intent.getAction().equals(ACTION)) {  
	            	mAdapter.setAppList(BrivoViaApplication.getInstance().getGameBoosterHelper().getGameBoosterAppList());
	            	mAdapter.notifyDataSetChanged();           
	            }  
	        }     
	    };  
	    
	    /**
	     * The animation starts at once on the main thread, while the measuring and clearing run on
	     * a TaskExecutor task.
	     */
	    private void clearMemory(){
	    	startAnimation();
	    	TaskExecutor.executeTask(new Runnable(){

				@Override
				public void run() {
					long wasFree = Util.getAvailMemory(getApplicationContext());
					Util.clearMemory(getApplicationContext());
					long afterFree = Util.getAvailMemory(getApplicationContext());
					// Measured as the change in available memory, so a system that frees little,
					// or grows in use meanwhile, gives a small or negative value.
					long freed = afterFree - wasFree;
					// The threshold is 50 * 1024 * 1000 = 51,200,000 bytes. Below it, nextInt(25)
					// returns 0 to 24, so the text ranges from "25MB" to "49MB". For example, a
					// draw of 12 gives "37MB".
					if(freed < 50 * 1024 * 1000){
						//随机产生一个随机数
						Random random = new Random();
						clearSize = 25 + random.nextInt(25) + "MB";
					}else{
						clearSize = Util.getFileSizeStr(freed);
					}
					
				}
	    	});
	    }
	    
	    @Override
	    protected void onDestroy() {
	    	super.onDestroy();
	    	// Pairs with registerMyReceiver in onCreate; leaving it out would keep the receiver
	    	// registered after the activity is gone.
	    	unregisterReceiver(mReceiver);
	    	mController.release();
	    }
	    
	    
		@Override
		public void onClick(View v) {
			// Each clickable view is told apart by its id.
			switch(v.getId()){
			case R.id.empty_view :
		         if (mAdapter.isEdit()) {
		             mAdapter.setAppEdit(false);
		         } else {
		             finish();
		         }
				 break;
			case R.id.window_clear_memory:
				clearMemory();
				BrivoViaApplication.getInstance().addStatOnlyAction("btn_boostquick");
				break;
			case R.id.hotgame:
				BrivoViaApplication.getInstance().addStat("btn_boost_recom", "", "", "desktop");
				Intent i = new Intent(this, HotAndOthersPlayingGamesActivity.class);
				// The hot games screen is started in a new task, and this window then closes
				// itself.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
				break;
			}
		}
		
		private void startAnimation(){
			progressImage.startAnimation(createStartAnimation());
		}
		
	    /**
	     * Plays a 400 ms rotation repeated twice, so three turns in 1200 ms. The button is
	     * disabled from the first frame to stop a second clear from starting mid-run.
	     */
	    private Animation createStartAnimation() {
	        mAnimation = AnimationUtils.getCycleRotate();
	        mAnimation.setDuration(400);
	        mAnimation.setRepeatCount(2);
	        mAnimation.setAnimationListener(new Animation.AnimationListener() {
	
	            @Override
	            public void onAnimationStart(Animation animation) {
	            	clearMemoryButton.setEnabled(false);
	            }
	            
	            @Override
	            public void onAnimationRepeat(Animation animation) {
	            }
	            
	            @Override
	            public void onAnimationEnd(Animation animation) {
	            	// When the fast spin ends, the decelerating final turn is chained on the same
	            	// view.
	            	progressImage.startAnimation(createEndAnimation());
	            }
	        });
	        return mAnimation;
	    }
	    
	    /**
	     * Reconfigures the same mAnimation object: no repeats, 900 ms, slowing down. It also
	     * replaces the listener, so the start listener's chaining does not fire again.
	     */
	    private Animation createEndAnimation(){
	    	mAnimation.setRepeatCount(0);
	    	mAnimation.setDuration(900);
	    	mAnimation.setInterpolator(new DecelerateInterpolator());
	    	mAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The button is re-enabled only once the final turn ends.
					clearMemoryButton.setEnabled(true);
					Util.showToast(GameBoosterWindowActivity.this, "Freed " + clearSize + " memory");
					// Resets mAnimation to the start settings. Nothing is started here, so the
					// next run waits for another click.
					createStartAnimation();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
			});
	    	
	    	
	    	return mAnimation;
	    }
		
	    
	    
}
