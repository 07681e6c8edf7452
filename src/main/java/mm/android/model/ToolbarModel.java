/*
 * Keeps the display state of each toolbar button in a map keyed by view id and updates it in
 * response to app events such as page changes, meeting start and end, or sharing rights. Handlers
 * look buttons up with map.get, so any id a handler touches must be in the map or the call throws
 * a NullPointerException. save() stores a deep snapshot and restore() swaps in a fresh copy of it.
 * enableDrawing also resets undo and clear, which fixes the order of steps in the handlers that
 * call it.
 */
package mm.android.model;

import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import mc.android.ResourceUri;

import mm.android.R;

public class ToolbarModel implements Serializable {
	/**
	 * Live button states; restore() and setMap() replace this map as a whole.
	 */
	private HashMap< Integer, ToolbarButton> map;
	/**
	 * Snapshot from the last save(); null until save() is first called.
	 */
	private HashMap< Integer, ToolbarButton> savedMap;

	public HashMap<Integer, ToolbarButton> getMap() {
		// Returns the live map itself, so a reference taken before restore() still points at the
		// old map.
		return map;
	}

	public void setMap(HashMap<Integer, ToolbarButton> map) {
		this.map = map;
	}
	
	public ToolbarButton get(int id) {
		// Returns null for an id that is not in the map.
		return this.map.get(id);
	}
	
	// ctor
	public ToolbarModel() {
		// Pre-meeting layout: meetings, run, files, settings, add document, invite and file menu
		// usable; leave and people hidden; paging and drawing controls disabled until content
		// arrives.
		map = new HashMap<Integer, ToolbarButton>();
		savedMap = null;
		
		map.put(R.id.button_meetings, new ToolbarButton(R.id.button_meetings, ToolbarButtonState.ENABLED));
		map.put(R.id.button_run, new ToolbarButton(R.id.button_run, ToolbarButtonState.ENABLED));
		map.put(R.id.button_leave, new ToolbarButton(R.id.button_leave, ToolbarButtonState.HIDDEN));
		map.put(R.id.button_people, new ToolbarButton(R.id.button_people, ToolbarButtonState.HIDDEN));
		map.put(R.id.button_files, new ToolbarButton(R.id.button_files, ToolbarButtonState.ENABLED));
		map.put(R.id.button_settings, new ToolbarButton(R.id.button_settings, ToolbarButtonState.ENABLED));
		map.put(R.id.button_people, new ToolbarButton(R.id.button_people, ToolbarButtonState.HIDDEN));
		map.put(R.id.button_add_document, new ToolbarButton(R.id.button_add_document, ToolbarButtonState.ENABLED));
		map.put(R.id.button_invite, new ToolbarButton(R.id.button_invite, ToolbarButtonState.ENABLED));
		map.put(R.id.button_file_menu, new ToolbarButton(R.id.button_file_menu, ToolbarButtonState.ENABLED));
		map.put(R.id.button_left_arrow, new ToolbarButton(R.id.button_left_arrow, ToolbarButtonState.DISABLED));
		map.put(R.id.button_right_arrow, new ToolbarButton(R.id.button_right_arrow, ToolbarButtonState.DISABLED));
		map.put(R.id.button_pages, new ToolbarButton(R.id.button_pages, ToolbarButtonState.DISABLED));
		map.put(R.id.button_palette, new ToolbarButton(R.id.button_palette, ToolbarButtonState.DISABLED));
		map.put(R.id.button_pen, new ToolbarButton(R.id.button_pen, ToolbarButtonState.DISABLED));
		map.put(R.id.button_eraser, new ToolbarButton(R.id.button_eraser, ToolbarButtonState.DISABLED));
		map.put(R.id.button_undo, new ToolbarButton(R.id.button_undo, ToolbarButtonState.DISABLED));
		map.put(R.id.button_clear, new ToolbarButton(R.id.button_clear, ToolbarButtonState.DISABLED));
	}
	
	public void save() {
		savedMap = copy(map);
	}
	
	/**
	 * Before any save() there is nothing to restore and the map stays as it is. The snapshot is
	 * copied, so a second restore() gives back the saved states again.
	 */
	public void restore() {
		if (savedMap == null)
			return;
		
		map = copy(savedMap);
	}
	
	private static HashMap<Integer, ToolbarButton> copy(HashMap<Integer, ToolbarButton> buttons) {
		// Each button is rebuilt with new ToolbarButton, so setState on the live map never reaches
		// the snapshot, and the other way round.
		HashMap<Integer, ToolbarButton> copied = new HashMap<Integer, ToolbarButton>();
		
		for (Map.Entry<Integer, ToolbarButton> entry : buttons.entrySet()) {
			ToolbarButton button = entry.getValue();
			copied.put(entry.getKey(), new ToolbarButton(button.getResourceId(), button.getState()));				
		}
		return copied;
	}
	
	// event handlers
	public void contentCleared() {
		// Disables paging and drawing, and through enableDrawing also undo and clear.
		enableNavigation(false);
		enableDrawing(false);
	}
	
	public void sessionChanged(boolean isLoggedIn) {
		// setEnabled turns a HIDDEN invite button, as meetingStarted leaves it for a
		// non-organizer, into ENABLED or DISABLED.
		map.get(R.id.button_invite).setEnabled(isLoggedIn);
	}
	
	public void enableNavigation(boolean enabled) {
		// Left, right and pages move together here; pageChanged sets left and right separately.
		map.get(R.id.button_left_arrow).setEnabled(enabled);
		map.get(R.id.button_right_arrow).setEnabled(enabled);
		map.get(R.id.button_pages).setEnabled(enabled);
	}
	
	public void pageChanged(Bundle data) {
		// Bundle.getInt gives 0 for a missing key, so without pageno and npages both arrows end up
		// disabled.
		int pageno = data.getInt("pageno"), npages = data.getInt("npages");
		// Pages count from 1: page 1 of 3 enables only next, 3 of 3 only previous, 2 of 3 both.
		boolean hasPrev = pageno > 1, hasNext = pageno < npages;
		
		map.get(R.id.button_left_arrow).setEnabled(hasPrev);
		map.get(R.id.button_right_arrow).setEnabled(hasNext);
		map.get(R.id.button_pages).setEnabled(true);
		map.get(R.id.button_file_menu).setState(ToolbarButtonState.ENABLED);
		map.get(R.id.button_pages).setState(ToolbarButtonState.ENABLED);
		
		// Drawing is switched on only while it is still off; calling enableDrawing every time
		// would drop an ACTIVE pen or eraser back to ENABLED and reset undo and clear to DISABLED.
		if (map.get(R.id.button_palette).getState() == ToolbarButtonState.DISABLED)
			enableDrawing(true);
	}
	
	private void enableDrawing(boolean enabled) {
		// Pen, eraser and palette follow the flag, but undo and clear become DISABLED either way.
		map.get(R.id.button_pen).setEnabled(enabled);
		map.get(R.id.button_eraser).setEnabled(enabled);
		map.get(R.id.button_palette).setEnabled(enabled);
		
		map.get(R.id.button_undo).setState(ToolbarButtonState.DISABLED);
		map.get(R.id.button_clear).setState(ToolbarButtonState.DISABLED);
	}
	
	private void enableContentOperations(boolean enabled) {
		map.get(R.id.button_files).setEnabled(enabled);
		map.get(R.id.button_add_document).setEnabled(enabled);
		map.get(R.id.button_run).setEnabled(enabled);
	}
	
	public void penClicked() {
		// Toggles the pen between ACTIVE and ENABLED; activating it sets the eraser to ENABLED,
		// even from DISABLED or HIDDEN, so activating one tool takes ACTIVE away from the other.
		ToolbarButton button = map.get(R.id.button_pen);
		if (button.getState() == ToolbarButtonState.ACTIVE) {
			map.get(R.id.button_pen).setState(ToolbarButtonState.ENABLED);
		}
		else {
			map.get(R.id.button_eraser).setState(ToolbarButtonState.ENABLED);
			map.get(R.id.button_pen).setState(ToolbarButtonState.ACTIVE);
		}
	}
	
	public void eraserClicked() {
		// Same toggle as penClicked with pen and eraser swapped.
		ToolbarButton button = map.get(R.id.button_eraser);
		if (button.getState() == ToolbarButtonState.ACTIVE) {
			map.get(R.id.button_eraser).setState(ToolbarButtonState.ENABLED);
		}
		else {
			map.get(R.id.button_pen).setState(ToolbarButtonState.ENABLED);
			map.get(R.id.button_eraser).setState(ToolbarButtonState.ACTIVE);
		}		
	}
	
	public void undoClearChanged(boolean canUndo, boolean canClear) {
		// A DISABLED pen means drawing is off, so drawing is switched on first; this must come
		// before the two setEnabled calls, because enableDrawing resets undo and clear to
		// DISABLED.
		ToolbarButtonState state = map.get(R.id.button_pen).getState();
		
		if (state == ToolbarButtonState.DISABLED)
			enableDrawing(true);
		
		map.get(R.id.button_undo).setEnabled(canUndo);
		map.get(R.id.button_clear).setEnabled(canClear);
	}
	
	public void activatePen() {
		map.get(R.id.button_eraser).setState(ToolbarButtonState.ENABLED);
		map.get(R.id.button_pen).setState(ToolbarButtonState.ACTIVE);
	}
	
	public void meetingStarted(boolean isOrganizer, boolean canShare) {
		map.get(R.id.button_meetings).setState(ToolbarButtonState.HIDDEN);
		map.get(R.id.button_settings).setState(ToolbarButtonState.HIDDEN);
		
		map.get(R.id.button_leave).setState(ToolbarButtonState.ENABLED);
		
		// Files, add document and run follow canShare, so a participant without sharing rights
		// gets them disabled.
		enableContentOperations(canShare);
		
		if (isOrganizer) {
			map.get(R.id.button_people).setState(ToolbarButtonState.ENABLED);
			map.get(R.id.button_invite).setState(ToolbarButtonState.ENABLED);
		}
		else {
			map.get(R.id.button_people).setState(ToolbarButtonState.HIDDEN);
			map.get(R.id.button_invite).setState(ToolbarButtonState.HIDDEN);
		}
	}
	
	public void meetingEnded(boolean isLoggedIn) {
		// Restores the pre-meeting layout, except invite, which follows isLoggedIn as in
		// sessionChanged.
		map.get(R.id.button_meetings).setState(ToolbarButtonState.ENABLED);
		
		map.get(R.id.button_leave).setState(ToolbarButtonState.HIDDEN);
		map.get(R.id.button_people).setState(ToolbarButtonState.HIDDEN);
		
		map.get(R.id.button_settings).setState(ToolbarButtonState.ENABLED);
		map.get(R.id.button_files).setState(ToolbarButtonState.ENABLED);
		map.get(R.id.button_add_document).setState(ToolbarButtonState.ENABLED);
		map.get(R.id.button_invite).setEnabled(isLoggedIn);
		map.get(R.id.button_run).setState(ToolbarButtonState.ENABLED);
	}
	
	public void canShareChanged(String currentUriStr, boolean canShare, boolean isPresenter) {
		// isPage is true only when parse returns a URI whose scheme is "page", ignoring case; a
		// null result counts as not a page.
		ResourceUri currentUri = ResourceUri.parse(currentUriStr);
		boolean isPage = currentUri != null &&
					currentUri.getScheme().equalsIgnoreCase("page");
		
		// Each flag narrows the next: canShare true and isPresenter false on a page enables
		// content operations and drawing but leaves navigation disabled.
		enableContentOperations(canShare);
		enableDrawing(canShare && isPage);
		enableNavigation(canShare && isPresenter && isPage);
	}
	
	public void widgetLoaded() {
		// Loading a widget or a video ends paging and drawing the same way as cleared content.
		contentCleared();
	}
	
	public void videoLoaded() {
		contentCleared();
	}
	
	public void displayMeetingPage() {
		// Only navigation is disabled; drawing states are kept.
		enableNavigation(false);		
	}
}
