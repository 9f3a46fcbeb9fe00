// Stand-in for the androidhive sliding-menu tutorial's NavDrawerItem: one drawer entry (id, title, icon).
package info.androidhive.slidingmenu.model;

public class NavDrawerItem {

    private final String id;
    private final String title;
    private final int icon;

    public NavDrawerItem(String id, String title, int icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
