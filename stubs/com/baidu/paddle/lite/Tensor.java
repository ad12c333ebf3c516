// Stand-in for a Paddle Lite tensor (no registry serves Paddle Lite): a shape and its float data.
package com.baidu.paddle.lite;

public class Tensor {
    private long[] shape = new long[0];
    private float[] data = new float[0];

    public boolean resize(long[] shape) {
        this.shape = shape.clone();
        return true;
    }

    public boolean setData(float[] data) {
        this.data = data.clone();
        return true;
    }

    public float[] getFloatData() {
        return data.clone();
    }
}
