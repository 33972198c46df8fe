/*
 * Shows each selected friend as a rounded avatar in a horizontal strip: convert loads the friend's
 * avatar address through Glide into the row's image view.
 */
package com.sollebex.app.pages.select;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lanraria.app.R;
import com.sollebex.app.models.FriendModel;
import com.sollebex.app.util.GlideRoundTransform;

import java.util.List;

public class SelectAdapter extends BaseQuickAdapter<FriendModel.DataBean, BaseViewHolder> {


    public SelectAdapter(int layoutResId, List<FriendModel.DataBean> data) {
        // The list is held by reference, so a caller that changes it and then calls
        // notifyDataSetChanged sees the rows change.
        super(layoutResId, data);


    }
    @Override
    protected void convert(BaseViewHolder helper, FriendModel.DataBean item) {
        ImageView imageView = helper.getView(R.id.img);
        // Built for every row: a failed load shows the default avatar, corners are rounded by
        // GlideRoundTransform with 4, and every image is cached on disk.
        RequestOptions requestOptions = new RequestOptions()
                .error(R.drawable.ava)
                .transform(new GlideRoundTransform(getContext(),4))
                .diskCacheStrategy( DiskCacheStrategy.ALL);
        Glide.with(getContext()).load(item.getAvatar()).apply(requestOptions).into(imageView);

    }
}
