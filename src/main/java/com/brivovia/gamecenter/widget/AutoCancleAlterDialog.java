/*
 * A dialog with a title, a message and up to two buttons that dismisses itself when a touch
 * reaches it outside its clickable views. The button texts decide which buttons show. Clicks go to
 * an optional ItemClickListener, with index 0 for confirm and 1 for cancel; without a listener,
 * either button just dismisses.
 */
package com.brivovia.gamecenter.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brivovia.client4.R;

public class AutoCancleAlterDialog extends Dialog implements View.OnClickListener {
	ItemClickListener mItemClickLis = null;

	public AutoCancleAlterDialog(Context context, String[] btnTxts) {
		super(context, R.style.AutoCancleAlterStyle);
		init(btnTxts);
	}

	private void init(String[] txts) {
		setContentView(R.layout.auto_cacle_alter_dialog);
		TextView tv_confirm = (TextView) findViewById(R.id.tv_confirm);
		TextView tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		// One text hides the cancel button and the divider; a null or empty array hides both
		// buttons.
		if (txts != null && txts.length > 0) {
			tv_confirm.setText(txts[0]);
			if (txts.length > 1) {
				tv_cancel.setText(txts[1]);
			} else {
				findViewById(R.id.imgV_line).setVisibility(View.GONE);
				tv_cancel.setVisibility(View.GONE);
			}
		} else {
			tv_confirm.setVisibility(View.GONE);
			tv_cancel.setVisibility(View.GONE);
		}

		tv_confirm.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);
		// onClick has no case for the content view, so this only makes it clickable: taps on it
		// are consumed and never reach onTouchEvent's dismiss.
		findViewById(R.id.layout_content).setOnClickListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		dismiss();
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_confirm:
			// With a listener set, the dialog stays open unless the listener dismisses it.
			if (mItemClickLis != null) {
				mItemClickLis.onItemClick(v, 0);
			} else {
				dismiss();
			}
			break;
		case R.id.tv_cancel:
			if (mItemClickLis != null) {
				mItemClickLis.onItemClick(v, 1);
			} else {
				dismiss();
			}
			break;
		}
	}

	public void setItemClickListener(ItemClickListener listener) {
		mItemClickLis = listener;
	}

	/**
	 * 点击事件接口
	 */
	public interface ItemClickListener {
		public void onItemClick(View v, int index);
	}

	@Override
	public void setTitle(CharSequence title) {
		TextView tv_title = (TextView)findViewById(R.id.tv_titile);
		tv_title.setText(title);
	}

	public void setMsg(CharSequence msg) {
		TextView msg_tv = (TextView) findViewById(R.id.tv_msg);
		msg_tv.setText(msg);
	}
	
	public void addMorePadding(int left, int top, int right, int bottom) {
		TextView msg_tv = (TextView) findViewById(R.id.tv_msg);
		msg_tv.setPadding(left, top, right, bottom);
	}

	/**
	 * Unlike the constructor, a null or empty array changes nothing, and hidden views are not
	 * shown again.
	 */
	public void setButtonTxt(String[] btnTxts) {
		TextView tv_confirm = (TextView) findViewById(R.id.tv_confirm);
		TextView tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		if (btnTxts != null && btnTxts.length > 0) {
			tv_confirm.setText(btnTxts[0]);
			if (btnTxts.length > 1) {
				tv_cancel.setText(btnTxts[1]);
			} else {
				findViewById(R.id.imgV_line).setVisibility(View.GONE);
				tv_cancel.setVisibility(View.GONE);
			}
		}
	}

}
