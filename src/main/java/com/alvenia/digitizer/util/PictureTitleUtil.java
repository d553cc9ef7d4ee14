package com.alvenia.digitizer.util;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.entity.local.PictureBean;

import java.util.List;
import java.util.Locale;

import org.xutils.ex.DbException;

/**
 * Pages are numbered from 1 within their day (pictureCreateTime), oldest first; deleted pictures
 * don't count.
 */
public class PictureTitleUtil {

    /** The picture's number within createTime, two digits at least ("07"). */
    public static String getPageNumber(PictureBean picture, String createTime) {
        int number = 0;
        try {
            List<PictureBean> pictures = DigitizerApplication.getInstance().getDbManager().selector(PictureBean.class)
                    .where("pictureCreateTime", "=", createTime).and("isDelete", "=", false)
                    .orderBy("pictureTime").orderBy("id").findAll();
            while (pictures != null && number < pictures.size() && pictures.get(number).getId() != picture.getId()) {
                number++;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return String.format(Locale.US, "%02d", number + 1);
    }

    /** The number a new page of the day date gets. */
    public static int getPageCount(String date) {
        try {
            return (int) DigitizerApplication.getInstance().getDbManager().selector(PictureBean.class)
                    .where("pictureCreateTime", "=", date).and("isDelete", "=", false).count() + 1;
        } catch (DbException e) {
            e.printStackTrace();
            return 1;
        }
    }
}
