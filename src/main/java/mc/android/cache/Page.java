/*
 * Plain mutable record of one page's identity, size, content and cached image paths, filled from
 * content-provider rows or the meeting session.
 */
package mc.android.cache;

import java.util.Date;

public class Page
{
	public String pageid = "";
	public String assetid = "";
	public String meetingid = "";
	public String recordid = "";
	public String title = "";
	public int	 pageno = 0;
	public int	 width = 0;
	public int   height = 0;
	public int   contentWidth = 0;
	public int   contentHeight = 0;
	public String contentType = "";
	public Long  contentLength = 0l;	
	public String contentUrl;
	public String previewid = "";
	public String previewPath = "";
	public String thumbid = "";
	public String thumbPath = "";
	public Date dateModified;
	/**
	 * Set by MeetingModel.addPageAction once an action is recorded for this page.
	 */
	public boolean hasLogEntries;
}
