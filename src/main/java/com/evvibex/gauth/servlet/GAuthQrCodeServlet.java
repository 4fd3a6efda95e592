/*
 * Serves a QR code image for an authenticator account over HTTP GET or POST, with both routed to
 * one request handler. Settings from the servlet's init parameters become defaults, and request
 * parameters override them for each call. The handler builds a GoogleAuthenticator from the user
 * id, secret and issuer, then streams the image in the chosen type and size to the response.
 */
package com.evvibex.gauth.servlet;

import com.evvibex.gauth.GoogleAuthenticator;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 获取二维码.
 * 
 */
public class GAuthQrCodeServlet extends HttpServlet {
    private static final long serialVersionUID = -355842069971650262L;

    /**
     * Fallback values that init overwrites, then restores from constants when a parameter is
     * absent or empty.
     */
    private String defaultIssuer = "icpay";
    private int defaultImgSize = GoogleAuthenticator.DEFAULT_IMG_SIZE;
    private String defaultImgType = GoogleAuthenticator.DEFAULT_IMG_TYPE;

    /**
     * (non-Javadoc)
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    @Override
    public void init(final ServletConfig config) throws ServletException {
    	super.init(config);
    	// getInitParameter returns null for an absent parameter, and isEmpty treats null and ""
    	// alike.
    	this.defaultIssuer = config.getInitParameter("defaultIssuer");
    	if (this.isEmpty(this.defaultIssuer)) {
    		this.defaultIssuer = "icpay";
    	}
    	this.defaultImgType = config.getInitParameter("defaultImgType");
    	if (this.isEmpty(this.defaultImgType)) {
    		this.defaultImgType = GoogleAuthenticator.DEFAULT_IMG_TYPE;
    	}
    	final String sImgSize = config.getInitParameter("defaultImgSize");
    	if(!this.isEmpty(sImgSize)) {
    		try {
    			// A non-numeric value prints its stack trace and keeps the default size.
    			this.defaultImgSize = Integer.parseInt(sImgSize);
    		} catch (final NumberFormatException e) {
    			e.printStackTrace();
    			this.defaultImgSize = GoogleAuthenticator.DEFAULT_IMG_SIZE;
    		}
    	}
    }

	protected void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        OutputStream output = null;
        String userId = req.getParameter("uid");
        String secret = req.getParameter("s");
        String issuer = req.getParameter("issuer");
        if (this.isEmpty(issuer)) {
        	issuer = this.defaultIssuer;
        }
        String imgType = req.getParameter("imgType");
        if (this.isEmpty(imgType)) {
        	imgType = this.defaultImgType;
        }
        int imgSize = this.defaultImgSize;
    	final String sImgSize = req.getParameter("imgSize");
        if(!this.isEmpty(sImgSize)) {
        	try {
				// Requested sizes are capped at 1000: "5000" gives 1000, while "300" stays 300.
				imgSize = Math.min(Integer.parseInt(sImgSize), 1000);
			} catch (final NumberFormatException e) {
				e.printStackTrace();
				imgSize = this.defaultImgSize;
			}
        }
        final GoogleAuthenticator ga = new GoogleAuthenticator(userId, secret, issuer);
        try {
            // Content type follows the requested image type, e.g. "png" gives "image/png".
            resp.setContentType("image/" + imgType);
            output = resp.getOutputStream();
            ga.outputQrCode(imgType, imgSize, output);
        } finally {
            if (output != null)
            	output.close();
        }
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
			this.handleRequest(req, resp);
		} catch (final Exception e) {
            // Any exception, checked or not, is rethrown as a ServletException with its message
            // and cause.
            throw new ServletException(e.getMessage(), e);
		}
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
			this.handleRequest(req, resp);
		} catch (final Exception e) {
            throw new ServletException(e.getMessage(), e);
		}
    }
    /**
     * Whitespace-only strings count as non-empty.
     */
    boolean isEmpty(final String s) {
    	return s == null || s.length() == 0;
    }
}
