package mc.android.impl;

import android.util.Log;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.builder.Builders;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import mc.android.cache.Page;
import mc.android.canvas.PageAction;
import mc.android.util.JsonGet;
import mc.android.util.Util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PageHandler extends XMLHandler {

	public Page page;
	private static final String TAG = "PageHandler";
	
	@Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {
		super.startElement(namespaceURI, localName, qName, atts);
		
		// Every element except page resets textInProgress, so each value reads only its own
		// element's text.
		if(qName == null) return;
		
		switch(qName) {
		case "page" :
			page = new Page();
			break;  
		default:
			textInProgress = "";
			break;
		}
	}
		
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		
		if(qName == null) return;
		try {
		switch(qName) {
			case "id":
				page.pageid = textInProgress;
				break;
			case "meetingid":
				page.meetingid = textInProgress;
				break;
			case "assetid":
				page.assetid = textInProgress;
				break;
			case "previewid":
				page.previewid = textInProgress;
				break;
			case "thumbid":
				page.thumbid = textInProgress;
				break;
			case "contentType":
				page.contentType = textInProgress;
				break;
			case "contentLength":
				page.contentLength = Long.parseLong(textInProgress);
				break;
			case "title":
				page.title = textInProgress;
				break;
			case "contentUrl":
				page.contentUrl = textInProgress;
				break;
			case "hasLogEntries":
				page.hasLogEntries = Boolean.parseBoolean(textInProgress);
				break;
			case "width":
				page.width = Integer.parseInt(textInProgress);
				break;
			case "height":
				page.height = Integer.parseInt(textInProgress);
				break;
			case "contentWidth":
				page.contentWidth = Integer.parseInt(textInProgress);
				break;
			case "contentHeight":
				page.contentHeight = Integer.parseInt(textInProgress);
				break;
		}
		
		} catch (NumberFormatException ex) {
			throw new SAXException(ex);
		}
	}
	
	public static Page fromJSON(JsonObject obj) {
		
		Page p = new Page();
		p.pageid = JsonGet.asString(obj, "pageid");
		p.assetid = JsonGet.asString(obj, "assetid");
		p.previewid = JsonGet.asString(obj, "previewid");
		p.thumbid = JsonGet.asString(obj, "thumbid");
		p.meetingid = JsonGet.asString(obj, "meetingid");
		p.title = JsonGet.asString(obj, "title");	
		p.width = JsonGet.asInt(obj, "width");
		p.height = JsonGet.asInt(obj, "height");
		p.contentWidth = JsonGet.asInt(obj, "contentWidth");
		p.contentHeight = JsonGet.asInt(obj, "contentHeight");
		p.hasLogEntries = JsonGet.asBoolean(obj, "hasLogEntries");
		p.contentUrl = JsonGet.asString(obj, "contentUrl");	
		// Content length and type are read only when a content URL is present; otherwise they keep
		// Page's defaults.
		if(!Util.isEmpty(p.contentUrl)) {
			p.contentLength = JsonGet.asLong(obj, "contentLength");
			p.contentType = JsonGet.asString(obj, "contentType");	
		}
		
		return p;
	}
	
	/**
	 * Builds the upload request as a multipart/mixed body with the required headers.
	 * The body holds the title, the compressed action log if any, and the local preview
	 * image if the page has no preview id yet.
	 * @param builder - the builder to add the body and headers
	 * @param page object that needs to be uploaded
	 * @param pageLog - the page's action log, may be null or empty
	 */
	public static void buildUploadRequest(Builders.Any.B builder, Page page, List<PageAction> pageLog) throws Exception {
		
		//add the basic content headers
		builder.addHeader("Title", page.title);
		builder.addHeader("Width", String.valueOf(page.width));
		builder.addHeader("Height", String.valueOf(page.height));
		builder.addHeader("ContentWidth", String.valueOf(page.contentWidth));
		builder.addHeader("ContentHeight", String.valueOf(page.contentHeight));
		builder.addHeader("AssetId", page.assetid);
		builder.addHeader("PreviewId", page.previewid);
		builder.addHeader("ThumbId", page.thumbid);
		builder.addHeader("PageNo", String.valueOf(page.pageno));
		
		//Always refresh when uploading a page
		builder.addHeader("Refresh", Boolean.toString(true));
		
		String newLine = "\r\n";
		String doubleNewLine = newLine + newLine;

		byte[] body = new byte[0];
		ByteArrayOutputStream bodyOutputStream = new ByteArrayOutputStream();
		
		try {

			//use a long boundary so it is unlikely to appear in the document
			byte[] titleBytes = getUTF8Bytes(page.title);
			// The boundary is a long dash prefix plus the current time in milliseconds. It must
			// match the Content-Type header and every part delimiter below.
			String boundary = new StringBuilder().append("---------------------------").append(new Date().getTime()).toString();
			builder.addHeader("Content-Type", String.format("multipart/mixed;boundary=%s", boundary));
			
			//write the title
			bodyOutputStream.write(getUTF8Bytes(newLine + "--" + boundary + newLine));
			bodyOutputStream.write(getUTF8Bytes("Content-Disposition: form-data; name=\"Title\""));
			bodyOutputStream.write(getUTF8Bytes(newLine));
	    	bodyOutputStream.write(getUTF8Bytes("Content-Type: text/plain"));
	    	bodyOutputStream.write(getUTF8Bytes(newLine));
	    	bodyOutputStream.write(getUTF8Bytes("Content-Length: "));
	    	// This Content-Length is the UTF-8 byte count of the title, not its character count.
	    	bodyOutputStream.write(getUTF8Bytes(String.valueOf(titleBytes.length)));
	    	bodyOutputStream.write(getUTF8Bytes(newLine));
	    	bodyOutputStream.write(getUTF8Bytes("Content-ID: title"));
	    	bodyOutputStream.write(getUTF8Bytes(doubleNewLine));
			bodyOutputStream.write(titleBytes);
			
			//if there is an action log, append it
			if(pageLog != null && pageLog.size() > 0) {
		    	
				byte[] actionLogBytes = getUTF8Bytes(PageActionHandler.logToString(pageLog));
		    	
		    	//write the action log (in compressed state)
				bodyOutputStream.write(getUTF8Bytes(newLine + "--" + boundary + newLine));
				bodyOutputStream.write(getUTF8Bytes("Content-Disposition: attachment"));
				bodyOutputStream.write(getUTF8Bytes(newLine));
		    	bodyOutputStream.write(getUTF8Bytes("Content-Type: application/zip"));
		    	bodyOutputStream.write(getUTF8Bytes(newLine));
		    	bodyOutputStream.write(getUTF8Bytes("Content-Length: "));
		    	// This Content-Length is the uncompressed log size, while the part body written
		    	// below is the deflated bytes.
		    	bodyOutputStream.write(getUTF8Bytes(String.valueOf(actionLogBytes.length)));
		    	bodyOutputStream.write(getUTF8Bytes(newLine));
		    	bodyOutputStream.write(getUTF8Bytes("Content-ID: actionlog"));
		    	bodyOutputStream.write(getUTF8Bytes(doubleNewLine));
				
				/** 
				 * Compress the action log and write it into the output stream.
				 **/
				ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
				DeflaterOutputStream dOutputStream = new DeflaterOutputStream(baOutputStream);
				try {
				   dOutputStream.write(actionLogBytes, 0, actionLogBytes.length); 
				} finally {
				   // Closing the deflater is required to write the final compressed block before
				   // the bytes are copied.
				   dOutputStream.close();
				}
				//write data to the bytearray buffer
				baOutputStream.flush();
				bodyOutputStream.write(baOutputStream.toByteArray());
			}
				
			//if there is a local preview, append it
			if(Util.isEmpty(page.previewid) && !Util.isEmpty(page.previewPath)) {
		    	
				File image = new File(page.previewPath);
		    	InputStream input = new FileInputStream(image);
		    	byte[] imageBytes;
		    	try {
			    	//write the start body token
			    	bodyOutputStream.write(getUTF8Bytes(newLine + "--" + boundary + newLine));
					bodyOutputStream.write(getUTF8Bytes("Content-Disposition: attachment"));
					bodyOutputStream.write(getUTF8Bytes(newLine));
			    	bodyOutputStream.write(getUTF8Bytes("Content-Type: " + page.contentType));
			    	bodyOutputStream.write(getUTF8Bytes(newLine));
			    	bodyOutputStream.write(getUTF8Bytes("Content-Length: "));
			    	bodyOutputStream.write(getUTF8Bytes(String.valueOf(image.length())));
			    	bodyOutputStream.write(getUTF8Bytes(newLine));
			    	bodyOutputStream.write(getUTF8Bytes("Content-ID: image"));
			    	bodyOutputStream.write(getUTF8Bytes(doubleNewLine));
			    	
			    	//write the byte array
					int length = input.available();
					imageBytes = new byte[length];
					input.read(imageBytes, 0, length);
		    	} finally {
		    		input.close();
		    	}
		    	
		    	bodyOutputStream.write(imageBytes);
		    	
			}
	    	
	    	//write the end body token
	    	bodyOutputStream.write(getUTF8Bytes(newLine + "--" + boundary + "--" + newLine));
			
        	body = bodyOutputStream.toByteArray();
	    	
		} catch (Exception ex) {
			// Any failure, such as a missing or unreadable preview file, goes to the caller, so no
			// page without its content is uploaded. Only the initial headers have been added.
			Log.e(TAG, "Failed to build a page upload request", ex);
			throw ex;
		} finally {
		   bodyOutputStream.close();
		}
		
		builder.setByteArrayBody(body);
	}
	
	public static byte[] getUTF8Bytes(String value) throws Exception {
		return value.getBytes("utf-8");
	}
	
}
