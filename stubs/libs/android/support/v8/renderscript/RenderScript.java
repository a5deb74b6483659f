// Stand-in for the support library's RenderScript context: the scripts run as plain Java on the CPU.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /** Ends the context; its allocations are plain Java arrays, left to the garbage collector. */
    public void destroy() {
    }
}
