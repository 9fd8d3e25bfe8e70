package com.jalnetia.view.gestures;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the touch events of a view to its recognizers and lets one of them own a gesture at a
 * time. Until a recognizer owns the gesture, every recognizer sees every event; the first READY
 * one is granted it (unless one that decides first is still undecided), and the others are
 * cancelled. When the owner stops being ACTIVE (for instance a second finger lands on a one-finger
 * drag) the same event goes on to the others, so a new gesture can start from it. Runs on the UI
 * thread.
 */
public class GestureFramework {
	private final List<GestureRecognizer> recognizers = new ArrayList<GestureRecognizer>();
	private GestureRecognizer owner;

	/**
	 * Adds a recognizer; it takes part from the next event on. A recognizer of the same kind with
	 * the same listener is only kept once, so a listener attached again is not told twice.
	 *
	 * @return
	 *     False if an equal recognizer was already there
	 */
	public boolean addGestureRecognizer(GestureRecognizer recognizer) {
		for (GestureRecognizer r : recognizers) {
			if (r.getClass() == recognizer.getClass() && r.listener == recognizer.listener) {
				return false;
			}
		}
		return recognizers.add(recognizer);
	}

	/**
	 * Handles one touch event.
	 *
	 * @return
	 *     True (the event is consumed) while there is any recognizer
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		boolean ends = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
		GestureRecognizer released = null;
		if (owner != null) {
			if (owner.onTouchEvent(event) == GestureRecognizer.ACTIVE && !ends) {
				return true;
			}
			// The others were cancelled when the owner took over; unless the gesture ends here,
			// they may start afresh from this event.
			released = owner;
			owner = null;
		}
		if (released == null || !ends) {
			offer(event, released);
		}
		if (ends) {
			owner = null;
		}
		return !recognizers.isEmpty();
	}

	/**
	 * Hands the event to every recognizer but skip, and grants the gesture if one is READY.
	 */
	private void offer(MotionEvent event, GestureRecognizer skip) {
		// A copy, so a listener may add recognizers while the event is handed out.
		List<GestureRecognizer> all = new ArrayList<GestureRecognizer>(recognizers);
		GestureRecognizer candidate = null;
		boolean undecided = false;
		for (GestureRecognizer r : all) {
			if (r == skip) continue;
			int state = r.onTouchEvent(event);
			if (state == GestureRecognizer.READY && (candidate == null || r.decidesFirst())) {
				candidate = r;
			} else if (state == GestureRecognizer.POSSIBLE && r.decidesFirst()) {
				undecided = true;
			}
		}
		if (candidate != null && (candidate.decidesFirst() || !undecided)) {
			owner = candidate;
			for (GestureRecognizer r : all) {
				if (r != candidate) r.cancel();
			}
			candidate.begin();
		}
	}

	/**
	 * Cancels and drops every recognizer, and with them their listeners.
	 */
	public void onDestroy() {
		for (GestureRecognizer r : recognizers) {
			r.cancel();
		}
		recognizers.clear();
		owner = null;
	}
}
