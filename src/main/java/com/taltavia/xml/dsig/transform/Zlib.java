package com.taltavia.xml.dsig.transform;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * Compresses files in the zlib format that Ztransform names and a verifier inflates.
 */
public class Zlib {

  private Zlib() {
  }

  /**
   * Writes the zlib-deflated content of file from to file to.
   */
  public static void zip(String from, String to) throws IOException {
    try (InputStream in = new FileInputStream(from);
         DeflaterOutputStream out = new DeflaterOutputStream(new FileOutputStream(to))) {
      in.transferTo(out);
    }
  }
}
