/*
 * Shows a game's comments in pages of five and lets the user post one. onCreate registers a list
 * callback on a new Api and reads gameId from the parent's activity intent. onCreateView requests
 * the first page, and each callback appends its page, advances currentPage and restores the
 * load-more footer. Tapping the footer requests the next page. Posting adds the comment to the
 * list at once and submits it, counting it in localCount so paging stays correct. onDestroy
 * unregisters the callback.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.AppCommentAdapter;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.Comment;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.InScrollViewListView;

import java.util.Date;
import java.util.List;

public class AppCommentFragment extends BaseFragment  implements View.OnClickListener {
	public static final String TAG = "AppCommentFragment";
	
	private View footer;
	private int pageSize = 5;
	private String gameId;
	private int currentPage = 1;
	// Comments posted here and shown locally; they are not part of the server's pages.
	private int localCount;

	private InScrollViewListView mListView;
	private Api mApi;
	private EditText commentEdit;

	private AppCommentAdapter mAppCommentAdapter;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mApi != null) {
			mApi.unregisterOnGetAppCommentListCallback(mAppCommentListCallback);
			mApi.setNullable(null);
			mApi = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApi = new Api(getActivity(), BrivoViaApplication.getInstance().getCustomUA());
		mApi.registerOnGetAppCommentListCallback(mAppCommentListCallback);
		// Requires the activity intent to carry a breadcrumb bundle; without it getBundleExtra
		// returns null and this line throws.
		gameId = getParentFragment().getActivity().getIntent().getBundleExtra("breadcrumb").getString("gameId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.app_comment_fragment,
				container, false);
		mListView =((InScrollViewListView) rootView.findViewById(R.id.app_comment_list));
		// The footer is added before setAdapter below, the order older ListView versions require
		// for footers.
		initFooter();

		mAppCommentAdapter = new AppCommentAdapter(getActivity());
		mListView.setAdapter(mAppCommentAdapter);

		Button commentBtn = (Button) rootView.findViewById(R.id.comment_btn);
		commentBtn.setOnClickListener(this);
		commentEdit = (EditText) rootView.findViewById(R.id.comment_edit);
		// Starts with page 1; later pages come from the callback's page plus one.
		getCommentList(currentPage, pageSize, gameId);
		return rootView;
	}

	private void initFooter() {
		footer = getActivity().getLayoutInflater().inflate(R.layout.loading,
				null);
		footer.findViewById(R.id.add_more_layout).setOnClickListener(this);
		mListView.addFooterView(footer);
	}

	private void getCommentList(int currentPage, int pageSize, String gameId) {
		mApi.getAppCommentList(getActivity(), currentPage, pageSize, gameId);
	}

	@Override
	public void refreshData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.comment_btn:
			clickPostComment();
			break;
		case R.id.add_more_layout:
			// Shows the spinner and hides the button until the callback restores them, so one tap
			// sends one request.
			footer.findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
			footer.findViewById(R.id.add_more_layout).setVisibility(View.GONE);
			getCommentList(currentPage, pageSize, gameId);
			break;
		default:
			break;
		}
	}

	private void clickPostComment() {
		String content = commentEdit.getText().toString();
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(getActivity(), "please write comment!",
					Toast.LENGTH_SHORT).show();
			return;
		}
		Comment comment = new Comment();
		comment.setMessage(content);
		// The posted comment gets a fixed author name and the current time, and appears in the
		// list before the server is told.
		comment.setName("9Game User");
		comment.setTime(Util.formatTimeNormal(new Date()));
		commentEdit.setText("");
		mAppCommentAdapter.addComment(comment);
		localCount++;
		Toast.makeText(getActivity(), "thanks for your comment",
				Toast.LENGTH_SHORT).show();
		mApi.submitComment(gameId, content);
	}

	private Api.OnGetAppCommentListCallback mAppCommentListCallback = new Api.OnGetAppCommentListCallback() {
		@Override
		public void onGetAppCommentList(int code, int page, int totalCount,
				List<Comment> commentList) {
			// The footer is reset before the failure check, so after a failed load the user can
			// tap to retry.
			footer.findViewById(R.id.loading_layout).setVisibility(View.GONE);
			footer.findViewById(R.id.add_more_layout).setVisibility(
					View.VISIBLE);
			if (code != 0 || commentList == null) {
				// 获取失败
				return;
			}
			mAppCommentAdapter.addCommentList(commentList);
			// The next request uses the page the server reports; for example, page 2 leads to a
			// request for page 3.
			currentPage = page + 1;
			// Once the adapter holds totalCount server comments, for example 10 of 10, the footer is
			// removed and no more pages can be requested. Comments added locally do not count.
			if (mAppCommentAdapter.getCount() - localCount >= totalCount) {
				mListView.removeFooterView(footer);
			}
		}
	};
}
