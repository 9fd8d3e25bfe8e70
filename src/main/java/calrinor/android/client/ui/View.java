package calrinor.android.client.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.RemoteImageFormat;
import calrinor.client.Framework;
import calrinor.client.MultipartHandlerCallback;
import calrinor.client.CalriNorPoint;
import calrinor.client.WebClient;
import calrinor.client.collaboration.AcetateToolset;
import calrinor.client.collaboration.CollaborationLayer;
import calrinor.client.ui.MouseFilterEventArgs;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.ui.Modifiers;
import calrinor.ui.MouseButtons;
import calrinor.ui.MouseEventType;
import calrinor.ui.CalriNorMouseEventArgs;
import calrinor.util.Profiler;
import calrinor.util.StringUtil;
import calrinor.util.UiDispatcherUtil;

public class View extends android.view.View
{
   private final static Logger log = LoggerFactory
            .getLogger("View");

   protected Framework framework;
   private CollaborationLayer collaborationLayer;
   private MultipartHandlerCallback multipartCallback;
   private OnClientIsConnectedChanged onClientIsConnectedChanged;
   private Bitmap renderBuffer;
   private Canvas renderCanvas;  
   /**
    * Guards renderBuffer and renderCanvas, which are replaced when the frame size changes and
    * released on detach, so the lock stays the same object while they change.
    */
   private final Object renderLock = new Object();
   private String viewName;
   private float dpi;

   private boolean isInitialized;
   private boolean isViewConnected;
   private boolean inputTransmissionEnabled;
   private Profiler profiler;
   private int cachedWidth;
   private int cachedHeight;
   
   private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> isViewConnectedChanged;
   private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> viewUpdated;
   private MultiCastEventHandler<EventHandler<MouseFilterEventArgs>, MouseFilterEventArgs> mouseEventFiring;
   private MultiCastEventHandler<EventHandler<CalriNorMouseEventArgs>, CalriNorMouseEventArgs> mouseEventQueued;
   private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> viewNameChanged;
   
   /**
    * Shared 1x1 placeholder used whenever there is no frame-sized buffer. Identity comparisons
    * against it decide whether a bitmap may be recycled.
    */
   private static final Bitmap EMPTY_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
   
   private EnumSet<MouseButtons> NO_MOUSE_BUTTONS_ENUMSET = MouseButtons.enumSetFromInt(MouseButtons.None.toInt());
   private EnumSet<MouseButtons> LEFT_MOUSE_BUTTONS_ENUMSET = MouseButtons.enumSetFromInt(MouseButtons.Left.toInt());
   private EnumSet<Modifiers> NO_MODIFIERS_ENUMSET =  Modifiers.enumSetFromInt(MouseButtons.None.toInt());
   
   private final static int INVALID_POINTER_ID = -1;
   private int activePointerId = INVALID_POINTER_ID;
   private PointF lastMouseCoord;
   
   private ViewProxyImpl viewProxy;
   private String lastMimeType;

   private int scaleToWidth;
   private int scaleToHeight;

   private float scaleX;
   private float scaleY;
   private int offsetX;
   private int offsetY;

   private AtomicBoolean isCinematicsFrame = new AtomicBoolean(false);
   
   final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
   
   private Bitmap cineFrame;
   
   private RemoteImageFormat remoteImageFormat = RemoteImageFormat.Tiles;
   
   protected boolean renderWithOffset = true;

   /**
    * Initializes a new instance of the <code>View</code> class.
    * 
    * @param context
    *            Context to use
    * @param attrs
    *            The attributes of the XML tag that is inflating the view.
    */
   public View(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   /**
    * Initializes a new instance of the <code>View</code> class.
    * 
    * @param context
    *            Context to use
    * @param attrs
    *            The attributes of the XML tag that is inflating the view.
    * @param defStyle
    *            The default style to apply to this view. If 0, no style will be
    *            applied (beyond what is included in the theme). This may either
    *            be an attribute resource, whose value will be retrieved from
    *            the current theme, or an explicit style resource.
    */
   public View(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   /**
    * Initializes a new instance of the <code>View</code> class.
    * 
    * @param context
    *            Context to use
    * @param framework
    *            Framework to use
    */
   public View(Context context, Framework framework)
   {
      super(context);

      setFramework(framework);
   }

   /**
    * Sets the framework.
    * 
    * @param framework
    *            Framework to use
    */
   public void setFramework(Framework framework)
   {
      // Views inflated from XML do not call this in their constructors, so it must be called
      // before the view is drawn or touched. onDraw, touch handling and the frame callback use
      // fields created here.
      if (isInitialized)
      {
         throw new IllegalStateException(
                  "setFramework cannot be called more that once");
      }

      this.framework = framework;
      
      // A 128 KiB scratch buffer reused by every JPEG decode through bitmapOptions.
      bitmapOptions.inTempStorage = new byte[128 * 1024];
      bitmapOptions.inPurgeable = true;
      bitmapOptions.inInputShareable = true;
      profiler = framework.getProfiler();

      multipartCallback = new MultipartCallback();
      cachedHeight = cachedWidth = 0;
      isViewConnectedChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>(); 
      viewUpdated = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
      mouseEventFiring = new MultiCastEventHandler<EventHandler<MouseFilterEventArgs>,MouseFilterEventArgs>();
      mouseEventQueued = new MultiCastEventHandler<EventHandler<CalriNorMouseEventArgs>, CalriNorMouseEventArgs>();
      viewNameChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
      inputTransmissionEnabled = true;
      collaborationLayer = new CollaborationLayer(new ViewProxyImpl(this));
      onClientIsConnectedChanged = new OnClientIsConnectedChanged();

      renderBuffer = EMPTY_BITMAP;    
      renderCanvas = new Canvas(renderBuffer);
      
      setClickable(true);
      setFocusable(true);
      setFocusableInTouchMode(true);
      requestFocus();
      
      // Horizontal density handed to the markup renderer in onDraw.
      dpi = getContext().getResources().getDisplayMetrics().xdpi;
      viewProxy= new ViewProxyImpl(this);
      isInitialized = true;
   }

   @Override
   protected void onDetachedFromWindow()
   {      
      log.debug("onDetachedFromWindow");
      
      // The canvas is detached from the bitmap before the bitmap is recycled. EMPTY_BITMAP is
      // static and shared by all views, so it is never recycled.
      synchronized (renderLock)
      {
         renderCanvas.setBitmap(EMPTY_BITMAP);
         if(renderBuffer != EMPTY_BITMAP)
         {
            renderBuffer.recycle();
         }
         // The buffer stays null until onAttachedToWindow restores the placeholder, and the cached
         // size falls back to 1x1.
         renderBuffer = null;
         renderCanvas = null;
         cachedWidth = EMPTY_BITMAP.getWidth();
         cachedHeight = EMPTY_BITMAP.getHeight();
      }

      super.onDetachedFromWindow();
      
      System.gc();
   }
   
   @Override
   protected void onAttachedToWindow()
   {
      log.debug("onAttachedToWindow");
      if(renderBuffer == null)
      {
         renderBuffer = EMPTY_BITMAP;
         renderCanvas = new Canvas(renderBuffer);
      }
      super.onAttachedToWindow();
   }

   @Override
   public void onDraw(Canvas canvas)
   {
      synchronized (renderLock)
      {
         int xOffset = renderWithOffset ? offsetX : 0;
         int yOffset = renderWithOffset ? offsetY : 0;

         canvas.save();
         // The offset is in view pixels, so it is applied before the image scale.
         canvas.translate(xOffset, yOffset);
         canvas.scale(scaleX, scaleY);
         // A cinematics frame, while present, is drawn instead of renderBuffer.
         if(cineFrame != null)
         {
            canvas.drawBitmap(cineFrame, 0, 0, null);
         }
         else
         {
            canvas.drawBitmap(renderBuffer, 0, 0, null);
         }
         canvas.restore();
         
         // Markup is drawn after restore, so it is not affected by the image scale.
         if (this.framework.getCollaborationManager().isInitialized())
         {
            collaborationLayer.drawMarkup(new GraphicsAdapterImpl(this, canvas, dpi));
         }

         // Raised on the drawing thread while the render lock is still held.
         viewUpdated.invoke(this, EmptyArgs.getInstance());
      }           
   }

   /**
    * Gets the associated framework
    */
   public final Framework getFramework()
   {
      return framework;
   }

   /**
    * Sets the viewName.
    * This determines the View's identity for purposes of communication with the CalriNor server.
    * 
    * @param newName The new view name. This can be null, though
    *            there is not much point in this as everything within this
    *            view will become disconnected from the server-side view
    *            state.
    */
   public void setViewName(String newName)
   {
      
      WebClient webClient = framework.getWebClient();
      // The connection state is read once, so the disconnect of the old name and the connect of
      // the new one agree.
      boolean connected = webClient.isConnected();

      // The old name is disconnected and its handlers removed while viewName still holds it,
      // because disconnectView sends the current viewName as the path. Removing the connected
      // handler before adding it again keeps it registered only once across renames.
      if (viewName != null)
      {
         if (connected)
         {
            disconnectView();
         }
         webClient.removeConnectedChangedHandler(onClientIsConnectedChanged);
         webClient.removeMultipartHandler(viewName);
      }

      viewName = newName;
      
      if (newName != null)
      {
         webClient.addMultipartHandler(viewName, multipartCallback);
         webClient.addConnectedChangedHandler(onClientIsConnectedChanged);
         if (connected)
         {
            connectView();
         }
      }
      
      // Raised on every call, even when the name is unchanged.
      UiDispatcherUtil.invoke(viewNameChanged, this, EmptyArgs.getInstance());
   }

   /**
    * Connects or disconnects the view when the client's connection state changes.
    */
   private class OnClientIsConnectedChanged implements EventHandler<EmptyArgs>
   {
            
      @Override
      public void invoke(Object source, EmptyArgs args)
      {
         if (framework.getWebClient().isConnected())
         {
            connectView();
         }
         else
         {
            disconnectView();
         }
      }

   }

   /**
    * Gets the viewName.
    */
   public String getViewName()
   {
      return viewName;
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh)
   {
      super.onSizeChanged(w, h, oldw, oldh);
      queueResize(w, h);
   }

   /**
    * Forces the view to be resized to match the current client area.
    */
   public void resize()
   {
      queueResize(getWidth(), getHeight());
   }
   
   protected void setupBitmap(int width, int height)
   {
      if ((width != 0) && (height != 0))
      {
         // The buffer is kept when the size is unchanged, so tile frames draw over the previous
         // frame's content. A zero width or height never reallocates.
         if ((width != renderBuffer.getWidth()) ||
             (height != renderBuffer.getHeight()))
         {
            synchronized (renderLock)
            {
               if(renderBuffer != EMPTY_BITMAP)
               {
                  renderBuffer.recycle();
               }
               renderBuffer = EMPTY_BITMAP;
               renderCanvas.setBitmap(renderBuffer);
               try
               {
                  renderBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                  renderCanvas = new Canvas(renderBuffer);
               }
               catch(OutOfMemoryError ex)
               {
                  log.error("Bitmap allocation failed.", ex);
                  System.gc();
               }
            }
         }
      }     
   }

   private void queueResize(int width, int height)
   {
      // Without a name nothing is sent. Unlike queueRefresh, zero sizes are still sent.
      if (viewName != null)
      {

         Map<String, Object> parameters = new HashMap<String, Object>();
         parameters.put("Path", viewName);
         parameters.put("Width", width);
         parameters.put("Height", height);         

         framework.getWebClient().queueCommand("ResizeView", parameters);
      }
   }
   
   public void refresh()
   {
      queueRefresh();
   }

   private void queueRefresh()
   {
      if (viewName != null)
      {

         Map<String, Object> parameters = new HashMap<String, Object>();
         parameters.put("Path", viewName);
         parameters.put("Width", getWidth());
         parameters.put("Height", getHeight());

         // A refresh is sent only once the view has a nonzero size.
         if (getWidth() > 0 && getHeight() > 0)
            framework.getWebClient().queueCommand("RefreshView", parameters);
      }
   }

   private void connectView()
   {
      Map<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("Path", viewName);

      // ConnectView is queued before ResizeView and the format preference, so the server knows the
      // path before receiving them. The connected flag and its event come after all three are
      // queued.
      framework.getWebClient().queueCommand("ConnectView", parameters);

      resize();

      updatePreferredRemoteImageFormat();

      setIsViewConnected(true);
   }

   private void disconnectView()
   {
      Map<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("Path", viewName);

      framework.getWebClient().queueCommand("DisconnectView", parameters);

      setIsViewConnected(false);
   }

   private void updatePreferredRemoteImageFormat()
   {
      Map<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("Path", viewName);
      parameters.put("Format", remoteImageFormat);

      framework.getWebClient().queueCommand("UpdatePreferredImageFormat", parameters);
   }

   /**
    * Sets the preferred remote image format. Tiles is the default. If the
    * client is connected, the new preference is sent to the server right away.
    * Use {@link #getEncodingType()} to determine the format of the last
    * received frame.
    * 
    * @see #getPreferredRemoteImageFormat()
    */
   public final void setPreferredRemoteImageFormat(RemoteImageFormat value)
   {
      remoteImageFormat = value;

      if (framework.getWebClient().isConnected())
      {
         updatePreferredRemoteImageFormat();
      }
   }

   /**
    * Gets the preferred remote image format.
    * 
    * @see #setPreferredRemoteImageFormat(RemoteImageFormat)
    */
   public final RemoteImageFormat getPreferredRemoteImageFormat()
   {
      return remoteImageFormat;
   }
   
   
   /**
    * Gets a value indicating whether input transmission is enabled.
    * If false, user input onto the View will not result in messages being sent
    */
   public boolean isInputTransmissionEnabled()
   {
      return inputTransmissionEnabled;
   }

   /**
    * Sets a value indicating whether input transmission is enabled.
    * If false, user input onto the View will not result in messages being sent
    */
   public void setInputTransmissionEnabled(boolean enable)
   {
      this.inputTransmissionEnabled = enable;
   }

   /**
    * Gets a value indicating whether this object is connected.
    * The connection state refers only to this <code>View</code>.
    */
   public boolean isViewConnected()
   {
      return isViewConnected;
   }
   
   private void setIsViewConnected(boolean connected)
   {
      // Listeners fire only on an actual change, so repeated connect or disconnect calls do not
      // raise the event again.
      if (connected != isViewConnected)
      {
         isViewConnected = connected;         
         UiDispatcherUtil.invoke(isViewConnectedChanged, this, EmptyArgs.getInstance());
      }
   }
   
   /**
    * Adds a listener for changes of the <code>IsViewConnected</code> property.
    * @see #isViewConnected()
    */
   public final void addIsViewConnectedChangedHandler(EventHandler<EmptyArgs> handler)
   {
      isViewConnectedChanged.add(handler);
   }
   
   /**
    * Removes a listener for changes of the <code>IsViewConnected</code> property.
    * @see #isViewConnected()
    */
   public final void removeIsViewConnectedChangedHandler(EventHandler<EmptyArgs> handler)
   {
      isViewConnectedChanged.remove(handler);
   }
      
   /**
    * Add an event handler for the <code>ViewUpdated</code> event.
    */
   public final void addViewUpdatedHandler(EventHandler<EmptyArgs> handler)
   {
      viewUpdated.add(handler);
   }
   
   /**
    * Remove event handler for the <code>ViewUpdated</code> event.
    */
   public final void removeViewUpdatedHandler(EventHandler<EmptyArgs> handler)
   {
      viewUpdated.remove(handler);
   }
      
   /**
    * Event that is raised just before an input mouse event is queued for transmission to the server.
    * Changes and cancellations to the MouseEventArgs will be taken into consideration before the event is
    * queued for transmission to the server.
    */
   public final void addMouseEventFiringHandler(EventHandler<MouseFilterEventArgs> handler)
   {
      mouseEventFiring.add(handler);
   }
 
   /**
    * Event that is raised just before an input mouse event is queued for transmission to the server.
    * Changes and cancellations to the MouseEventArgs will be taken into consideration before the event is
    * queued for transmission to the server.
    */
   public final void removeMouseEventFiringHandler(EventHandler<MouseFilterEventArgs> handler)
   {
      mouseEventFiring.remove(handler);
   }
      
   /**
    * Event that is raised just after an input mouse event has been queued for transmission to the server. 
    */
   public final void addMouseEventQueuedHandler(EventHandler<CalriNorMouseEventArgs> handler)
   {
      mouseEventQueued.add(handler);
   }

   /**
    * Event that is raised just after an input mouse event has been queued for transmission to the server. 
    */
   public final void removeMouseEventQueuedHandler(EventHandler<CalriNorMouseEventArgs> handler)
   {
      mouseEventQueued.remove(handler);
   }
   

   /**
    * Event that is raised when the View's name is changed
    */
   public final void addViewNameChangedHandler(EventHandler<EmptyArgs> handler)
   {
      viewNameChanged.add(handler);
   }
   
   /**
    * Event that is raised when the View's name is changed
    */
   public final void removeViewNameChangedHandler(EventHandler<EmptyArgs> handler)
   {
      viewNameChanged.remove(handler);
   }
   
   @Override
   public boolean onTouchEvent(MotionEvent ev)
   {
      final int action = ev.getAction();
      switch (action & MotionEvent.ACTION_MASK)
      {
         // A single finger is mapped to the left mouse button. Only the first pointer is tracked,
         // and down sends MouseEnter then MouseDown with the same args object and coordinates.
         case MotionEvent.ACTION_DOWN:
         {
            activePointerId = ev.getPointerId(0);
            lastMouseCoord = viewToImage(ev.getX(), ev.getY());
            
            CalriNorMouseEventArgs e = new CalriNorMouseEventArgs(getViewName(), MouseEventType.MouseEnter, lastMouseCoord.x, lastMouseCoord.y, 0.0, 
                     MouseButtons.Left, NO_MOUSE_BUTTONS_ENUMSET, NO_MODIFIERS_ENUMSET);
            queueMouseEvent(e);
            e.setEventType(MouseEventType.MouseDown);
            queueMouseEvent(e);
            
            return true;
         }

         case MotionEvent.ACTION_MOVE:
         {
            if (activePointerId != INVALID_POINTER_ID)
            {
               final int pointerIndex = ev.findPointerIndex(activePointerId);
               lastMouseCoord = viewToImage(ev.getX(pointerIndex), ev.getY(pointerIndex));
               // During a drag the left button is reported as held and no button is reported as
               // changed.
               CalriNorMouseEventArgs e = new CalriNorMouseEventArgs(getViewName(), MouseEventType.MouseMove, lastMouseCoord.x, lastMouseCoord.y, 0.0, 
                        MouseButtons.None, LEFT_MOUSE_BUTTONS_ENUMSET, NO_MODIFIERS_ENUMSET);
               queueMouseEvent(e);
            }
            return true;
         }

         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_POINTER_UP:
         case MotionEvent.ACTION_POINTER_2_UP: 
         case MotionEvent.ACTION_POINTER_3_UP: 
         {
            // This extracts the pointer index bits of the action. For ACTION_UP they are 0.
            final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> 
                  MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            
            if (activePointerId == pointerIndex)
            {
               // pointer up corresponds to the tracked finger, send mouse up and leave event
               lastMouseCoord = viewToImage(ev.getX(), ev.getY());
               CalriNorMouseEventArgs e = new CalriNorMouseEventArgs(getViewName(), MouseEventType.MouseUp, lastMouseCoord.x, lastMouseCoord.y, 0.0, 
                  MouseButtons.Left, NO_MOUSE_BUTTONS_ENUMSET, NO_MODIFIERS_ENUMSET);
               queueMouseEvent(e);
               e.setEventType(MouseEventType.MouseLeave);
               queueMouseEvent(e);

               activePointerId = INVALID_POINTER_ID;
            }
            return true;
         }

         case MotionEvent.ACTION_CANCEL:
         {
            // user canceled touch sequence - send left up and leave events and forget about current pointer id
            if(activePointerId != INVALID_POINTER_ID) 
            {   
               // The cancel event's own coordinates are not used. The last tracked position closes
               // the sequence with MouseUp and MouseLeave.
               CalriNorMouseEventArgs e = new CalriNorMouseEventArgs(getViewName(), MouseEventType.MouseUp, lastMouseCoord.x, lastMouseCoord.y, 0.0, 
                     MouseButtons.Left, NO_MOUSE_BUTTONS_ENUMSET, NO_MODIFIERS_ENUMSET);
               queueMouseEvent(e);
               e.setEventType(MouseEventType.MouseLeave);
               queueMouseEvent(e);
            }
            activePointerId = INVALID_POINTER_ID;
            return true;
         }
      }
      // Every touch event is consumed, including ones not listed such as a second finger going
      // down, which is otherwise ignored.
      return true;
   }
   
   protected PointF viewToImage(float x, float y)
   {
      // Inverse of imageToView, where view = scale * image + offset. With scale 1.5 and offset
      // 100, view x 250 maps to image x 100.
      return new PointF((x-offsetX)/scaleX, (y-offsetY)/scaleY);
   }
   
   public CalriNorPoint viewToImage(CalriNorPoint coordinate)
   {
      PointF pt = viewToImage((float)coordinate.getX(), (float)coordinate.getY());
      return new CalriNorPoint(pt.x, pt.y);
   }
   
   public PointF imageToView(float x, float y)
   {
      return new PointF(scaleX*x + offsetX, scaleY*y + offsetY);
   }
   
   public CalriNorPoint imageToView(CalriNorPoint coordinate)
   {
      PointF pt = imageToView((float)coordinate.getX(), (float)coordinate.getY());
      return new CalriNorPoint(pt.x, pt.y); 
   }
   
   public CalriNorPoint normalizeImagePoint(CalriNorPoint coordinate)
   {
      // Divides by the size of the last received frame: x 200 of a 400-wide image gives 0.5.
      // Before any frame, or after detach resets the size to 1x1, the result follows that size,
      // and a zero size yields the origin.
      return (cachedWidth != 0 && cachedHeight != 0) ? new CalriNorPoint(coordinate.getX() / (double)cachedWidth, 
            coordinate.getY() / (double)cachedHeight): new CalriNorPoint(0.0, 0.0);
   }
   
   public CalriNorPoint denormalizeImagePoint(CalriNorPoint coordinate)
   {
      return (cachedWidth != 0 && cachedHeight != 0) ? new CalriNorPoint(coordinate.getX() * cachedWidth, 
            coordinate.getY() * cachedHeight) : new CalriNorPoint(0.0, 0.0);
   }  
   
   /**
    * Gets the active Toolset. 
    */
   public AcetateToolset getAcetateToolset()
   {
      return collaborationLayer.getToolset();
   }
   
   /**
    * Sets the active Toolset.
    */
   public void setAcetateToolset(AcetateToolset toolset)
   {
      if (collaborationLayer.getToolset() != toolset)
      {
         collaborationLayer.setToolset(toolset);
         // When not focused, the active view is set later by onFocusChanged.
         if (hasFocus() && collaborationLayer.getToolset() != null)
         {
            collaborationLayer.getToolset().setActiveView(viewProxy);
         }
      }
   }
   
   /**
    * Queues a mouse event to be transmitted to the server
    */
   protected void queueMouseEvent(CalriNorMouseEventArgs e)
   {
      // The connection state is captured before the filter handlers run.
      boolean viewConnected = isViewConnected();
      if (inputTransmissionEnabled)
      {
         
         // Filter handlers run only when any are registered. They may replace the event, and a
         // cancellation suppresses both sending and the queued notification.
         if (mouseEventFiring.size() > 0)
         {
            MouseFilterEventArgs eventArgs = new MouseFilterEventArgs(e, false);
            mouseEventFiring.invoke(this, eventArgs);
            if (eventArgs.isCancelled())
            {
               return;
            }
            e = eventArgs.getEvent();        
         }
         
         Map<String, Object> parameters = new HashMap<String, Object>();
         MouseEventType eventType = e.getEventType();
         parameters.put("EventType", eventType);
         parameters.put("Path", e.getViewName());
         // Coordinates are rounded to whole image pixels for transmission.
         parameters.put("X", Math.round(e.getX()));
         parameters.put("Y", Math.round(e.getY()));
         parameters.put("Buttons", MouseButtons.intFromEnumSet(e.getButtons()));

         // For wheel events, include the delta
         if (eventType == MouseEventType.MouseWheel)
         {
            parameters.put("Delta", e.getDelta());
         }
         // For button events, include the changed button
         else if (eventType == MouseEventType.MouseDown ||
                  eventType == MouseEventType.MouseUp ||
                  eventType == MouseEventType.MouseDoubleClick)
         {
            parameters.put("Changed", e.getChangedButton().toInt());
         }

         if (log.isTraceEnabled())
         {
            log.trace("MouseEvent: " + parameters);            
         }
        
         framework.getWebClient().queueCommand("InputEvent", parameters);  
      }
      // Listeners are notified whenever the view is connected, even when input transmission is
      // disabled and nothing was sent.
      if (viewConnected)
      {
         notifyMouseEventQueued(e);
      }
   }

   protected void notifyMouseEventQueued(CalriNorMouseEventArgs e)
   {
      // Taking focus here lets onFocusChanged make this view the toolset's active view once the
      // user touches it.
      requestFocus();
      UiDispatcherUtil.invoke(mouseEventQueued, this, e);
   }   

   /**
    * Loads an image frame that is shown as a cinematics frame.
    */

   public void loadBytes(final String mimeType, final byte[] bytes, 
            final Map<String, String> parameters) throws Exception
   {
      // Must be called while attached: renderBuffer is null after detach, so the frame is dropped.
      // The callback locks the same object again, which Java's reentrant monitors allow.
      synchronized(renderLock)
      {
         isCinematicsFrame.set(true);
         multipartCallback.invoke(mimeType, bytes, parameters);
      }
   }
   
   @Override
   protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
   {
      super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
      if(gainFocus && getAcetateToolset() != null)
      {
         getAcetateToolset().setActiveView(viewProxy);
      }
   }
   
   class MultipartCallback implements MultipartHandlerCallback
   {
      
      @Override
      public void invoke(String mimeType, byte[] bytes,
              Map<String, String> paramMap)
      {
         if (renderBuffer != null)
         {
            // renderBuffer is read once before locking and again after, because
            // onDetachedFromWindow sets it to null while holding the render lock. If that
            // happened first, this frame is dropped rather than drawn into a released buffer.
            synchronized (renderLock)
            {
               if (renderBuffer == null)
               {
                  return;
               }
               // Any earlier cinematics frame is released when the next frame arrives, whatever
               // its type.
               if(cineFrame != null)
               {
                  cineFrame.recycle();
                  cineFrame = null;
               }

               if (!StringUtil.equal(lastMimeType, mimeType))
               {
                  lastMimeType = mimeType;
               }
               if("image/jpeg".equals(mimeType))
               {
                  Bitmap bitmap = null;
                  try
                  {
                     bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bitmapOptions);
                  }
                  catch (Throwable ex)
                  {
                     log.error("Bitmap decoding failed!", ex);
                     System.gc();
                  }
                  if(bitmap == null)
                  {
                     return;
                  }
                  int imageWidth = bitmap.getWidth();
                  int imageHeight = bitmap.getHeight();
                  
                  // Uniform fit. For a view of 800x600 and an image of 400x400, sx = 2 and sy =
                  // 1.5, so scale = 1.5, the scaled size is 600x600, scaleX = scaleY = 1.5,
                  // offsetX = round(200 / 2.0) = 100 and offsetY = 0. Before layout the width is
                  // 0, so scale and scaleX/scaleY become 0.
                  float sx = getWidth()/(float)imageWidth;
                  float sy = getHeight()/(float)imageHeight;
                  float scale = Math.min(sx, sy);           
                  
                  // We don't want to stretch the image, so we uniformly scale it by the most appropriate scale factor (scale).
                  scaleToWidth = (int)FloatMath.floor(imageWidth*scale);
                  scaleToHeight = (int)FloatMath.floor(imageHeight*scale);        
                  
                  cachedHeight = imageHeight;
                  cachedWidth = imageWidth;
                  setupBitmap(cachedWidth, cachedHeight);
                  
                  scaleX = (float)scaleToWidth/(float)imageWidth;
                  scaleY = (float)scaleToHeight/(float)imageHeight;                  

                  offsetX = (int)Math.round((getWidth() - scaleToWidth)/2.0);
                  offsetY = (int)Math.round((getHeight() - scaleToHeight)/2.0);
                  
                  // loadBytes sets this flag under the same lock just before calling invoke, so
                  // only that one frame becomes cineFrame. That bitmap is kept rather than
                  // recycled, and onDraw shows it instead of renderBuffer.
                  if(isCinematicsFrame.get())
                  {
                     isCinematicsFrame.set(false);
                     cineFrame = bitmap;
                  }
                  else
                  {
                     // If the allocation in setupBitmap failed, this draws into the 1x1
                     // placeholder.
                     renderCanvas.setBitmap(renderBuffer);
                     renderCanvas.drawBitmap(bitmap, 0, 0, null);
                     bitmap.recycle();
                  }
               }
               else if("image/x-tile".equals(mimeType))
               {
                  long decodeTime = 0;
                  try
                  {
                     // Tile frame layout, all little-endian int32: image width, image height,
                     // scaled width, scaled height, tile count, shared JPEG header length, the
                     // header bytes, then per tile x, y, width, height, data length and data. Here
                     // the scaled size comes from the server rather than being computed from the
                     // view size.
                     ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
                     byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                     
                     int idx = 0;
                     
                     int imageWidth = getInt32(byteBuffer, idx);
                     idx += 4;
                     int imageHeight = getInt32(byteBuffer, idx);
                     idx += 4;
                     
                     
                     scaleToWidth = getInt32(byteBuffer, idx);
                     idx += 4;
                     scaleToHeight = getInt32(byteBuffer, idx);
                     idx += 4;
                     
                     int tileCount = getInt32(byteBuffer, idx);
                     idx += 4;
                     
                     int jpegHeaderLength = getInt32(byteBuffer, idx);
                     idx += 4;
                     
                     byte[] jpegHeader = new byte[jpegHeaderLength];       
                     System.arraycopy(bytes, idx, jpegHeader, 0, jpegHeaderLength);
                     idx += jpegHeaderLength;
                     
                     cachedHeight = imageHeight;
                     cachedWidth = imageWidth;
                     setupBitmap(cachedWidth, cachedHeight);
                     
                     scaleX = (float)scaleToWidth/(float)imageWidth;
                     scaleY = (float)scaleToHeight/(float)imageHeight;                  

                     offsetX = (int)Math.round((getWidth() - scaleToWidth)/2.0);
                     offsetY = (int)Math.round((getHeight() - scaleToHeight)/2.0);
                      
                     for (int i = 0; i < tileCount; i++)
                     {
                        int x = getInt32(byteBuffer, idx);
                        idx += 4;
                        int y = getInt32(byteBuffer, idx);      
                        idx += 4;              
                        // tile width and height are read but not used
                        getInt32(byteBuffer, idx);
                        idx += 4;
                        getInt32(byteBuffer, idx);
                        idx += 4;
                        int jpegLength = getInt32(byteBuffer, idx);
                        idx += 4;

                        // Each tile is decoded as the shared header followed by its own data, so a
                        // tile's buffer is jpegHeaderLength + jpegLength bytes.
                        byte[] jpegTile = new byte[jpegHeaderLength + jpegLength];
                        System.arraycopy(jpegHeader, 0, jpegTile, 0, jpegHeaderLength);
                        System.arraycopy(bytes, idx, jpegTile, jpegHeaderLength, jpegLength);
                        // idx moves past the tile data before decoding, so a tile that fails to
                        // decode is logged and skipped while the following tiles are still read
                        // from the right position.
                        idx += jpegLength;
                        try
                        {
                           long startTime = System.currentTimeMillis();
                           Bitmap tileImage = TileDecoder.decode(jpegTile);
                           decodeTime += System.currentTimeMillis() - startTime;
                           renderCanvas.drawBitmap(tileImage, x, y, null);
                           tileImage.recycle();
                        }
                        catch (Exception e)
                        {
                           log.error("An exception occurred while decoding a tile: ", e);                 
                        }
                     }
                  }
                  catch(Throwable t)
                  {
                     log.error("An exception occurred while decoding a tile: ", t);                 
                  }
                  finally
                  {
                     // The decode time is recorded even when parsing stopped partway, and covers
                     // only the tiles decoded before that.
                     profiler.record("JpegDecode", decodeTime);
                  }
               }
            }
            // This runs outside the lock and may be called from a non-UI thread. The early returns
            // above skip it, so a dropped frame requests no redraw.
            postInvalidate();
         }      
      }
      
      /**
       * Negative values are rejected, so a bad width, count or length surfaces as an exception
       * instead of a negative array size or offset.
       */
      private int getInt32(ByteBuffer byteBuffer, int idx)
      {
         int value = byteBuffer.getInt(idx);
         if (value < 0)
         {
            throw new RuntimeException("Integer overflow occurred decoding multipart data");
         }
         return value;
      }
   }

   /**
    * @return string denoting the encoding type of the last image frame received
    */
   public String getEncodingType()
   {
      return lastMimeType;
   }

   /**
    * Gets a flag indicating whether the incoming images are drawn at the computed centering offset
    * rather than at the top left corner of the widget
    */
   public boolean isRenderWithOffset()
   {
      return renderWithOffset;
   }
   
   /**
    * Sets a flag indicating whether the incoming images are drawn at the computed centering offset
    * rather than at the top left corner of the widget
    */
   public void setRenderWithOffset(boolean renderWithOffset)
   {
      this.renderWithOffset = renderWithOffset;
   }

}
