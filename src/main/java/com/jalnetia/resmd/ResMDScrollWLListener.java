/*
 * Turns single-finger touch gestures into a mouse-button drag queued on the owning ResMDView: a
 * plain drag uses the left button and a tap-then-drag uses the right, chosen by the windowLeveling
 * flag in each helper. Each drag sends MouseEnter and MouseDown, then MouseMove events, then
 * MouseUp and MouseLeave, and the view's queueMouseCommand decides which of them reach the server.
 */
package com.jalnetia.resmd;

import android.graphics.PointF;

import com.jalnetia.view.gestures.SingleFingerGestureListener;

import java.util.ArrayList;
import java.util.EnumSet;

import calrinor.ui.MouseButtons;
import calrinor.ui.MouseEventType;
import calrinor.ui.CalriNorMouseEventArgs;

/**
 * The listener for scrolling and window-leveling using touch controls.
 */
public class ResMDScrollWLListener implements SingleFingerGestureListener {
    /**
     * Target view; it maps points, supplies the view name and receives every queued event.
     */
    private final ResMDView view;

    /**
     * Constructs a new {@link ResMDScrollWLListener}.
     *
     * @param view
     */
    public ResMDScrollWLListener(ResMDView view) {
        this.view = view;
    }

    /**
     * Starts the movement.
     *
     * @param pt
     * @param windowLeveling
     */
    protected void beginMovement(PointF pt, boolean windowLeveling) {
        // Touch points are in view pixels; the events carry image coordinates.
        PointF scaledPoint = view.scalePointToImage(pt);

        CalriNorMouseEventArgs enterEvent = new CalriNorMouseEventArgs(view.getViewName(), MouseEventType.MouseEnter, scaledPoint.x, scaledPoint.y, 0, (windowLeveling ? MouseButtons.Right : MouseButtons.Left), ResMDView.noButtons,
                ResMDView.noModifiers);
        view.queueMouseCommand(enterEvent);

        // Queued after the enter event; the view then marks the mouse as down and remembers this
        // button, so pausing the view later can send a matching mouse-up.
        CalriNorMouseEventArgs downEvent = new CalriNorMouseEventArgs(view.getViewName(), MouseEventType.MouseDown, scaledPoint.x, scaledPoint.y, 0, (windowLeveling ? MouseButtons.Right : MouseButtons.Left), ResMDView.noButtons,
                ResMDView.noModifiers);
        view.queueMouseCommand(downEvent);
    }

    /**
     * The move method.
     *
     * @param pt
     * @param windowLeveling
     */
    protected void move(PointF pt, boolean windowLeveling) {
        PointF scaledPoint =view.scalePointToImage(pt);
        // The list always holds exactly one button, which EnumSet.copyOf needs when copying a
        // collection that is not itself an EnumSet.
        ArrayList<MouseButtons> buttons = new ArrayList<MouseButtons>();
        if (windowLeveling) {
            buttons.add(MouseButtons.Right);
        } else {
            buttons.add(MouseButtons.Left);
        }

        // A move changes no button (MouseButtons.None) and lists the held button in the button
        // set, e.g. a tap-drag reports Right as held.
        CalriNorMouseEventArgs moveEvent = new CalriNorMouseEventArgs(view.getViewName(), MouseEventType.MouseMove, scaledPoint.x, scaledPoint.y, 0, MouseButtons.None, EnumSet.copyOf(buttons), ResMDView.noModifiers);
        view.queueMouseCommand(moveEvent);
    }

    /**
     * Ends the movement.
     *
     * @param windowLeveling
     */
    protected void endMovement(boolean windowLeveling) {
        // End events carry (0, 0) because no point is given; the view stores these as the last
        // mouse position, which later fine-scroll wheel events reuse.
        CalriNorMouseEventArgs upEvent = new CalriNorMouseEventArgs(view.getViewName(), MouseEventType.MouseUp, 0, 0, 0, (windowLeveling ? MouseButtons.Right : MouseButtons.Left), ResMDView.noButtons, ResMDView.noModifiers);
        view.queueMouseCommand(upEvent);

        CalriNorMouseEventArgs leaveEvent = new CalriNorMouseEventArgs(view.getViewName(), MouseEventType.MouseLeave, 0, 0, 0, (windowLeveling ? MouseButtons.Right : MouseButtons.Left), ResMDView.noButtons, ResMDView.noModifiers);
        view.queueMouseCommand(leaveEvent);
    }

    /*
     * (non-Javadoc)
     * @see com.jalnetia.view.gestures.SingleFingerGestureListener#singleFingerGestureBeginMove(android.graphics.PointF)
     */
    @Override
    public void singleFingerGestureBeginMove(PointF pt) {
        beginMovement(pt, false);
    }

    /*
     * (non-Javadoc)
     * @see com.jalnetia.view.gestures.SingleFingerGestureListener#singleFingerGestureMove(android.graphics.PointF)
     */
    @Override
    public void singleFingerGestureMove(PointF pt) {
        move(pt, false);
    }

    /*
     * (non-Javadoc)
     * @see com.jalnetia.view.gestures.SingleFingerGestureListener#singleFingerGestureEndMove()
     */
    @Override
    public void singleFingerGestureEndMove() {
        endMovement(false);
    }

    /*
     * (non-Javadoc)
     * @see com.jalnetia.view.gestures.SingleFingerGestureListener#singleFingerGestureBeginTapMove(android.graphics.PointF)
     */
    @Override
    public void singleFingerGestureBeginTapMove(PointF pt) {
        // Tap-then-drag variants pass true, so the same helpers press the right button instead of
        // the left.
        beginMovement(pt, true);
    }

    /*
     * (non-Javadoc)
     * @see com.jalnetia.view.gestures.SingleFingerGestureListener#singleFingerGestureTapMove(android.graphics.PointF)
     */
    @Override
    public void singleFingerGestureTapMove(PointF pt) {
        move(pt, true);
    }

    /*
     * (non-Javadoc)
     * @see com.jalnetia.view.gestures.SingleFingerGestureListener#singleFingerGestureEndTapMove()
     */
    @Override
    public void singleFingerGestureEndTapMove() {
        endMovement(true);
    }
}
