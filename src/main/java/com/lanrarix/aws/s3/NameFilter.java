/*
 * Single-method predicate on a name string; being one method, a lambda can implement it.
 */
package com.lanrarix.aws.s3;

public interface NameFilter {

  boolean accept(String name);

}
