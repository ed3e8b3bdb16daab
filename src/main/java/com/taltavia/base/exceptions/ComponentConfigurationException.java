/*
 * Checked exception declared by Component.setup, and so by Handler.propagateSetup, for a component
 * that cannot be configured.
 */
package com.taltavia.base.exceptions;

public class ComponentConfigurationException extends ComponentException {
    public static String classVersion(){
        return "$Id$";
    }

    public ComponentConfigurationException(){
        super();
    }

    public ComponentConfigurationException(String message){
        super(message);
    }
}
