package com.netease.nis.alivedetected;

/** Stand-in for the detector SDK's listener: every event of a check reaches the app through it. */
public interface DetectedListener {

    void onReady(boolean isInitSuccess);

    void onActionCommands(ActionType[] actionTypes);

    void onStateTipChanged(ActionType actionType, String stateTip);

    void onPassed(boolean isPassed, String token);

    void onCheck();

    void onError(int errorCode, String msg, String token);

    void onOverTime();
}
