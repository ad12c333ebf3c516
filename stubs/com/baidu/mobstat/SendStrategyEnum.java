// Stand-in for the Baidu mobile statistics SDK's send strategies (no registry serves it).
package com.baidu.mobstat;

public enum SendStrategyEnum {
    SET_TIME_INTERVAL
}
