/*
 * Builds a grid coordinate system by picking a projection from the leading text of its name and
 * then passing the grid parameters to the inherited initialize. Each recognised prefix maps to a
 * fixed ProjectionRegistry id, and every branch uses a null second argument and the WGS84 datum
 * from DatumRegistry. Any other name is rejected.
 */
package unnamed;

public class NamedGridCoordinateSystem extends BaseTrack
{


    public NamedGridCoordinateSystem(double easting0, double northing0, double[] globalOriginLatLng,
            double[] baseLatLng, double[] gridStepEN, String name) 
    {
        // Matching uses case-sensitive startsWith, and the first matching branch wins, so extra
        // text after a prefix is allowed. A null name throws NullPointerException here.
        if(name.startsWith("(New Zealand Map Grid"))
        {
            projection = ProjectionRegistry.createProjection(25,null,DatumRegistry.wgs84);
            
        } else if(name.startsWith("(IG) Irish Grid"))
        {
            projection = ProjectionRegistry.createProjection(6,null,DatumRegistry.wgs84);
            
        } else if(name.startsWith("Rijksdriehoeksmeting"))
        {
            projection = ProjectionRegistry.createProjection(7,null,DatumRegistry.wgs84);
            
        } else if(name.startsWith("(SUI) Swiss Grid"))
        {
            projection = ProjectionRegistry.createProjection(4,null,DatumRegistry.wgs84);
            
        } else if(name.startsWith("France Lambert IV"))
        {
            projection = ProjectionRegistry.createProjection(16,null,DatumRegistry.wgs84);
            
        } else if(name.startsWith("France Lambert III"))
        {
            projection = ProjectionRegistry.createProjection(15,null,DatumRegistry.wgs84);
            
        } else if(name.startsWith("France Lambert II"))
        {
            projection = ProjectionRegistry.createProjection(14,null,DatumRegistry.wgs84);
            
        } else if(name.startsWith("France Lambert I"))
        {
            projection = ProjectionRegistry.createProjection(13,null,DatumRegistry.wgs84);
            
        } else if(name.startsWith("British National Grid"))
        {
            projection = ProjectionRegistry.createProjection(18,null,DatumRegistry.wgs84);
            
        } else if(name.startsWith("Swedish Grid"))
        {
            projection = ProjectionRegistry.createProjection(17,null,DatumRegistry.wgs84);
            
        } else if(name.startsWith("Victoria Australia VICGRID94"))
        {
            projection = ProjectionRegistry.createProjection(19,null,DatumRegistry.wgs84);
            
        } else if(name.startsWith("Victoria Australia (AMG)"))
        {
            projection = ProjectionRegistry.createProjection(20,null,DatumRegistry.wgs84);
            
        } else if(name.startsWith("Montana State Plane Zone"))
        {
            projection = ProjectionRegistry.createProjection(21,null,DatumRegistry.wgs84);
            
        } else if(name.startsWith("Italy Grid Zone 1"))
        {
            projection = ProjectionRegistry.createProjection(22,null,DatumRegistry.wgs84);
            
        } else if(name.startsWith("Italy Grid Zone 2"))
        {
            projection = ProjectionRegistry.createProjection(23,null,DatumRegistry.wgs84);
            
        } else if(name.startsWith("Victoria Australia (ISG)"))
        {
            projection = ProjectionRegistry.createProjection(24,null,DatumRegistry.wgs84);
            
        }else
        {
            // An unknown name throws an unchecked exception with no message before initialize
            // runs, so the constructor returns no object.
            throw new RuntimeException();
        }
      
        // Runs only after projection has been assigned and receives the constructor arguments
        // unchanged.
        initialize(easting0, northing0, globalOriginLatLng, baseLatLng, gridStepEN);
        
    }

}
