/*
 * Feeds a sticky-header grid: getView binds each picture to a tile, and getHeaderId with
 * getHeaderView groups tiles under a header showing the creation time. The list is held by
 * reference from setPictures and read on every bind. editMode decides whether tiles show their
 * check boxes. setPictures does not refresh the grid, but setEditMode does.
 */
package com.alvenia.digitizer.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.util.BitmapFileUtil;
import com.alvenia.digitizer.util.WallpaperUtil;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The gallery: pictures under sticky date headers. The header id is the picture's group (getType),
 * so pictures must arrive grouped. A tile shows the picture's PNG, over its wallpaper when
 * wallpapers are in use, and in edit mode a check mark from isSelected.
 */
public class PictureGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    private List<PictureBean> pictures = null;
    private Context context;
    private boolean editMode = false;

    public PictureGridAdapter(Context context) {
        this.context = context;
    }

    public void setPictures(List<PictureBean> pictures) {
        this.pictures = pictures;
    }

    @Override
    public long getHeaderId(int position) {
        // The type is the section key: a picture whose type differs from its neighbour's starts a
        // new header.
        return pictures.get(position).getType();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled header view when given one and inflates only when there is none.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.pinnedlist_item_head, parent, false);
        }
        TextView headerView = convertView.findViewById(R.id.pinnedlist_item_head);
        headerView.setText(pictures.get(position).getPictureCreateTime());
        return convertView;
    }

    @Override
    public int getCount() {
        // Zero before setPictures is called, so the grid can draw empty; the other accessors
        // assume the list is set.
        return pictures == null ? 0 : pictures.size();
    }

    @Override
    public Object getItem(int position) {
        return pictures.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The picture's own id serves as the item id.
        return pictures.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PictureBean picture = pictures.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.pinnedlist_item_content, parent, false);
        }
        ImageView imageView = convertView.findViewById(R.id.wallpaper_item_content);
        // The background is the wallpaper resource that the picture's wallpaperId picks as an
        // index into wallpaperIds.
        if (DigitizerApplication.getInstance().isUseWallpaper()) {
            imageView.setBackgroundResource(WallpaperUtil.WallpaperResources.wallpaperIds[picture.getWallpaperId()]);
        }
        try {
            // Reads the PNG from app-private storage on every bind; a missing file yields null,
            // which clears the image.
            imageView.setImageBitmap(BitmapFileUtil.readBitmap(new File(context.getFilesDir(), picture.getPictureName()).getPath()));
        } catch (IOException e) {
            Log.e("PictureGridAdapter", "no image for " + picture.getPictureName(), e);
            imageView.setImageBitmap(null);
        }
        CheckBox checkBox = convertView.findViewById(R.id.wallpaper_item_content_checkBox);
        // GONE in normal mode so the box takes no space; its checked state is still bound from
        // isSelected.
        checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        checkBox.setChecked(picture.isSelected());
        return convertView;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Rebinds the visible tiles so each shows or hides its check mark.
        notifyDataSetChanged();
    }
}
