package unnamed;

import android.content.Context;

/**
 * Adds a title string to the utils TextStyle, whose constructor receives the context and density
 * as given.
 */
public class TitledItem extends com.evdelia.webaxn.utils.TextStyle {

    private String title;

    public TitledItem(Context mContext,float density) {
        super(mContext,density);
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
