/*
 * Stand-in for com.taltavia.tools.xdr.XdrData, the XDR-encoded payload type of the application's
 * transport (not available to this build). AppEvent and DseEvent only carry it; nothing here
 * reads or writes XDR.
 */
package com.taltavia.tools.xdr;

/**
 * XDR data carried by an event. A type only.
 */
public class XdrData {
}
