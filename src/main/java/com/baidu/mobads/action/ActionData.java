/*
 * Holds a single action type to report; DataUtils.toJson puts it in the action_type field.
 */
package com.baidu.mobads.action;

/**
 * 一条待上报的行为数据
 */
public class ActionData {

    /**
     * 行为类型，例如 ACTIVATE_APP
     */
    private String actionType;

    public ActionData(String actionType) {
        this.actionType = actionType;
    }

    public String getActionType() {
        return actionType;
    }
}
