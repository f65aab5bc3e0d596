// ANT+ plugin library (com.dsi.ant): device stand-in; handle of an access request.
package com.dsi.ant.plugins.antplus.pccbase;

/**
 * Releasing it cancels a pending request or closes the channel it gave.
 */
public class d {
    public final a pcc;
    public boolean closed;

    public d(a pcc) {
        this.pcc = pcc;
    }

    /** Releases the request and its channel. */
    public void c() {
        if (!closed) {
            closed = true;
            pcc.release();
        }
    }
}
