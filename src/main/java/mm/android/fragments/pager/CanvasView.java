/*
 * Custom view that captures finger strokes into a backing bitmap and keeps an ordered log of
 * PageActions (PATH, CLEAR) for one page. Touch events build an on-screen Path and a list of
 * points divided by scale, so stored coordinates are in page units. When the finger lifts, the
 * stroke is drawn into the bitmap and wrapped in a PageAction. That action is appended to the log,
 * written to the session's asset cache when the view is persistent, and reported to the listener.
 * Actions from elsewhere arrive through performAction, and restorePage rebuilds the bitmap by
 * replaying the log after its last CLEAR. Session, listener and parent view are held through weak
 * references.
 */
package mm.android.fragments.pager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

import mc.android.Consumer;
import mc.android.cache.Page;
import mc.android.canvas.CanvasInfo;
import mc.android.canvas.PageAction;
import mc.android.canvas.PageActionType;
import mc.android.canvas.PathMode;
import mc.android.canvas.Point;
import mc.android.canvas.Segment;
import mc.android.services.SessionService;
import mc.android.util.ImageUtils;

import mm.android.R;

/**
 * View that draws the paths of a page and keeps a log of the page actions
 */
public class CanvasView extends View {
    private static final String TAG = CanvasView.class.getSimpleName();
    /**
     * A move must exceed this distance along x or y to add a point; with a density of 2 that is
     * 1.998 px.
     */
    private static final float TOUCH_TOLERANCE = 0.999f * CanvasInfo.DISPLAY_DENSITY;
    private Bitmap mBitmap;
    private Paint mBitmapPaint;
    private Canvas mCanvas;
    private Path mPath;
    private ArrayList<Point> points;
    private ArrayList<PageAction> log;
    private Paint mPaint;
    /**
     * View pixels per page unit, set by updateScale as getWidth() / page.width; for example 1080
     * px over a page width of 540 gives 2.
     */
    private float scale;

    private float mX, mY;
    private WeakReference<SessionService> session;
    /**
     * Page current when the stroke started; the stroke is logged against it even if setPage
     * replaces page before the finger lifts.
     */
    private Page strokePage;
    private Page page;
    /**
     * Set once a move passes the tolerance; a plain tap leaves it false, so touch_up adds no
     * closing line.
     */
    private boolean mouseSwiped;
    private WeakReference<View> parentView;
    private boolean persistent;
    private WeakReference<Listener> listener;
    /**
     * True from ACTION_DOWN to ACTION_UP or ACTION_CANCEL; it lets a started stroke go on even if
     * drawing mode is switched off meanwhile.
     */
    private boolean drawing = false;
    /**
     * Time of the last redraw requested during a move; it is reset to 0 on each down, so the first
     * move always redraws.
     */
    private long invalidatets = 0;
    private Handler handler;
    private UpdateThumbnailTask thumbnailTask;

    public class UpdateThumbnailTask implements Runnable{
        public void run(){
            updateThumbnail();
        }
    }

    public interface Listener {
        public void actionPerformed(PageAction action);
        public void undoClearChanged(int pageno, boolean canUndo, boolean canClear);
    }

	public CanvasView(Context c) {
		super(c);
        initCanvas(c);
	}

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCanvas(context);
    }

    private void initCanvas(Context context) {
        log = new ArrayList<PageAction>();
        handler = new Handler();
        scale = 1f;
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;

                // When no stroke is in progress and the mode forbids drawing, the event is left
                // for other handlers.
                if (!drawing && !canDraw()) {
                    return handled;
                }

                float x = event.getX();
                float y = event.getY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        invalidatets = 0;
                        setDrawing(true);
                        touch_start(x, y);
                        invalidate();
                        // Keeps ancestor views from taking the gesture over, for example as a
                        // scroll, while the stroke lasts.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        touch_up();
                        invalidate();
                    // ACTION_UP falls through here, so both up and cancel end the drawing state
                    // and release the parent; only up commits the stroke.
                    case MotionEvent.ACTION_CANCEL:
                        setDrawing(false);
                        getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touch_move(x, y);
                        long ts = System.currentTimeMillis();
                        // Redraws during a move are throttled to at most one every 16 ms; moves
                        // arriving 5 ms apart redraw on about every fourth event.
                        if (ts - invalidatets > 15) {
                            invalidatets = ts;
                            invalidate();
                        }
                        break;
                }
                handled = true;
                return handled;

            }
        });
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public void setPaint(Paint paint) {
        this.mPaint = paint;
    }

    /**
     * Renders the parent view into a bitmap sized from the thumbnail dimension resources and hands
     * it to the asset cache for the current page.
     */
    public void updateThumbnail() {
        if (getSession() == null || parentView == null)
            return;

        float width = getSession().getResources().getDimension(R.dimen.page_grid_thumbnail_width);
        float height = getSession().getResources().getDimension(R.dimen.page_grid_thumbnail_height);

        Bitmap bmp = ImageUtils.getThumbnailFromView(getParentView(), (int)width, (int)height);
        getSession().getAssetCache().updateThumbnail(bmp, page);
    }

    public void updateScale() {
        // Without a page or with a page width of zero or less, scale keeps its previous value.
        if (page != null && page.width > 0)
            scale = (float)getWidth() / page.width;
    }

    public void setLog(ArrayList<PageAction> log) {
        this.log = log;
        // Page and a live listener must already be set, since the new log's undo/clear state is
        // reported right away.
        getListener().undoClearChanged(page.pageno, canUndo(), canClear());
    }

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateScale();

		// A fresh bitmap drops everything drawn so far; it is redrawn from the log only when page,
		// a non-empty log and a paint are all present.
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);

        if (page != null && log.size() > 0 && mPaint != null) {
            restorePage();
        }
	}

	@Override
	public void onDraw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        if (mPaint != null) {
            // Eraser strokes carry a CLEAR transfer mode and are drawn into the backing bitmap
            // while moving, so they erase live; pen strokes are drawn over the bitmap on screen
            // until touch_up commits them.
            if (mPaint.getXfermode() != null)
                mCanvas.drawPath(mPath, mPaint);
            else
                canvas.drawPath(mPath, mPaint);
        }
	}

    /**
     * Reads color and mode from the session's canvas info: eraser gets the CLEAR transfer mode and
     * a fixed width, pen gets the chosen width, and any other mode only logs an error and keeps
     * the previous width and transfer mode.
     */
    private void updatePaint() {
        if (getSession() != null) {
            CanvasInfo cinfo = getSession().getCanvasInfo();
            mPaint.setColor(cinfo.getCurrentColor());
            if (cinfo.getMode() == PathMode.ERASER) {
                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                mPaint.setStrokeWidth(CanvasInfo.ERASER_WIDTH);
            } else if (cinfo.getMode() == PathMode.PEN) {
                mPaint.setXfermode(null);
                mPaint.setStrokeWidth(cinfo.getCurrentWidth());
            } else
                Log.e(TAG, "Wrong canvas mode");
        }
    }

	private void touch_start(float x, float y) {
        updatePaint();
        strokePage = page;
        points = new ArrayList<Point>();
        mouseSwiped = false;
        mPath.reset();
        mPath.moveTo(x, y);
        // Points are stored in page units; a touch at x = 300 with scale 2 is stored as 150.
        points.add(new Point(x/scale, y/scale));
        mX = x;
		mY = y;
	}
	private void touch_move(float x, float y) {
        float dx = x - mX;
        if (dx < 0) dx = -dx;
        float dy = y - mY;
        if (dy < 0) dy = -dy;
        if (dx > TOUCH_TOLERANCE || dy > TOUCH_TOLERANCE) {
            mouseSwiped = true;
            points.add(new Point(x/scale, y/scale));
            // Each step draws a quadratic curve to the midpoint of the previous and the new point,
            // with the previous point as control; touch_up closes the gap to the last point.
            mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);
            mX = x;
            mY = y;
        }
	}
	private void touch_up() {
        if (getSession() == null)
            return;

        if (points.size() == 0)
            return;

        if (mouseSwiped)
            mPath.lineTo(mX, mY);

        ArrayList<Segment> segments = new ArrayList<Segment>(1);
        segments.add(new Segment(points, false));

        // The stroke goes into the bitmap only if the page is still the one it started on. The
        // width is divided by scale because drawSegments scales the canvas back up; 8 px at scale
        // 2 becomes 4 units and draws as 8 px again.
        if (strokePage.pageid.equals(page.pageid)) {
            Paint p = clonePaint(mPaint);
            p.setStrokeWidth(mPaint.getStrokeWidth() / scale);
            drawSegments(segments, p);
        }

        mPath.reset();
        // The mode the stroke was drawn in, which its start set on the paint; the mode may have
        // changed since.
        PathMode mode = (mPaint.getXfermode() != null) ? PathMode.ERASER : PathMode.PEN;
        mc.android.canvas.Path currentPath = new mc.android.canvas.Path();
        currentPath.setPathid(UUID.randomUUID().toString());
        currentPath.setPageid(strokePage.pageid);
        currentPath.setMode(mode);
        currentPath.setColor(mPaint.getColor());
        // Stored width is in page units, and eraser paths record the fixed eraser width.
        currentPath.setWidth(((mode == PathMode.ERASER) ? CanvasInfo.ERASER_WIDTH : mPaint.getStrokeWidth()) / scale);
        currentPath.setSegments(segments);
        PageAction action = new PageAction(currentPath);
        pushUndo(action, strokePage);
        if (listener != null)
            getListener().actionPerformed(action);
	}

    private void logAction(PageAction action, Page p) {
        // Only persistent views write to the cache, under the page the action was made on; each
        // successful write postpones the thumbnail refresh by two seconds, so a burst of strokes
        // yields one refresh.
        if (getSession() != null && isPersistent()){
            getSession().getAssetCache().logAction(action, p,
                new Consumer<Integer>(){
                    @Override
                    public void accept (Integer i){
                        if (thumbnailTask!= null)
                            handler.removeCallbacks(thumbnailTask);
                        thumbnailTask = new UpdateThumbnailTask();
                        handler.postDelayed(thumbnailTask, 2000);
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept (Throwable ex){
                        Log.e(TAG, "Failed to log canvas action", ex);
                    }
                });
        }
    }

    /** Public functions to support filling log/canvas with external data **/
    public void performAction(PageAction action) {
        // Actions for other pages are ignored, here with a case-sensitive id comparison. Clear and
        // undo run with userAction false, so they are not reported back through actionPerformed.
        if (!page.pageid.equals(action.getPageid()))
            return;

        switch (action.getType()) {
            case CLEAR:
                clear(false);
                break;
            case UNDO:
                undo(false);
                break;
            case PATH:
                //todo remove code duplication
                Paint paint = clonePaint(mPaint);
                paint.setColor(action.getPath().getColor());
                // The stored width is used as is, since it is already in page units and
                // drawSegments applies scale.
                paint.setStrokeWidth(action.getPath().getWidth());
                if (action.getPath().getMode().equals(PathMode.PEN))
                    paint.setXfermode(null);
                else
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

                drawSegments(action.getPath().getSegments(), paint);
                invalidate();
                // The action is appended to the log and cached when persistent, but it is not
                // reported through actionPerformed.
                pushUndo(action, this.page);
                break;
            default:
                break;
        }
    }

    private void pushUndo(PageAction action, Page p) {
        log.add(action);
        // State goes to the listener only for actions on the current page; undo is always possible
        // here because the log has just grown.
        if (listener != null && p.pageid.equals(page.pageid))
            getListener().undoClearChanged(page.pageno, true, canClear());
        logAction(action, p);
    }

    private Paint clonePaint(Paint p) {
        return new Paint(p);
    }

    /**
     * Builds one path in page units and draws it with the bitmap canvas scaled by scale. A single
     * point becomes a filled circle of half the stroke width, which also switches the given paint
     * to fill style. Two points become a straight line. Longer lists are smoothed with midpoint
     * curves: for points A, B, C it draws A to mid(A,B) with control A, then mid(A,B) to mid(B,C)
     * with control B, then a straight line from mid(B,C) to C.
     */
    private void drawSegments(ArrayList<Segment> segments, Paint paint) {
        Path path = new Path();
        for (Segment segment : segments) {
            ArrayList<Point> segmentPoints = segment.getPoints();
            if (segmentPoints.size() == 1) {
                Point p = segmentPoints.get(0);
                path.moveTo(p.x, p.y);
                path.lineTo(p.x, p.y);
                paint.setStyle(Paint.Style.FILL);
                path.addCircle(p.x, p.y, paint.getStrokeWidth() / 2f, Path.Direction.CW);
            } else if (segmentPoints.size() == 2) {
                Point a = segmentPoints.get(0);
                Point b = segmentPoints.get(1);
                path.moveTo(a.x, a.y);
                path.lineTo(b.x, b.y);
            } else if (segmentPoints.size() > 0) {
                Point currentp = null;
                Point pp2 = null;
                for (int i =1; i < segmentPoints.size(); i++) {
                    currentp = segmentPoints.get(i);
                    Point pp1 = segmentPoints.get(i-1);
                    if (i > 1)
                        pp2 = segmentPoints.get(i-2);
                    else
                        pp2 = pp1;

                    Point mid1 = midPoint(pp1, pp2);
                    Point mid2 = midPoint(currentp, pp1);
                    path.moveTo(mid1.x, mid1.y);
                    path.quadTo(pp1.x, pp1.y, mid2.x, mid2.y);
                    pp2 = pp1;
                }
                Point mid2 = midPoint(currentp, pp2);
                path.moveTo(mid2.x, mid2.y);
                path.lineTo(currentp.x, currentp.y);
            }
        }
        // Before the first size change there is no bitmap and nothing is drawn, though callers
        // still log the action, so restorePage can replay it later.
        if (mCanvas != null) {
            mCanvas.save();
            mCanvas.scale(scale, scale);
            mCanvas.drawPath(path, paint);
            mCanvas.restore();
        }
    }

    private Point midPoint(Point p1, Point p2){
        return new Point((p1.x + p2.x)*0.5f, (p1.y + p2.y)*0.5f);
    }

    public void setListener(Listener listener) {
        this.listener = new WeakReference<Listener>(listener);
    }

    public Listener getListener() {
        // Returns null once the listener has been garbage collected.
        return listener.get();
    }

    /** Public functions to control canvas state **/
    public void undo(boolean userAction) {
        // Removes the last entry of any type, so undoing a CLEAR brings earlier paths back when
        // restorePage replays the log.
        if (canUndo()) {
            if (log.size() > 0)
                log.remove(log.size() - 1);
            restorePage();
            getListener().undoClearChanged(page.pageno, canUndo(), canClear());
            PageAction action = new PageAction(PageActionType.UNDO, page.pageid);
            if (userAction && listener != null)
                getListener().actionPerformed(action);

            // The UNDO is reported and cached when persistent, but it is not added to the
            // in-memory log; the removal above is its only effect there.
            logAction(action, page);
        }
    }

    public void restorePage() {
        if (mCanvas == null || page == null)
            return;

        reset();
        // Scans back to the last CLEAR and replays only what follows it. With [PATH a, CLEAR, PATH
        // b, PATH c] start ends at 1 and b and c are drawn; with no CLEAR start ends at -1 and
        // every PATH is drawn.
        int start = log.size() - 1;
        while (start >= 0 && log.get(start).getType() != PageActionType.CLEAR) {
            start--;
        }

        if (start + 1 < log.size()) {
            for (int i = start+1; i < log.size(); i++) {
                PageAction action = log.get(i);
                if (action.getType().equals(PageActionType.PATH)) {
                    mc.android.canvas.Path path = action.getPath();
                    ArrayList<Segment> segments = path.getSegments();
                    // Each path gets its own paint copy with its stored color, width and mode, so
                    // replay does not disturb the live stroke paint.
                    Paint paint = clonePaint(mPaint);
                    paint.setColor(path.getColor());
                    paint.setStrokeWidth(path.getWidth());
                    if (path.getMode().equals(PathMode.PEN))
                        paint.setXfermode(null);
                    else
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

                    drawSegments(segments, paint);
                }
            }
        }

        if (listener != null)
            getListener().undoClearChanged(page.pageno, canUndo(), canClear());
    }

    public boolean canClear() {
        // There is something to clear only when the log is non-empty and its last entry is not
        // already a CLEAR, so repeated clears are not logged twice; canUndo is checked first so
        // the read of the last entry has an element to read.
        return canUndo() && !log.get(log.size() -1).getType().equals(PageActionType.CLEAR);
    }

    public boolean canUndo() {
        return log != null && log.size() > 0;
    }

    public boolean canDraw() {
        // Mode NONE, or having no session, makes the view read-only for new strokes.
        return getSession() != null && !PathMode.NONE.equals(getSession().getCanvasInfo().getMode());
    }

    public void clear(boolean userAction) {
        if (canClear()) {
            // Clear is logged as an action rather than emptying the log, which lets undo bring the
            // earlier paths back.
            PageAction action = new PageAction(PageActionType.CLEAR, page.pageid);
            reset();
            pushUndo(action, page);
            if (userAction && listener != null)
                getListener().actionPerformed(action);
        }
    }

    /** Clears the canvas bitmap */
    public void reset() {
        if (mCanvas != null) {
            // Drawing transparent in CLEAR mode wipes every pixel of the backing bitmap.
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            invalidate();
        }
    }

    /** Getters and Setters **/
    public Page getPage() {
        return page;
    }

    public ArrayList<PageAction> getLog() {
        return log;
    }

    public void setPage(Page page) {
        this.page = page;
        updateScale();
    }

    public SessionService getSession() {
        return session != null ? session.get() : null;
    }

    public void setSession(SessionService session) {
        this.session = new WeakReference<SessionService>(session);
    }

    /**
     * After this, getSession returns null, so canDraw is false and touches that are not part of a
     * stroke in progress are ignored.
     */
    public void destroy() {
        mBitmap = null;
        session = null;
        page = null;
        parentView = null;
        mPaint = null;
        mBitmapPaint = null;
        mPath = null;
        points = null;
        listener = null;
    }

    public boolean isDrawing() {
        return drawing;
    }

    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    public View getParentView() {
        return parentView.get();
    }

    public void setParentView(View parentView) {
        this.parentView = new WeakReference<View>(parentView);
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
