// Stand-in for the old Android support library, which SmartRefreshLayout 2.x (served) is built against and no registry here serves: hands on to androidx.
package android.support.v4.widget;

import android.content.Context;

public class NestedScrollView extends androidx.core.widget.NestedScrollView {
    public NestedScrollView(Context context) {
        super(context);
    }
}
