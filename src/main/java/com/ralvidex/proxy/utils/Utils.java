package com.ralvidex.proxy.utils;

import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Common helpers.
 */
public class Utils {

    /**
     * Certificate fingerprint check.
     *
     * @param encodedCertificate DER encoded certificate.
     * @param fingerprint        expected SHA-256 fingerprint.
     * @return true when the SHA-256 digest of the certificate equals the fingerprint.
     */
    public static boolean checkFingerprint(byte[] encodedCertificate, byte[] fingerprint) {
        return Arrays.equals(DigestUtils.sha256(encodedCertificate), fingerprint);
    }
}
