// Replacement for the popup library's QuickPopupBuilder: the context and the content layout.
package razerdp.basepopup;

import android.content.Context;

public class QuickPopupBuilder {
    private final Context context;
    private int contentViewId;

    private QuickPopupBuilder(Context context) {
        this.context = context;
    }

    public static QuickPopupBuilder with(Context context) {
        return new QuickPopupBuilder(context);
    }

    public QuickPopupBuilder contentView(int layoutId) {
        contentViewId = layoutId;
        return this;
    }

    public int getContentViewLayoutid() {
        return contentViewId;
    }
}
