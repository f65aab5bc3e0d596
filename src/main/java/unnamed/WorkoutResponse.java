package unnamed;

/**
 * Upload reply of the training-diary sites: the id of the workout created from the file.
 */
public class WorkoutResponse extends TagebuchResponse {
    public final String workoutId;

    public WorkoutResponse(String workoutId) {
        super(1);
        this.workoutId = workoutId;
    }
}
