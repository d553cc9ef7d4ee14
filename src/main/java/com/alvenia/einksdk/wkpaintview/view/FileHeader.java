/*
 * Holds the header of an annotation file and writes it in binary: the tag's bytes, then sequence,
 * format version and flags as big-endian ints, then four zero bytes, which is 20 bytes with the
 * default four-character tag.
 */
package com.alvenia.einksdk.wkpaintview.view;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 批注文件头
 */
public class FileHeader implements Cloneable { 
  public static String MAGIC = "CCPA";
  public static int VERSION = 2;
  /**
   * Copied from VERSION once, when the class initialises, so later changes to VERSION do not reach
   * it.
   */
  public static int FORMAT_VERSION = VERSION; // 批注文件格式版本号
  public String tag = MAGIC;
  public int sequence = 0;
  private int flags = 0;

  @Override 
  public String toString(){ 
    // Starts from MAGIC, not from tag, and joins the numbers with no separators: the defaults give
    // "CCPA" + "0" + "2" + "0" = "CCPA020".
    String s = MAGIC; 
    s += Integer.toString(sequence);
    s += Integer.toString(FORMAT_VERSION);
    s += Integer.toString(flags);
    return new String(s); 
  } 

  public void write(DataOutputStream dos) {
    try {
      // writeBytes keeps only the low byte of each char, so one byte per tag character.
      dos.writeBytes(tag);
      dos.writeInt(sequence);
      dos.writeInt(FORMAT_VERSION);
      dos.writeInt(flags);
      byte[] reserved = new byte[4];
      dos.write(reserved, 0, 4);
    } catch (IOException e) {
      throw rethrow(e);
    }
  } 

  @Override
  public Object clone(){ 
    Object o = null; 
    try{ 
      // Object.clone copies the fields one by one, and Cloneable is implemented, so the catch is
      // not reached in practice.
      o = super.clone(); 
    } catch(CloneNotSupportedException e){ 
      throw rethrow(e);
    } 
    return  o; 
  } 

  // 不包装，直接抛出原始的受检异常
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The return type lets callers write "throw rethrow(e)" so the compiler sees every path end,
    // while the unchecked cast lets the checked exception escape as it is.
    throw (T) thrown;
  }
}
