/*
 * Holds one float scale, zero until setScale assigns a new value.
 */
package unnamed;

public class Dimension {

    private float scale;

    public Dimension() {
        scale = 0.0f;
    }

    public float getScale() {
        return this.scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
