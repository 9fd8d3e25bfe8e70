package com.jalnetia.resmd;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.jalnetia.resmd.base.R;

/**
 * The key-object icon over a view cell, shown while the cell's image is a key image.
 */
public class KOIconView extends ImageView implements KOListener.ToggleKeyIconVisibilityHandler {

	public KOIconView(Context context) {
		super(context);
		setImageResource(R.drawable.ko_icon);
	}

	@Override
	public void setKeyIconVisible(boolean visible) {
		setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
