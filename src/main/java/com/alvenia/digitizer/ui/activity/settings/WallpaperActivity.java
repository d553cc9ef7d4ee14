/*
 * Lets the user choose a wallpaper from a two-column grid and confirm or discard the choice. Two
 * stored values carry the state: WALLPAPER_ID holds the confirmed wallpaper and
 * WALLPAPER_SELECT_ID holds the pending pick. Tapping an item stores it as pending, confirm copies
 * pending into WALLPAPER_ID, and back resets pending to the value read at startup.
 */
package com.alvenia.digitizer.ui.activity.settings;

import common.lib.android.util.tools.PreferenceUtil;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.alvenia.digitizer.R;
import com.alvenia.digitizer.ui.base.BaseActivity;
import com.alvenia.digitizer.util.WallpaperUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.wallpaperactivity_layout)
public class WallpaperActivity extends BaseActivity implements View.OnClickListener, WallpaperUtil.WallpaperViewAdapter.OnItemClickListener {
    @ViewInject(R.id.wallpaperactivity_layout_toolbar)
    private Toolbar toolbar;
    @ViewInject(R.id.wallpaperactivity_layout_back)
    private ImageButton backButton;
    @ViewInject(R.id.wallpaperactivity_layout_confirm)
    private ImageButton confirmButton;
    @ViewInject(R.id.wallpaperactivity_layout_list)
    private RecyclerView recyclerView;

    /**
     * WALLPAPER_ID as read when the list was set up (0 if none), used by back to reset the pending
     * pick.
     */
    private int savedId;
    private WallpaperUtil.WallpaperViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar();
        setupList();
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void setupList() {
        GridLayoutManager manager = new GridLayoutManager(this, 2);
        adapter = new WallpaperUtil.WallpaperViewAdapter(this, 1, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(manager);
        recyclerView.setClipToPadding(false);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Each cell gets 10 px on every side, so two neighbouring cells sit 20 px apart.
                outRect.set(10, 10, 10, 10);
            }
        });
        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        savedId = PreferenceUtil.getInt(this, "WALLPAPER_ID", 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wallpaperactivity_layout_back:
                // Back puts the pending pick back to the confirmed one, so a discarded choice does
                // not linger for later screens.
                PreferenceUtil.putInt(this, "WALLPAPER_SELECT_ID", savedId);
                finish();
                break;
            case R.id.wallpaperactivity_layout_confirm:
                // Confirm copies the pending pick into WALLPAPER_ID; with no pending pick stored,
                // 0 is written.
                PreferenceUtil.putInt(this, "WALLPAPER_ID", PreferenceUtil.getInt(this, "WALLPAPER_SELECT_ID", 0));
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The tapped position becomes the pending pick, and the whole adapter is redrawn.
        PreferenceUtil.putInt(this, "WALLPAPER_SELECT_ID", position);
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getSelectedId() {
        return 0;
    }
}
