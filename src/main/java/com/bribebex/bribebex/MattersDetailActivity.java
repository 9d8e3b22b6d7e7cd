/*
 * Shows three HTML pages from the app assets for one matter in a swipeable pager, with previous
 * and next buttons and a "Page n of 3" label. onCreate builds the three asset names from the
 * HTMLFile intent extra, installs HtmlPagerAdapter, and registers the activity as page-change
 * listener so that onPageSelected keeps the label and button dimming in step with both swipes and
 * button taps. Each page is a WebView built on demand by webViewForFile, which injects the current
 * font size into the body tag. refreshView swaps in a new adapter so the pages render again while
 * the current position is kept.
 */
package com.bribebex.bribebex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MattersDetailActivity extends ItemDetailActivity implements ViewPager.OnPageChangeListener {
    private static final String TAG = "MATTERS_DETAIL";

    public ArrayList<String> htmlFiles;
    ImageButton nextButton;
    TextView page;
    ImageButton prevButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isMattersActivityType = true;

        setContentView(R.layout.details_matters);

        Intent in = getIntent();

        String baseHTMLFile = in.getStringExtra("HTMLFile");

        // Example: an extra of "tax" gives tax.html, tax2.html and tax3.html; the list order is
        // the page order and must match the count of 3 in getCount.
        htmlFiles = new ArrayList<String>();
        htmlFiles.add(baseHTMLFile + ".html");
        htmlFiles.add(baseHTMLFile + "2.html");
        htmlFiles.add(baseHTMLFile + "3.html");

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        HtmlPagerAdapter adapter = new HtmlPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);

        nextButton = (ImageButton)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
                int currentPage = viewPager.getCurrentItem();

                // ViewPager clamps the index to the adapter's range, so pressing next on the last
                // page or previous on the first does nothing.
                viewPager.setCurrentItem(currentPage + 1);
            }
        });

        prevButton = (ImageButton)findViewById(R.id.prevButton);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
                int currentPage = viewPager.getCurrentItem();

                viewPager.setCurrentItem(currentPage - 1);
            }
        });

        page = (TextView)findViewById(R.id.pageText);
        page.setText("Page 1 of 3");

        // The pager starts on page 0, so the previous button is dimmed to 128 of 255 while the
        // next button keeps full opacity.
        prevButton.setAlpha(128);
    }

    @Override
    public void refreshView() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        int currentItem = viewPager.getCurrentItem();

        // A new adapter makes the pager build its WebViews again, so the font size is read anew;
        // setAdapter returns to the first page, which is why the saved item is set afterwards.
        HtmlPagerAdapter adapter = new HtmlPagerAdapter();
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(adapter);

        viewPager.setCurrentItem(currentItem);

        // Update Page Label
        if (page != null) {
            page.setText(String.format("Page %d of 3", currentItem+1));
        }
    }

    @Override
    public int layoutId() {
        return R.layout.details_matters;
    }

    /**
     * Calls made by the View Pager
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // position is zero-based, hence the +1.
        page.setText(String.format("Page %d of 3", position+1));

        // The previous button is dimmed on the first page and the next button on the last; the
        // next button's alpha is only changed when position is not 0.
        if (position == 0)
            prevButton.setAlpha(128);
        else {
            prevButton.setAlpha(255);

            if (position == 2)
                nextButton.setAlpha(128);
            else
                nextButton.setAlpha(255);
        }
    }

    private class HtmlPagerAdapter extends PagerAdapter  {

        @Override
        public int getCount() {
            // Fixed at three to match the three names in htmlFiles; a larger count would make
            // instantiateItem index past the end of the list.
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // The WebView itself is returned as the page key, which isViewFromObject matches by
            // reference.
            WebView v = webViewForFile(htmlFiles.get(position));
            collection.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((WebView) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void finishUpdate(ViewGroup container) {

        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so restoreState has nothing to read.
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        public WebView webViewForFile(String htmlFile) {
            WebView webview = new WebView(activity);

            try {
                InputStream fin = getAssets().open(htmlFile);
                // The buffer is sized from available() and filled by readFully, which throws if
                // the stream ends before the buffer is full.
                int size = fin.available();
                byte[] buffer = new byte[size];
                new DataInputStream(fin).readFully(buffer);

                fin.close();

                // The bytes are decoded with the platform default charset.
                String html = new String(buffer);

                // Only a literal "<body>" tag with no attributes is replaced; a body tag that
                // carries attributes is left as is and gets no font size.
                String data = html.replace("<body>", "<body style=\"font-size:" + NUSA.getFont(activity) + "px\">");

                // The asset base URL lets relative links and images in the page resolve to other
                // asset files.
                webview.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", "");
            } catch (IOException e) {
                // On a read failure the WebView is still returned, blank.
                e.printStackTrace();
            }

            return webview;
        }
    }
}
