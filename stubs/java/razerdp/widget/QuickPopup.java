// Replacement for the popup library's QuickPopup: a popup that inflates the builder's layout.
package razerdp.widget;

import android.content.Context;

import razerdp.basepopup.BasePopupWindow;
import razerdp.basepopup.QuickPopupBuilder;

public class QuickPopup extends BasePopupWindow {

    public QuickPopup(Context context, QuickPopupBuilder builder) {
        super(context);
        setContentView(builder.getContentViewLayoutid());
    }
}
