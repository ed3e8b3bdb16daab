package com.taltavia.appmod.events.ext;

/**
 * Holds the identifier of a principal (the operator id of a signer). The id may be null.
 */
public final class PrincipalId {
    private String id;

    public PrincipalId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static String classVersion() {
        return "$Id$";
    }

  @Override
  public String toString() {
    return "PrincipalId{" +
        "id='" + id + '\'' +
        '}';
  }
}
