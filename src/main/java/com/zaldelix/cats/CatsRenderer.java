package com.zaldelix.cats;

import com.zf.ZRenderer;

/**
 * Android-specific renderer that extends ZRenderer
 */
public class CatsRenderer extends ZRenderer {}
