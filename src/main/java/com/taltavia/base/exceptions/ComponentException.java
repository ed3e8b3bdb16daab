/*
 * Checked base for both component exceptions, with or without a message.
 */
package com.taltavia.base.exceptions;

public class ComponentException extends Exception {
    public static String classVersion(){
        return "$Id$";
    }

    public ComponentException(){
        super();
    }

    public ComponentException(String message){
        super(message);
    }
}
