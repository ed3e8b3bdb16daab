/*
 * Reply event that keeps the request it answers in a transient field, so default Java
 * serialization skips it; the no-arg constructor leaves it null.
 */
package com.taltavia.appmod;

public class AppRepEvent extends AppExtEvent {
    private transient AppReqEvent request;

    public AppRepEvent(AppReqEvent request) {
        this.request = request;
    }

    public AppRepEvent() {

    }

    public AppReqEvent getRequest() {
        return request;
    }
}
