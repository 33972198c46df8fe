// Stand-in for the old Android support library, which SmartRefreshLayout 2.x (served) is built against and no registry here serves: hands on to androidx.
package android.support.v7.widget;

import android.content.Context;

public class RecyclerView extends androidx.recyclerview.widget.RecyclerView {
    public RecyclerView(Context context) {
        super(context);
    }
}
