/*
 * The QR capture screen that MainActivity hands to zxing-android-embedded's ScanOptions; the
 * library's CaptureActivity does the camera and decoding work.
 */
package com.vellenix.gerador

import com.journeyapps.barcodescanner.CaptureActivity

class LeitorQr : CaptureActivity()
