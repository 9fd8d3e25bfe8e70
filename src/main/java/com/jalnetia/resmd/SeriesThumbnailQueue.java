package com.jalnetia.resmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ExpandableListView;

import com.jalnetia.resmd.displayadapter.QueryDisplayAdapter;
import com.jalnetia.resmd.model.Report;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.net.HttpAsyncTask;
import com.jalnetia.util.Log;

import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Loads the thumbnails of the series rows that the search results list shows, one at a time,
 * while the list is idle: scrolling drops what is still queued (the rows scroll away) and the
 * visible rows are queued again when it settles. Each picture is stored on its Series and the
 * adapter is told on the handler's thread. PDF, key-object and report rows have their own icons
 * and are skipped; a series is asked for once.
 */
public class SeriesThumbnailQueue {

	private static final String TAG = "SeriesThumbnailQueue";
	/** Edge of the row icon, in dp. */
	private static final int THUMBNAIL_SIZE_DP = 64;

	private final Handler handler;
	private final int thumbnailSize;
	private QueryDisplayAdapter adapter;
	private final LinkedList<Series> pending = new LinkedList<Series>();
	/** Series already asked for, by identity. */
	private final Map<Series, Boolean> requested = new IdentityHashMap<Series, Boolean>();
	private HttpAsyncTask<Bitmap> currentTask;
	private Series currentSeries;
	private boolean scrolling = false;
	private boolean closed = false;

	public SeriesThumbnailQueue(Handler handler, Context context) {
		this.handler = handler;
		this.thumbnailSize = Math.round(THUMBNAIL_SIZE_DP * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * The adapter whose series rows are served; a new adapter starts an empty queue.
	 */
	public void setAdapter(QueryDisplayAdapter adapter) {
		this.adapter = adapter;
		pending.clear();
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (!scrolling) {
			queueVisibleSeries(view, firstVisibleItem, visibleItemCount);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		scrolling = (scrollState != OnScrollListener.SCROLL_STATE_IDLE);
		if (scrolling) {
			pending.clear();
		} else {
			queueVisibleSeries(view, view.getFirstVisiblePosition(), view.getChildCount());
		}
	}

	/**
	 * Stops loading; the rows still visible are queued again on the next scroll event.
	 */
	public void onPause() {
		pending.clear();
		cancelCurrentTask();
	}

	/**
	 * Stops for good.
	 */
	public void close() {
		closed = true;
		onPause();
		adapter = null;
	}

	private void cancelCurrentTask() {
		if (currentTask != null) {
			// Asked for again when it is next visible.
			requested.remove(currentSeries);
			HttpAsyncTask<Bitmap> task = currentTask;
			currentTask = null;
			task.cancel();
		}
	}

	private void queueVisibleSeries(AbsListView view, int firstVisibleItem, int visibleItemCount) {
		if (closed || adapter == null || !(view instanceof ExpandableListView)) {
			return;
		}
		ExpandableListView listView = (ExpandableListView) view;
		for (int position = firstVisibleItem; position < firstVisibleItem + visibleItemCount; position++) {
			long packed = listView.getExpandableListPosition(position);
			if (ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				continue;
			}
			Object child = adapter.getChild(ExpandableListView.getPackedPositionGroup(packed), ExpandableListView.getPackedPositionChild(packed));
			if (child instanceof Series && needsThumbnail((Series) child) && !pending.contains(child)) {
				pending.add((Series) child);
			}
		}
		loadNext();
	}

	private boolean needsThumbnail(Series series) {
		return series.getThumbnailIcon() == null && !requested.containsKey(series) && !(series instanceof Report)
				&& !series.isEncapsulatedPdf() && !"KO".equalsIgnoreCase(series.getModality());
	}

	private void loadNext() {
		ServerConnection connection = ResMDApplication.getCurrentServerConnection();
		if (currentTask != null || pending.isEmpty() || connection == null || connection.getExecutor() == null) {
			return;
		}
		final Series series = pending.removeFirst();
		requested.put(series, Boolean.TRUE);
		currentSeries = series;
		currentTask = new HttpAsyncTask<Bitmap>(connection.getExecutor(), connection.loadThumbnail(series, thumbnailSize)) {
			@Override
			protected void onSuccess(final Bitmap value) {
				finished(series, value);
			}

			@Override
			protected void onFailure(Throwable ex) {
				Log.w(TAG, "No thumbnail for series " + series.getSeriesInstanceUID() + ": " + ex);
				finished(series, null);
			}
		};
		currentTask.execute();
	}

	/**
	 * Runs on the UI thread, where HttpAsyncTask reports; the row update goes through the handler.
	 */
	private void finished(final Series series, final Bitmap thumbnail) {
		currentTask = null;
		if (closed) {
			return;
		}
		if (thumbnail != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					series.setThumbnailIcon(thumbnail);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
		loadNext();
	}
}
