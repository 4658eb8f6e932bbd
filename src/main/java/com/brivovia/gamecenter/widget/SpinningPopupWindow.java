/*
 * Full-screen popup showing a waiting message and one button that runs the caller's listener. The
 * constructor inflates and wires everything; show and dismiss check the activity and the popup's
 * current state and report whether they acted.
 */
package com.brivovia.gamecenter.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivovia.client4.R;

/**
 * 带取消按钮的等待视图弹窗
 */
public class SpinningPopupWindow {
	private PopupWindow mPopupWindow;
	private Activity mActivity;
	private Button mBtnCancel;
	private TextView mMsgTextView;
	private View mButtonLayout;
	
	/**
	 * 
	 * @param activity 对话框所属的Activity
	 * @param listerner 按钮OnClick事件
	 * @param message 文字性消息，可选
	 * @param btnString 在这里传递它是为了修改按钮文字
	 */
	public SpinningPopupWindow(Activity activity, View.OnClickListener listerner, String message, String btnString) {
		mActivity = activity;
		
		View contentView = LayoutInflater.from(activity).inflate(R.layout.spinning_popup_window, null);
		// Both dimensions match the parent, so the popup covers the whole window.
		mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setAnimationStyle(R.style.alpha_transform_popup);
		
		mButtonLayout = contentView.findViewById(R.id.llButtonLayout);
		mBtnCancel = (Button) mButtonLayout.findViewById(R.id.btnSpinningPopupCancel);
		mBtnCancel.setOnClickListener(listerner);
		// A null btnString keeps the button text from the layout.
		if (btnString != null) {
			mBtnCancel.setText(btnString);
		}
		
		mMsgTextView = (TextView) contentView.findViewById(R.id.tvMsg);
		mMsgTextView.setText(message);
	}
	
	public void setTag(Object tag) {
		// The tag is kept on the message view, so it lives as long as the popup.
		mMsgTextView.setTag(tag);
	}
	
	public Object getTag() {
		return mMsgTextView.getTag();
	}
	
	/**
	 * 
	 * @param activity 对话框所属的Activity
	 * @param listerner 按钮OnClick事件
	 */
	public SpinningPopupWindow(Activity activity, View.OnClickListener listerner, String btnString) {
		// No message is set; it can be given later through setMessage.
		this(activity, listerner, null, btnString);
	}
	
	public void setMessage(String msg) {
		mMsgTextView.setText(msg);
	}

	/**
	 * 此方法应在UI线程中被调用，且弹窗是存在的
	 */
	public boolean show() {
		return show(true);
	}

	/**
	 * 此方法应在UI线程中被调用，且弹窗是存在的
	 */
	public boolean show(boolean displayButton) {
		// Returns false and does nothing when there is no activity, it is finishing, or the popup
		// is already showing, so repeated calls never show it twice.
		boolean showSuccess = false;

		// Show this window
		if (mActivity != null && !mActivity.isFinishing() && mPopupWindow != null && !mPopupWindow.isShowing()) {
			// 是否显示按钮
			if (displayButton) {
				// The button row's visibility is set on each show, so an earlier show(false) does
				// not carry over.
				mButtonLayout.setVisibility(View.VISIBLE);
			} else {
				mButtonLayout.setVisibility(View.GONE);
			}
			
			mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView().getRootView(), Gravity.CENTER, 0, 0);
			showSuccess = true;
		}

		return showSuccess;
	}
	
	/**
	 * 此方法应在UI线程中被调用，且弹窗是存在且可见的
	 */
	public boolean dismiss() {
		// Returns false when the popup is not showing.
		boolean hideSuccess = false;
		// A finishing activity's popup is dismissed too, so its window does not outlive it.
		if (mActivity != null && mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
			hideSuccess = true;
		}

		return hideSuccess;
	}
	
	public boolean isShowing() {
		return mPopupWindow.isShowing();
	}
}
