package telvoto.revival.ui.main;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import telvoto.revival.R;
import telvoto.revival.billing.BookListFragment;
import telvoto.revival.billing.HomeFragment;
import telvoto.revival.billing.LibraryFragment;
import telvoto.revival.billing.NewsFragment;
import telvoto.revival.billing.NewsFragment2;

/**
 * Gives MainActivity's ViewPager its five tabs: Home, News, Music, Books and Library.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private static final int[] TAB_TITLES = new int[]{R.string.tab_home, R.string.tab_news,
            R.string.tab_music, R.string.tab_books, R.string.tab_library};
    private final Context mContext;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new HomeFragment();
            case 1:
                return new NewsFragment();
            case 2:
                return new NewsFragment2();
            case 3:
                return new BookListFragment();
            default:
                return new LibraryFragment();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }
}
