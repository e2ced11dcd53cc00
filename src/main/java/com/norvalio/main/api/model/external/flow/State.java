/*
 * Defines the workflow states and, for each one, the transitions allowed out of it. Each constant
 * carries a numeric code, a display name and StateInfo entries giving a target code, an Events
 * value, a reason and a remark. getNextStates turns those entries into NextState objects by
 * resolving each target code to the matching constant's code and name. CLOSED declares no entries,
 * so no transition leads out of it.
 */
package com.norvalio.main.api.model.external.flow;

import java.util.ArrayList;
import java.util.List;

public enum State {
    /**
     * Targets are given as int codes because an initializer here cannot name a constant declared
     * after it, such as OPERATIONING; getNextStates resolves the codes later.
     */
    CONFIGING(1, "需求配置中", new StateInfo(2, Events.CONFIG_2_OPERATION, "提交运营流程", "资源配置已经完成，现在提交运营流程，进行需求实现")),
    OPERATIONING(2, "运营处理中",
            new StateInfo(1, Events.OPERATION_2_CONFIG, "返回销售配置", "资源配置信息有问题，请修改"),
            new StateInfo(3, Events.OPERATION_2_BUSINESS, "提交商务确认", "该资源配置需要商务介入，请提供给商务处理"),
            new StateInfo(4, Events.OPERATION_2_DEPLOY, "提交运维部署", "其他阶段已经完成，请尽快完成资源部署"),
            new StateInfo(5, Events.OPERATION_2_CLOSE, "完成流程", "该需求不需要进行部署操作，直接结束")),
    BUSINESSING(3, "商务确认中", new StateInfo(2, Events.BUSINESS_2_OPERATION, "返回运营处理", "商务已经完成，请返回给运营处理")),
    /**
     * DEPLOY_2_ASYNC points back to code 4, making it a transition from DEPLOYING to itself.
     */
    DEPLOYING(4, "资源部署中",
            new StateInfo(2, Events.DEPLOY_2_OPERATION, "返回运营处理", "部署有问题，请返回给运营处理"),
            new StateInfo(4, Events.DEPLOY_2_ASYNC, "资源同步", "资源部署部署，完成资源同步。"),
            new StateInfo(5, Events.DEPLOY_2_CLOSE, "完成资源部署", "资源部署已经完成，事务流程关闭。")),
    /**
     * With no StateInfo arguments, nexts is an empty array, so getNextStates returns an empty list
     * for CLOSED.
     */
    CLOSED(5, "流程结束");

    /**
     * The StateInfo targets refer to this code, so it must agree with the case labels in
     * getNextStates.
     */
    private int code;
    private String name;
    private String reason;
    private String remark;
    private Events event;

    State(int code, String name, StateInfo... nexts) {
        this.code = code;
        this.name = name;
        this.nexts = nexts;
    }

    private StateInfo[] nexts;

    /**
     * Builds a new list on each call, with one NextState per StateInfo in declaration order. For
     * OPERATIONING, the four entries yield codes 1, 3, 4 and 5 with names taken from CONFIGING,
     * BUSINESSING, DEPLOYING and CLOSED.
     */
    public List<NextState> getNextStates() {
        List<NextState> nextStates = new ArrayList<>();
        for (StateInfo state : nexts) {
            NextState nextState = new NextState();
            // A target code outside 1 to 5 matches no case, leaving that entry with code 0 and a
            // null name while its event, reason and remark are still copied.
            switch (state.code) {
                case 1:
                    nextState.code = CONFIGING.code;
                    nextState.name = CONFIGING.name;
                    break;
                case 2:
                    nextState.code = OPERATIONING.code;
                    nextState.name = OPERATIONING.name;
                    break;
                case 3:
                    nextState.code = BUSINESSING.code;
                    nextState.name = BUSINESSING.name;
                    break;
                case 4:
                    nextState.code = DEPLOYING.code;
                    nextState.name = DEPLOYING.name;
                    break;
                case 5:
                    nextState.code = CLOSED.code;
                    nextState.name = CLOSED.name;
                    break;
            }
            nextState.event = state.event;
            nextState.reason = state.reason;
            nextState.remark = state.remark;
            nextStates.add(nextState);
        }
        return nextStates;
    }

    /**
     * A transition as declared on a constant: its code is the target State's code, not the
     * source's.
     */
    public static class StateInfo {
        private int code;
        private Events event;
        private String reason;
        private String remark;

        public StateInfo() {
        }

        public StateInfo(int code, Events event, String reason, String remark) {
            this.code = code;
            this.event = event;
            this.reason = reason;
            this.remark = remark;
        }

        public int getCode() {
            return code;
        }

        public Events getEvent() {
            return event;
        }

        public String getReason() {
            return reason;
        }

        public String getRemark() {
            return remark;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setEvent(Events event) {
            this.event = event;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }
    }

    /**
     * A resolved transition returned to callers, joining the target's code and name with the
     * event, reason and remark of its StateInfo.
     */
    public static class NextState {
        private int code;
        private String name;
        private String reason;
        private String remark;
        private Events event;

        public NextState() {
        }

        public NextState(int code, String name, String reason, String remark, Events event) {
            this.code = code;
            this.name = name;
            this.reason = reason;
            this.remark = remark;
            this.event = event;
        }

        public int getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String getReason() {
            return reason;
        }

        public String getRemark() {
            return remark;
        }

        public Events getEvent() {
            return event;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setEvent(Events event) {
            this.event = event;
        }
    }
}
