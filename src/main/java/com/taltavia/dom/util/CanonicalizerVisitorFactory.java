/*
 * Chooses which canonicalizer visitor to build from one static flag shared by every caller.
 */
package com.taltavia.dom.util;

import java.io.Writer;

public class CanonicalizerVisitorFactory {

    /**
     * Defaults to false; a change applies to all later getInstance calls in the process.
     */
    private static boolean useSimpleAttributeValue = false;

    public static boolean isUseSimpleAttributeValue() {
        return useSimpleAttributeValue;
    }

    public static void setUseSimpleAttributeValue(boolean useSimpleAttributeValue) {
        CanonicalizerVisitorFactory.useSimpleAttributeValue = useSimpleAttributeValue;
    }

    public static CanonicalizerVisitor getInstance(Writer wr) {
        CanonicalizerVisitor visitor;
        // True gives the simple variant, which writes attribute values directly; false gives the
        // base visitor, which walks attribute child nodes.
        if (useSimpleAttributeValue) {
            visitor = new CanonicalizerVisitotSimple(wr);
        } else {
            visitor = new CanonicalizerVisitor(wr);
        }
        return visitor;
    }

}
