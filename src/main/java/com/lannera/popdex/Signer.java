package com.lannera.popdex;

/**
 * Build data: the expected signing certificate digest and the app version.
 */
final class Signer
{
    /**
     * Hex SHA-256 of the signing certificate, 64 characters long.
     */
    static final String SHA256 = "4792a6782310ccbd23c7a865cf54fc8f970689cdfe1bc4e0f4b83a127704d17e";
    static final String VERSION = "1.1.0";
    static final int CODE = 1;

    private Signer() {}
}
