/*
 * Plain record of one grid cell's position, spans, link, image source, label and owning
 * WidgetModel; numbers start at zero and references at null.
 */
package unnamed;

public class GridCell {

    public int column;
    public String name;
    public int rowSpan;
    public String url;
    public WidgetModel owner;
    public int columnSpan;
    public int row;
    public String src;
    public String label;

    public GridCell() {
        this.row = 0;
        this.column = 0;
        this.rowSpan = 0;
        this.url = null;
        this.owner = null;
        this.columnSpan = 0;
        this.src = null;
        this.label = null;
    }
}
