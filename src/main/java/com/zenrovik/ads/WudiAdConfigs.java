/*
 * Holds the SDK's version constants; the private constructor prevents instantiation.
 */
package com.zenrovik.ads;

public class WudiAdConfigs
{
    public static final int SDK_VERSION_CODE = 4;  // 4 = 1.0.4

    public static final String SDK_VERSION_NAME = "1.0.4";

    private WudiAdConfigs()
    {
    }

}
