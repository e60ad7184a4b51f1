/*
 * A node in a tree of widgets. Each node holds its WidgetModel, its parent and child nodes, layout
 * values such as margins, width mode and weight, and the BaseElement bound to it.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.graphics.Rect;

import java.util.Vector;

import unnamed.WidgetModel;

public class WidgetNode {

    public WidgetModel item;
    public Vector<WidgetNode> children;
    public boolean visible;
    public int widthMode;
    public int height;
    public int maxWidth;
    public LayoutBounds style;
    public int marginTop;
    public int marginBottom;
    public int marginLeft;
    public int marginRight;
    public int depth;
    public int index;
    public WidgetNode parent;
    public BaseElement view;
    public int gravity;
    public int weight;
    public boolean focusable;
    public Context context;

    public WidgetNode(Context context) {
        this.context = context;
        // A new node starts hidden, with a height of -2, a maxWidth of -1 and an empty bounds
        // Rect.
        height = -2;
        maxWidth = -1;
        visible = false;
        children = new Vector<WidgetNode>();
        style = new LayoutBounds();
        style.rect = new Rect();
    }

    public int countSelected() {
        int count = 0;

        // Counts only direct children and skips null nodes and items. For example, an editable
        // child, a non-editable child and a null child give 1.
        if ((children != null) && (children.size() > 0)) {
            for (int i = 0; i < children.size(); i++) {
                WidgetNode node = children.elementAt(i);
                if (node != null) {
                    WidgetModel item = node.item;
                    if (item != null && item.editable) {
                        count++;
                    }
                }
            }
        }

        return count;
    }

}
