/*
 * Converts page drawing actions to and from their wire forms. As a SAX handler it reads an XML
 * log. Each entry element starts a fresh PageAction and Path, child elements fill them, and the
 * closing entry attaches the path and adds the action to the list opened by the log element.
 * fromJSON builds the same objects from a JSON message, and both readers share parsePoints for the
 * comma-separated point format. logToString and buildUploadRequest go the other way, writing a log
 * as text and deflating one action into a request body.
 */
package mc.android.impl;

import android.graphics.Color;
import android.util.Log;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.builder.Builders;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import mc.android.canvas.PageAction;
import mc.android.canvas.PageActionType;
import mc.android.canvas.Path;
import mc.android.canvas.PathMode;
import mc.android.canvas.Point;
import mc.android.canvas.Segment;
import mc.android.canvas.SegmentType;
import mc.android.util.JsonGet;
import mc.android.util.Util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PageActionHandler extends XMLHandler {

	private static final String TAG = "PageActionHandler";
	
	/**
	 * Created at the log element; if the document has none it stays null and finished entries are
	 * not collected.
	 */
	public ArrayList<PageAction> entries;
	/**
	 * Current action and its path, replaced at each entry start and filled by child elements until
	 * the entry closes.
	 */
	public PageAction entry;
	public Path path;
	
	@Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {

		super.startElement(namespaceURI, localName, qName, atts);
		
		if(qName == null) return;

		switch(qName) {
			case "entry":
				entry = new PageAction();
				path = new Path();
				break;
			case "log":
				entries = new ArrayList<PageAction>();
				break;
			default:
				// Clears textInProgress at the start of each other element, so endElement reads
				// only that element's text.
				textInProgress = "";
				break;
		}
            
    }
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		
		if(qName == null) return;

		try {
		
			switch(qName) {
			case "type":
				entry.type = PageActionType.fromString(textInProgress);
				break;
			case "pageid":
				entry.pageid = textInProgress;
				break;
			case "pathid":
				path.pathid = textInProgress;
				break;
			case "mode":
				path.mode = PathMode.fromString(textInProgress);
				break;
			case "width":
				path.width = Float.parseFloat(textInProgress);
				break;
			case "color":
				// Colors arrive without the leading #, so ff0000 is passed to Color.parseColor as
				// #ff0000.
				path.color = Color.parseColor("#" + textInProgress);
				break;
			case "timestamp":
				// The timestamp text is milliseconds since the epoch.
				path.timestamp = new Date(Long.parseLong(textInProgress));
				break;
			case "points":
				path.setSegments(parsePoints(textInProgress));
				break;
			case "entry":
				
				//add the path to the entry
				if(!Util.isEmpty(path.pathid)) {
					path.pageid = entry.pageid;
					entry.path = path;	
				}
					
				if(entries != null) {
					entries.add(entry);
				}
				
				break;
			}
		
		} catch (NumberFormatException ex) {
			// Number parse failures are rethrown as SAXException so they end the parse as a parser
			// error.
			throw new SAXException(ex);
		}
	}
	
	public static PageAction fromJSON(JsonObject jsonObject) {
		
		PageAction action = new PageAction();
		action.pageid = JsonGet.asString(jsonObject, "pageid");
		action.type = PageActionType.fromString(JsonGet.asString(jsonObject, "type"));

		
		//if this contains a path action type, construct a Path object. 
		if(action.type == PageActionType.PATH) {
			Path path = new Path();
			path.setPageid(action.pageid);
			path.setColor(Color.parseColor("#" + JsonGet.asString(jsonObject, "color")));
			path.setPathid(JsonGet.asString(jsonObject, "pathid"));
			path.setWidth(Float.valueOf(JsonGet.asString(jsonObject, "width")));
			path.setTimestamp(new Date(JsonGet.asLong(jsonObject, "timestamp").longValue()));
			path.setMode(PathMode.fromString(JsonGet.asString(jsonObject, "mode")));
			path.setSegments(parsePoints(JsonGet.asString(jsonObject, "points")));
			action.path = path;
		}
		
		return action;
	}
	
	private static ArrayList<Segment> parsePoints(String instr) {
		
		//parse the format coming from the server
		//format: n,x1,y1,...,xn,yn,n,x1,y1,...
		//where: n is the number of points in the following segment
		
		ArrayList<Segment> segments = new ArrayList<Segment>();
		String[] points = instr.split(",");
		int npoints;
		int i = 0;
		
		// Tokens are read in order, a count followed by that many x,y pairs. For
		// 2,0,0,10,10,3,1,1,2,2,3,3 this yields a LINE_SEGMENT (0,0)-(10,10), then a three-point
		// segment.
		while(i < points.length) {
			
			//get number of points for this segment
			npoints = Integer.valueOf(points[i++]);
			
			ArrayList<Point> pointList = new ArrayList<Point>();
			
			for(int x=0;x<npoints;x++) {
				//get ordinates
				float xc = Float.valueOf(points[i++]);
				float yc = Float.valueOf(points[i++]);
				Point pt = new Point(xc, yc);
				pointList.add(pt);
			}
			
			//a segment with two points is a straight line
			Segment seg = new Segment(pointList, false);
			// Exactly two points mark a LINE_SEGMENT; other counts keep the type the constructor
			// set.
			if(npoints == 2)
				seg.setType(SegmentType.LINE_SEGMENT);
				
			segments.add(seg);
		}
		
		return segments;
	}
	
	public static String logToString(List<PageAction> pageLog) {
		
		//format
		//count;action;action;...
		StringBuilder result = new StringBuilder(String.format("%d", pageLog.size()));
		// Each action is written with its toString after a semicolon, so three actions a, b, c
		// give 3;a;b;c.
		for(PageAction action : pageLog) {
			result.append(String.format(";%s", action));
		}
		return result.toString();
	}
	
	public static void buildUploadRequest(Builders.Any.B builder, PageAction action) {
		
		try {
			// The type query marks the body as compressed; the action's toString text is UTF-8
			// encoded and deflated in zlib format.
			builder.addQuery("type", "compressed");
			
			/** 
			 * Compress the action text and write it into the output stream.
			 **/
			byte[] bytes = action.toString().getBytes("utf-8");
			ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
			DeflaterOutputStream dOutputStream = new DeflaterOutputStream(baOutputStream);
			try {
			   dOutputStream.write(bytes, 0, bytes.length); 
			} finally {
			   // Closing the deflater finishes the compressed stream, so toByteArray below returns
			   // complete data.
			   dOutputStream.close();
			}
			//write data to the bytearray buffer
			baOutputStream.flush();
			builder.setByteArrayBody(baOutputStream.toByteArray());
			
		} catch (Exception ex) {
			// Failures are only logged, so the builder may keep the type query without a body.
			Log.e(TAG, "Failed to build path action upload request", ex);
		}
		
	}
}
