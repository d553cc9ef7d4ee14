/*
 * Grid adapter for choosing one of four recognition languages. It starts with the index saved
 * under convert_language and marks that item selected. A click moves the selection to the clicked
 * item and redraws every item. It never saves the choice itself: MyScriptActivity reads
 * getSelectedLang when the user confirms.
 */
package com.alvenia.digitizer.myscript;

import common.lib.android.util.tools.PreferenceUtil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvenia.digitizer.R;

public class LangSelectAdapter extends RecyclerView.Adapter {
    /**
     * Both label arrays follow the index order of MyScriptActivity.langCodeFor: 0 zh_CN, 1 en_US,
     * 2 ja_JP, 3 fr_FR.
     */
    public static final String[] MULTILINE_LABELS = new String[]{"中文\n（中国）", "English\n(US)", "日本語\n（日本）", "Français\n(France)"};
    public static final String[] LABELS = new String[]{"中文（中国）", "English(US)", "日本語（日本）", "Français(France)"};
    private int selectedLang;
    private Context context;

    LangSelectAdapter(Context context) {
        this.context = context;
        selectedLang = PreferenceUtil.getInt(context, "convert_language", 0);
    }

    @NonNull
    public LangViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(this.context).inflate(R.layout.language_item_content, parent, false);
        return new LangViewHolder(itemView);
    }

    @SuppressLint("SetTextI18n")
    public void bindItemView(@NonNull LangViewHolder holder, int position) {
        // The cast requires the root view of language_item_content to be a TextView.
        TextView nameView =  (TextView) holder.itemView;
        nameView.setText(MULTILINE_LABELS[position]);
        nameView.setSelected(selectedLang == position);
        nameView.setTextColor(selectedLang == position ? Color.WHITE : context.getResources().getColor(R.color.toolbar_color));
    }


    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        this.bindItemView((LangViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return this.createItemHolder(viewGroup, viewType);
    }

    @Override
    public int getItemCount() {
        // Fixed at four, matching the length of both label arrays.
        return 4;
    }

    public int getSelectedLang() {
        return selectedLang;
    }

    class LangViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LangViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // If the holder is no longer bound to a position, the selection falls back to index 0.
            selectedLang = getAdapterPosition() == RecyclerView.NO_POSITION ? 0 : getAdapterPosition();
            // The whole data set is refreshed so the previously selected item is also redrawn as
            // unselected.
            notifyDataSetChanged();
        }
    }
}
