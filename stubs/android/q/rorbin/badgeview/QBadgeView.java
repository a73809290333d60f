/*
 * Hangs a count badge in the overlay of the target's parent and follows the target's bounds
 * through a layout listener. It draws a pill at least as wide as the text is tall, in the gravity
 * corner.
 */
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for q.rorbin.badgeview.QBadgeView (BadgeView by qstumn, served from JitPack only): a
 * count badge drawn over a corner of its target view, in the overlay of the target's parent. A
 * number of 0 hides it; above 99 it shows "99+".
 */
public class QBadgeView extends View {

    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int gravity = Gravity.END | Gravity.TOP;
    private int number;

    public QBadgeView(Context context) {
        super(context);
        background.setColor(Color.RED);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                getResources().getDisplayMetrics()));
    }

    /** Shows the badge over target, following it when it is laid out again. */
    public QBadgeView bindTarget(final View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent == null) {
            throw new IllegalStateException("the target view must have a parent");
        }
        parent.getOverlay().add(this);
        target.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> layout(l, t, r, b));
        layout(target.getLeft(), target.getTop(), target.getRight(), target.getBottom());
        return this;
    }

    public QBadgeView setBadgeBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
        return this;
    }

    public QBadgeView setBadgeGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
        return this;
    }

    public QBadgeView setBadgeTextSize(float size, boolean isSpValue) {
        text.setTextSize(isSpValue ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics()) : size);
        invalidate();
        return this;
    }

    public int getBadgeNumber() {
        return number;
    }

    public void setBadgeNumber(int number) {
        this.number = number;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (number == 0) {
            return;
        }
        // A negative number is drawn as its digits, where BadgeView shows a dot.
        String label = number > 99 ? "99+" : String.valueOf(number);
        Paint.FontMetrics metrics = text.getFontMetrics();
        int height = (int) (metrics.descent - metrics.ascent);
        int width = Math.max(height, (int) text.measureText(label) + height / 2);
        Rect badge = new Rect();
        Gravity.apply(gravity, width, height, new Rect(0, 0, getWidth(), getHeight()), badge, getLayoutDirection());
        canvas.drawRoundRect(new RectF(badge), height / 2f, height / 2f, background);
        canvas.drawText(label, badge.exactCenterX(), badge.exactCenterY() - (metrics.ascent + metrics.descent) / 2, text);
    }
}
