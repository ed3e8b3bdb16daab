package com.taltavia.appmod;

/**
 * Common base of the request and response events (AppReqEvent, AppRepEvent). All the event data
 * lives in AppEvent; this class adds nothing to it. It is Serializable, so events can be
 * serialized (AppRepEvent keeps its request transient); AppEvent itself is not, so its state is
 * not part of the serialized form.
 */
public class AppExtEvent extends AppEvent implements java.io.Serializable {

    public AppExtEvent() {
        super();
    }
}
