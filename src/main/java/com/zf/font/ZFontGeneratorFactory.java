package com.zf.font;

/**
 * The object the engine asks for font generators.
 */
public class ZFontGeneratorFactory {
}
