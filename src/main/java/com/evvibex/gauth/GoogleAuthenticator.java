/*
 * Builds an otpauth TOTP key URI from a user id, secret and issuer, then draws it as a square QR
 * code image on a given stream. The URI is fixed in the constructor, so outputQrCode can be called
 * repeatedly with any format and size.
 */
package com.evvibex.gauth;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

/**
 * 密钥二维码.
 */
public class GoogleAuthenticator {
    public static final int DEFAULT_IMG_SIZE = 200;
    public static final String DEFAULT_IMG_TYPE = "png";

    private final String uri;

    public GoogleAuthenticator(final String userId, final String secret, final String issuer) throws IOException {
        this.uri = "otpauth://totp/" + this.encode(issuer) + ":" + this.encode(userId)
                + "?secret=" + secret + "&issuer=" + this.encode(issuer);
    }

    public void outputQrCode(final String imgType, final int imgSize, final OutputStream output) throws IOException {
        try {
            MatrixToImageWriter.writeToStream(
                    new QRCodeWriter().encode(this.uri, BarcodeFormat.QR_CODE, imgSize, imgSize), imgType, output);
        } catch (final WriterException e) {
            // ZXing encoding failures are wrapped so callers handle only IOException.
            throw new IOException(e);
        }
    }

    private String encode(final String s) throws IOException {
        // URLEncoder form-encodes spaces as "+", so they are swapped for "%20"; a literal "+" was
        // already encoded as "%2B".
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }
}
