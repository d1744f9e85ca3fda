/*
 * Gives object views a stable API over a swappable Delegate that resolves lengths, font sizes,
 * image sizes and properties, and supplies font and resource factories. Most calls pass straight
 * through; a few add defaults or parsing on top.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.CommonUtils;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusObjectHelper {

    public interface Delegate {
        float resolveLength(String property, String length);
        float resolveFontSize(String key, String size);
        Size getImageSize(String imageFilename);
        String getProperty(String key);
        PapyrusFontFactory getFontFactory();
        PapyrusResourceLoader getResourceLoader();
    }

    private final Delegate mDelegate;

    PapyrusObjectHelper(Delegate delegate) {
        mDelegate = delegate;
    }

    public float resolveLength(String property, String length) {
        return mDelegate.resolveLength(property, length);
    }
    public float resolvePropertyLength(String property) {
        return resolveLength(property, getProperty(property));
    }

    public Size getImageSize(String imageFilename) {
        Size imageSize = mDelegate.getImageSize(imageFilename);
        // A null from the delegate becomes a 0x0 size, so callers need no null check.
        return imageSize != null ? imageSize : new Size(0.0f, 0.0f);
    }

    public PapyrusFont getFont(String[] splited) {
        String fontFaceName = splited[0];
        // Expects at least two entries: the face name, then a size that is resolved with an empty
        // key.
        float fontSize = mDelegate.resolveFontSize("", splited[1]);
        Font font = getFontFactory().createFont(fontFaceName, fontSize, Font.WEIGHT_NORMAL, 0, false);
        assert font != null;
        return (PapyrusFont)font;
    }

    public String getProperty(String key) {
        return mDelegate.getProperty(key);
    }

    public float getFloatProperty(String key) {
        String value = getProperty(key);
        // A missing property reads as 0.0.
        return value != null ? CommonUtils.atof(value) : 0.0f;
    }

    public boolean getBooleanProperty(String key) {
        String value = getProperty(key);
        // Only the exact, case-sensitive value "yes" is true.
        return value != null ? value.equals("yes") : false;
    }

    public PapyrusFontFactory getFontFactory() {
        return mDelegate.getFontFactory();
    }

    public PapyrusResourceLoader getResourceLoader() {
        return mDelegate.getResourceLoader();
    }
}
