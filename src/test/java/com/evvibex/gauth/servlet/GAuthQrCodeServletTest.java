/*
 * Tests GAuthQrCodeServlet end to end: each case gives a fresh servlet a config and request
 * parameters, captures the response bytes, reads them as an image and decodes the QR code back to
 * text. It checks the content type, the image width and the exact key URI, for explicit
 * parameters, init-parameter defaults and an oversized image size.
 */
package com.evvibex.gauth.servlet;

import static org.junit.Assert.assertEquals;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.Mockito.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * 生成二维码, 再读回并解码.
 */
public class GAuthQrCodeServletTest {

    @Test
    public void servesQrCodeOfKeyUri() throws Exception {
        // The space and "@" must come back percent-encoded in the decoded URI.
        this.assertQrCode(mock(ServletConfig.class), "png", 200,
                "otpauth://totp/ACME%20Co:alice%40example.com?secret=JBFHX9CSUMMI2IFV&issuer=ACME%20Co",
                "uid", "alice@example.com", "s", "JBFHX9CSUMMI2IFV", "issuer", "ACME Co");
    }

    @Test
    public void usesInitParamDefaults() throws Exception {
        final ServletConfig config = mock(ServletConfig.class);
        when(config.getInitParameter("defaultIssuer")).thenReturn("Shop");
        when(config.getInitParameter("defaultImgType")).thenReturn("gif");
        when(config.getInitParameter("defaultImgSize")).thenReturn("120");
        // The unparseable imgSize "big" is expected to fall back to the configured size 120, and
        // the issuer and type to the init parameters.
        this.assertQrCode(config, "gif", 120, "otpauth://totp/Shop:bob?secret=S&issuer=Shop",
                "uid", "bob", "s", "S", "imgSize", "big");
    }

    @Test
    public void capsImgSize() throws Exception {
        // With no init parameters, "icpay" and png are expected as built-in defaults, and a
        // requested 9999 is expected to shrink to 1000.
        this.assertQrCode(mock(ServletConfig.class), "png", 1000, "otpauth://totp/icpay:u?secret=S&issuer=icpay",
                "uid", "u", "s", "S", "imgSize", "9999");
    }

    private void assertQrCode(final ServletConfig config, final String imgType, final int width, final String uri,
            final String... params) throws Exception {
        final HttpServletRequest req = mock(HttpServletRequest.class);
        // Parameters alternate name then value, so an odd count would index past the end;
        // unstubbed names return null from the mock.
        for (int i = 0; i < params.length; i += 2) {
            when(req.getParameter(params[i])).thenReturn(params[i + 1]);
        }
        final HttpServletResponse resp = mock(HttpServletResponse.class);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // delegatesTo forwards the servlet's writes on the mocked stream to the byte buffer.
        when(resp.getOutputStream()).thenReturn(mock(ServletOutputStream.class, delegatesTo(bytes)));
        final GAuthQrCodeServlet servlet = new GAuthQrCodeServlet();
        servlet.init(config);
        servlet.doGet(req, resp);
        verify(resp).setContentType("image/" + imgType);
        final BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes.toByteArray()));
        // QR images are square, so the width alone checks the size.
        assertEquals(width, img.getWidth());
        // HybridBinarizer turns the image into black and white bits that MultiFormatReader decodes
        // back to the original URI text.
        assertEquals(uri, new MultiFormatReader().decode(
                new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(img)))).getText());
    }
}
