/*
 * A plain mutable holder of background shape values. height stays 0 until setHeight is called, so
 * a fully rounded shape needs that call first.
 */
package unnamed;

/**
 * The shape of an element's background: corner radius and border, in pixels. A negative radius
 * rounds the ends fully, half the height given by setHeight. DrawableUtils.createBackground draws
 * it in a colour.
 */
public class WidgetRenderer {
    public float cornerRadius;
    public int borderWidth;
    public int borderColor;
    public int height;

    public WidgetRenderer(float cornerRadius, int borderWidth, int borderColor) {
        this.cornerRadius = cornerRadius;
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
