package com.weltara.sdk.customerservice.base;

public final class R {
  private R() {
    // Utility class, prevent instantiation
  }
}
