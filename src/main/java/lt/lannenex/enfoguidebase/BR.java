/*
 * Assigns integer ids to the bindable properties and binding variables that the binding classes
 * switch on for variable assignment and change notifications; _all (0) signals that every property
 * changed.
 */
package lt.lannenex.enfoguidebase;

public class BR {
    public static final int _all = 0;
    public static final int audioController = 1;
    public static final int controlButtonName = 2;
    public static final int controlButtonSrc = 3;
    public static final int controlButtonVisible = 4;
    public static final int exhibition = 5;
    public static final int hasGallery = 6;
    public static final int hasVideo = 7;
    public static final int playPauseEnabled = 8;
    public static final int validator = 9;
    public static final int viewModel = 10;
    public static final int viewmodel = 11;
}
