/*
 * Holds one NTv2 subgrid: its header bounds and intervals, plus per-node latitude and longitude
 * shifts with optional accuracies. The constructor parses a header and the node records from a
 * stream into arrays. applyShift locates the cell around a point and bilinearly interpolates its
 * four corner nodes through interpolate, reading them from those arrays or, when file is set, from
 * the file at dataStart. findSubGrid walks the subGrids tree to pick the most nested grid that
 * contains a point, using contains for the bounds test.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Arrays;

/**
 * This class represents a NTv2 subgrid of a NTv2 grid file.
 */
public class Ntv2SubGrid implements Cloneable, Serializable {
	public String subGridName;/*8*/
	public String parentName;/*8*/
	public String createdDate;/*8*/
	public String updatedDate;/*8*/
	public double southLat;/*8*/
    public double northLat;/*8*/ 
    public double westLon;/*8*/
    public double eastLon;/*8*/
    public double latInterval;/*8*/ 
    public double lonInterval;/*8*/
    public int numCols;/*4*/
    public int numRows;/*4*/
    public int numNodes;/*4*/
    /**
     * Node arrays are indexed as column + row * numCols, with rows counted from the south and
     * columns from the west, as applyShift computes them.
     */
    public float[] lonShifts;/*4*numNodes*/
    public float[] latShifts;/*4*numNodes*/
    /**
     * The accuracy arrays stay null unless the constructor was given isNTv2Record; in that case
     * applyShift reports accuracy as unavailable.
     */
    public float[] latAccuracies;/*4*numNodes*/
    public float[] lonAccuracies;/*4*numNodes*/
    /** pointer to the start of grid data
     */
    public long dataStart;
    
    /**
     * When this is non-null, applyShift reads node values from the file instead of the arrays,
     * locking on it so that concurrent seeks and reads do not interleave.
     */
    public RandomAccessFile file;
    /**
     * This byte order is used only on the file path; the constructor takes its own flag and does
     * not set this field.
     */
    public boolean littleEndian;
	/**
	 * Child grids searched by findSubGrid; setSubGrids stores a copy of the array here.
	 */
	public Ntv2SubGrid[] subGrids;
    
    public Ntv2SubGrid(InputStream in, boolean isLittleEndian, boolean isNTv2Record) throws IOException {
    	byte[] data8 = new byte[8];
    	byte[] data4 = new byte[4];
    	
    	// Each header value is read as two 8-byte blocks: the first is discarded and the value is
    	// taken from the second.
    	ByteConverter.readFully(in,data8);//8
    	ByteConverter.readFully(in,data8);//8
        subGridName = new String(data8, "UTF-8"); subGridName = subGridName.trim();
        
        ByteConverter.readFully(in,data8);//8
        ByteConverter.readFully(in,data8);//8
        parentName = new String(data8, "UTF-8");parentName = parentName.trim();
        
        ByteConverter.readFully(in,data8);//8
        ByteConverter.readFully(in,data8);//8
        // The dates are kept untrimmed, unlike the two names.
        createdDate = new String(data8, "UTF-8");
        
        ByteConverter.readFully(in,data8);//8
        ByteConverter.readFully(in,data8);//8
        updatedDate = new String(data8, "UTF-8");

        ByteConverter.readFully(in,data8);//8
        ByteConverter.readFully(in,data8);//8
        southLat = ByteConverter.readDouble(data8,isLittleEndian);
        
        ByteConverter.readFully(in,data8);//8
        ByteConverter.readFully(in,data8);//8
        northLat = ByteConverter.readDouble(data8,isLittleEndian);
        
        ByteConverter.readFully(in,data8);//8
        ByteConverter.readFully(in,data8);//8
        westLon = ByteConverter.readDouble(data8,isLittleEndian);
      
        ByteConverter.readFully(in,data8);//8
        ByteConverter.readFully(in,data8);//8
        eastLon = ByteConverter.readDouble(data8,isLittleEndian);
        
        ByteConverter.readFully(in,data8);//8
        ByteConverter.readFully(in,data8);//8
        latInterval = ByteConverter.readDouble(data8,isLittleEndian);
        
        ByteConverter.readFully(in,data8);//8
        ByteConverter.readFully(in,data8);//8
        lonInterval = ByteConverter.readDouble(data8,isLittleEndian);
        
        // Node counts per axis include both edges: west 0, east 10 and interval 2.5 give (10 /
        // 2.5) + 1 = 5 columns. The cast truncates, so bounds that are not an exact multiple of
        // the interval lose the partial step.
        numCols = (int)((eastLon-westLon)/lonInterval)+1;
        numRows = (int)((northLat-southLat)/latInterval)+1;
        
        ByteConverter.readFully(in,data8);//8
        ByteConverter.readFully(in,data8);//8
        numNodes = ByteConverter.readInt(data8,isLittleEndian);
        // The stored node count must match the derived grid size; otherwise parsing stops with
        // IllegalStateException.
        if(numNodes != numCols*numRows) throw new IllegalStateException("NTv2SubGrid " + subGridName + " has inconsistent grid dimesions");
        
        lonShifts = new float[numNodes];
        latShifts = new float[numNodes];
        if(isNTv2Record){
        	latAccuracies = new float[numNodes];
            lonAccuracies = new float[numNodes];
        }
        // Each node record is four 4-byte floats in the order lat shift, lon shift, lat accuracy,
        // lon accuracy. The last two are read even when they are not stored, so the stream stays
        // positioned at the next node.
        for(int i=0; i<numNodes; i++){
        	ByteConverter.readFullyLimited(in,data4,1);//4
           	latShifts[i] = ByteConverter.readFloat(data4,isLittleEndian);
        	ByteConverter.readFullyLimited(in,data4,1);//4
           	lonShifts[i] = ByteConverter.readFloat(data4,isLittleEndian);
        	ByteConverter.readFullyLimited(in,data4,1);//4
        	if(isNTv2Record)latAccuracies[i] = ByteConverter.readFloat(data4,isLittleEndian);
        	ByteConverter.readFullyLimited(in,data4,1);//4
        	if(isNTv2Record)lonAccuracies[i] = ByteConverter.readFloat(data4,isLittleEndian);
        }
    }

    /**
     * The name of the parent grid.
     * @return  the parent grid name 
     */
    public String getParentName() {
        return parentName;
    }

    /**
     * Finds the sub grid that contains the given point.
     *
     * @param longitude  the longitude of the point to locate
     * @param latitude  the latitude of the point to locate
     * @return  the sub grid containing the point, or null if outside
     */
    public Ntv2SubGrid findSubGrid(double longitude, double latitude) {
    	
        // Recursion descends into the first child, in array order, whose bounds contain the point.
        // If no child contains it, this grid is the answer; null means the point lies outside this
        // grid.
        if (contains(longitude, latitude)) {
            if (subGrids == null) {
                return this;
            } else {
                for (Ntv2SubGrid subGrid : subGrids) {
                    if (subGrid.contains(longitude, latitude)) {
                        return subGrid.findSubGrid(longitude, latitude);
                    }
                }
                return this;
            }
        }
       return null;
    }

    @Override
    public Object clone()
            throws CloneNotSupportedException {
         // super.clone copies fields shallowly, so the clone shares the shift and accuracy arrays
         // and the file with the original; only the subGrids tree is copied, with each child
         // cloned recursively.
         Ntv2SubGrid clone = (Ntv2SubGrid) super.clone();
        if (subGrids != null) {
            clone.subGrids = new Ntv2SubGrid[subGrids.length];
            for (int i = 0; i < subGrids.length; i++) {
                clone.subGrids[i] = (Ntv2SubGrid) subGrids[i].clone();
            }
        }
        return clone;
    }
    
	public String getSubGridName() {
		return subGridName;
	}

	/**
	 * Bilinear interpolation over a unit cell, with xFraction and yFraction measured from the
	 * bottom-left node. Example: corners 0, 2, 4, 6 (bottom-left, bottom-right, top-left,
	 * top-right) at 0.5, 0.5 give 2*0.5 + 0 + 4*0.5 + (0+6-2-4)*0.25 = 3.
	 */
	public final double interpolate(float bottomLeft,float bottomRigth,float topLeft,float topRight,
    		double xFraction, double yFraction) {
    /*
    (0,1) z011-- (1,1)
      |  |
      |  |
    (0,0) z000-- (1,0)
     
     */
    double bl = bottomLeft;
    double br = bottomRigth;
    double tl = topLeft;
    return (br - bl) * xFraction + bl + (tl - bl) * yFraction
            + (bl + topRight - br - tl) * xFraction * yFraction;
}
    
    /**
     * Apply a shift to the given point.
     *
     * @param src  the source coordinate
     */
    public void applyShift(ShiftCoordinate src) throws IOException{
     	// The int cast truncates toward zero, which matches floor for points that contains
     	// accepts, and gives the column and row of the cell's south-west node.
     	int loc_int = (int)((src.getLongitude()-westLon)/lonInterval);
    	int loci = (int)((src.getLatitude()-southLat)/latInterval);
    	double slon = westLon+(loc_int*lonInterval);
        double slat = southLat+(loci*latInterval); 	
        // The fractions are the point's offset inside that cell in units of one interval, ready
        // for interpolate.
        double xFraction =  (src.getLongitude()-slon)/lonInterval; 
        double yFraction = (src.getLatitude()-slat)/latInterval;
        
        // The east neighbour is +1 and the north neighbour is +numCols. Example: numCols 5, column
        // 2 and row 3 give s00 17, s10 18, s01 22 and s11 23.
        int s00  = loc_int + (loci*numCols);
	    int s10  = s00+1;
	    int s01  = s00+numCols;
	    int s11  = s01+1;
	    
        if(file == null){
            src.setLatShift(interpolate(latShifts[s00],latShifts[s10],latShifts[s01],latShifts[s11],xFraction,yFraction));
            src.setLonShift(interpolate(lonShifts[s00],lonShifts[s10],lonShifts[s01],lonShifts[s11],xFraction,yFraction));
            
            // Whether accuracy is available follows from whether the constructor filled the
            // arrays.
            if(lonAccuracies == null) {
				src.setLonAccuracyAvailable(false);
            } else {
                src.setLonAccuracyAvailable(true);
                src.setLonAccuracy(interpolate(lonAccuracies[s00],lonAccuracies[s10],lonAccuracies[s01],lonAccuracies[s11],xFraction,yFraction));

            }
	       	if(latAccuracies == null) {
                src.setLatAccuracyAvailable(false);
            } else {
                src.setLatAccuracyAvailable(true);
                src.setLatAccuracy(interpolate(latAccuracies[s00],latAccuracies[s10],latAccuracies[s01],latAccuracies[s11],xFraction,yFraction));
                
            }
        }else synchronized(file){
        	
	        // each node record holds 4 floats (16 bytes)
	        int n=16;
	        byte[] data4 = new byte[4];
	        
	        float lats00,lons00,lata00,lona00;
	        // Node records start 176 bytes past dataStart and are 16 bytes each, so an s00 of 17
	        // with a dataStart of 0 seeks to 176 + 272 = 448.
	        file.seek(dataStart+176+s00*n);
            file.read(data4);
	        // Field order per node is lat shift, lon shift, lat accuracy, lon accuracy, the same
	        // as in the constructor.
	        lats00 = ByteConverter.readFloat(data4, littleEndian);
	        file.read(data4);
	        lons00 = ByteConverter.readFloat(data4, littleEndian);
	        file.read(data4);
	        lata00 = ByteConverter.readFloat(data4, littleEndian);
	        file.read(data4);
	        lona00 = ByteConverter.readFloat(data4, littleEndian);
	        float lats10,lons10,lata10,lona10;
	        file.seek(dataStart+176+s10*n);
            file.read(data4);
	        lats10 = ByteConverter.readFloat(data4, littleEndian);
	        file.read(data4);
	        lons10 = ByteConverter.readFloat(data4, littleEndian);
	        file.read(data4);
	        lata10 = ByteConverter.readFloat(data4, littleEndian);
	        file.read(data4);
	        lona10 = ByteConverter.readFloat(data4, littleEndian);
	        float lats01,lons01,lata01,lona01;
	        file.seek(dataStart+176+s01*n);
            file.read(data4);
	        lats01 = ByteConverter.readFloat(data4, littleEndian);
	        file.read(data4);
	        lons01 = ByteConverter.readFloat(data4, littleEndian);
	        file.read(data4);
	        lata01 = ByteConverter.readFloat(data4, littleEndian);
	        file.read(data4);
	        lona01 = ByteConverter.readFloat(data4, littleEndian);
	        float lats11,lons11,lata11,lona11;
	        file.seek(dataStart+176+s11*n);
            file.read(data4);
	        lats11 = ByteConverter.readFloat(data4, littleEndian);
	        file.read(data4);
	        lons11 = ByteConverter.readFloat(data4, littleEndian);
	        file.read(data4);
	        lata11 = ByteConverter.readFloat(data4, littleEndian);
            file.read(data4);
	        lona11 = ByteConverter.readFloat(data4, littleEndian);
	    
	        // The corner order matches the array path, but unlike that path, accuracies here are
	        // always marked available.
	        src.setLatShift(interpolate(lats00,lats10,lats01,lats11,xFraction,yFraction));
	        src.setLonShift(interpolate(lons00,lons10,lons01,lons11,xFraction,yFraction));
	        
	       	src.setLonAccuracyAvailable(true);
	        src.setLonAccuracy(interpolate(lona00,lona10,lona01,lona11,xFraction,yFraction));
	        	
	       	src.setLatAccuracyAvailable(true);
	       	src.setLatAccuracy(interpolate(lata00,lata10,lata01,lata11,xFraction,yFraction));
	    }//synchronized
    }
    
    
    /**
     * Is the given point inside of the grid?
     *
     * @param   longitude the longitude of the point to lookup
     * @param   latitude the latitude of the point to lookup
     * @return  true if the point is contained in the grid,
     *          false otherwise
     */
    public final boolean contains(double longitude, double latitude) {
        // Bounds are half-open: the west and south edges are inside and the east and north edges
        // are not, so a point on the edge shared by two neighbouring grids falls in only one of
        // them.
        return longitude >= westLon && longitude < eastLon &&
               latitude >= southLat && latitude < northLat;
    }

 
    public void setSubGrids(final Ntv2SubGrid[] subGrids) {
    	// Arrays.copyOf copies only the array, so the child grid objects are shared; null clears
    	// the children.
    	this.subGrids =  subGrids==null? null: Arrays.copyOf(subGrids, subGrids.length);
	}
    
	@Override
	public String toString() {
		return subGridName;
	}
    
}
