package pridaza.petrol.essentials.modules;

import pridaza.petrol.dashboard.WidgetFragment;

/**
 * A dashboard tile of a module: the fragment that draws it and the size it fills, in dashboard
 * cells.
 */
public class Widget {

    private Class<? extends WidgetFragment> widget;
    private int width;
    private int height;

    public Widget(Class<? extends WidgetFragment> widget, int width, int height) {
        this.widget = widget;
        this.width = width;
        this.height = height;
    }

    public Class<? extends WidgetFragment> getWidget() {
        return widget;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
