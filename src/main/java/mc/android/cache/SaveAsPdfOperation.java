/*
 * Renders an asset's pages into one PDF file in the external cache directory, as a background task
 * that reports progress and the outcome to a Listener. For each page it draws the stored preview
 * image, when there is one, scaled and centred. It then replays the page's drawing actions as PDF
 * strokes in a template laid over that image. The whole document uses the first page's size.
 */
package mc.android.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfTransparencyGroup;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import mc.android.canvas.PageAction;
import mc.android.canvas.PageActionType;
import mc.android.canvas.Path;
import mc.android.canvas.PathMode;
import mc.android.canvas.Point;
import mc.android.canvas.Segment;
import mc.android.services.SessionService;
import mc.android.util.ImageUtils;
import mc.android.util.Util;

public class SaveAsPdfOperation extends AsyncTask<String, Integer, Boolean> 
{
	private static final String LOG_TAG = "SaveAsPdfOperation";
	
	public interface Listener {
		abstract void failed();
		abstract void convertedDocument(String fileName);
		abstract void gotProgress(int percent);
	}
		
	private String assetid;
	private Listener listener;
	private String filePath;
	private SessionService session;
	private int pageWidth;
	private int pageHeight;
	/**
	 * Multiplies every stroke width and coordinate; it stays 1.0, so page coordinates map one to
	 * one.
	 */
	private float scale = 1.0f;	

	public SaveAsPdfOperation(String assetid, SessionService session, Listener listener) {
		this.assetid = assetid;
		this.session = session;
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(Boolean result)  {		
		if (listener != null) {
			// Success needs both a true result and a recorded path; filePath is set only after the
			// file was written and the task was not cancelled.
			if (result && !Util.isEmpty(filePath)) {
				listener.convertedDocument(filePath);
			}
			else {
				listener.failed();
			}			
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (listener != null) {
			listener.gotProgress(progress[0]);
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {		
		try
		{
			File tempdir = new File(session.getExternalCacheDir(), "mmtemp");
			if (!tempdir.exists()) {
				tempdir.mkdirs();
			}
			// The file name carries a second-resolution timestamp, as in
			// sketchbook_<yyMMddHHmmss>.pdf; a file left from the same second is deleted first.
			SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
			String dateStr = format.format(new Date());
			File file = new File(tempdir, String.format("sketchbook_%s.pdf", dateStr));
			if (file.exists()) {
				file.delete();
			}
						
			ArrayList<Page> pages = session.getAssetCache().getPagesSync(assetid);
			if (pages.size() < 1) {
				return false;
			}
			
			Page fp = pages.get(0);
			pageWidth = fp.width;
			pageHeight = fp.height;
			Rectangle pageSize = new Rectangle(pageWidth, pageHeight);		
			
			Document document = new Document(pageSize);			
			PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
			document.open();
			
			PdfContentByte cb = writer.getDirectContent();
			for (int i = 0; i < pages.size() && !isCancelled(); i++) {
				Page p = pages.get(i);
				// Progress is reported before each page, so with 4 pages it goes 0, 25, 50, 75,
				// and 100 is never sent.
				publishProgress((int)(((float)i/pages.size())*100));
					
				if (!Util.isEmpty(p.previewPath)) {
					ByteArrayOutputStream bys = new  ByteArrayOutputStream();
					InputStream pageBitmapStream = new FileInputStream(p.previewPath);
					try
					{
						Bitmap bitmap = BitmapFactory.decodeStream(pageBitmapStream);
						Bitmap resized = ImageUtils.scaleBitmap(bitmap, pageWidth, pageHeight);
						resized.compress(Bitmap.CompressFormat.JPEG, 100, bys);
					
						Image image = Image.getInstance(bys.toByteArray());
						// Centres the scaled bitmap: on an 800x600 page, an 800x450 image is
						// placed at (0, 75).
						image.setAbsolutePosition((pageWidth - resized.getWidth())/2, 
								(pageHeight - resized.getHeight())/2);
						
						cb.addImage(image);			
						bitmap.recycle();
						resized.recycle();
					}
					finally {
						bys.close();
						pageBitmapStream.close();
					}
				}
												
				// Strokes go into a page-sized template set up as a non-isolated knockout
				// transparency group, which is then placed at the origin above the preview image.
				PdfTemplate tp = cb.createTemplate(pageWidth, pageHeight);
				PdfTransparencyGroup group = new PdfTransparencyGroup();
				group.setIsolated(false);
				group.setKnockout(true);
				tp.setGroup(group);				
				restorePage(p, tp);
				
				cb.addTemplate(tp, 0.0f, 0.0f);
				
				if (i+1 < pages.size()) {
					document.newPage();
				}			
			}		
			
			document.close();
			
			if (isCancelled()) {
				if (file.exists()) {
					file.delete();
				}
			}
			else {
				filePath = file.getAbsolutePath();
			}
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "Failed to convert document to pdf", ex);
		}
		
		return true;
	}

	private void restorePage(Page page, PdfContentByte cb) {
		if (cb == null || page == null)
			return;		
		
		cb.setLineJoin(PdfContentByte.LINE_JOIN_ROUND);
		cb.setLineCap(PdfContentByte.LINE_CAP_ROUND);			
		
		ArrayList<PageAction> log = session.getAssetCache().getPageActionsSync(page.pageid);
		// Searches backwards for the latest CLEAR so only the actions after it are replayed; with
		// no CLEAR, lastClear stays -1 and the whole log is drawn.
		int lastClear = -1;
		for (int i = log.size() - 1; i >= 0; i--) {
			PageAction action = log.get(i);
			if (action.getType() == PageActionType.CLEAR) {
				lastClear = i;
				break;
			}
		}
		
		if (lastClear+1 < log.size()) {
			for (int i = lastClear+1; i < log.size(); i++) {
				PageAction action = log.get(i);
				if (action.getType().equals(PageActionType.PATH)) {
					Path path = action.getPath();
					ArrayList<Segment> segments = path.getSegments();
					
					cb.setLineWidth(path.getWidth()*scale);					
					int color = path.getColor();	
					PdfGState gs = new PdfGState();
					gs.setStrokeOpacity(1.0f);
					// Pen paths stroke and fill in their own RGB colour; any other mode strokes in
					// white, painting over what lies beneath.
					if (path.getMode().equals(PathMode.PEN))
					{
						gs.setBlendMode(PdfGState.BM_NORMAL);
						cb.setRGBColorStroke(Color.red(color),Color.green(color),Color.blue(color));
						cb.setRGBColorFill(Color.red(color),Color.green(color),Color.blue(color));
					}
					else
					{
						gs.setBlendMode(PdfGState.BM_NORMAL);
						cb.setRGBColorStroke(255,255,255);
					}
					cb.setGState(gs);	
					drawSegments(segments, cb, path);
				}
			}
		}		
	}
	
	private void drawSegments(ArrayList<Segment> segments, PdfContentByte cb, Path path) {	
		for (Iterator<Segment> iterator = segments.iterator(); iterator.hasNext();) {
			Segment s = iterator.next();
			ArrayList<Point> points = s.getPoints();
			// Drawing depends on point count: one point becomes a circle with radius half the path
			// width but at least 1, two points become a straight line, and more become a smoothed
			// curve.
			if (points.size() == 1) {
				Point p = points.get(0);
				// The PDF y axis points up, so y is flipped against the page height.
				cb.circle(p.x*scale, pageHeight-(p.y*scale), Math.max(1.0f,path.getWidth()/2.0f));
				cb.stroke();
			}
			else if (points.size() == 2) {
				Point p1 = points.get(0);
				Point p2 = points.get(1);
				
				cb.moveTo(p1.x*scale, pageHeight-(p1.y*scale));
                cb.lineTo(p2.x*scale, pageHeight-(p2.y*scale));
                cb.stroke();
			}
			else if (points.size() > 0) {
				Point currentp = null;
				Point pp1;
				Point pp2 = null;
				// Each step moves to the midpoint of the two previous points and curves, guided by
				// the previous point, to the midpoint of that point and the current one; for
				// points A, B, C, the second step runs from mid(A,B) via B to mid(B,C).
				for (int i = 1; i < points.size(); i++) {
					currentp = points.get(i);
					pp1 = points.get(i-1);
					pp2 = i > 1 ? points.get(i-2) : pp1;
					Point midp1 = midPoint(pp1, pp2);
					Point midp2 = midPoint(currentp, pp1);					
                	cb.moveTo(midp1.x*scale, pageHeight-(midp1.y*scale));
                    cb.curveTo(pp1.x*scale, pageHeight-(pp1.y*scale), midp2.x*scale, pageHeight-(midp2.y*scale));				
					pp2 = pp1;
				}
				
				// After the loop pp2 holds the second-to-last point, so a straight line runs from
				// mid(second-to-last, last) to the last point, and a single stroke then paints all
				// the subpaths.
				Point midp1 = midPoint(currentp, pp2);
                cb.moveTo(midp1.x*scale, pageHeight-(midp1.y*scale));
                cb.lineTo(currentp.x*scale, pageHeight-(currentp.y*scale));
                cb.stroke();
			}		
		}
	}
	
	private Point midPoint(Point p1, Point p2) {
		return new Point((p1.x + p2.x) * 0.5f, (p1.y + p2.y) * 0.5f);
	}
}
