package com.evvizo.mobile;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * This is the singleton responsible for loading fonts.
 *  
 */
public final class FontLoaderSingleton {
  private Typeface _HelveticaNeue_Bold;
  private Typeface _HelveticaNeue_Light;
  private Typeface _HelveticaNeue_LightIt;
  private Typeface _HelveticaNeue_Regular;
  
  
  /**
   * Singleton Holder
   */
  private static final class FontLoaderSingletonHolder {
          /**
           * Built on the first getInstance call, and class initialization guarantees a single
           * instance.
           */
          public static FontLoaderSingleton fontLoader = new FontLoaderSingleton();
  }
  
  
  /**
   * Public singleton accessor
   * @return Instance of the implicit FontLoaderSingleton singleton
   */
  public static FontLoaderSingleton getInstance() {
          return FontLoaderSingletonHolder.fontLoader;
  }
  
  
  /**
   * Needs EvvizoApplication.onCreate to have run. All four typefaces load eagerly, so a missing
   * font asset makes the first getInstance call fail.
   */
  private FontLoaderSingleton(){
    // EvvizoApplication is a singleton and this is only being called in the constructor so we have the Context
    AssetManager assetManager = EvvizoApplication.getContext().getAssets();
    
    // Paths are relative to the assets folder and must match the file names exactly.
    _HelveticaNeue_Bold     = Typeface.createFromAsset(assetManager, "fonts/HelveticaNeueBold.ttf");
    _HelveticaNeue_Light    = Typeface.createFromAsset(assetManager, "fonts/HelveticaNeueLight.ttf");
    _HelveticaNeue_LightIt  = Typeface.createFromAsset(assetManager, "fonts/HelveticaNeueLightItalic.ttf");
    _HelveticaNeue_Regular  = Typeface.createFromAsset(assetManager, "fonts/HelveticaNeueRegular.ttf");
  }
  
  
  public Typeface get_HelveticaNeue_Bold() {
    return _HelveticaNeue_Bold;
  }

  public Typeface get_HelveticaNeue_Light() {
    return _HelveticaNeue_Light;
  }

  public Typeface get_HelveticaNeue_Regular() {
    return _HelveticaNeue_Regular;
  }


}
