package unnamed;

/**
 * A reply of the training-diary sites: type 5 login (LoginResponse), 1 workout created
 * (WorkoutResponse), 6 error (message).
 */
public class TagebuchResponse {
    public final int type;
    public String message;

    public TagebuchResponse(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
