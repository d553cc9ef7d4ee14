/*
 * Feeds a sticky-header grid of saved pages. setList splits the pages into runs of equal creation
 * date and stores each run's number in the page's extend string. getHeaderId reads that number
 * back, so the grid draws a date header above each run. getView shows each thumbnail, plus a
 * checkbox while in edit mode. Selection flags live in a list kept alongside the pages and indexed
 * by grid position.
 */
package com.alvenia.digitizer.Base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvenia.digitizer.R;
import com.alvenia.einksdk.DBdata.PageBean;
import com.alvenia.einksdk.wkpaintview.utils.BitMapUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.List;

public class PageHistoryGridViewAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    private List<PageBean> pageList = null;
    private Context context ;
    private boolean isEdit = false ;
    private ArrayList<Boolean> selections = null ;


    public PageHistoryGridViewAdapter(Context context) {
        this.context = context;

        selections = new ArrayList<Boolean>();
    }

    /**
     * Pages should arrive sorted by date, because the run number only rises when a date differs
     * from the one before it. Dates A,A,B,A give ids 0,0,1,2, which is three headers. A null list
     * throws at size().
     */
    public void setList(List<PageBean> pageList) {
        selections.clear();
        this.pageList = pageList;

        String pageDate = "" ;
        int currId = 0 ;

        if (pageList.size() > 0) {
            pageDate = pageList.get(0).getPageCreateDate(); //设置第一天
            for(PageBean page : pageList) {

                if (!page.getPageCreateDate().equals(pageDate)) {
                    currId++ ;
                    pageDate = page.getPageCreateDate(); //后续设置
                }

                // The id is stored as decimal text and overwrites whatever the page's extend
                // string held before.
                page.setExtendString(""+currId); //设置id

                selections.add(false);
            }
        }
    }

    @Override
    public long getHeaderId(int position) {
        String idStr = pageList.get(position).getExtendString();
        // This parses the text stored by setList, so it works only for lists passed through
        // setList.
        return Integer.valueOf(idStr).longValue();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        PageBean page = pageList.get(position);
        // A new header view is inflated on every call; convertView is not reused.
        View view = LayoutInflater.from(context).inflate(R.layout.pinnedlist_item_head, parent, false);
        TextView headerView = (TextView) view.findViewById(R.id.pinnedlist_item_head);
        headerView.setText(page.getPageCreateDate()); //字符串
        return view;
    }

    public int getCount() {
        // Before setList runs, the grid reports no items instead of failing.
        return pageList == null ? 0 : pageList.size();
    }

    public Object getItem(int position) {
        return pageList.get(position);
    }

    public long getItemId(int position) {
        return pageList.get(position).getId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        PageBean page = pageList.get(position);

        if (null == convertView) {

            convertView = LayoutInflater.from(context).inflate(R.layout.pinnedlist_item_content, parent, false);
            selections.add(false);
        }

        ImageView imageView = (ImageView)convertView.findViewById(R.id.wallpaper_item_content);
        imageView.setImageBitmap(BitMapUtils.loadFromSdCard(page.getPageIconPath()));

        CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.wallpaper_item_content_checkBox);
        if (isEdit) {
            checkBox.setVisibility(View.VISIBLE);
            // Reapplying the stored flag to the checkbox on every redraw keeps a recycled view
            // from showing the previous position's checked state.
            setItemOnclick(convertView,position,selections.get(position));
        } else {
            checkBox.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
        notifyDataSetChanged();
    }

    public void setItemOnclick(View view,int position,boolean isSel) {

        CheckBox checkBox = (CheckBox)view.findViewById(R.id.wallpaper_item_content_checkBox);
        checkBox.setChecked(isSel);
        setItemSeled(position,isSel);
    }

    public boolean isEdit() {
        return isEdit ;
    }

    public boolean getItemSeled(int position) {
        return selections.get(position);
    }

    public void setItemSeled(int position,boolean sel) {
        selections.set(position, sel);
    }
}
