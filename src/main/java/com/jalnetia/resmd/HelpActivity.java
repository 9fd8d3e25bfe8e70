/*
 * Shows the help screen, a ViewFlipper whose children are the instructions image, the IFU text,
 * the about web page and, when the connected server supports it, the ambient light test pager;
 * menu items pick which child is shown. A RegulatoryHelpWorkflow supplies the user guide, the IFU
 * text and the about URL, the last two through listener callbacks. Configuration features and
 * server support decide which menu items are visible and whether the about page opens first. The
 * instructions bitmap is decoded for the current orientation in onStart and onConfigurationChanged
 * and recycled in onStop.
 */
package com.jalnetia.resmd;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.lighttest.LightTestPagerAdapter;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.VersionCompatibility;
import com.jalnetia.resmd.regulatory.RegulatoryHelpWorkflow;

import org.apache.http.cookie.Cookie;

public class HelpActivity extends ExpiringSessionActivity {

	public static final String EXTRA_IS_IN_COLLABORATION = "IsInCollaboration";

	private static final String TAG = "HelpActivity";

	private ViewFlipper viewFlipper;
	private BitmapFactory.Options bitmapOptions;
	private Bitmap infoBitmap;
	private RegulatoryHelpWorkflow workflow;

	/**
	 * ViewAnimator selects children by index, so the view with this id is looked up and converted
	 * to its position first.
	 */
	private void setDisplayedChildById(ViewAnimator animator, int id) {
		View view = animator.findViewById(id);
		int index = animator.indexOfChild(view);
		animator.setDisplayedChild(index);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);

		viewFlipper = (ViewFlipper) findViewById(R.id.help_view_flipper);

		bitmapOptions = new BitmapFactory.Options();
		// These options are reused for every decode of the instructions image; inTempStorage gives
		// the decoder a 16 * 1024 = 16384 byte scratch buffer.
		bitmapOptions.inPurgeable = true; // Tell to gc that whether it needs
											// free memory, the Bitmap can be
											// cleared.
		bitmapOptions.inTempStorage = new byte[16 * 1024];

		workflow = new RegulatoryHelpWorkflow(this);
		// With no connection the server is null, and it is passed to the compatibility check as
		// is.
		ServerConnection connection = ResMDApplication.getCurrentServerConnection();
		Server connectedServer = (connection != null) ? connection.getServer() : null;
		// The pager gets an adapter only when the server supports the test; onCreateOptionsMenu
		// hides the matching menu item under the same check.
		if (VersionCompatibility.doesServerSupportAmbientLightTest(connectedServer)) {
			ViewPager lightTestPager = (ViewPager) findViewById(R.id.help_lighttest_pager);
			LightTestPagerAdapter adapter = new LightTestPagerAdapter(this, lightTestPager, workflow);
			lightTestPager.setAdapter(adapter);
			lightTestPager.setCurrentItem(0);
			// Closing the light test ends the whole help activity.
			adapter.setCloseHandler(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		AppConfiguration config = AppConfiguration.getInstance(getApplicationContext());
        // Opening on the about page also syncs cookies and starts loading its URL.
        if(config.hasFeature(AppConfiguration.Feature.HELP_SHOWS_ABOUT_BY_DEFAULT)) {
            showAboutPage();
        }

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.help_menu, menu);
		AppConfiguration config = AppConfiguration.getInstance(getApplication());
		// Features not enabled in the configuration hide their menu items rather than removing
		// them.
		if (!config.hasFeature(AppConfiguration.Feature.INTENDED_USE_INFO)) {
			MenuItem ifuItem = menu.findItem(R.id.item_ifu);
			ifuItem.setVisible(false);
		}
		if (!config.hasFeature(AppConfiguration.Feature.ABOUT_INFO)) {
			MenuItem aboutItem = menu.findItem(R.id.item_about);
			aboutItem.setVisible(false);
		}

		ServerConnection connection = ResMDApplication.getCurrentServerConnection();
		Server connectedServer = (connection != null) ? connection.getServer() : null;
		if (!VersionCompatibility.doesServerSupportAmbientLightTest(connectedServer)) {
			MenuItem lightTestItem = menu.findItem(R.id.item_lighttest);
			lightTestItem.setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Copies the connection's cookies into the WebView cookie store so pages loaded in WebViews
	 * carry the same session; there are none before connecting. Only name=value is copied, so each
	 * cookie's path and expiry are not passed on. createInstance must precede the
	 * CookieSyncManager.getInstance call below.
	 */
	private void syncCookies() {
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		ServerConnection serverConnection = ResMDApplication.getCurrentServerConnection();
		if (serverConnection != null && serverConnection.getCookieStore() != null) {
			for (Cookie c : serverConnection.getCookieStore().getCookies()) {
				cookieManager.setCookie(c.getDomain(), c.getName() + "=" + c.getValue());
			}
		}

		// refresh the cookies
		CookieSyncManager.getInstance().sync();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every recognised item counts as handled; only unknown ids fall through to the
		// superclass.
		boolean handled = true;
		int itemId = item.getItemId();
		if (itemId == R.id.item_instructions) {
			setDisplayedChildById(viewFlipper, R.id.help_instructions_image);
		} else if (itemId == R.id.item_userguide) {
			workflow.displayUserGuide();
		} else if (itemId == R.id.item_ifu) {
			setDisplayedChildById(viewFlipper, R.id.help_ifu_layout);
			// The IFU text arrives through the listener, which fills the text view whenever the
			// workflow calls back.
			workflow.getIFU(new RegulatoryHelpWorkflow.IFUTextListener() {
				@Override
				public void showIfu(String ifu) {
					TextView textView = (TextView) findViewById(R.id.textView2);
					textView.setText(ifu);
				}
			});
		} else if (itemId == R.id.item_about) {
			showAboutPage();
		} else if (itemId == R.id.item_lighttest) {
			setDisplayedChildById(viewFlipper, R.id.help_lighttest_pager);
			syncCookies();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onStart() {
		ImageView instructionsImage = (ImageView) findViewById(R.id.help_instructions_image);
		// Picks the landscape or portrait image for the current orientation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			infoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.info_land, bitmapOptions);
		} else {
			infoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.info_port, bitmapOptions);
		}
		instructionsImage.setImageBitmap(infoBitmap);
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ImageView info = (ImageView) findViewById(R.id.help_instructions_image);
		// The view is cleared before recycling so it never draws a recycled bitmap.
		info.setImageBitmap(null);
		if (infoBitmap != null) {
			infoBitmap.recycle();
			infoBitmap = null;
		}
	}

	@Override
	public void onBackPressed() {
		// The workflow is cancelled before the default back handling finishes the activity.
		workflow.cancel();
		super.onBackPressed();
	}

	/**
	 * Runs when the activity handles configuration changes itself: the old bitmap is recycled and
	 * the image for the new orientation is decoded and shown.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		ImageView info = (ImageView) findViewById(R.id.help_instructions_image);
		if (infoBitmap != null) {
			infoBitmap.recycle();
			infoBitmap = null;
		}
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			infoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.info_land, bitmapOptions);
		} else {
			infoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.info_port, bitmapOptions);
		}
		info.setImageBitmap(infoBitmap);
	}

	@Override
	protected void onPause() {
		// Done so that the animation is done from the top of the screen
		overridePendingTransition(0, R.anim.shrink_from_top);
		super.onPause();
	}

	private void showAboutPage() {
		setDisplayedChildById(viewFlipper, R.id.help_about_layout);
		// The about child is itself the WebView, so the same id serves both for flipping and for
		// loading.
		final WebView webView = (WebView) findViewById(R.id.help_about_layout);
		webView.getSettings().setSupportZoom(false);
		// Syncing runs before getAboutUrl so the cookies are in place before loadUrl can run.
		syncCookies();
		workflow.getAboutUrl(new RegulatoryHelpWorkflow.AboutUrlListener() {

			@Override
			public void showAboutUrl(String url) {
				webView.loadUrl(url);

			}
		});
	}

}
