package com.netease.nis.alivedetected;

/** Stand-in for the detector SDK's actions: each has a one-character id and a tip for the user. */
public enum ActionType {
    STRAIGHT_AHEAD("0", "Look straight at the screen"),
    TURN_HEAD_RIGHT("1", "Turn your head to the right"),
    TURN_HEAD_LEFT("2", "Turn your head to the left"),
    OPEN_MOUTH("3", "Open your mouth"),
    BLINK_EYES("4", "Blink your eyes");

    private final String actionID;
    private final String tip;

    ActionType(String actionID, String tip) {
        this.actionID = actionID;
        this.tip = tip;
    }

    public String getActionID() {
        return actionID;
    }

    String getTip() {
        return tip;
    }

    static ActionType of(String actionID) {
        for (ActionType action : values()) {
            if (action.actionID.equals(actionID)) {
                return action;
            }
        }
        throw new IllegalArgumentException("unknown action " + actionID);
    }
}
