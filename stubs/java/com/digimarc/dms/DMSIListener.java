/*
 * Plain stand-in for the Digimarc watermark reader SDK (a reader that cannot be had here):
 * what a session reports to the app. The stand-in reports only image watermarks, those presented
 * through DMSManager.presentPayload.
 */
package com.digimarc.dms;

public interface DMSIListener {

    void onStatus(int status);

    void onAudioWatermarkDetected(DMSMessage message);

    void onImageWatermarkDetected(DMSMessage message);

    void onImageBarcodeDetected(DMSMessage message);

    void onImageQRCodeDetected(DMSMessage message);

    void onWarning(int warning);

    void onError(int error);
}
