package mm.android.fragments.pager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import mc.android.canvas.CanvasInfo;

import mm.android.R;

/**
 * Popup holding a pen-width row and a color row. It stays open until both a width and a color have
 * been picked, or it is dismissed from outside.
 */
public class PalettePopup{

	private Listener listener;
	
	/**
	 * Background Drawable
	 */
	private Drawable background = null;
	
	/**
	 * Whether a width has been selected since the popup was last dismissed.
	 */
	private boolean widthSelected = false;
	
	/**
	 * Whether a color has been selected since the popup was last dismissed.
	 */
	private boolean colorSelected = false;
	
	/**
	 * Popup window
	 */
	private final PopupWindow window;
	
	/**
	 * List of width buttons that we reference and use.
	 */
	private final int[] size_buttons =
		{R.id.penSize1, R.id.penSize2, R.id.penSize3, R.id.penSize4};
	
	/**
	 * List of color buttons.
	 */
	private final int[] color_buttons =
		{R.id.color1, R.id.color2, R.id.color3, R.id.color4, R.id.color5,
			R.id.color6, R.id.color7, R.id.color8};
	
	/**
	 * Root
	 */
	private View root;
	
	/**
	 * Anchor view for this quickaction
	 */
	protected View anchor;
	
	/**
	 * Margin between PalettePopup and clicked button
	 */
	private static final int MARGIN = 60;
	
	/**
	 * Current width and color of the pen.
	 */
	private CanvasInfo cinfo;
	
	/**
	 * Constructor that takes an anchor view on which the selection shows up.
	 * @param anchor
	 */
	public PalettePopup(View anchor, CanvasInfo cinfo){
        this.anchor = anchor;
        this.window = new PopupWindow(anchor.getContext());
        this.cinfo = cinfo;
        
        // A touch outside the window closes it whether or not a selection was made. This relies on
        // setOutsideTouchable(true) in preShow.
        window.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss(true);
                    
                    return true;
                }
				return false;
			}
		});
        

        // Builds the content right away, so root is set before any show method runs preShow.
        onCreate();
	}
	
	/**
	 * Inflates the grid, wires the buttons and marks the ones matching the current pen width and
	 * color as selected.
	 */
	protected void onCreate()
	{
		ViewGroup root = (ViewGroup) ((LayoutInflater) anchor
				.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.popup_grid_layout, null);
		
		OnClickListener sizeChangeListener = new OnClickListener(){
    		public void onClick(View v)
    		{
    			// The index into size_buttons is the same index into CanvasInfo.PEN_WIDTHS, so the
    			// two arrays must stay in the same order.
    			int index = updateSizeButtons(v.getId());
	    		widthSelected = true;
	    		cinfo.setCurrentWidth(CanvasInfo.PEN_WIDTHS[index]);
	        	if(listener != null)
	        		listener.widthSelected(cinfo.getCurrentWidth());
	        	
	        	// Closes only if a color has also been picked since the last dismissal.
	        	dismiss(false);
	    		return;
    		}
    	};
    	
    	OnClickListener colorChangeListener = new OnClickListener(){
    		public void onClick(View v)
    		{
    			// The index into color_buttons is the same index into CanvasInfo.COLORS;
    			// reordering one without the other picks the wrong color.
    			int index = updateColorButtons(v.getId());
    			colorSelected = true;
	    		cinfo.setCurrentColor(CanvasInfo.COLORS[index]);
	    		if(listener != null)
	        		listener.colorSelected(cinfo.getCurrentColor());
	        	
	        	dismiss(false);
	    		return;
    		}
    	};
    	
    	for(int i = 0; i < size_buttons.length; ++i){
    		ImageButton v = (ImageButton)root.findViewById(size_buttons[i]);
    		v.setOnClickListener(sizeChangeListener);
    		
    		// When no width matches, no size button starts out selected. Both loops index the
    		// CanvasInfo arrays by button position, so each array must be at least as long as its
    		// button list.
    		if(CanvasInfo.PEN_WIDTHS[i] == cinfo.getCurrentWidth())
    			v.setSelected(true);
    	}
    	
    	for(int i = 0; i < color_buttons.length; ++i){
    		ImageButton v = (ImageButton)root.findViewById(color_buttons[i]);
    		v.setOnClickListener(colorChangeListener);
    		
    		if(CanvasInfo.COLORS[i] == cinfo.getCurrentColor())
    			v.setSelected(true);
    	}
    	
    	// Assigns this.root, which updateSizeButtons and updateColorButtons then search. The local
    	// root above shadows that field.
    	setContentView(root);
	}
	
	/**
	 * Selects the clicked button and clears the others. Returns its index, or 0 if the id is not
	 * in the list.
	 */
	private int updateSizeButtons(int selectedId){
		int selectedIndex = 0;
		for(int i = 0; i < size_buttons.length; ++i){
			ImageButton b = (ImageButton) root.findViewById(size_buttons[i]);
			if (selectedId == size_buttons[i]){
				selectedIndex = i;
				b.setSelected(true);
			}
			else{
				b.setSelected(false);
			}
		}
		
		return selectedIndex;
	}

	/**
	 * Update colors whenever a color button is clicked.
	 * @param selectedId
	 * 		The selectedId
	 * @return The index of the corresponding color
	 */
	private int updateColorButtons(int selectedId) {
		int selectedIndex = 0;
		for(int i = 0; i < color_buttons.length; ++i){
			ImageButton b = (ImageButton) root.findViewById(color_buttons[i]);
			if (selectedId == color_buttons[i]){
				selectedIndex = i;
				b.setSelected(true);
			}
			else{
				b.setSelected(false);
			}
		}
		
		return selectedIndex;
	}
	
	/**
	 * On show
	 */
	protected void onShow()
	{
		
	}
	
	/**
	 * PreShow
	 */
	private void preShow()
	{
		// Both constructors of the content go through setContentView, so root is null only if that
		// was never called.
		if(root == null)
			throw new IllegalStateException("setContentView was not called with a view to display.");
		onShow();
		
		if(background != null)
			window.setBackgroundDrawable(background);
		
		window.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		
		window.setContentView(root);
	}
	
	/**
	 * Set background drawable
	 * @param background	Background drawable
	 */
	public void setBackgroundDrawable(Drawable background)
	{
		this.background = background;
	}
	
	/**
	 * Set content view
	 * @param root	Root will be the view to set
	 */
	public void setContentView(View root)
	{
		this.root = root;
		
		window.setContentView(root);
	}
	
	/**
	 * Set content view
	 * @param layoutResID	Resource id
	 */
	public void setContentView(int layoutResID)
	{
		LayoutInflater inflator =
			(LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		setContentView(inflator.inflate(layoutResID, null));
	}
	
	/**
	 * Set listener on window dismissed
	 * 
	 * @param listener
	 */
	public void setOnDismissListener(PopupWindow.OnDismissListener listener)
	{
		window.setOnDismissListener(listener);
	}
	
	/**
	 * Show pop down menu
	 */
	public void showLikePopDownMenu()
	{
		showLikePopDownMenu(0, 0);
	}
	
	/**
	 * Show pop down menu with custom offsets
	 * @param xOffset
	 * @param yOffset
	 */
	public void showLikePopDownMenu(int xOffset, int yOffset)
	{
		preShow();
		
		window.setAnimationStyle(R.style.Animations_PopDownMenu);
		window.showAsDropDown(anchor, xOffset, yOffset);
	}
	
	/**
	 * Show quick action popup
	 */
	public void showLikeQuickAction()
	{
		showLikeQuickAction(0, 0);
	}
	
	/**
	 * Show quick action popup
	 * @param xOffset
	 * @param yOffset
	 */
	public void showLikeQuickAction(int xOffset, int yOffset)
	{
		preShow();
		
		int xPos, yPos;
		
		int[] location = new int[2];
		
		anchor.getLocationOnScreen(location);
		
		// Measures before the popup has a layout, so the measured size can be used for placement.
		root.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// The size is padded with MARGIN on each axis. For example, a 200x120 content gives
		// 260x180.
		int rootWidth=root.getMeasuredWidth()+MARGIN;
		int rootHeight=root.getMeasuredHeight()+MARGIN;

		int anchorRight = location[0]+anchor.getWidth();
		
		// The default places the popup to the left of xOffset and, when there is room, above
		// yOffset.
		xPos = xOffset - rootWidth;
		
		// Near the top (yOffset below rootHeight) it drops 25px below the point; otherwise it sits
		// rootHeight+25 above it.
		yPos = yOffset + ((yOffset < rootHeight) ? 25 : -rootHeight - 25);

        window.setAnimationStyle(R.style.Animations_GrowFromBottomRightToTopLeft);

        // Too close to the left edge, so it opens to the right of xOffset. The animation is chosen
        // to grow away from the corner nearest the point.
        if(xOffset < rootWidth) {
		xPos = xOffset;
            if(yOffset < rootHeight)window.setAnimationStyle(R.style.Animations_GrowFromTopLeftToBottomRight);
                else window.setAnimationStyle(R.style.Animations_GrowFromBottomLeftToTopRight);
        } else if(xOffset > anchorRight-rootWidth) {
            if(yOffset < rootHeight)
                window.setAnimationStyle(R.style.Animations_GrowFromTopRightToBottomLeft);
        } else if(yOffset < rootHeight)window.setAnimationStyle(R.style.Animations_GrowFromTopRightToBottomLeft);
		// With NO_GRAVITY, xPos and yPos are taken as screen coordinates.
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}
	
	/**
	 * Show at the center of the parent
	 */
	public void showAtCenter() {
	   preShow();
	   window.setAnimationStyle(R.style.Animations_Grow);
	   window.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	/**
	 * Dismiss the PalettePopup.
	 * @param closeAnyway
	 * 		If yes, PalettePopup gets closed anyway.
	 */
	public void dismiss(boolean closeAnyway)
	{
		// Both flags reset together so the next opening again needs both a width and a color.
		if(closeAnyway || (widthSelected && colorSelected)){
			widthSelected = false;
			colorSelected = false;
			window.dismiss();
		}
	}
	
	public interface Listener{
		public void widthSelected(float width);
		public void colorSelected(int color);
	}
	
	public Listener getListener(){
		return listener;
	}

	public void setListener(Listener listener){
		this.listener = listener;
	}
	
	public View getAnchor() {
		return anchor;
	}

	public void setAnchor(View anchor) {
		this.anchor = anchor;
	}
}
