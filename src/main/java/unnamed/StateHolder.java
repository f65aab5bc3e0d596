/*
 * Holds a ZoomController in a public, mutable field set by the constructor.
 */
package unnamed;

public abstract class StateHolder {

    public ZoomController state;


    public StateHolder(ZoomController initialState) {
        this.state = initialState;
    }

}
