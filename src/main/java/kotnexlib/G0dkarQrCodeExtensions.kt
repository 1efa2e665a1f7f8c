/*
 * Sets a QR builder's information density from a QRCodeErrorCorrection value.
 */
package kotnexlib

import qrcode.QRCodeBuilder

fun QRCodeBuilder.setErrorCorrectionAndSize(quality: QRCodeErrorCorrection) {
    this.withInformationDensity(quality.value) // Error Correction
}
