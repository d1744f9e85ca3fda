/*
 * Chooses an image for a markup name by passing the five target suffix codes to an ImageRegistry
 * built from file names that a subclass enumerates. The registry is built lazily on the first
 * selectImage call and is rebuilt only by refreshImageRegistry. Newly added files therefore stay
 * unseen until a refresh.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.ImageRegistry;
import net.jalsavo.papyrus.sbml.ImageSpec;

public abstract class PapyrusImageRegistry {

    /**
     * Slots follow the order used in setTargetSuffix: screen size, aspect ratio, orientation,
     * page-side count, density. Until that call every slot is '\0'.
     */
    final private char[] mTargetSuffix = new char[5];
    private ImageRegistry mImageRegistry = null;

    public void setTargetSuffix(PapyrusImage.Suffix targetSuffix) {

        assert targetSuffix.screenSize != PapyrusImage.Suffix.SCREEN_SIZE_UNIVERSAL;
        assert targetSuffix.aspectRatio != PapyrusImage.Suffix.ASPECT_RATIO_UNIVERSAL;
        assert targetSuffix.orientation != PapyrusImage.Suffix.ORIENTATION_UNIVERSAL;
        assert targetSuffix.pageSideCount != PapyrusImage.Suffix.PAGE_SIDE_COUNT_UNIVERSAL;
        assert targetSuffix.displayDensity != PapyrusImage.Suffix.DISPLAY_DENSITY_UNDEFINED;
        mTargetSuffix[0] = targetSuffix.screenSize;
        mTargetSuffix[1] = targetSuffix.aspectRatio;
        mTargetSuffix[2] = targetSuffix.orientation;
        mTargetSuffix[3] = targetSuffix.pageSideCount;
        mTargetSuffix[4] = targetSuffix.displayDensity;

    }

    public ImageSpec selectImage(String markupName) {

        if ( mImageRegistry == null )
            refreshImageRegistry();
        return mImageRegistry.selectImage(markupName, mTargetSuffix);

    }

    public void refreshImageRegistry() {

        ArrayList<String> list = enumerateImageFiles();
        String[] fileNames = list.toArray(new String[list.size()]);
        mImageRegistry = new ImageRegistry(fileNames);

    }

    protected abstract ArrayList<String> enumerateImageFiles();

}
