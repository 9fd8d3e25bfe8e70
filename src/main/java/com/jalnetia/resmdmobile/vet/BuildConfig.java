package com.jalnetia.resmdmobile.vet;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
