/*
 * Builds byte messages as a sequence of records, each made of a 1-byte tag, a 2-byte big-endian
 * length and the content. Every builder writes the magic record first, then a document-class
 * record, then its class-specific fields, and ends with an uncontrolled-data record. Strings are
 * encoded as windows-1251 and cut to 128 bytes; uncontrolled data is never cut. A null string
 * drops its record, while null uncontrolled data still yields an empty record.
 */
package ru.fentetec.web.xmlsig.safetouch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * TLV - Tag Length Value.
 */
public class TLV {

  /**
   * Tag bytes that open each record.
   */
  public static final byte ST_TAG_MAGIC = 0x01;
  public static final byte ST_TAG_DOC_CLASS = 0x02;

  public static final byte ST_TAG_AUTO = 0x11;

  public static final byte ST_TAG_BIK = (byte)0x81;
  public static final byte ST_TAG_INN = (byte)0x82;
  public static final byte ST_TAG_RECIPIENT_NAME = (byte)0x83;
  public static final byte ST_TAG_ACCOUNT = (byte)0x84;
  public static final byte ST_TAG_SUMM = (byte)0x85;
  public static final byte ST_TAG_CURRENCY = (byte)0x86;
  public static final byte ST_TAG_AUTH_RESOURCE = (byte)0x87;
  public static final byte ST_TAG_DOCS_COUNT = (byte)0x88;

  public static final byte ST_TAG_STRING1 = (byte)0xf1;
  public static final byte ST_TAG_STRING2 = (byte)0xf2;
  public static final byte ST_TAG_STRING3 = (byte)0xf3;
  public static final byte ST_TAG_STRING4 = (byte)0xf4;
  public static final byte ST_TAG_STRING5 = (byte)0xf5;

  public static final byte ST_TAG_UNCONTROLLED_DATA = (byte)0xff;

  /**
   * Values carried as the single content byte of the document-class record.
   */
  public static final byte ST_CLASS_MONEY_TRANSFER = 0x01;
  public static final byte ST_CLASS_AUTH_REQUEST = 0x02;
  public static final byte ST_CLASS_GROUP_SIGN = 0x03;
  public static final byte ST_CLASS_FREE_DOC = (byte)0xff;

  public static final byte ST_CLASS_AUTO_DOC = 0x10;

  /**
   * Fixed contents of the magic and auto records.
   */
  public static final byte[] ST_CONTENT_MAGIC = new byte[]{0x35, 0x35};
  public static final byte[] ST_CONTENT_AUTO = new byte[]{0x41, 0x55, 0x54, 0x4f};

  /**
   * Returned by nvl, so a null uncontrolled-data argument still produces a zero-length record
   * rather than none.
   */
  private static final byte[] EMPTY_BYTES = new byte[]{};

  private static final int MAX_STRING_LENGTH = 128;

  /**
   * A null string writes nothing at all, which is how optional fields are left out.
   */
  private static void writeTLV(OutputStream os, byte tag, String contentString) throws IOException {
    if(contentString != null)
      writeTLV(os, tag, contentString.getBytes("windows-1251"));
  }
  /**
   * os.write(int) keeps only the low 8 bits, so the two length writes give the high byte and then
   * the low byte. For example a 3-byte content under tag 0x81 produces 81 00 03 followed by the 3
   * bytes. A 200-byte string is cut to 128, writing 00 80 as the length and dropping the rest.
   */
  private static void writeTLV(OutputStream os, byte tag, byte... content) throws IOException {
    if(content == null) return;
    int len = content.length;
		//string cannot have length > MAX_STRING_LENGTH 
    if(tag != ST_TAG_UNCONTROLLED_DATA && len > MAX_STRING_LENGTH) len = MAX_STRING_LENGTH; 
    os.write(tag);
    os.write(len >> 8);
    os.write(len);
    os.write(content, 0, len);
  }

  public static byte[] nvl(byte[] data) {
    return data == null ? EMPTY_BYTES : data; 
  }

// BUILDERS  
  
  public static byte[] buildAutosignMessage(byte[] uncontrolledData) throws IOException {
    // The output is 19 fixed bytes plus the data: 5 for magic, 4 for class, 7 for auto and 3 for
    // the data header. The initial capacity is only a hint, and the stream grows as needed.
    ByteArrayOutputStream ba = new ByteArrayOutputStream(nvl(uncontrolledData).length + 10);
    writeTLV(ba, ST_TAG_MAGIC, ST_CONTENT_MAGIC);
    writeTLV(ba, ST_TAG_DOC_CLASS, new byte[]{ST_CLASS_AUTO_DOC});
    writeTLV(ba, ST_TAG_AUTO, ST_CONTENT_AUTO);
    writeTLV(ba, ST_TAG_UNCONTROLLED_DATA, nvl(uncontrolledData));
    return ba.toByteArray();
  }

  /**
   * Records are written in a fixed order that differs from the parameter order. Reordering these
   * calls changes the signed bytes.
   */
  public static byte[] buildPaymentMessage(String amount, String currency, String bic, String account, String inn, String recipient, byte[] uncontrolledData) throws IOException {
    ByteArrayOutputStream ba = new ByteArrayOutputStream();
    writeTLV(ba, ST_TAG_MAGIC, ST_CONTENT_MAGIC);
    writeTLV(ba, ST_TAG_DOC_CLASS, new byte[]{ST_CLASS_MONEY_TRANSFER});
    writeTLV(ba, ST_TAG_BIK, bic);
    writeTLV(ba, ST_TAG_INN, inn);
    writeTLV(ba, ST_TAG_RECIPIENT_NAME, recipient);
    writeTLV(ba, ST_TAG_ACCOUNT, account);
    writeTLV(ba, ST_TAG_SUMM, amount);
    writeTLV(ba, ST_TAG_CURRENCY, currency);
    writeTLV(ba, ST_TAG_UNCONTROLLED_DATA, nvl(uncontrolledData));
    return ba.toByteArray();
  }

  /**
   * Message with up to 5 strings
   */
  public static byte[] buildFreeMessage(String line1, String line2, String line3, String line4, String line5, byte[] uncontrolledData) throws IOException {
    ByteArrayOutputStream ba = new ByteArrayOutputStream();
    writeTLV(ba, ST_TAG_MAGIC, ST_CONTENT_MAGIC);
    writeTLV(ba, ST_TAG_DOC_CLASS, new byte[]{ST_CLASS_FREE_DOC});
    writeTLV(ba, ST_TAG_STRING1, line1);
    writeTLV(ba, ST_TAG_STRING2, line2);
    writeTLV(ba, ST_TAG_STRING3, line3);
    writeTLV(ba, ST_TAG_STRING4, line4);
    writeTLV(ba, ST_TAG_STRING5, line5);
    writeTLV(ba, ST_TAG_UNCONTROLLED_DATA, nvl(uncontrolledData));
    return ba.toByteArray();
  }

  /**
   * Group messages carry a document count, sum and currency. As strings, each is cut to 128 bytes.
   */
  public static byte[] buildGroupMessage(String amount, String currency, String docsCount, byte[] uncontrolledData) throws IOException {
    ByteArrayOutputStream ba = new ByteArrayOutputStream();
    writeTLV(ba, ST_TAG_MAGIC, ST_CONTENT_MAGIC);
    writeTLV(ba, ST_TAG_DOC_CLASS, new byte[]{ST_CLASS_GROUP_SIGN});
    writeTLV(ba, ST_TAG_DOCS_COUNT, docsCount);
    writeTLV(ba, ST_TAG_SUMM, amount);
    writeTLV(ba, ST_TAG_CURRENCY, currency);
    writeTLV(ba, ST_TAG_UNCONTROLLED_DATA, nvl(uncontrolledData));
    return ba.toByteArray();
  }

  /**
   * Authorization messages carry only the resource string between the class record and the
   * uncontrolled data.
   */
  public static byte[] buildAuthMessage(String resource, byte[] uncontrolledData) throws IOException {
    ByteArrayOutputStream ba = new ByteArrayOutputStream();
    writeTLV(ba, ST_TAG_MAGIC, ST_CONTENT_MAGIC);
    writeTLV(ba, ST_TAG_DOC_CLASS, new byte[]{ST_CLASS_AUTH_REQUEST});
    writeTLV(ba, ST_TAG_AUTH_RESOURCE, resource);
    writeTLV(ba, ST_TAG_UNCONTROLLED_DATA, nvl(uncontrolledData));
    return ba.toByteArray();
  }
}
