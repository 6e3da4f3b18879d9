// Replacement for the popup library's BasePopupWindow (Maven Central serves only a later
// release that needs androidx). The popup is its content view in a full-screen frame, laid over
// the top activity's window, with the background colour set on the frame.
package razerdp.basepopup;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

public abstract class BasePopupWindow {
    private final FrameLayout frame;
    private View contentView;
    private OnDismissListener onDismissListener;
    private Animation showAnimation;
    private Animation dismissAnimation;
    private boolean outSideDismiss = true;

    public BasePopupWindow(Context context) {
        frame = new FrameLayout(context);
        // A tap that reaches the frame is a tap outside the content.
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (outSideDismiss) {
                    dismiss();
                }
            }
        });
    }

    protected void setContentView(int layoutId) {
        contentView = LayoutInflater.from(frame.getContext()).inflate(layoutId, frame, false);
        frame.addView(contentView);
    }

    public View getContentView() {
        return contentView;
    }

    public void setBackgroundColor(int color) {
        frame.setBackgroundColor(color);
    }

    public void setShowAnimation(Animation animation) {
        showAnimation = animation;
    }

    public void setDismissAnimation(Animation animation) {
        dismissAnimation = animation;
    }

    /** The popup is no window of its own, so there is no window animation to set. */
    public void setPopupAnimationStyle(int animationStyle) {
    }

    public void setOutSideDismiss(boolean outSideDismiss) {
        this.outSideDismiss = outSideDismiss;
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public boolean isShowing() {
        return frame.getParent() != null;
    }

    public void showPopupWindow() {
        Activity activity = BasePopupInitializer.topActivity();
        if (isShowing() || activity == null) {
            return;
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(frame,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (showAnimation != null) {
            contentView.startAnimation(showAnimation);
        }
    }

    public void dismiss() {
        if (!isShowing()) {
            return;
        }
        if (dismissAnimation != null) {
            contentView.startAnimation(dismissAnimation);
        }
        ((ViewGroup) frame.getParent()).removeView(frame);
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }

    public interface OnDismissListener {
        void onDismiss();
    }
}
