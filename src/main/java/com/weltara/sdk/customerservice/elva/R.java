package com.weltara.sdk.customerservice.elva;

public final class R {
  private R() {
    // Utility class, prevent instantiation
  }
}
