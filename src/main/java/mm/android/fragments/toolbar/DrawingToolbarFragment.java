/*
 * The common type the phone layout looks up; each orientation subclass supplies the layout.
 */
package mm.android.fragments.toolbar;

public class DrawingToolbarFragment extends ToolbarFragment {

}
