/*
 * Lists the payload encryption schemes, each pairing the level number from an encrypted file's
 * header with a JCA algorithm name and cipher transformation; NONE carries empty strings in place
 * of both.
 */
package com.calverex.imagepipeline.okhttp3;

public enum EncryptLevel {
    NONE(1, "", ""),
    ChaCha20(2, "ChaCha20", "ChaCha20/NONE/NoPadding"),
    AES(3, "AES", "AES/CBC/PKCS5Padding"),
    GCM(4, "AES", "AES/GCM/NoPadding");

    private final int level;
    private final String algorithm;
    private final String transformation;

    EncryptLevel(int level, String algorithm, String transformation) {
        this.level = level;
        this.algorithm = algorithm;
        this.transformation = transformation;
    }

    public int value() {
        return level;
    }

    @Override
    public String toString() {
        return "EncryptLevel{" +
                "level=" + level +
                ", algorithm='" + algorithm + '\'' +
                ", transformation='" + transformation + '\'' +
                '}';
    }

    /**
     * Overloads the built-in valueOf(String). The default label shares the case-3 branch, so any
     * unknown number, such as 0 or -1, resolves to AES; only 1, 2 and 4 select another constant.
     */
    public static EncryptLevel valueOf(int type) {
        switch (type) {
            case 1:
                return NONE;
            case 2:
                return ChaCha20;
            default:
            case 3:
                return AES;
            case 4:
                return GCM;
        }
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getTransformation() {
        return transformation;
    }
}
