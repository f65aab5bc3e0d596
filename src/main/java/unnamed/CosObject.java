/*
 * Wraps a CosBase together with a long object number and an int generation. Both numbers stay zero
 * until they are set after construction, and toString prints only these two numbers, not the
 * wrapped object.
 */
package unnamed;

public class CosObject extends CosBase {
    public CosBase baseObject;
    public int generation;
    public long number;

    public long getNumber() {
        return this.number;
    }

    public void setNumber(long j) {
        this.number = j;
    }

    public void setGeneration(int i) {
        this.generation = i;
    }

    public int getGeneration() {
        return this.generation;
    }

    public CosBase getObject() {
        return this.baseObject;
    }

    public final void setObject(CosBase cOSBase) {
        this.baseObject = cOSBase;
    }

    /**
     * Only the wrapped object is set here, so number and generation start at zero.
     */
    public CosObject(CosBase cOSBase) {
        setObject(cOSBase);
    }

    @Override
    public String toString() {
        return "COSObject{" + Long.toString(this.number) + ", " + Integer.toString(this.generation) + "}";
    }
}
