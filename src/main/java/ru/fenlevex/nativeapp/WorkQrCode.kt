package ru.fenlevex.nativeapp

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

/** The QR code of a production work: its id as text, one matrix cell per module. */
object WorkQrCode {
    /** [margin] is the quiet zone in modules; 4 is the QR standard's. */
    fun encode(id: Long, margin: Int = 4): BitMatrix =
        QRCodeWriter().encode(id.toString(), BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to margin))
}
