/*
 * Describes one page change: a typed action on a page id, optionally carrying a drawn path.
 * Building from a Path with an empty path id yields a CLEAR action that drops the path; otherwise
 * a PATH action holds it.
 */
package mc.android.canvas;

import mc.android.util.Util;

public class PageAction {
	public PageActionType type;
	public String pageid;
	public Path path;
	
	public PageAction() {
		type = PageActionType.ANY;
	}
	
	public PageAction(PageActionType type, String pageid) {
		this.type = type;
		this.pageid = pageid;
	}
	public PageAction(Path path) {
		pageid = path.getPageid();
		if (Util.isEmpty(path.getPathid())) {
			type = PageActionType.CLEAR;
		} else {
			type = PageActionType.PATH;
			this.path = path;
		}
	}
	
	public String actionString() {
		return type.toString();
	}
	
	/**
	 * Empty unless this is a PATH action with a path, in which case it is the path's serialized
	 * form.
	 */
	public String toString() {
		String rv = "";
		if (type == PageActionType.PATH && path != null) {
			rv = path.toString();
		}
		return rv;
	}
	
	public PageActionType getType() {
		return type;
	}

	public void setType(PageActionType type) {
		this.type = type;
	}

	public String getPageid() {
		return pageid;
	}

	public void setPageid(String pageid) {
		this.pageid = pageid;
	}

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}
}
