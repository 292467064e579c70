/*
 * Binds, by fastjson's @JSONField names, the capitalised reply keys to nested beans, so success
 * reads as getResult().getResponseStatus().isIsSuccess().
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The status part of a reply: {"Result":{"ResponseStatus":{"IsSuccess":..}}}.
 */
public class K3ResultBean {
    /**
     * Stays null when a reply has no Result, so that chain of getters then throws a
     * NullPointerException.
     */
    @JSONField(name = "Result")
    private Result result;

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public static class Result {
        @JSONField(name = "ResponseStatus")
        private ResponseStatus responseStatus;

        public ResponseStatus getResponseStatus() {
            return responseStatus;
        }

        public void setResponseStatus(ResponseStatus responseStatus) {
            this.responseStatus = responseStatus;
        }
    }

    public static class ResponseStatus {
        /**
         * A primitive: a reply without IsSuccess reads as false.
         */
        @JSONField(name = "IsSuccess")
        private boolean isSuccess;

        public boolean isIsSuccess() {
            return isSuccess;
        }

        public void setIsSuccess(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }
    }
}
