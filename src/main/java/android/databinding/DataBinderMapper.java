/*
 * Lets the data-binding library go from a root view's tag to its binding: getLayoutId turns the
 * tag into a layout id, getDataBinder turns that id and the view into the layout's binding class,
 * and convertBrIdToString turns a property id into its name. Any layout or tag outside the two
 * bound ones gives null or 0.
 */
package android.databinding;

import android.view.View;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.databinding.BottomToolbarBinding;
import lt.lannenex.enfoguidebase.databinding.FragmentExhibitionBinding;

/**
 * What the data-binding compiler generates in a Gradle build: maps the app's binding layouts to
 * their binding classes for DataBindingUtil.
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 15;

    public DataBinderMapper() {
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // Each branch checks one bound layout; any other id falls through to null.
        if (layoutId == R.layout.bottom_toolbar) {
            return BottomToolbarBinding.bind(view, bindingComponent);
        }
        if (layoutId == R.layout.fragment_exhibition) {
            return FragmentExhibitionBinding.bind(view, bindingComponent);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // Only layouts with a <merge> root bind several views; the app has none.
        return null;
    }

    int getLayoutId(String tag) {
        // A tag is "layout/" plus the layout name plus "_0"; any other tag, null included, gives
        // 0.
        if ("layout/bottom_toolbar_0".equals(tag)) {
            return R.layout.bottom_toolbar;
        }
        if ("layout/fragment_exhibition_0".equals(tag)) {
            return R.layout.fragment_exhibition;
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        // The id indexes sKeys directly, e.g. 5 gives "exhibition" and 0 gives "_all"; a negative
        // or too large id gives null.
        if (id < 0 || id >= InnerBrLookup.sKeys.length) {
            return null;
        }
        return InnerBrLookup.sKeys[id];
    }

    private static class InnerBrLookup {
        /**
         * The array index is the id convertBrIdToString takes, so inserting a name changes the
         * name every later id maps to.
         */
        static String[] sKeys = new String[]{
                "_all",
                "audioController",
                "controlButtonName",
                "controlButtonSrc",
                "controlButtonVisible",
                "exhibition",
                "hasGallery",
                "hasVideo",
                "playPauseEnabled",
                "validator",
                "viewModel",
                "viewmodel"};
    }
}
