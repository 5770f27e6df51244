package com.example.core;

public final class BuildConfig {

  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String LIBRARY_PACKAGE_NAME = "com.example.core";

  public static final String BUILD_TYPE = "debug";

  public static final String QUICK_DELIVERY_PAYMENT_GATEWAY_PROVIDER = "razorpay";

  public static final String QUICK_DELIVERY_PAYMENT_GATEWAY_MODE = "test";

  public static final String QUICK_DELIVERY_RAZORPAY_KEY_ID = "CONFIGURE_PUBLIC_KEY_ID_ONLY";

  public static final String QUICK_DELIVERY_BACKEND_URL = "http://10.0.2.2:8080/";
}
