/*
 * Abstract SignatureProperty base that passes a name and text straight to the SignatureProperty
 * constructor.
 */
package com.taltavia.appmod;

public abstract class AFMProperty extends SignatureProperty{
    public AFMProperty(String name, String text) {
        super(name, text);
    }
}
