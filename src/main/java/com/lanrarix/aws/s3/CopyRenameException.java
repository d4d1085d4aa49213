/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.lanrarix.aws.s3;

public class CopyRenameException extends Exception {

  public CopyRenameException(String msg) {
    super(msg);
  }
}
