// Stand-in for the old Android support library, which SmartRefreshLayout 2.x (served) is built against and no registry here serves: hands on to androidx.
package android.support.v4.view;

import android.content.Context;

public class ViewPager extends androidx.viewpager.widget.ViewPager {
    public ViewPager(Context context) {
        super(context);
    }
}
