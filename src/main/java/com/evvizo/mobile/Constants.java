package com.evvizo.mobile;

import java.text.SimpleDateFormat;

public final class Constants {

  /** Set the ISO_8601 Date Format */
  public static final SimpleDateFormat ISO_8601_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
  
}
