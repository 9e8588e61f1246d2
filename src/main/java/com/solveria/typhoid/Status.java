/*
 * Carries an error code and message for an operation result. It can be built directly, from a
 * server ErrorStatus, from a Throwable (always INTERNAL_ERROR) or from an AQuery AjaxStatus. ok()
 * is true only when the code's number is 0.
 */
package com.solveria.typhoid;

import com.androidquery.callback.AjaxStatus;

import java.net.HttpURLConnection;

public class Status {
    public PBError.ErrorCode code = PBError.ErrorCode.OK;
    public String message = "";
    // Set when the status was built from an AjaxStatus.
    public AjaxStatus ajaxStatus;
    /**
     * AjaxStatus codes at or above this hold a server error code plus the offset, so 10003 maps to
     * ErrorCode number 3. A lower code is OK when it is 200 and NETWORK_ERROR otherwise, with its
     * message wrapped as as<...>.
     */
    public static final int PB_ERROR_CODE_OFFSET = 10000;

    public static final Status OK = new Status();

    public Status() {
    }

    public Status(PBError.ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public Status(Tecate.ErrorStatus errorStatus) {
        message = errorStatus.getMsg();
        setError(errorStatus.getCode());
    }

    public Status(Throwable ex) {
        code = PBError.ErrorCode.INTERNAL_ERROR;
        message = ex.getMessage();
    }

    public Status(AjaxStatus ajax_status) {
        final boolean is_server_pb_error_code = (ajax_status.getCode() >= PB_ERROR_CODE_OFFSET);
        if (is_server_pb_error_code) {
            setError(ajax_status.getCode() - PB_ERROR_CODE_OFFSET);
        } else if (ajax_status.getCode() == HttpURLConnection.HTTP_OK) {
            code = PBError.ErrorCode.OK;
        } else {
            code = PBError.ErrorCode.NETWORK_ERROR;
        }
        ajaxStatus = ajax_status;
        message = is_server_pb_error_code ? ajax_status.getMessage() : "as<" + ajax_status.getMessage() + ">";
    }

    public boolean ok() {
        return code.getNumber() == 0;
    }

    /**
     * valueOf gives null for a number with no matching ErrorCode, and the code then falls back to
     * UNKNOWN.
     */
    private void setError(int code_int) {
        code = PBError.ErrorCode.valueOf(code_int);
        if (code == null) {
            code = PBError.ErrorCode.UNKNOWN;
        }
    }

    @Override
    public String toString() {
        return ok() ? "<ok>" : "error<" + code.toString() + ": " + message + ">";
    }
}
