/*
 * Plain data holder with a status block of state, code, msg, error_id and type, plus two nested
 * static classes: one holds a session prefix, id, card, key and server time, and the other holds a
 * request id and signing details. Every field is private, with a matching getter and setter and no
 * other logic, and field names keep their snake_case spelling.
 */
package com.gardadex.apirestful.Beans;

public class SessionBean {

    /**
     * Primitive, so an instance never given a value reports false.
     */
    private boolean state;
    private String error_id;
    private String msg;
    /**
     * Primitive int, so an unset code reads as 0, not null.
     */
    private int code;
    private String type;
    private SessionDataBean session_data;
    private SysdataBean sysdata;

    public SysdataBean getSysdata() {
        return sysdata;
    }

    public void setSysdata(SysdataBean sysdata) {
        this.sysdata = sysdata;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public String getError_id() {
        return error_id;
    }

    public void setError_id(String error_id) {
        this.error_id = error_id;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public SessionDataBean getSession_data() {
        return session_data;
    }

    public void setSession_data(SessionDataBean session_data) {
        this.session_data = session_data;
    }

    /**
     * Static, so it can be created without a SessionBean. server_time is kept as a String, not a
     * number.
     */
    public static class SessionDataBean {

        private String session_prefix;
        private String session_id;
        private String session_card;
        private String session_key;
        private String server_time;

        public String getSession_prefix() {
            return session_prefix;
        }

        public void setSession_prefix(String session_prefix) {
            this.session_prefix = session_prefix;
        }

        public String getSession_id() {
            return session_id;
        }

        public void setSession_id(String session_id) {
            this.session_id = session_id;
        }

        public String getSession_card() {
            return session_card;
        }

        public void setSession_card(String session_card) {
            this.session_card = session_card;
        }

        public String getSession_key() {
            return session_key;
        }

        public void setSession_key(String session_key) {
            this.session_key = session_key;
        }

        public String getServer_time() {
            return server_time;
        }

        public void setServer_time(String server_time) {
            this.server_time = server_time;
        }
    }
    /**
     * Also static; is_sign defaults to false while the String fields default to null.
     */
    public static  class  SysdataBean {
        private  boolean is_sign;
        private String request_id;
        private  String session_sign;

        public String getRequest_id() {
            return request_id;
        }

        public void setRequest_id(String request_id) {
            this.request_id = request_id;
        }

        /**
         * The getter name is the "is" prefix added to the field name is_sign.
         */
        public boolean isIs_sign() {
            return is_sign;
        }

        public void setIs_sign(boolean is_sign) {
            this.is_sign = is_sign;
        }

        public String getSession_sign() {
            return session_sign;
        }

        public void setSession_sign(String session_sign) {
            this.session_sign = session_sign;
        }
    }

}
