/*
 * Plain holder of six public int fields with no behavior or validation.
 */
package com.pelvano.bluetooth.entity;

public class YimiColor {
    public int flag;
    public int index;
    public int R;
    public int G;
    public int B;
    public int RGB;
}
