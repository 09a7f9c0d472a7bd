/* Stand-in for the game SDK's init listener: told the plug-in's init result code. */
package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    void finishInit(int code);
}
