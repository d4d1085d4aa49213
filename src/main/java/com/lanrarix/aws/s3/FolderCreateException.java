/*
 * Checked exception holding just a message; callers must catch or declare it.
 */
package com.lanrarix.aws.s3;

public class FolderCreateException extends Exception {

  public FolderCreateException(String msg) {
    super(msg);
  }
}
