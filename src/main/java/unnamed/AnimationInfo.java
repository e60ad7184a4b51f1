/*
 * Holds the parameters of one fade or rotation. The from and to values serve as alpha or as
 * degrees, depending on type.
 */
package unnamed;

/**
 * An animation of a page element: type 7 fades from one alpha to another, types 5 and 6 rotate
 * from one angle to another (5 clockwise, 6 counter-clockwise), over a duration in milliseconds.
 */
public class AnimationInfo {
    private int type;
    private long duration;
    private float from;
    private float to;

    public AnimationInfo(int type, long duration, float from, float to) {
        this.type = type;
        this.duration = duration;
        this.from = from;
        this.to = to;
    }

    public int getType() {
        return type;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Reads the same field as getFromDegrees and only fits type 7; for example, from 0 to 1 fades
     * in.
     */
    public float getFromAlpha() {
        return from;
    }

    public float getToAlpha() {
        return to;
    }

    public float getFromDegrees() {
        return from;
    }

    public float getToDegrees() {
        return to;
    }
}
