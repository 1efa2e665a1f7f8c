/*
 * Holds the single quality preset setErrorCorrectionAndSize uses for QR codes.
 */
package kotnexlib

/**
 * Quality settings for [setErrorCorrectionAndSize]; [value] is the information density handed to
 * the QR code builder. 0 lets the builder choose the smallest code that still holds the data.
 */
enum class QRCodeErrorCorrection(val value: Int) {
    LowestCorrectionAndSize(0)
}
