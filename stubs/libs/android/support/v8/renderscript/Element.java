// Stand-in for the support library's RenderScript Element: the cell type of an allocation (here always 8-bit ARGB).
package android.support.v8.renderscript;

public class Element {

    static final Element U8_4 = new Element();

    private Element() {
    }
}
