/*
 * Draws a large set of map points as copies of one icon through a batched OpenGL sprite, and
 * answers taps on them. addItems projects each item's longitude and latitude into map coordinates
 * and hands the items to a clusterer, which is built from the bounds of the first non-empty batch.
 * Each draw queues sprite buffer preparation on a background executor. When the view has changed
 * or nothing is visible yet, draw asks the clusterer for the items in view and recomputes the
 * rotated icon box. It then sends the item positions to the sprite in fixed-size batches. onClick
 * reuses that visible set and icon box, and remove tears everything down.
 */
package ca.ralravio.android;

import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.Matrix;
import android.os.RemoteException;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.MultiPointItem;
import com.amap.api.maps.model.MultiPointOverlayOptions;
import com.autonavi.amap.mapcore.IPoint;
import com.autonavi.amap.mapcore.MapProjection;
import com.autonavi.base.amap.mapcore.MapConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Two locks are in use: the instance itself guards the full item list, while the visibleItems list
 * is its own monitor, shared by draw, onClick and setAnchor.
 */
public final class MultiPointOverlayDelegate implements IOverlayDelegate {
    /**
     * Holds a copy of the list from the last addItems call, and is null after remove.
     */
    List<MultiPointItem> items;
    BitmapDescriptor icon;
    /**
     * Map units per screen pixel, taken at the last recompute; it scales both the icon size and
     * the tap radius.
     */
    float mapPerPixel;
    /**
     * Icon width in map units; for example a 32-pixel icon at 2 units per pixel gives 64.
     */
    float drawWidth;
    float drawHeight;
    float anchorU;
    float anchorV;
    /**
     * Stays null until addItems receives a non-empty list; while it is null, draw and onClick do
     * nothing.
     */
    ItemClusterer clusterer;
    PixelBounds clusterBounds;
    /**
     * Offsets of the rotated icon's bounding box relative to an item's position, which onClick
     * adds to each item's point.
     */
    PixelBounds bounds;
    List<MultiPointItem> visibleItems;
    /**
     * Four vertices of six floats each, forming a unit square centred on the origin; only the
     * first two floats of each vertex are shifted for the anchor. remove sets it to null, which
     * stops setAnchor from rebuilding the sprite.
     */
    private float[] quadVertices;
    private boolean visible;
    List<GlBitmapSprite> renderers;
    private ExecutorService executor;
    /**
     * Hash-code strings of sprites whose buffer preparation is already queued, so repeated draws
     * don't queue the same sprite twice.
     */
    List<String> pendingIds;
    /**
     * x, y, z for each point of one batch, sized for GlBitmapSprite.quadCount points.
     */
    private float[] pointCoords;
    float[] mvpMatrix;
    MapOverlayHost host;
    float[] outVector;
    float[] inVector;
    Rect screenRect;
    PixelBounds hitBounds;
    PixelBounds itemBounds;
    int lastDrawnX;
    int lastDrawnY;
    float[] itemCoords;
    BitmapDescriptor defaultIcon;
    IPoint screenOrigin;
    /**
     * Shared by all instances, so ids are numbered in the order their first getId call happens.
     */
    private static int idCounter;
    private String overlayId;
    String vertexShader;
    String fragmentShader;
    int programHandle;

    public MultiPointOverlayDelegate(MultiPointOverlayOptions options, MapOverlayHost overlayHost) {
        this.icon = null;
        this.mapPerPixel = 0.0F;
        this.drawWidth = 0.0F;
        this.drawHeight = 0.0F;
        this.anchorU = 0.5F;
        this.anchorV = 0.5F;
        this.clusterer = null;
        this.clusterBounds = null;
        this.bounds = new PixelBounds(0, 1, 0, 1);
        this.visibleItems = new ArrayList<>();
        this.quadVertices = new float[]{-0.5F, -0.5F, 0.0F, 0.0F, 0.0F, 0.0F, -0.5F, 0.5F, 0.0F, 0.0F, 0.0F, 1.0F, 0.5F, 0.5F, 0.0F, 0.0F, 1.0F, 1.0F, 0.5F, -0.5F, 0.0F, 0.0F, 1.0F, 0.0F};
        this.visible = true;
        this.renderers = new ArrayList<>();
        this.executor = null;
        this.pendingIds = new ArrayList<>();
        this.pointCoords = new float[GlBitmapSprite.quadCount * 3];
        this.mvpMatrix = new float[16];
        this.inVector = new float[4];
        this.outVector = new float[4];
        this.screenRect = new Rect();
        this.hitBounds = null;
        this.itemBounds = null;
        this.lastDrawnX = 0;
        this.lastDrawnY = 0;
        this.itemCoords = new float[12];
        this.defaultIcon = BitmapDescriptorFactory.defaultMarker();
        this.vertexShader = "precision highp float;\nattribute vec3 aVertex;//顶点数组,三维坐标\nuniform mat4 aMVPMatrix;//mvp矩阵\nvoid main(){\n  gl_Position = aMVPMatrix * vec4(aVertex, 1.0);\n}";
        this.fragmentShader = "//有颜色 没有纹理\nprecision highp float;\nvoid main(){\n  gl_FragColor = vec4(0,0,1,1.0);\n}";
        this.programHandle = -1;
        this.host = overlayHost;
        // With null options the anchor stays at the centre and no icon is chosen; a missing or
        // recycled bitmap falls back to the default marker.
        if (options != null) {
            if (options.getIcon() != null && options.getIcon().getBitmap() != null && !options.getIcon().getBitmap().isRecycled()) {
                this.icon = options.getIcon();
            } else {
                this.icon = this.defaultIcon;
            }

            this.anchorU = options.getAnchorU();
            this.anchorV = options.getAnchorV();
        }

        // shift the unit quad so that the anchor point lies at the origin
        float[] vertices = null;
        if (this.quadVertices != null) {
            vertices = (float[])this.quadVertices.clone();
            float offsetU = this.anchorU - 0.5F;
            float offsetV = this.anchorV - 0.5F;
            // Indexes 0/1, 6/7, 12/13 and 18/19 are the x and y of the four vertices. For anchor
            // (0.5, 1.0) the offsets are 0 and 0.5, so x stays at ±0.5 and y moves from ±0.5 to
            // -1.0 and 0.0.
            vertices[0] += offsetU;
            vertices[1] -= offsetV;
            vertices[6] += offsetU;
            vertices[7] -= offsetV;
            vertices[12] += offsetU;
            vertices[13] -= offsetV;
            vertices[18] += offsetU;
            vertices[19] -= offsetV;
        }

        // This sprite is the only renderer; draw always batches through index 0.
        GlBitmapSprite sprite = new GlBitmapSprite(vertices);
        sprite.setShaderProvider(overlayHost.getShaderProvider());
        sprite.setBitmapDescriptor(this.icon);
        this.renderers.add(sprite);
    }

    private void notifyHostChanged() {
        if (this.host != null) {
            this.host.notifyChanged();
        }

    }

    /**
     * Returns the minimum and maximum projected x and y over all items as left, right, top,
     * bottom, or null when there are no items. For example, points (10,5) and (3,8) give (3, 10,
     * 5, 8). It reads every item's point, so it runs only after addItems has projected them.
     */
    private PixelBounds computeBounds() {
        if (this.items != null && this.items.size() != 0) {
            Iterator<MultiPointItem> iterator = this.items.iterator();
            MultiPointItem first = iterator.next();
            int minX = first.getIPoint().x;
            int maxX = first.getIPoint().x;
            int minY = first.getIPoint().y;
            int maxY = first.getIPoint().y;

            while(iterator.hasNext()) {
                MultiPointItem item = iterator.next();
                int x = item.getIPoint().x;
                int y = item.getIPoint().y;
                if (x < minX) {
                    minX = x;
                }

                if (x > maxX) {
                    maxX = x;
                }

                if (y < minY) {
                    minY = y;
                }

                if (y > maxY) {
                    maxY = y;
                }
            }

            return new PixelBounds(minX, maxX, minY, maxY);
        } else {
            return null;
        }
    }

    /**
     * Runs once per frame. Any sprite whose buffers are not ready gets a preparation task, and
     * nothing is drawn until both the buffers and the clusterer exist. The visible set is rebuilt
     * only when needed; the stored points are then streamed to the sprite relative to the config's
     * SX/SY. Every Throwable is logged, so this method never throws.
     */
    @Override
    public final void draw(MapConfig config, float[] viewMatrix, float[] projectionMatrix) {
        try {
            if (!this.visible) {
                return;
            }

            if (this.executor == null) {
                LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
                TimeUnit unit = TimeUnit.SECONDS;
                NamedThreadFactory threadFactory = new NamedThreadFactory("MultiPointOverlay");
                // Because the work queue is unbounded, the pool never grows past its single core
                // thread, and tasks run one at a time.
                this.executor = new ThreadPoolExecutor(1, 2, 1L, unit, queue, threadFactory, new ThreadPoolExecutor.AbortPolicy());
            }

            Iterator<GlBitmapSprite> spriteIterator = this.renderers.iterator();

            while(spriteIterator.hasNext()) {
                final GlBitmapSprite sprite = spriteIterator.next();
                if (sprite != null && !sprite.isBuffersReady()) {
                    // If prepareBuffers throws, the id stays in pendingIds, so that sprite is not
                    // queued again.
                    final String spriteId = "" + sprite.hashCode();
                    if (!this.pendingIds.contains(spriteId)) {
                        this.pendingIds.add(spriteId);
                        this.executor.execute(new Runnable() {
                            @Override
                            public final void run() {
                                // Buffers may have become ready between queuing and running, so
                                // this checks again.
                                if (sprite.isBuffersReady()) {
                                    return;
                                } else {
                                    try {
                                        sprite.prepareBuffers();
                                        MultiPointOverlayDelegate.this.pendingIds.remove(spriteId);
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                        });
                    }
                }
            }

            if (this.renderers.size() <= 0) {
                return;
            }

            if (this.clusterer == null) {
                return;
            }

            if (config == null) {
                return;
            }

            float rotation = config.getSR();
            float tilt = config.getSC();
            // The visible set is rebuilt when the config reports a change ratio other than 1.0, or
            // when the set is empty. setAnchor clears the set to force a rebuild here.
            if (config.getChangeRatio() != 1.0D || this.visibleItems.size() == 0) {
                synchronized(this.visibleItems) {
                    if (config != null) {
                        Rect geoRect = config.getGeoRectangle().getRect();
                        if (this.clusterBounds == null) {
                            this.clusterBounds = new PixelBounds(geoRect.left, geoRect.right, geoRect.top, geoRect.bottom);
                        } else {
                            this.clusterBounds.set(geoRect.left, geoRect.right, geoRect.top, geoRect.bottom);
                        }
                    }

                    this.visibleItems.clear();
                    this.mapPerPixel = config.getMapPerPixelUnitLength();
                    this.drawWidth = this.icon.getWidth() * this.mapPerPixel;
                    this.drawHeight = this.icon.getHeight() * this.mapPerPixel;
                    float width = this.drawWidth;
                    float height = this.drawHeight;
                    // The distance passed to the clusterer grows with the icon's area in map
                    // units; for example 64 by 64 gives 16 × 4096 = 65536.
                    double clusterDistance = 16.0F * (width * height);
                    if (this.bounds == null) {
                        this.bounds = new PixelBounds(0, 1, 0, 1);
                    }

                    // extent of the rotated icon around the origin, used for hit testing
                    this.screenRect.set(0, 0, 0, 0);
                    IPoint origin = new IPoint();
                    float u = this.anchorU;
                    float v = this.anchorV;
                    Matrix.setIdentityM(this.mvpMatrix, 0);
                    // The corners are rotated by the negated map rotation about z, so the hit box
                    // follows the icon as the map turns.
                    Matrix.rotateM(this.mvpMatrix, 0, -rotation, 0.0F, 0.0F, 1.0F);
                    this.outVector[0] = 0.0F;
                    this.outVector[1] = 0.0F;
                    this.outVector[2] = 0.0F;
                    this.outVector[3] = 0.0F;
                    // The four corners, in order, are (-w·u, h·v), (w·(1-u), h·v), (w·(1-u),
                    // -h·(1-v)) and (-w·u, -h·(1-v)). Each result's y is negated when stored in
                    // the rect.
                    this.inVector[0] = -width * u;
                    this.inVector[1] = height * v;
                    this.inVector[2] = 0.0F;
                    this.inVector[3] = 1.0F;
                    Matrix.multiplyMV(this.outVector, 0, this.mvpMatrix, 0, this.inVector, 0);
                    // The rect starts at the first corner, and each union grows it, giving the
                    // axis-aligned box around all four rotated corners. With no rotation, 64×64
                    // and anchor 0.5 give (-32, 32, -32, 32).
                    this.screenRect.set((int)(origin.x + this.outVector[0]), (int)(origin.y - this.outVector[1]), (int)(origin.x + this.outVector[0]), (int)(origin.y - this.outVector[1]));
                    this.inVector[0] = width * (1.0F - u);
                    this.inVector[1] = height * v;
                    this.inVector[2] = 0.0F;
                    this.inVector[3] = 1.0F;
                    Matrix.multiplyMV(this.outVector, 0, this.mvpMatrix, 0, this.inVector, 0);
                    this.screenRect.union((int)(origin.x + this.outVector[0]), (int)(origin.y - this.outVector[1]));
                    this.inVector[0] = width * (1.0F - u);
                    this.inVector[1] = -height * (1.0F - v);
                    this.inVector[2] = 0.0F;
                    this.inVector[3] = 1.0F;
                    Matrix.multiplyMV(this.outVector, 0, this.mvpMatrix, 0, this.inVector, 0);
                    this.screenRect.union((int)(origin.x + this.outVector[0]), (int)(origin.y - this.outVector[1]));
                    this.inVector[0] = -width * u;
                    this.inVector[1] = -height * (1.0F - v);
                    this.inVector[2] = 0.0F;
                    this.inVector[3] = 1.0F;
                    Matrix.multiplyMV(this.outVector, 0, this.mvpMatrix, 0, this.inVector, 0);
                    this.screenRect.union((int)(origin.x + this.outVector[0]), (int)(origin.y - this.outVector[1]));
                    this.bounds.set(this.screenRect.left, this.screenRect.right, this.screenRect.top, this.screenRect.bottom);
                    // Fills visibleItems with the items the clusterer picks for the current geo
                    // rectangle.
                    this.clusterer.cluster(this.clusterBounds, this.visibleItems, clusterDistance);
                }
            }

            if (this.screenOrigin == null) {
                this.screenOrigin = new IPoint();
            }

            if (this.screenOrigin != null && config != null) {
                this.screenOrigin.x = (int)config.getSX();
                this.screenOrigin.y = (int)config.getSY();
            }

            GlBitmapSprite firstSprite = this.renderers.get(0);
            int count = 0;
            synchronized(this.visibleItems) {
                Iterator<MultiPointItem> itemIterator = this.visibleItems.iterator();

                while(itemIterator.hasNext()) {
                    MultiPointItem item = itemIterator.next();
                    Point itemPoint = item.getIPoint();
                    if (itemPoint != null) {
                        int dx = itemPoint.x - this.screenOrigin.x;
                        int dy = itemPoint.y - this.screenOrigin.y;
                        // While the sprite's buffers are not ready, every item is skipped and
                        // nothing is drawn.
                        if (firstSprite != null && firstSprite.isBuffersReady()) {
                            if (!firstSprite.hasShaderProvider() && this.host != null) {
                                firstSprite.setShaderProvider(this.host.getShaderProvider());
                            }

                            this.pointCoords[count * 3 + 0] = dx;
                            this.pointCoords[count * 3 + 1] = dy;
                            this.pointCoords[count * 3 + 2] = 0.0F;
                            ++count;
                            // flush a full batch
                            if (count >= GlBitmapSprite.quadCount) {
                                firstSprite.draw(viewMatrix, projectionMatrix, this.pointCoords, this.drawWidth, this.drawHeight, rotation, tilt, count);
                                count = 0;
                            }
                        }
                    }
                }
            }

            // Draws the remainder that did not fill a whole batch.
            if (count > 0) {
                firstSprite.draw(viewMatrix, projectionMatrix, this.pointCoords, this.drawWidth, this.drawHeight, rotation, tilt, count);
            }

        } catch (Throwable e) {
            ErrorReporter.logError(e, "MultiPointOverlayDelegate", "draw");
        }
    }

    @Override
    public final void addItem(MultiPointItem item) {
        this.notifyHostChanged();
    }

    /**
     * Replaces the stored items with a copy of the list; a null or empty list changes nothing and
     * sends no notification. Items that have a LatLng but no point are projected in place. Items
     * from later calls join those the clusterer already holds, and the clusterer's bounds stay as
     * computed from the first batch.
     */
    @Override
    public final void addItems(List<MultiPointItem> list) {
        try {
            if (list != null && list.size() != 0) {
                synchronized(this) {
                    if (this.items == null) {
                        this.items = new ArrayList<>();
                    }

                    this.items.clear();
                    this.items.addAll(list);
                    int size = this.items.size();

                    for(int i = 0; i < size; ++i) {
                        if (this.items == null) {
                            return;
                        }

                        MultiPointItem item = this.items.get(i);
                        if (item != null && item.getLatLng() != null && item.getIPoint() == null) {
                            IPoint point = new IPoint();
                            // Converts longitude and latitude into the map's integer projected
                            // coordinates, which computeBounds, the clusterer and draw work in.
                            MapProjection.lonlat2Geo(item.getLatLng().longitude, item.getLatLng().latitude, point);
                            item.setIPoint(point);
                        }
                    }

                    if (this.clusterer == null) {
                        PixelBounds itemsBounds = this.computeBounds();
                        if (itemsBounds != null) {
                            this.clusterer = new ItemClusterer(itemsBounds);
                        }
                    }

                    if (this.items != null) {
                        size = this.items.size();

                        for(int i = 0; i < size; ++i) {
                            MultiPointItem item = this.items.get(i);
                            if (item != null && item.getIPoint() != null && this.clusterer != null) {
                                this.clusterer.add(item);
                            }
                        }
                    }
                }

                // The host is notified outside the lock, once per non-empty call.
                this.notifyHostChanged();
            }
        } catch (Throwable e) {
            ErrorReporter.logError(e, "MultiPointOverlayDelegate", "addItems");
        }
    }

    /**
     * Runs the full teardown of remove first, then recycles the chosen icon, which may be the same
     * default marker remove has already recycled.
     */
    @Override
    public final void destroy(boolean removeFromHost) {
        this.remove(removeFromHost);
        if (this.icon != null) {
            this.icon.recycle();
        }

    }

    /**
     * The id is built lazily; the first instance to call this gets "MultiPointOverlay1", the next
     * "MultiPointOverlay2", and so on.
     */
    @Override
    public final String getId() throws RemoteException {
        if (this.overlayId == null) {
            ++idCounter;
            this.overlayId = "MultiPointOverlay" + idCounter;
        }

        return this.overlayId;
    }

    /**
     * Returns the topmost visible item whose icon box overlaps a square around the tapped point,
     * or null. It returns null when the overlay is hidden or before any items exist, and it uses
     * the visible set and bounds left by the last rebuild in draw.
     */
    @Override
    public final MultiPointItem onClick(IPoint point) {
        if (this.visible && this.clusterer != null) {
            if (this.hitBounds == null) {
                this.hitBounds = new PixelBounds(0, 1, 0, 1);
            }

            // The tap tolerance is 8 screen pixels in map units; at 2 units per pixel the radius
            // is 16, so the hit box is the point ±16.
            int radius = (int)(8.0F * this.mapPerPixel);
            this.hitBounds.set(point.x - radius, point.x + radius, point.y - radius, point.y + radius);
            synchronized(this.visibleItems) {
                // The scan runs backwards, so items later in the visible list, drawn on top, win
                // over earlier ones.
                for(int i = this.visibleItems.size() - 1; i >= 0; --i) {
                    MultiPointItem item = this.visibleItems.get(i);
                    Point itemPoint = item.getIPoint();
                    if (itemPoint != null) {
                        if (this.bounds == null) {
                            return null;
                        }

                        if (this.itemBounds == null) {
                            this.itemBounds = new PixelBounds(0, 1, 0, 1);
                        }

                        this.itemBounds.set(itemPoint.x + this.bounds.left, itemPoint.x + this.bounds.right, itemPoint.y + this.bounds.top, itemPoint.y + this.bounds.bottom);
                        if (this.itemBounds.intersects(this.hitBounds)) {
                            return item;
                        }
                    }
                }

                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Hides the overlay first, so a draw that runs during teardown returns at once. It then frees
     * items, the clusterer, the executor (interrupting any running preparation) and the sprites.
     * Afterwards host and quadVertices are null, so later notifications do nothing and setAnchor
     * only stores values. Any Throwable is swallowed.
     */
    @Override
    public final void remove(boolean removeFromHost) {
        this.visible = false;

        try {
            this.lastDrawnX = 0;
            this.lastDrawnY = 0;
            if (this.defaultIcon != null) {
                this.defaultIcon.recycle();
            }

            synchronized(this) {
                if (this.items != null) {
                    this.items.clear();
                    this.items = null;
                }
            }

            if (this.clusterer != null) {
                this.clusterer.clear();
                this.clusterer = null;
            }

            if (this.visibleItems != null) {
                this.visibleItems.clear();
            }

            if (this.executor != null) {
                this.executor.shutdownNow();
                this.executor = null;
            }

            if (this.pendingIds != null) {
                this.pendingIds.clear();
            }

            if (this.renderers != null) {
                Iterator<GlBitmapSprite> spriteIterator = this.renderers.iterator();

                while(spriteIterator.hasNext()) {
                    GlBitmapSprite sprite = spriteIterator.next();
                    if (sprite != null) {
                        sprite.release();
                    }
                }

                this.renderers.clear();
            }

            if (removeFromHost && this.host != null) {
                this.host.removeOverlay(this);
                this.host.notifyChanged();
            }

            this.host = null;
            this.quadVertices = null;
        } catch (Throwable ignored) {
        }

    }

    @Override
    public final void setAnchor(float u, float v) {
        // The sprite is rebuilt with vertex offsets for the new anchor, and the visible items are
        // cleared so that the next draw recomputes the hit box from the same anchor.
        this.anchorU = u;
        this.anchorV = v;
        // After remove, host and quadVertices are null, so only the anchor values are stored.
        if (this.quadVertices != null && this.host != null && this.renderers.size() > 0) {
            float[] vertices = this.quadVertices.clone();
            float offsetU = u - 0.5F;
            float offsetV = v - 0.5F;
            // Steps six floats per vertex and applies the same x and y offsets as the
            // constructor's eight index updates.
            for (int i = 0; i < vertices.length; i += 6) {
                vertices[i] += offsetU;
                vertices[i + 1] -= offsetV;
            }

            GlBitmapSprite sprite = new GlBitmapSprite(vertices);
            sprite.setShaderProvider(this.host.getShaderProvider());
            sprite.setBitmapDescriptor(this.icon);
            // The new sprite takes slot 0 before the old one is released, so draw never sees an
            // empty renderer list during the swap.
            GlBitmapSprite oldSprite = this.renderers.set(0, sprite);
            if (oldSprite != null) {
                oldSprite.release();
            }

            synchronized(this.visibleItems) {
                this.visibleItems.clear();
            }
        }

        this.notifyHostChanged();
    }

    /**
     * Notifies the host only when the flag actually changes; draw and onClick check the new value
     * from then on.
     */
    @Override
    public final void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.notifyHostChanged();
        }

        this.visible = visible;
    }
}
