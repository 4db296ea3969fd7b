/*
 * Describes one module: the Activity class that opens it, int title and icon values, bit sets of
 * the languages and countries it supports, and an optional array of widgets that callers look up
 * by size.
 */
package pridaza.petrol.essentials.modules;

import android.app.Activity;

import pridaza.petrol.essentials.Constants;

public class Module {

    private Class<? extends Activity> activity;
    private int icon;
    private int langs;
    private int countries;
    private int title;
    private Widget[] widgets;

    public Module(Class<? extends Activity> activity, int title, int icon, int langs, int countries, Widget[] widgets) {
        this.activity = activity;
        this.title = title;
        this.icon = icon;
        this.widgets = widgets;
        this.langs = langs;
        this.countries = countries;
    }

    public Class<? extends Activity> getActivity() {
        return activity;
    }

    public int getTitle() {
        return title;
    }

    /**
     * Returns the first widget whose width equals w and whose height equals h; returns null when
     * widgets is null, empty or has no widget of that size.
     */
    public Widget getWidget(int w, int h) {
        if (widgets != null && widgets.length > 0) {
            for (Widget widget : widgets) {
                if (widget.getWidth() == w && widget.getHeight() == h) {
                    return widget;
                }
            }
        }
        return null;
    }

    public int getIcon() {
        return icon;
    }

    public boolean isLang(int lang) {
        // The module supports a language when langs, the language mask and the given value share
        // at least one set bit.
        return (langs & Constants.LANG_MASK & lang) > 0;
    }

    public boolean isCountry(int country) {
        // Uses the same bit test as isLang, with the country mask in place of the language mask.
        return (countries & Constants.COUNTRY_MASK & country) > 0;
    }

}
