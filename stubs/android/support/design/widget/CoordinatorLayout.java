// Stand-in for the old Android support library, which SmartRefreshLayout 2.x (served) is built against and no registry here serves: hands on to androidx.
package android.support.design.widget;

import android.content.Context;

public class CoordinatorLayout extends androidx.coordinatorlayout.widget.CoordinatorLayout {
    public CoordinatorLayout(Context context) {
        super(context);
    }
}
