/*
 * Shows a keyword box that is prefilled from the fastSearchText extra and emptied by the clear
 * icon. The keyboard's search action opens SearchActivity with the typed text under the same
 * extra, then finishes this screen, so back from the results skips it.
 */
package com.brivovia.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.client4.R;

public class FastSearchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fast_search_activity);
		Intent i = getIntent();
		if(i!=null&&i.hasExtra("fastSearchText")){
			((EditText)findViewById(R.id.keyword_et)).setText(""+i.getStringExtra("fastSearchText"));
		}
		((ImageView)findViewById(R.id.clear_view)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((EditText)findViewById(R.id.keyword_et)).setText("");
			}
		});
		
		((EditText)findViewById(R.id.keyword_et)).setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Other editor actions are ignored. Returning false leaves every action to the
				// default editor handling as well.
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
					Intent i = new Intent(FastSearchActivity.this,SearchActivity.class);
					i.putExtra("fastSearchText", v.getText().toString());
					FastSearchActivity.this.startActivity(i);
					FastSearchActivity.this.finish();
				}
				return false;
			}
			
		});
	}

}
