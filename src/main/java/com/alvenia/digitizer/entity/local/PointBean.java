/*
 * Database entity for one pen sample, stored in the point table and tied to its line by lineId,
 * with an index on lineId created together with the table. obtain parses a comma-separated hex
 * sample and keeps it only when it lies within the touch-panel limits held by
 * DigitizerApplication.
 */
package com.alvenia.digitizer.entity.local;

import com.alvenia.digitizer.DigitizerApplication;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 数据库实体点
 */
@Table(name = "point",
        onCreated = "CREATE INDEX GET_LINE ON point(lineId)")
public class PointBean implements Serializable{

    private static final long serialVersionUID = -7798116207604833450L;
    /**
     * Filled by the database on insert; a point not yet saved holds 0.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int id;                                 //点ID   自增

    @Column(name = "lineId")
    private int lineId;                             //所属线ID

    @Column(name = "x")
    private int x;                                  //X坐标

    @Column(name = "y")
    private int y;                                  //Y坐标

    @Column(name = "p")
    private int p;                                  //压力值

    @Column(name = "order")
    private int order;

    public PointBean(){}

    public PointBean(int x, int y, int p) {
        this.x = x;
        this.y = y;
        this.p = p;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLineId() {
        return lineId;
    }

    public void setLineId(int lineId) {
        this.lineId = lineId;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getP() {
        return p;
    }

    public void setP(int p) {
        this.p = p;
    }
    /**
     * Keeps the low 15 bits of p; e.g. p = 0x8200 gives 0x0200, i.e. 512, while the stored p keeps
     * the masked-off bits.
     */
    public int getRealP(){
        return p & 0x7FFF;
    }

    public static PointBean obtain(String message) {
        String[] fields = message.split(",");
        PointBean result = null;
        // Input must split into exactly three fields, else null is returned; e.g. "1A,2F,8200"
        // gives x 26, y 47 and p 0x8200, whose real pressure 512 is what gets checked against the
        // limit.
        if (fields.length == 3) {
            PointBean point = new PointBean();

            try {
                point.setX(Integer.valueOf(fields[0], 16));
                point.setY(Integer.valueOf(fields[1], 16));
                point.setP(Integer.valueOf(fields[2], 16));
                // Limits are inclusive: a value equal to the width, height or pressure limit is
                // accepted.
                if(point.getX() > DigitizerApplication.getInstance().getDeviceTpWidth() ||
                        point.getY() > DigitizerApplication.getInstance().getDeviceTpHeight() ||
                        point.getRealP() > DigitizerApplication.getInstance().getDeviceTpPressure()){
                    point = null;
                }
                result = point;
            }catch (Exception e){
                result = null;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "PointBean{" +
                "x=" + x +
                ", y=" + y +
                ", p=" + p +
                '}';
    }
}
