package unnamed;

/**
 * One satellite in view, as a GSV sentence gives it: number, system, elevation and azimuth in
 * degrees, signal-to-noise in dB-Hz (0 when not tracked), a second signal's SNR when the receiver
 * reports two bands, and whether the fix uses it.
 */
public class Satellite {
    public final int id;
    public final Constellation constellation;
    public final float elevation;
    public final float azimuth;
    public final float snr;
    public float secondSnr = -1;
    public boolean usedInFix;

    public Satellite(int id, Constellation constellation, float elevation, float azimuth, float snr) {
        this.id = id;
        this.constellation = constellation;
        this.elevation = elevation;
        this.azimuth = azimuth;
        this.snr = snr;
    }

    public int getPrn() {
        return id;
    }

    public float getElevation() {
        return elevation;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public float getSnr() {
        return snr;
    }

    public float getSecondSnr() {
        return secondSnr;
    }

    public boolean hasSecondSignal() {
        return secondSnr >= 0;
    }

    public boolean isUsedInFix() {
        return usedInFix;
    }
}
