/*
 * Gson maps the request list reply here, with data holding one DataBean per request. Each bean is
 * read through getters, and status is its only writable field, so a request's state can be changed
 * in place.
 */
package com.sollebex.app.models;

import java.util.List;

/**
 * Response of friend/request_list.json; uid is the requester, nick_name and avatar are the other
 * party's, and status 1 is pending.
 */
public class ApplyModel {

    public int code;
    public String msg;
    public List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private long id;
        private long uid;
        private long peer_uid;
        private String nick_name;
        private String avatar;
        private String req_info = "";
        private int status;

        public long getId() {
            return id;
        }

        public long getUid() {
            return uid;
        }

        public long getPeer_uid() {
            return peer_uid;
        }

        public String getNick_name() {
            return nick_name;
        }

        public String getAvatar() {
            return avatar;
        }

        /**
         * Returns an empty string in place of null, because Gson overwrites the empty-string
         * default with null when the JSON field is an explicit null.
         */
        public String getReq_info() {
            return req_info == null ? "" : req_info;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
