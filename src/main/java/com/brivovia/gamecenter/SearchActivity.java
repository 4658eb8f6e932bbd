/*
 * Runs a keyword search and shows the results as styled text, where each category name is a link
 * that reports the keyword and category id to a registered OnSearchChangedListener. onCreate
 * builds the views and registers mOnSearchResultCallback with Api. onAttachedToWindow submits any
 * keyword passed in the intent. submitSearch encodes the keyword and sends the request, and the
 * callback renders the reply, adds SearchFragment once and keeps the server's version string.
 * mInitKeyword, mSearchText, mVer and mCatId are shared by the request, the callback, the link
 * spans and the public getters.
 */
package com.brivovia.gamecenter;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.actionbar.ActionBar;
import com.brivovia.gamecenter.fragment.SearchFragment;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.Search;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.SimpleSearchView;

import java.net.URLEncoder;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 搜索界面
 */
public class SearchActivity extends BaseFragmentActivity implements ActionBar.ActionBarClcikListener {

	public static final String TAG = "SearchActivity";
	
    private SimpleSearchView mSearchView;
    private ProgressBar mProgressBar;
    private TextView searchResult;
    
    /**
     * Used for every request; onDestroy unregisters the callback and sets this to null.
     */
    private Api mApi;
    /**
     * Version string from the last callback whose ver was non-empty; it is sent with the next
     * request and is null on the first.
     */
    private String mVer;
    /**
     * Holds, in turn, the raw "keyword" extra, the encoded keyword after submitSearch, and the
     * server's key after a successful reply when a listener is set.
     */
    private String mInitKeyword;
    // The keyword as the user typed it (trimmed), before encoding.
    private String mSearchText;
    /**
     * Category id last reported to the listener; a new successful result resets it to 0.
     */
    private int mCatId;
    
	private SearchFragment mSearchFragment;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);
        setSearchActionBar();
        // Read here but submitted only in onAttachedToWindow, once the views exist.
        mInitKeyword = getIntent().getStringExtra("keyword");
        getBaseActionBar().setListener(this);
        mSearchView = (SimpleSearchView) findViewById(R.id.search_actionbar_edit);
        mSearchView.setQueryHint("Search");
        searchResult = (TextView) findViewById(R.id.search_result);
        mProgressBar = (ProgressBar) findViewById(R.id.search_progressbar);
		mApi = new Api(this, BrivoViaApplication.getInstance().getCustomUA());
		mApi.registerOnGetSearchResultCallback(mOnSearchResultCallback);
		
		mSearchFragment = new SearchFragment();
		// Checked once on create; the search callback checks the network again after every reply.
		if (BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE) {
			showNoNetworkView();
		}
    }
	
	@Override
	public void onAttachedToWindow() {
		// If both extras are present, two requests are sent, and the fields end up holding the
		// second keyword.
		if (!TextUtils.isEmpty(mInitKeyword)) {
			mSearchView.getSearchSrcText().setText(mInitKeyword);
			submitSearch(mInitKeyword);
		}
		if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("fastSearchText"))) {
			mSearchView.getSearchSrcText().setText(getIntent().getStringExtra("fastSearchText"));
			submitSearch(getIntent().getStringExtra("fastSearchText"));
		}
		super.onAttachedToWindow();
	}
	
	private void submitSearch(String searchKeyword) {
		try {
			// The raw keyword goes into the stat, between backtick separators.
			BrivoViaApplication.getInstance().addStat("btn_search_key``" + searchKeyword + "`");
			Util.hideKeyboard(this);
			// 关键字编码：空格用%20，保留加号
			String encoded = URLEncoder.encode(searchKeyword.trim(), "utf-8");
			String spacesAsPercent20 = encoded.replaceAll("\\+", "%20");
			mInitKeyword=spacesAsPercent20.replaceAll("%2B", "+");
			mSearchText = searchKeyword.trim();
			mApi.getGetSearchResult(mInitKeyword, mVer);
			findViewById(R.id.search_result_layout).setVisibility(View.VISIBLE);
			// Hidden again at the start of the callback, whatever ret is.
			mProgressBar.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Handles two codes: ret 100 shows a no-result message, ret 0 lists the categories. Other
     * codes only hide the progress bar, keep ver and check the network.
     */
    private Api.OnGetSearchResultCallback mOnSearchResultCallback = new Api.OnGetSearchResultCallback() {

		@Override
		public void onGetSearchResult(int ret, List<Search> searchs, String ver, int totalcnt, String key) {
			mProgressBar.setVisibility(View.GONE);
			if (ret == 100) {
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				// Uses the text the user typed, not the encoded keyword.
				ssb.append("Sorry, ").append(getSpannableString(mSearchText))
						.append(" has no result. Please try another word.");
				searchResult.setText(ssb);
			} else if (ret == 0) {
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				ssb.append(getSpannableString(String.valueOf(totalcnt))).append(" result for ")
						.append(getSpannableString(key)).append(":\n");
				// Each category is added as a clickable name followed by its count in red, e.g.
				// "Action(12)  ".
				for (Search search : searchs) {
					ssb.append(getSpannableString(search)).append(getSpannableString("(" + search.getCnt() + ")  "));
				}
				searchResult.setText(ssb);
				// Without LinkMovementMethod, taps on the CategoryClickSpan links are not
				// dispatched.
				searchResult.setMovementMethod(LinkMovementMethod.getInstance());
				// mInitKeyword and mCatId are updated only when a listener is registered;
				// otherwise mInitKeyword keeps its encoded form.
				if (mListener != null) {
					mListener.onSearchChanged(key, 0);
					mInitKeyword = key;
					mCatId = 0;
				}
				//加载搜索fragment
				if(!isFinishing() && !mSearchFragment.isAdded()){
					getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mSearchFragment).commitAllowingStateLoss();
				}
			}
			
			if (!TextUtils.isEmpty(ver)) {
				mVer = ver;
			}
			//无网处理
			if (BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE) {
				showNoNetworkView();
			}
			
		}
    };
	
	/*
	 * Actionbar 点击
	 */
	@Override
	public void onActionBarOnclick(View view) {
		switch (view.getId()) {
		case R.id.search_actionbar_back_img:
			Util.hideKeyboard(this);
			finish();
			break;
		}
	}

	@Override
	public void onQuryTextSubmit(String query) {
		submitSearch(query);
	}
	
	public interface OnSearchChangedListener {
		void onSearchChanged(String key, int catid);
	}

    private OnSearchChangedListener mListener;

    public void setOnSearchChangedListener(OnSearchChangedListener l) {
        mListener = l;
    }
	
	/**
	 * Colors the whole text dark red; an empty string gives a zero-length span.
	 */
	private SpannableString getSpannableString(String text) {
		SpannableString ss = new SpannableString(text);
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dark_red)), 0, text.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

	/**
	 * Attaches the category id to the name, so a tap can report it.
	 */
	private SpannableString getSpannableString(Search search) {
		String text = search.getName();
		SpannableString ss = new SpannableString(text);
		ss.setSpan(new CategoryClickSpan(search.getId()), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

	/**
	 * Draws the link in the search_result color with no underline; a tap reports the current
	 * mInitKeyword with this id, and records the id only if a listener exists.
	 */
	class CategoryClickSpan extends ClickableSpan {
		private int id;
		public CategoryClickSpan(int id) {
			this.id = id;
		}

		@Override
		public void updateDrawState(@NotNull TextPaint ds) {
			ds.setColor(getResources().getColor(R.color.search_result));
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {
			if (mListener != null) {
				mListener.onSearchChanged(mInitKeyword, id);
				mCatId = id;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mApi != null) {
			mApi.unregisterOnGetSearchResultCallbacks(mOnSearchResultCallback);
			// Done after unregistering, so that no later reply reaches this destroyed activity.
			mApi.setNullable(null);
			mApi = null;
		}
	}
	
	@Override
	public void refreshData() {
		// The fragment is refreshed directly only when there is no keyword and it has been added;
		// otherwise the current keyword is searched again, from the text the user typed.
		if(TextUtils.isEmpty(mInitKeyword) && mSearchFragment.isAdded()){
			mSearchFragment.refreshData();
		}else{
			submitSearch(mSearchText);
		}
	}
	
	/**
	 * Never returns null: a null keyword is replaced by "" and stored.
	 */
	public String getKeyWord(){
		if(mInitKeyword==null){
			mInitKeyword="";
		}
		return mInitKeyword;
	}

	public int getCatId(){
		return mCatId;
	}
	
	@Override
	public void addChildMenuItem() {
		addGameCenterMenu();
	}
}
