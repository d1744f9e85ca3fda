/*
 * Implements the helper delegate for one object at a time, chosen by reset. Unit-suffixed lengths
 * are resolved against the page layout or the object's font. Font sizes are resolved through the
 * element tree. Image sizes are read by loading the image. The object's font is created lazily and
 * cached until the next reset.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.sbml.ElementNode;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.Node;
import net.jalsavo.papyrus.sbml.Page;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusObjectHelperAdapter implements PapyrusObjectHelper.Delegate {

    private final Page.Layout mPageLayout;
    private final PapyrusFontFactory mFontFactory;
    private final PapyrusResourceLoader mResourceLoader;

    /**
     * Set by reset. getProperty and the "em" paths need it to be non-null.
     */
    private net.jalsavo.papyrus.sbml.Object mObject = null;
    /**
     * Cache for the "em" line height; it is cleared on each reset so a new object never reuses the
     * old font.
     */
    private PapyrusFont mObjectFont = null;

    PapyrusObjectHelperAdapter(Page.Layout pageLayout, PapyrusFontFactory fontFactory, PapyrusResourceLoader resourceLoader) {
        assert fontFactory != null;
        assert resourceLoader != null;
        mPageLayout = pageLayout;
        mFontFactory = fontFactory;
        mResourceLoader = resourceLoader;
    }

    protected void reset(net.jalsavo.papyrus.sbml.Object object) {
        mObject = object;
        mObjectFont = null;
    }

    /**
     * Reads a leading decimal and stops at the first other character, so unit suffixes are
     * ignored. Tracing "1.5em": '1' gives 1, '.' sets fraction to 10, '5' adds 5/10 to give 1.5,
     * and 'e' stops. A sign counts only as the first character; a second '.' ends parsing. Empty
     * text gives 0.
     */
    private float atof(String text) {
        float value = 0.0f;
        float fraction = 1.0f;
        boolean signed = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '-' || ch == '+') {
                if (i != 0) {
                    break;
                } else {
                    signed = ch == '-';
                }
                continue;
            } else if (ch == '.') {
                if (fraction > 1.0f) {
                    break;
                }
                fraction *= 10;
                continue;
            } else if (ch < '0' || ch > '9') {
                break;
            }
            if (fraction == 1.0f) {
                value *= 10.0f;
                value += ch - '0';
            } else {
                value += (ch - '0') / fraction;
                fraction *= 10;
            }
        }
        if (signed) value *= -1.0f;
        return value;
    }

    /**
     * A missing font-size gives 1.0. "em" values are multiplied up the parent chain, so 1.5em
     * under 2em under 12 gives 1.5*2*12 = 36.
     */
    protected float getElementFontSize(ElementNode node) {
        float fontSize = 1.0f;
        String text = node.getDeepProperty("font-size");
        if (text != null) {
            fontSize = atof(text);
            Section parentSection = node.getParent();

            if (parentSection != null && text.endsWith("em")) {
                fontSize *= getElementFontSize(parentSection);
            }
        }
        return fontSize;
    }

    /**
     * Non-element nodes take their font from the parent element.
     */
    protected PapyrusFont createNodeFont(Node node) {
        ElementNode elementNode;
        if (node instanceof ElementNode) {
            elementNode = (ElementNode)node;
        } else {
            elementNode = node.getParent();
        }
        Font font = mFontFactory.createFont(elementNode.getDeepProperty("font-family"), getElementFontSize(elementNode),
                Font.WEIGHT_NORMAL, 0, "yes".equals(elementNode.getDeepProperty("font-no-scale")));
        return (PapyrusFont)font;
    }

    @Override
    public float resolveLength(String property, String length) {
        // The number is scaled by the measure named in its suffix, so "0.5pw" on an 800-wide page
        // gives 400. A value with no known suffix is returned as the plain number.
        float value = atof(length);

        if (length.endsWith("pw")) {
            value *= mPageLayout.width;
        } else if (length.endsWith("ph")) {
            value *= mPageLayout.height;
        } else if (length.endsWith("cw")) {
            value *= mPageLayout.contentWidth();
        } else if (length.endsWith("ch")) {
            value *= mPageLayout.contentHeight();
        } else if (length.endsWith("mt")) {
            value *= mPageLayout.marginTop;
        } else if (length.endsWith("mb")) {
            value *= mPageLayout.marginBottom;
        } else if (length.endsWith("ml")) {
            value *= mPageLayout.marginLeft;
        } else if (length.endsWith("mr")) {
            value *= mPageLayout.marginRight;
        } else if (length.endsWith("em")) {
            // The line height, not the font size, is used for "em" here.
            if (mObjectFont == null) {
                mObjectFont = createNodeFont(mObject.getNode());
            }
            float fontSize = mObjectFont.lineHeight();
            value *= fontSize;
        }

        return value;
    }

    @Override
    public float resolveFontSize(String property, String length) {
        // The property key is ignored. "em" is relative to the font size of the parent of the
        // object's node.
        float value = atof(length);
        if (length.endsWith("em")) {
            float parentElementFontSize;
            {
                Node refNode = mObject.getNode();
                parentElementFontSize = getElementFontSize(refNode.getParent());
            }
            value *= parentElementFontSize;
        }
        return value;
    }

    @Override
    public Size getImageSize(String imageFilename) {
        Size size;
        // The image is loaded only to read its dimensions, and its bitmap is recycled at once. A
        // missing image gives 0x0.
        PapyrusImage papyrusImage = mResourceLoader.loadImage(imageFilename);
        if (papyrusImage != null) {
            size = new Size(papyrusImage.getWidth(), papyrusImage.getHeight());
            papyrusImage.getBitmap().recycle();
        } else {
            size = new Size(0.0f, 0.0f);
        }
        return size;
    }

    @Override
    public String getProperty(String key) {
        // reset must be called before properties are read.
        assert mObject != null;
        return mObject.getProps().get(key);
    }

    @Override
    public PapyrusFontFactory getFontFactory() {
        return mFontFactory;
    }

    @Override
    public PapyrusResourceLoader getResourceLoader() {
        return mResourceLoader;
    }
}
