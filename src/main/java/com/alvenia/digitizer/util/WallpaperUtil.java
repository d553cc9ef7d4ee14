/*
 * Holds parallel drawable-id tables for seven wallpapers and a RecyclerView adapter that lists
 * them in one of two modes fixed at construction. The mode picks the row layout, which views each
 * holder looks up, and how selection is drawn. Mode 0 swaps an overlay image in for the background
 * on the item the listener reports as selected, while mode 1 checks a box on the item whose index
 * is saved under the preference WALLPAPER_SELECT_ID. Taps send the row position back to the
 * listener, and the adapter keeps no selection state of its own.
 */
package com.alvenia.digitizer.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.alvenia.digitizer.R;

import common.lib.android.util.tools.PreferenceUtil;

public class WallpaperUtil {
    // Drawable resource ids, one entry per wallpaper.
    public static class WallpaperResources {
        /**
         * The four arrays are indexed by the same adapter position, so they must keep the same
         * length and order; getItemCount takes its count from this one.
         */
        public static final int wallpaperIds[] = {
            R.drawable.white_paper,
            R.drawable.squre_paper,
            R.drawable.line_paper,
            R.drawable.line_p_paper,
            R.drawable.point_paper,
            R.drawable.vert_paper,
            R.drawable.vert_p_paper
        };

        public static final int wallpaperBackgroundIds[] = {
            R.drawable.white_paper_bg,
            R.drawable.squre_paper_bg,
            R.drawable.line_paper_bg,
            R.drawable.line_p_paper_bg,
            R.drawable.point_paper_bg,
            R.drawable.vert_paper_bg,
            R.drawable.vert_p_paper_bg
        };

        public static final int wallpaperOverlayIds[] = {
            R.drawable.white_paper_overlay,
            R.drawable.squre_paper_overlay,
            R.drawable.line_paper_overlay,
            R.drawable.line_p_paper_overlay,
            R.drawable.point_paper_overlay,
            R.drawable.vert_paper_overlay,
            R.drawable.vert_p_paper_overlay
        };

        public static final int wallpaperCheckedIds[] = {
            R.drawable.white_paper_checked,
            R.drawable.squre_paper_checked,
            R.drawable.line_paper_checked,
            R.drawable.line_p_paper_checked,
            R.drawable.point_paper_checked,
            R.drawable.vert_paper_checked,
            R.drawable.vert_p_paper_checked
        };
    }

    public static class WallpaperViewAdapter extends RecyclerView.Adapter<WallpaperViewAdapter.WallpaperViewHolder> {
        /**
         * The listener receives taps and, in mode 0 only, supplies the selected index; mode 1
         * reads it from preferences instead.
         */
        public interface OnItemClickListener {
            void onItemClick(View view, int position);

            int getSelectedId();
        }

        private Context context;
        private OnItemClickListener listener;
        /**
         * Valid values are 0 and 1; getItemViewType returns this for every position, so the same
         * value reaches onCreateViewHolder.
         */
        private int viewType;

        public WallpaperViewAdapter(Context context, int viewType, OnItemClickListener listener) {
            this.listener = listener;
            this.context = context;
            this.viewType = viewType;
        }

        @NonNull
        @Override
        public WallpaperViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            if (viewType == 0) {
                view = LayoutInflater.from(context).inflate(R.layout.wallpaper_item_content_small, parent, false);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.wallpaper_item_content, parent, false);
            }
            return new WallpaperViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull WallpaperViewAdapter.WallpaperViewHolder holder, int position) {
            // Mode 1 draws the plain wallpaper; mode 0 sets both background and overlay images,
            // and the selection check below decides which one is visible.
            if (viewType == 1) {
                holder.contentView.setBackgroundResource(WallpaperResources.wallpaperIds[position]);
            } else {
                holder.contentView.setBackgroundResource(WallpaperResources.wallpaperBackgroundIds[position]);
                holder.contentOverlayView.setBackgroundResource(WallpaperResources.wallpaperOverlayIds[position]);
            }

            // Defaults to 0, so the first wallpaper counts as selected when nothing is stored; in
            // mode 0 the listener's value replaces it.
            int currentSelected = PreferenceUtil.getInt(context, "WALLPAPER_SELECT_ID", 0);

            if (viewType == 0) {
                currentSelected = listener.getSelectedId();
            }
            if (viewType == 0) {
                // Example: with selected index 2, row 2 shows only its overlay and every other row
                // only its background.
                if (position == currentSelected) {
                    holder.contentOverlayView.setVisibility(View.VISIBLE);
                    holder.contentView.setVisibility(View.GONE);
                } else {
                    holder.contentOverlayView.setVisibility(View.GONE);
                    holder.contentView.setVisibility(View.VISIBLE);
                }
            } else {
                // Both checked state and visibility are set in each branch because holders are
                // recycled and may carry the previous row's state.
                if (position == currentSelected) {
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return WallpaperResources.wallpaperIds.length;
        }

        @Override
        public int getItemViewType(int position) {
            return viewType;
        }

        class WallpaperViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView contentView, contentOverlayView;
            private CheckBox checkBox;

            WallpaperViewHolder(View itemView) {
                super(itemView);

                contentView = itemView.findViewById(R.id.wallpaper_item_content);
                // Only the views the mode uses are looked up: checkBox stays null in mode 0 and
                // contentOverlayView in mode 1, matching the branches in onBindViewHolder.
                if (viewType == 1) {
                    checkBox = itemView.findViewById(R.id.wallpaper_item_content_checkBox);
                } else {
                    contentOverlayView = itemView.findViewById(R.id.wallpaper_item_content_2);
                }

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // NO_POSITION appears when the row is no longer bound to adapter data, such as
                // right after removal; the tap is then reported as position 0.
                if (position == RecyclerView.NO_POSITION) {
                    Log.e("HGL", "onClick: Wallpaper list, the position is -1." );
                    position = 0;
                }
                listener.onItemClick(v, position);
            }
        }
    }

}
