/*
 * Abstract fragment that routes canvas commands (clear, undo and actions received for a page) to
 * the CanvasView of the page now shown. It also passes that view's events up to the hosting
 * MainActivity: performed actions, undo/clear state and pen activation. Most of these paths are
 * gated by the subclass's canDraw. One palette popup is built lazily from the session's canvas
 * info, with this fragment as its listener. Subclasses supply the current view, page number, page
 * id and drawing permission.
 */
package mm.android.fragments.pager;

import android.app.Activity;

import mc.android.canvas.PageAction;
import mc.android.meetings.MeetingSession;

import mm.android.activities.MainActivity;
import mm.android.fragments.BaseFragment;

/**
 * Fragment that contains the canvas views of its pages
 */
public abstract class CanvasContainerFragment extends BaseFragment implements CanvasView.Listener, PalettePopup.Listener {

    private PalettePopup palettePopup;

    public void clear() {
        CanvasView c = getCurrentCanvasView();
        if (c != null)
            c.clear(true);
    }

    public void undo() {
        CanvasView c = getCurrentCanvasView();
        if (c != null)
            c.undo(true);
    }

    public void performAction(PageAction action) {
        String pageid = action.getPageid();
        String currentPageId = getCurrentPageId();
        // An action is applied only when its page id matches the current page id, ignoring case; a
        // null id on either side drops it.
        if (pageid == null || currentPageId == null || !pageid.equalsIgnoreCase(currentPageId))
            return;

        CanvasView cv = getCurrentCanvasView();
        if (cv != null)
            cv.performAction(action);
    }

    public void actionPerformed(PageAction action) {
        Activity act = getActivity();
        if (canDraw() && act != null && act instanceof MainActivity) {
            ((MainActivity)act).actionPerformed(action);
        }
    }

    public void undoClearChanged(int pageno, boolean canUndo, boolean canClear) {
        Activity act = getActivity();
        // State reported by a view for any page number other than the current one is dropped, so
        // only the shown page drives the activity's undo/clear state.
        if (canDraw() && pageno == getCurrentPageNo() && act != null && act instanceof MainActivity) {
            ((MainActivity)act).undoClearChanged(pageno, canUndo, canClear);
        }
    }

    public void showPalette(int x, int y) {
        if (canDraw()) {
            showPalettePopup(x, y);
        }
    }

    public PalettePopup getPalettePopup() {
        // Built on first use and reused afterwards; it takes the fragment's root view and the
        // session's canvas info at that moment.
        if (palettePopup == null) {
            palettePopup = new PalettePopup(getView(), getSession().getCanvasInfo());
            palettePopup.setListener(this);
        }
        return palettePopup;
    }

    public void showPaletteAtCenter() {
        if (canDraw()) {
            getPalettePopup().showAtCenter();
        }
    }

    private void showPalettePopup(int x, int y) {
        if (getSession() != null) {
            getPalettePopup().showLikeQuickAction(x, y);
        }
    }

    public void hidePalette() {
        if (palettePopup != null)
            palettePopup.dismiss(true);
    }

    /**
     * Choosing a width or a color from the palette also switches the activity to pen mode.
     */
    public void widthSelected(float size) {
        activatePen();
    }

    public void colorSelected(int color) {
        activatePen();
    }

    public void activatePen() {
        Activity act = getActivity();
        if (canDraw() && act != null && act instanceof MainActivity){
            ((MainActivity)act).activatePen();
        }
    }

    public void canShareChanged(boolean value) {
        if (getSession() != null && getSession().isMeetingActive()) {
            MeetingSession ms = getSession().getMeetingSession();
            // Only a user who can present in an active meeting gets the current page's undo/clear
            // state pushed again.
            if (ms.canPresent()) {
                CanvasView c = getCurrentCanvasView();
                // As in clear and undo, there is nothing to re-send without a current canvas view.
                if (c != null)
                    undoClearChanged(getCurrentPageNo(), c.canUndo(), c.canClear());
            }
        }
    }

    protected abstract boolean canDraw();

    protected abstract CanvasView getCurrentCanvasView();

    protected abstract int getCurrentPageNo();

    protected abstract String getCurrentPageId();
}
