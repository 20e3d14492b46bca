// Stand-in for AHBottomNavigation (com.aurelhubert.ahbottomnavigation), which no registry serves:
// one tab of the bottom navigation, as resource ids.
package com.aurelhubert.ahbottomnavigation;

public class AHBottomNavigationItem {
    final int titleRes;
    final int drawableRes;
    final int colorRes;

    public AHBottomNavigationItem(int titleRes, int drawableRes, int colorRes) {
        this.titleRes = titleRes;
        this.drawableRes = drawableRes;
        this.colorRes = colorRes;
    }
}
