/*
 * Checked exception with a single message constructor and no wrapped cause.
 */
package com.lanrarix.aws.s3;

public class IllegalS3ReferenceException extends Exception {
  public IllegalS3ReferenceException(String message) {
    super(message);
  }
}
