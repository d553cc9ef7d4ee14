/*
 * Pages through pictures stored in the app's files directory, one zoomable PhotoView per page.
 * setPictures and setPicture change the adapter's own list. Because getItemPosition answers
 * POSITION_NONE, the next data-set change rebuilds every page from that list. Each page loads its
 * file through Glide, using the file's MD5 as the cache signature and no disk cache. When the
 * app-wide wallpaper flag is on, the picture is drawn over the wallpaper picked by the bean's
 * wallpaper id.
 */
package com.alvenia.digitizer.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.github.chrisbanes.photoview.PhotoView;
import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.util.BitmapFileUtil;
import com.alvenia.digitizer.util.WallpaperUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.MD5;

public class PictureInfoViewPagerAdapter extends PagerAdapter {
    private Context context;
    private View primaryView;

    public PictureInfoViewPagerAdapter(Context context) {
        this.context = context;
        pictures = new ArrayList<>();
    }

    /**
     * The adapter owns this list and fills it by copying, so later changes to the caller's list do
     * not show here.
     */
    private final List<PictureBean> pictures;
    public void setPictures(List<PictureBean> pictures){
        this.pictures.clear();
        this.pictures.addAll(pictures);
    }
    /**
     * index must already be in the list; ArrayList.set throws IndexOutOfBoundsException otherwise.
     */
    public void setPicture(int index, PictureBean pictureBean){
        pictures.set(index, pictureBean);
    }
    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        primaryView = (View) object;
    }

    @Override
    public int getCount() {
        return pictures.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key object for each page is the item view itself, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reporting every page as gone makes the pager destroy and rebuild all pages on
        // notifyDataSetChanged, so a picture replaced through setPicture is drawn again.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final PictureBean bean = pictures.get(position);

        View itemView = LayoutInflater.from(context).inflate(R.layout.pictureinfoactivity_layout_item, container, false);
        final PhotoView photoView = itemView.findViewById(R.id.pictureinfoactivity_layout_item_photoView);
        // The file hash serves as cache signature, so an edited picture is reloaded
        String md5 = "" + System.currentTimeMillis();
        try {
            md5 = MD5.md5(new File(context.getFilesDir().getAbsolutePath() + File.separator + bean.getPictureName()));
        } catch (IOException e) {
            e.printStackTrace();
        }

        Glide.with(context).load(context.getFilesDir().getAbsolutePath() + File.separator + bean.getPictureName()).asBitmap()
                .signature(new StringSignature(md5))
                .diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                if (!DigitizerApplication.getInstance().isUseWallpaper()) {
                    photoView.setImageBitmap(resource);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.outHeight = resource.getHeight();
                    options.outWidth = resource.getWidth();
                    options.inMutable = true;
                    // wallpaperIds is indexed by the bean's wallpaper id, so that id must lie
                    // within the array. inMutable asks for a mutable decoded bitmap.
                    Bitmap backGroundBitmap = BitmapFactory.decodeResource(context.getResources(), WallpaperUtil.WallpaperResources.wallpaperIds[bean.getWallpaperId()], options);
                    // The wallpaper is stretched to exactly the picture's size, so a 720x1280
                    // wallpaper becomes 1080x1920 for a 1080x1920 picture. The picture is then
                    // drawn over it from the top-left corner.
                    Bitmap newBitmap = Bitmap.createScaledBitmap(backGroundBitmap, resource.getWidth(), resource.getHeight(), false);
                    if (!backGroundBitmap.isRecycled()) {
                        Canvas canvas = new Canvas(newBitmap);
                        if (!resource.isRecycled()) {
                            canvas.drawBitmap(resource, 0, 0, null);
                            canvas.save();
                            canvas.restore();
                        } else {
                            // If Glide's bitmap has already been recycled, the picture is read
                            // again from the same file and drawn instead. If that read fails, the
                            // page shows only the wallpaper.
                            try {
                                canvas.drawBitmap(BitmapFileUtil.readBitmap(context.getFilesDir().getAbsolutePath() + File.separator + bean.getPictureName()), 0, 0, null);
                                canvas.save();
                                canvas.restore();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        photoView.setImageBitmap(newBitmap);
                    }
                }
            }
        });
        // The view is added to the container before it is returned, because the pager keeps only
        // the returned object and destroyItem removes that same view.
        container.addView(itemView, new ViewPager.LayoutParams());
        return itemView;
    }
}
