/*
 * Stand-in for android-maps-extensions (com.androidmapsextensions:android-maps-extensions), which no
 * registry here serves. It only lets the app's code run: the map is a plain view that holds the
 * markers it is given, draws them (clustered by a grid when clustering is set) on a Web Mercator
 * camera, reports taps on them and camera changes, and pans when dragged. No tiles are drawn.
 *
 * Play services' map renderer is not present on this host, so the map also answers the delegates of
 * the real play-services-maps classes that callers use with it: CameraUpdateFactory and
 * BitmapDescriptorFactory (installed when the first map is made), UiSettings and Projection.
 */
package com.androidmapsextensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    private static boolean factoriesInstalled;

    final MapView view;
    private final float density;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private List<Marker> displayed = new ArrayList<>();
    private final Map<String, Boolean> uiState = new HashMap<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private ClusteringSettings clustering;
    private boolean myLocationEnabled;
    private boolean cameraChangePending;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraChangeListener onCameraChangeListener;

    GoogleMap(Context context) {
        installFactories();
        density = context.getResources().getDisplayMetrics().density;
        view = new MapView(context);
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(apply(update));
    }

    /** Moves at once; the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * durationMs is ignored and onFinish runs before this returns, whereas the real map calls it
     * only once its animation has ended.
     */
    public void animateCamera(CameraUpdate update, int durationMs, com.google.android.gms.maps.GoogleMap.CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options.position, options.icon, options.anchorU, options.anchorV, options.data, null);
        synchronized (this) {
            markers.add(marker);
        }
        refresh();
        return marker;
    }

    public void clear() {
        synchronized (this) {
            markers.clear();
        }
        refresh();
    }

    public synchronized List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The markers as drawn: plain markers, and clusters in place of the markers they group. */
    public synchronized List<Marker> getDisplayedMarkers() {
        return new ArrayList<>(displayed);
    }

    public void setClustering(ClusteringSettings clusteringSettings) {
        synchronized (this) {
            clustering = clusteringSettings;
        }
        refresh();
    }

    /** Kept only: the stand-in has no location layer. */
    public synchronized void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public synchronized void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public synchronized void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public UiSettings getUiSettings() {
        // Only ScrollGesturesEnabled changes what this view does; the rest are just stored, since
        // the view has no pinch zoom, tilt or rotate gestures as the real map has.
        return (UiSettings) wrap(UiSettings.class, IUiSettingsDelegate.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                synchronized (GoogleMap.this) {
                    if (name.equals("setAllGesturesEnabled")) {
                        for (String gesture : new String[]{"Scroll", "Zoom", "Tilt", "Rotate"}) {
                            uiState.put(gesture + "GesturesEnabled", (Boolean) args[0]);
                        }
                    } else if (name.startsWith("set")) {
                        uiState.put(name.substring(3), (Boolean) args[0]);
                    } else if (name.startsWith("is")) {
                        return !Boolean.FALSE.equals(uiState.get(name.substring(2)));
                    }
                }
                return objectMethod(proxy, method, args);
            }
        });
    }

    /** A snapshot of the current camera, as in the real API. */
    public Projection getProjection() {
        final CameraPosition at;
        synchronized (this) {
            at = camera;
        }
        final int width = width();
        final int height = height();
        return (Projection) wrap(Projection.class, IProjectionDelegate.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    case "getVisibleRegion":
                        LatLng nearLeft = fromScreen(at, width, height, 0, height);
                        LatLng farRight = fromScreen(at, width, height, width, 0);
                        return new VisibleRegion(nearLeft, fromScreen(at, width, height, width, height),
                                fromScreen(at, width, height, 0, 0), farRight, new LatLngBounds(nearLeft, farRight));
                    case "toScreenLocation":
                        double[] p = toScreen(at, width, height, (LatLng) args[0]);
                        return ObjectWrapper.wrap(new Point((int) Math.round(p[0]), (int) Math.round(p[1])));
                    case "fromScreenLocation":
                        Point point = (Point) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                        return fromScreen(at, width, height, point.x, point.y);
                    default:
                        return objectMethod(proxy, method, args);
                }
            }
        });
    }

    // ---- camera

    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : Math.round(320 * density);
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : Math.round(470 * density);
    }

    private double scale(float zoom) {
        return 256 * density * Math.pow(2, zoom);
    }

    private static double worldX(double longitude, double scale) {
        return (longitude + 180) / 360 * scale;
    }

    private static double worldY(double latitude, double scale) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
    }

    private double[] toScreen(CameraPosition at, int width, int height, LatLng position) {
        double scale = scale(at.zoom);
        return new double[]{
                worldX(position.longitude, scale) - worldX(at.target.longitude, scale) + width / 2.0,
                worldY(position.latitude, scale) - worldY(at.target.latitude, scale) + height / 2.0};
    }

    private LatLng fromScreen(CameraPosition at, int width, int height, double x, double y) {
        double scale = scale(at.zoom);
        double wx = worldX(at.target.longitude, scale) + x - width / 2.0;
        double wy = worldY(at.target.latitude, scale) + y - height / 2.0;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / scale)))), wx / scale * 360 - 180);
    }

    /** The camera an update leads to; updates come from the factory delegate installed below. */
    private CameraPosition apply(CameraUpdate update) {
        Object[] call = (Object[]) ObjectWrapper.unwrap(update.zzb());
        Object[] a = (Object[]) call[1];
        CameraPosition at;
        synchronized (this) {
            at = camera;
        }
        LatLng target = at.target;
        float zoom = at.zoom;
        switch ((String) call[0]) {
            case "zoomIn":
                zoom += 1;
                break;
            case "zoomOut":
                zoom -= 1;
                break;
            case "zoomTo":
                zoom = (Float) a[0];
                break;
            case "zoomBy":
            // The focus point of zoomByWithFocus is ignored here, while the real map zooms about
            // that point and keeps it fixed on screen.
            case "zoomByWithFocus":
                zoom += (Float) a[0];
                break;
            case "scrollBy":
                target = fromScreen(at, width(), height(), width() / 2.0 + (Float) a[0], height() / 2.0 + (Float) a[1]);
                break;
            case "newCameraPosition":
                // Bearing and tilt of the given CameraPosition are dropped, since every camera is
                // rebuilt with 0 for both; the real map applies them.
                target = ((CameraPosition) a[0]).target;
                zoom = ((CameraPosition) a[0]).zoom;
                break;
            case "newLatLng":
                target = (LatLng) a[0];
                break;
            case "newLatLngZoom":
                target = (LatLng) a[0];
                zoom = (Float) a[1];
                break;
            case "newLatLngBounds":
                // Before layout this fits into a default 320x470 dp size, whereas the real map
                // throws IllegalStateException for this update until the map has been laid out.
                return fit((LatLngBounds) a[0], width(), height(), (Integer) a[1]);
            case "newLatLngBoundsWithSize":
                return fit((LatLngBounds) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3]);
        }
        return new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), 0, 0);
    }

    /** The highest zoom that shows the bounds, with padding, in a view of the given size. */
    private CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double scale = scale(0);
        double dx = worldX(bounds.northeast.longitude, scale) - worldX(bounds.southwest.longitude, scale);
        if (dx < 0) {
            dx += scale;
        }
        double dy = worldY(bounds.southwest.latitude, scale) - worldY(bounds.northeast.latitude, scale);
        double zoom = MAX_ZOOM;
        if (dx > 0) {
            zoom = Math.min(zoom, Math.log(Math.max(1, width - 2 * padding) / dx) / Math.log(2));
        }
        if (dy > 0) {
            zoom = Math.min(zoom, Math.log(Math.max(1, height - 2 * padding) / dy) / Math.log(2));
        }
        return new CameraPosition(bounds.getCenter(), (float) Math.max(MIN_ZOOM, zoom), 0, 0);
    }

    /** A camera change is told to the listener on the main thread, once the moves in hand are done. */
    private void setCamera(CameraPosition position) {
        synchronized (this) {
            if (position.equals(camera)) {
                return;
            }
            camera = position;
            if (cameraChangePending) {
                refresh();
                return;
            }
            cameraChangePending = true;
        }
        refresh();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnCameraChangeListener listener;
                CameraPosition at;
                synchronized (GoogleMap.this) {
                    cameraChangePending = false;
                    listener = onCameraChangeListener;
                    at = camera;
                }
                if (listener != null) {
                    listener.onCameraChange(at);
                }
            }
        });
    }

    // ---- markers

    /**
     * Works out the displayed markers: with clustering, markers falling in one grid cell of
     * clusterSize dp at the current zoom make a cluster when they are two or more.
     */
    private void refresh() {
        synchronized (this) {
            List<Marker> result = new ArrayList<>();
            if (clustering == null) {
                result.addAll(markers);
            } else {
                double scale = scale(camera.zoom);
                double cell = clustering.clusterSize * density;
                Map<String, List<Marker>> cells = new LinkedHashMap<>();
                for (Marker marker : markers) {
                    String key = (long) Math.floor(worldX(marker.position.longitude, scale) / cell) + ":"
                            + (long) Math.floor(worldY(marker.position.latitude, scale) / cell);
                    if (!cells.containsKey(key)) {
                        cells.put(key, new ArrayList<Marker>());
                    }
                    cells.get(key).add(marker);
                }
                for (List<Marker> group : cells.values()) {
                    if (group.size() < 2) {
                        result.addAll(group);
                    } else {
                        result.add(cluster(group));
                    }
                }
            }
            displayed = result;
        }
        view.postInvalidate();
    }

    private Marker cluster(List<Marker> group) {
        double latitude = 0;
        double longitude = 0;
        for (Marker marker : group) {
            latitude += marker.position.latitude;
            longitude += marker.position.longitude;
        }
        LatLng center = new LatLng(latitude / group.size(), longitude / group.size());
        ClusterOptions options = clustering.clusterOptionsProvider == null ? null
                : clustering.clusterOptionsProvider.getClusterOptions(new ArrayList<>(group));
        return options == null ? new Marker(this, center, null, 0.5f, 1.0f, null, group)
                : new Marker(this, center, options.icon, options.anchorU, options.anchorV, null, group);
    }

    // ---- Play services delegates

    /**
     * Does what MapsInitializer.initialize does with a real renderer: camera updates and bitmap
     * descriptors become plain values that this map reads back.
     */
    private static synchronized void installFactories() {
        if (factoriesInstalled) {
            return;
        }
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) proxy(ICameraUpdateFactoryDelegate.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() != ICameraUpdateFactoryDelegate.class) {
                    return objectMethod(proxy, method, args);
                }
                return ObjectWrapper.wrap(new Object[]{method.getName(), args == null ? new Object[0] : args});
            }
        }));
        BitmapDescriptorFactory.zza((zze) proxy(zze.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() != zze.class) {
                    return objectMethod(proxy, method, args);
                }
                // A bitmap stays a bitmap; resources, files and default markers are drawn as dots.
                return ObjectWrapper.wrap(args != null && args[0] instanceof Bitmap ? args[0] : null);
            }
        }));
        factoriesInstalled = true;
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /** The real class around a delegate; its constructor is package-private. */
    private static Object wrap(Class<?> type, Class<?> delegateType, InvocationHandler handler) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor(delegateType);
            constructor.setAccessible(true);
            return constructor.newInstance(proxy(delegateType, handler));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Object methods and asBinder for the delegate proxies. */
    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return proxy.getClass().getInterfaces()[0].getName();
            default:
                return null;
        }
    }

    // ---- the view

    class MapView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int touchSlop;
        private float downX;
        private float downY;
        private float lastX;
        private float lastY;
        private boolean dragging;

        MapView(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xDC));
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        private RectF bounds(CameraPosition at, Marker marker) {
            double[] p = toScreen(at, width(), height(), marker.position);
            Bitmap bitmap = bitmap(marker);
            float w = bitmap != null ? bitmap.getWidth() : 16 * density;
            float h = bitmap != null ? bitmap.getHeight() : 16 * density;
            float left = (float) p[0] - marker.anchorU * w;
            float top = (float) p[1] - marker.anchorV * h;
            return new RectF(left, top, left + w, top + h);
        }

        private Bitmap bitmap(Marker marker) {
            BitmapDescriptor icon = marker.icon;
            Object value = icon == null ? null : ObjectWrapper.unwrap(icon.zzb());
            return value instanceof Bitmap ? (Bitmap) value : null;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            CameraPosition at;
            synchronized (GoogleMap.this) {
                at = camera;
            }
            for (Marker marker : getDisplayedMarkers()) {
                RectF r = bounds(at, marker);
                Bitmap bitmap = bitmap(marker);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, r.left, r.top, paint);
                } else {
                    paint.setColor(Color.RED);
                    canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2, paint);
                }
            }
        }

        /** A tap reports the topmost marker under it; a drag pans the camera. */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only a one-finger drag moves the camera; the real map's pinch, double-tap zoom, tilt
            // and rotate gestures are not handled.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = event.getX();
                    downY = lastY = event.getY();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                        dragging = true;
                    }
                    CameraPosition at;
                    boolean scrollable;
                    synchronized (GoogleMap.this) {
                        at = camera;
                        scrollable = !Boolean.FALSE.equals(uiState.get("ScrollGesturesEnabled"));
                    }
                    if (dragging && scrollable) {
                        LatLng target = fromScreen(at, width(), height(), width() / 2.0 + lastX - event.getX(), height() / 2.0 + lastY - event.getY());
                        setCamera(new CameraPosition(target, at.zoom, 0, 0));
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragging) {
                        tap(event.getX(), event.getY());
                    }
                    return true;
                default:
                    return true;
            }
        }

        private void tap(float x, float y) {
            CameraPosition at;
            OnMarkerClickListener listener;
            synchronized (GoogleMap.this) {
                at = camera;
                listener = onMarkerClickListener;
            }
            List<Marker> shown = getDisplayedMarkers();
            for (int i = shown.size() - 1; i >= 0; i--) {
                Marker marker = shown.get(i);
                if (bounds(at, marker).contains(x, y)) {
                    // As in the real map, an unconsumed tap centres the camera on the marker.
                    if (listener == null || !listener.onMarkerClick(marker)) {
                        setCamera(new CameraPosition(marker.position, at.zoom, 0, 0));
                    }
                    return;
                }
            }
        }
    }
}
