/*
 * Holds one slope stretch of a track, with its start, end, highest and lowest points each given as
 * a segment index plus a point index inside that segment, and the altitude and distance of each.
 * check tests that these values agree with each other. isEmpty tests a whole list. clone copies
 * the nested soons list one level at a time, down to the deepest level. Only the @Expose fields
 * are written when Gson is set to honour that annotation, so the max/min point data is not saved
 * with SLOPE_KEY data.
 */
package com.obdera.oruxmaps.modelo.utils;

import android.util.Log;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

//ajuste adicional sobre los tamos seleccionamos algunos puntos estimados
public class SlopeSegment implements Cloneable{
    public static final String SLOPE_KEY="slp_sgmts";
    @Expose public int iStart; //primer punto
    @Expose public float altStart; //alt primer punto
    @Expose public int iEnd; //ultimo punto
    @Expose public float altEnd; //alt ultimo punto
    @Expose public int iSegStart;
    @Expose public int iSegEnd;
    @Expose public float avgSlope;
    @Expose public boolean skip;
    @Expose public List<SlopeSegment> soons; //parejas de niveles 0-1 no added
    public float altMax;
    public int iMaxAlt;
    public int iSegMaxAlt;
    public double dToMaxAltPoint;
    public float altMin;
    public int iMinAlt;
    public int iSegMinAlt;
    public double dToMinAltPoint;
    @Expose public double distance;
    @Expose public String name;
    @Expose public double dFromStartPoint;
    @Expose public boolean doNotJoin;

    /**
     * Returns true for a null list, an empty list, or a list in which no segment has a distance
     * above zero.
     */
    public static boolean isEmpty(List<SlopeSegment> segments){
        if (segments==null) return true;
        for (SlopeSegment s:segments){
            if (s.distance>0) return false;
        }
        return true;
    }

    /**
     * Positions compare segment first: the point index matters only when the segment equals the
     * start or end segment, so (2,90) lies before (3,5).
     */
    public boolean check(){
        if (altMin>altEnd || altMin > altStart) return false;
        if (altMax<altStart || altMax<altEnd)return false;
        if (distance < dToMinAltPoint || distance < dToMaxAltPoint)return false;
        // The min and max points must lie inside the segment range, and then inside the point
        // range at the two boundary segments.
        if (iSegMinAlt < iSegStart || iSegMaxAlt<iSegStart || iSegMinAlt>iSegEnd || iSegMaxAlt> iSegEnd)return false;
        if (iSegMinAlt == iSegStart && iMinAlt < iStart) return false;
        if (iSegMaxAlt == iSegStart && iMaxAlt < iStart) return false;
        if (iSegMinAlt == iSegEnd && iMinAlt > iEnd) return false;
        if (iSegMaxAlt == iSegEnd && iMaxAlt > iEnd) return false;
        return true;
    }

    public void print(){
        Log.d("slp-->"," i0: "+ iSegStart +":"+iStart+" alt0: "+altStart
                +" if: "+ iSegEnd +":"+iEnd+" altf: "+altEnd
                +" imax: "+ iSegMaxAlt +":"+ iMaxAlt+" altmax: "+altMax
                +" imin: "+ iSegMinAlt +":"+iMinAlt+" altmin: "+altMin
                +" dist: "+ distance +" distMax: "+ dToMaxAltPoint +" distMin: "+ dToMinAltPoint);

    }

    @Override
    public SlopeSegment clone() {
        try {
            SlopeSegment slopeSegment = (SlopeSegment) super.clone();
            // super.clone shares the soons list, so a non-empty list is replaced by fresh clones.
            // A null or empty list stays the same reference in both objects.
            if (soons != null && !soons.isEmpty()){
                slopeSegment.soons = new ArrayList<>();
                for (SlopeSegment s:soons){
                    slopeSegment.soons.add(s.clone());
                }
            }
            return slopeSegment;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }

    }
}
