package unnamed;

/**
 * Helper class for left/right spacing values in the presence of RTL layouts
 */
public class StartEndSpacing {
    public int left;
    public int right;

    /**
     * Integer.MIN_VALUE means "not set" here, and every setter skips it.
     */
    public int start = Integer.MIN_VALUE;
    public int end = Integer.MIN_VALUE;

    // These are the absolute values last set via setAbsolute.
    public int explicitLeft = 0;
    public int explicitRight = 0;

    public boolean isRtl = false;

    public boolean hasRelative = false;

    public StartEndSpacing() {
        left = 0;
        right = 0;
    }

    /**
     * Return the actual x offset of the region to draw, depending on RTL layout or not
     *
     * @return The left offset if the field is laid out left to right, or the right offset if it is
     * laid out right to left
     */
    public int getStart() {
        return isRtl ? right : left;
    }

    /**
     * Return the actual offset of the region to draw, depending on RTL layout or not
     *
     * @return The right offset if the field is laid out left to right, or the left offset if it is
     * laid out right to left
     */
    public int getEnd() {
        return isRtl ? left : right;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    /**
     * Sets the absolute horizontal offsets. Marks the values as no longer relative, and sets each
     * horizontal offset that is not Integer.MIN_VALUE.
     *
     * @param absoluteLeft The new left horizontal value to apply
     * @param absoluteRight The new right horizontal value to apply
     */
    public void setAbsolute(int absoluteLeft, int absoluteRight) {
        // Leaves relative mode even when both arguments are Integer.MIN_VALUE.
        hasRelative = false;
        if (absoluteLeft != Integer.MIN_VALUE) {
            explicitLeft = absoluteLeft;
            left = absoluteLeft;
        }
        if (absoluteRight != Integer.MIN_VALUE) {
            explicitRight = absoluteRight;
            right = absoluteRight;
        }
    }

    /**
     * Sets whether the spacing should be treated as RTL or LTR. Calling this function may result
     * in the "left" and "right" properties changing if they were already calculated from start
     * and end values.
     *
     * @param isRtl true if the spacing must be interpreted as RTL, false otherwise.
     */
    public void setRtl(boolean isRtl) {
        if (isRtl == this.isRtl) {
            return;
        }
        this.isRtl = isRtl;

        // Relative values take priority. A side with no relative value falls back to the last
        // explicit absolute value. For example, with start 8, end unset and explicitRight 4, LTR
        // gives left 8 and right 4, while RTL gives left explicitLeft and right 8.
        if (hasRelative) {
            if (isRtl) {
                left = (end != Integer.MIN_VALUE) ? end : explicitLeft;
                right = (start != Integer.MIN_VALUE) ? start : explicitRight;
            } else {
                left = (start != Integer.MIN_VALUE) ? start : explicitLeft;
                right = (end != Integer.MIN_VALUE) ? end : explicitRight;
            }
        } else {
            left = explicitLeft;
            right = explicitRight;
        }
    }

    /**
     * Sets the relative horizontal offset, in RTL or LTR direction, depending on the current
     * layout direction. Also sets start and end values.
     *
     * @param start The start value to apply
     * @param end The end value to apply
     */
    public void setRelative(int start, int end) {
        this.start = start;
        this.end = end;
        hasRelative = true;
        // In RTL, start maps to the right side and end to the left.
        if (isRtl) {
            // Unlike setRtl, an unset side keeps its current value here instead of falling back to
            // the explicit one.
            if (end != Integer.MIN_VALUE) {
                left = end;
            }
            if (start != Integer.MIN_VALUE) {
                right = start;
            }
        } else {
            if (start != Integer.MIN_VALUE) {
                left = start;
            }
            if (end != Integer.MIN_VALUE) {
                right = end;
            }
        }
    }
}
