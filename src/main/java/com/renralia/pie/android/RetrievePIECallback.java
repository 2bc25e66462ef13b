package com.renralia.pie.android;

import com.renralia.pie.PIESettings;

/**
 * Callback for the asyn task {@link RetrievePIESettingsTask}.
 * 
 *
 */
public interface RetrievePIECallback
{
    /** 
     * Called after the task completes.
     * @param piesettings the resulting PIESettings
     */
    void setPIESettings(PIESettings piesettings);    
}
