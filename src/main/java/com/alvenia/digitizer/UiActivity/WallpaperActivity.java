/*
 * Lets the user pick a wallpaper from the images in WallPictureUtil.WallPaperPic, shown in a grid.
 * Tapping a cell saves that image's drawable resource id under the "WALLPAPER_SELECT_ID"
 * preference and closes the screen at once. The back and confirm buttons therefore only close it,
 * without saving anything.
 */
package com.alvenia.digitizer.UiActivity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import common.lib.android.util.tools.PreferenceUtil;
import com.alvenia.digitizer.Base.WallPictureUtil;
import com.alvenia.digitizer.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.old_wallpaperactivity_layout)
public class WallpaperActivity extends Activity implements View.OnClickListener {
    @ViewInject(R.id.wallpaperactivity_layout_back)
    private ImageButton wallpaperactivity_layout_back;

    @ViewInject(R.id.wallpaperactivity_layout_confirm)
    private ImageButton wallpaperactivity_layout_confirm;

    @ViewInject(R.id.wallpaperactivity_layout_toolbar)
    private Toolbar wallpaperactivity_layout_toolbar;

    @ViewInject(R.id.wallpaperactivity_layout_list)
    private GridView wallpaperactivity_layout_list;


    private int originId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        x.view().inject(this);

        wallpaperactivity_layout_back.setOnClickListener(this);
        wallpaperactivity_layout_confirm.setOnClickListener(this);

        wallpaperactivity_layout_list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return WallPictureUtil.WallPaperPic.length;
            }

            @Override
            public Object getItem(int position) {
                return WallPictureUtil.WallPaperPic[position];
            }

            @Override
            public long getItemId(int position) {
                // The drawable resource id doubles as the item id, which gives each cell a stable
                // id independent of its position.
                return WallPictureUtil.WallPaperPic[position];
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Inflates only when the grid has no recycled cell to reuse. Passing the
                    // parent with attach set to false gives the row the grid's layout params
                    // without adding it, which an adapter view does not allow.
                    convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.pinnedlist_item_content, parent, false);
                }
                ImageView imageView = (ImageView)convertView.findViewById(R.id.wallpaper_item_content);
                imageView.setImageResource(WallPictureUtil.WallPaperPic[position]);

                CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.wallpaper_item_content_checkBox);
                // The box is shown on every cell, but its checked state is set only in the click
                // handler below.
                checkBox.setVisibility(View.VISIBLE);
                return convertView;
            }
        });

        wallpaperactivity_layout_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                CheckBox checkBox = (CheckBox)view.findViewById(R.id.wallpaper_item_content_checkBox);
                checkBox.setChecked(true);

                // Saves the resource id itself, not the grid position, and then finishes
                // immediately, so checking the box above is the last change made to the cell
                // before the screen closes.
                PreferenceUtil.putInt(WallpaperActivity.this, "WALLPAPER_SELECT_ID", WallPictureUtil.WallPaperPic[position]);
                WallpaperActivity.this.finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wallpaperactivity_layout_back:
                finish();
                break;
            // Confirm does the same as back, because a selection is already saved when its cell is
            // tapped.
            case R.id.wallpaperactivity_layout_confirm:
                finish();
                break;
        }
    }
}
