/*
 * Holds ten text style slots, each created with its own defaults: size 10, color 0xFF000000
 * (opaque black in ARGB), style 0, scale and spacing 1.
 */
package com.samsung.samm.lib.core;

public final class TextStyles
{
    public final class TextStyle
    {
        private String text = null;
        private String fontName = null;
        private int offset = 0;
        private int size = 10;
        private int color = 0xFF000000;
        private int style = 0;
        private int scale = 1;
        private int spacing = 1;

    }

    private TextStyle[] styles;

    public TextStyles()
    {
        initialize();
    }

    private void initialize()
    {
        styles = null;
        // Every slot is filled, so no entry is null.
        styles = new TextStyle[10];
        for (int i = 0; i < 10; i++)
        {
            styles[i] = new TextStyle();
        }
    }
}
