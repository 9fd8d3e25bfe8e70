/*
 * Lays out a grid of ResMDView children, each in the cell rectangle listed under
 * /Layout/ImageCellList in the framework's state tree, and rebuilds that grid whenever the state
 * reports /Layout/Changed. setFramework registers the rebuild handler and creates a
 * ViewListManager. The handler reads the cells, asks the manager for one view per id, wraps each
 * view in a RelativeLayout, requests layout and raises the layout-changed event. onMeasure and
 * onLayout pair child i with cells.get(i) and turn its fractional corners into pixels inside an
 * area fitted to aspectRatio. Interaction settings and lifecycle calls reach every managed view
 * through forAllViews.
 */
package com.jalnetia.resmd.layout;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalnetia.resmd.ResMDFramework;
import com.jalnetia.resmd.ResMDView;
import com.jalnetia.view.gestures.SingleTapGestureListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.jdom.Element;

import calrinor.client.collaboration.AcetateToolset;
import calrinor.event.EmptyArgs;
import calrinor.event.EventArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlUtility;

public class LayoutView extends ViewGroup implements SingleTapGestureListener {

    private static final String TAG = LayoutView.class.getSimpleName();

    /**
     * Set as the tag of every ResMDView the rebuild handler attaches.
     */
    public static final String RESMD_VIEW_TAG = "ResMDView";
    /**
     * Changed only by setViewMode and reported by getMode; a layout rebuild does not update it.
     */
    private ResMDView.Mode currentMode = ResMDView.Mode.Mode2D;
    private ResMDFramework framework;
    private ViewListManager viewListManager;
    /**
     * Cached so views attached by a later rebuild get the same setting; setInteractionMode stores
     * it but does not push it to views already shown.
     */
    private ResMDView.InteractionMode interactionMode;
    /**
     * Stored for later rebuilds and also pushed to existing views by setInteractionDisabled.
     */
    private boolean interactionDisabled;
    private boolean collaborationHostAllowsInteraction;
    private SingleTapGestureListener singleTapGestureHandler;
    /**
     * Index i holds the cell of child i, because the rebuild adds one wrapper per cell in this
     * list's order.
     */
    protected ArrayList<ImageCell> cells = new ArrayList<ImageCell>();
    /**
     * Width divided by height of the drawn area; zero or less means the cells fill the whole view.
     */
    private float aspectRatio;
    /**
     * Raised from onSizeChanged with the new and old size.
     */
    private final MultiCastEventHandler<EventHandler<ViewSizeEventArgs>, ViewSizeEventArgs> viewSizeChangedHandler = new MultiCastEventHandler<EventHandler<ViewSizeEventArgs>, ViewSizeEventArgs>();

    /**
     * Raised after each rebuild of cells and child wrappers.
     */
    private final MultiCastEventHandler<calrinor.event.EventHandler<EmptyArgs>, EmptyArgs> layoutChangedHandler = new MultiCastEventHandler<calrinor.event.EventHandler<EmptyArgs>, EmptyArgs>();


    public LayoutView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor no handler is built, so nothing can be registered and onLayout
        // returns at once.
        if (!isInEditMode()) {
            layoutChangeHandler = new EventHandler<ValueChangedEventArgs>() {
                @Override
                public void invoke(Object sender, ValueChangedEventArgs args) {
                    Element imageCellListElement = framework.getState().getStateManager().getTree("/Layout/ImageCellList");
                    synchronized (cells) {
                        cells.clear();

                        // Emptying each wrapper detaches its ResMDView, so getParent() is null
                        // again below and a reused view can be added to its new wrapper.
                        for (int i = 0; i < getChildCount(); i++) {
                            View view = getChildAt(i);
                            assert view instanceof RelativeLayout;
                            ((RelativeLayout) view).removeAllViews();
                        }
                        removeAllViews();

                        // The order of this list decides both the order of cells and the order of
                        // child wrappers.
                        List<Element> imageCells = XmlUtility.getOrderedChildren(imageCellListElement, "ImageCell");

                        // A set, so an id listed in several cells is passed to createViews only
                        // once.
                        HashSet<UUID> views = new HashSet<UUID>(imageCells.size());

                        for (Element imageCell : imageCells) {
                            UUID viewId = UUID.fromString(imageCell.getChildText("ViewGuid"));

                            views.add(viewId);

                            // ViewBounds reads these as fractions of the fitted area, x from the
                            // left and y upward from the bottom.
                            final double x0 = XmlUtility.getTextAs(Double.class, imageCell, "/x0"), x1 = XmlUtility.getTextAs(Double.class, imageCell, "/x1"), y0 = XmlUtility
                                    .getTextAs(Double.class, imageCell, "/y0"), y1 = XmlUtility.getTextAs(Double.class, imageCell, "/y1");
                            ImageCell cell = new ImageCell(viewId, x0, x1, y0, y1);
                            cells.add(cell);
                        }

                        // Creates or updates views for the ids found in /ViewList; ids missing
                        // there get a hidden placeholder from getViewById below.
                        viewListManager.createViews(views);

                        // One wrapper is added per cell even when the view goes elsewhere, so
                        // child count stays equal to cells.size(), which onMeasure and onLayout
                        // rely on.
                        for (ImageCell c : cells) {
                            RelativeLayout layout = new RelativeLayout(getContext());
                            addView(layout);

                            ResMDView view = (ResMDView) viewListManager.getViewById(c.getViewId());
                            view.attachSingleTapGestureRecognizer(LayoutView.this);
                            view.setInteractionMode(interactionMode);
                            view.setCollaborationHostAllowsInteraction(collaborationHostAllowsInteraction);
                            view.setInteractionDisabled(interactionDisabled);
                            view.setTag(RESMD_VIEW_TAG);
                            if (view.getAcetateToolset() != null) {
                                AcetateToolset tools = view.getAcetateToolset();
                                view.setAcetateToolset(null);
                                view.setAcetateToolset(tools);
                            }

                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                            view.setLayoutParams(params);
                            // A view listed in several cells can have one parent only, so it is
                            // shown in the first of them.
                            if (view.getParent() == null) {
                                layout.addView(view);
                            }
                        }

                    } // unlock list

                    // Runs outside the lock; the next measure and layout pass places the new
                    // wrappers from the new cells.
                    requestLayout();

                    UiDispatcherUtil.invoke(layoutChangedHandler, this, EmptyArgs.getInstance());
                }
            };
        }
    }

    /**
     * Fits the largest box of the aspect ratio into vWidth by vHeight and centres it. Example:
     * 1000 by 500 with aspectRatio 1.0 gives viewAspectRatio 2.0, so width becomes round(500 ×
     * 1.0) = 500 and, when getWidth() is 1000, xOffset is 250. Offsets are centred against
     * getWidth() and getHeight(), the current size, not against the arguments.
     */
    protected ViewLayoutAttribs getViewLayoutAttribs(int vWidth, int vHeight) {
        int width = vWidth;
        int height = vHeight;
        float viewAspectRatio = 0.0f;
        int xOffset = 0;
        int yOffset = 0;

        // A zero height leaves viewAspectRatio at 0, so with a positive aspectRatio the first
        // branch runs and height becomes width / aspectRatio.
        if (height > 0) {
            viewAspectRatio = (float) width / (float) height;
        }

        // Without an aspect ratio the size comes back unchanged with zero offsets.
        if (aspectRatio > 0) {
            if (viewAspectRatio < aspectRatio) {
                height = Math.round((float) width / aspectRatio);
                yOffset = Math.round((float) (getHeight() - height) / 2);
            } else {
                width = Math.round((float) height * aspectRatio);
                xOffset = Math.round(((float) (getWidth() - width) / 2));
            }

            // At least one pixel in each direction.
            if (width < 1)
                width = 1;
            if (height < 1)
                height = 1;
        }

        return new ViewLayoutAttribs(width, height, xOffset, yOffset);
    }

    /**
     * Size of the fitted area and its offset from the view's top-left corner.
     */
    protected class ViewLayoutAttribs {
        public final int width;
        public final int height;
        public final int offsetX;
        public final int offsetY;

        public ViewLayoutAttribs(int newWidth, int newHeight, int newOffsetX, int newOffsetY) {
            width = newWidth;
            height = newHeight;
            offsetX = newOffsetX;
            offsetY = newOffsetY;
        }
    }

    /**
     * Pixel rectangle of one cell inside the fitted area; casts truncate toward zero.
     */
    protected class ViewBounds {
        public final int left;
        public final int right;
        public final int top;
        public final int bottom;

        public ViewBounds(ImageCell cell, ViewLayoutAttribs viewLayout) {
            left = (int) ((cell.getX0() * viewLayout.width)) + viewLayout.offsetX;
            right = (int) ((cell.getX1() * viewLayout.width)) + viewLayout.offsetX;
            
            // y is flipped, so the cell's upper edge y1 gives top. Example: height 400, offset 0,
            // y0 0.5 and y1 1.0 give top 0 and bottom 200.
            top = (int) (viewLayout.height - (cell.getY1() * viewLayout.height)) + viewLayout.offsetY;
            bottom = (int) (viewLayout.height - (cell.getY0() * viewLayout.height)) + viewLayout.offsetY;
            
        }
    }

    /**
     * Places child i at the rectangle of cells.get(i), then refreshes every managed view after
     * each layout pass.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (isInEditMode()) {
            return;
        }

        ViewLayoutAttribs viewLayout = getViewLayoutAttribs(getWidth(), getHeight());

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            ViewBounds bounds = new ViewBounds(cells.get(i), viewLayout);
            child.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);            
        }
        
        refresh();
    }

    /**
     * Takes the spec sizes as this view's size and measures each child exactly to its cell's pixel
     * size, computed the same way onLayout places it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        ViewLayoutAttribs viewLayout = getViewLayoutAttribs(width, height);

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            ViewBounds bounds = new ViewBounds(cells.get(i), viewLayout);
            width = bounds.right - bounds.left;
            height = bounds.bottom - bounds.top;
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (!isInEditMode()) {
            UiDispatcherUtil.invoke(viewSizeChangedHandler, this, new ViewSizeEventArgs(w, h, oldw, oldh));
        }
    }

    /**
     * Before a framework is set, the value is only stored and reaches views at the next rebuild.
     */
    public void setInteractionDisabled(final boolean interactionDisabled) {
        this.interactionDisabled = interactionDisabled;
        if (viewListManager != null) {
            viewListManager.forAllViews(new PerformViewAction() {
                @Override
                public void invoke(ResMDView view) {
                    view.setInteractionDisabled(interactionDisabled);
                }

            });
        }
    }

    public void setCollaborationHostAllowsInteraction(final boolean canInteract) {
        this.collaborationHostAllowsInteraction = canInteract;
        if (viewListManager != null) {
            viewListManager.forAllViews(new PerformViewAction() {
                @Override
                public void invoke(ResMDView view) {
                    view.setCollaborationHostAllowsInteraction(canInteract);
                }

            });
        }
    }

    public ResMDView.Mode getMode() {
        return currentMode;
    }

    /**
     * Records the mode and, when updateAppState is true, queues a ChangeLayout command naming the
     * layout for that mode. The cells here change only when the state later fires /Layout/Changed.
     * A mode without a case keeps OneByOne.
     */
    public void setViewMode(ResMDView.Mode viewMode, boolean updateAppState) {
        currentMode = viewMode;

        if (updateAppState) {
            String layoutName = LayoutTypes.OneByOne;
            HashMap<String, Object> params = new HashMap<String, Object>();

            switch (viewMode) {
                case Mode2D:
                    layoutName = LayoutTypes.OneByOne;
                    break;
                case Mode3D:
                    layoutName = LayoutTypes.THREE_D_ONE_BY_ONE;
                    break;
                case ModeMIPMPR:
                    layoutName = LayoutTypes.MIPMPR_THICK_SLAB_ONE_BY_ONE;
                    break;
                case Mode1X2:
                    layoutName = LayoutTypes.OneByTwo;
                    break;
                case Mode2X1:
                    layoutName = LayoutTypes.TwoByOne;
                    break;
            }

            params.put("RequestedLayoutName", layoutName);

            framework.getWebClient().queueCommand("ChangeLayout", params);
        }
    }

    /**
     * Changes smaller than 0.0001 are ignored, so 1.7777 to 1.77775 triggers no relayout.
     */
    public void setAspectRatio(float inAspectRatio) {
        if (Math.abs(aspectRatio - inAspectRatio) > 0.0001) {
            aspectRatio = inAspectRatio;
            requestLayout();
        }
    }

    public void refresh() {
        if (viewListManager != null) {
            viewListManager.forAllViews(new PerformViewAction() {
                @Override
                public void invoke(ResMDView view) {
                    view.refresh();
                }
            });
        }
    }

    public void reset() {
        if (viewListManager != null) {
            viewListManager.forAllViews(new PerformViewAction() {
                @Override
                public void invoke(ResMDView view) {
                    view.reset();
                }
            });
        }
    }

    /**
     * Returns the view of the first cell; with no cells the id is null and so is the result.
     */
    public ResMDView getSelectedView() {
        UUID id = getViewIdByIndex(0);
        return  (ResMDView) viewListManager.getViewById(id);
    }

    public void onResume() {
        if (viewListManager != null) {
            viewListManager.forAllViews(new PerformViewAction() {
                @Override
                public void invoke(ResMDView view) {
                    view.onResume();
                }

            });
        }
    }

    public void onPause() {
        if (viewListManager != null) {
            viewListManager.forAllViews(new PerformViewAction() {
                @Override
                public void invoke(ResMDView view) {
                    view.onPause();
                }
            });
        }
    }

    /**
     * Unregisters the rebuild handler before dropping the framework, then destroys every managed
     * view and empties cells and children.
     */
    public void onDestroy() {

        if (framework != null) {
            framework.getState().getStateManager().removeValueChangedHandler("/Layout/Changed", layoutChangeHandler);
            framework = null;
        }

        if (viewListManager != null) {
            viewListManager.onDestroy();
            viewListManager = null;
        }

        cells.clear();
        removeAllViews();
    }

    /**
     * A second call replaces the earlier listener.
     */
    public void attachSingleTapGestureRecognizer(SingleTapGestureListener onSingleTapGestureHandler) {
        this.singleTapGestureHandler = onSingleTapGestureHandler;
    }

    /**
     * Each attached ResMDView reports taps here, and they are passed on to the one listener given
     * to attachSingleTapGestureRecognizer.
     */
    @Override
    public void singleTapGesture(PointF pt) {
        if (singleTapGestureHandler != null) {
            singleTapGestureHandler.singleTapGesture(pt);
        }
    }

    public void setInteractionMode(ResMDView.InteractionMode interactionMode) {
        this.interactionMode = interactionMode;
    }

    /**
     * Passing the framework already set does nothing. Switching unregisters from the old state and
     * destroys its views, then registers with the new one and creates a fresh ViewListManager;
     * cells and child wrappers stay as they are until the next /Layout/Changed.
     */
    public void setFramework(ResMDFramework framework) {

        if (this.framework != framework) {

            // clean-up the old framework
            if (this.framework != null) {
                this.framework.getState().getStateManager().removeValueChangedHandler("/Layout/Changed", layoutChangeHandler);
                viewListManager.onDestroy();
                viewListManager = null;
            }

            // attach the new framework
            this.framework = framework;
            if (this.framework != null) {
                this.framework.getState().getStateManager().addValueChangedHandler("/Layout/Changed", layoutChangeHandler);
                viewListManager = new ViewListManager(getContext(), framework);
            }
        }
    }

    public void addViewSizeChangedHandler(EventHandler<ViewSizeEventArgs> handler) {
        viewSizeChangedHandler.add(handler);
    }

    public void removeViewSizeChangedHandler(EventHandler<ViewSizeEventArgs> handler) {
        viewSizeChangedHandler.remove(handler);
    }

    public void addLayoutChangedHandler(calrinor.event.EventHandler<EmptyArgs> handler) {
        layoutChangedHandler.add(handler);
    }

    public void removeLayoutChangedHandler(calrinor.event.EventHandler<EmptyArgs> handler) {
        layoutChangedHandler.remove(handler);
    }

    public class ViewSizeEventArgs implements EventArgs {

        public final int newWidth;
        public final int newHeight;
        public final int oldWidth;
        public final int oldHeight;

        public ViewSizeEventArgs(int nw, int nh, int ow, int oh) {
            newWidth = nw;
            newHeight = nh;
            oldWidth = ow;
            oldHeight = oh;
        }
    }

    /**
     * View id and fractional corners of one cell, fixed at construction.
     */
    protected class ImageCell {

        private UUID viewId;
        private double x0;
        private double x1;
        private double y0;
        private double y1;

        public ImageCell(UUID newId, double newX0, double newX1, double newY0, double newY1) {
            viewId = newId;
            x0 = newX0;
            x1 = newX1;
            y0 = newY0;
            y1 = newY1;
        }

        public UUID getViewId() {
            return viewId;
        }

        public double getX0() {
            return x0;
        }

        public double getX1() {
            return x1;
        }

        public double getY0() {
            return y0;
        }

        public double getY1() {
            return y1;
        }
    }

    /**
     * Built in the constructor and registered with the state of each framework passed to
     * setFramework.
     */
    private transient EventHandler<ValueChangedEventArgs> layoutChangeHandler;

    /**
     * Returns null when index is at or past the end; a negative index throws.
     */
    public UUID getViewIdByIndex(int index) {
        return index < cells.size() ? cells.get(index).getViewId() : null;
    }
}
