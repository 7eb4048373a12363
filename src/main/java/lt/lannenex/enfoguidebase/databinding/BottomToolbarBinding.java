/*
 * Binds the bottom toolbar layout to an AudioController and an ExhibitionModel, and pushes their
 * values onto the play/pause button and the video button. Setters and property callbacks only set
 * bits in mDirtyFlags and request a rebind. executeBindings later snapshots and clears those bits,
 * reads only the properties whose bits are set, and updates only the affected views. Bits 1 and 2
 * mean a whole variable was replaced, bits 4 to 64 each name one property, and 128 forces
 * everything. Each view's mask therefore combines its property bit, its variable's bit and 128.
 * Observable slot 0 holds the audio controller and slot 1 holds the exhibition.
 */
package lt.lannenex.enfoguidebase.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import lt.lannenex.enfoguidebase.BR;
import lt.lannenex.enfoguidebase.enfoguide.AudioController;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.CustomButton;
import lt.lannenex.enfoguidebase.enfoguide.Models.ExhibitionModel;
import lt.lannenex.enfoguideraseiniai.R;

public class BottomToolbarBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps ids of views that have a field but no expressions to slots 3 to 5; the root and the two
     * bound buttons fill slots 0 to 2.
     */
    private static final SparseIntArray sViewsWithIds;
    public final CustomButton bottomInfo;
    public final CustomButton bottomMapPosition;
    public final CustomButton bottomVideo;
    private AudioController mAudioController;
    /**
     * Bits: 1 audio controller replaced, 2 exhibition replaced, 4 controlButtonSrc, 8
     * controlButtonVisible, 16 playPauseEnabled, 32 controlButtonName, 64 hasVideo, 128 full
     * invalidation; always accessed under synchronized(this).
     */
    private long mDirtyFlags;
    private ExhibitionModel mExhibition;
    private final LinearLayout mboundView0;
    public final CustomButton listItemExhibitionClose;
    public final CustomButton listItemPlayPauseIcon;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.bottomInfo, 3);
        sViewsWithIds.put(R.id.bottomMapPosition, 4);
        sViewsWithIds.put(R.id.listItemExhibitionClose, 5);
    }

    public BottomToolbarBinding(DataBindingComponent bindingComponent, View root) {
        // The 2 reserves the observable slots that updateRegistration uses: 0 for the audio
        // controller and 1 for the exhibition.
        super(bindingComponent, root, 2);
        this.mDirtyFlags = -1;
        // Collects the six views into slots 0 to 5; the casts below depend on these slot numbers
        // matching the layout.
        Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.bottomInfo = (CustomButton) bindings[3];
        this.bottomMapPosition = (CustomButton) bindings[4];
        this.bottomVideo = (CustomButton) bindings[1];
        this.bottomVideo.setTag(null);
        this.listItemExhibitionClose = (CustomButton) bindings[5];
        this.listItemPlayPauseIcon = (CustomButton) bindings[2];
        this.listItemPlayPauseIcon.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Ensures the first executeBindings pass writes every bound view, even before any variable
        // is set.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // 128 alone is enough because every view mask in executeBindings includes it, so it
            // also covers any bits it overwrites.
            this.mDirtyFlags = 128;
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
        switch (variableId) {
            case BR.audioController:
                setAudioController((AudioController) variable);
                return true;
            case BR.exhibition:
                setExhibition((ExhibitionModel) variable);
                return true;
            // Ids this layout does not declare, such as viewModel, return false so the caller
            // knows the variable was not taken.
            default:
                return false;
        }
    }

    public void setAudioController(AudioController AudioController) {
        // Moves observation to the new controller, so its later property notifications reach
        // onFieldChange with localFieldId 0.
        updateRegistration(0, AudioController);
        this.mAudioController = AudioController;
        synchronized (this) {
            // Bit 1 is in every audio mask (133, 137, 145, 161), so all four play/pause button
            // properties are reread.
            this.mDirtyFlags |= 1;
        }
        // Observers of this binding learn that the variable itself changed.
        notifyPropertyChanged(BR.audioController);
        // Only schedules the update; the views change later in executeBindings, not inside this
        // call.
        super.requestRebind();
    }

    public AudioController getAudioController() {
        return this.mAudioController;
    }

    public void setExhibition(ExhibitionModel Exhibition) {
        updateRegistration(1, Exhibition);
        this.mExhibition = Exhibition;
        synchronized (this) {
            // Bit 2 is in mask 194, so the video button's visibility is recomputed.
            this.mDirtyFlags |= 2;
        }
        notifyPropertyChanged(BR.exhibition);
        super.requestRebind();
    }

    public ExhibitionModel getExhibition() {
        return this.mExhibition;
    }

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration and decides the cast. Returning
        // true marks the binding dirty so a rebind follows; false ignores the change.
        switch (localFieldId) {
            case 1:
                return onChangeExhibition((ExhibitionModel) object, fieldId);
            case 0:
                return onChangeAudioController((AudioController) object, fieldId);
            default:
                return false;
        }
    }

    private boolean onChangeAudioController(AudioController AudioController, int fieldId) {
        switch (fieldId) {
            // _all reports an unspecified change, so the whole-variable bit 1 is set and every
            // audio property is reread.
            case BR._all:
                synchronized (this) {
                    this.mDirtyFlags |= 1;
                }
                return true;
            // Each named property sets only its own bit. For example, a playPauseEnabled change
            // sets 16; only mask 145 then matches, so only setEnabled runs.
            case BR.playPauseEnabled:
                synchronized (this) {
                    this.mDirtyFlags |= 16;
                }
                return true;
            case BR.controlButtonSrc:
                synchronized (this) {
                    this.mDirtyFlags |= 4;
                }
                return true;
            case BR.controlButtonVisible:
                synchronized (this) {
                    this.mDirtyFlags |= 8;
                }
                return true;
            case BR.controlButtonName:
                synchronized (this) {
                    this.mDirtyFlags |= 32;
                }
                return true;
            default:
                return false;
        }
    }

    private boolean onChangeExhibition(ExhibitionModel Exhibition, int fieldId) {
        switch (fieldId) {
            case BR._all:
                synchronized (this) {
                    this.mDirtyFlags |= 2;
                }
                return true;
            case BR.hasVideo:
                synchronized (this) {
                    // hasVideo is the only exhibition property with a bound view; its bit 64 is in
                    // mask 194.
                    this.mDirtyFlags |= 64;
                }
                return true;
            default:
                return false;
        }
    }

    protected void executeBindings() {
        long dirtyFlags;
        // Snapshot and clear under the lock, so a change that arrives while views update sets
        // fresh bits and gets its own pass.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        // A null controller or exhibition keeps these defaults, which give hidden buttons, no text
        // or icon, and a disabled play/pause button.
        String audioControllerControlButtonName = null;
        boolean audioControllerPlayPauseEnabled = false;
        boolean audioControllerControlButtonVisible = false;
        int audioControllerControlButtonVisibleViewVISIBLEViewGONE = 0;
        Drawable audioControllerControlButtonSrc = null;
        boolean exhibitionHasVideo = false;
        int exhibitionHasVideoViewVISIBLEViewGONE = 0;
        AudioController audioController = this.mAudioController;
        ExhibitionModel exhibition = this.mExhibition;
        // 189 is 128 plus bits 1, 4, 8, 16 and 32, so the controller is read only when one of its
        // views is due.
        if ((189 & dirtyFlags) != 0) {
            if ((145 & dirtyFlags) != 0 && audioController != null) {
                audioControllerPlayPauseEnabled = audioController.getPlayPauseEnabled();
            }
            if ((161 & dirtyFlags) != 0 && audioController != null) {
                audioControllerControlButtonName = audioController.getControlButtonName();
            }
            // Example: dirtyFlags 8 after a controlButtonVisible change gives 137 & 8 = 8, so
            // visibility is reread. Masks 133, 145 and 161 give 0, so the icon, enabled state and
            // text stay as they are.
            if ((137 & dirtyFlags) != 0) {
                if (audioController != null) {
                    audioControllerControlButtonVisible = audioController.getControlButtonVisible();
                }
                if ((137 & dirtyFlags) != 0) {
                    if (audioControllerControlButtonVisible) {
                        dirtyFlags |= 2048;
                    } else {
                        dirtyFlags |= 1024;
                    }
                }
                // A gone button takes no layout space.
                if (audioControllerControlButtonVisible) {
                    audioControllerControlButtonVisibleViewVISIBLEViewGONE = View.VISIBLE;
                } else {
                    audioControllerControlButtonVisibleViewVISIBLEViewGONE = View.GONE;
                }
            }
            if ((133 & dirtyFlags) != 0 && audioController != null) {
                audioControllerControlButtonSrc = audioController.getControlButtonSrc();
            }
        }
        // 194 is 128 plus bits 2 and 64.
        if ((194 & dirtyFlags) != 0) {
            if (exhibition != null) {
                exhibitionHasVideo = exhibition.getHasVideo();
            }
            if ((194 & dirtyFlags) != 0) {
                if (exhibitionHasVideo) {
                    dirtyFlags |= 512;
                } else {
                    dirtyFlags |= 256;
                }
            }
            if (exhibitionHasVideo) {
                exhibitionHasVideoViewVISIBLEViewGONE = View.VISIBLE;
            } else {
                exhibitionHasVideoViewVISIBLEViewGONE = View.GONE;
            }
        }
        // Each view is written only under the same mask that computed its value, so a skipped read
        // never overwrites a current value with a default.
        if ((194 & dirtyFlags) != 0) {
            this.bottomVideo.setVisibility(exhibitionHasVideoViewVISIBLEViewGONE);
        }
        if ((133 & dirtyFlags) != 0) {
            TextViewBindingAdapter.setDrawableTop(this.listItemPlayPauseIcon, audioControllerControlButtonSrc);
        }
        if ((137 & dirtyFlags) != 0) {
            this.listItemPlayPauseIcon.setVisibility(audioControllerControlButtonVisibleViewVISIBLEViewGONE);
        }
        if ((145 & dirtyFlags) != 0) {
            this.listItemPlayPauseIcon.setEnabled(audioControllerPlayPauseEnabled);
        }
        if ((161 & dirtyFlags) != 0) {
            TextViewBindingAdapter.setText(this.listItemPlayPauseIcon, audioControllerControlButtonName);
        }
    }

    public static BottomToolbarBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static BottomToolbarBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates bottom_toolbar and returns its binding, which is this class.
        return (BottomToolbarBinding) DataBindingUtil.inflate(inflater, R.layout.bottom_toolbar, root, attachToRoot, bindingComponent);
    }

    public static BottomToolbarBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static BottomToolbarBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflated without a parent, so the returned root is detached and the caller must add it.
        return bind(inflater.inflate(R.layout.bottom_toolbar, null, false), bindingComponent);
    }

    public static BottomToolbarBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static BottomToolbarBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only the root of this layout carries this tag. A view from any other layout throws here
        // instead of failing on a cast later.
        if ("layout/bottom_toolbar_0".equals(view.getTag())) {
            return new BottomToolbarBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
}
