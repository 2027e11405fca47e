package app.helper;

import androidx.viewpager.widget.ViewPager;

/**
 * Both callbacks do nothing, so subclasses override only the ones they need.
 */
public class EmptyPageChangeListener implements ViewPager.j_2 {

  @Override
  public void a(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void b(int state) {
  }
}
