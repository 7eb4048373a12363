/*
 * Holds direct references to the views of the exhibition fragment layout without binding any data
 * to them. The layout has no variables and no observed objects. As a result, setVariable rejects
 * every id, onFieldChange ignores every change, and executeBindings only clears the dirty flags.
 * Callers use the public view fields after inflate or bind.
 */
package lt.lannenex.enfoguidebase.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.AnimatedListView;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.BottomToolbar;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.CustomButton;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.CustomEditText;

public class FragmentExhibitionBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * All six child views are reached by id into slots 1 to 6; slot 0 is the root layout.
     */
    private static final SparseIntArray sViewsWithIds;
    public final BottomToolbar bottomToolbar;
    public final ImageView imageView;
    public final AnimatedListView listExhibitionsSearch;
    private long mDirtyFlags;
    private final RelativeLayout mboundView0;
    public final CustomButton refreshButton;
    public final RelativeLayout refreshButtonWrapper;
    public final CustomEditText txtSearch;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.imageView, 1);
        sViewsWithIds.put(lt.lannenex.enfoguideraseiniai.R.id.txtSearch, 2);
        sViewsWithIds.put(lt.lannenex.enfoguideraseiniai.R.id.listExhibitionsSearch, 3);
        sViewsWithIds.put(lt.lannenex.enfoguideraseiniai.R.id.bottomToolbar, 4);
        sViewsWithIds.put(lt.lannenex.enfoguideraseiniai.R.id.refreshButtonWrapper, 5);
        sViewsWithIds.put(lt.lannenex.enfoguideraseiniai.R.id.refreshButton, 6);
    }

    public FragmentExhibitionBinding(DataBindingComponent bindingComponent, View root) {
        // Zero observable slots, since nothing in this layout is observed.
        super(bindingComponent, root, 0);
        this.mDirtyFlags = -1;
        // Seven slots: the root plus the six ids above. The casts below rely on this numbering.
        Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.bottomToolbar = (BottomToolbar) bindings[4];
        this.imageView = (ImageView) bindings[1];
        this.listExhibitionsSearch = (AnimatedListView) bindings[3];
        this.mboundView0 = (RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.refreshButton = (CustomButton) bindings[6];
        this.refreshButtonWrapper = (RelativeLayout) bindings[5];
        this.txtSearch = (CustomEditText) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Bit 1 is the only dirty bit this binding uses; it keeps hasPendingBindings true
            // until the next executeBindings.
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    public boolean setVariable(int variableId, Object variable) {
        // Always false, so any variable set on this binding is refused whatever its id.
        return false;
    }

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    protected void executeBindings() {
        synchronized (this) {
            // No view is written; clearing the flags only ends the pending state.
            long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
    }

    public static FragmentExhibitionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static FragmentExhibitionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates fragment_exhibition and returns its binding, which is this
        // class.
        return (FragmentExhibitionBinding) DataBindingUtil.inflate(inflater, lt.lannenex.enfoguideraseiniai.R.layout.fragment_exhibition, root, attachToRoot, bindingComponent);
    }

    public static FragmentExhibitionBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static FragmentExhibitionBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflated without a parent; the caller attaches the returned root.
        return bind(inflater.inflate(lt.lannenex.enfoguideraseiniai.R.layout.fragment_exhibition, null, false), bindingComponent);
    }

    public static FragmentExhibitionBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static FragmentExhibitionBinding bind(View view, DataBindingComponent bindingComponent) {
        // Accepts only the root of fragment_exhibition, identified by its layout tag; any other
        // view throws a RuntimeException.
        if ("layout/fragment_exhibition_0".equals(view.getTag())) {
            return new FragmentExhibitionBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
}
