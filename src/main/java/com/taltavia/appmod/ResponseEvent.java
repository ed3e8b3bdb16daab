package com.taltavia.appmod;

import com.taltavia.appmod.events.ext.ExtInfo;

import java.util.Collection;

/**
 * Class that describes the response to a document registration request.
 */
public class ResponseEvent extends AppRepEvent {
  protected String action = ExtInfo.RESPONSE_ACTION;

  /**
   * object constructor
   *
   * @param cause      application that caused the response
   * @param needSign   flag containing information about the need for the event subject to sign the document
   * @param signers    collection of signature properties describing those who signed the document
   * @param attaches    collection of converted file attachments
   * @param auxDocId additional document identifier
   */
  public ResponseEvent(final AppEvent cause, final boolean needSign, final Collection signers,
                       final Collection attaches, final String auxDocId) {
    // The triggering event is stored as given, null included; it links this response to the event
    // that caused it.
    this.cause = cause;
    setNeedSign(needSign);
    setSigners(signers);
    setFileAttaches(attaches);
    setAuxDocId(auxDocId);
  }

  /**
   * The no-argument constructor leaves every field at its default.
   */
  public ResponseEvent() {
  }
}
