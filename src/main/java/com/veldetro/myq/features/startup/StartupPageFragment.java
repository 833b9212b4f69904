/*
 * Shows one page of a three-page startup walkthrough, taking its background, header and
 * description from three parallel resource arrays by page index, and reveals the logo on the first
 * page. The index is set through setPageIndex, saved in onSaveInstanceState and restored in
 * onCreate, which runs before onCreateView reads it.
 */
package com.veldetro.myq.features.startup;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;

public class StartupPageFragment extends Fragment {

    private static final String KEY_PAGE_INDEX = "page_index";

    /**
     * Valid values are 0 to 2, matching the three entries in each array below; any other value
     * makes onCreateView throw an index error.
     */
    private int pageIndex = 0;

    /**
     * The three arrays are parallel: entry i of each describes page i, so adding a page means
     * extending all three together.
     */
    private int[] backgroundIds = new int[]{R.drawable.startup_background_1, R.drawable.startup_background_2, R.drawable.startup_background_3};
    private int[] headerIds = new int[]{R.string.welcome, R.string.open_when_you_want, R.string.always_in_the_know};
    private int[] descriptionIds = new int[]{R.string.startup_screen_text1, R.string.startup_screen_text2, R.string.startup_screen_text3};

    private int getPageIndex() {
        return pageIndex;
    }

    /**
     * Must be called before the view is created. The value is kept in the saved instance state, so
     * a recreated fragment keeps its page.
     */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A saved value overrides any index set earlier; the current value is the default when
            // the key is absent.
            pageIndex = savedInstanceState.getInt(KEY_PAGE_INDEX, pageIndex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PAGE_INDEX, pageIndex);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.startup_screen_details, container, false);

        view.setBackgroundResource(backgroundIds[getPageIndex()]);

        // Only the first page reveals the logo; other pages leave it at the layout's own
        // visibility.
        if (pageIndex == 0) {
            ImageView imageView = (ImageView) view.findViewById(R.id.image_startup_logo);
            imageView.setVisibility(View.VISIBLE);
        }

        TextView text = (TextView) view.findViewById(R.id.text_startup_header);
        text.setText(headerIds[getPageIndex()]);

        text = (TextView) view.findViewById(R.id.text_startup_description);
        text.setText(descriptionIds[getPageIndex()]);

        return view;
    }
}
