package anime.app.com.appnime;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragments and titles sit in parallel lists, so index i in one matches index i in the other.
 * Fragments added after setAdapter are not shown until notifyDataSetChanged is called.
 */
public class SectionAdapter extends FragmentPagerAdapter {


    private final List<Fragment> mFragmentL = new ArrayList<>();
    private final List<String> mFragmentTL = new ArrayList<>();

    public SectionAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment, String title) {
        mFragmentL.add(fragment);
        mFragmentTL.add(title);
    }

    public CharSequence getPageTitle(int position) {
        return mFragmentTL.get(position);
    }

    public Fragment getItem(int position) {
        return mFragmentL.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentL.size();
    }
}
