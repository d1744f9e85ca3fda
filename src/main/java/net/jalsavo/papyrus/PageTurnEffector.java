/*
 * Provides two page-turn animations for a book view that keeps a window of cached page views,
 * looked up by offset from -cacheSize to +cacheSize around the current page. The slide effector
 * lays those views out side by side, shifted by the drag offset. The curl effector draws page
 * views into bitmaps on the UI thread and uploads them as OpenGL ES textures on the render thread
 * of a GLSurfaceView that it adds to the book view. It then draws a curled front page over a flat
 * back page, with a shadow strip between them. Each drag update recomputes vertex grids and
 * requests a single frame; volatile flags and the shared PapyrusBookViewV2.pageLocker coordinate
 * the two threads. Page views stay hidden behind the surface while it curls and are shown again
 * after the last frame is drawn.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.view.MotionEvent;
import android.view.View;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Contract for the slide and curl animations below; each method receives the book view and its
 * buffer of cached page views, looked up by offset from the current page.
 */
public interface PageTurnEffector {
    
    public void onInitialize(PapyrusBookViewV2 bookView, PageViewBuffer<View> pageViewBuffer);
    public void onFinalize(PapyrusBookViewV2 bookView, PageViewBuffer<View> pageViewBuffer);
    public boolean isProgressDrawing();
    public void onPageTurnPrefare(PapyrusBookViewV2 bookView, PageViewBuffer<View> pageViewBuffer);
    /**
     * curX is the horizontal drag offset in pixels; in both implementations a negative value moves
     * toward the previous page and is clamped to 0 on the first page.
     */
    public void onPageTurning(PapyrusBookViewV2 bookView, PageViewBuffer<View> pageViewBuffer, int curX, int curY);
    public void onPageTurnCompleted(PapyrusBookViewV2 bookView, PageViewBuffer<View> pageViewBuffer);
    public void setOption(int opt, int value);
    public void showPageView(boolean show);
    public void resetPageView(PapyrusBookViewV2 bookView, PageViewBuffer<View> pageViewBuffer);

    /**
     * Lets the GL renderer call back into its owner on the render thread: onSurfaceCreated from
     * every frame drawn while pageChanged is set, and onPageDrawCompleted from every frame drawn
     * while lastFrame is set.
     */
    interface OnPageRendererListener {

        public void onSurfaceCreated(GL10 gl, PageTurnCurlEffector.Page page, PageTurnCurlEffector.Page pageForBack);
        public void onPageDrawCompleted();
    }

    enum PAGE_EFF {
        SLIDE,
        CURL
    }

    /**
     * Moves the cached page views horizontally with the drag; it keeps no state, and every
     * callback other than onPageTurning and resetPageView is empty.
     */
    class PageTurnSlideEffector implements PageTurnEffector {
    
        @Override
        public void onInitialize(PapyrusBookViewV2 bookView, PageViewBuffer<View> pageViewBuffer) {
    
        }
    
        @Override
        public void onFinalize(PapyrusBookViewV2 bookView, PageViewBuffer<View> pageViewBuffer) {
    
        }
    
        @Override
        public boolean isProgressDrawing() {
            // Layout happens synchronously inside the call, so a frame is never pending.
            return false;
        }
    
        @Override
        public void onPageTurnPrefare(PapyrusBookViewV2 bookView, PageViewBuffer<View> pageViewBuffer) {
    
        }
    
        @Override
        public void onPageTurning(PapyrusBookViewV2 bookView, PageViewBuffer<View> pageViewBuffer, int curX, int curY) {
            // Pages keep their size and are placed in one row that starts at -(w + curX), each one
            // w to the right of the last. For example, with w 1080, cacheSize 1 and curX -200,
            // views -1, 0 and 1 get left edges -880, 200 and 1280, so a negative offset slides the
            // previous page in from the left.
            int w = bookView.getWidth();
            int h = bookView.getHeight();
            int cacheSize = bookView.getCacheSize();
            int curPage = bookView.getCurPage();

            // The first page has no previous page and the last page has no next one, so a drag in
            // that direction leaves the row at rest.
            if ( curPage == 0 && curX < 0 ) {
                curX = 0;
            }

            if ( curPage == bookView.getTotalPages() - 1 && curX > 0 ) {
                curX = 0;
            }

            int l = -(w + curX);
            int t = 0;
            int r = l + w;
            int b = t + h;

            for ( int i=cacheSize * -1; i <= cacheSize; i++ ) {
                View childView = pageViewBuffer.getView(i);
                if ( childView != null ) {
                    if ( childView instanceof PapyrusTouchListener) {
                        PapyrusTouchListener listener = (PapyrusTouchListener)childView;
                        listener.onNotifyReloadProperty();
                    }
                    childView.layout(l, t, r, b);
                }
                // The slot advances even when a view is missing, so each offset keeps its own
                // column.
                l += w;
                r += w;
            }
        }
    
        @Override
        public void onPageTurnCompleted(PapyrusBookViewV2 bookView, PageViewBuffer<View> pageViewBuffer) {
    
        }
    
        @Override
        public void setOption(int opt, int value) {
    
        }
    
        @Override
        public void showPageView(boolean show) {
    
        }
    
        @Override
        public void resetPageView(PapyrusBookViewV2 bookView, PageViewBuffer<View> pageViewBuffer) {
            // Builds the same row as onPageTurning with no drag offset. With cacheSize 1 and w
            // 1080, views -1, 0 and 1 land at left edges -1080, 0 and 1080, so only the current
            // page lies inside the book view.
            int w = bookView.getWidth();
            int h = bookView.getHeight();
            int cacheSize = bookView.getCacheSize();

            int l = -w;
            int t = 0;
            int r = l + w;
            int b = t + h;

            for ( int i=cacheSize * -1; i <= cacheSize; i++ ) {
                View childView = pageViewBuffer.getView(i);

                if ( childView != null ) {
                    if ( childView instanceof PapyrusTouchListener) {
                        PapyrusTouchListener listener = (PapyrusTouchListener)childView;
                        listener.onNotifyReloadProperty();
                    }

                    childView.layout(l, t, r, b);
                }

                l += w;
                r += w;
            }

        }
    }

    /**
     * Renders the curl through the fixed-function GL10 API on a GLSurfaceView that is created on
     * first use and kept for later turns. It is also the renderer's listener, so texture uploads
     * and end-of-turn handling run through its own callbacks.
     */
    class PageTurnCurlEffector implements PageTurnEffector, PageTurnEffector.OnPageRendererListener {

        private GLSurfaceView glSurface;
        private PageRenderer renderer;
        /**
         * bitmap and bitmapForBack are the snapshots that texture the front and back pages. They
         * point at bitmapPage and bitmapPageForBack, which getBitmapFromView creates once and
         * onFinalize recycles.
         */
        private Bitmap bitmap;
        private Bitmap bitmapForBack;
        private Bitmap bitmapPage;
        private Bitmap bitmapPageForBack;
    
        private PapyrusBookViewV2 bookView;
        private PageViewBuffer<View> pageViewBuffer;
        /**
         * These flags are written on the UI thread and read on the GL thread. pageChanged asks the
         * next frame to upload textures, and freeze draws the front page alone. lastFrame marks a
         * frame that ends the turn, and inprogressDrawing stays true from a render request until
         * onDrawFrame finishes.
         */
        private volatile boolean pageChanged = true;
        private volatile boolean freeze = false;
        private volatile boolean firstTime = true;
        /**
         * True when turning toward the next page; it chooses which cached views are snapshotted
         * and whether the drag offset is shifted by the width.
         */
        private volatile boolean directionForNext;
        private volatile boolean lastFrame = false;
        private volatile boolean inprogressDrawing = false;
        private volatile boolean forResetPageView = false;
    
        /**
         * Option key for setOption; a nonzero value also bends the page along the vertical drag
         * position.
         */
        public static final int OPT_USE_YCURL = 0;
        private boolean useYCurl = false;
    
        public PageTurnCurlEffector() {
        }
    
        /**
         * Draws one curl frame on the GL thread; page, pageForBack and shadow hold geometry that
         * the effector rewrites on the UI thread before each requestRender.
         */
        public class PageRenderer implements GLSurfaceView.Renderer {
    
            private final static int SS_SUNLIGHT = GL10.GL_LIGHT1;

            public Rectangle shadow;
            private OnPageRendererListener onPageRendererListener;
            public Page page;
            public Page pageForBack;
            private Context context;
    
            /**
             * pageForBack is a PageForBack, so its grid stays flat while the grid of page curls.
             */
            public PageRenderer(Context context, OnPageRendererListener onPageRendererListener) {
                this.context = context;
                page = new Page();
                shadow = new Rectangle();
                pageForBack = new PageForBack();

                this.onPageRendererListener = onPageRendererListener;
            }
    
            private FloatBuffer makeFloatBuffer(float[] array) {
                ByteBuffer byteBuffer = ByteBuffer.allocate(array.length * 4);
                byteBuffer.order(ByteOrder.nativeOrder());
                FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
                floatBuffer.put(array);
                floatBuffer.position(0);
                return floatBuffer;
            }
    
    
            private void initLighting(GL10 gl) {
                /* Enable lighting */
                gl.glEnable(GL10.GL_LIGHTING);
                /* Turn on SS_SUNLIGHT */
                gl.glEnable(SS_SUNLIGHT);
    
                /* Position the light */
                float[] ambientSunlight = { 0.0f, 0.0f, 10.0f, 1.0f };
                gl.glLightfv(SS_SUNLIGHT, GL10.GL_POSITION, ambientSunlight, 0);
    
                /* Setup the diffuse light */
                float[] diffuseSunlight = { 1.0f, 1.0f, 1.0f, 1.0f };
                gl.glLightfv(SS_SUNLIGHT, GL10.GL_DIFFUSE, diffuseSunlight, 0);
    
                /* Setup the spot direction and cutoff */
                float[] sunPosition = { 0.0f, 0.0f, -1.0f };
                gl.glLightfv(SS_SUNLIGHT, GL10.GL_SPOT_DIRECTION, sunPosition, 0);
                gl.glLightf(SS_SUNLIGHT, GL10.GL_SPOT_CUTOFF, 30.0f);
    
                /* Setup the Light Ambient Component */
                float[] ambientValues = { 0.0f, 1.0f, 1.0f, 1.0f };
                gl.glLightfv(SS_SUNLIGHT, GL10.GL_AMBIENT, ambientValues, 0);
            }
        
    
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // Stores the GL handle on both pages; loadGLTexture does nothing until this has
                // run.
                page.setGl(gl);
                pageForBack.setGl(gl);
                gl.glEnable(GL10.GL_TEXTURE_2D);
                gl.glShadeModel(GL10.GL_SMOOTH);
                gl.glClearColor(0f, 0f, 0f, 0.5f);
                gl.glClearDepthf(1.0f);
                gl.glEnable(GL10.GL_DEPTH_TEST);
                // LEQUAL lets a later draw at equal depth win, so the shadow drawn at the back
                // page's depth of -0.0002 still shows over it.
                gl.glDepthFunc(GL10.GL_LEQUAL);
                gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
            }
    
            @Override
            public void onDrawFrame(GL10 gl) {
                // Holding pageLocker stops loadBitmap on the UI thread from redrawing the bitmaps
                // while textures are uploaded from them.
                synchronized (PapyrusBookViewV2.pageLocker) {
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
                    gl.glLoadIdentity();
                    // Both page grids span 0 to 1 in x and y, so the second shift centres them on
                    // the view axis, two units from the eye.
                    gl.glTranslatef(0, 0, -2);
                    gl.glTranslatef(-0.5f, -0.5f, 0);
                    
                    // The upload must run on this thread because it owns the GL context; the
                    // listener clears pageChanged once it has uploaded.
                    if ( pageChanged ) {
                        if ( onPageRendererListener != null ) {
                            onPageRendererListener.onSurfaceCreated(gl, page, pageForBack);
                        }
                    }
    
                    // When frozen at the first or last page, only the flat front page is drawn.
                    if ( freeze == false ) {
                        pageForBack.draw(gl);
                        shadow.draw(gl, page.curlCirclePositionX);
                    }
                    
                    page.draw(gl);
                    
                    // A last frame hands control back so the real page view can be shown over the
                    // surface again.
                    if ( lastFrame ) {
                        if ( onPageRendererListener != null ) {
                            onPageRendererListener.onPageDrawCompleted();
                        }
                    }
    
                    // Cleared after every frame: onPageTurning ignores drag updates until this is
                    // false, and onPageTurnCompleted polls it.
                    inprogressDrawing = false;
                }
            }
    
            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                if(height == 0) height = 1;
    
                gl.glViewport(0, 0, width, height);
    
                gl.glMatrixMode(GL10.GL_PROJECTION);
                gl.glLoadIdentity();
                // The aspect ratio is fixed at 1.0, so the unit-square pages are stretched to
                // whatever viewport size is set.
                GLU.gluPerspective(gl, 28.08f, 1.0f, 0.1f, 100f);
    
                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glLoadIdentity();
            }
        }
    
    
        /**
         * Shadow strip drawn over the back page. Its left two corners are 90% opaque black and its
         * right two are fully transparent, so blending fades it toward the right.
         */
        public class Rectangle {
            private FloatBuffer vertexBuffer;
            private FloatBuffer colorBuffer;
            private ShortBuffer indexBuffer;
            private ByteBuffer vbb;
    
            /**
             * The two triangles 0-1-2 and 0-2-3 wind counter-clockwise as seen from the eye, so
             * the back-face culling in draw keeps them.
             */
            private short[] indices = { 0, 1, 2, 0, 2, 3 };
    
            private float colors[] = {
                    0.00f, 0.00f, 0.00f, 0.90f,
                    0.00f, 0.00f, 0.00f, 0.90f,
                    0.00f, 0.00f, 0.00f, 0.00f,
                    0.00f, 0.00f, 0.00f, 0.00f
            };
    
            public Rectangle() {
                // Holds four vertices of three floats each; calculateVerticesCoords fills it and
                // must run before draw.
                vbb = ByteBuffer.allocateDirect(4 * 3 * 4); // a float has 4 bytes so we allocate for each coordinate 4 bytes
    
                ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2); // a short has 2 bytes so we allocate for each coordinate 2 bytes
                ibb.order(ByteOrder.nativeOrder());
                indexBuffer = ibb.asShortBuffer();
                indexBuffer.put(indices);
                indexBuffer.position(0);
    
                ByteBuffer cbb = ByteBuffer.allocateDirect(colors.length * 4); // a float has 4 bytes so we allocate for each coordinate 4 bytes
                cbb.order(ByteOrder.nativeOrder());
                colorBuffer = cbb.asFloatBuffer();
                colorBuffer.put(colors);
                colorBuffer.position(0);
    
                vbb.order(ByteOrder.nativeOrder());
                vertexBuffer = vbb.asFloatBuffer();
            }
    
            public void calculateVerticesCoords(float curlCirclePositionX, float curlCirclePositionY) {
                // div is the curl amount: the position itself when non-negative, otherwise 1 minus
                // the position, scaled by 0.65. Page uses the same formula, so the shadow tracks
                // the curl.
                float div = ((curlCirclePositionX >= 0) ? curlCirclePositionX : 1 - curlCirclePositionX) * 0.65f;
                float divY = curlCirclePositionX == 0 ? 0 : curlCirclePositionY;

                float multiplier = (div + divY) * 0.5f;
                float multiplier2 = (-div + divY) * 0.3f;

                float frequency = 1;
                float gain = 0.33f;
                // Lifts the top edge with the curl. At position 0.3 and y 0, div is 0.195 and
                // multiplier3 is sin(0.0975) × 0.33 ≈ 0.032, so the strip's top sits at y ≈ 1.032.
                float multiplier3 = frequency * (float)Math.sin(multiplier) * gain;
                float multiplier4 = 0;

                // Only with the vertical-curl option does the bottom edge move as well.
                if ( useYCurl ) {
                    multiplier4 = frequency * (float)Math.sin(multiplier2) * gain;
                }

                // Both edges slide left by the cube of the position. At 0.3 the strip spans x
                // 0.673 to 0.973; at 0 it spans 0.7 to 1, the right end of the page grid.
                float x1 = 0.7f - curlCirclePositionX * curlCirclePositionX * curlCirclePositionX;
                float x2 = 0.7f - curlCirclePositionX * curlCirclePositionX * curlCirclePositionX;
                float x3 = 1 - curlCirclePositionX * curlCirclePositionX * curlCirclePositionX;
                float x4 = x3;

                // Every corner sits at the back page's depth, so the shadow lies on the back page
                // rather than on the curled front page.
                float coords[] = {
                        x1, 1f + multiplier3, -0.0002f,
                        x2, multiplier4, -0.0002f,
                        x3, multiplier4, -0.0002f,
                        x4, 1f + multiplier3, -0.0002f
                };
    
                // clear resets position and limit before the put; position(0) then lets
                // glVertexPointer read from the start.
                vertexBuffer.clear();
                vertexBuffer.put(coords);
                vertexBuffer.position(0);
            }
    
            public void draw(GL10 gl, float curlCirclePosition) {
                // Blending and culling are turned on only for this draw and off again afterwards,
                // so the textured pages are drawn without them.
                gl.glEnable(GL10.GL_BLEND);
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                gl.glFrontFace(GL10.GL_CCW);
    
                gl.glEnable(GL10.GL_CULL_FACE);
                gl.glCullFace(GL10.GL_BACK);
    
                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
    
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
                gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
    
                gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
    
                gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    
                gl.glDisable(GL10.GL_CULL_FACE);
                gl.glDisable(GL10.GL_BLEND);
            }
        }
    
        /**
         * Front page as a 26 × 26 vertex grid over the unit square, textured with one page
         * snapshot; PageCurlEquation supplies its z values and bends the sheet as the curl
         * position grows.
         */
        public class Page {
            public final int GRID = 25;
    
            /**
             * GRID 25 gives 676 vertices and 3750 indices, so every vertex index fits in a short.
             */
            protected float[] vertices = new float[(GRID + 1) * (GRID + 1) * 3];
            private float[] texture = new float[(GRID + 1) * (GRID + 1) * 2];
            private short[] indices = new short[GRID * GRID * 6];
    
            private FloatBuffer textureBuffer;
            private ShortBuffer indexBuffer;
            protected FloatBuffer vertexBuffer;
            protected ByteBuffer byteBuf;
            protected int[] textures = new int[1];
    
            /**
             * The drag offset as a fraction of view width, written on the UI thread; 0 means flat.
             * The vertex calculations read it, and so does each frame when drawing the shadow.
             */
            public volatile float curlCirclePositionX = 0;
            public volatile float curlCirclePositionY = 0;
    
            protected PageCurlEquation curlEq = new PageCurlEquation();
            protected PageCurlParam curlParam = new PageCurlParam();
            protected GL10 mGl;
    
            public Page() {
                // The vertex buffer must exist before calculateVerticesCoords copies into it; the
                // texture and index arrays are filled before they are copied into their own
                // buffers.
                byteBuf = ByteBuffer.allocateDirect(4 * vertices.length);
                byteBuf.order(ByteOrder.nativeOrder());
                vertexBuffer = byteBuf.asFloatBuffer();
    
                calculateVerticesCoords();
                calculateFacesCoords();
                calculateTextureCoords();
    
                ByteBuffer byteBuf2 = ByteBuffer.allocateDirect(4 * texture.length);
                byteBuf2.order(ByteOrder.nativeOrder());
                textureBuffer = byteBuf2.asFloatBuffer();
                textureBuffer.put(texture);
                textureBuffer.position(0);
    
                byteBuf2 = ByteBuffer.allocateDirect(4 * indices.length);
                byteBuf2.order(ByteOrder.nativeOrder());
                indexBuffer = byteBuf2.asShortBuffer();
                indexBuffer.put(indices);
                indexBuffer.position(0);
            }
    
            public void setGl(GL10 gl) {
                mGl = gl;
            }
    
            public void calculateVerticesCoords() {
                // At position 0, div is 0 and gain becomes 0, which makes PageCurlEquation's
                // numerator equal its denominator; every z is then 0 and the page is flat. At
                // position 0.3, div is 0.195, giving gain 0.585, bandwidth 2.305 and frequency
                // 0.495.
                float div = ((curlCirclePositionX >= 0) ? curlCirclePositionX : 1 - curlCirclePositionX) * 0.65f;
                // the vertical position only counts once the page is curled
                float divY = (div == 0) ? 0 : curlCirclePositionY;
                // multiplier is used only when useYCurl is set.
                float multiplier = (div + divY) * 0.5f;
    
                for ( int y = 0; y <= GRID; y++ ) {
                    // The curl parameters are set per row because the vertical-curl option adds a
                    // term to the frequency that grows with y.
                    curlParam.gain = div * 3f;
                    curlParam.bandwidth = 2.5f - div;
                    curlParam.frequency = div + 0.3f + (useYCurl ? (float)Math.sin(multiplier) * (float)((double)y / (double)GRID) * 0.33f : 0);
                    curlEq.recalc(curlParam);

                    for ( int x = 0; x <= GRID; x++ ) {
                        // The curl sample point moves left by 0.95 × div², so the bend shifts
                        // across the sheet faster than the sheet itself slides.
                        float xPosCurved = 0.05f + (float)((double)x / (double)GRID - div * div * 0.95f);
                        float curlFactor = curlEq.getValue(xPosCurved);
                        int index = (y * (GRID + 1) + x) * 3;
                        // x slides left by div, so at position 0.3 the grid spans x -0.195 to
                        // 0.805.
                        vertices[index + 0] = (float)((double)x / (double)GRID - div);
                        vertices[index + 2] = curlFactor;
    
                        // Without the option, y is just the row fraction; with it, each row rises
                        // toward the right edge by up to sin(multiplier) × 0.33.
                        vertices[index + 1] = (float)(useYCurl ? ((float)Math.sin(multiplier) * (float)((double)x / (double)GRID)) * 0.33f : 0) + (float)((double)y / (double)GRID);
                    }
                }
    
                vertexBuffer.clear();
                vertexBuffer.put(vertices);
                vertexBuffer.position(0);
            }
    
            private void calculateFacesCoords() {
                int NORMAL = 1;
    
                // Each grid cell becomes two triangles; the cell at y 0, x 0 gives vertices 0, 1,
                // 26 and 1, 27, 26.
                for ( int y = 0; y < GRID; y++ ) {
                    for ( int x = 0; x < GRID; x++ ) {
                        int index = ((y * (GRID)) + x) * 6;
                        indices[index + 0] = (short) ((y * (GRID + 1)) + x);
                        indices[index + 1] = (short) ((y * (GRID + 1)) + x + NORMAL);
                        indices[index + 2] = (short) (((y + 1) * (GRID + 1)) + x);
    
                        indices[index + 0 + 3] = (short) ((y * (GRID + 1)) + x + NORMAL);
                        indices[index + 1 + 3] = (short) (((y + 1) * (GRID + 1)) + x + NORMAL);
                        indices[index + 2 + 3] = (short) (((y + 1) * (GRID + 1)) + x);
    
                    }
                }
            }
    
            private void calculateTextureCoords() {
                for ( int y = 0; y <= GRID; y++ ) {
                    for ( int x = 0; x <= GRID; x++ ) {
                        int index = (y * (GRID + 1) + x) * 2;
                        texture[index + 0] = x / (float) GRID;
                        // v is flipped so that the bottom grid row samples the last bitmap row,
                        // because bitmap rows start at the top.
                        texture[index + 1] = 1 - y / (float) GRID;
                    }
                }
            }
    
            public void draw(GL10 gl) {
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
    
                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    
                gl.glFrontFace(GL10.GL_CCW);
    
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
                gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
                gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
    
                gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            }
    
            /**
             * Must run on the GL thread after setGl, or nothing is uploaded. The previous texture
             * name is deleted first so repeated turns do not pile up textures; then a new name is
             * generated and the bitmap is copied into level 0.
             */
            public void loadGLTexture(Bitmap bitmap) {
                if ( mGl != null ) {
                    mGl.glDeleteTextures(1, textures, 0);
                    mGl.glFlush();
    
                    // ask OpenGL ES to generate one texture name and place it in textures[0]
                    mGl.glGenTextures(1, textures, 0);
                    // tell OpenGL ES to bind (e.g. use) the texture named textures[0];
                    mGl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
    
                    mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
                    mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                    // Clamping keeps the grid border from sampling the opposite side of the image.
                    mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                    mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
    
                    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
                }
            }
        }
    
        /**
         * Back page, lying flat just behind the front page. Page's constructor calls
         * calculateVerticesCoords, which dispatches to this override, so the grid is flat from the
         * start.
         */
        public class PageForBack extends Page {
    
            public PageForBack() {
            }
    
            @Override
            public void calculateVerticesCoords() {
    
                for ( int y = 0; y <= GRID; y++ ) {
                    float div = -curlCirclePositionX;
    
                    for ( int x = 0; x <= GRID; x++ ) {
                        int index = (y * (GRID + 1) + x) * 3;
                        vertices[index + 0] = (float)((double)x / (double)GRID);
                        // The small negative z keeps this page behind the flat parts of the front
                        // page at z 0, so the depth test shows the front page wherever they
                        // overlap.
                        vertices[index + 2] = -0.0002f;
    
                        vertices[index + 1] = (float)((double)y / (double)GRID);
                    }
                }
    
                vertexBuffer.clear();
                vertexBuffer.put(vertices);
                vertexBuffer.position(0);
            }
        }
    
    
        /**
         * Turns curl parameters into a z offset. recalc derives the coefficients a1 to b2 from
         * frequency, bandwidth and gain. getValue evaluates 10 × log10 of a ratio of two
         * polynomials in phi, in the form of a second-order filter's response in decibels.
         */
        public class PageCurlEquation {
    
            private static final int Fs = 882000;
            private static final float M_PI = 3.1415925f;
            public static final int multiply = 4;
    
            public double f0, BW, G, A; //user variables
            public double Q, w0, alpha; //intermediate variables
            public double a0, a1, a2, b0, b1, b2;
    
            public void recalc(PageCurlParam param) {
                f0 = param.frequency;
                BW = param.bandwidth;
                G = param.gain;
    
                // With gain 0, A is 1, b0 becomes 1 and b1 and b2 equal a1 and a2; this is why
                // getValue then returns 0.
                Q = Math.sqrt(Math.pow(2, BW)) / (Math.pow(2, BW) - 1);
                A = Math.pow(10, G / 40);
                w0 = (2 * M_PI * f0) / Fs;
                alpha = Math.sin(w0) / (2.0 * Q);
    
                // a0 stays undivided while the other five coefficients are divided by it, so the
                // denominator in getValue uses an implicit leading 1.
                a0 = (1 + (alpha / A));
                a1 = (-2 * Math.cos(w0)) / a0;
                a2 = (1 - (alpha / A)) / a0;
                b0 = (1 + (alpha * A)) / a0;
                b1 = (-2 * Math.cos(w0)) / a0;
                b2 = (1 - (alpha * A)) / a0;
            }
    
            public float getValue(float x) {
                float phi, value;
                float numerator, denominator;
    
                // phi is multiply × sin²(πx / Fs), built from x in the same way w0 is built from
                // f0.
                phi = (float) (multiply * Math.pow(Math.sin((float)((2 * M_PI * x) / (double) Fs) / 2.0), 2.0));
    
                numerator = (float) Math.log10(Math.pow(b0 + b1 + b2, 2.0) + (((b0 * b2 * phi) - ((b1 * (b0 + b2)) + (4 * b0 * b2))) * phi));
                denominator = (float) Math.log10(Math.pow(1 + a1 + a2, 2.0) + (((1 * a2 * phi) - ((a1 * (1 + a2)) + (4 * a2))) * phi));
    
                value = 10 * (numerator - denominator);
    
                return value;
            }
        }
    
        /**
         * Inputs to PageCurlEquation.recalc, refilled by Page for each grid row.
         */
        public class PageCurlParam {
            public float frequency;
            public float bandwidth;
            public float gain;
        }
    
    
        /**
         * Draws a view into a reusable ARGB bitmap of the view's size, with one bitmap for the
         * front page and one for the back. Each is created on first use and kept until onFinalize,
         * keeping the size it was created with. The result is null when the view has no size yet
         * or drawing throws.
         */
        public Bitmap getBitmapFromView(View view, boolean isPage) {
            Bitmap returnedBitmap = null;
    
            try {
                int w = view.getWidth();
                int h = view.getHeight();
    
                if (w > 0 && h > 0) {
                    //Define a bitmap with the same size as the view
                    if ( isPage ) {
                        if (bitmapPage == null) {
                            bitmapPage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        }
    
                        returnedBitmap = bitmapPage;
                    } else {
                        if (bitmapPageForBack == null) {
                            bitmapPageForBack = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        }
    
                        returnedBitmap = bitmapPageForBack;
                    }
    
                    //Bind a canvas to it
                    Canvas canvas = new Canvas(returnedBitmap);
    
                    // draw the view on the canvas
                    view.draw(canvas);
                }
            } catch ( Exception e ) {
                e.printStackTrace();
                return null;
            }

            return returnedBitmap;
        }
    
        @Override
        public void onPageDrawCompleted() {
            if ( lastFrame ) {
                bookView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPageView(true);
                    }
                }, 30);
            }
        }
    
    
        @Override
        public void showPageView(boolean show) {
            // Hides every cached page view, then either raises page 0 over the GL surface and
            // makes it visible, or raises the surface over the hidden pages. getView(0) must not
            // be null.
            int cacheSize = bookView.getCacheSize();
    
            for ( int i=cacheSize * -1; i <= cacheSize; i++ ) {
                View childView = pageViewBuffer.getView(i);
                if ( childView != null ) {
                    childView.setVisibility(View.INVISIBLE);
                }
            }
    
            if ( show ) {
                pageViewBuffer.getView(0).bringToFront();
                pageViewBuffer.getView(0).setVisibility(View.VISIBLE);
            } else {
                glSurface.bringToFront();
            }
        }
    
    
        @Override
        public void resetPageView(PapyrusBookViewV2 bookView, PageViewBuffer<View> pageViewBuffer) {
            // Lays the pages out at rest like the slide effector, then renders one flat frame of
            // the current and next page as a last frame. That frame uploads textures and posts
            // showPageView(false); onPageDrawCompleted then posts showPageView(true). Both are
            // posted 30 ms out in that order, so the real page view ends up on top.
            int w = bookView.getWidth();
            int h = bookView.getHeight();
            int cacheSize = bookView.getCacheSize();
    
            int l = -w;
            int t = 0;
            int r = l + w;
            int b = t + h;
    
            for ( int i=cacheSize * -1; i <= cacheSize; i++ ) {
                View childView = pageViewBuffer.getView(i);
                if ( childView != null ) {
                    if ( childView instanceof PapyrusTouchListener) {
                        PapyrusTouchListener listener = (PapyrusTouchListener)childView;
                        listener.onNotifyReloadProperty();
                    }
                    childView.layout(l, t, r, b);
                }
                l += w;
                r += w;
            }
    
            this.bookView = bookView;
            this.pageViewBuffer = pageViewBuffer;
            
    
            // The surface is created once and reused; RENDERMODE_WHEN_DIRTY draws frames only on
            // requestRender.
            if ( glSurface == null ) {
                glSurface = new GLSurfaceView(bookView.getContext());
                glSurface.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });
    
                renderer = new PageRenderer(bookView.getContext(), this);
                glSurface.setRenderer(renderer);
                glSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    
                bookView.addView(glSurface);
                glSurface.layout(0, 0, w, h);
                glSurface.setVisibility(View.VISIBLE);
            }
            
    
            if ( renderer != null ) {
                // Zero over the size is 0, so the page is flat and the shadow spans x 0.7 to 1.
                renderer.page.curlCirclePositionX = (float)((double)0 / (double) w);
                renderer.page.curlCirclePositionY = (float)((double)0 / (double) h);
    
                renderer.page.calculateVerticesCoords();
                renderer.pageForBack.calculateVerticesCoords();
                renderer.shadow.calculateVerticesCoords(renderer.page.curlCirclePositionX, renderer.page.curlCirclePositionY);
            }
            
    
            // Forcing the next direction makes loadBitmap snapshot views 0 and 1 for the front and
            // back pages.
            directionForNext = true;
            pageChanged = true;
            loadBitmap();
    
            lastFrame = true;
            // Set before requestRender, so isProgressDrawing reports the pending frame and
            // onPageTurning ignores drag updates until the frame is drawn.
            inprogressDrawing = true;
            forResetPageView = true;
            glSurface.requestRender();
        }
    
        // PageTurnEffector interfaces
        @Override
        public void onInitialize(PapyrusBookViewV2 bookView, PageViewBuffer<View> pageViewBuffer) {
    
        }
    
        @Override
        public void onFinalize(PapyrusBookViewV2 bookView, PageViewBuffer<View> pageViewBuffer) {
            // Recycles the reusable snapshot bitmaps; getBitmapFromView creates new ones on its
            // next call.
            if ( bitmapPage != null ) bitmapPage.recycle();
            bitmapPage = null;
    
            if ( bitmapPageForBack != null ) bitmapPageForBack.recycle();
            bitmapPageForBack = null;
        }
    
        @Override
        public boolean isProgressDrawing() {
            return inprogressDrawing;
        }
    
        @Override
        public void onSurfaceCreated(GL10 gl, Page page, Page pageForBack) {
            // Called from onDrawFrame on the GL thread. It uploads the snapshots, clears the flag
            // so later frames skip the upload, and posts showPageView(false) so the surface covers
            // the page views 30 ms later.
            if ( pageChanged ) {
                loadTexture(page, pageForBack);
                pageChanged = false;
    
                bookView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPageView(false);
                    }
                }, 30);
            }
        }
    
    
        /**
         * Next turn: the current page is the front and the next page is the back. Previous turn:
         * the previous page is the front and the current page is the back. The cached views must
         * be PapyrusPageView for the casts to succeed.
         */
        private void loadBitmap() {
            synchronized ( PapyrusBookViewV2.pageLocker ) {
                if ( directionForNext ) {
                    bitmap = getBitmapFromView((PapyrusPageView) pageViewBuffer.getView(0), true);
                    bitmapForBack = getBitmapFromView((PapyrusPageView) pageViewBuffer.getView(1), false);
                } else {
                    bitmap = getBitmapFromView((PapyrusPageView) pageViewBuffer.getView(-1), true);
                    bitmapForBack = getBitmapFromView((PapyrusPageView) pageViewBuffer.getView(0), false);
                }
            }
        }
    
    
        /**
         * A null snapshot leaves that page's previous texture in place.
         */
        private void loadTexture(Page page, Page pageForBack) {
            if ( directionForNext ) {
                if ( bitmap != null ) {
                    page.loadGLTexture(bitmap);
                }
                if ( bitmapForBack != null ) {
                    pageForBack.loadGLTexture(bitmapForBack);
                }
            } else {
                if ( bitmap != null ) {
                    page.loadGLTexture(bitmap);
                }
                if ( bitmapForBack != null ) {
                    pageForBack.loadGLTexture(bitmapForBack);
                }
            }
        }
    
        @Override
        public void onPageTurnPrefare(PapyrusBookViewV2 bookView, PageViewBuffer<View> pageViewBuffer) {
            // Resets the per-turn flags so the first onPageTurning picks the direction and reloads
            // textures. It then places every cached view at full size at the origin, and clears
            // inprogressDrawing so the next drag update is accepted.
            lastFrame = false;
            firstTime = true;
            forResetPageView = false;
    
            this.bookView = bookView;
            this.pageViewBuffer = pageViewBuffer;
    
            // Creates the surface lazily in the same way as resetPageView.
            if ( glSurface == null ) {
                glSurface = new GLSurfaceView(bookView.getContext());
                glSurface.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });
    
                renderer = new PageRenderer(bookView.getContext(), this);
                glSurface.setRenderer(renderer);
                glSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    
                bookView.addView(glSurface);
                int w = bookView.getWidth();
                int h = bookView.getHeight();
                glSurface.layout(0, 0, w, h);
                glSurface.setVisibility(View.VISIBLE);
            }
    
            {
                int w = bookView.getWidth();
                int h = bookView.getHeight();
                int cacheSize = bookView.getCacheSize();

                int l = 0;
                int t = 0;
                int r = l + w;
                int b = t + h;

                // all cached pages are stacked at the same position behind the GL surface
                for ( int i=cacheSize * -1; i <= cacheSize; i++ ) {
                    View childView = pageViewBuffer.getView(i);
                    if ( childView != null ) {
                        if ( childView instanceof PapyrusTouchListener) {
                            PapyrusTouchListener listener = (PapyrusTouchListener)childView;
                            listener.onNotifyReloadProperty();
                        }
                        childView.layout(l, t, r, b);
                    }
                }
            }

    
            if ( renderer != null ) {
                // Flat start position; the vertices are recomputed on the first drag update.
                renderer.page.curlCirclePositionX = 0;
                renderer.page.curlCirclePositionY = 0;
            }
            inprogressDrawing = false;
        }
    
        @Override
        public void onPageTurning(PapyrusBookViewV2 bookView, PageViewBuffer<View> pageViewBuffer, int curX, int curY) {
            // Drops the update while a frame is pending or the turn is ending, so at most one
            // render is queued and the drawing jumps to the latest drag position.
            if ( inprogressDrawing == false && lastFrame == false ) {
                if ( pageViewBuffer.getCurPage() == 0 && curX < 0 ) {
                    curX = 0;
                }
    
                inprogressDrawing = true;
                int w = bookView.getWidth();
                int h = bookView.getHeight();
                int curPage = bookView.getCurPage();
    
                // 첫 페이지 진입 시
                if ( firstTime ) {
                    firstTime = false;
    
                    // The sign of the first offset fixes the turn's direction; 0 counts as next.
                    directionForNext = (curX >= 0); // next or prev
                    pageChanged = true;
                }
    
    
                // freeze is recomputed on every update and is set only while dragging past the
                // first or last page.
                freeze = false;
    
                if ( curPage == 0 && curX < 0 ) {
                    curX = 0;
                    pageChanged = true;
                    freeze = true;
                }
    
                if ( curPage == bookView.getTotalPages() - 1 && curX > 0 ) {
                    curX = 0;
                    pageChanged = true;
                    freeze = true;
                }
    
                // loadBitmap and assign on opengl texture
                if ( pageChanged ) {
                    // Snapshots only while pageChanged is set, that is, on a turn's first update
                    // or on an update frozen at an edge; the next frame uploads the textures.
                    loadBitmap();
                }
    
    
                if ( freeze ) {
                    // Frozen frames draw only the flat front page; forcing next keeps curX from
                    // being shifted by the width below.
                    directionForNext = true;
                }
    
                // Dragging back past the starting point clamps to the rest position of the chosen
                // direction instead of reversing the turn.
                if ( directionForNext != (curX >= 0) ) {
                    curX = 0;
                }
    
                // A previous turn starts at position 1, and the position falls as the drag grows.
                // With w 1000 and curX -300 the offset becomes 700 and the position 0.7; a next
                // turn with curX 300 gives 0.3.
                if ( !directionForNext ) {
                    curX = curX + w;
                }
    
    
                if (renderer != null) {
                    renderer.page.curlCirclePositionX = (float) ((double) curX / (double) w);
                    // curY, as a fraction of the height, shifts the shadow's top edge and, with
                    // useYCurl, the page's vertical bend.
                    renderer.page.curlCirclePositionY = (float) ((double) curY / (double) h);
    
                    renderer.page.calculateVerticesCoords();
                    renderer.pageForBack.calculateVerticesCoords();
                    renderer.shadow.calculateVerticesCoords(renderer.page.curlCirclePositionX, renderer.page.curlCirclePositionY);
                }
    
    
                // inprogressDrawing was set above, so further updates wait until this frame has
                // been drawn.
                glSurface.requestRender();
            }
        }
    
    
        @Override
        public void onPageTurnCompleted(PapyrusBookViewV2 bookView, PageViewBuffer<View> pageViewBuffer) {
            // Blocks the calling thread while a frame is pending, sleeping 20 ms at most three
            // times (about 60 ms). It then shows the real page view whether or not the frame
            // finished.
            if ( inprogressDrawing ) {
                int max = 3;
                do {
                    try {
                        java.lang.Thread.sleep(20);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while ( inprogressDrawing && --max > 0 );
            }

            showPageView(true);
        }
    
        @Override
        public void setOption(int opt, int value) {
            // Unknown option keys are ignored; a new value takes effect at the next vertex
            // recalculation.
            switch ( opt ) {
                case OPT_USE_YCURL:
                    this.useYCurl = (value != 0);
                    break;
            }
        }
    }
}
