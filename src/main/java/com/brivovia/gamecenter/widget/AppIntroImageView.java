/*
 * A layout showing one intro image loaded over the network, with a progress bar until the bitmap
 * arrives. setData picks the horizontal or vertical layout and inflates it into this view. It then
 * asks the shared Volley loader for the image, and the listener swaps in the bitmap and hides the
 * bar.
 */
package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.brivovia.client4.R;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.IntroImage;

public class AppIntroImageView extends RelativeLayout {

	public final static int HORIZONTAL = 0X0001;
	public final static int VERTICAL = 0X0002;
	private IntroImage intro;
	private Context mContext;
	private ImageView image;
	private ProgressBar bar;

	public AppIntroImageView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
	}

	public void setData(int type, IntroImage intro) {
		// Any type other than HORIZONTAL gets the vertical layout.
		if (type == HORIZONTAL) {
			LayoutInflater.from(mContext).inflate(R.layout.horizontal_intro_item_view, this);
		} else {
			LayoutInflater.from(mContext).inflate(R.layout.vertical_intro_item_view, this);
		}

		// These lookups work only after the inflate above, so getImage returns null until setData
		// has run.
		image = (ImageView) findViewById(R.id.intro_item_image);
		bar = (ProgressBar) findViewById(R.id.intro_progress);
		this.intro = intro;
		VolleyImageLoaderUitl.getInstance(mContext).loadForBitmap(image, intro.getUrl(), new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// A response with a null bitmap leaves the bar spinning, and errors are ignored,
				// so a failed load keeps the bar visible.
				if (response.getBitmap() != null) {
					image.setImageBitmap(response.getBitmap());
					bar.setVisibility(View.GONE);
				}
			}

		});

	}

	public ImageView getImage() {
		return image;
	}

}
