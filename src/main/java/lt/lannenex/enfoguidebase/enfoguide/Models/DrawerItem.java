/*
 * Plain value for a drawer entry holding a title, an int icon and an int id. The id has no setter,
 * so only the three-argument constructor sets it, and the empty constructor leaves it at 0.
 */
package lt.lannenex.enfoguidebase.enfoguide.Models;

public class DrawerItem {
    private int _icon;
    private String _title;
    private int _id;

    public DrawerItem() {
    }

    public DrawerItem(String title, int icon, int id) {
        this._title = title;
        this._icon = icon;
        this._id = id;
    }

    public int getIcon() {
        return this._icon;
    }

    public int getId() {
        return this._id;
    }

    public String getTitle() {
        return this._title;
    }

    public void setIcon(int icon) {
        this._icon = icon;
    }

    public void setTitle(String title) {
        this._title = title;
    }

}
