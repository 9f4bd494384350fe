/*
 * Holds the product name, version and release-date strings as public constants; the private
 * constructor blocks instantiation.
 */
package com.galnemex.javascriptprocessor.internal;

public class ProductSettings
  {
  private ProductSettings()
    {
    // Constants only
    }

  public static final String PRODUCT_NAME = "GALNEMEX-JavaScript-Processor";
  public static final String PRODUCT_VERSION = "1.0.9";
  public static final String PRODUCT_RELEASE_DATE = "18 Oct 2025";
  }
