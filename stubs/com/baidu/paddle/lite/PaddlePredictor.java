// Stand-in for the Paddle Lite predictor (no registry serves Paddle Lite, and its native engine is not
// here): a compiled model cannot be run on this host, so creating a predictor fails with the reason, and
// callers take their no-engine path.
package com.baidu.paddle.lite;

public class PaddlePredictor {
    private final Tensor input = new Tensor();
    private final Tensor output = new Tensor();

    private PaddlePredictor() {
    }

    public static PaddlePredictor createPaddlePredictor(MobileConfig config) {
        throw new UnsupportedOperationException("no Paddle Lite engine on this host to run " + config.modelFile);
    }

    public Tensor getInput(int index) {
        return input;
    }

    public Tensor getOutput(int index) {
        return output;
    }

    public boolean run() {
        throw new UnsupportedOperationException("no Paddle Lite engine on this host");
    }
}
