/*
 * A LinearLayoutCompat that paints an optional foreground drawable over its children, placed by a
 * gravity inside either its full area or its padded area. The constructor reads the drawable, the
 * gravity and the inside-padding flag from styled attributes, and setForeground and
 * setForegroundGravity change them later. onLayout and onSizeChanged only raise a flag; draw then
 * recomputes the drawable's bounds from that flag and paints it after the children. The other
 * overrides tie the drawable's state, hotspot, animation and invalidation to this view.
 */
package android.support.design.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.design.R;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.Gravity;

public class ForegroundLinearLayout extends LinearLayoutCompat {
    /**
     * Set by onSizeChanged and onLayout, and cleared by draw once the foreground's bounds are
     * recomputed.
     */
    boolean foregroundBoundsChanged;
    protected boolean foregroundInsidePadding;
    private Drawable foreground;
    /**
     * selfBounds is the container rectangle and overlayBounds is the gravity result; both are
     * reused on each recompute rather than allocated in draw.
     */
    private final Rect selfBounds;
    private final Rect overlayBounds;
    private int foregroundGravity;

    public ForegroundLinearLayout(Context context) {
        this(context, null);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.selfBounds = new Rect();
        this.overlayBounds = new Rect();
        this.foregroundGravity = Gravity.FILL;
        this.foregroundInsidePadding = true;
        this.foregroundBoundsChanged = false;
        // The defaults are assigned first, so each attribute read below falls back to them when
        // the attribute is absent.
        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(context, attributeSet, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        this.foregroundGravity = attributes.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.foregroundGravity);
        Drawable drawable = attributes.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (drawable != null) {
            setForeground(drawable);
        }
        this.foregroundInsidePadding = attributes.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        attributes.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (this.foreground != null) {
            if (this.foregroundBoundsChanged) {
                this.foregroundBoundsChanged = false;
                // Width and height in the view's own coordinates, because the canvas is already
                // translated to the view's left and top.
                int right = getRight() - getLeft();
                int bottom = getBottom() - getTop();
                // When the flag is true the whole view is the container; when it is false the
                // rectangle is inset by the four padding values.
                if (this.foregroundInsidePadding) {
                    this.selfBounds.set(0, 0, right, bottom);
                } else {
                    this.selfBounds.set(getPaddingLeft(), getPaddingTop(), right - getPaddingRight(), bottom - getPaddingBottom());
                }
                // For example, gravity CENTER with a 48x48 drawable in a 200x100 container gives
                // overlayBounds (76,26)-(124,74), while FILL stretches it to the container.
                Gravity.apply(this.foregroundGravity, this.foreground.getIntrinsicWidth(), this.foreground.getIntrinsicHeight(), this.selfBounds, this.overlayBounds);
                this.foreground.setBounds(this.overlayBounds);
            }
            // Drawn after super.draw, so it lies on top of the background and of every child.
            this.foreground.draw(canvas);
        }
    }

    @Override
    @TargetApi(21)
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if (this.foreground != null) {
            this.foreground.setHotspot(x, y);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful drawable needs the view's current state copied in, for example for a
        // pressed or focused look.
        if (this.foreground != null && this.foreground.isStateful()) {
            this.foreground.setState(getDrawableState());
        }
    }

    @Override
    public Drawable getForeground() {
        return this.foreground;
    }

    @Override
    public int getForegroundGravity() {
        return this.foregroundGravity;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (this.foreground != null) {
            this.foreground.jumpToCurrentState();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // ORed with the existing flag, so a layout pass with changed false does not clear a
        // recompute that onSizeChanged already requested.
        this.foregroundBoundsChanged = changed | this.foregroundBoundsChanged;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.foregroundBoundsChanged = true;
    }

    @Override
    public void setForeground(Drawable drawable) {
        // Passing the current drawable again does nothing.
        if (this.foreground != drawable) {
            // The old drawable is detached and its pending callbacks are unscheduled, so it no
            // longer invalidates or animates this view.
            if (this.foreground != null) {
                this.foreground.setCallback(null);
                unscheduleDrawable(this.foreground);
            }
            this.foreground = drawable;
            if (drawable != null) {
                // A ViewGroup skips its own drawing by default. This call makes draw run so the
                // foreground is painted, and the null branch turns drawing back off.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }
                if (this.foregroundGravity == Gravity.FILL) {
                    drawable.getPadding(new Rect());
                }
            } else {
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void setForegroundGravity(int gravity) {
        int newGravity = gravity;
        if (this.foregroundGravity != newGravity) {
            // Missing axes get defaults: CENTER_VERTICAL alone becomes START | CENTER_VERTICAL,
            // and 0 becomes START | TOP.
            if ((Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK & newGravity) == 0) {
                newGravity |= Gravity.START;
            }
            if ((newGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                newGravity |= Gravity.TOP;
            }
            this.foregroundGravity = newGravity;
            if (this.foregroundGravity == Gravity.FILL && this.foreground != null) {
                Rect rect = new Rect();
                this.foreground.getPadding(rect);
            }
            requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable drawable) {
        // Lets the foreground's invalidateSelf calls and scheduled animation frames be accepted by
        // this view.
        return super.verifyDrawable(drawable) || drawable == this.foreground;
    }
}
