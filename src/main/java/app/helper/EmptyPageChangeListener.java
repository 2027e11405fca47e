/*
 * Supplies no-op scroll callbacks, so subclasses only need to implement onPageSelected.
 */
package app.helper;

import androidx.viewpager.widget.ViewPager;

public abstract class EmptyPageChangeListener implements ViewPager.OnPageChangeListener {

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }
}
