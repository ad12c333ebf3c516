// Stand-in for the Paddle Lite power modes (no registry serves Paddle Lite).
package com.baidu.paddle.lite;

public enum PowerMode {
    LITE_POWER_HIGH
}
