// Stand-in for the Paddle Lite predictor configuration (no registry serves Paddle Lite).
package com.baidu.paddle.lite;

public class MobileConfig {
    String modelFile;
    PowerMode powerMode;
    int threads = 1;

    public void setModelFromFile(String path) {
        modelFile = path;
    }

    public void setPowerMode(PowerMode mode) {
        powerMode = mode;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }
}
