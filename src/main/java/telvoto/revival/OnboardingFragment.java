/*
 * Runs a three-slide intro in a ViewPager, with a row of dot indicators and Next and Skip buttons.
 * createView inflates the host layout and fills layouts with the slide layout ids. It then
 * attaches SlidesAdapter, which inflates one slide per page from that array, adds a page-change
 * listener and draws the dots for page 0. Each page selection rebuilds the dots and relabels the
 * buttons. Skip, or Next on the last slide, opens MainActivity and finishes the host activity. The
 * adapter count, the dot count and the last-page test all read layouts.length.
 */
package telvoto.revival;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

public class OnboardingFragment extends BaseFragment {

    ViewPager viewPager;
    LinearLayout dotsLayout;
    TextView[] dots;
    int[] layouts;
    Button nextButton, skipButton;
    SlidesAdapter adapter;


    @Override
    public View createView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.onboarding_slide, container, false);

        viewPager = (ViewPager) v.findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) v.findViewById(R.id.layoutDots);
        skipButton = (Button) v.findViewById(R.id.intro_skip);
        nextButton = (Button) v.findViewById(R.id.intro_next);

        // Assigned before the adapter is attached and before updateDots runs, since both read
        // layouts.length; with three entries the pages are 0 to 2.
        layouts = new int[]{
                R.layout.onboarding_slide_1,
                R.layout.onboarding_slide_2,
                R.layout.onboarding_slide_3};

        adapter = new SlidesAdapter();
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(pageChangeListener);

        // The listener fires only when the page changes, so the first dot row for page 0 is drawn
        // here by hand.
        updateDots(0);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchActivity(new Intent(context, MainActivity.class));
                activity.finish();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCurrentPageNumber is one-based, so it is also the index of the next page. On
                // page 0 it gives 1 and Next moves to page 1. On page 2 it gives 3, which is not
                // below 3, so the intro ends.
                int current = getCurrentPageNumber();
                if (current < layouts.length) {
                    viewPager.setCurrentItem(current);
                } else {
                    launchActivity(new Intent(context, MainActivity.class));
                    activity.finish();
                }
            }
        });

        return v;
    }

    /**
     * Rebuilds the whole dot row on each call instead of recoloring existing views. Every dot
     * first takes the inactive color at index currentPage, then the dot at currentPage takes the
     * active color at that index. Both color arrays therefore need at least as many entries as
     * there are slides.
     */
    private void updateDots(int currentPage) {
        dots = new TextView[layouts.length];
        int colorsActive[] = getResources().getIntArray(R.array.array_dot_active);
        int colorsInactive[] = getResources().getIntArray(R.array.array_dot_inactive);
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            dots[i] = new TextView(context);
            dots[i].setText(Html.fromHtml("  \u2022  "));
            dots[i].setTextSize(33);
            dots[i].setBackgroundColor(getResources().getColor(R.color.colorTransparent));
            dots[i].setGravity(Gravity.CENTER);
            dots[i].setLayoutParams(params);
            dots[i].setTextColor(colorsInactive[currentPage]);
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive[currentPage]);
    }

    private int getCurrentPageNumber() {
        return viewPager.getCurrentItem() + 1;
    }

    public class SlidesAdapter extends androidx.viewpager.widget.PagerAdapter {

        SlidesAdapter() {
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(layouts[position], container, false);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            updateDots(position);
            // On the last slide Next reads Get Started and Skip is hidden but keeps its space;
            // moving back to an earlier slide restores both.
            if (position == layouts.length - 1) {
                nextButton.setText("Get Started");
                skipButton.setVisibility(View.INVISIBLE);
            } else {
                nextButton.setText("Next");
                skipButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

}
