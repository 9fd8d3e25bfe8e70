package com.jalnetia.resmd.lighttest;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.regulatory.RegulatoryHelpWorkflow;

/**
 * The pages of the ambient light test, one WebView each, loaded from the server at the pager's size.
 * Every page has a button that ends the test through the close handler.
 */
public class LightTestPagerAdapter extends PagerAdapter {

	/** The page types the server's light test offers, in the order they are shown. */
	private static final String[] PAGES = { "instructions", "dark", "light" };

	private final Context context;
	private final ViewPager pager;
	private final RegulatoryHelpWorkflow workflow;
	private View.OnClickListener closeHandler;

	public LightTestPagerAdapter(Context context, ViewPager pager, RegulatoryHelpWorkflow workflow) {
		this.context = context;
		this.pager = pager;
		this.workflow = workflow;
	}

	public void setCloseHandler(View.OnClickListener closeHandler) {
		this.closeHandler = closeHandler;
	}

	@Override
	public int getCount() {
		return PAGES.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LinearLayout page = new LinearLayout(context);
		page.setOrientation(LinearLayout.VERTICAL);

		Button close = new Button(context);
		close.setText(R.string.help_light_test_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (closeHandler != null) {
					closeHandler.onClick(v);
				}
			}
		});

		// The page is drawn for the pager's size less the button, in pixels. The pager makes its
		// pages while it is measured, so its measured size is the one known.
		close.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = pager.getMeasuredWidth();
		int height = pager.getMeasuredHeight() - close.getMeasuredHeight();
		if (width <= 0 || height <= 0) {
			width = context.getResources().getDisplayMetrics().widthPixels;
			height = context.getResources().getDisplayMetrics().heightPixels;
		}
		WebView webView = new WebView(context);
		webView.loadUrl(workflow.getLightTestURL(PAGES[position], width, height));

		page.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		page.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View page = (View) object;
		container.removeView(page);
		((WebView) ((ViewGroup) page).getChildAt(0)).destroy();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
