/*
 * Registers a FileProvider subclass, with no members of its own, under this package.
 */
package com.gardevex.securitycomsdk.provider;

import androidx.core.content.FileProvider;

public class ScorpioFileProvider extends FileProvider {
}
