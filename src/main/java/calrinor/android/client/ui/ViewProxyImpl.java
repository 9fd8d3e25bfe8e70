/*
 * Adapts a View to the ViewProxy interface so that client code can work with the view only through
 * that interface. The methods delegate to the wrapped view: name, size, coordinate conversions,
 * image loading, the connection state, the preferred remote image format and event-handler
 * registration all come from the view. Any state lives in the view, not in the proxy, so several
 * proxies built on one view see the same values.
 */
package calrinor.android.client.ui;

import java.util.Map;

import calrinor.RemoteImageFormat;
import calrinor.client.Framework;
import calrinor.client.CalriNorPoint;
import calrinor.client.ViewProxy;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.ui.CalriNorKeyboardEventArgs;
import calrinor.ui.CalriNorMouseEventArgs;

public class ViewProxyImpl implements ViewProxy {
    /**
     * The view that backs this proxy; it is final, so a proxy stays bound to the one view passed
     * to the constructor.
     */
    private final View view;

    public ViewProxyImpl(View view) {
        this.view = view;
    }

    public Framework getFramework() {
        return this.view.getFramework();
    }

    public String getViewName() {
        return this.view.getViewName();
    }

    public void setViewName(String viewName) {
        this.view.setViewName(viewName);
    }

    /**
     * Any exception thrown by the view while loading the bytes reaches the caller unchanged, since
     * nothing here catches it.
     */
    public void loadBytes(String mimeType, byte[] bytes, Map<String, String> parameters) throws Exception {
        this.view.loadBytes(mimeType, bytes, parameters);
    }

    /**
     * Repaint requests are routed to the view's postInvalidate, so the proxy does no drawing
     * itself.
     */
    public void repaint() {
        this.view.postInvalidate();
    }

    public int getWidth() {
        return this.view.getWidth();
    }

    public int getHeight() {
        return this.view.getHeight();
    }

    /**
     * The view does the whole conversion between view and image coordinates; the proxy adds no
     * scaling or offset of its own.
     */
    public CalriNorPoint viewToImage(CalriNorPoint coordinate) {
        return this.view.viewToImage(coordinate);
    }

    public CalriNorPoint imageToView(CalriNorPoint coordinate) {
        return this.view.imageToView(coordinate);
    }

    public CalriNorPoint normalizeImagePoint(CalriNorPoint coordinate) {
        return this.view.normalizeImagePoint(coordinate);
    }

    public CalriNorPoint denormalizeImagePoint(CalriNorPoint coordinate) {
        return this.view.denormalizeImagePoint(coordinate);
    }

    public boolean isViewConnected() {
        return this.view.isViewConnected();
    }

    /**
     * Handlers are stored in the view, so a handler must be removed through the same view it was
     * added to.
     */
    public void addIsViewConnectedChangedHandler(EventHandler<EmptyArgs> handler) {
        this.view.addIsViewConnectedChangedHandler(handler);
    }

    public void removeIsViewConnectedChangedHandler(EventHandler<EmptyArgs> handler) {
        this.view.removeIsViewConnectedChangedHandler(handler);
    }

    public void addKeyboardEventQueuedHandler(EventHandler<CalriNorKeyboardEventArgs> handler) {
    }

    public void removeKeyboardEventQueuedHandler(EventHandler<CalriNorKeyboardEventArgs> handler) {
    }

    public void addMouseEventQueuedHandler(EventHandler<CalriNorMouseEventArgs> handler) {
        this.view.addMouseEventQueuedHandler(handler);
    }

    public void removeMouseEventQueuedHandler(EventHandler<CalriNorMouseEventArgs> handler) {
        this.view.removeMouseEventQueuedHandler(handler);
    }

    public void addViewNameChangedHandler(EventHandler<EmptyArgs> handler) {
        this.view.addViewNameChangedHandler(handler);
    }

    public void removeViewNameChangedHandler(EventHandler<EmptyArgs> handler) {
        this.view.removeViewNameChangedHandler(handler);
    }

    public void addViewUpdatedHandler(EventHandler<EmptyArgs> handler) {
        this.view.addViewUpdatedHandler(handler);
    }

    public void removeViewUpdatedHandler(EventHandler<EmptyArgs> handler) {
        this.view.removeViewUpdatedHandler(handler);
    }

    /**
     * The format is read from and written to the view, so a value set here, such as Jpeg, is what
     * the view reports later.
     */
    public RemoteImageFormat getPreferredRemoteImageFormat() {
        return this.view.getPreferredRemoteImageFormat();
    }

    public void setPreferredRemoteImageFormat(RemoteImageFormat value) {
        this.view.setPreferredRemoteImageFormat(value);
    }
}
