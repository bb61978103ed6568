/*
 * ImageView that tints its image with a color state list read from a custom attribute or passed in
 * code. The tint is applied as a color filter and recomputed whenever the drawable state changes,
 * so the colour follows states such as pressed.
 */
package utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.dradevik.mcpeaddons.R;

public class TintableImageView extends AppCompatImageView {

  private ColorStateList tintList;

  /**
   * No attributes are read here, so the tint stays null until setColorFilter is called with a
   * list.
   */
  public TintableImageView(Context context) {
    super(context);
  }

  public TintableImageView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs, 0);
  }

  public TintableImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    readAttributes(context, attrs, defStyleAttr);
  }

  private void readAttributes(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyleAttr, 0);
    // If the tint attribute is absent, the tint stays null.
    tintList = ta.getColorStateList(R.styleable.TintableImageView_tint);
    ta.recycle();
    if (tintList != null) {
      applyTint();
    }
  }

  private void applyTint() {
    // Picks the colour for the current drawable state, falling back to 0 when the list has no
    // match.
    int tintColor = tintList.getColorForState(getDrawableState(), 0);
    setColorFilter(tintColor);
  }

  @Override
  public void drawableStateChanged() {
    super.drawableStateChanged();
    // A list with a single colour never changes with state, so only stateful lists are re-applied.
    if(tintList != null && tintList.isStateful()) {
      applyTint();
    }
  }

  /**
   * Passing null clears the filter and the stored list, so later state changes no longer tint.
   */
  public void setColorFilter(@Nullable ColorStateList tint) {
    this.tintList = tint;
    if (tintList == null) {
      clearColorFilter();
      return;
    }
    int tintColor = tintList.getColorForState(getDrawableState(), 0);
    super.setColorFilter(tintColor);
  }
}
