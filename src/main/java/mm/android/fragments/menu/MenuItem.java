/*
 * Menu entry whose id is the string resource shown as its label.
 */
package mm.android.fragments.menu;

public class MenuItem {
	public int id;

	public MenuItem(int id) { 
		this.id = id;
	}
}
