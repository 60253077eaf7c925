/*
 * Holder class with a private constructor and no other members.
 */
package com.torroro.app;

public final class ExternalSyntheticBackport0 {
  private ExternalSyntheticBackport0() {}

}
